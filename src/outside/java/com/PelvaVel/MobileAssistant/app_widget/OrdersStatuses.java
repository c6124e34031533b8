/*
 * Lets the user choose which order statuses filter one widget's statistics for one store
 * connection. loadStatuses looks up the connection's store URL in ConnectionDatabase and, when a
 * URL is set and the device is online, starts a StatusesLoader with a get_orders_statuses request.
 * showStatuses turns a JSON array into checked or unchecked StatusItem rows and binds them to the
 * list. saveStatuses writes the chosen ids and names into the widget's "Widget_Prefs_<widgetId>"
 * file, keyed by connection id, where UpdateWidgetService and WidgetAddPreferences read them.
 */
package com.PelvaVel.MobileAssistant.app_widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.PelvaVel.MobileAssistant.ApiConnection;
import com.PelvaVel.MobileAssistant.database.ConnectionDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdersStatuses extends Activity {

    Context context = null;
    ApiConnection connection;
    int connectionId = 0;
    int widgetId = 0;
    private StatusAdapter adapter = null;
    private SharedPreferences prefs = null;
    boolean fromEditPref = false;
    /**
     * Holds StatusItem objects and stays null until parseStatuses succeeds, so saveStatuses must
     * tolerate null.
     */
    ArrayList statuses = null;
    TextView notFoundView;
    TextView notFoundView2;

    Intent intent;
    private StatusesLoader statusesLoader = null;

    public OrdersStatuses() {
    }

    public View.OnClickListener refreshListener = new View.OnClickListener() {
	public void onClick(View v) {
		loadStatuses();
	}
    };
    private View.OnClickListener saveListener = new View.OnClickListener() {
	public void onClick(View v) {
		saveStatuses();
		// When this activity runs inside a host activity, the result goes to the parent so that
		// the host's caller receives RESULT_OK.
		if(OrdersStatuses.this.getParent() == null) {
		    OrdersStatuses.this.setResult(Activity.RESULT_OK);
		}else {
		    OrdersStatuses.this.getParent().setResult(Activity.RESULT_OK);
		}
		finish();
	}
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    context = getApplicationContext();
	    connection = new ApiConnection(2, context);
	    setContentView(R.layout.order_statuses);
	    intent = getIntent();
	    
	    connectionId = intent.getIntExtra("connection_config", 0);
	    widgetId = intent.getIntExtra("widgetId", 0);
	    // This preferences file is per widget, so each widget keeps its own status filter for each
	    // connection.
	    prefs = context.getSharedPreferences("Widget_Prefs_" + Integer.toString(widgetId), Context.MODE_PRIVATE);
	    notFoundView = (TextView)findViewById(R.id.textNotFound);
	    notFoundView2 = (TextView)findViewById(R.id.textNotFound2);
	    
	    // Only the edit-preferences entry sets this flag, and with it saveStatuses broadcasts a
	    // widget refresh.
	    if(intent.getBooleanExtra("from_edit_pref", false)){
	    	fromEditPref = true;
	    }
	    
	    final Button refreshBtn = (Button)findViewById(R.id.btnRefreshStatuses);
	    refreshBtn.setOnClickListener(refreshListener);
	    
	    final Button saveBtn = (Button) findViewById(R.id.btnSaveStatuses);
	    saveBtn.setOnClickListener(saveListener);
	    
	    loadStatuses();
    }
    /**
     * Ids are joined with "|" and names with ", ". For example, A(id 1, checked), B(id 2, checked)
     * and C(id 3, unchecked) give "1|2" and "A, B". When every item is checked, the name is stored
     * empty. When none are checked, both strings end up empty.
     */
    public void saveStatuses(){
    	String statuses_id = "";
    	String statuses_name = "";
    	// When offline or before any list has loaded, both keys are overwritten with empty
    	// strings, which parseStatuses and the widget request read as "no filter".
    	if(connection.isOnline() && statuses!=null && statuses.size() > 0) {
    		boolean none_select = false;
    		for(int i=0; i<statuses.size(); i++){
    			StatusItem st = (StatusItem) statuses.get(i);
                if (st.isChecked()) {
                    statuses_name += (st.getName()+", ");
                    statuses_id +=(st.getId()+"|");
                } else {
                	none_select = true;
                }
    		}
    		// Drops the trailing "|" left by the loop.
    		if(statuses_id.length()>0){
    			statuses_id = statuses_id.substring(0, statuses_id.length()-1);
    		}
    		// An empty name means that all statuses are selected
    		if(statuses_name.length()>0 && none_select==true){
    			statuses_name = statuses_name.substring(0, statuses_name.length()-2);
    		}else if(none_select==false){
    			statuses_name = "";
    		}
    	}
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putString("orders_statuses_"+connectionId, statuses_id);
    	editor.putString("btn_orders_statuses_"+connectionId, statuses_name);
    	editor.commit();
    	if(fromEditPref){	//Start service update
    		Intent intent = new Intent("update_widget_on_edit_pref");
    		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    	}
    }
    public void showStatuses(JSONArray jsonA){
     	try {
     		statuses = parseStatuses(jsonA);
         } catch (JSONException e) {
             e.printStackTrace();
         }
         if(statuses != null){
	    	adapter = new StatusAdapter(this,this, R.layout.order_statuses, statuses);
	    	ListView statusesList = (ListView) findViewById(R.id.statuses_list);
	    	statusesList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	    	statusesList.setAdapter(adapter);
	    	statusesList.setClickable(false);
	    	// With set_all_check, the selection is persisted straight after binding, without
	    	// waiting for the save button.
	    	if(intent.getBooleanExtra("set_all_check", false)){
	    	    saveStatuses();
	    	}
	    	statusesList.setOnItemClickListener(new StatusItemClickListener(this));
        }
    }
    public ArrayList parseStatuses(JSONArray statusesArr) throws JSONException{
    	JSONObject o;
        ArrayList arrays = new ArrayList();
        boolean isSelect = false;
        // An empty saved selection means every status starts checked; otherwise each id is matched
        // exactly against the "|" list.
        String selectedStatusId = prefs.getString("orders_statuses_"+connectionId, "");
        if (statusesArr != null && statusesArr.length() > 0) {
            for (int i = 0; i < statusesArr.length(); i++) {
                o = statusesArr.getJSONObject(i);
                if(selectedStatusId.equals("")){
                	isSelect = true;
                }else{
                	isSelect = containsStatus(o.getString("st_id"), selectedStatusId.trim());
                }
                arrays.add(
                        new StatusItem(this, o.getString("st_id"), o.getString("st_name"), isSelect));
            }
        } else {
            // An empty or null array still returns an empty, non-null list, so showStatuses binds
            // an empty adapter beneath the not-found text.
            notFoundView.setVisibility(View.VISIBLE);
        }
        
        return arrays;
    }
    public void loadStatuses(){
        HashMap selectedConfig = null;
        // Both messages are hidden before each attempt, so only the outcome of this attempt shows.
        notFoundView.setVisibility(View.INVISIBLE);
        notFoundView2.setVisibility(View.INVISIBLE);
        try{
	        ConnectionDatabase database = new ConnectionDatabase(context);
			database.open();
			
			selectedConfig = database.getConnection(connectionId);
			
	        // An unknown connection id yields an empty map and returns without showing any
	        // message.
	        if(selectedConfig.size() == 0)
	          return ;

        }catch (Exception e) {
			e.printStackTrace();
			return ;
		}
        String store = (String) selectedConfig.get("store_url");
        if(!store.equals("") && !store.equals("http://") && connection.isOnline()){
        	List requestParams = new ArrayList(1);
        	requestParams.add(new BasicNameValuePair("call_function", "get_orders_statuses"));
        	StatusesLoader loader = statusesLoader;
        	// A new loader is started only when the previous one is not RUNNING, so repeated
        	// refresh taps don't run parallel requests.
        	if(loader == null || !loader.getStatus().toString().equals("RUNNING")){	//Check status load statuses
        	    connection.setConnection(connectionId);
		    	statusesLoader = new StatusesLoader(this, this);
		    	statusesLoader.execute(requestParams);
        	}
        } else {
            notFoundView2.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Matches whole ids only: "12" is found in "1|12|3", but "1" does not match "12". Empty
     * segments never count as matches.
     */
    private static boolean containsStatus(String status, String statuses) {
        boolean isStatus = false;
        if(statuses != ""){
	        String[] statusIdArr;
	        statusIdArr = statuses.split("\\|");
	        for(String s : statusIdArr){
	        	if(status.equals(s)){
	        		if(!s.equals("")) {
	        			isStatus = true;
	        		}
	        		break;
	        	}
	        }
        }
        return isStatus;
    }
}
