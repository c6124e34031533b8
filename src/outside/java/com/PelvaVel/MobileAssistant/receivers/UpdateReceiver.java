/*
 * Answers any broadcast, ignoring the intent, by starting an UpdateRegistrationTask with this
 * receiver and the context; registerWithGcm passes a sender id to a new GcmRegistrar.
 */
package com.PelvaVel.MobileAssistant.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.PelvaVel.MobileAssistant.gcm.GcmRegistrar;

public class UpdateReceiver extends BroadcastReceiver {

	 final void registerWithGcm(Context context, String senderId) {
	        GcmRegistrar registrar = new GcmRegistrar(context);
	        registrar.register(senderId);
	    }
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	new UpdateRegistrationTask(this, context).execute();
    }
}
