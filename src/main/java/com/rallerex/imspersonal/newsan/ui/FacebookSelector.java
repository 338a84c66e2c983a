/*
 * Lists a user's Facebook content as a remote source: it opens or reuses a Facebook read session,
 * has the sharing service fill the Facebook container, and pages more root entries in as the list
 * scrolls. onCreate starts a login when no session is open, and the result comes back through
 * onActivityResult. That method hands the result to the session and, once the session is open and
 * the container is empty, loads the first page on a worker thread. The static totalFriends holds
 * the root's child count: updateViews reads it once, each activity result resets it, and hasMore
 * compares it with the rows shown. Logging out clears the token and the service's Facebook data,
 * and marks later login requests with a separate request code.
 */
package com.rallerex.imspersonal.newsan.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.facebook.FacebookLoginUtil;
import com.rallerex.imspersonal.newsan.facebook.FacebookUtil;
import com.rallerex.imspersonal.newsan.upnp.av.UPnPAVConstants;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;
import com.rallerex.imspersonal.newsan.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class FacebookSelector extends RemoteSelector {

	/**
	 * Request code given to the login request once logout has run in this process.
	 */
	public static int MANUAL_LOGOUT_ACTIVITY_CODE = 100;
	/**
	 * Static, so it outlives this activity: logout sets it and the next onCreate that opens a
	 * session reads it.
	 */
	private static boolean loggedOut = false;

	/**
	 * Child count of the browser's root, with -1 meaning not read yet; it is static, so it is
	 * shared by every instance until onActivityResult resets it.
	 */
	public static int totalFriends = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Session session = Session.getActiveSession();

		// No open session, so a fresh login starts; the no-items view is hidden so the empty
		// message does not show before any data can arrive.
		if (session == null || !session.getState().isOpened()) {

			if (findViewById(R.id.selector_no_items) != null) {
				findViewById(R.id.selector_no_items).setVisibility(View.GONE);
			}

			// The old session is dropped first, so the new one built below becomes the active one
			// that onResume and onActivityResult look up.
			Session.setActiveSession(null);
			session = new Session.Builder(this).setApplicationId("YOUR_FACEBOOK_APP_ID").build();
			Session.setActiveSession(session);

			Session.OpenRequest req = new Session.OpenRequest(this);
			req.setPermissions(FacebookLoginUtil.READ_PERMISSIONS);

			// Notify this activity when the authorization is complete.
			req.setCallback(new Session.StatusCallback() {

				@Override
				public void call(Session session, SessionState state, Exception exception) {
					onSessionStateChange(session, state, exception);
				}
			});

			req.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);

			if (loggedOut) {
				req.setRequestCode(MANUAL_LOGOUT_ACTIVITY_CODE);
			}

			// Initialize the authorization.
			session.openForRead(req);
		}

		// Looked up again because the branch above may have replaced the active session.
		session = Session.getActiveSession();
		if (session != null && session.getState().isOpened()) {

			showLogoutButton();
		}

		if (!AmsApplication.isXLarge()) {

			View v = findViewById(R.id.search_button);
			if (v != null) {
				v.setVisibility(View.GONE);
			}

			v = findViewById(R.id.video_items_bling_iv);
			if (v != null) {
				v.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-runs the state check on return, so a session that closed meanwhile finishes this
		// activity and an open one shows the logout button.
		if (Session.getActiveSession() != null) {
			onSessionStateChange(Session.getActiveSession(), Session.getActiveSession().getState(), null);
		}
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected String getNoItemsText() {

		// Below an id starting with "FR_", an empty list reports the no-albums message; elsewhere
		// the parent's text is used.
		if (browser.getCurrentId() != null && browser.getCurrentId().startsWith("FR_")) {
			return StringUtil.getString(R.string.lstr_facebook_no_albums_message);
		} else {
			return super.getNoItemsText();
		}
	}

	protected void logout() {

		try {

			if (Session.getActiveSession() != null) {
				Session.getActiveSession().closeAndClearTokenInformation();
			}

			FacebookLoginUtil.user = null;
			// Makes the next login request in onCreate carry MANUAL_LOGOUT_ACTIVITY_CODE.
			loggedOut = true;

			try {

				// Drops the Facebook content held by the sharing service; a failure here is only
				// logged.
				AmsApplication.getApplication().getSharingService().clearRemoteService(UPnPAVConstants.ID.FACEBOOK);

			} catch (Throwable ex) {

				Log.e("IMS:FacebookSelector", "error: " + ex.getMessage(), ex);

			}

		} catch (Exception e) {

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Resetting the count makes updateViews read it again, since the login may have changed
		// what the root holds.
		totalFriends = -1;

		if (serversListData != null) {
			serversListData.clear();
		}

		final Session session = Session.getActiveSession();

		if (session != null) {
			// Lets the session finish the login started in onCreate; this must come before the
			// state check below, which depends on its outcome.
			session.onActivityResult(this, requestCode, resultCode, data);
		}

		boolean isFacebookDataLoaded = false;

		try {

			// The container counts as loaded only when its child count parses to more than zero: a
			// null, "0", non-numeric or failing lookup leaves it unloaded and triggers loading
			// below.
			String childCount = AmsApplication.getApplication().getSharingService().getChildCount(UPnPAVConstants.ID.FACEBOOK);

			if (childCount != null) {

				if (Integer.valueOf(childCount) > 0) {
					isFacebookDataLoaded = true;
				} else {
					isFacebookDataLoaded = false;
				}

			} else {

				isFacebookDataLoaded = false;
			}

		} catch (NumberFormatException e) {

		} catch (RemoteException e) {
		}

		if (session != null && session.getState().isOpened() && !isFacebookDataLoaded) {

			if (findViewById(R.id.selector_no_items) != null) {
				findViewById(R.id.selector_no_items).setVisibility(View.GONE);
			}

			final ProgressDialog progressDialog = ProgressDialog.show(FacebookSelector.this, "", getText(R.string.lstr_please_wait_message), true, true);

			new Thread() {

				@Override
				public void run() {

					// Runs off the UI thread: the access token goes to the gateway first, then the
					// service is asked to fill the Facebook container, called with 1.
					FacebookUtil.notifyGateway(session.getAccessToken());

					try {

						AmsApplication.getApplication().getSharingService().updateRemoteService(UPnPAVConstants.ID.FACEBOOK, 1, null);

					} catch (Throwable ex) {

						Log.e("IMS:RemoteContentFilter", "err: " + ex.getMessage(), ex);

					}

					FacebookSelector.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {

							// Back on the UI thread, the default filter shows what the service now
							// holds; a failed dismiss is only logged.
							FacebookSelector.this.executeDefaultFilter();

							try {

								progressDialog.dismiss();

							} catch (Exception e) {
								Log.w("IMS:FacebookSelector", "error: " + e.getMessage(), e);
							}
						}
					});
				}

			}.start();
		}
	}

	@Override
	public void updateViews(boolean forceUpdate) {

		super.updateViews(forceUpdate);

		try {

			// Read once and cached; a null or non-numeric count throws, is logged and leaves -1,
			// so hasMore stays false.
			if (totalFriends == -1) {
				totalFriends = Integer.parseInt(AmsApplication.getApplication().getSharingService().getChildCount(browser.getRootId()));
			}

		} catch (Exception ex) {
			Log.w("IMS:FacebookSelector", "could not get child count", ex);
		}
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.button_fb_logout) {
			logout();
			finish();
		} else {
			super.onClick(v);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		if (view.getId() == R.id.selector_items) {
			// The loading flag keeps repeated scroll events at the bottom from starting several
			// page loads at once; the worker in loadNextPage clears it.
			if (activeFilter != null && !activeFilter.isLoading()) {
				// Example: with rows 40 to 49 visible out of 50, 40 + 10 >= 50, so the end is
				// reached.
				if (firstVisibleItem + visibleItemCount >= totalItemCount && (hasMore(totalItemCount))) {

					activeFilter.setLoading(true);
					loadNextPage(totalItemCount);
				}
			}
		}
	}

	@Override
	protected boolean hasMore(int totalItemCount) {

		// Paging happens only at the root level. Example: with totalFriends 50, 49 rows gives 50 >
		// 49 and loads more, but 50 rows gives 50 > 50 and stops.
		return (activeFilter != null && activeFilter.getCurrentId().equals(activeFilter.getRootId()) && totalFriends > totalItemCount);
	}

	/**
	 * Loads the rows after the first total: updateRemoteService is called for the root with total
	 * + 1, then every item from index total onward is appended; with total 25 and 40 items
	 * returned, indices 25 to 39 add 15 rows.
	 */
	protected void loadNextPage(final int total) {

		try {

			final ProgressDialog pd = ProgressDialog.show(this, StringUtil.getString(R.string.lstr_searching_message), StringUtil.getString(R.string.lstr_please_wait_message), true, true);

			Thread pageLoader = new Thread() {

				public void run() {

					// Filled here and added to the adapter's list on the UI thread, which reads it.
					final List<ControllerItem> loaded = new ArrayList<ControllerItem>();
					try {

						AmsApplication.getApplication().getSharingService().updateRemoteService(browser.getRootId(), total + 1, null);

						ControllerItem[] items = AmsApplication.getApplication().getSharingService().getItemsById(browser.getRootId(), false);

						for (int i = total; i < items.length; i++) {

							loaded.add(items[i]);
						}

					} catch (Throwable ex) {

						Log.e("IMS:FacebookSelector", "err: " + ex.getMessage(), ex);
					}

					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							// data is touched only on the UI thread, where the adapter reads it;
							// notifyDataSetChanged then redraws the list.
							data.addAll(loaded);
							ListView itemsList = (ListView) findViewById(R.id.selector_items);
							BaseAdapter adapter = (BaseAdapter) itemsList.getAdapter();
							adapter.notifyDataSetChanged();

							try {
								pd.dismiss();
							} catch (Throwable ex) {
							}
						}
					});

					// Cleared once the UI update is posted, so the next scroll to the bottom may
					// start another page.
					activeFilter.setLoading(false);
				}
			};

			pageLoader.start();

		} catch (Throwable ex) {
		}

	}

	@Override
	protected String getContentType() {

		return "image/jpeg";
	}

	@Override
	protected String getLabel() {
		return "";
	}

	@Override
	protected String getRootLevelInfo() {

		return "";
	}

	/**
	 * An open session shows the logout button, and a failed or closed login finishes the activity;
	 * any other state changes nothing.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {

		if (session != null && state.isOpened()) {

			showLogoutButton();

		} else if (state.equals(SessionState.CLOSED_LOGIN_FAILED) || state.equals(SessionState.CLOSED)) {

			finish();
		}
	}

	/**
	 * Posted through runOnUiThread, so both the session callback and onCreate can call it; the
	 * button gets this activity's onClick and, when set, the regular font.
	 */
	private void showLogoutButton() {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				View fbLogoutButton = findViewById(R.id.button_fb_logout);

				if (fbLogoutButton != null) {
					fbLogoutButton.setVisibility(View.VISIBLE);
					fbLogoutButton.setOnClickListener(FacebookSelector.this);

					if (regularFont != null) {
						((Button) fbLogoutButton).setTypeface(regularFont);
					}
				}

			}
		});
	}

}
