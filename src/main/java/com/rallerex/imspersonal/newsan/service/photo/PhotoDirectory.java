/*
 * Builds a browsable tree of the device's images from the MediaStore. While the updated flag is
 * false, updateDir clears old nodes and loads every image from external and then internal storage
 * into photos, folders, years and yearsAndMonths. It then builds three containers: all pictures,
 * albums by parent folder, and a year/month tree. Each container asks createPhotoFileItem for
 * nodes, which reuses nodes through cache (keyed by photo ID) and formats through formatCache
 * (keyed by file suffix), so one photo yields a single node object shared by all three containers.
 * After building, the working collections are nulled and updated is set, so later calls do nothing
 * until setUpdated(false).
 */
package com.rallerex.imspersonal.newsan.service.photo;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.service.ItemNodeUpdater;
import com.rallerex.imspersonal.newsan.upnp.av.UPnPAVConstants;
import com.rallerex.imspersonal.newsan.upnp.av.format.Format;
import com.rallerex.imspersonal.newsan.upnp.av.format.Header;
import com.rallerex.imspersonal.newsan.upnp.av.server.Directory;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.ContainerNode;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.item.FileItemNode;
import com.rallerex.imspersonal.newsan.util.FileUtil;
import com.rallerex.imspersonal.newsan.util.IOUtils;
import com.rallerex.imspersonal.newsan.util.StringUtil;
import com.rallerex.imspersonal.newsan.xml.Attribute;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class PhotoDirectory extends Directory {
    
    /**
     * Every photo from both storage volumes; only non-null during a rebuild in updateDir.
     */
    private List <Photo> photos = null;
    
    /**
     * Distinct parent-folder names, one per album.
     */
    private Set <String> folders = null;
    
    /**
     * Years as text; TreeSet keeps them in ascending string order, which is numeric order for
     * four-digit years.
     */
    private Set <String> years = null;
    
    /**
     * Entries of the form "year|month", for example "2015|03"; the month is zero-padded so string
     * order equals calendar order.
     */
    private Set <String> yearsAndMonths = null;
    
    /**
     * Photo ID to node, so the same photo placed in several containers reuses one node.
     */
    private Map <Long, FileItemNode> cache = null;

    /**
     * File suffix to Format, so each suffix is resolved once per rebuild.
     */
    private Map <String, Format> formatCache = null;
    
    private boolean updated = false;
    
    public PhotoDirectory(String name) {
        super(name);
    }

    @Override
    public boolean isPhotoDirectory() {
        return true;
    }
    
    /**
     * Only adds a now-playing container to the parent node and does not reload photos; the parent
     * must be a ContainerNode or the cast in createNowPlayingDir throws.
     */
    @Override
    public boolean update () {
        createNowPlayingDir();
        return true;
    }
    
    public boolean isUpdated () {
        return updated;
    }
    
    public void setUpdated (boolean updated) {
        this.updated = updated;
    }

    /**
     * Synchronized so two rebuilds cannot interleave on the shared working fields; initialize must
     * run before the three create calls, since they iterate the collections it fills.
     */
    @Override
    public synchronized boolean updateDir() {
    
        if (!updated) {

            // Drops the nodes of a previous build so a rebuild does not duplicate containers.
            removeAllContentNodes();
            initialize();
            // Each container is built in its own try, so a failure in one is logged and the others
            // are still built.
            try {
                createAllPicturesDir();
            }
            catch (Exception ex) {
                Log.w("IMS:PhotoDirectory", "Could not load all pictures.", ex);
            }
            try {
                createAlbumsDir();
            }
            catch (Exception ex) {
                Log.w("IMS:PhotoDirectory", "Could not load picture albums.", ex);
            }
            try {
                createByDateDir();
            }
            catch (Exception ex) {
                Log.w("IMS:PhotoDirectory", "Could not load pictures by date.", ex);
            }
            // Releases the working collections for garbage collection; later calls to
            // createPhotoFileItem see null caches and build fresh nodes.
            cache = null;
            formatCache = null;
            photos = null;
            folders = null;
            years = null;
            yearsAndMonths = null;
            System.gc();
            // Set even if a container failed, so the failed part is not retried until
            // setUpdated(false) is called.
            updated = true;
        }
        return true;
    }
    
    /**
     * Order follows photos: external volume first, then internal, each newest date_added first.
     * Photos whose node comes back null (missing file, unknown format) are left out.
     */
    private void createAllPicturesDir() {
        
        ContainerNode photosNode = new ContainerNode();
        photosNode.setTitle(StringUtil
                .getString(R.string.lstr_feed_photo_dir_all_picutres_title));
        photosNode.setID(UPnPAVConstants.ID.PHONE_PICTURES_ALL_PICTURES);
        photosNode.setUPnPClass("object.container.storageFolder");
        addContentNode(photosNode);
        
        FileItemNode photoNode = null;
        for (Photo photo : photos) {
            photoNode = createPhotoFileItem(photo);
            if (photoNode != null) photosNode.addContentNode(photoNode);
        }
    }
    
    /**
     * Adds an empty container to the parent node rather than to this directory; each call adds
     * another one.
     */
    private void createNowPlayingDir () {
        ContainerNode nowPlayingNode = new ContainerNode ();
        nowPlayingNode.setTitle(StringUtil.getString(R.string.lstr_now_playing_title));
        nowPlayingNode.setID(UPnPAVConstants.ID.PHONE_PHOTOS_PLAYLIST_NOW_PLAYING);
        nowPlayingNode.setUPnPClass("object.container.storageFolder");
        ((ContainerNode)getParentNode()).addContentNode(nowPlayingNode);
    }
    
    /**
     * For each year in ascending order and each of its months, every photo is scanned again, so
     * the work grows with months times photos.
     */
    private void createByDateDir () {
        
        ContainerNode yearsNode = new ContainerNode ();
        yearsNode.setTitle(StringUtil.getString(R.string.lstr_feed_photo_dir_by_date_title));
        yearsNode.setID(UPnPAVConstants.ID.PHONE_PICTURES_BY_DATE);
        yearsNode.setUPnPClass("object.container.storageFolder");
        addContentNode(yearsNode);

        for (String year : years) {
            ContainerNode yearNode = new ContainerNode ();
            yearNode.setTitle(year);
            yearNode.setUPnPClass("object.container.storageFolder");
            yearNode.setID(StringUtil.md5("photo" + year));
            for (String yearAndMonth : yearsAndMonths) {
                // Entries begin with the year followed by "|", so year "2015" picks up "2015|03"
                // and "2015|11".
                if (yearAndMonth.startsWith(year)) {
                    // Keeps the text after "|", turning "2015|03" into "03".
                    String monthStr = yearAndMonth.substring(yearAndMonth.indexOf("|") + 1);
                    ContainerNode monthNode = new ContainerNode ();
                    monthNode.setTitle(monthStr);
                    monthNode.setUPnPClass("object.container.storageFolder");
                    // Hashes, for example, "photo20152015|03", giving each month a different ID
                    // from its year's "photo2015".
                    monthNode.setID(StringUtil.md5("photo" + year + yearAndMonth));
                    FileItemNode photoNode = null;
                    for (Photo photo : photos) {
                        // Photos given the default year and month in createPhotos land under 1970,
                        // month 01.
                        if (photo.getYear().equals(year) && photo.getMonth().equals(monthStr)) {
                            photoNode = createPhotoFileItem(photo);
                            if (photoNode != null) monthNode.addContentNode(photoNode);
                        }
                    }
                    yearNode.addContentNode(monthNode);
                }
            }
            yearsNode.addContentNode(yearNode);
        }
    }
    
    private void createAlbumsDir () {
        
        ContainerNode albums = new ContainerNode ();
        albums.setTitle(StringUtil.getString(R.string.lstr_feed_photo_dir_albums));
        albums.setID(UPnPAVConstants.ID.PHONE_PICTURES_ALBUMS);
        albums.setUPnPClass("object.container.storageFolder");
        addContentNode(albums);
        
        // folders is a HashSet, so album order can differ between rebuilds; the ID comes from the
        // name alone, so an album keeps its ID. Albums are keyed by parent folder name only, so
        // folders with the same name in different paths merge into one album.
        for (String album : folders) {
            ContainerNode albumNode = new ContainerNode ();
            albumNode.setTitle(album);
            albumNode.setUPnPClass("object.container.storageFolder");
            // Hashes, for example, "photo/Camera/", so an album's ID depends only on its folder
            // name.
            albumNode.setID(StringUtil.md5("photo/" + album + "/"));
            FileItemNode photoNode = null;
            for (Photo photo : photos) {
                // Photos whose parent folder could not be read are grouped under the "[Unknown]"
                // album.
                if (photo.getFolder().equals(album)) {
                    photoNode = createPhotoFileItem(photo);
                    if (photoNode != null) albumNode.addContentNode(photoNode);
                }
            }
            albums.addContentNode(albumNode);
        }
    }
    
    /**
     * Returns null when the file is missing, empty or a directory, when no format can be found, or
     * on any exception. When cache is set, repeated calls for one photo ID return the same node
     * instance.
     */
    public FileItemNode createPhotoFileItem (final Photo photo) {
        
        FileItemNode photoNode = null;
        
        try {
            if (cache != null && cache.get(photo.getId()) != null) {
                photoNode = cache.get(photo.getId());
            }
            else {
                photoNode = new FileItemNode ();
                File file = new File (photo.getPath());
                
                // A zero-length file or a directory yields no node.
                if (file.exists() && file.length() != 0 && !file.isDirectory()) {
                
                    String suffix = Header.getSuffix(file);
                    Format format = null;
                    
                    // Lookup order is suffix cache, then the photo's MIME type, then probing the
                    // file as a photo item. A cached suffix wins over the MIME type, so every file
                    // with that suffix takes the format found first.
                    if (formatCache != null) {
                        format = formatCache.get(suffix);
                    }

                    if (format == null) {
                        if (photo.getMimeType() != null) {
                            format = getContentDirectory().getFormat(photo.getMimeType());
                        }
                        if (format == null) {
                            format = getContentDirectory().getFormat(file, "object.item.imageItem.photo");
                        }
                    }
                    
                    if (format == null) {
                        photoNode = null; // Format could not be determined.
                    }
                    else {
                        // A format is cached only once found, so an unresolved suffix is tried
                        // again for the next file.
                        if (formatCache != null) formatCache.put(suffix, format);
                        photoNode.setFile(file);
                        photoNode.setFormat(format);
                        photoNode.setDbId(photo.getId());
                        // The ID is the MD5 of the absolute path, so the same file gets the same
                        // ID in every rebuild.
                        photoNode.setID(StringUtil.md5(file.getAbsolutePath()));
                        photoNode.setTitle(photo.getTitle());
                        // Day is set only when the file was found in createPhotos, so photos with
                        // defaulted dates get no date here.
                        if (photo.getYear() != null) {
                            if (photo.getMonth() != null && photo.getDay() != null) {
                                // The day is zero-padded like the month, for example "2015-03-05".
                                photoNode.setDate(photo.getYear() + "-" + photo.getMonth() + "-" + photo.getDay());
                            }
                        }
                        photoNode.setUPnPClass("object.item.imageItem.photo");
                        
                        Vector <Attribute> attributes = new Vector<Attribute>();
                        // The size attribute is the current file length in bytes.
                        long fsize = file.length();
                        Attribute sizeStr = new Attribute(
                                "size", Long.toString(fsize));
                        attributes.add(sizeStr);
                        
                        try {
                            // inJustDecodeBounds reads only the image header for its dimensions,
                            // without decoding pixels. A non-positive width or height means the
                            // image could not be read, so resolution is omitted; any exception
                            // here is ignored and the node is still built.
                            BitmapFactory.Options options = new BitmapFactory.Options ();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(photo.getPath(), options);
                            if (options.outHeight > 0 && options.outWidth > 0) {
                                Attribute res = new Attribute("resolution", options.outWidth +
                                        "x" + options.outHeight);
                                attributes.add(res);
                            }

                        } catch (Exception ex) {

                        }
                        // The collected size and optional resolution attributes are passed along
                        // with the node and the content directory.
                        ItemNodeUpdater.updateProtocolInfo(photoNode,
                                getContentDirectory(), attributes);
                        // Only nodes with a known format are cached; null results are not, so they
                        // are retried on the next call.
                        if (cache != null) {
                            cache.put(photo.getId(), photoNode);
                        }
                    }
                }
                else {
                    photoNode = null;
                }
            }
        } catch (Exception ex) {
            Log.w("IMS:PhotoDirectory", "Could not create phone item.",
                    ex);
            // Any exception makes this photo return null, so callers simply skip it.
            return null;
        }
        return photoNode;
    }
    
    /**
     * formatCache is created before loading photos and cache after; both must exist before the
     * container builders run for nodes to be shared.
     */
    private void initialize () {
        
        formatCache = new HashMap <String, Format> ();
        initPhotos();
        cache = new HashMap <Long, FileItemNode> ();
    }
    
    /**
     * Turns each cursor row into a Photo and closes the cursor. A column that is absent (index -1)
     * leaves its field unset, a null or empty cursor gives an empty list, and a row that throws is
     * logged and skipped.
     */
    public static List <Photo> createPhotos (Cursor c, Uri uri) {
        
        List <Photo> photos = new LinkedList <Photo> ();

        if (c != null && c.moveToFirst()) {
            
            Photo photo = null;
            
            int columnIdIndex = c.getColumnIndex(MediaStore.Images.ImageColumns._ID);
            int columnPathIndex = c.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            int columnSizeIndex = c.getColumnIndex(MediaStore.Images.ImageColumns.SIZE);
            int columnTitleIndex = c.getColumnIndex(MediaStore.Images.ImageColumns.TITLE);
            int columnMimeType = c.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE);
            
            // One Calendar in the default time zone is reused for every row.
            Calendar cal = Calendar.getInstance();
            
            do {
                try {
                    photo = new Photo ();
                    if (columnIdIndex != -1) 
                        photo.setId(c.getLong(columnIdIndex));
                    if (columnPathIndex != -1) 
                        photo.setPath(c.getString(columnPathIndex));
                    if (columnSizeIndex != -1) 
                        photo.setSize(c.getLong(columnSizeIndex));
                    if (columnTitleIndex != -1) 
                        photo.setTitle(c.getString(columnTitleIndex));
                    if (columnMimeType != -1) 
                        photo.setMimeType(c.getString(columnMimeType));
                    
                    // With a uri, a row lacking a path is replaced by a copy fetched from it;
                    // without one, or if the fetch fails, the row is skipped. In a do-while,
                    // continue jumps to the moveToNext condition.
                    if (photo.getPath() == null) {
                        if (uri != null) {
                            photo = fetchFromUri (uri);
                        }
                        if (photo.getPath() == null) {
                            continue;
                        }
                    }
                    
                    // A zero ID also replaces the row with a copy fetched from uri.
                    if (photo.getId() == 0) {
                        photo = fetchFromUri (uri);
                    }
                    
                    File file = new File (photo.getPath());
                    // Date, folder and size come from the file itself; if it is not a readable
                    // file, the defaults below apply.
                    if (file.exists() && file.isFile() && file.getParentFile() != null) {
                        
                        photo.setDateCreated(file.lastModified());
    
                        String folder = file.getParentFile().getName();
                        photo.setFolder(folder);
                        
                        cal.setTimeInMillis(photo.getDateCreated());
                        String year = String.valueOf(cal.get(Calendar.YEAR));
                        // Calendar.MONTH is zero-based, so March (2) becomes "03" and October (9)
                        // becomes "10".
                        String month = cal.get(Calendar.MONTH) < 9 ?
                            "0" + (cal.get(Calendar.MONTH) + 1) :
                            String.valueOf(cal.get(Calendar.MONTH) + 1);
                        photo.setYear(year);
                        photo.setMonth(month);
                        // Day is padded the same way, so 5 becomes "05".
                        photo.setDay((cal.get(Calendar.DAY_OF_MONTH) < 10 ? "0" : "") + cal.get(Calendar.DAY_OF_MONTH));
                        photo.setSize(file.length());
                    }
                    
                    // Defaults make sure every photo has a key in the date tree and in the album
                    // list.
                    if (photo.getYear() == null)
                        photo.setYear("1970");
                    
                    if (photo.getMonth() == null)
                        photo.setMonth("01");
                    
                    if (photo.getFolder() == null)
                    	photo.setFolder("[Unknown]");
                    
                    photos.add(photo);
                } catch (Exception ex) {
                    Log.w("IMS:PhotoDirectory", "Could not load phone photo.",
                            ex);
                }
            } while (c.moveToNext());
        }
        // Closed on every non-null cursor, including an empty one.
        if (c != null) c.close();
        return photos;
    }
    
    /**
     * Copies the uri's content into the cache directory as a JPEG named after uri.hashCode(),
     * which is also used as the ID. On a read failure, the Photo comes back with a null path.
     */
    private static Photo fetchFromUri (Uri uri) {
    
        Photo photo = new Photo ();
        
        try {
            byte[] data = 
                IOUtils.readStreamAsByte(
                        AmsApplication.getApplication().getContentResolver().openInputStream(uri));
            // The same uri always maps to the same file name, so fetching it again overwrites the
            // earlier copy.
            String path = FileUtil.getCacheDir() + uri.hashCode() + ".jpg";
            IOUtils.saveFile(data, path);
            photo.setId(uri.hashCode());
            photo.setMimeType("image/jpeg");
            photo.setPath(path);
            photo.setSize(data.length);
            // The title uses the absolute hash, so hash -42 gives path "...-42.jpg" but title
            // "42.jpg".
            photo.setTitle(Math.abs(uri.hashCode()) + ".jpg");
        } 
        catch (FileNotFoundException ex) {
        }
        catch (IOException ex) {
        }
        return photo;
    }
    
    /**
     * Queries both volumes newest first. A null uri is passed, so rows without a path are dropped.
     * If one volume fails, it is logged and the other is still loaded.
     */
    private void initPhotos () {
        
        photos = new ArrayList <Photo> ();
        folders = new HashSet <String> ();
        years = new TreeSet <String> ();
        yearsAndMonths = new TreeSet <String> ();
        
        List <Photo> volumePhotos = null;
        Uri [] uris = { MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.INTERNAL_CONTENT_URI };
        
        for (Uri uri : uris) {
        
            try {
                volumePhotos = createPhotos(AmsApplication.getApplication()
                    .getContentResolver().query(uri, null, null, null, 
                        "date_added desc"), null);
                
                for (Photo photo : volumePhotos) {
                    this.folders.add(photo.getFolder());
                    photos.add(photo);
                    years.add(photo.getYear());
                    // Builds the "year|month" key that createByDateDir splits again on "|".
                    yearsAndMonths.add(photo.getYear() + "|" + photo.getMonth());
                }
            } 
            catch (Exception ex) {
                Log.w("IMS:PhotoDirectory", "Could not load phone photos from " + uri.toString(), ex);
            }
        }
    }

    @Override
    public int getPosition() {
        return 1;
    }
    
    @Override
    public int getCategoriesCount () {
        // Three, matching the all-pictures, albums and by-date containers built in updateDir.
        return 3;
    }
}
