/*
 * Backs a list of video rows for a RemoteSelectorV2 screen. It inflates a movie or a video layout
 * and fills title, view count, recency, duration, thumbnail and a details button from each
 * ControllerItem. When the header gallery shows (an xlarge screen, not a search result, not a
 * movie channel), the first item is left to that gallery, so getCount, getItem, getView and the
 * details click all shift positions by one. Recency and movie mode come from the first item's
 * channel. Thumbnails come from the shared BitmapHelper cache or load through a BitmapObserver.
 */
package com.rallerex.imspersonal.newsan.ui;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.AmsConstants;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;
import com.rallerex.imspersonal.newsan.util.Duration;
import com.telly.wasp.BitmapHelper;
import com.telly.wasp.BitmapMeta;
import com.telly.wasp.BitmapObserver;
import com.telly.wasp.BitmapUtils;

import java.util.HashMap;
import java.util.List;

public class VideoItemsAdapter extends BaseAdapter {

    private List<ControllerItem> videos;
    /**
     * Static and created by the first adapter built, so every adapter shares it, bound to that
     * thread's looper. It is passed to each BitmapObserver.
     */
    static private Handler handler;
    private LayoutInflater inflater;
    private RemoteSelectorV2 context;

    private final String viewCountLabel;
    
    /**
     * Defaults to showing recency. It changes only when the list has at least one item.
     */
    private boolean showRecency = true;
    private boolean isHeaderGalleryHidden = false;
    private boolean isMoviesChannel = false;

    private Typeface font = null;
    private Typeface fontItalic = null;
    
    /**
     * Used as a set of thumbnail URLs that have already faded in; the stored value is always 0. A
     * null URL is a valid key too, so rows without a thumbnail fade in only once in total.
     */
    private HashMap<String, Integer> animatedThumbnails = new HashMap<String, Integer>();

    public VideoItemsAdapter(List<ControllerItem> views,
            RemoteSelectorV2 context, boolean isSearchResult) {
        this.videos = views;
        this.context = context;
        this.inflater = this.context.getLayoutInflater();
        // An empty list keeps the defaults: recency shown and not a movie channel.
        if(views.size() > 0){
            ControllerItem vi = views.get(0);
            showRecency = vi.getChannel().isShowRecency();
            if(vi.getChannel().getChannelType() == AmsConstants.CHANNEL_TYPE_MOVIE)
                isMoviesChannel = true;
        }
            
        
        // Show the header gallery only on xlarge screens, outside search results and movie channels
        if (!isSearchResult && AmsApplication.isXLarge() && !isMoviesChannel) {
            isHeaderGalleryHidden = false;
        } else {
            isHeaderGalleryHidden = true;
        }
        
        viewCountLabel = this.context.getString(R.string.lstr_view_count_label);
        
        if (handler == null)
        	handler = new Handler();
        
        // Each adapter loads both fonts from the app's assets when it is built.
        font = 
            Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        
        fontItalic = 
            Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Light.ttf");
    }
    
    public VideoItemsAdapter(List<ControllerItem> views,
            RemoteSelectorV2 context) {
        this(views, context, false);
    }

    /**
     * Example: 5 items with the gallery showing give 4 rows. An empty list gives 0 rather than -1.
     */
    public int getCount() {
        
        // The first item is left out of the list when the header gallery shows it
        if (isHeaderGalleryHidden) {
            return this.videos.size();
        } else {
            return this.videos.isEmpty() ? 0 : this.videos.size() - 1;
        }

    }

    /**
     * With the gallery showing, getItem(0) returns the second item in the list.
     */
    public Object getItem(int index) {
        if (isHeaderGalleryHidden) {
            return this.videos.get(index);
        } else {
            return this.videos.get(index + 1);
        }
    }

    /**
     * The row position doubles as the id.
     */
    public long getItemId(int id) {
        return id;
    }

    // Generates the view for the item based on index position
    public View getView(final int index, View convertView, final ViewGroup parent) {
        View view;

        // A recycled row keeps its layout. Because isMoviesChannel is fixed for the adapter's
        // lifetime, reused rows always match the inflated type.
        if (convertView != null) {
            view = convertView;

        } else {
        	if(isMoviesChannel)
        		view = inflater.inflate(R.layout.movie_item, parent, false);
        	else
        		view = inflater.inflate(R.layout.video_item, parent, false);

            ViewHolder holder = new ViewHolder();

            holder.videoItemTitle = (TextView) view.findViewById(R.id.video_item_title);
            // The inflated layout may lack any of these views, so each one except the icon is
            // null-checked before use. The icon is used without a check.
            if (holder.videoItemTitle != null) {
                holder.videoItemTitle.setTypeface(font);
            }

            holder.videoItemDescription = (TextView) view.findViewById(R.id.video_item_desc);
            if (holder.videoItemDescription != null) {
                holder.videoItemDescription.setTypeface(font);
            }

            holder.videoItemDate = (TextView) view.findViewById(R.id.video_item_date);
            if (holder.videoItemDate != null) {
                holder.videoItemDate.setTypeface(fontItalic);
            }

            holder.videoItemDuration = (TextView) view.findViewById(R.id.video_item_duration);
            if (holder.videoItemDuration != null) {
                holder.videoItemDuration.setTypeface(font);
            }

            holder.videoItemIcon = (ImageView) view.findViewById(R.id.item_icon);

            holder.videoItemDetails = (ImageView) view
                    .findViewById(R.id.item_view_details);

            view.setTag(holder);
        }

        // The position is offset by one if the top item was cut-out of the list
        int pos = isHeaderGalleryHidden ? index : index + 1;

        // A position past the end of the list returns the row without binding any data.
        if (pos < this.videos.size()) {
            final ControllerItem item = isHeaderGalleryHidden ? videos.get(index)
                    : videos.get(pos);

            ViewHolder holder = (ViewHolder) view.getTag();

            if (holder.videoItemTitle != null) {
                holder.videoItemTitle.setText(item.getTitle());
            }

            if (holder.videoItemDescription != null) {
                if(item.getViewCount() > 0) {
                    // %,d groups digits with the locale's separator, so 1234567 shows as 1,234,567
                    // in blue before the grey label. A count of zero or less hides the line.
                    Spanned description = Html.fromHtml("<font color=\"#27AAE1\">"
                            + String.format("%,d", item.getViewCount()) + "</font>"
                            + "<font color=\"#999999\">&nbsp;" + viewCountLabel + "</font>");
                    holder.videoItemDescription.setText(description);
                    holder.videoItemDescription.setVisibility(View.VISIBLE);
                } else 
                    holder.videoItemDescription.setVisibility(View.GONE);
            }

            if (holder.videoItemDate != null) {
                if (showRecency) {
                    holder.videoItemDate.setText(item.getRecency());
                    holder.videoItemDate.setVisibility(View.VISIBLE);
                } else
                    holder.videoItemDate.setVisibility(View.GONE);
            }
            
            if (holder.videoItemDuration != null) {
                holder.videoItemDuration.setText(Duration.format(item.getDuration(), false, false, false));   
            }

            // Clears a recycled row's old picture and tags the icon with this row's URL before the
            // new image arrives.
            holder.videoItemIcon.setImageDrawable(null);
            holder.videoItemIcon.setTag(item.getThumbnail());
            
            final String imageUrl = item.getThumbnail();

            if (imageUrl != null) {
                BitmapHelper bh = BitmapHelper.getInstance();
                Bitmap bitmap = bh.getBitmap(imageUrl);

                // A cached, valid bitmap is drawn at once. Otherwise an observer is registered to
                // fill in the icon later.
                if (BitmapUtils.isBitmapValid(bitmap)) {
                    holder.videoItemIcon.setImageBitmap(bitmap);
                } else {
                    BitmapMeta bitmapMeta = new BitmapMeta(imageUrl);
                    BitmapObserver observer = new BitmapObserver(holder.videoItemIcon,
                            bitmapMeta, handler);
                    bh.registerBitmapObserver(context, observer);
                }

            } else {
                // Items with no thumbnail get the next placeholder artwork from AmsActivity.
                holder.videoItemIcon
                        .setImageResource(AmsActivity.getNextBigArtwork());
            }

            
            // Video Details
            if (holder.videoItemDetails != null) {
                if (item.hasDetails()) {
                    holder.videoItemDetails.setVisibility(View.VISIBLE);
    
                    holder.videoItemDetails.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View arg0) {
                            // Passes the item's position in the full list, which is index + 1 when
                            // the gallery holds the first item.
                            context.showVideoDetails((isHeaderGalleryHidden ? index : index + 1));
                        }
                    });
                } else
                    holder.videoItemDetails.setVisibility(View.GONE);
            }
            
            // Fade-in for summary screen
            if (!AmsApplication.isXLarge() && !isMoviesChannel && !animatedThumbnails.containsKey(imageUrl)) {
            	Animation animation = new AlphaAnimation(0.0f, 1.0f);
            	animation.setDuration(550);
            	holder.videoItemIcon.startAnimation(animation);
            	animatedThumbnails.put(imageUrl, 0);
            }

        }

        return view;
    }

    public boolean hasStableIds() {
        return true;
    }

    /**
     * Caches the row's view lookups on the row's tag, so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView videoItemTitle;
        TextView videoItemDescription;
        TextView videoItemDate;
        TextView videoItemDuration;
        ImageView videoItemIcon;
        ImageView videoItemDetails;
    }

}
