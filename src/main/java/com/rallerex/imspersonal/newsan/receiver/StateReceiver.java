package com.rallerex.imspersonal.newsan.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.AmsManager;
import com.rallerex.imspersonal.newsan.MainActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class StateReceiver extends BroadcastReceiver {
	/**
	 * The list is created on first add, so it stays null until then and getRunningActivities can
	 * return null.
	 */
	private List<Activity> activities;
	
	/**
	 * Sharing stops first, then every tracked activity is finished and dropped from the list, then
	 * MainActivity is opened.
	 */
	protected void navigateHome() {
		AmsManager.getInstance().stopSharing();
		if (activities != null) {
			for (Activity activity : activities) {
				activity.finish();
			}
			activities.clear();
		}
		Intent intent = new Intent(AmsApplication.getContext(), MainActivity.class);
		// MainActivity finishes at once when started without an action.
		intent.setAction(Intent.ACTION_MAIN);
		// NEW_TASK is required because the activity is started from the application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AmsApplication.getApplication().startActivity(intent);
	}
	
	public void addRunningActivity(Activity ctx) {
		if (activities == null) {
			activities = new ArrayList<Activity>();
		}
		activities.add(ctx);
	}
	
	public List<Activity> getRunningActivities() {
		return activities;
	}
}
