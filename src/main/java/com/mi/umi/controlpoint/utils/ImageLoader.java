package com.mi.umi.controlpoint.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.source.cp.ProviderRegistry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    /**
     * Decode settings shared by every worker thread for both disk-cache and network decodes. They
     * are only written in the static block below, so concurrent tasks read the same fixed values;
     * the out-of-memory retry builds its own Options instead of changing these.
     */
    private static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    static {
        // RGB_565 stores 2 bytes per pixel with no alpha channel, half of ARGB_8888, so
        // transparent areas of the source are lost in exchange for smaller bitmaps.
        decodeOptions.inPreferredConfig = Config.RGB_565;
        decodeOptions.inDither = false;
        decodeOptions.inJustDecodeBounds = false;
    }

    /**
     * Directory for the on-disk PNG cache; worker tasks create files directly inside it, so it
     * must already exist and be writable or the disk write fails and only the memory cache is
     * filled.
     */
    private String cacheDir = null;
    /**
     * Pool of five threads shared by all loadImage misses, so at most five fetches or decodes run
     * at once and the rest queue; release() shuts it down.
     */
    ExecutorService executor = null;

    /**
     * Memory cache keyed by the possibly host-rewritten URL. Each URL keeps one entry with the
     * size it was loaded at, so loading the same URL at another size replaces the entry. Soft
     * references may be cleared by the garbage collector under memory pressure, which the lookup
     * treats as a miss.
     */
    private Map<String, SoftReference<CacheEntry>> urlCache = Collections
            .synchronizedMap(new HashMap<String, SoftReference<ImageLoader.CacheEntry>>());

    /**
     * Resource-id keyed caches for loadBitmapResource and loadDrawableResource; like urlCache they
     * are synchronized maps of soft references, so a cleared reference forces a fresh decode.
     */
    private Map<Integer, SoftReference<Bitmap>> bitmapCache = Collections
            .synchronizedMap(new HashMap<Integer, SoftReference<Bitmap>>());

    private Map<Integer, SoftReference<Drawable>> drawableCache = Collections
            .synchronizedMap(new HashMap<Integer, SoftReference<Drawable>>());

    /**
     * Target length in pixels of the longer side for loadAudioThumbnail and the loadImage
     * overloads without a size argument; worker threads read the field when they run, so
     * setThumbSize also affects loads already started.
     */
    private int thumbSize = 100;

    /**
     * cacheDir is used as given to build file paths in the worker tasks.
     */
    public ImageLoader(Context context, String cacheDir) {
        this.cacheDir = cacheDir;
        executor = Executors.newFixedThreadPool(5);
    }

    /**
     * Clears the URL memory cache and stops the pool from taking new tasks; tasks already queued
     * still run, and a later loadImage miss gets a rejected submission that the catch around
     * submit absorbs.
     */
    public void release() {
        if (this.urlCache != null) {
            this.urlCache.clear();
        }

        if (this.executor != null) {
            this.executor.shutdown();
        }
    }

    public void setThumbSize(int size) {
        this.thumbSize = size;
    }

    /**
     * Runs on a new background thread so the caller is not blocked by directory listing; only
     * regular files directly in dirPath are checked, and subdirectories are left alone.
     */
    public static void deleteOldFiles(final Context context, final String dirPath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File mfDir = new File(dirPath);
                if (mfDir.exists() && mfDir.isDirectory()) {
                    File[] files = mfDir.listFiles();
                    if (files != null && files.length > 0) {
                        for (File f : files) {
                            if (f.isFile()) {
                                long time = f.lastModified();
                                // 60 * 60 * 24 * 1000 = 86,400,000 ms, one day; loadImage resets a
                                // file's modification time on each disk hit, so only images not
                                // used for a day are deleted.
                                if (System.currentTimeMillis() - time > (long) 60 * 60 * 24 * 1000) {
                                    f.delete();
                                }
                            }
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Sets a resource bitmap on the calling thread, decoding it once and reusing it from
     * bitmapCache; resId must be positive and a null view does nothing.
     */
    public void loadBitmapResource(ImageView view, int resId) {
        if (view != null && resId > 0) {
            if (bitmapCache.containsKey(resId)) {
                SoftReference<Bitmap> ref = bitmapCache.get(resId);
                if (ref != null) {
                    Bitmap bitmap = ref.get();
                    if (bitmap != null) {
                        view.setImageBitmap(bitmap);
                        return;
                    } else {
                        // The soft reference was cleared by the garbage collector, so the resource
                        // is decoded again and a fresh reference replaces the stale one.
                        bitmap = BitmapFactory.decodeResource(view.getContext().getResources(
                                ), resId);
                        if (bitmap != null) {
                            bitmapCache.put(resId, new SoftReference<>(bitmap));
                            view.setImageBitmap(bitmap);
                            return;
                        }
                    }
                }
            } else {
                Bitmap bitmap = BitmapFactory.decodeResource(view.getContext().getResources(
                        ), resId);
                if (bitmap != null) {
                    bitmapCache.put(resId, new SoftReference<>(bitmap));
                    view.setImageBitmap(bitmap);
                    return;
                }
            }
        }
    }

    /**
     * Same caching pattern as loadBitmapResource but for Drawable objects from resources; the same
     * Drawable instance is handed to every view that asks for that resId.
     */
    public void loadDrawableResource(ImageView view, int resId) {
        if (view != null && resId > 0) {
            if (drawableCache.containsKey(resId)) {
                SoftReference<Drawable> ref = drawableCache.get(resId);
                if (ref != null) {
                    Drawable drawable = ref.get();
                    if (drawable != null) {
                        view.setImageDrawable(drawable);
                        return;
                    } else {
                        drawable = view.getContext().getResources().getDrawable(resId);
                        if (drawable != null) {
                            drawableCache.put(resId, new SoftReference<>(drawable));
                            view.setImageDrawable(drawable);
                            return;
                        }
                    }
                }
            } else {
                Drawable drawable = view.getContext().getResources().getDrawable(resId);
                if (drawable != null) {
                    drawableCache.put(resId, new SoftReference<>(drawable));
                    view.setImageDrawable(drawable);
                    return;
                }
            }
        }
    }

    /**
     * Loads album art for a track on a new thread, scales it toward thumbSize and applies it on
     * the UI thread, which requires the view's context to be an Activity. Both ids must be
     * positive. Otherwise, defDrawable is shown right away if it is positive, and nothing changes
     * if it is not.
     */
    public void loadAudioThumbnail(final ImageView view, final Audio audio, final long albumId,
            final long audioId, final boolean roundToCorner, final int defDrawable) {
        if (albumId > 0 && audioId > 0) {
            // The tag holds albumId; the UI steps below compare it with audio.dbId, so the image
            // appears only when the given audio's dbId equals the albumId stored here and no later
            // call has replaced the tag.
            view.setTag(R.id.second_tag, albumId);
            // Each call starts its own thread instead of using the executor, so the five-thread
            // limit does not apply to thumbnails.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = AlbumArtLoader.loadAlbumArt(view.getContext(), albumId,
                            audioId);
                    if (bitmap != null) {
                        int bitmapWidth = bitmap.getWidth();
                        int bitmapHeight = bitmap.getHeight();
                        int maxSide = bitmapWidth > bitmapHeight ? bitmapWidth : bitmapHeight;
                        if (maxSide > 0) {
                            Bitmap newbitmap = null;
                            // Example with thumbSize 100: art of 400x300 gives ratio 0.25, whose
                            // int part 0 differs from 1, so it is scaled to 100x75. Art of 80x60
                            // gives ratio 1.25, whose int part is 1, so it is kept at 80x60. Art
                            // of 40x30 gives 2.5, which truncates to 2, so it is scaled up to
                            // 100x75.
                            if (thumbSize != bitmapWidth || thumbSize != bitmapHeight) {
                                float ratio = thumbSize * 1.0f / maxSide;
                                if ((int) ratio != 1) {
                                    Matrix matrix = new Matrix();
                                    matrix.postScale(ratio, ratio);
                                    newbitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth,
                                            bitmapHeight, matrix, true);
                                    // Recycling the source frees its pixel memory right away; only
                                    // the scaled copy is used from here on.
                                    bitmap.recycle();
                                } else {
                                    newbitmap = bitmap;
                                }
                            } else {
                                newbitmap = bitmap;
                            }

                            // Views can only be touched on the UI thread, so the result is posted
                            // through the Activity; the effectively final copy lets the inner
                            // Runnable capture it.
                            final Bitmap bitmap2 = newbitmap;
                            ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Only apply if the view still shows this audio
                                    Long viewTag = (Long) view.getTag(R.id.second_tag);
                                    if (audio != null && viewTag != null
                                            && audio.dbId == viewTag.longValue()) {
                                        if (bitmap2 != null) {
                                            Bitmap bitmap3 = bitmap2;
                                            if (roundToCorner) {
                                                bitmap3 = DensityUtils.toRoundedCorners(
                                                        bitmap3);
                                            }
                                            view.setImageBitmap(bitmap3);
                                        } else if (defDrawable > 0) {
                                            view.setImageResource(defDrawable);
                                        }
                                    }
                                }
                            });
                        }
                    } else {
                        ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // When no album art is found, the default image is shown under the
                                // same tag check, so a view already reused for other audio is not
                                // overwritten.
                                Long viewTag = (Long) view.getTag(R.id.second_tag);
                                if (audio != null && viewTag != null
                                        && audio.dbId == viewTag.longValue()) {
                                    if (defDrawable > 0) {
                                        view.setImageResource(defDrawable);
                                    }
                                }
                            }
                        });
                    }
                }
            }).start();
        } else if (view != null && defDrawable > 0) {
            // Invalid ids fall back to the default image synchronously on the calling thread.
            view.setImageResource(defDrawable);
        }
    }

    /**
     * Uses thumbSize with caching on, no callback and defDrawable -1 through the six-argument
     * overload; since fallbacks require defDrawable >= 0, -1 means failures leave the view
     * unchanged.
     */
    public void loadImage(final ImageView view, String url, boolean roundToCorner) {
        loadImage(view, url, thumbSize, true, roundToCorner, null);
    }

    /**
     * Uses thumbSize with caching on, forwarding the callback and default image.
     */
    public void loadImage(final ImageView view, String url, boolean roundToCorner, final
    ImageCallback callback, int defDrawable) {
        loadImage(view, url, thumbSize, true, roundToCorner, callback, defDrawable);
    }

    /**
     * Passes -1 as defDrawable, so a failed load shows no default image.
     */
    public void loadImage(final ImageView view, String url, int size, boolean cacheOn, boolean
            roundToCorner, final ImageCallback callback) {
        loadImage(view, url, size, cacheOn, roundToCorner, callback, -1);
    }

    /**
     * Must be called on the UI thread because it may set the image synchronously from the memory
     * cache. The callback gets the bitmap before rounding, and it fires even when the view has
     * since been rebound.
     */
    public void loadImage(final ImageView view, final String imageUrl, final int size,
            final boolean cacheOn, final boolean roundToCorner, final ImageCallback callback,
            final int defDrawable) {
        if (view == null) {
            return;
        }

        // Clearing the tag first means any pending task for an earlier URL on this view finds no
        // matching tag and drops its result, including when this call is served from the memory
        // cache and returns without setting a new tag.
        view.setTag(R.id.first_tag, null);
        if (imageUrl == null || imageUrl.equals("")) {
            // The context is cast to Activity to post to the UI thread, so these views must live
            // in an Activity; a negative defDrawable leaves the view as it was.
            Activity activity = (Activity) view.getContext();
            if (activity != null && defDrawable >= 0) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        view.setImageResource(defDrawable);
                    }
                });
            }
            return;
        }

        String url = new String(imageUrl);
        // A ".local" URL carries the real host in its "&host=" parameter
        if (cacheOn &&
                imageUrl.endsWith(".local")
                && imageUrl.contains("audioLocalId")
                && imageUrl.contains("audioLocalAlbumId")
                && imageUrl.contains("host")) {
            // The host is the text between "://" and the first "/", and the replacement is
            // everything after the last "&host=" (including the trailing ".local"). String.replace
            // swaps every occurrence of that host text anywhere in the URL. If there is no path
            // slash or no "&host=", the URL stays unchanged.
            String[] comA1 = imageUrl.split("://");
            if (comA1 != null && comA1.length == 2 && comA1[1] != null) {
                int slashIndex = comA1[1].indexOf("/");
                if (slashIndex > 0) {
                    String ip = comA1[1].substring(0, slashIndex);
                    String prefix = "&host=";
                    int hostIndex = imageUrl.lastIndexOf(prefix);
                    if (hostIndex > 0) {
                        String newHost = imageUrl.substring(hostIndex +
                                prefix.length());
                        url = imageUrl.replace(ip, newHost);
                    }
                }
            }
        }

        // With caching off, both the memory lookup here and the memory store in the task are
        // skipped, but the disk file is still read and written.
        if (cacheOn) {
            SoftReference<CacheEntry> cacheEntryRef = urlCache.get(url);
            if (cacheEntryRef != null) {
                CacheEntry cacheEntry = cacheEntryRef.get();
                if (cacheEntry != null) {
                    // A cached bitmap is reused only if it was loaded for the same size; for a
                    // different size the load continues to disk or network and the new entry
                    // replaces this one.
                    if (cacheEntry.size == size && cacheEntry.bitmap != null) {
                        if (callback != null) {
                            // On a memory hit the callback runs synchronously on the caller's
                            // thread, unlike the worker-thread callbacks below.
                            callback.onBitmapLoaded(cacheEntry.bitmap);
                        }

                        Bitmap bitmap2 = cacheEntry.bitmap;
                        // Rounding is applied to a display copy each time, so the cached bitmap
                        // stays square-cornered and can serve calls with either rounding choice.
                        if (roundToCorner) {
                            bitmap2 = DensityUtils.toRoundedCorners(bitmap2);
                        }
                        view.setImageBitmap(bitmap2);
                        return;
                    }
                }
            }
        }

        // The tag marks which URL the view currently expects, so stale results are dropped
        view.setTag(R.id.first_tag, url.hashCode());
        // Submitting after release() has shut down the executor throws, and this catch absorbs it,
        // so the view keeps its current image with its tag set to this URL.
        try {
            final String key = url;
            executor.submit(new Runnable() {

                @Override
                public void run() {
                    // The disk name combines the URL signature with the size, so each requested
                    // size of one URL gets its own file and a size change never reuses a file
                    // scaled for another size.
                    String fileName = DensityUtils.signature(key) + "_" + size +
                            ".msic";
                    String path = cacheDir + "/" + fileName;
                    File f = new File(path);
                    if (f.exists()) {
                        // A disk hit is decoded with the shared options and not rescaled, since
                        // the file was written from an already scaled bitmap.
                        Bitmap bitmap = BitmapFactory.decodeFile(path, decodeOptions);
                        if (bitmap != null) {
                            if (callback != null) {
                                callback.onBitmapLoaded(bitmap);
                            }

                            if (cacheOn) {
                                CacheEntry cacheEntry = new CacheEntry();
                                cacheEntry.bitmap = bitmap;
                                cacheEntry.size = size;
                                urlCache.put(key, new SoftReference<>(cacheEntry));
                            }

                            Activity activity = (Activity) view.getContext();
                            // The tag is checked once here to skip posting when the view has moved
                            // on, and again on the UI thread because the view may be rebound
                            // between posting and running. The comparison uses String.hashCode, so
                            // two URLs with equal hashes are treated as the same request.
                            Integer url = (Integer) view.getTag(R.id.first_tag);
                            if (activity != null && url != null && url.intValue() == key.hashCode()) {
                                final Bitmap bitmap2 = bitmap;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Integer url = (Integer) view.getTag(R.id.first_tag);
                                        if (url != null && url.intValue() == key.hashCode()) {
                                            Bitmap bitmap3 = bitmap2;
                                            if (roundToCorner) {
                                                bitmap3 = DensityUtils.toRoundedCorners(bitmap3);
                                            }
                                            view.setImageBitmap(bitmap3);
                                        }
                                    }
                                });
                            }

                            // Refreshing the modification time keeps frequently shown images from
                            // being removed by deleteOldFiles' one-day cutoff.
                            f.setLastModified(System.currentTimeMillis());
                            return;
                        }
                    }

                    String urlTemp;
                    InputStream is = null;

                    try {
                        // The fetch uses the URL exactly as passed in, not the host-rewritten key,
                        // which only names the cache entries, the tag and the disk file.
                        urlTemp = imageUrl;
                        if (urlTemp.startsWith("x-mi://cp/category?cp=")) {
                            String[] xmiA1 = urlTemp.split("&");
                            if (xmiA1 != null && xmiA1.length >= 2) {
                                int objectId = 0;
                                String url = null;
                                String host = null;

                                String objectString = null;
                                if (xmiA1[0] != null) {
                                    String[] objectIdA1 = xmiA1[0].split("=");
                                    if (objectIdA1 != null && objectIdA1.length == 2) {
                                        objectString = objectIdA1[1];
                                    }
                                }

                                if (xmiA1[1] != null) {
                                    String[] urlA1 = xmiA1[1].split("=");
                                    if (urlA1 != null && urlA1.length == 2) {
                                        url = urlA1[1];
                                    }
                                }

                                if (xmiA1.length == 3 && xmiA1[2] != null) {
                                    String[] hostA1 = xmiA1[2].split("=");
                                    if (hostA1 != null && hostA1.length == 2) {
                                        host = hostA1[1];
                                    }
                                }

                                if (objectString != null && url != null) {
                                    // A non-numeric ID throws NumberFormatException, which the
                                    // general catch below turns into the default image.
                                    objectId = Integer.parseInt(objectString);
                                    urlTemp = ProviderRegistry.getPlayUrl(view.getContext(), objectId, host, url);
                                }
                            }
                        }

                        // A null URL from ProviderRegistry ends the task without showing the
                        // default image.
                        if (urlTemp == null) {
                            return;
                        }

                        // Only http, https and file URLs produce a stream; any other scheme leaves
                        // is null and takes the fallback below.
                        if (urlTemp.startsWith("http://") || urlTemp.startsWith("https://")) {
                            URL url = new URL(urlTemp);
                            URLConnection connection = url.openConnection();
                            connection.connect();
                            is = connection.getInputStream();
                        } else if (urlTemp.startsWith("file://")) {
                            String file = urlTemp.substring(7);
                            if (file != null) {
                                File f2 = new File(file);
                                if (f2.exists() && f2.isFile()) {
                                    is = new FileInputStream(f2);
                                }
                            }
                        }

                        // No stream could be opened, such as a missing local file or an unknown
                        // scheme, so the default image is shown if the view still expects this
                        // URL.
                        if (is == null) {
                            Activity activity = (Activity) view.getContext();
                            Integer url = (Integer) view.getTag(R.id.first_tag);
                            if (activity != null && url != null && url.intValue() == key.hashCode() &&
                                    defDrawable >= 0) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        Integer url = (Integer) view.getTag(R.id.first_tag);
                                        if (url != null && url.intValue() == key.hashCode()) {
                                            view.setImageResource(defDrawable);
                                        }
                                    }
                                });
                            }
                            return;
                        }

                        if (is != null) {
                            // The whole response is buffered in memory so the bytes can be decoded
                            // a second time if the first decode runs out of memory.
                            byte[] bytes = readStream(is);
                            if (bytes != null && bytes.length > 0) {
                                Bitmap bitmap = null;

                                try {
                                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length,
                                            decodeOptions);
                                } catch (OutOfMemoryError ex) {
                                    // Retry with a sample size derived from the requested size
                                    BitmapFactory.Options boundsDecodeOptions = new BitmapFactory
                                            .Options();
                                    // Decoding with inJustDecodeBounds set fills only outWidth and
                                    // outHeight without allocating pixels.
                                    boundsDecodeOptions.inJustDecodeBounds = true;
                                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length,
                                            boundsDecodeOptions);
                                    boundsDecodeOptions.inDither = false;
                                    boundsDecodeOptions.inPreferredConfig = decodeOptions.inPreferredConfig;
                                    boundsDecodeOptions.inSampleSize = 1;
                                    // Example: a 4000x3000 image with size 100 gives inSampleSize
                                    // 4000 / 100 = 40 from the longer side. If the bounds decode
                                    // cannot read a size, both are 0, bitmap stays null and the
                                    // default image is used. size must be nonzero here, or the
                                    // division throws and the general catch takes over.
                                    if (boundsDecodeOptions.outWidth != 0 && boundsDecodeOptions.outHeight != 0) {
                                        if (boundsDecodeOptions.outWidth > boundsDecodeOptions.outHeight) {
                                            boundsDecodeOptions.inSampleSize = boundsDecodeOptions
                                                    .outWidth / size;
                                        } else {
                                            boundsDecodeOptions.inSampleSize = boundsDecodeOptions
                                                    .outHeight / size;
                                        }

                                        boundsDecodeOptions.inJustDecodeBounds = false;
                                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes
                                                .length, boundsDecodeOptions);
                                    }
                                }

                                // Covers data that is not a decodable image and a retry that still
                                // failed.
                                if (bitmap == null) {
                                    Activity activity = (Activity) view.getContext();
                                    Integer url = (Integer) view.getTag(R.id.first_tag);
                                    if (activity != null && url != null && url.intValue() == key.hashCode() &&
                                            defDrawable >= 0) {
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                Integer url = (Integer) view.getTag(R.id.first_tag);
                                                if (url != null && url.intValue() == key.hashCode()) {
                                                    view.setImageResource(defDrawable);
                                                }
                                            }
                                        });
                                    }
                                    return;
                                }

                                int bitmapWidth = bitmap.getWidth();
                                int bitmapHeight = bitmap.getHeight();
                                int maxSide = bitmapWidth > bitmapHeight ? bitmapWidth : bitmapHeight;
                                // A decoded bitmap with no pixels along either side ends the task
                                // with no image and no fallback.
                                if (maxSide <= 0) {
                                    return;
                                }

                                Bitmap newbitmap = null;
                                // Same scaling rule as the thumbnails, using size: with size 200,
                                // a 800x600 image gives ratio 0.25 and becomes 200x150, while a
                                // 150x100 image gives 1.33, which truncates to 1, so it stays
                                // 150x100.
                                if (size != bitmapWidth || size != bitmapHeight) {
                                    float ratio = size * 1.0f / maxSide;
                                    if ((int) ratio != 1) {
                                        Matrix matrix = new Matrix();
                                        matrix.postScale(ratio, ratio);
                                        newbitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth,
                                                bitmapHeight, matrix, true);
                                        bitmap.recycle();
                                    } else {
                                        newbitmap = bitmap;
                                    }
                                } else {
                                    newbitmap = bitmap;
                                }

                                // The callback gets the scaled bitmap on this worker thread,
                                // before the tag check, so it runs even if the view has been
                                // rebound.
                                if (callback != null) {
                                    callback.onBitmapLoaded(newbitmap);
                                }

                                // The memory entry holds the scaled, unrounded bitmap and records
                                // the requested size, not its actual dimensions, so a 150x100
                                // image loaded at size 200 is cached under 200.
                                if (cacheOn) {
                                    CacheEntry cacheEntry = new CacheEntry();
                                    cacheEntry.bitmap = newbitmap;
                                    cacheEntry.size = size;
                                    urlCache.put(key, new SoftReference<>(cacheEntry));
                                }

                                Activity activity = (Activity) view.getContext();
                                Integer url = (Integer) view.getTag(R.id.first_tag);
                                if (activity != null && url != null && url.intValue() == key.hashCode()) {
                                    final Bitmap newbitmap2 = newbitmap;
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Integer url = (Integer) view.getTag(R.id.first_tag);
                                            if (url != null && url.intValue() == key.hashCode()) {
                                                Bitmap bitmap2 = newbitmap2;
                                                if (roundToCorner) {
                                                    bitmap2 = DensityUtils.toRoundedCorners(bitmap2);
                                                }
                                                view.setImageBitmap(bitmap2);
                                            }
                                        }
                                    });
                                }

                                // The disk file is written after the UI post so display is not
                                // delayed by compression; an existing file for this name is
                                // removed first so the new content fully replaces it.
                                if (f.exists()) {
                                    f.delete();
                                }

                                OutputStream os = null;

                                try {
                                    f.createNewFile();
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                }

                                try {
                                    os = new FileOutputStream(f);
                                    // PNG keeps the scaled pixels lossless, so a later disk hit
                                    // decodes the same image the network path produced.
                                    newbitmap.compress(CompressFormat.PNG, 100, os);
                                    os.flush();
                                    os.close();
                                } catch (FileNotFoundException ex) {
                                    ex.printStackTrace();
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                } finally {
                                    if (os != null) {
                                        try {
                                            os.close();
                                        } catch (IOException ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                            } else {
                                // An empty or null read produces the default image under the same
                                // tag checks as other failures.
                                Activity activity = (Activity) view.getContext();
                                Integer url = (Integer) view.getTag(R.id.first_tag);
                                if (activity != null && url != null && url.intValue() == key.hashCode() &&
                                        defDrawable >= 0) {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            Integer url = (Integer) view.getTag(R.id.first_tag);
                                            if (url != null && url.intValue() == key.hashCode()) {
                                                view.setImageResource(defDrawable);
                                            }
                                        }
                                    });
                                }
                            }
                        }

                    } catch (FileNotFoundException ex) {
                        // Each failure branch prints the stack trace and then shows the default
                        // image only if the view still expects this URL and defDrawable is not
                        // negative.
                        ex.printStackTrace();
                        Activity activity = (Activity) view.getContext();
                        Integer url = (Integer) view.getTag(R.id.first_tag);
                        if (activity != null && url != null && url.intValue() == key.hashCode() &&
                                defDrawable >= 0) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Integer url = (Integer) view.getTag(R.id.first_tag);
                                    if (url != null && url.intValue() == key.hashCode()) {
                                        view.setImageResource(defDrawable);
                                    }
                                }
                            });
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        Activity activity = (Activity) view.getContext();
                        Integer url = (Integer) view.getTag(R.id.first_tag);
                        if (activity != null && url != null && url.intValue() == key.hashCode() &&
                                defDrawable >= 0) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Integer url = (Integer) view.getTag(R.id.first_tag);
                                    if (url != null && url.intValue() == key.hashCode()) {
                                        view.setImageResource(defDrawable);
                                    }
                                }
                            });
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Activity activity = (Activity) view.getContext();
                        Integer url = (Integer) view.getTag(R.id.first_tag);
                        if (activity != null && url != null && url.intValue() == key.hashCode() &&
                                defDrawable >= 0) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Integer url = (Integer) view.getTag(R.id.first_tag);
                                    if (url != null && url.intValue() == key.hashCode()) {
                                        view.setImageResource(defDrawable);
                                    }
                                }
                            });
                        }
                    } finally {
                        // The stream is closed here whichever way the try block ended; a failed
                        // close also posts the default image under the same tag check.
                        try {
                            if (is != null) {
                                is.close();
                            }
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            Activity activity = (Activity) view.getContext();
                            Integer url = (Integer) view.getTag(R.id.first_tag);
                            if (activity != null && url != null && url.intValue() == key.hashCode() &&
                                    defDrawable >= 0) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        Integer url = (Integer) view.getTag(R.id.first_tag);
                                        if (url != null && url.intValue() == key.hashCode()) {
                                            view.setImageResource(defDrawable);
                                        }
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Activity activity = (Activity) view.getContext();
                            Integer url = (Integer) view.getTag(R.id.first_tag);
                            if (activity != null && url != null && url.intValue() == key.hashCode() &&
                                    defDrawable >= 0) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        Integer url = (Integer) view.getTag(R.id.first_tag);
                                        if (url != null && url.intValue() == key.hashCode()) {
                                            view.setImageResource(defDrawable);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            });
        } catch (Exception ex) {

        }
    }

    /**
     * Reads the stream in 1 KB chunks until end of stream and returns all bytes. An empty stream
     * gives an empty array, which the caller treats as a failure. The caller keeps ownership of
     * the stream and closes it.
     */
    private static byte[] readStream(InputStream inStream) throws Exception {
        ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        while ((len = inStream.read(buffer)) != -1) {
            outSteam.write(buffer, 0, len);
        }
        outSteam.close();
        return outSteam.toByteArray();
    }

    /**
     * Receives the loaded bitmap before any corner rounding; depending on the path it runs on the
     * caller's thread (memory hit) or a worker thread (disk or network).
     */
    public interface ImageCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }

    /**
     * Value stored in urlCache: the scaled bitmap and the size it was requested at, which a later
     * lookup must match exactly to reuse it.
     */
    public class CacheEntry {
        public Bitmap bitmap = null;
        public int size = 0;
    }
}
