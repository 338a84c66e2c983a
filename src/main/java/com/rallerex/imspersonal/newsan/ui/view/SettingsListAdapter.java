/*
 * Supplies the three fixed rows of the settings menu. Row 0 is the Facebook account, row 1 the
 * user guide and row 2 about. Each row is inflated fresh on every call, with the Facebook layout
 * used only for row 0, and rows 1 and 2 hide their icon. The Facebook subtitle and picture come
 * from a cached user, from an open session or from a login prompt, in that order.
 */
package com.rallerex.imspersonal.newsan.ui.view;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.widget.ProfilePictureView;
import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.facebook.FacebookLoginUtil;
import com.rallerex.imspersonal.newsan.facebook.FacebookUtil;
import com.rallerex.imspersonal.newsan.ui.AmsActivity;

public class SettingsListAdapter extends BaseAdapter
{
    private AmsActivity context;
    private LayoutInflater inflater;
    /**
     * Set only on extra-large screens. Elsewhere it stays null and the subtitle keeps the layout's
     * typeface.
     */
    Typeface font = null;

    public SettingsListAdapter(AmsActivity activity)
    {
        this.context = activity;
        inflater = context.getLayoutInflater();
        if(AmsApplication.isXLarge())
        {
            font = Typeface.createFromAsset(activity.getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        }
    }

    @Override
    public int getCount()
    {
        // Fixed at three, which must match the position branches in getView.
        return 3;
    }

    @Override
    public Object getItem(int position)
    {
        // The position itself stands as the item, since the rows carry no data object.
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View result;
        if(position == 0)
        {
            // convertView is never reused, because the Facebook row and the other rows use
            // different layouts.
            result = inflater.inflate(R.layout.settings_fb_item, null);
        }
        else
        {
            result = inflater.inflate(R.layout.settings_item, null);
        }
        TextView title = (TextView)result.findViewById(R.id.menu_title);
        TextView subtitle = (TextView)result.findViewById(R.id.menu_subtitle);
        if(position == 0)
        {
            ProfilePictureView im = (ProfilePictureView)result.findViewById(R.id.settings_icon);
            title.setText(context.getString(R.string.lstr_facebook_title));

            if(font != null)
            {
                subtitle.setTypeface(font);
            }

            if (FacebookLoginUtil.user != null)
            {
                subtitle.setText(FacebookLoginUtil.user.getName());
                im.setProfileId(FacebookLoginUtil.user.getId());
            }
            else
            {
                // With no cached user, an open active session lets
                // FacebookUtil.loadFacebookProfile fill the subtitle and picture.
                Session session = Session.getActiveSession();

                if (session != null && session.getState().isOpened())
                {
                	FacebookUtil.loadFacebookProfile(subtitle, im, context, session);
                }
                else
                {
                    subtitle.setText(context.getString(R.string.lstr_facebook_login));
                    // A null profile id clears any picture and leaves the view's blank state next
                    // to the login prompt.
                    im.setProfileId(null);
                }
            }
        }
        else if(position == 1)
        {
            title.setText(context.getString(R.string.lstr_settings_userguide_title)); 
            View im = result.findViewById(R.id.settings_icon);
            im.setVisibility(View.GONE);
        }
        else if(position == 2)
        {
            title.setText(context.getString(R.string.lstr_settings_about_title));
            View im = result.findViewById(R.id.settings_icon);
            im.setVisibility(View.GONE);
        }
        return result;
    }

}
