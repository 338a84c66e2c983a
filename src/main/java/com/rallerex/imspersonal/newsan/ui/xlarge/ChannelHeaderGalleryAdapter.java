/*
 * Adapts a list of ControllerItem videos into gallery rows for a channel header, optionally capped
 * by a limit. getCount caps how many rows the host widget asks for. getView inflates or reuses a
 * row, caches its child views in a ViewHolder stored as the row's tag, then fills in the title,
 * recency, duration, description and thumbnail. A thumbnail comes from the BitmapHelper cache when
 * it is valid; otherwise an observer is registered to set it once loaded, and items without a
 * thumbnail get an artwork background from AmsActivity instead. The share icon is visible only for
 * items whose channel code is "yt", and it opens a Facebook share dialog.
 */
package com.rallerex.imspersonal.newsan.ui.xlarge;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.facebook.FacebookUtil;
import com.rallerex.imspersonal.newsan.ui.AmsActivity;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;
import com.rallerex.imspersonal.newsan.util.Duration;
import com.telly.wasp.BitmapHelper;
import com.telly.wasp.BitmapMeta;
import com.telly.wasp.BitmapObserver;
import com.telly.wasp.BitmapUtils;

import java.util.List;

public class ChannelHeaderGalleryAdapter extends BaseAdapter {

	/**
	 * Child views of one inflated row, looked up once and kept in the row's tag so that recycled
	 * rows skip findViewById.
	 */
	public static class ViewHolder {
		public ImageView videoImage;
		TextView videoTitle;
		TextView videoRecency;
		TextView videoDuration;
		TextView videoDescription;
		ImageView shareImage;
	}

	private List<ControllerItem> videos;
	private AmsActivity context;
	/**
	 * Stays -1 until getScreenWidth first reads the display width and caches it here.
	 */
	private int screenWidth = -1;
	/**
	 * -1 means no cap; any other value limits what getCount reports.
	 */
	private int limit = -1;

	public ChannelHeaderGalleryAdapter(List<ControllerItem> videos, AmsActivity ctx, int limit) {
		this.videos = videos;
		this.context = ctx;
		this.limit = limit;
	}

	public ChannelHeaderGalleryAdapter(List<ControllerItem> videos, AmsActivity ctx) {
		this(videos, ctx, -1);
	}

	protected void close() {
	}

	@Override
	public int getCount() {// enforces the limit!
		// Example: a limit of 5 with 8 videos gives 5, and with 3 videos gives 3; with a limit of
		// -1 the list size is returned as is.
		return (limit != -1) ? (videos.size() < limit) ? videos.size() : limit : videos.size();
	}

	@Override
	public Object getItem(int position) {
		return videos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id names a row slot rather than a particular
		// video.
		return position;
	}

	private int getScreenWidth() {
		if (screenWidth == -1) {
			Display display = context.getWindowManager().getDefaultDisplay();
			screenWidth = display.getWidth();//deprecated, but more compatible
		}
		return screenWidth;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result = null;

		if (videos.size() == 0 || position > videos.size() - 1) {// Bail out if the position is out of range
			return null;
		}
		if (null == convertView) {
			// Inflated without a parent; the minimum width is then three quarters of the screen,
			// e.g. 800 * 3 / 4 = 600 px on an 800 px wide display.
			result = LayoutInflater.from(context).inflate(R.layout.channel_header_gallery_videoitem, null);
			result.setMinimumWidth(getScreenWidth() * 3 / 4);//width is calculated absolutely
			ViewHolder holder = new ViewHolder();
			holder.videoImage = (ImageView) result.findViewById(R.id.video_item_image);
			holder.videoTitle = (TextView) result.findViewById(R.id.program_gallery_title);
			holder.videoRecency = (TextView) result.findViewById(R.id.program_gallery_recency);
			holder.videoDuration = (TextView) result.findViewById(R.id.program_gallery_duration);
			holder.videoDescription = (TextView) result.findViewById(R.id.program_gallery_description);
			holder.shareImage = (ImageView) result.findViewById(R.id.video_details_share);
			// The reuse branch reads this tag back through getTag below, so every inflated row
			// must carry it.
			result.setTag(holder);
		} else {
			result = convertView;
		}

		final ControllerItem item = videos.get(position);
		if (item != null) {
			ViewHolder holder = (ViewHolder) result.getTag();

			String imageUrl = item.getBigThumbnail();
			if (imageUrl != null) {
				BitmapHelper bh = BitmapHelper.getInstance();
				// A valid cached bitmap is shown at once; otherwise a BitmapObserver bound to this
				// row's ImageView and a Handler on the calling thread is registered, so the image
				// is set when loading finishes.
				Bitmap bitmap = bh.getBitmap(imageUrl);
				if (BitmapUtils.isBitmapValid(bitmap)) {
					holder.videoImage.setImageBitmap(bitmap);
				} else {
					BitmapMeta bitmapMeta = new BitmapMeta(imageUrl);
					BitmapObserver observer = new BitmapObserver(holder.videoImage, bitmapMeta, new Handler());
					bh.registerBitmapObserver(context, observer);
				}
			} else {
				// Clearing the image keeps a recycled row from showing the previous item's
				// thumbnail.
				holder.videoImage.setImageDrawable(null);
				result.setBackgroundResource(AmsActivity.getNextBigArtwork());
			}
			holder.videoTitle.setText(item.getTitle());
			holder.videoRecency.setText(item.getRecency());
			// Shows the localized duration label, a colon and the duration as formatted by
			// Duration.format.
			holder.videoDuration.setText(context.getString(R.string.lstr_time_duration) + ": " + Duration.format(item.getDuration(), false));
			holder.videoDescription.setText(item.getDescription());

			// Visibility is set in both branches because a recycled row may still carry the
			// previous item's state.
			if (!item.getChannel().getCode().equals("yt")) {
				holder.shareImage.setVisibility(View.INVISIBLE);
			} else {
				holder.shareImage.setVisibility(View.VISIBLE);
			}
			// A new listener is attached on every bind and captures the final item, so a click
			// shares the video this row currently shows.
			holder.shareImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FacebookUtil.facebookShareDialog(item, context);
				}
			});
		}

		return result;
	}

}
