/*
 * Produces thumbnail images for media. Video previews come from the MediaStore through a
 * getThumbnail method looked up by reflection, audio thumbnails come from MediaStore album art,
 * and image thumbnails are scaled bitmaps read from files or http URLs. Image data flows from
 * generate or generateBitmap into thumbnailForFile or thumbnailForStream, which decode the image
 * and hand it to thumbnailForImage to scale it and optionally add a frame or a duration label.
 * generate caches encoded bytes in the cache directory under an md5 of the path plus the size, and
 * generateAndSaveVideoMicroThumbnail caches video previews there too. Video methods return null
 * unless the static initializer resolved every reflective member.
 */
package com.rallerex.imspersonal.newsan.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.provider.MediaStore;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.service.audio.Audio;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.item.FileItemNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Util class for thumbnail generation.
 * 
 */
public class ThumbnailGenerator {
	/**
	 * Width that switches on photo-frame rendering in thumbnailForImage and PNG encoding in
	 * generate.
	 */
	public static final int                PHOTOFRAME_SIZE       = 120;
	private static final int               DEFAULT_THUMBNAIL_SIZE = 128;
	/**
	 * These stay -1 when the reflective lookup fails; the video methods then never use them,
	 * because DEVICE_THUMBNAIL_SUPPORT is false.
	 */
	private static int                     MICRO_KIND;                   //android.provider.MediaStore.Video.Thumbnails.MICRO_KIND
	private static int                     MINI_KIND;                    //android.provider.MediaStore.Video.Thumbnails.MINI_KIND
	private static Method                  GET_THUMBNAIL_METHOD;         //android.provider.MediaStore.Video.Thumbnails.getThumbnail
	/**
	 * True only when the class, both fields and the method were all resolved.
	 */
	private static boolean                 DEVICE_THUMBNAIL_SUPPORT;

	static {
		// Results go into locals first and are copied to the fields only in finally when every
		// step passed, so a partial failure never leaves a mix of real and -1 values.
		boolean allPassed = false;
		int microKind = -1;
		int miniKind = -1;
		Method getThumbnailMethod = null;
		try {
			Class<?> clazz = Class.forName("android.provider.MediaStore$Video$Thumbnails");
			microKind = (Integer) clazz.getField("MICRO_KIND").get(null);
			miniKind = (Integer) clazz.getField("MINI_KIND").get(null);
			getThumbnailMethod = clazz.getMethod("getThumbnail", ContentResolver.class, long.class, int.class, BitmapFactory.Options.class);
			allPassed = true;
		}//try
		catch(ClassNotFoundException e) {}
		catch(IllegalArgumentException e) {}
		catch(SecurityException e) {}
		catch(IllegalAccessException e) {}
		catch(NoSuchFieldException e) {}
		catch(NoSuchMethodException e) {}
		finally{
			if( allPassed ){
				DEVICE_THUMBNAIL_SUPPORT = true;
				GET_THUMBNAIL_METHOD = getThumbnailMethod;
				MICRO_KIND = microKind;
				MINI_KIND = miniKind;
			}else{
				DEVICE_THUMBNAIL_SUPPORT = false;
				GET_THUMBNAIL_METHOD = null;
				MICRO_KIND = -1;
				MINI_KIND = -1;
			}
		}
	}

	/*------------------------------------------------------------------------------------*
	 * Generates a bitmap preview of the video with given id.
	 * @param long videoId - video id: a database id
	 * @return byte[] bitmap contents.
	 *------------------------------------------------------------------------------------*/
	public static byte[] generateVideoMicroThumbnail(final long videoId) {
		return generateVideoThumbnail(videoId, MICRO_KIND);
	}//generateVideoMicroThumbnail();
	
	public static String generateAndSaveVideoMicroThumbnail(final long videoId){
		// The cache path is the cache dir plus the md5 of the cache dir, "video/" and the id. An
		// existing file is returned without regenerating. The result is null when generation
		// yields no bytes or saving throws.
		String retVal = FileUtil.getCacheDir() + StringUtil.md5(FileUtil.getCacheDir() + "video/" + videoId);
		
		if( ! (new File(retVal)).exists() ){
			byte []bytes = generateVideoThumbnail(videoId, MICRO_KIND);
			if(bytes != null && bytes.length > 0){
				try {
					IOUtils.saveFile(bytes, retVal);
				} catch (Exception e) {
					retVal = null;
				}
			}else
				retVal = null;
		}
		
		return retVal;
	}//generateAndSaveVideoMicroThumbnail();

	/*------------------------------------------------------------------------------------*
	 * Generates a bitmap mini preview of the video with given id.
	 * @param long videoId - video id: a database id
	 * @return byte[] bitmap contents.
	 *------------------------------------------------------------------------------------*/
	public static byte[] generateVideoMiniThumbnail(final long videoId) {
		return generateVideoThumbnail(videoId, MINI_KIND);
	}//generateVideoMiniThumbnail();

	/*------------------------------------------------------------------------------------*
	 * Generates a bitmap preview of the video with given id.
	 * @param long videoId - video id: a database id
	 * @return byte[] bitmap contents.
	 *------------------------------------------------------------------------------------*/
	public static byte[] generateVideoThumbnail(final long videoId, final int kind) {
		byte []bytes = null;
		Bitmap bitmap;
		// Ids of zero or below, or a device without support, give null.
		if( videoId > 0 && DEVICE_THUMBNAIL_SUPPORT ){
			// MediaStore.Video.Thumbnails.getThumbnail is called through reflection,
			// as it may not be available on the device.
			try {
				bitmap = (Bitmap) GET_THUMBNAIL_METHOD.invoke(null,
					AmsApplication.getApplication().getContentResolver(),
					Long.valueOf(videoId),
					Integer.valueOf(kind),
					new BitmapFactory.Options());

				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// A null bitmap from getThumbnail makes compress throw, and the catch turns that
				// into a null result.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);				
				bytes = baos.toByteArray();
			} catch (Exception ignored) { }
		}
		return bytes;
	}//generateVideoThumbnail();


	/*------------------------------------------------------------------------------------*
	 * Get Album Image by song id
	 * @return byte[] bitmap contents.
	 *------------------------------------------------------------------------------------*/
	public static byte[] generateAudioThumbnailByAudioId(final String id) {
		byte[] b = null;
		final ContentResolver crThumb = AmsApplication.getApplication().getContentResolver();
		// Looks up the album id for the given audio row id; that album id is then resolved to
		// album art.
		final Cursor audioSong = crThumb.query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media.ALBUM_ID}, MediaStore.Audio.Media._ID + " = ? ", new String[]{id}, null);
		// No matching audio row leaves the result null.
		if( audioSong.moveToFirst() ){
			final int albumColumnIndex = audioSong.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
			final String album_id = audioSong.getString(albumColumnIndex);
			b = generateAudioThumbnailByAlbumId(album_id);
		}
		audioSong.close();
		return b;
	} // generateAudioThumbnailByAudioId

    /*------------------------------------------------------------------------------------*
    * Get Album Image by album id
    * @return byte[] bitmap contents.
    *------------------------------------------------------------------------------------*/
	public static byte[] generateAudioThumbnailByAlbumId(final String id) {
		final String albumArtPath = getAlbumArtPathByAlbumId(id);
		byte[] b = null;

		// A missing art path or any read failure gives null.
		if( null != albumArtPath){
			try {
				final InputStream is = new FileInputStream(albumArtPath);
				b = IOUtils.readStreamAsByte(is);
			} catch (Exception e) {   }
		}

		return b;
	} // generateAudioThumbnailByAlbumId

	/**
	 * Builds an image 1.5 times as tall: the original on top, a 2-pixel strip, then the lower half
	 * of the original flipped upside down and faded out. Example: a 100x80 input gives a 100x120
	 * bitmap, with a 40-pixel reflection drawn from y=82.
	 */
	public static Bitmap generateThumbnailWithReflection(final Bitmap bitmap) {
		final int originalImageWidth = bitmap.getWidth();
		final int originalImageHeight = bitmap.getHeight();
		final Matrix matrix = new Matrix();
		// A y scale of -1 mirrors the cropped lower half vertically.
		matrix.preScale(1, -1);
		final Bitmap reflectionImage = Bitmap.createBitmap(bitmap, 0, originalImageHeight / 2, originalImageWidth, originalImageHeight / 2, matrix, false);
		final Bitmap bitmapWithReflection = Bitmap.createBitmap(originalImageWidth, (originalImageHeight + originalImageHeight / 2), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmapWithReflection);
		canvas.drawBitmap(bitmap, 0, 0, null);

		final Paint defaultPaint = new Paint();
		// A default Paint fills black, so this draws a 2-pixel dark separator under the original.
		canvas.drawRect(0, originalImageHeight, originalImageWidth, originalImageHeight + 2, defaultPaint);

		canvas.drawBitmap(reflectionImage, 0, originalImageHeight + 2, null);


		final Paint paint = new Paint();
		// The gradient runs from partly opaque white to fully transparent. With DST_IN, the
		// reflection's pixels keep only the gradient's alpha, so the reflection fades toward the
		// bottom.
		final LinearGradient shader = new LinearGradient(0, bitmap.getHeight(), 0, bitmapWithReflection.getHeight() + 2, 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP);
		paint.setShader(shader);
				// Set the Transfer mode to be porter duff and destination in

		// Draw a rectangle using the paint with our linear gradient
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, originalImageHeight, originalImageWidth, bitmapWithReflection.getHeight() + 2, paint);
		return bitmapWithReflection;
	}


	/**
	 * Returns the ALBUM_ART column of the first album row whose id matches. No row, or any
	 * exception, gives null.
	 */
	public static String getAlbumArtPathByAlbumId(final String albumId){
		String returnVal = null;
		try {
			final ContentResolver contentResolver = AmsApplication.getApplication().getContentResolver();
			// Use Album ID to filter albums
			final Cursor albumCursor = contentResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Albums.ALBUM_ART}, MediaStore.Audio.Albums._ID + " = ?",
					new String[]{albumId},
					null);


			if (albumCursor.moveToFirst()) {
				final int columnIndex = albumCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
				returnVal = albumCursor.getString(columnIndex);
			}

			albumCursor.close();

		  }
		catch (Exception e) {

		}

		return returnVal;
	}

	/*------------------------------------------------------------------------------------*
	 *                 THUMBNAIL CREATION FUNCTIONS
	 *------------------------------------------------------------------------------------*/
	public static byte[] generate(final String filePath) throws IOException {
		return generate(filePath, DEFAULT_THUMBNAIL_SIZE);
	}//generate();
	
	public static Bitmap generateBitmap(final String filePath) throws IOException {
		// The target size doubles on extra-large screens: 256 instead of 128.
		return generateBitmap(filePath, DEFAULT_THUMBNAIL_SIZE*(AmsApplication.isXLarge() ? 2 : 1), 0);
	}//generateBitmap();

	public static Bitmap generateBitmap( final String filePath, final int size, final int videoLength) throws IOException{
		final Bitmap bitmap;
		// Paths starting with "http" are downloaded and decoded as a stream, which is the only
		// branch that uses videoLength. Other paths are decoded from a file with a square bound of
		// size by size.
		if( filePath != null && filePath.startsWith("http") ) {
			HttpGet httpRequest = null; 
			  
			try { 
			     httpRequest = new HttpGet(new URL(filePath).toURI()); 
			} catch (URISyntaxException e) {} 
			 
			HttpClient httpclient = new DefaultHttpClient(); 
			HttpResponse response = httpclient.execute(httpRequest); 
			HttpEntity entity = response.getEntity();  
			// Buffering the whole entity in memory lets the decoder read a complete stream before
			// the connection manager shuts down.
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity); 
			
			InputStream instream = bufHttpEntity.getContent();
			bitmap = thumbnailForStream(instream, size, videoLength);
			httpclient.getConnectionManager().shutdown(); 
				
		}else{
			bitmap = thumbnailForFile(filePath, size, size);
		}
		return bitmap;
	} //generateBitmap();

	/**
	 * Decodes the downloaded image at full size, with no sampling or scaling.
	 */
	public static Bitmap downloadBitmap(final String filePath) throws IOException {
		Bitmap bmp;
		HttpGet httpRequest = null; 
		  
		try { 
		     httpRequest = new HttpGet(new URL(filePath).toURI()); 
		} catch (URISyntaxException e) {} 
		 
		HttpClient httpclient = new DefaultHttpClient(); 
		HttpResponse response = httpclient.execute(httpRequest); 
		HttpEntity entity = response.getEntity();  
		BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity); 
		
		InputStream instream = bufHttpEntity.getContent();
		bmp = BitmapFactory.decodeStream(instream);
		instream.close();
		httpclient.getConnectionManager().shutdown(); 
		
		return bmp;
	}//downloadBitmap(); 
	
	
	/**
	 * Composites up to four 40x35 thumbnails over the folder_bgr.png asset on a 100x93 canvas.
	 */
	public static Bitmap generateBitmap(final String[] files) throws Exception{
		final Bitmap background;
		final Bitmap[] icons = new Bitmap[files.length];

    int i;
		// icons is sized to files.length, but only the first four slots are filled. Files that
		// fail to decode leave null slots, which the drawing loop skips.
		for( i = 0; i < Math.min(files.length, 4); ++i )
			icons[i] = thumbnailForFile(files[i], 40, 35);
		final Bitmap folder = BitmapFactory.decodeStream( AmsApplication.getApplication().getAssets().open("icons/folder_bgr.png") );


		Bitmap.Config config = Bitmap.Config.ARGB_8888;
		background = Bitmap.createBitmap(100, 93, config);

		final Canvas c = new Canvas(background);
		c.drawBitmap(folder, 0, 0, null);
		
		// only the first four icons are generated
		for( i = 0; i < Math.min(icons.length, 4); ++i )
			if( icons[i] != null )
				c.drawBitmap(icons[i], (i > 1 ? 51 : 10), (i%2 == 1 ? 48 : 12), null);
		
		return background;
	}//generateBitmap();

	/**
	 * Picks the source by MIME prefix. Image uses the cached generate at the default size, video
	 * uses the micro preview by database id, and audio reads the album art file of the Audio tag.
	 * A null or other MIME type gives null.
	 */
	public static byte[] generate(final FileItemNode itemNode) throws IOException {
		byte[] bytes = null;
		final String mimeType = itemNode.getMimeType();

		if(null != mimeType){
			if(mimeType.startsWith("image")) {
				bytes = generate(itemNode.getFile().getAbsolutePath(), DEFAULT_THUMBNAIL_SIZE);

			} else if(mimeType.startsWith("video")) {
				bytes = generateVideoMicroThumbnail(itemNode.getDbId());

			} else if(mimeType.startsWith("audio")) {
				final Audio item = (Audio)itemNode.getTag();
				if(null != item && null != item.getAlbumObj() && null != item.getAlbumObj().getAlbumArt())
					bytes = IOUtils.readStreamAsByte(new FileInputStream(item.getAlbumObj().getAlbumArt()));
			}
		}

		return bytes;
	}//generate();

	public static byte[] generate(final String filePath, final int thumbnailSize) throws IOException {
		byte[] result = null;
		
		// The cache key is the md5 of the path with the size appended, so one file at two sizes
		// gets two entries. For example, "/a.jpg" at 128 hashes "/a.jpg128".
		final String hash = StringUtil.md5(filePath+thumbnailSize);
		final File thumbFile = new File(FileUtil.getCacheDir(), hash);
		// A zero-length cached file is treated as missing and regenerated.
		if(thumbFile.exists() && thumbFile.length() > 0){
			result = FileUtil.load(thumbFile);
		}else{
			final Bitmap b;
			if( filePath.startsWith("http") )
				b = thumbnailForStream( new URL(filePath).openStream(), thumbnailSize, 0);
			else
				b = thumbnailForFile(filePath, thumbnailSize, thumbnailSize);
			// Content that does not decode as an image gives no thumbnail.
			if(null == b)
				return null;

			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is used only at PHOTOFRAME_SIZE; every other size is encoded as JPEG at quality
			// 100.
			if(thumbnailSize == PHOTOFRAME_SIZE)
				b.compress(Bitmap.CompressFormat.PNG, 100, baos);
			else
				b.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			baos.flush();
			baos.close();
			result = baos.toByteArray();
			
			// The parent directories are created before writing, so the first thumbnail works even
			// when the cache directory does not exist yet.
			if(null != result && result.length > 0){
				thumbFile.getParentFile().mkdirs();
				final FileOutputStream fos = new FileOutputStream(thumbFile.getAbsolutePath());
				fos.write(result);
				fos.flush();
				fos.close();			
			}
		}
		return result;
	}//generate();

	private static Bitmap thumbnailForImage(final Bitmap srcBitmap, final int size, final int videoLength) {
		return thumbnailForImage(srcBitmap, size, size, videoLength);
	}//thumbnailForImage();
	
	/**
	 * Uses one scale factor for landscape or portrait so the longer side hits its target and the
	 * aspect ratio is kept. For example, 640x480 with sizeW 128 scales by 0.2 to 128x96, and
	 * 480x640 with sizeH 128 gives 96x128. A square image is scaled on each axis separately.
	 */
	private static Bitmap thumbnailForImage(final Bitmap srcBitmap, final int sizeW, final int sizeH, final int videoLength) {
		final int width = srcBitmap.getWidth();
		final int height = srcBitmap.getHeight();
		float scaleWidth;
		float scaleHeight;
		final int newWidth = sizeW;
		final int newHeight = sizeH;
		if(width > height) {
			scaleWidth = (float)newWidth / width;
			scaleHeight = scaleWidth;
		} else if(width < height) {
			scaleHeight = (float)newHeight / height;
			scaleWidth = scaleHeight;
		}else{
			scaleWidth = (float) newWidth / width;
			scaleHeight = (float) newHeight / height;
		}
		final Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		final Bitmap thumb = Bitmap.createBitmap(srcBitmap, 0, 0, width, height, matrix, true );
		Bitmap copy;

		// A photo frame is chosen only when sizeW is 120. The thumbnail is drawn 2 pixels inside a
		// canvas 4 pixels larger, over a white fill with a gray 1-pixel outline. shadowSize is 0,
		// so it adds nothing.
		final boolean photoFrame = sizeW == PHOTOFRAME_SIZE;
		
		int offset = photoFrame ? 4 : 0;
   		int shadowSize = 0;		
		
		if( photoFrame ){
			final Bitmap.Config config = Bitmap.Config.ARGB_8888;
			copy = Bitmap.createBitmap(thumb.getWidth()+offset+shadowSize, thumb.getHeight()+offset+shadowSize, config);
			final Canvas c = new Canvas(copy);
			final Paint p = new Paint();
			p.setColor(0xffffffff);
			c.drawRect(0, 0, thumb.getWidth()+offset-1, thumb.getHeight()+offset-1, p);
			p.setStyle(Paint.Style.STROKE);
			p.setColor(0xffa9a9a9);
			c.drawRect(0, 0, thumb.getWidth()+offset-1, thumb.getHeight()+offset-1, p);
			c.drawBitmap(thumb, offset/2, offset/2, null);
			
		}else if(videoLength > 0){
			final Bitmap.Config config = Bitmap.Config.ARGB_8888;
			copy = Bitmap.createBitmap(thumb.getWidth(), thumb.getHeight(), config);
			final Canvas c = new Canvas(copy);
			c.drawBitmap(thumb, 0, 0, null);

			final Paint p = new Paint();
			p.setAntiAlias(true);
			p.setColor(0xbb000000);
			int rectWidth = videoLength >= 3600 ? 68 : 45;
			c.drawRoundRect(new RectF(thumb.getWidth()-rectWidth, thumb.getHeight()-18, thumb.getWidth(), thumb.getHeight()), 5, 5, p);
			p.setColor(0xffffffff);
    	p.setTextSize(16);
    	p.setTextAlign(Paint.Align.RIGHT);
    	final String dt = Duration.format(videoLength, false);
			c.drawText(dt, thumb.getWidth()-2, thumb.getHeight()-2, p);
		}else
			copy = thumb;
		
		return copy;
	}//thumbnailForImage();
	
	/**
	 * Fallback sample size from the file's byte length: under 20480 gives 1, under 512000 gives 8,
	 * under 5242880 gives 16, otherwise 64. For example, a 300000-byte file is sampled by 8.
	 */
	private static int sampleSizeForImageWithSize(final long size) {
		int sampleSize;
		if(size < 20480L)
			sampleSize = 1;
		else
		if(size < 512000L)
			sampleSize = 8;
		else
		if(size < 5242880L)
			sampleSize = 16;
		else
			sampleSize = 64;
		return sampleSize;
	}//sampleSizeForImageWithSize();
	
	/**
	 * Reads only the bounds, then counts up from 2 until width divided by the sample fits within
	 * size, and steps back one. Example: width 1000 and size 128 stops at 8 (125) and returns 7
	 * (about 142 wide), which thumbnailForImage then scales down. If width/2 already fits, it
	 * returns 1. Unreadable bounds give -1.
	 */
	private static int sampleSizeForImage(final String fileName, final int size) {
		final BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
    	BitmapFactory.decodeFile(fileName, opts);
    	
    	int sampleSize;
    	if(opts.outHeight > 0 && opts.outWidth>0){
	    	opts.inJustDecodeBounds = false;
	    	opts.inSampleSize = 2;
	
	    	while((opts.outWidth/opts.inSampleSize) > size)
	    		opts.inSampleSize++;
	
	    	opts.inSampleSize--;
	
	    	sampleSize = opts.inSampleSize;
    	}else{
    		sampleSize = -1;
    	}
    	
    	return sampleSize;
	}//sampleSizeForImage();

	/**
	 * Decodes the whole stream and closes it in every case. Data that is not an image gives null.
	 */
	private static Bitmap thumbnailForStream(final InputStream is, final int size, final int videoLength) {
        Bitmap thumb = null;
        final Bitmap b = BitmapFactory.decodeStream(is);
        try{
        	is.close();
        }catch(final IOException ignored){}
        
        if(null != b)
        	thumb = thumbnailForImage(b, size, videoLength);
		return thumb;
	}//thumbnailForStream();

	/**
	 * Derives the sample size from the decoded bounds and falls back to the file's length when
	 * those are unreadable. sizeW sets the sampling target, both sizes go on to scaling, and the
	 * duration label is never drawn here.
	 */
	private static Bitmap thumbnailForFile(final String fileName, final int sizeW, final int sizeH) {
        Bitmap thumb = null;
        	
        final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        int sampleSize = sampleSizeForImage(fileName, sizeW);
        if(sampleSize == -1) {
        	final File f = new File(fileName);
        	sampleSize = sampleSizeForImageWithSize(f.length());
        }//if
        
        bitmapOptions.inSampleSize = sampleSize;
        
        final Bitmap b = BitmapFactory.decodeFile(fileName, bitmapOptions);
        if(b != null)
        	thumb = thumbnailForImage(b, sizeW, sizeH, 0);
        
		return thumb;
	}//thumbnailForFile();

}//ThumbnailGenerator;
