/*
 * Keeps parsed lyrics as serialized files in one directory, one file per lyrics key, so they need
 * not be fetched again. save writes a LyricsData on a background thread and loadCached reads it
 * back on another, reporting through CacheCallback. Both build the file name from the key in the
 * same way, so a load finds a saved file only when given the same string that was the key at save
 * time. Reading a file resets its modification time, and clearExpired uses that time to delete
 * files untouched for more than seven days. A load started before a save has finished may find no
 * file.
 */
package com.mi.umi.controlpoint.lyrics;

import android.content.Context;
import android.util.Log;

import com.mi.umi.controlpoint.utils.DensityUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.TreeMap;

public class LyricsCache {

    private static final String tag = LyricsCache.class.getSimpleName();

    /**
     * The constructor neither creates nor checks this directory; if it is missing, the file
     * streams throw an IOException, which is caught and printed.
     */
    private String cacheDir = null;

    public LyricsCache(String dir) {
        cacheDir = dir;
    }

    // Clear expired cache lyrics files
    // default expiration time is 7 days
    // time will be changed when call loadCached function
    public static void clearExpired(Context ctx, final String dir) {
        // The scan runs on its own thread, so the caller never waits on file I/O.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File cacheDirFile = new File(dir);
                if (cacheDirFile.exists() && cacheDirFile.isDirectory()) {
                    File[] files = cacheDirFile.listFiles();
                    // listFiles returns null when the directory cannot be listed, so that case
                    // does nothing, like an empty directory; subdirectories are skipped.
                    if(files != null && files.length > 0){
                        for (File file : files){
                            if(file.isFile()){
                                long time = file.lastModified();
                                // The limit works out to 7*24*3600*1000 = 604,800,000 ms, which
                                // still fits in an int, so the multiplication does not overflow.
                                if(System.currentTimeMillis() - time > 7*24*3600*1000){	//expiration time(7 days)
                                    file.delete();
                                }
                            }
                        }
                    }
                }
            }
        }).start();
    }

    public interface CacheCallback {
        void onResult(LyricsData lyrics);
    }

    public void loadCached(final String url, final CacheCallback callback) {
        // An empty key gets its null result at once on the calling thread; every other result
        // arrives on the worker thread started below.
        if (url == null || url.equals("")) {
            if (callback != null) callback.onResult(null);
            return;
        }
        new Thread() {
            @Override
            public void run() {
                LyricsData lyrics = null;

                if (url != null && !url.equals("")) {
                    // Same naming rule as save, so a file written for lyrics.key is found when url
                    // equals that key.
                    String fileName = cacheDir + "/" + DensityUtils.signature(url) + ".mslrc";
                    File file = new File(fileName);
                    if (file != null && file.exists() && file.isFile()) {
                        ObjectInputStream oin = null;
                        FileInputStream fin = null;
                        try {
                            fin = new FileInputStream(file);
                            oin = new ObjectInputStream(fin) {
                                // The cache sits on shared storage, so only the classes that save
                                // writes are read back; any other class ends the read before an
                                // object of it is built.
                                @Override
                                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                                    String name = desc.getName();
                                    // Any new class reachable from LyricsData must be added to
                                    // this list, or every cached file that holds it is rejected
                                    // and loads as null.
                                    if (!name.equals(LyricsData.class.getName()) && !name.equals(LyricLine.class.getName())
                                            && !name.equals(TimeComparator.class.getName()) && !name.equals(TreeMap.class.getName())
                                            && !name.equals(Long.class.getName()) && !name.equals(Number.class.getName())) {
                                        throw new InvalidClassException(name, "not lyrics");
                                    }
                                    return super.resolveClass(desc);
                                }
                            };
                            if (oin != null) {
                                lyrics = (LyricsData) oin.readObject();
                            }
                            if (lyrics != null) {
                            	file.setLastModified(System.currentTimeMillis());
                                Log.i(tag, "Lyrics=======================Load Lyrics form cached file!");
                            }
                        } catch (IOException e) {
                            // A rejected class arrives here as InvalidClassException, which is a
                            // kind of IOException; every failure leaves lyrics null for the
                            // callback.
                            e.printStackTrace();
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        } finally {
                            // Closing the object stream also closes the file stream beneath it;
                            // fin is closed on its own only when building oin failed.
                            if (oin != null) {
                                try {
                                    oin.close();
                                } catch (IOException e) {
                                    // do nothing
                                }
                            } else if (fin != null) {
                                try {
                                    fin.close();
                                } catch (IOException e) {
                                    // do nothing
                                }
                            }
                        }
                    }
                }
                if (callback != null) callback.onResult(lyrics);
            }
        }.start();
    }

    public void save(final LyricsData lyrics) {
        // Lyrics without a key cannot be given a file name, so they are dropped before any thread
        // starts.
        if (lyrics == null || lyrics.key == null || lyrics.key.equals("")) return;
        new Thread() {
            @Override
            public void run() {
                if (lyrics != null && lyrics.key != null && !lyrics.key.equals("")) {
                    String fileName = cacheDir + "/" + DensityUtils.signature(lyrics.key) + ".mslrc";
                    File file = new File(fileName);
                    // An existing file is never overwritten, so a key keeps its first saved lyrics
                    // until that file expires or is deleted.
                    if (file != null && (!file.exists() || !file.isFile())) {
                        ObjectOutputStream oos = null;
                        try {
                            oos = new ObjectOutputStream(new FileOutputStream(file));
                            if (oos != null) {
                                oos.writeObject(lyrics);
                                // Stamping the current time marks the file as fresh for
                                // clearExpired.
                                file.setLastModified(System.currentTimeMillis());
                                Log.i(tag, "Lyrics=======================Save Lyrics to cached file!" + "  success");
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (oos != null) {
                                try {
                                    oos.close();
                                } catch (IOException e) {
                                    // do nothing
                                }
                            }
                        }
                    }
                }
            }
        }.start();
    }
}
