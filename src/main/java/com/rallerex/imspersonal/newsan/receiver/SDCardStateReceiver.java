package com.rallerex.imspersonal.newsan.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

/**
 * This is a singleton, so the activities added through addRunningActivity are kept in one list for
 * this receiver.
 */
public class SDCardStateReceiver extends StateReceiver {

	private static SDCardStateReceiver INSTANCE = new SDCardStateReceiver();

	public static SDCardStateReceiver getInstance() {
		return INSTANCE;
	}

	private SDCardStateReceiver() {
		// do nothing
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String state = Environment.getExternalStorageState();
		// Any state other than MEDIA_MOUNTED triggers navigateHome, including
		// MEDIA_MOUNTED_READ_ONLY.
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			// navigate back to the start screen if the SD card becomes unavailable
			navigateHome();
		}
	}
}
