/*
 * Lets the user browse media servers on the local network and then their contents, through one
 * browser filter that is created lazily. A sharing-service listener is registered in init and
 * unregistered in onDestroy. MediaServer add and remove events touch the list only through
 * runOnUiThread. While the server list is shown, such events reload it. Deeper inside a server,
 * removal of the server being browsed shows a toast and closes the screen. The content type and
 * the empty-list text both depend on the browser's state.
 */
package com.rallerex.imspersonal.newsan.ui;

import android.os.RemoteException;
import android.widget.Toast;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.service.ISharingService;
import com.rallerex.imspersonal.newsan.service.ISharingServiceListener;
import com.rallerex.imspersonal.newsan.service.ParcelableDevice;
import com.rallerex.imspersonal.newsan.ui.filter.Filter;
import com.rallerex.imspersonal.newsan.ui.filter.LocalNetworkBrowser;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;
import com.rallerex.imspersonal.newsan.util.StringUtil;

import java.util.LinkedList;
import java.util.List;

public class NetworkSelector extends Selector
{
  private List<Filter> filters;
  /**
   * Stays null until getFilters first runs, which is why every other use of it checks for null.
   */
  private LocalNetworkBrowser browser;

  protected int getSourceType()
  {
    return ControllerItem.SourceType.NETWORK;
  }

  protected void init()
  {
    super.init();
    
    ISharingService service = AmsApplication.getApplication().getSharingService();
    if (service != null) {
      try {
        // RemoteException is swallowed, so if registration fails the screen just receives no
        // device updates.
        service.registerSharingListener(listener);
      } catch (RemoteException e) {}
    }
  }

  protected String getContentType()
  {
    // The screen is treated as showing folders until the browser exists, and whenever the browser
    // reports no content type.
    if (browser == null) {
      return "folder";
    }
    
    if (browser.getContentType() == null) {
      return "folder";
    }
    else {
      return browser.getContentType();
    }
  }

  protected List<Filter> getFilters()
  {
    // Built only once, so later calls return the same list and the same browser instance.
    if (filters == null) {
      filters = new LinkedList<Filter>();
      browser = new LocalNetworkBrowser(this);
      filters.add(browser);
    }
    
    return filters;
  }

  protected String getLabel()
  {
    return getString(R.string.lstr_feed_servers);
  }
  
  protected boolean rootLevelIsOnLeft()
  {
    return false;
  }
  
  protected String getRootLevelInfo()
  {
    return getString(R.string.lstr_choose_media_server_message);
  }
  
  protected String getDisplayName()
  {
    return getString(R.string.lstr_my_network_title);
  }
  
  protected String getNoItemsText()
  {
    // When the current id is the root id, the list holds servers, so an empty list means no
    // servers were found rather than an empty folder.
    if (browser != null && browser.getRootId().equals(browser.getCurrentId())) {
      return StringUtil.getString(R.string.lstr_no_media_servers_message);
    }
    else {
      return StringUtil.getString(R.string.lstr_no_media_items_message);
    }
  }

  protected void onDestroy()
  {
    super.onDestroy();
    
    ISharingService service = AmsApplication.getApplication().getSharingService();
    if (service != null) {
      try {
        service.unregisterSharingListener(listener);
      } catch (RemoteException e) {}
    }
  }

  protected void onPause()
  {
    super.onPause();
    
    if (browser != null && browser.pd != null && browser.pd.isShowing()) {
      browser.pd.dismiss();
    }
  }

  /**
   * As a field initializer this runs at construction, before init, so the listener already exists
   * when init registers it.
   */
  private final ISharingServiceListener.Stub listener = new SharingServiceListenerAdapter() {
    public void onDeviceAdded(String type, final ParcelableDevice device) throws RemoteException
    {
      // Only UPnP MediaServer:1 devices matter; events for any other device type are ignored.
      if (type.equals("urn:schemas-upnp-org:device:MediaServer:1")) {
        if (browser != null) {
          // Reloads only while the server list is shown; inside a server, the list holds that
          // server's items instead.
          if (browser.getRootId().equals(browser.getCurrentId())) {
            runOnUiThread(new Runnable()
            {
              public void run()
              {
                // Clears data first so the reload starts from an empty list.
                data.clear();
                browser.execute(data, null, 0);
              }
            });
          }
        }
      }
    }

    public void onDeviceRemoved(String type, final ParcelableDevice device) throws RemoteException
    {
      if (type.equals("urn:schemas-upnp-org:device:MediaServer:1")) {
        if (browser != null) {
          if (browser.getRootId().equals(browser.getCurrentId())) {
            runOnUiThread(new Runnable()
            {
              public void run()
              {
                data.clear();
                browser.execute(data, null, 0);
              }
            });
          }
          else {
            // Inside a server, only removal of the server currently being browsed matters. Its UDN
            // is compared with the one the sharing service reports as current.
            ISharingService service = AmsApplication.getApplication().getSharingService();
            if (service != null) {
              String currentServer = service.getCurrentMediaServerUDN();
              if (device.getUdn().equals(currentServer)) {
                runOnUiThread(new Runnable()
                {
                  public void run()
                  {
                    Toast.makeText(NetworkSelector.this,
                          StringUtil.getString(R.string.lstr_disconnected_from_device_message)
                          .replace("%1", device.getFriendlyName()),
                          Toast.LENGTH_SHORT).show();
                    // Closes the screen because the items it shows came from a server that has
                    // disappeared.
                    finish();
                  }
                });
              }
            }
          }
        }
      }
    }
  };
}
