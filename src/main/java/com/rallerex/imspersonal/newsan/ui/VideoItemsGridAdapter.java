/*
 * Lays out a flat list of videos as list rows of three item cells each, so list position p covers
 * items 3p to 3p+2. getView inflates or reuses a row and hides every cell with no listener. It
 * then fills each cell that has a video: title, a thumbnail from the bitmap cache or a later async
 * delivery, or fallback artwork when there is no thumbnail URL. Taps turn back into the flat index
 * (the row's first index plus the cell's tag) and go to the host activity, which either shows
 * details or starts playback.
 */
package com.rallerex.imspersonal.newsan.ui;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;
import com.telly.wasp.BitmapHelper;
import com.telly.wasp.BitmapMeta;
import com.telly.wasp.BitmapObserver;
import com.telly.wasp.BitmapUtils;

import java.util.List;

/**
 * Adapter that shows videos in rows of three items.
 */
public class VideoItemsGridAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<ControllerItem> mVideos;

	private RemoteSelectorV2 mContext;

	static final int NUMBER_ITEMS_IN_ROW = 3;

	/**
	 * The default constructor.
	 *
	 * @param list a list of videos to be displayed
	 * @param context the host activity
	 */
	public VideoItemsGridAdapter(final List<ControllerItem> list,
			final RemoteSelectorV2 context) {
		mContext = context;
		mVideos = list;
		mInflater = LayoutInflater.from(context);
	}
	
    @Override
    public int getCount() {
        // Row count is the ceiling of size / 3, so a partial last row still counts; for example 7
        // videos give 2 + 1 = 3 rows and 0 videos give 0.
        int count = mVideos.size() / NUMBER_ITEMS_IN_ROW;
        if (mVideos.size() % NUMBER_ITEMS_IN_ROW != 0) {
            count++;
        }
        return count;
    }

    @Override
    public Object getItem(final int position) {
        // Rows have no single backing object; their contents are reached only through getView.
        return null;
    }

    @Override
    public long getItemId(final int position) {
        return 0;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View result = convertView;
        if (result == null) {
            result = mInflater.inflate(R.layout.video_item_row, parent, false);
        }
        
        result.setOnClickListener(null);
        // i walks the flat indices of this row and j the child slot; for position 2, i runs 6, 7,
        // 8 while j runs 0, 1, 2. The row layout needs at least three children.
        for (int i = position * NUMBER_ITEMS_IN_ROW, j = 0; i < position * NUMBER_ITEMS_IN_ROW + NUMBER_ITEMS_IN_ROW; i++, j++) {
        	// First flat index of this row, captured by both click listeners below.
        	final int pos = position * NUMBER_ITEMS_IN_ROW;
            final View itemView = ((ViewGroup) result).getChildAt(j);

            // The slot number stored as the tag lets the listeners rebuild the flat index without
            // capturing i.
            itemView.setTag(j);
            // A reused row may still show another row's cells, so every cell is reset; cells past
            // the end of the list or holding a null item stay invisible and unclickable.
            itemView.setVisibility(View.INVISIBLE);
			itemView.setOnClickListener(null);

            if (i < mVideos.size()) {
                final ControllerItem item = mVideos.get(i);
                if (item != null) {
                    final TextView itemTitle = (TextView)itemView.findViewById(R.id.video_item_title);
                    itemTitle.setText(item.getTitle());
                    final ImageView itemThumbnail = (ImageView)itemView.findViewById(R.id.item_icon);
                    // Clears any image left from the row's previous use before the new one is set
                    // or loaded.
                    itemThumbnail.setImageDrawable(null);

                    if (item.getThumbnail() != null){
                        final String imageUrl = item.getThumbnail();
                        final BitmapHelper bh = BitmapHelper.getInstance();
                        // A valid cached bitmap is shown at once; otherwise a BitmapObserver tied
                        // to this ImageView and URL is registered, with a Handler on the calling
                        // thread, so the loaded bitmap can be delivered later.
                        final Bitmap bitmap = bh.getBitmap(imageUrl);
                        if (BitmapUtils.isBitmapValid(bitmap)){
                            itemThumbnail.setImageBitmap(bitmap);
                        } else {
                            final BitmapMeta bitmapMeta = new BitmapMeta(imageUrl);
                            final BitmapObserver observer = new BitmapObserver(itemThumbnail, bitmapMeta, new Handler());
                            bh.registerBitmapObserver(mContext, observer);
                        }
                    } else {
                        // Without a thumbnail URL the cell gets artwork from
                        // AmsActivity.getNextBigArtwork().
                        itemThumbnail.setImageResource(AmsActivity.getNextBigArtwork());
                    }
                    itemView.setVisibility(View.VISIBLE);

                    // register item click listener
                    itemView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(final View v) {
                            // For example, row 2, slot 1 gives 6 + 1 = 7.
                            final int videoIndex = pos + (Integer) v.getTag();
                            // On the movies channel a tap opens details; elsewhere it passes the
                            // item and index to updateNowPlaying.
                            if (mContext.isMoviesChannel()) {
                                mContext.showVideoDetails(videoIndex);
                            } else {
                                final ControllerItem item = mVideos.get(videoIndex);
                                mContext.updateNowPlaying(item, videoIndex, null, true);
                            }
                        }
                    });
                    
                    // register button "details" click listener 
                    final ImageView itemDetailsBtn = (ImageView) itemView.findViewById(R.id.item_view_details);
                    // The details button is optional in the cell layout, so a missing one is
                    // skipped.
                    if (itemDetailsBtn != null) {
                    	itemDetailsBtn.setOnClickListener(new View.OnClickListener() {
	                        public void onClick(final View v) {
	                            final View parent = (View) v.getParent();
	                            // The slot is read from the button's parent, which must be the
	                            // tagged cell view.
	                            final int videoIndex = pos + (Integer)parent.getTag();

                                mContext.showVideoDetails(videoIndex);
	                            
	                        }
	                    });
                    }
                }
            }
        }
        
        return result;
    }
}
