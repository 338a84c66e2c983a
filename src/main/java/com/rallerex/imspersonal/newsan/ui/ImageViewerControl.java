/*
 * Shows one image from the IMAGE_URL intent extra. onCreate shows a progress dialog and starts a
 * worker thread that downloads the bitmap into the image field. The worker then messages a Handler
 * on the main thread, which sets the bitmap if there is one and dismisses the dialog. onDestroy
 * interrupts a worker that is still running and releases the stream, dialog, drawable and views.
 */
package com.rallerex.imspersonal.newsan.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.util.ThumbnailGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

public class ImageViewerControl extends Activity {
	private ImageView imageView = null;
	private Thread imageBufferThread;
	private InputStream stream = null;
	private Bitmap image;
	private Dialog dialog;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_viewer_control);

		if (image != null)
			image = null;

		Intent i = getIntent();
		Bundle b = i.getExtras();
		String url = b.getString("IMAGE_URL");

		imageView = (ImageView) findViewById(R.id.image_viewer);

		dialog = ProgressDialog.show(ImageViewerControl.this, "",
				getText(R.string.lstr_please_wait_message), true, true);

		// The Handler must exist before getImageFromURL starts the worker, which posts to it.
		// Because it is created on the main thread, handleMessage runs where the views can be
		// changed.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				// image stays null after a failed download, so in that case only the dialog is
				// dismissed.
				if (imageView != null && image != null)
					imageView.setImageBitmap(image);

				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
			}
		};
		getImageFromURL(url);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// imageBufferThread is assigned by the getImageFromURL call in onCreate, so it is non-null
		// here.
		if (imageBufferThread.isAlive())
			imageBufferThread.interrupt();

		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			stream = null;
		}

		if (dialog != null) {
			if (dialog.isShowing())
				dialog.dismiss();

			dialog = null;
		}

		// Detaching the drawable callback and clearing the bitmap drops the view's references to
		// the image.
		if (imageView != null && imageView.getDrawable() != null) {
			imageView.getDrawable().setCallback(null);
			imageView.destroyDrawingCache();
			imageView.setImageBitmap(null);
		}

		if (image != null)
			image = null;

		View v = findViewById(R.id.image_viewer_layout);
		if(v != null && v instanceof ViewGroup){
			((ViewGroup)v).removeAllViews();
		}
		
		System.gc();
	}

	private void getImageFromURL(final String uri) {
		// Both caught failures still send a message, so the progress dialog is dismissed; other
		// exceptions are not caught here.
		imageBufferThread = new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					image = ThumbnailGenerator.downloadBitmap(uri);

					if (handler.obtainMessage() != null) {
						Message msg = handler.obtainMessage();
						msg.sendToTarget();
					}

				} catch (MalformedURLException ex) {
					Log.w("IMS:" + this.getClass().getSimpleName(),
							"Unable to get url for image.", ex);
					handler.sendEmptyMessage(0);
				} catch (IOException ex) {
					Log.w("IMS:" + this.getClass().getSimpleName(),
							"Unable to get IOStream for image.", ex);
					handler.sendEmptyMessage(0);
				}
			}
		});
		imageBufferThread.start();
	}
}
