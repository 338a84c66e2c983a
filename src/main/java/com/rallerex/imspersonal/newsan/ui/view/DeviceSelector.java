/*
 * Builds the list of playback targets offered for a media item and picks remote-control messages.
 * updateRenderersData rebuilds renderersData from three inputs: the sharing service's renderers,
 * the current item, and the selection held in DeviceSelectorActivity's static fields. It writes
 * the chosen entry back to DeviceSelectorActivity.selectedDevice. getItems and getDeviceById only
 * read that list, so updateRenderersData must have run before either is called.
 * createRemoteControlMessage is static and maps a media type and renderer ID to a message string.
 */
package com.rallerex.imspersonal.newsan.ui.view;

import android.util.Log;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.service.ParcelableDevice;
import com.rallerex.imspersonal.newsan.ui.DeviceSelectorActivity;
import com.rallerex.imspersonal.newsan.ui.IconedListItem;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;
import com.rallerex.imspersonal.newsan.util.NetworkUtil;
import com.rallerex.imspersonal.newsan.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class DeviceSelector
{
    /**
     * Fixed negative IDs for entries that are not built from a discovered renderer. Ordinary
     * renderers use the hash of their UDN as ID.
     */
    public static final int XBOX_ID = -1;
    public static final int PS3_ID = -2;
    public static final int OTHER_ID = -3;
    public static final int MY_PHONE = -4;

    /**
     * Null until the first updateRenderersData call, which creates it. Later calls clear and
     * refill the same list.
     */
    private ArrayList<IconedListItem> renderersData;

    /**
     * Returns a new list holding the same item objects. Callers can add or remove entries without
     * touching renderersData, but the items themselves are shared.
     */
    public List<IconedListItem> getItems()
    {
        List<IconedListItem> result = new ArrayList<IconedListItem>(renderersData.size());
        for(IconedListItem item : renderersData) result.add(item);
        return result;
    }

    /**
     * Linear search that returns the first entry with the ID, or null. All Xbox entries share
     * XBOX_ID, so only the first Xbox is found this way.
     */
    public IconedListItem getDeviceById(int id)
    {
        for(IconedListItem item : renderersData)
            if(item.id == id) return item;
        return null;
    }

    /**
     * Synchronized so that two rebuilds cannot interleave their clear and add steps.
     */
    public synchronized void updateRenderersData(ControllerItem item)
    {
        // getRenderers returns an empty array on failure, so the list can still end up with the
        // phone, PS3 and Other entries.
        ParcelableDevice [] renderers = getRenderers();
        if (renderersData == null)
            renderersData = new ArrayList<IconedListItem>(renderers.length);

        renderersData.clear();

        String udn = DeviceSelectorActivity.udn;

        // Read before the phone entry is built. If the phone was selected before, the new phone
        // object replaces it as selectedDevice.
        boolean myPhoneSelected = DeviceSelectorActivity.selectedDevice != null && DeviceSelectorActivity.selectedDevice.id == MY_PHONE;

        boolean myPhoneAdded = false;
        // The phone is offered for non-image media, or for images whose source type is NETWORK. It is
        // never offered for M3U8 items.
        if (item != null && item.getMediaType() != null && (!item.getMediaType().startsWith("image") || item.getSourceType() == ControllerItem.SourceType.NETWORK) && !item.isM3U8())
        {
            IconedListItem myPhone = new IconedListItem(MY_PHONE, StringUtil.getString(R.string.lstr_device_type_my_phone_title), R.drawable.phone);
            myPhone.isSelected = myPhoneSelected;
            if(myPhoneSelected)
                DeviceSelectorActivity.selectedDevice = myPhone;
            renderersData.add(myPhone);
            myPhoneAdded = true;
        }

        for (ParcelableDevice device : renderers)
        {
            if (device.isXbox())
            {
                if(AmsApplication.isXLarge())
                    renderersData.add(new IconedListItem(XBOX_ID, device.getFriendlyName(), device.getIcon()));
                else
                    renderersData.add(new IconedListItem(XBOX_ID, device.getFriendlyName(), R.drawable.icon_disc_xbox));
            }
            else
            {
                IconedListItem listItem;
                // Name prefixes are matched in lower case, so "O!Play HD2 Den" gets the hd2
                // drawable. These checks run before the Apple TV check.
                if(device.getFriendlyName().toLowerCase().startsWith("o!play gallery"))
                    listItem = new IconedListItem(device.getUdn().hashCode(), device.getFriendlyName(), R.drawable.gallery);
                else if(device.getFriendlyName().toLowerCase().startsWith("o!play hd2"))
                    listItem = new IconedListItem(device.getUdn().hashCode(), device.getFriendlyName(), R.drawable.hd2);
                else if(device.getFriendlyName().toLowerCase().startsWith("o!play live"))
                    listItem = new IconedListItem(device.getUdn().hashCode(), device.getFriendlyName(), R.drawable.live);
                else if (device.isAppleTV())
                {
                    if(AmsApplication.isXLarge())
                        listItem = new IconedListItem(device.getUdn().hashCode(), device.getFriendlyName(), R.drawable.appletv);
                    else
                        listItem = new IconedListItem(device.getUdn().hashCode(), device.getFriendlyName(), R.drawable.icon_disc_apple_tv);
                }
                else
                {
                    // An icon resource ID of -1 means none. XLarge screens then use the device's
                    // own icon and other screens a generic TV drawable.
                    if (device.getIconResId() != -1)
                        listItem = new IconedListItem(device.getUdn().hashCode(), device.getFriendlyName(), device.getIconResId());
                    else
                    {
                        if(AmsApplication.isXLarge())
                            listItem = new IconedListItem(device.getUdn().hashCode(), device.getFriendlyName(), device.getIcon());
                        else
                            listItem = new IconedListItem(device.getUdn().hashCode(), device.getFriendlyName(), R.drawable.icon_disc_tv);
                    }
                }

                // This runs after the phone step, so a renderer whose UDN matches
                // DeviceSelectorActivity.udn overrides a phone selection as selectedDevice.
                if(udn != null && udn.equals(device.getUdn()))
                {
                    listItem.isSelected = true;
                    DeviceSelectorActivity.selectedDevice = listItem;
                }

                listItem.udn = device.getUdn();
                renderersData.add(listItem);
            }
        }

        boolean ps3Present = false;
        // Any exception while asking the service counts as no PS3 present.
        try{
            ps3Present = AmsApplication.getApplication().getSharingService().isPS();
        }catch(Exception e){
            Log.w("IMS:DeviceSelector", "error checking for PS3", e);
        }

        if(ps3Present)
        {
            if(AmsApplication.isXLarge())
                renderersData.add(new IconedListItem(PS3_ID, StringUtil.getString(R.string.lstr_device_type_ps3), R.drawable.ps3));
            else
                renderersData.add(new IconedListItem(PS3_ID, StringUtil.getString(R.string.lstr_device_type_ps3), R.drawable.icon_disc_ps3));
        }

        if(NetworkUtil.ConnectionType.MOBILE.equals(NetworkUtil.getConnectionType()))
        {
        }

        // Other is added when the list is empty or holds only the phone. For example, a video with
        // no renderers and no PS3 gives [My phone, Other].
        if((myPhoneAdded && renderersData.size() == 1) || renderersData.size() == 0)
        {
            renderersData.add(new IconedListItem(OTHER_ID, StringUtil.getString(R.string.lstr_device_type_other_title), R.drawable.why_why));
        }
    }

    /**
     * Falls back to an empty array, so updateRenderersData still builds its fixed entries when the
     * service call fails.
     */
    private ParcelableDevice[] getRenderers()
    {
        ParcelableDevice[] renderers = new ParcelableDevice[0];
        try {
            renderers = AmsApplication.getApplication().getSharingService().getRenderers();

        } catch (Exception e) {
            Log.w("IMS:" + getClass().getSimpleName(), "Unable to get renderers list.", e);
        }
        return renderers;
    }

    /**
     * A null media type yields the videos Other message. Types not starting with image or audio
     * get the videos message, so "video/mp4" with PS3_ID gives the PS3 videos message. IDs other
     * than the three fixed ones return the empty string.
     */
    public static String createRemoteControlMessage(String mediaType, int rendererId)
    {
        String message = "";

        if (mediaType == null)
            message = StringUtil.getString(R.string.lstr_now_playing_videos_other_message);
        else if (rendererId == XBOX_ID)
        {
            if (mediaType.startsWith("image"))
                message = StringUtil.getString(R.string.lstr_now_playing_pictures_xbox_message);
            else if (mediaType.startsWith("audio"))
                message = StringUtil.getString(R.string.lstr_now_playing_music_xbox_message);
            else
                message = StringUtil.getString(R.string.lstr_now_playing_videos_xbox_message);
        }
        else if (rendererId == PS3_ID)
        {
            if (mediaType.startsWith("image"))
                message = StringUtil.getString(R.string.lstr_now_playing_pictures_ps3_message);
            else if (mediaType.startsWith("audio"))
                message = StringUtil.getString(R.string.lstr_now_playing_music_ps3_message);
            else
                message = StringUtil.getString(R.string.lstr_now_playing_videos_ps3_message);
        }
        else if (rendererId == OTHER_ID)
        {
            if (mediaType.startsWith("image"))
                message = StringUtil.getString(R.string.lstr_now_playing_pictures_other_message);
            else if (mediaType.startsWith("audio"))
                message = StringUtil.getString(R.string.lstr_now_playing_music_other_message);
            else
                message = StringUtil.getString(R.string.lstr_now_playing_videos_other_message);
        }

        return message;
	}
}
