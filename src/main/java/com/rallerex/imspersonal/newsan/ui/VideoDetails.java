/*
 * Shows one video item, looked up by the id in the launching intent, as a details screen whose
 * layout depends on whether the item's channel is a movie channel. onCreate resolves the item and
 * an optional program title through the application's sharing service, loads condensed fonts on
 * non-xlarge screens, sizes the window as a dialog on floating xlarge windows, then calls init to
 * fill the views. init fills each text row only when both the view and the item's value exist,
 * loads images through the shared bitmap helper, and, for layouts with a WebView, inserts the
 * title and description into a raw HTML template. The page reports measured heights back through
 * JavaScriptInterface, which may load a shortened description and reveal an expand control;
 * onClick routes the share, player, close, expand, read-more and thumbnail views.
 */
package com.rallerex.imspersonal.newsan.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.AmsConstants;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.ui.view.DeviceSelector;
import com.rallerex.imspersonal.newsan.ui.view.RenderersAdapter;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;
import com.rallerex.imspersonal.newsan.util.AmsProperties;
import com.rallerex.imspersonal.newsan.util.Duration;
import com.rallerex.imspersonal.newsan.util.IOUtils;
import com.rallerex.imspersonal.newsan.util.ParamCrypt;
import com.rallerex.imspersonal.newsan.util.ShareUtils;
import com.flurry.android.FlurryAgent;
import com.telly.wasp.BitmapHelper;
import com.telly.wasp.BitmapMeta;
import com.telly.wasp.BitmapObserver;
import com.telly.wasp.BitmapUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * Shows the details of a video item.
 */
public class VideoDetails extends DeviceSelectorActivity implements View.OnClickListener {
	
	/** The selected item. */
	private ControllerItem selectedMovieItem;
	
	/** Indicates if we are about to show a movie channel. */
	private boolean isMovieChannel = false;
	
	/** The program title. */
	private String programTitle;
	/**
	 * Condensed typefaces are loaded only on non-xlarge screens and stay null on xlarge, so init
	 * checks font before applying either one.
	 */
	private Typeface font = null;
	private Typeface boldFont = null;
	/**
	 * Holds the HTML template read from the raw resource in init; expandDescription and
	 * receiveContentHeight fill its title_value and desc_value placeholders again, and it stays
	 * empty when the layout has no WebView.
	 */
	private String webViewHtml = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without an item id the activity finishes at once; a RemoteException from the service
		// leaves the item null, which the next check also turns into finish.
		String itemId = getIntent().getExtras().getString("com.rallerex.imspersonal.newsan.itemId");
		if (itemId != null) {
			try {
				selectedMovieItem = AmsApplication.getApplication().getSharingService().getItem(itemId);
			} catch (RemoteException e1) {
				Log.w("IMS:VideoDetails", "error in initialization.", e1);
			}
		} else {
			finish();
			return;
		}
		
		if (selectedMovieItem == null) {
			finish();
			return;
		}
		
		// The container id is optional; programTitle defaults to the empty string and becomes the
		// visible title on non-xlarge layouts.
		String progItemId = getIntent().getExtras().getString("com.rallerex.imspersonal.newsan.containerId");
		programTitle = "";
		if (progItemId != null) {
			ControllerItem program = null;
			try {
				program = AmsApplication.getApplication().getSharingService().getItem(progItemId);
				programTitle = program.getTitle();
			} catch (RemoteException e) {
				Log.w("IMS:VideoDetails", "error in initialization.", e);
			}
		}
		
		// The channel type picks the layout here and also drives later branches in init, such as
		// star wrapping and which thumbnail is used.
		isMovieChannel = selectedMovieItem.getChannel().getChannelType() == AmsConstants.CHANNEL_TYPE_MOVIE;
		
		if (isMovieChannel) {
			setContentView(R.layout.video_details_movies);
		} else {
			setContentView(R.layout.video_details_v2);
		}

		boolean isXLarge = AmsApplication.isXLarge();
		if (!isXLarge) {
			font = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
			boldFont = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
		}

		setDeviceSelectorType(DeviceSelectorType.INFO_DIALOG_SELECTOR);
		
		// On tablets, show as a dialog
		if (getWindow().isFloating() && isXLarge) {
			setLightTheme(true);
			Display display = getWindowManager().getDefaultDisplay();
			int screenWidth = display.getWidth();
			int screenHeight = display.getHeight();
			// Example: on a 1280x800 display the dialog is 853x666 pixels after integer division,
			// two thirds of the width and five sixths of the height.
			int dialogWidth = screenWidth * 2 / 3;
			int dialogHeight = screenHeight * 5 / 6;
			
			getWindow().setLayout(dialogWidth, dialogHeight);
			getWindow().getAttributes().windowAnimations = R.style.AnimationFlip;
		}

		// init needs the layout set above and the fonts, so it must run after both.
		init();
		initNowPlayingButton();
		
		FlurryAgent.onPageView();		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Fills the current layout from selectedMovieItem; most views are looked up and null-checked
	 * because the movie and standard layouts, and their xlarge variants, carry different sets of
	 * views.
	 */
	private void init() {
		View screenTitle = findViewById(R.id.video_details_screen_title);
		if (screenTitle != null) {
			if (selectedMovieItem.getChannel() != null && selectedMovieItem.getChannel().getTitle() != null) {
				((TextView) screenTitle).setText(selectedMovieItem.getChannel().getTitle());
			}
			if (font != null) {
				((TextView) screenTitle).setTypeface(boldFont);
			}
		}
		
		TextView date = ((TextView) findViewById(R.id.video_details_when));
		if (date != null) {
			// Recency is shown only when the channel asks for it; otherwise the view is removed
			// from layout with GONE.
			if (selectedMovieItem.getChannel().isShowRecency()) {
				date.setText(selectedMovieItem.getRecency());
				if (!AmsApplication.isXLarge() && font != null) {
					date.setTypeface(font);
				}
			} else {
				date.setVisibility(View.GONE);
			}
		}
		
		// duration 
		TextView duration = (TextView) findViewById(R.id.video_details_duration);
		// A zero or negative duration hides the whole row and its separator when the layout has a
		// row, and otherwise only the value view.
		if (selectedMovieItem.getDuration() > 0 ) {
			if (isMovieChannel) {
				if (AmsApplication.isXLarge()) {
					// On xlarge the label text already in the view is kept and the formatted
					// duration is appended after it in grey through Html.fromHtml.
					duration.setText(Html.fromHtml(duration.getText() + ("<font color=\"#666666\"> " + Duration.format(selectedMovieItem.getDuration(), false)) + "</font>"));
				} else {
					if (font != null) {
						if (findViewById(R.id.video_details_duration_label) != null) {
							((TextView) findViewById(R.id.video_details_duration_label)).setTypeface(boldFont);
						}
						duration.setTypeface(font);
					}
					duration.setText(Duration.format(selectedMovieItem.getDuration(), false));
				}
			} else {
				if (AmsApplication.isXLarge()) {
					duration.setText(getString(R.string.lstr_time_duration) + ": " + Duration.format(selectedMovieItem.getDuration(), false));
				} else {
					duration.setText(Duration.format(selectedMovieItem.getDuration(), false, false, false));
					duration.setTypeface(font);
				}
			}
		} else {
			if (findViewById(R.id.video_details_duration_row) != null) {
				findViewById(R.id.video_details_duration_row).setVisibility(View.GONE);
				findViewById(R.id.video_details_duration_separator).setVisibility(View.GONE);
			} else {
				duration.setVisibility(View.GONE);
			}
		}

		// On xlarge the title view shows the item title; elsewhere it shows the program title,
		// except for search results in non-movie channels, where it is hidden and the program
		// title moves into the screen title.
		TextView title = (TextView) findViewById(R.id.video_details_title);
		if (AmsApplication.isXLarge()) {
			title.setText(selectedMovieItem.getTitle());
		} else {
			if (!isMovieChannel) {
				if (getIntent().getExtras().getBoolean("com.rallerex.imspersonal.newsan.isSearchResult", false)) {
					title.setVisibility(View.GONE);
					if (screenTitle != null) {
						((TextView) screenTitle).setText(programTitle);
					}
				} else {
					title.setText(programTitle);
				}
			} else {
				title.setText(programTitle);
			}
		}
		if (font != null) {
			title.setTypeface(font);
		}
		if (!AmsApplication.isXLarge()) {
			if (findViewById(R.id.video_details_video_title) != null) {
				TextView tv = ((TextView) findViewById(R.id.video_details_video_title));
				tv.setText(selectedMovieItem.getTitle());
				if (font != null) {
					tv.setTypeface(font);
				}
			}
		}

		if (selectedMovieItem.getDescription() != null && findViewById(R.id.video_details_description) != null) {
			TextView description = (TextView) findViewById(R.id.video_details_description);
			// Carriage returns are stripped so only newline characters remain as line breaks.
			description.setText(selectedMovieItem.getDescription().replaceAll("\r", ""));
			if (font != null) {
				description.setTypeface(font);
			}
		}
		
		TextView viewCountText = (TextView) findViewById(R.id.video_details_view_count);
		if (!AmsApplication.isXLarge() && !isMovieChannel && viewCountText != null) {
			if (selectedMovieItem.getViewCount() > 0) {
				String viewCountLabel = getString(R.string.lstr_view_count_label); 
				// The count is formatted with grouping separators, so 12345 becomes 12,345 in an
				// English locale, followed by a non-breaking space and the grey label.
				Spanned str = Html.fromHtml("<font color=\"#27AAE1\">" + String.format("%,d", selectedMovieItem.getViewCount()) + "</font><font color=\"#999999\">&nbsp;" + viewCountLabel + "</font>");
				viewCountText.setText(str);
				viewCountText.setTypeface(font);
			} else {
				// INVISIBLE rather than GONE keeps the space the count would occupy.
				viewCountText.setVisibility(View.INVISIBLE);
			}
		}
		
		View webView = findViewById(R.id.web_view_window);
		if (webView != null) {
			final WebView wv = (WebView) webView;
			wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			// JavaScript must be on because getContentHeight is invoked in the page after each
			// load, and its result returns through the bridge object registered as IMS.
			wv.getSettings().setJavaScriptEnabled(true);
	        wv.addJavascriptInterface(new JavaScriptInterface(this), "IMS");
	        wv.setWebViewClient(new WebViewClient() {
	            @Override
	            public void onPageFinished(WebView view, String url) {
	            	// Every finished load requests the height measurement; receiveContentHeight
	            	// clears this client before loading a shortened text, so that load is not
	            	// measured again.
	            	wv.loadUrl("javascript:getContentHeight()");
	            }
	        });
			try {
				InputStream in = getResources().openRawResource(R.raw.movie_details);
				webViewHtml = IOUtils.readStream(in);
				in.close();
			} catch (IOException e) {
				Log.w("IMS:VideoDetails", "error in initialization.", e);
			}
			// The description is HTML-escaped first and only then are newlines turned into break
			// elements, so the inserted breaks are not escaped themselves.
			String s = selectedMovieItem.getDescription() == null ? "" : TextUtils.htmlEncode(selectedMovieItem.getDescription().replaceAll("\r", "")).replaceAll("\n", "<br>");
			// The placeholders are replaced by plain text substitution, so the template has to
			// contain title_value and desc_value literally.
			String html = webViewHtml.replace("title_value", TextUtils.htmlEncode(selectedMovieItem.getTitle())).replace("desc_value", s);
			// The asset base URL makes relative references in the page resolve against the app's
			// assets.
			wv.loadDataWithBaseURL("file:///android_asset/", html, "text/html", null, null);
		}
		
		ImageView imageView = ((ImageView) findViewById(R.id.video_details_thumb));
		String imageUrl = selectedMovieItem.getThumbnail();
		// Non-movie items prefer the big thumbnail when one exists; movie items always use the
		// regular thumbnail.
		if (!isMovieChannel && selectedMovieItem.getBigThumbnail() != null) {
			imageUrl = selectedMovieItem.getBigThumbnail();
		}
		
		if (imageUrl != null) {
			BitmapMeta bitmapMeta = new BitmapMeta(imageUrl);

			BitmapHelper bh = BitmapHelper.getInstance();
			Bitmap bitmap = bh.getBitmap(imageUrl);
			
			// A valid cached bitmap is shown at once; otherwise an observer holding the view, the
			// image metadata and a Handler on this thread is registered with the helper to receive
			// the bitmap later.
			if (BitmapUtils.isBitmapValid(bitmap)) {
				imageView.setImageBitmap(bitmap);
			} else {
				BitmapObserver imageObserver = new BitmapObserver(imageView, bitmapMeta, new Handler());
				bh.registerBitmapObserver(this, imageObserver);
			}
		}
		
		ImageView channelImageView = (ImageView) findViewById(R.id.video_details_channel);
		if(channelImageView != null && !AmsApplication.isXLarge()) {
			String iconUrl = null;
			if (AmsApplication.isXLarge() && selectedMovieItem.getChannel() != null && selectedMovieItem.getChannel().getIconUrl() != null) {
				iconUrl = selectedMovieItem.getChannel().getIconUrl();
			} else if (selectedMovieItem.getViewCount() > 0
					|| selectedMovieItem.getChannel().isShowRecency() || selectedMovieItem.getPageUrl() != null) {
				// A channel icon is used only when the item has a view count, shows recency or has
				// a page URL; the item's own icon is preferred over the channel's small icon.
				iconUrl = selectedMovieItem.getChannelIcon();
				if (iconUrl == null) {
					iconUrl = selectedMovieItem.getChannel().getSmallIconUrl();
				}
			}
			
			if (iconUrl != null) {
				BitmapHelper bh = BitmapHelper.getInstance();
				Bitmap bitmap = bh.getBitmap(iconUrl);

				if (BitmapUtils.isBitmapValid(bitmap)) {
					channelImageView.setImageBitmap(bitmap);
				} else {
					BitmapMeta bitmapMeta = new BitmapMeta(iconUrl);
					Handler handler = new Handler();
					BitmapObserver imageObserver = new BitmapObserver(channelImageView, bitmapMeta, handler);
					bh.registerBitmapObserver(this, imageObserver);
				}
			} else {
				// Without an icon the bottom separator is hidden too.
				View v = findViewById(R.id.details_bottom_separator);
				if (v != null) {
					v.setVisibility(View.GONE);
				}
			}
		}
		
		// The director, stars, story and release rows share one pattern: shown only when the view
		// exists and the value is non-empty, appended in grey after the label on xlarge or set as
		// plain text in the condensed font elsewhere, then the row and its separator are made
		// visible.
		if (findViewById(R.id.video_details_directedby) != null &&
				selectedMovieItem.getDirectorName() != null &&
				selectedMovieItem.getDirectorName().length() > 0) {
			TextView tv = ((TextView) findViewById(R.id.video_details_directedby));
			if (AmsApplication.isXLarge()) {
				tv.setText(Html.fromHtml(tv.getText() + ("<font color=\"#666666\"> " + selectedMovieItem.getDirectorName()) + "</font>"));
			} else {
				if (font != null) {
					if (findViewById(R.id.video_details_directedby_label) != null) {
						((TextView) findViewById(R.id.video_details_directedby_label)).setTypeface(boldFont);
					}
					tv.setTypeface(font);
				}
				tv.setText(selectedMovieItem.getDirectorName());
			}
			if (findViewById(R.id.video_details_directedby_row) != null) {
				findViewById(R.id.video_details_directedby_row).setVisibility(View.VISIBLE);
				findViewById(R.id.video_details_directedby_separator).setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.VISIBLE);
			}
		}
		
		if (findViewById(R.id.video_details_stars) != null &&
				selectedMovieItem.getStars() != null &&
				selectedMovieItem.getStars().length() > 0) {
			final TextView detailsStars = ((TextView) findViewById(R.id.video_details_stars));
			if (AmsApplication.isXLarge()) {
				detailsStars.setText(Html.fromHtml(detailsStars.getText() + ("<font color=\"#666666\"> " + selectedMovieItem.getStars()) + "</font>"));
			} else {
				if (font != null) {
					if (findViewById(R.id.video_details_stars_label) != null) {
						((TextView) findViewById(R.id.video_details_stars_label)).setTypeface(boldFont);
					}
					detailsStars.setTypeface(font);
				}
				if (isMovieChannel) {
					// Wrapping needs measured widths, so it runs on the first global layout, and
					// the listener removes itself so it runs only once.
					detailsStars.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

						@Override
						public void onGlobalLayout() {
							detailsStars.getViewTreeObserver().removeGlobalOnLayoutListener(this);

							// The width available for names is the row width minus the label width
							// and a 50 pixel margin.
							float namesWidth = (findViewById(R.id.video_details_stars_row).getMeasuredWidth() - 
									findViewById(R.id.video_details_stars_label).getMeasuredWidth() - 50);
							float myTextSize =  detailsStars.getTextSize();
							Paint paint = new Paint();
							paint.setTypeface(font);
							paint.setTextSize(myTextSize);

							final String delim = "   ";
							// Names are split on commas and trimmed; names on one line are joined
							// by three spaces.
							StringTokenizer tokens = new StringTokenizer(selectedMovieItem.getStars(), ",");
							StringBuilder wrappedtext = new StringBuilder();
							StringBuilder buffer = new StringBuilder();
							while (tokens.hasMoreElements()) {
								String token = tokens.nextToken().trim();
								if (buffer.length() == 0) {
									buffer.append(token);
								} else {
									// breakText gives how many characters of the candidate line
									// fit in namesWidth; if the buffer, delimiter and token need
									// more, the buffer becomes a finished line and the token
									// starts a new one. Example: 'Ann Lee' plus 'Bob Ray' needs 17
									// characters, so if only 12 fit, 'Ann Lee' ends its line.
									int numChars = paint.breakText(buffer.toString() + delim + token,
											true, namesWidth, null);
									if (buffer.length() + token.length() + 3 > numChars) {
										wrappedtext.append(buffer.toString());
										wrappedtext.append("\n");
										buffer.delete(0, buffer.length());
										buffer.append(token);
									} else {
										buffer.append(delim);
										buffer.append(token);
									}
								}
							}

							// The last partial line is flushed after the loop; a single name is
							// never split, even if it is wider than the row.
							wrappedtext.append(buffer.toString());

							detailsStars.setText(wrappedtext.toString());
							detailsStars.invalidate();
						}
					});
				} else {
					detailsStars.setText(selectedMovieItem.getStars());
				}
			}
			if (findViewById(R.id.video_details_stars_row) != null) {
				findViewById(R.id.video_details_stars_row).setVisibility(View.VISIBLE);
				findViewById(R.id.video_details_stars_separator).setVisibility(View.VISIBLE);
			} else {
				detailsStars.setVisibility(View.VISIBLE);
			}
		}
		
		if (findViewById(R.id.video_details_story) != null &&
				selectedMovieItem.getStoryBy() != null &&
				selectedMovieItem.getStoryBy().length() > 0) {
			TextView tv = ((TextView) findViewById(R.id.video_details_story));
			if (AmsApplication.isXLarge()) {
				tv.setText(Html.fromHtml(tv.getText() + ("<font color=\"#666666\"> " + selectedMovieItem.getStoryBy()) + "</font>"));
			} else {
				if (font != null) {
					if (findViewById(R.id.video_details_story_label) != null) {
						((TextView) findViewById(R.id.video_details_story_label)).setTypeface(boldFont);
					}
					tv.setTypeface(font);
				}
				tv.setText(selectedMovieItem.getStoryBy());
			}
			if (findViewById(R.id.video_details_story_row) != null) {
				findViewById(R.id.video_details_story_row).setVisibility(View.VISIBLE);
				findViewById(R.id.video_details_story_separator).setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.VISIBLE);
			}
		}
		
		if (findViewById(R.id.video_details_release) != null &&
				selectedMovieItem.getReleaseDate() != null &&
				selectedMovieItem.getReleaseDate().length() > 0) {
			TextView tv = ((TextView) findViewById(R.id.video_details_release));
			if (AmsApplication.isXLarge()) {
				tv.setText(Html.fromHtml(tv.getText() + ("<font color=\"#666666\"> " + selectedMovieItem.getReleaseDate()) + "</font>"));
			} else {
				if (font != null) {
					if (findViewById(R.id.video_details_release_label) != null) {
						((TextView) findViewById(R.id.video_details_release_label)).setTypeface(boldFont);
					}
					tv.setTypeface(font);
				}
				tv.setText(selectedMovieItem.getReleaseDate());
			}
			if (findViewById(R.id.video_details_release_row) != null) {
				findViewById(R.id.video_details_release_row).setVisibility(View.VISIBLE);
				findViewById(R.id.video_details_release_separator).setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.VISIBLE);
			}
		}
		
		// The rating is shown with one decimal out of ten, so 6.84 becomes 6.8 / 10; a zero or
		// negative rating leaves the row as the layout has it.
		if (findViewById(R.id.video_details_imdb_rating) != null &&
				selectedMovieItem.getRating() > 0.0) {
			TextView imdbRating = ((TextView) findViewById(R.id.video_details_imdb_rating));
			if (AmsApplication.isXLarge()) {
				imdbRating.setText(Html.fromHtml(imdbRating.getText() + ("<font color=\"#666666\"> " + String.format("%.1f", selectedMovieItem.getRating())) + "/10</font>"));
			} else {
				if (font != null) {
					if (findViewById(R.id.video_details_imdb_rating_label) != null) {
						((TextView) findViewById(R.id.video_details_imdb_rating_label)).setTypeface(boldFont);
					}
					imdbRating.setTypeface(font);
				}
				imdbRating.setText(String.format("%.1f", selectedMovieItem.getRating()) + " / 10");
			}
			if (findViewById(R.id.video_details_imdb_rating_label) != null) {
				findViewById(R.id.video_details_imdb_rating_row).setVisibility(View.VISIBLE);
			} else {
				imdbRating.setVisibility(View.VISIBLE);
			}
		}
		
		// Tapping the thumbnail starts playback through startController, while the player view
		// opens the device panel.
		findViewById(R.id.video_details_thumb).setOnClickListener(this);
		findViewById(R.id.video_details_player).setOnClickListener(this);

		if (findViewById(R.id.video_details_share) != null) {
			// Sharing controls appear only for items allowed for Facebook sharing; the shadow is
			// kept INVISIBLE, holding its space, when sharing is shown, and is removed otherwise.
			if (selectedMovieItem.isAllowedForFacebookSharing()) {
				findViewById(R.id.video_details_share).setVisibility(View.VISIBLE);
				findViewById(R.id.video_details_share).setOnClickListener(this);
				
				if (findViewById(R.id.video_details_share_shadow) != null) {
					findViewById(R.id.video_details_share_shadow).setVisibility(View.INVISIBLE);
				}
			} else {
				findViewById(R.id.video_details_share).setVisibility(View.GONE);
				if (findViewById(R.id.video_details_share_shadow) != null) {
					findViewById(R.id.video_details_share_shadow).setVisibility(View.GONE);
				}
			}
		}
		
		if (findViewById(R.id.video_details_close) != null) {
			findViewById(R.id.video_details_close).setOnClickListener(this);
		}
		
		if (findViewById(R.id.video_details_share_layout) != null) {
 			if (selectedMovieItem != null && selectedMovieItem.isAllowedForFacebookSharing()) {
				findViewById(R.id.video_details_share_layout).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.video_details_share_layout).setVisibility(View.GONE);
			}
		}
		
		View expand = findViewById(R.id.vd_expand);
		if (expand != null) {
			expand.setOnClickListener(this);
		}
		
		View readMore = findViewById(R.id.read_more_button);
		// Read more appears only when the item has a page URL, which redirectToPageUrl opens.
		if (readMore != null && selectedMovieItem.getPageUrl() != null) {
			if (font != null) {
				((TextView) readMore).setTypeface(font);
			}
			readMore.setOnClickListener(this);
			readMore.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.video_details_share:
			ShareUtils.openShareDialog(this, selectedMovieItem);
			break;
		case R.id.video_details_player:
			toggleDevicePanel(false);
			break;
		case R.id.video_details_close:
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.vd_expand:
			expandDescription();
			break;
		case R.id.read_more_button:
			redirectToPageUrl(selectedMovieItem.getPageUrl());
			break;
		case R.id.video_details_thumb:
			startController();
			break;
		default:
			break;
	    }
	}
	
	protected void startController() {
		// Passes the item and its position from the launching intent, 0 when absent, to
		// updateNowPlaying with true as the last argument, while the special-player path in
		// deviceSelected passes false.
		updateNowPlaying(selectedMovieItem, getIntent().getIntExtra("com.rallerex.imspersonal.newsan.itemPosition", 0), null, true);
	}

	@Override
	protected void deviceSelected(IconedListItem item) {
        // MY_PHONE plays on this device; ids strictly between MY_PHONE and zero are first recorded
        // as now playing and then handed to handleSpecialPlayer; any other id does nothing here.
        if (item.id == DeviceSelector.MY_PHONE) {
            handleMyPhone(selectedMovieItem, 1, -1);
        } else if (item.id > DeviceSelector.MY_PHONE && item.id < 0) { // special players (ids -3 to -1)
			updateNowPlaying(selectedMovieItem, getIntent().getIntExtra("com.rallerex.imspersonal.newsan.itemPosition", 0), null, false);
			handleSpecialPlayer(selectedMovieItem, item.id);
		} 
	}

	/* (non-Javadoc)
	 * @see com.rallerex.imspersonal.newsan.ui.DeviceSelectorActivity#getItem()
	 */
	@Override
	protected ControllerItem getItem() {
		return selectedMovieItem;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When the troubleshooting guide returns a device UDN, the matching renderer in the list
		// is clicked as if the user had chosen it and playback starts; if nothing matches, nothing
		// happens.
		if (requestCode == AmsConstants.RequestCodes.TROUBLESHOOTING_GUIDE) {
			if (resultCode == RESULT_OK && data.hasExtra("com.rallerex.imspersonal.newsan.deviceUDN")) {
				ListView list = (ListView) findViewById(R.id.renderers);
				String udn = data.getStringExtra("com.rallerex.imspersonal.newsan.deviceUDN");
				RenderersAdapter adapter = (RenderersAdapter) list.getAdapter();
			    for (int i = 0; i < adapter.getCount(); ++i) {
			    	IconedListItem device = (IconedListItem) adapter.getItem(i);
			    	if (udn.equals(device.udn)) {
			    		list.performItemClick(null, i, 0);
			    		startController();
			    		return;
			    	}
			    }
			}
		}
	}
	
	// private methods
	
	private void redirectToPageUrl(String pageUrl) {
		// The action, page URL and channel code are packed into properties, encrypted by
		// ParamCrypt into the path and opened with a VIEW intent.
		AmsProperties params = AmsProperties.getDefaultInstance();
		params.setProperty("a", "L");
		params.setProperty("u", pageUrl);
		params.setProperty("c", selectedMovieItem.getChannel().getCode());

		final String basePath = "http://gateway.example:8080/app/";
		
		String url = basePath + ParamCrypt.encrypt(params) + ".www";
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
	}
	
	private void expandDescription() {
		// The listener is added before the reload so that after the next layout the expand control
		// is hidden and padding_view takes the WebView's measured height, giving the full text
		// room.
		findViewById(R.id.vd_expand).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				findViewById(R.id.vd_expand).getViewTreeObserver().removeGlobalOnLayoutListener(this);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						findViewById(R.id.vd_expand).setVisibility(View.GONE);
						View vdLayout = findViewById(R.id.padding_view);
						vdLayout.getLayoutParams().height = findViewById(R.id.web_view_window).getMeasuredHeight();
						vdLayout.invalidate();
					}});
			}});
		// Reloads the full description with the same escaping as init; the WebView client was
		// cleared when the short text was loaded, so this load triggers no new height check.
		String s = selectedMovieItem.getDescription() == null ? "" : TextUtils.htmlEncode(selectedMovieItem.getDescription().replaceAll("\r", "")).replaceAll("\n", "<br>");
		String html = webViewHtml.replace("title_value", TextUtils.htmlEncode(selectedMovieItem.getTitle())).replace("desc_value", s);
		((WebView) findViewById(R.id.web_view_window)).loadDataWithBaseURL("file:///android_asset/", html, "text/html", null, null);
	}
	
	/**
	 * Bridge exposed to the page as IMS; WebView calls its methods on a background thread, so all
	 * view work is posted with runOnUiThread.
	 */
	public class JavaScriptInterface {

        /** Instantiate the interface. */
        JavaScriptInterface(Context c) {
        }

        /** Called from the page with the measured title and description heights. */
        @JavascriptInterface
        public void receiveContentHeight(final int titleHeight, final int descHeight) {
        	runOnUiThread(new Runnable() {

				@Override
				public void run() {
		        	WebView wView = (WebView) findViewById(R.id.web_view_window);
					// The reported heights are multiplied by the screen density before they are
					// compared with the measured height of padding_view.
					float density = getResources().getDisplayMetrics().density;
					int availHeight = findViewById(R.id.padding_view).getMeasuredHeight();
					if ((titleHeight + descHeight) * density > availHeight) {
				        // Line breaks are removed so the text can be cut into fixed-width slices
				        // as one run.
				        String textToWrap = selectedMovieItem.getDescription() == null ? "" : selectedMovieItem.getDescription().replaceAll("[\n\r]", "");
				        int galleryWidth = findViewById(R.id.gallery).getMeasuredWidth();
				        int viewWidth = findViewById(R.id.padding_view).getMeasuredWidth();
				        int viewHeight = findViewById(R.id.padding_view).getMeasuredHeight();
				        
					    Paint paint = new Paint();
					    paint.setTypeface(font);
					    paint.setTextSize(14 * density);
					    paint.setSubpixelText(true);
					    
					    // Text is measured with the condensed font at 14 times the density;
					    // numCharsInLine is how many leading characters fit in the view width
					    // minus the gallery width and 10 pixels.
					    int numCharsInLine = paint.breakText(textToWrap, true, viewWidth - galleryWidth - 10, null);

			            Rect bounds = new Rect();
			            paint.getTextBounds(textToWrap.substring(0, numCharsInLine), 0, numCharsInLine, bounds);
			            // Line height is the first line's bounds height plus the font spacing, and
			            // numFittingLines is the whole number of such lines below the title.
			            // Example: viewHeight 300, titleHeight 40 and lineHeight 26 give 10 lines.
			            int lineHeight = bounds.height() + Math.round(paint.getFontSpacing());
					    int numFittingLines = (viewHeight - titleHeight) / lineHeight;
					    
					    // The text is cut only when lines times characters per line is below its
					    // length; 10 lines of 40 characters hold 400, so a 450 character text is
					    // shortened.
					    if (numCharsInLine * numFittingLines < textToWrap.length()) {
					    	// The text needs to be shortened and re-inserted in the WebView if the whole text does not fit
					    	StringBuilder shortDesc = new StringBuilder();
					    	int i = 0;
					    	// All but the last fitting line are copied whole as fixed slices of
					    	// numCharsInLine characters, leaving i at the index of the last line.
					    	if (numFittingLines > 1) {
						    	for (; i < numFittingLines - 1; ++i) {
						    		shortDesc.append(textToWrap.substring(i * numCharsInLine, (i + 1) * numCharsInLine));
						    	}
					    	}
					    	
					    	// Try finding a break point in the last line that is guaranteed to have 3 characters to spare, for the "..."
					    	if (textToWrap.substring(i * numCharsInLine).length() < numCharsInLine - 3) {
					    		shortDesc.append(textToWrap.substring(i * numCharsInLine));
					    	} else {
						    	// Otherwise the search walks back from three characters before the
						    	// end of the last line to a space; if that space lies before the
						    	// line's start, the cut falls at those three characters instead.
						    	// Example: with 40 characters a line and i = 9, the line starts at
						    	// 360 and the search starts at 397.
						    	int j = (i + 1) * numCharsInLine - 3;
						    	while (j > 0 && textToWrap.charAt(j) != ' ') --j;
						    	// No space found in the last line...
						    	if (j < i * numCharsInLine) {
						    		j = (i + 1) * numCharsInLine - 3;
						    	}
						    	
						    	shortDesc.append(textToWrap.substring(i * numCharsInLine, j));
					    	}
					    	
					    	shortDesc.append("...");

					    	// Clearing the client keeps onPageFinished from measuring the
					    	// shortened page again, which would repeat this whole step.
					    	wView.setWebViewClient(null);
							String html = webViewHtml.replace("title_value", TextUtils.htmlEncode(selectedMovieItem.getTitle()));
							html = html.replace("desc_value", TextUtils.htmlEncode(shortDesc.toString()));
							wView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", null, null);
							
							// The expand control lets the user reload the full text through
							// expandDescription.
							findViewById(R.id.vd_expand).setVisibility(View.VISIBLE);
					    }
					}
					// The WebView is made visible whether or not a shortened page was loaded.
					wView.setVisibility(View.VISIBLE);
				}});
		}
    }
}
