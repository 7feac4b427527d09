/*
 * Finds video files on device storage in the background and reports them on the UI thread.
 * doInBackground walks a fixed set of storage roots through scanFolder, which recurses into every
 * non-hidden subfolder and keeps files whose lower-cased extension is in libVLC's video extension
 * set. Each match becomes a VideoFileDescription, named from its Title metadata when libVLC finds
 * one. It goes into a flat list and into a per-folder list sorted by display name. Two sets, one
 * of canonical folder paths and one of size:time:name keys, keep overlapping roots from being
 * walked or listed twice.
 */
package com.bravebex.video.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.bravebex.common.utils.FileCache;
import com.bravebex.common.utils.HLog;
import com.bravebex.common.utils.MemoryCache;
import com.bravebex.video.utils.VLCInstance;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.util.Extensions;
import org.videolan.libvlc.util.VLCUtil;

public abstract class SearchVideoFilesTask extends AsyncTask<Object, Object, Object> {
    public static final String TAG = SearchVideoFilesTask.class.getSimpleName();
    /**
     * Thumbnail size for libVLC frames; loadMedia builds its bitmap with these same dimensions.
     */
    private final int thumbnailWidth = 400;
    private final int thumbnailHeight = 225;

    /**
     * Canonical paths of folders already scanned; scanFolder skips any folder found here.
     */
    public final HashSet<String> processedPath = new HashSet<>();
    /**
     * Keys of the form length:lastModified:name for every plain file seen, so the same file
     * reached under two roots is listed once.
     */
    public final HashSet<String> processedFiles = new HashSet<>();

    private final LibVLC libVlc;
    private final MemoryCache memoryCache;
    private final FileCache fileCache;

    /**
     * One entry per folder that held at least one video; a subfolder's list is added before its
     * parent's.
     */
    private final ArrayList<VideoFileDescriptionList> descriptionLists = new ArrayList<>();

    /**
     * Flat list of every accepted video in scan order; cleared at the start of each doInBackground
     * run.
     */
    private final ArrayList<VideoFileDescription> descriptions = new ArrayList<>();

    protected SearchVideoFilesTask(final Context context, final MemoryCache memoryCache,
                                   final FileCache fileCache) {
        // Resets and then fetches the LibVLC that loadTitle and loadMedia parse media with.
        VLCInstance.reset();
        libVlc = VLCInstance.get(context);
        this.memoryCache = memoryCache;
        this.fileCache = fileCache;
    }

    public void scanFolder(File folder, String folderName) {
        // listFiles returns null when the path is missing or not a readable directory; such a
        // folder is still marked processed but adds nothing.
        File[] files = folder.listFiles();

        final String absolutePath;
        try {
            // Canonical, so a link back to an ancestor is not walked again now that folders recurse.
            absolutePath = folder.getCanonicalPath();
        } catch (IOException e) {
            // A folder whose canonical path cannot be resolved is skipped without logging.
            return;
        }
        VideoFileDescriptionList descriptionList = new VideoFileDescriptionList();

        // Checked before any recursion, so a folder reachable through several roots or links is
        // scanned once; /sdcard and /storage/emulated/0 walk one tree only once when they resolve
        // to the same canonical path.
        if (!processedPath.contains(absolutePath)) {
            processedPath.add(absolutePath);
            HLog.d(TAG, "scan folder: " + absolutePath + "  " + (files == null ? "null" : files.length));
            if (files != null) {
                for (File file : files) {
                    final String fileName = file.getName();

                    // Hidden entries are skipped, hidden folders included, so their contents are
                    // never visited.
                    if (fileName.startsWith(".")) {
                        continue;
                    }

                    if (file.isDirectory()) {
                        // The subfolder is finished, and its list added, before this folder's own
                        // list is complete.
                        scanFolder(file, fileName);
                        continue;
                    }

                    // Runs for every plain file, not only videos, and records the key as it checks
                    // it: another file with the same name, size and modification time anywhere in
                    // the scan is skipped.
                    if (markProcessedFile(fileName, file.length(), file.lastModified())) {
                        continue;
                    }

                    final int filePos = fileName.lastIndexOf(".");

                    // lastIndexOf keeps only the last extension with its dot; for "Trip.Final.MKV"
                    // the lookup uses ".mkv". A name with no dot gives -1 and is ignored.
                    if (filePos > 0) {
                        final String fileExtension = fileName.substring(filePos);

                        if (Extensions.VIDEO.contains(fileExtension.toLowerCase())) {
                            final VideoFileDescription videoFileDescription = new VideoFileDescription();
                            videoFileDescription.file = file;
                            videoFileDescription.displayName = fileName;
                            // Parses the file through libVLC on this background thread;
                            // displayName becomes the media title when one exists, otherwise it
                            // stays the file name.
                            loadTitle(videoFileDescription, file.getAbsolutePath());
                            descriptions.add(videoFileDescription);

                            // folderName starts as an empty string, not null, so this branch runs
                            // for each added file and names the list after the containing folder.
                            if (descriptionList.folderName != null) {
                                descriptionList.folderName = file.getParentFile().getName();
                            }

                            descriptionList.itemList.add(videoFileDescription);
                            HLog.d(TAG, "added file: " + file.getAbsolutePath());
                        }
                    }
                }

                // Only folders that yielded a video contribute a list. Sorting uses
                // String.compareTo on displayName, so it is case-sensitive: "Zoo" sorts before
                // "apple".
                if (descriptionList != null && descriptionList.itemList.size() > 0) {
                    Collections.sort(descriptionList.itemList, new Comparator() {
                        @Override
                        public int compare(final Object o1, final Object o2) {
                            return compareDescriptions((VideoFileDescription) o1, (VideoFileDescription) o2);
                        }

                        public int compareDescriptions(final VideoFileDescription lhs,
                                                       final VideoFileDescription rhs) {
                            return lhs.displayName.compareTo(rhs.displayName);
                        }
                    });

                    descriptionLists.add(descriptionList);
                }
            }
        }
    }

    /**
     * Returns true if the key was already recorded, otherwise records it and returns false.
     * Locale.ENGLISH keeps the numbers in ASCII digits whatever the device locale; a 2048-byte
     * clip.mp4 with modification time 7 gives "2048:7:clip.mp4".
     */
    private boolean markProcessedFile(final String fileName, final long fileLength,
                                      final long fileLastModified) {

        final String uniqueFileName =
                String.format(Locale.ENGLISH, "%d:%d:%s", fileLength, fileLastModified, fileName);

        final boolean isProcessed = processedFiles.contains(uniqueFileName);

        if (!isProcessed) {
            processedFiles.add(uniqueFileName);
        }

        return isProcessed;
    }

    /**
     * Media.parse runs synchronously, so the title can be read at once; the Media is released
     * right after.
     */
    public void loadTitle(VideoFileDescription videoFileDescription, String uri) {
        final Media media = new Media(libVlc, uri);
        media.parse();

        String title = media.getMeta(Media.Meta.Title);

        if (!TextUtils.isEmpty(title)) {
            videoFileDescription.displayName = title;
        }

        media.release();
    }

    /**
     * Looks for a thumbnail in the memory cache, then the file cache, both keyed by the video's
     * absolute path, and only then asks libVLC to render a frame. It also refreshes displayName
     * from the title as loadTitle does. Returns null when all three sources fail.
     */
    public Bitmap loadMedia(VideoFileDescription videoFileDescription, String uri) {
        final Media media = new Media(libVlc, uri);
        media.parse();

        String title = media.getMeta(Media.Meta.Title);
        Bitmap bm = null;

        if (!TextUtils.isEmpty(title)) {
            videoFileDescription.displayName = title;
        }

        bm = memoryCache.get(videoFileDescription.file.getAbsolutePath());

        if (bm == null) {
            File f = fileCache.getFile(videoFileDescription.file.getAbsolutePath());
            if (f != null && f.isFile() && f.exists()) {
                bm = BitmapFactory.decodeFile(f.getAbsolutePath());
            }
        }

        if (bm == null) {
            // The returned bytes are raw pixels copied straight into a 400x225 ARGB_8888 bitmap,
            // which holds 400 * 225 * 4 = 360000 bytes.
            byte[] arr = VLCUtil.getThumbnail(media, thumbnailWidth, thumbnailHeight);
            if (arr != null) {
                bm = Bitmap.createBitmap(thumbnailWidth, thumbnailHeight, Bitmap.Config.ARGB_8888);
                ByteBuffer byteBuffer = ByteBuffer.wrap(arr);
                bm.copyPixelsFromBuffer(byteBuffer);
            }
        }

        // Released only after getThumbnail, which reads from this Media.
        media.release();

        return bm;
    }

    /**
     * Clears the flat list and walks each root in order. Many roots overlap or link to the same
     * storage; the canonical-path check in scanFolder lets each real folder count once, and roots
     * that do not exist add nothing.
     */
    @Override
    protected Object doInBackground(Object... arg0) {
        HLog.d(TAG, "refresh");

        descriptions.clear();
        List<File> pathes = new ArrayList<>();
        pathes.add(Environment.getExternalStorageDirectory());
        pathes.add(new File("/storage"));
        pathes.add(new File("/storage/emulated/0"));
        pathes.add(new File("/storage/emulated/legacy"));
        pathes.add(new File("/sdcard"));
        pathes.add(new File("/mnt/sdcard"));
        pathes.add(new File("/storage/sdcard0"));
        pathes.add(new File("/storage/sdcard1"));
        pathes.add(new File("/mnt/media_rw/usbdisk"));
        pathes.add(new File("/mnt/usbdisk"));
        pathes.add(new File("/mnt"));

        for (File path : pathes) {
            scanFolder(path, null);
        }

        HLog.d(TAG, "refresh finish");

        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        onSearchComplete(descriptions, descriptionLists);
    }

    /**
     * Receives the flat list and the per-folder lists, which hold the same VideoFileDescription
     * objects.
     */
    protected abstract void onSearchComplete(final ArrayList<VideoFileDescription> descriptions,
                                        final ArrayList<VideoFileDescriptionList> descriptionLists);

    /**
     * Non-static inner class so getBitmap can fall back to the owning task's loadMedia and its
     * caches.
     */
    public class VideoFileDescription {
        public int id;
        public String fileName, title, displayName;
        public File file = null;

        public Bitmap getBitmap() {
            // The platform MINI_KIND thumbnail is tried first; loadMedia runs only when that
            // yields null, and it may also change displayName.
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);

            if (bitmap == null) {
                bitmap = loadMedia(this, file.getAbsolutePath());
            }

            return bitmap;
        }
    }

    /**
     * Videos from one folder sorted by displayName; folderName is set from the files' parent
     * folder.
     */
    public class VideoFileDescriptionList {
        public String folderName = "";
        public ArrayList<VideoFileDescription> itemList = new ArrayList<>();
    }

}
