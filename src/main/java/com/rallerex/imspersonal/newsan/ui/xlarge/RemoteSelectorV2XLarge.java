/*
 * Tablet variant of RemoteSelectorV2. Each lifecycle override and both video-loading hooks only
 * call the superclass, so the screen behaves like the base one. The class adds a public constant
 * of three videos per row.
 */
package com.rallerex.imspersonal.newsan.ui.xlarge;

import android.os.Bundle;

import com.rallerex.imspersonal.newsan.ui.RemoteSelectorV2;

public class RemoteSelectorV2XLarge extends RemoteSelectorV2{
	
	public static final int VIDEOS_PER_ROW=3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onPause(){
		super.onPause();
	}

	@Override
	protected void loadVideos(String programId, String title) {
		super.loadVideos(programId, title);
	}
	
	@Override
	protected void onVideosLoaded(int startIndex){
		super.onVideosLoaded(startIndex);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void resetGalleryAutoAdvance(){
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
