/*
 * Shows three label/value rows about the device for contact support: the handset model, the
 * Android release string and this app's version name. Every row is inflated fresh from the same
 * layout and filled according to its position.
 */
package com.rallerex.imspersonal.newsan.ui.view;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallerex.imspersonal.newsan.R;

public class SupportPhoneDetailsListAdapter extends BaseAdapter
{
    private Activity context;
    private LayoutInflater inflater;

    public SupportPhoneDetailsListAdapter(Activity activity)
    {
        this.context = activity;
        inflater = context.getLayoutInflater();
    }

    @Override
    public int getCount()
    {
        // Fixed at three to match the three cases in getView.
        return 3;
    }

    @Override
    public Object getItem(int position)
    {
        // The position itself stands as the item, since no data object backs a row.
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

        // A new row is inflated on every call and convertView is ignored.
        View result = inflater.inflate(R.layout.phone_details_item, null);
        TextView label = (TextView)result.findViewById(R.id.label);
        TextView phoneDetails = (TextView)result.findViewById(R.id.phone_details);
        switch (position)
        {
            case 0:
                label.setText(context.getString(R.string.lstr_contact_support_handset_label));
                phoneDetails.setText(android.os.Build.MODEL);
                break;

            case 1:
                label.setText(context.getString(R.string.lstr_contact_support_software_label));
                phoneDetails.setText(android.os.Build.VERSION.RELEASE);
                break;

            case 2:
                label.setText(context.getString(R.string.lstr_contact_support_app_version_label));
                try
                {
                    // The version is read from the package manager under this app's package name.
                    phoneDetails.setText(context.getPackageManager().getPackageInfo("com.rallerex.imspersonal.newsan", 0).versionName);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                   
                }
                // If the package is not found, the details field keeps whatever text the inflated
                // layout gave it.
                break;
          
        }
        return result;
    }

}
