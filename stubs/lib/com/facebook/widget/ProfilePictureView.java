// Stand-in for the Facebook Android SDK 3.x ProfilePictureView: shows a placeholder picture for the
// profile id it is given (described by that id), and nothing for none.
package com.facebook.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class ProfilePictureView extends FrameLayout {
    private final ImageView image;

    public ProfilePictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        image = new ImageView(context);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setProfileId(String profileId) {
        ShapeDrawable placeholder = null;
        if (profileId != null) {
            placeholder = new ShapeDrawable(new OvalShape());
            placeholder.getPaint().setColor(Color.GRAY);
        }
        image.setImageDrawable(placeholder);
        image.setContentDescription(profileId);
    }
}
