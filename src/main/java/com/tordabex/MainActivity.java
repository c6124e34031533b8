/*
 * Launch screen that shows a preload layout, then opens the two-pane or one-pane main screen
 * depending on the tablet_pc integer resource. Extras from the starting intent are carried across:
 * open_list becomes the target's action, order and customer ids arrive as strings and are passed
 * on as ints, and a positive connection id is saved and made current before the target starts.
 */
package com.tordabex;

import android.content.Intent;
import android.os.Bundle;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.utils.Logger;
import com.tordabex.utils.StringUtils;
import com.github.omadahealth.lollipin.lib.PinCompatActivity;

public class MainActivity extends PinCompatActivity {

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.preload_layout);

        Class<?> activityClass;
        if (getResources().getInteger(R.integer.tablet_pc) == 1) {
            activityClass = TwoPaneActivity.class;
        } else {
            activityClass = OnePaneActivity.class;
        }
        Intent targetIntent = new Intent(this, activityClass);
        // FLAG_ACTIVITY_CLEAR_TOP and FLAG_ACTIVITY_NEW_TASK
        targetIntent.setFlags(67108864);
        // addFlags must come after setFlags, because setFlags replaces every flag already set.
        targetIntent.addFlags(268435456);
        Intent intent = getIntent();
        if (intent != null) {
            if(intent.hasExtra("open_list")){
                targetIntent.setAction(intent.getStringExtra("open_list"));
            }
            if(intent.hasExtra("open_connection_id")) {
                int connectionId = intent.getIntExtra("open_connection_id", 0);
                Logger.log("openConnectionId: " + connectionId);
                // Zero, which is also the default when the extra holds no int, or a negative id
                // changes nothing.
                if (connectionId > 0) {
                    new PreferenceController(this).putInt("current_connection", connectionId);
                    MainApp.getInstance().setCurrentConnectionById(connectionId);
                }
            }
            if(intent.hasExtra("open_order_id")){
                targetIntent.putExtra("open_order_id", StringUtils.toInt(intent.getStringExtra("open_order_id")));
            }
            if(intent.hasExtra("open_customer_id")){
                targetIntent.putExtra("open_customer_id", StringUtils.toInt(intent.getStringExtra("open_customer_id")));
            }
        }
        startActivity(targetIntent);
        // Finishing removes this screen, so Back from the target does not return to it.
        finish();
    }
}
