package com.rallerex.imspersonal.newsan.ui;

import android.app.Activity;
import android.app.Dialog;
import android.widget.AdapterView;
import android.widget.ListView;

import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.ui.view.ShareOptionsAdapter;

/**
 * Lists the share targets of ShareOptionsAdapter and hands the chosen row to the listener.
 */
public class CustomShareDialog extends Dialog {

	private final ListView options;

	public CustomShareDialog(Activity activity, AdapterView.OnItemClickListener listener) {
		super(activity, R.style.ShareDialog);
		setContentView(R.layout.share_dialog);
		options = (ListView) findViewById(R.id.share_options_listview);
		options.setAdapter(new ShareOptionsAdapter(activity));
		options.setOnItemClickListener(listener);
	}

	/**
	 * Drops the adapter and the listener, so the dialog keeps no reference to the caller.
	 */
	public void cleanUp() {
		options.setOnItemClickListener(null);
		options.setAdapter(null);
	}
}
