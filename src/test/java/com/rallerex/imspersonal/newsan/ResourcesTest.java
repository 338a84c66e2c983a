/*
 * Checks, under Robolectric with a plain Application, that the resources and assets hold what the
 * app's code reads. The layouts inflate with their ids, view types, parents, child counts and
 * starting visibility. The drawables load, the preferences XML keeps the server-name key, and
 * strings and raw templates keep their placeholders. The UPnP media server description and its
 * service descriptions declare the expected types and actions, and the assets they name exist. The
 * checks are written as compact space-separated specs. The tests split these specs and resolve
 * names through the R classes by reflection, and short type names through ALIASES.
 */
package com.rallerex.imspersonal.newsan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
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
     * Per layout, each view its code looks up as id[:Type][^ParentType][#childCount], Type being the
     * class the code casts to (default View; short names in ALIASES), "~" = "video_details_"; "!": starts GONE.
     */
    private static final String[][] LAYOUTS = {
        {"main", "gridview:GridView settings_list:ListView nowifi_warning ims_logo:I settings_button settings_layout menu_subtitle:T settings_icon:P now_playing:M"},
        {"grid_view_item", "grid_icon:I"},
        {"settings_fb_item", "menu_title:T menu_subtitle:T settings_icon:P"},
        {"settings_item", "menu_title:T menu_subtitle:T settings_icon"},
        {"selector", "channel_title:T button_fb_logout:Button^RelativeLayout! channel_title_image:I ims_logo selector_items:ListView selector_photo_items:GridView TableRow01:LinearLayout#0 selector_scroller selector_no_items:T selector_left_sidebar:LinearLayout search_button video_items_bling_iv now_playing:M"},
        {"selector_item", "item_icon:I item_display_name:T"},
        {"selector_image_item", "item_icon:I"},
        {"selector_listview_item", "item_icon:I item_display_name:T server_chavka"},
        {"program", "video_items:ListView video_items_programs_grid:AbsListView search_editbox:AutoCompleteTextView video_items_bling_iv:IB video_items_programs_main! loading_view channel_title:T channel_logo:I program_title:T ims_logo button_wibi_logout search_box_holder program_main program_search_results program_frame search_button now_playing:M"},
        {"program_movies", "video_items:G scroll_view:com.rallerex.imspersonal.newsan.ui.view.ChannelsScrollView video_items_programs_grid:AbsListView search_editbox:AutoCompleteTextView video_items_bling_iv:IB video_items_programs_main! loading_view channel_title:T channel_logo:I program_title:T program_frame now_playing:M"},
        {"autocomplete_item", "@root:T"},
        {"program_item", "grid_icon:I grid_text:T program_marking program_checkbox:I"},
        {"video_item,movie_item", "item_icon:I video_item_title:T video_item_desc:T video_item_date:T video_item_duration:T item_view_details:I"},
        {"video_item_row", "@root:ViewGroup#3 video_item_title:T item_icon:I item_view_details:I^RelativeLayout"},
        {"player_controller_layout", "thumbNailImage:Gallery thumbNailTitle:T thumbNailTitleLayout:LinearLayout^FrameLayout top_panel bottom_panel timeline_start_time:T timeline_end_time:T choose_screen_title:T pc_seek_bar:SeekBar pc_play_pause:I pc_close pc_repeat:IB pc_shuffle:IB pc_repeat_holder pc_shuffle_holder surface1:SurfaceView surface:LinearLayout^FrameLayout ~player:I vd_renderers! renderers:ListView"},
        {"player_controller_overlay", "@root:RelativeLayout overlay_body:I dismiss_image:I dismiss_text:T"},
        {"video_details_v2", "~title:T ~duration:T ~thumb:I ~player:I renderers:ListView vd_renderers ~screen_title:T ~when:T ~video_title:T ~description:T ~view_count:T ~channel:I details_bottom_separator ~share ~share_shadow ~share_layout ~close read_more_button:T now_playing:M"},
        {"video_details_movies", "~title:T ~duration:T ~thumb:I ~player:I renderers:ListView vd_renderers ~screen_title:T ~when:T ~duration_label:T ~duration_row ~duration_separator web_view_window:WebView padding_view gallery vd_expand"
            + " ~directedby:T ~directedby_label:T ~directedby_row ~directedby_separator ~stars:T ~stars_label:T ~stars_row ~stars_separator ~story:T ~story_label:T ~story_row ~story_separator"
            + " ~release:T ~release_label:T ~release_row ~release_separator ~imdb_rating:T ~imdb_rating_label:T ~imdb_rating_row ~share ~share_shadow ~share_layout ~close read_more_button:T now_playing:M"},
        {"now_playing_dialog,now_playing_dialog_light", "text1:T text2:T text3:T text4:T"},
        {"list_row", "icon:I title:T"},
        {"trouble_shoot_activity", "trouble_shoot_flipper:ViewFlipper#4 close_textview:T screen1_title:T screen2_title:T screen3_title:T screen4_title:T wifi_textview:T screen2_text:T screen4_text:T close2_textview:T close3_textview:T close4_textview:T show_support_screen wifi_checkbox:CheckBox contact_support progress_wheel:ProgressBar progress_wheel_1:ProgressBar progress_wheel_2:ProgressBar renderers:ListView"},
        {"userguide_listview_item", "device_listview_item:T device_icon:I device_checkbox:I"},
        {"contact_support_activity", "contact_support_title:T support_description_text:EditText support_selected_manufacturer:T support_tvmodel_text:EditText support_send_button:Button support_cancel:Button manufacturer_other:EditText"
            + " mark_0 mark_1 mark_2 mark_3 mark_4 mark_5 mark_6 mark_7 label_0:T label_1:T label_2:T label_3:T label_4:T label_5:T label_6:T label_7:T"
            + " phone_details_list:ListView manufacturer_layout support_manufacturer_ok_button screen_2_layout contact_support_details_flipper:ViewFlipper#2"},
        {"phone_details_item", "label:T phone_details:T"},
        {"settings_activity", "show_tooltips facebook_settings about_imediashare tooltips_checkbox:I close_button:Button facebook_username:T settings_label:T options_label:T show_tooltips_label:T accounts_label:T facebook_label:T more_label:T about_ims_label:T"},
        {"about_activity", "close_button about_text:T about_privacy_link:T about_terms_link:T about_copyright:T"},
        {"whats_new_activity", "close_button whats_new_title:T whats_new_text:T"},
        {"fb_settings", "fb_settings_title:T fb_settings_icon:P button_logout:T settings_label:T close_button"},
        {"wibi_settings_view", "wibi_close:IB wibi_screen1_sign_out:Button wibi_screen1_username_label:T wibi_screen1_username:T wibi_settings_flipper:ViewFlipper channel_title:T"},
        {"picasa_login", "picasa_button01 picasa_button02 PicasaPasswordText:EditText PicasaUsernameText:EditText picasa_error"},
        {"twitter_share_dialog", "cancel_btn send_btn:Button char_counter_text:T tweet_text:EditText"},
        {"image_viewer_control", "image_viewer:I image_viewer_layout:ViewGroup"},
        {"oplay", "TitleGradientLayout button_back"},
        {"channel_group_header", "@root:LinearLayout#3 grid_row_header:T"},
        {"channel_row", "@root:ViewGroup#3"},
        {"channel_header_gallery_videoitem", "video_item_image:I program_gallery_title:T program_gallery_recency:T program_gallery_duration:T program_gallery_description:T ~share:I"},
        {"share_dialog_item", "share_icon:I share_label:T"},
        {"share_dialog", "share_options_listview:ListView"},
        {"renderers_item_v2,renderers_item_v2_light", "device_display_name:T device_icon:I device_selected"},
        {"twitter_webview", "webview:WebView"},
    };

    /**
     * Each name must be a field of R.drawable. A missing one throws NoSuchFieldException from
     * field rather than failing an assertion.
     */
    private static final String DRAWABLES = "album+ all_photos+ appendix appletv artist+ artwork01 artwork02 artwork03 artwork04 artwork05"
        + " button_bgr_blue button_bgr_grey button_state_list by_date+ channel_default default_pro_blue default_pro_green default_pro_red default_pro_violet default_pro_yellow"
        + " f_logo facebook folder_albums folder_net folder_photos folder_video gallery gallery_photos gallery_videos genre+ hd2 hourglass icon icon_disc_apple_tv icon_disc_ps3"
        + " icon_disc_tv icon_disc_xbox icon_repeat icon_repeatonce icon_small ims_logo+ live local_network mark_blue music my_music network_default over_music over_photo"
        + " over_video_remote pc_shuffle_button phone photo_albums+ picasa player+ playlist+ ps3 repeat repeat_1_active repeat_active"
        + " shuffle_active song+ splash_logo_hd splash_logo_lite splash_screen splash_screen_lite tickmark tickmark_dis title_bgr tv twitter video why_why";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads a public static int from a generated R class; the null receiver works because the
     * field is static.
     */
    private static int field(Class<?> rClass, String name) throws Exception {
        return rClass.getField(name).getInt(null);
    }

    /**
     * Each entry starts with a space, so the search for " I=" cannot match inside " IB=". A value
     * starting with "." stands for the app's ui.view package.
     */
    private static final String ALIASES = " T=TextView I=ImageView IB=ImageButton P=com.facebook.widget.ProfilePictureView"
        + " M=.MarqueeViewSingle G=.ProgramsGridView";

    /**
     * Example: for "IB", indexOf finds " IB="; the substring starting at i + 2 + 2 begins at
     * "ImageButton ..."; splitting on spaces keeps "ImageButton". "M" becomes
     * ".MarqueeViewSingle", then the full ui.view class name. Names not in ALIASES pass through
     * unchanged.
     */
    private static Class<?> type(String name) {
        int i = ALIASES.indexOf(" " + name + "=");
        if (i >= 0) {
            name = ALIASES.substring(i + name.length() + 2).split(" ")[0].replaceFirst("^\\.", "com.rallerex.imspersonal.newsan.ui.view.");
        }
        // The empty prefix comes first so full names load as given. Then widget, view and webkit
        // cover TextView and the like, View, ViewGroup and SurfaceView, and WebView. null is
        // returned when no prefix finds the class.
        for (String prefix : new String[] {"", "android.widget.", "android.view.", "android.webkit."}) {
            try {
                return Class.forName(prefix + name);
            } catch (ClassNotFoundException e) {
            }
        }
        return null;
    }

    @Test
    public void everyLayoutInflatesWithTheViewsItsCodeLooksUp() throws Exception {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The first cell may name several layouts, separated by commas, which share one spec.
        for (String[] layout : LAYOUTS) for (String name : layout[0].split(",")) {
            // A null parent makes root the layout's own top view, which "@root" specs check.
            View root = inflater.inflate(field(R.layout.class, name), null);
            for (String spec : layout[1].split(" ")) {
                String where = name + "/" + spec;
                // Trace of "button_fb_logout:Button^RelativeLayout!": drop "!", split on ':', '^'
                // and '#', giving id, Button, RelativeLayout. "nowifi_warning" gains ":View"
                // first. "~title:T" becomes video_details_title. s[2] serves both '^' and '#', so
                // a spec uses at most one of them.
                String[] s = (spec.replace("!", "") + (spec.contains(":") ? "" : ":View")).replace("~", "video_details_").split("[:^#]");
                // "@root" tests the inflated top view; every other id is looked up under it.
                View v = s[0].equals("@root") ? root : root.findViewById(field(R.id.class, s[0]));
                assertNotNull(where, v);
                assertTrue(where, type(s[1]).isInstance(v));
                // The parent's type is checked against s[2].
                if (spec.contains("^")) {
                    assertTrue(where, type(s[2]).isInstance(v.getParent()));
                }
                // The child count is checked against s[2], read as a number.
                if (spec.contains("#")) {
                    assertEquals(where, Integer.parseInt(s[2]), ((ViewGroup) v).getChildCount());
                }
                // Visibility is checked only when the spec ends with "!"; other views may have any
                // visibility.
                assertTrue(where, !spec.endsWith("!") || v.getVisibility() == View.GONE);
            }
        }
    }

    @Test
    public void everyDrawableTheCodeUsesLoads() throws Exception {
        Resources res = context.getResources();
        // name+ stands for name and name_active.
        for (String name : DRAWABLES.replaceAll("(\\w+)\\+", "$1 $1_active").split(" ")) {
            // A null theme loads the drawable with no theme attributes resolved.
            assertNotNull(name, res.getDrawable(field(R.drawable.class, name), null));
        }
    }

    @Test
    public void preferencesScreenHasTheServerNamePreference() throws Exception {
        // Reads the preferences XML through the parser and walks events until the
        // EditTextPreference start tag. getName is null on non-tag events, which equals handles.
        XmlResourceParser xml = context.getResources().getLayout(R.layout.preferences);
        // The Android attribute namespace, needed to read android:key and android:defaultValue.
        String ns = "http://schemas.android.com/apk/res/android";
        while (!"EditTextPreference".equals(xml.getName())) {
            xml.next();
        }
        assertEquals("serverNamePref", xml.getAttributeValue(ns, "key"));
        // getAttributeResourceValue returns the id of an @string reference, or the default 0 when
        // the value is not a reference.
        assertEquals(R.string.lstr_default_server_name, xml.getAttributeResourceValue(ns, "defaultValue", 0));
    }

    private String read(InputStream in) throws Exception {
        // The \A delimiter matches only at the start of input, so next() returns the whole stream.
        // An empty stream throws NoSuchElementException. The try closes both the Scanner and the
        // stream.
        try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.next();
        }
    }

    @Test
    public void stringsAndTemplatesKeepWhatTheirCodeFillsIn() throws Exception {
        // The title must take the format argument: with "v7" passed in, the result has to contain
        // it.
        assertTrue(String.format(context.getString(R.string.lstr_whats_new_title), "v7").contains("v7"));
        // "%1" is replaced by hand; Html.fromHtml gets getString's result, so markup must survive it.
        String[] forms = {"%1 time_n_days_ago time_n_hours_ago time_n_minutes_ago time_n_months_ago disconnected_from_device_message player_waiting_message",
            "<a about_links about_privacy_policy about_terms_of_service settings_about_personal_text"};
        for (String form : forms) {
            // s[0] is the marker, and each later token names a string with the lstr_ prefix added.
            // For example, lstr_time_n_days_ago must contain "%1", and lstr_about_links must
            // contain "<a".
            String[] s = form.split(" ");
            for (int i = 1; i < s.length; i++) {
                assertTrue(s[i], context.getString(field(R.string.class, "lstr_" + s[i])).contains(s[0]));
            }
        }
        String page = read(context.getResources().openRawResource(R.raw.movie_details));
        // The raw page must keep the placeholder names, its height function and the call back to
        // the app's IMS bridge.
        for (String token : new String[] {"title_value", "desc_value", "function getContentHeight()", "IMS.receiveContentHeight("}) {
            assertTrue(token, page.contains(token));
        }
        String mail = read(context.getResources().openRawResource(R.raw.email_video_share_template));
        // The share template must keep both numbered placeholders.
        assertTrue(mail.contains("$$1$$") && mail.contains("$$2$$"));
    }

    @Test
    public void mediaServerDescriptionsDeclareTheServicesAndActions() throws Exception {
        String device = read(context.getAssets().open("description/MediaServer.xml"));
        assertTrue(device.contains("<deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType>"));
        // Each entry holds the short name, the service type, and then the action names. The short
        // name gives both the SCPDURL path and the asset file of the service description.
        String[] services = {
            "ContentDirectory urn:schemas-upnp-org:service:ContentDirectory:1 Browse GetSystemUpdateID GetSearchCapabilities GetSortCapabilities",
            "ConnectionManager urn:schemas-upnp-org:service:ConnectionManager:1 GetProtocolInfo GetCurrentConnectionIDs GetCurrentConnectionInfo",
            "MediaReceiverRegistrar urn:microsoft.com:service:X_MS_MediaReceiverRegistrar:1 IsAuthorized IsValidated RegisterDevice"};
        for (String service : services) {
            String[] s = service.split(" ");
            assertTrue(device.contains("<serviceType>" + s[1] + "</serviceType>"));
            assertTrue(device.contains("<SCPDURL>/service/" + s[0] + ".xml</SCPDURL>"));
            String scpd = read(context.getAssets().open("description/" + s[0] + ".xml"));
            for (int i = 2; i < s.length; i++) {
                assertTrue(s[i], scpd.contains("<name>" + s[i] + "</name>"));
            }
        }
        // Icons named in the description are served from the assets (IMSServer.getImageData).
        String assets = "";
        // After splitting on "<url>/", each part begins with a URL path. Those starting with
        // icons/ keep the text up to the next '<', the closing tag: "icons/x.png</url>" gives
        // "icons/x.png ".
        for (String part : device.split("<url>/")) {
            assets += part.startsWith("icons/") ? part.substring(0, part.indexOf('<')) + " " : "";
        }
        // Splitting on " +" absorbs the space after each icon. open throws an IOException for a
        // missing asset; the stream is closed at once.
        for (String asset : (assets + "description.xml icons/folder_bgr.png fonts/RobotoCondensed-Regular.ttf fonts/RobotoCondensed-Bold.ttf fonts/RobotoCondensed-Light.ttf").split(" +")) {
            context.getAssets().open(asset).close();
        }
    }
}
