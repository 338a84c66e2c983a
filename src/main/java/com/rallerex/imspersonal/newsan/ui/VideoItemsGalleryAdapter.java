/*
 * Supplies image cells for a Gallery of ControllerItem thumbnails, optionally capping how many are
 * shown. Each cell is a recycled or new GalleryThumbAspectRatioImageView on black. On xlarge
 * screens, movie-channel posters are fitted whole in landscape and everything else is
 * center-cropped. The picture is the item's big thumbnail, taken from the shared BitmapHelper
 * cache or loaded through a BitmapObserver. Items without one get AmsActivity's next placeholder
 * artwork as the background. The orientation is read only once, when the adapter is built.
 */
package com.rallerex.imspersonal.newsan.ui;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.AmsConstants;
import com.rallerex.imspersonal.newsan.ui.view.GalleryThumbAspectRatioImageView;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;
import com.telly.wasp.BitmapHelper;
import com.telly.wasp.BitmapMeta;
import com.telly.wasp.BitmapObserver;
import com.telly.wasp.BitmapUtils;

import java.util.List;

public class VideoItemsGalleryAdapter extends BaseAdapter {

    private List<ControllerItem> videos;
    private AmsActivity context;

    /**
     * -1 means no cap on the number of cells.
     */
    private int limit = -1;
    
    private boolean isLandscapeOrientation = false;

    public VideoItemsGalleryAdapter(List<ControllerItem> views,
            AmsActivity context, int limit) {
        videos = views;
        this.context = context;
        this.limit = limit;
        
        // Check the orientation
        isLandscapeOrientation = this.context.getResources().getConfiguration().orientation == 
                Configuration.ORIENTATION_LANDSCAPE;
    }
    
    public VideoItemsGalleryAdapter(List<ControllerItem> views,
            AmsActivity context) {
        this(views, context, -1);
    }

    public int getCount() {
        if (limit != -1) {
            // Example: 10 items with a limit of 6 give 6 cells, and 3 items give 3. A limit of 0
            // gives none.
            return videos.size() < limit ? videos.size() : limit;
        } else {
            return videos.size();
        }
    }

    public Object getItem(int index) {
        return videos.get(index);
    }

    public long getItemId(int id) {
        return id;
    }

    // Generates the view for the item based on index position
    public View getView(int index, View convertView, ViewGroup parent) {
        ImageView viewImage;

        if (convertView != null) {
            viewImage = (ImageView) convertView;
            // Clears the recycled cell's previous picture before it is reused.
            viewImage.setImageResource(0);

        } else {
            viewImage = new GalleryThumbAspectRatioImageView(context);
        }

        ControllerItem item = videos.get(index);

        viewImage.setBackgroundColor(Color.BLACK);
        
        
        // Fit movie posters on landscape, crop everything else
        if (AmsApplication.isXLarge()) {
            if (item.getChannel() != null && 
                    item.getChannel().getChannelType() == AmsConstants.CHANNEL_TYPE_MOVIE && 
                    isLandscapeOrientation) {
                viewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                viewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }
        
        viewImage.setLayoutParams(new Gallery.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (index < videos.size()) {
            if (item.getChannel() != null) {
                // Use the direct link if it's a facebook item
                if (item.getChannel().getCode().equals("fb")) {
                    // Items whose channel code is "fb" have their big thumbnail replaced by the
                    // direct link. This changes the item itself, so later reads see the new value.
                    item.setBigThumbnail(item.getDirectLink());
                }
            }
            
            final String imageUri = item.getBigThumbnail();

            if (imageUri != null) {
                BitmapMeta bitmapMeta = new BitmapMeta(imageUri);
                BitmapHelper bh = BitmapHelper.getInstance();
                Bitmap bitmap = bh.getBitmap(imageUri);

                if (BitmapUtils.isBitmapValid(bitmap)) {
                    viewImage.setImageBitmap(bitmap);

                } else {
                    // Each missing bitmap gets its own Handler, bound to the calling thread's
                    // looper.
                    BitmapObserver observer = new BitmapObserver(viewImage, bitmapMeta,
                            new Handler());

                    bh.registerBitmapObserver(this.context, observer);
                }

            } else {
                // The placeholder is set as the background, replacing the black background set
                // earlier.
                viewImage.setBackgroundResource(AmsActivity.getNextBigArtwork());
            }

        } else {
            viewImage.setBackgroundResource(AmsActivity.getNextBigArtwork());
        }

        return viewImage;
    }


}
