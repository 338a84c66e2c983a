/*
 * Counts app runs and decides whether to offer the rate-it dialog. Two settings are read from
 * AmsDbHelper: a run counter and the time the dialog last appeared. On the first run both are
 * created. On later runs the counter is increased and saved, and ShowRateItAction is posted once
 * both thresholds are met. ShowRateItAction resets both settings.
 */
package com.rallerex.imspersonal.newsan.action;

import android.app.Activity;

import com.rallerex.imspersonal.newsan.content.AmsContentProvider;
import com.rallerex.imspersonal.newsan.content.AmsDbHelper;
import com.rallerex.imspersonal.newsan.ui.HomeActivity;

public class CheckRateItAction extends AmsAction {
	
	private static final int TIMES_RUN_THRESHOLD = 5;
	private static final long TIME_SINCE_LAST_POPUP_THRESHOLD = 1000L * 60 * 60 * 24 * 30; // 30 days
	
	public CheckRateItAction(Activity context) {
		super(context);
	}

	@Override
	public void run() {
		try {
			// The check starts two seconds late. Any exception in the steps below, including a
			// stored value that is not a number, ends the check without a dialog.
			Thread.sleep(2000);
			AmsDbHelper db = new AmsDbHelper(context);
			
			String timesRunStr = db.getSetting(AmsContentProvider.Settings.TIMES_RUN.toString());
			String dialogLastShowTimeStr = db.getSetting(AmsContentProvider.Settings.RATEIT_DIALOG_LAST_SHOW.toString());
			// The first run stores "1" and the current time, so the 30-day wait counts from first
			// use.
			if (timesRunStr != null && dialogLastShowTimeStr != null) {
				int timesRun = Integer.valueOf(timesRunStr) + 1 ;

				db.deleteSetting(AmsContentProvider.Settings.TIMES_RUN.toString());
				db.insertSetting(AmsContentProvider.Settings.TIMES_RUN.toString(), String.valueOf(timesRun));

				long dialogLastShowTime = Long.valueOf(dialogLastShowTimeStr);

				// Example: a stored count of "4" becomes 5 and meets the threshold. The dialog is
				// then posted only if more than 2,592,000,000 ms (30 days) have passed since the
				// last show. The cast needs the context to be a HomeActivity, whose handler runs
				// the dialog.
				if (timesRun >= TIMES_RUN_THRESHOLD) {
					if (System.currentTimeMillis() - dialogLastShowTime > TIME_SINCE_LAST_POPUP_THRESHOLD) {
						ShowRateItAction showRateit = new ShowRateItAction(context);
						((HomeActivity)context).getHandler().post(showRateit);
					}
				}
			} else {
				db.insertSetting(AmsContentProvider.Settings.TIMES_RUN.toString(), "1");
				db.insertSetting(AmsContentProvider.Settings.RATEIT_DIALOG_LAST_SHOW.toString(), String.valueOf(System.currentTimeMillis()));
			}
		} catch (Exception e) {
		}
	}

}
