package com.rallerex.imspersonal.newsan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    /**
     * Per layout, each view its code looks up: id:Type, where Type is the class the code casts to
     * (android.widget/view/webkit, or a full name; "ui." stands for the app's ui package).
     * ^Type is the required parent type, #n the required child count (#0: empty), @root the root.
     */
    private static final String[][] LAYOUTS = {
        {"main", "gridview:GridView settings_list:ListView nowifi_warning:View ims_logo:ImageView settings_button:View settings_layout:View menu_subtitle:TextView settings_icon:com.facebook.widget.ProfilePictureView now_playing:ui.view.MarqueeViewSingle"},
        {"grid_view_item", "grid_icon:ImageView"},
        {"settings_fb_item", "menu_title:TextView menu_subtitle:TextView settings_icon:com.facebook.widget.ProfilePictureView"},
        {"settings_item", "menu_title:TextView menu_subtitle:TextView settings_icon:View"},
        {"selector", "channel_title:TextView button_fb_logout:Button^RelativeLayout channel_title_image:ImageView ims_logo:View selector_items:ListView selector_photo_items:GridView TableRow01:LinearLayout#0 selector_scroller:View selector_no_items:TextView selector_left_sidebar:LinearLayout search_button:View video_items_bling_iv:View now_playing:ui.view.MarqueeViewSingle"},
        {"selector_item", "item_icon:ImageView item_display_name:TextView"},
        {"selector_image_item", "item_icon:ImageView"},
        {"selector_listview_item", "item_icon:ImageView item_display_name:TextView server_chavka:View"},
        {"program", "video_items:ListView video_items_programs_grid:AbsListView search_editbox:AutoCompleteTextView video_items_bling_iv:ImageButton video_items_programs_main:View loading_view:View channel_title:TextView channel_logo:ImageView program_title:TextView ims_logo:View button_wibi_logout:View search_box_holder:View program_main:View program_search_results:View program_frame:View search_button:View now_playing:ui.view.MarqueeViewSingle"},
        {"program_movies", "video_items:ui.view.ProgramsGridView video_items_programs_grid:AbsListView search_editbox:AutoCompleteTextView video_items_bling_iv:ImageButton video_items_programs_main:View loading_view:View channel_title:TextView channel_logo:ImageView program_title:TextView program_frame:View now_playing:ui.view.MarqueeViewSingle"},
        {"autocomplete_item", "@root:TextView"},
        {"program_item", "grid_icon:ImageView grid_text:TextView program_marking:View program_checkbox:ImageView"},
        {"video_item", "item_icon:ImageView video_item_title:TextView video_item_desc:TextView video_item_date:TextView video_item_duration:TextView item_view_details:ImageView"},
        {"movie_item", "item_icon:ImageView video_item_title:TextView video_item_desc:TextView video_item_date:TextView video_item_duration:TextView item_view_details:ImageView"},
        {"video_item_row", "@root:ViewGroup#3 video_item_title:TextView item_icon:ImageView item_view_details:ImageView"},
        {"player_controller_layout", "thumbNailImage:Gallery thumbNailTitle:TextView thumbNailTitleLayout:LinearLayout^FrameLayout top_panel:View bottom_panel:View timeline_start_time:TextView timeline_end_time:TextView choose_screen_title:TextView pc_seek_bar:SeekBar pc_play_pause:ImageView pc_close:View pc_repeat:ImageButton pc_shuffle:ImageButton pc_repeat_holder:View pc_shuffle_holder:View surface1:SurfaceView surface:LinearLayout^FrameLayout video_details_player:ImageView vd_renderers:View renderers:ListView"},
        {"player_controller_overlay", "@root:RelativeLayout overlay_body:ImageView dismiss_image:ImageView dismiss_text:TextView"},
        {"video_details_v2", "video_details_title:TextView video_details_duration:TextView video_details_thumb:ImageView video_details_player:ImageView renderers:ListView vd_renderers:View video_details_screen_title:TextView video_details_when:TextView video_details_video_title:TextView video_details_description:TextView video_details_view_count:TextView video_details_channel:ImageView details_bottom_separator:View video_details_share:View video_details_share_shadow:View video_details_share_layout:View video_details_close:View read_more_button:TextView now_playing:ui.view.MarqueeViewSingle"},
        {"video_details_movies", "video_details_title:TextView video_details_duration:TextView video_details_thumb:ImageView video_details_player:ImageView renderers:ListView vd_renderers:View video_details_screen_title:TextView video_details_when:TextView video_details_duration_label:TextView video_details_duration_row:View video_details_duration_separator:View web_view_window:WebView padding_view:View gallery:View vd_expand:View"
            + " video_details_directedby:TextView video_details_directedby_label:TextView video_details_directedby_row:View video_details_directedby_separator:View video_details_stars:TextView video_details_stars_label:TextView video_details_stars_row:View video_details_stars_separator:View video_details_story:TextView video_details_story_label:TextView video_details_story_row:View video_details_story_separator:View"
            + " video_details_release:TextView video_details_release_label:TextView video_details_release_row:View video_details_release_separator:View video_details_imdb_rating:TextView video_details_imdb_rating_label:TextView video_details_imdb_rating_row:View video_details_share:View video_details_share_shadow:View video_details_share_layout:View video_details_close:View read_more_button:TextView now_playing:ui.view.MarqueeViewSingle"},
        {"now_playing_dialog", "text1:TextView text2:TextView text3:TextView text4:TextView"},
        {"now_playing_dialog_light", "text1:TextView text2:TextView text3:TextView text4:TextView"},
        {"list_row", "icon:ImageView title:TextView"},
        {"trouble_shoot_activity", "trouble_shoot_flipper:ViewFlipper#4 close_textview:TextView screen1_title:TextView screen2_title:TextView screen3_title:TextView screen4_title:TextView wifi_textview:TextView screen2_text:TextView screen4_text:TextView close2_textview:TextView close3_textview:TextView close4_textview:TextView show_support_screen:View wifi_checkbox:CheckBox contact_support:View progress_wheel:ProgressBar progress_wheel_1:ProgressBar progress_wheel_2:ProgressBar renderers:ListView"},
        {"userguide_listview_item", "device_listview_item:TextView device_icon:ImageView device_checkbox:ImageView"},
        {"contact_support_activity", "contact_support_title:TextView support_description_text:EditText support_selected_manufacturer:TextView support_tvmodel_text:EditText support_send_button:Button support_cancel:Button manufacturer_other:EditText"
            + " mark_0:View mark_1:View mark_2:View mark_3:View mark_4:View mark_5:View mark_6:View mark_7:View label_0:TextView label_1:TextView label_2:TextView label_3:TextView label_4:TextView label_5:TextView label_6:TextView label_7:TextView"
            + " phone_details_list:ListView manufacturer_layout:View support_manufacturer_ok_button:View screen_2_layout:View contact_support_details_flipper:ViewFlipper#2"},
        {"phone_details_item", "label:TextView phone_details:TextView"},
        {"settings_activity", "show_tooltips:View facebook_settings:View about_imediashare:View tooltips_checkbox:ImageView close_button:Button facebook_username:TextView settings_label:TextView options_label:TextView show_tooltips_label:TextView accounts_label:TextView facebook_label:TextView more_label:TextView about_ims_label:TextView"},
        {"about_activity", "close_button:View about_text:TextView about_privacy_link:TextView about_terms_link:TextView about_copyright:TextView"},
        {"whats_new_activity", "close_button:View whats_new_title:TextView whats_new_text:TextView"},
        {"fb_settings", "fb_settings_title:TextView fb_settings_icon:com.facebook.widget.ProfilePictureView button_logout:TextView settings_label:TextView close_button:View"},
        {"wibi_settings_view", "wibi_close:ImageButton wibi_screen1_sign_out:Button wibi_screen1_username_label:TextView wibi_screen1_username:TextView wibi_settings_flipper:ViewFlipper channel_title:TextView"},
        {"picasa_login", "picasa_button01:View picasa_button02:View PicasaPasswordText:EditText PicasaUsernameText:EditText picasa_error:View"},
        {"twitter_share_dialog", "cancel_btn:View send_btn:Button char_counter_text:TextView tweet_text:EditText"},
        {"image_viewer_control", "image_viewer:ImageView image_viewer_layout:ViewGroup"},
        {"oplay", "TitleGradientLayout:View button_back:View"},
        {"channel_group_header", "@root:LinearLayout#3 grid_row_header:TextView"},
        {"channel_row", "@root:ViewGroup#3"},
        {"channel_header_gallery_videoitem", "video_item_image:ImageView program_gallery_title:TextView program_gallery_recency:TextView program_gallery_duration:TextView program_gallery_description:TextView video_details_share:ImageView"},
        {"share_dialog_item", "share_icon:ImageView share_label:TextView"},
    };

    private static final String DRAWABLES = "album album_active all_photos all_photos_active appendix appletv artist artist_active artwork01 artwork02 artwork03 artwork04 artwork05"
        + " button_bgr_blue button_bgr_grey button_state_list by_date by_date_active channel_default default_pro_blue default_pro_green default_pro_red default_pro_violet default_pro_yellow"
        + " f_logo facebook folder_albums folder_net folder_photos folder_video gallery gallery_photos gallery_videos genre genre_active hd2 hourglass icon icon_disc_apple_tv icon_disc_ps3"
        + " icon_disc_tv icon_disc_xbox icon_repeat icon_repeatonce icon_small ims_logo ims_logo_active live local_network mark_blue music my_music network_default over_music over_photo"
        + " over_video_remote pc_shuffle_button phone photo_albums photo_albums_active picasa player player_active playlist playlist_active ps3 repeat repeat_1_active repeat_active"
        + " shuffle_active song song_active splash_logo_hd splash_logo_lite splash_screen splash_screen_lite tickmark tickmark_dis title_bgr tv twitter video why_why";

    private final Context context = RuntimeEnvironment.getApplication();

    private static int field(Class<?> rClass, String name) throws Exception {
        return rClass.getField(name).getInt(null);
    }

    private static Class<?> type(String name) {
        if (name.startsWith("ui.")) {
            name = "com.rallerex.imspersonal.newsan." + name;
        }
        for (String prefix : new String[] {"", "android.widget.", "android.view.", "android.webkit."}) {
            try {
                return Class.forName(prefix + name);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        return null;
    }

    private LayoutInflater inflater() {
        LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(context);
        // Views of the app's own classes that are not in the build yet inflate as plain Views and
        // are not checked; every other view of the layout still is.
        inflater.setFactory2(new LayoutInflater.Factory2() {
            public View onCreateView(View parent, String name, Context ctx, AttributeSet attrs) {
                return name.indexOf('.') > 0 && type(name) == null ? new View(ctx, attrs) : null;
            }

            public View onCreateView(String name, Context ctx, AttributeSet attrs) {
                return onCreateView(null, name, ctx, attrs);
            }
        });
        return inflater;
    }

    @Test
    public void everyLayoutInflatesWithTheViewsItsCodeLooksUp() throws Exception {
        LayoutInflater inflater = inflater();
        for (String[] layout : LAYOUTS) {
            View root = inflater.inflate(field(R.layout.class, layout[0]), null);
            for (String spec : layout[1].split(" ")) {
                String where = layout[0] + "/" + spec;
                String[] s = spec.split("[:^#]");
                View v = s[0].equals("@root") ? root : root.findViewById(field(R.id.class, s[0]));
                assertNotNull(where, v);
                Class<?> cast = type(s[1]);
                if (cast == null) {
                    continue;
                }
                assertTrue(where + " is " + v.getClass().getName(), cast.isInstance(v));
                if (spec.contains("^")) {
                    assertTrue(where, type(s[2]).isInstance(v.getParent()));
                }
                if (spec.contains("#")) {
                    assertEquals(where, Integer.parseInt(s[2]), ((ViewGroup) v).getChildCount());
                }
            }
        }
    }

    @Test
    public void panelsTheCodeOpensStartClosedAndRowSlotsHoldTheirViews() {
        LayoutInflater inflater = inflater();
        // togglePrograms and toggleDevicePanel open a panel only when it is GONE.
        assertEquals(View.GONE, inflater.inflate(R.layout.program, null).findViewById(R.id.video_items_programs_main).getVisibility());
        assertEquals(View.GONE, inflater.inflate(R.layout.video_details_v2, null).findViewById(R.id.vd_renderers).getVisibility());
        assertEquals(View.GONE, inflater.inflate(R.layout.selector, null).findViewById(R.id.button_fb_logout).getVisibility());
        // VideoItemsGridAdapter fills slot j with getChildAt(j); the details handler reads the slot as the button's parent.
        ViewGroup row = (ViewGroup) inflater.inflate(R.layout.video_item_row, null);
        for (int j = 0; j < 3; j++) {
            ViewGroup slot = (ViewGroup) row.getChildAt(j);
            assertTrue(slot.findViewById(R.id.item_view_details).getParent() == slot);
            assertNotNull(slot.findViewById(R.id.item_icon));
            assertNotNull(slot.findViewById(R.id.video_item_title));
        }
    }

    @Test
    public void everyDrawableTheCodeUsesLoads() throws Exception {
        Resources res = context.getResources();
        for (String name : DRAWABLES.split(" ")) {
            assertNotNull(name, res.getDrawable(field(R.drawable.class, name), null));
        }
    }

    @Test
    public void preferencesScreenHasTheServerNamePreference() throws Exception {
        XmlResourceParser xml = context.getResources().getLayout(R.layout.preferences);
        String key = null;
        String defaultValue = null;
        while (xml.next() != XmlResourceParser.END_DOCUMENT) {
            if ("EditTextPreference".equals(xml.getName()) && xml.getEventType() == XmlResourceParser.START_TAG) {
                key = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "key");
                defaultValue = context.getString(xml.getAttributeResourceValue(
                        "http://schemas.android.com/apk/res/android", "defaultValue", 0));
            }
        }
        assertEquals("serverNamePref", key);
        assertEquals(context.getString(R.string.lstr_default_server_name), defaultValue);
    }

    @Test
    public void stringsKeepTheFormsTheirCodeFills() {
        assertEquals(1, String.format(context.getString(R.string.lstr_whats_new_title), "v7").split("v7", -1).length - 1);
        for (int id : new int[] {R.string.lstr_time_n_days_ago, R.string.lstr_time_n_hours_ago, R.string.lstr_time_n_minutes_ago,
                R.string.lstr_time_n_months_ago, R.string.lstr_disconnected_from_device_message, R.string.lstr_player_waiting_message}) {
            assertTrue(context.getString(id).contains("%1"));
        }
        // Html.fromHtml gets getString's result, so the markup must survive getString.
        for (int id : new int[] {R.string.lstr_about_links, R.string.lstr_about_privacy_policy,
                R.string.lstr_about_terms_of_service, R.string.lstr_settings_about_personal_text}) {
            assertTrue(context.getString(id).contains("<a href="));
        }
    }

    private String read(InputStream in) throws Exception {
        try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.next();
        }
    }

    @Test
    public void rawTemplatesHoldTheTokensTheirCodeReplaces() throws Exception {
        String page = read(context.getResources().openRawResource(R.raw.movie_details));
        for (String token : new String[] {"title_value", "desc_value", "function getContentHeight()", "IMS.receiveContentHeight("}) {
            assertTrue(token, page.contains(token));
        }
        String mail = read(context.getResources().openRawResource(R.raw.email_video_share_template));
        assertTrue(mail.contains("$$1$$") && mail.contains("$$2$$"));
    }

    @Test
    public void mediaServerDescriptionsDeclareTheServicesAndActions() throws Exception {
        String device = read(context.getAssets().open("description/MediaServer.xml"));
        assertTrue(device.contains("<deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType>"));
        String[][] services = {
            {"ContentDirectory", "urn:schemas-upnp-org:service:ContentDirectory:1", "Browse GetSystemUpdateID GetSearchCapabilities GetSortCapabilities"},
            {"ConnectionManager", "urn:schemas-upnp-org:service:ConnectionManager:1", "GetProtocolInfo GetCurrentConnectionIDs GetCurrentConnectionInfo"},
            {"MediaReceiverRegistrar", "urn:microsoft.com:service:X_MS_MediaReceiverRegistrar:1", "IsAuthorized IsValidated RegisterDevice"},
        };
        for (String[] s : services) {
            assertTrue(device.contains("<serviceType>" + s[1] + "</serviceType>"));
            assertTrue(device.contains("<SCPDURL>/service/" + s[0] + ".xml</SCPDURL>"));
            String scpd = read(context.getAssets().open("description/" + s[0] + ".xml"));
            for (String action : s[2].split(" ")) {
                assertTrue(s[0] + " " + action, scpd.contains("<name>" + action + "</name>"));
            }
        }
        // Icons named in the description are served from the assets (IMSServer.getImageData).
        for (String icon : device.split("<url>/")) {
            if (icon.startsWith("icons/")) {
                assertNotNull(context.getAssets().open(icon.substring(0, icon.indexOf('<'))));
            }
        }
        assertFalse(read(context.getAssets().open("description.xml")).isEmpty());
        for (String asset : new String[] {"icons/folder_bgr.png", "fonts/RobotoCondensed-Regular.ttf", "fonts/RobotoCondensed-Bold.ttf", "fonts/RobotoCondensed-Light.ttf"}) {
            assertNotNull(asset, context.getAssets().open(asset));
        }
    }
}
