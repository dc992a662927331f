/*
 * Reads the device's media provider (audio rows, artists, albums and audio files grouped by
 * folder) and turns the rows into the app's Audio, Artist, AlbumOrRadio and Folder items. The list
 * loaders each run on a new thread and report through ResultCallback, while the per-folder,
 * per-artist and per-album audio queries run on the caller's thread and return their list
 * directly. Every query goes through the one ContentResolver that the singleton takes from the
 * context given to initInstance, so initInstance must run before getInstance. The two static
 * resolve methods then rewrite audio file paths into download URLs and attach cover URLs, either
 * from a local cover cache or, on a background thread, from online providers, which update two
 * views when a cover is found.
 */
package com.mi.umi.controlpoint.source.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.mi.umi.controlpoint.AppConfig;
import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.artistmusic.AudioListPage;
import com.mi.umi.controlpoint.artistmusic.PhoneStorageTab;
import com.mi.umi.controlpoint.data.AlbumOrRadio;
import com.mi.umi.controlpoint.data.Artist;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.BaseItem;
import com.mi.umi.controlpoint.data.Folder;
import com.mi.umi.controlpoint.data.SoundContext;
import com.mi.umi.controlpoint.db.DatabaseManager;
import com.mi.umi.controlpoint.source.cp.ProviderBase;
import com.mi.umi.controlpoint.source.cp.ProviderRegistry;
import com.mi.umi.controlpoint.utils.AlbumArtLoader;
import com.mi.umi.controlpoint.utils.PinyinUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class LocalMediaStore {

    private static final String	TAG								= LocalMediaStore.class.getSimpleName();

    /**
     * Set once by initInstance and never reset, so the first context passed in is the one every
     * later query uses.
     */
    private static LocalMediaStore	instance						= null;

    // /////////////////////////////////////////////////////////////////
    // /////////////// Music Start ////////////////
    // /////////////////////////////////////////////////////////////////
    // audio database
    private static final Uri externalAudioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private static final Uri internalAudioUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;

    public static String titleKeyColumn = MediaStore.Audio.Media.TITLE_KEY;
    public static String idColumn = MediaStore.Audio.Media._ID;
    public static String titleColumn = MediaStore.Audio.Media.TITLE;
    public static String displayNameColumn = MediaStore.Audio.Media.DISPLAY_NAME;
    public static String albumColumn = MediaStore.Audio.Media.ALBUM;
    public static String audioAlbumIdColumn = MediaStore.Audio.Media.ALBUM_ID;
    public static String trackColumn = MediaStore.Audio.Media.TRACK;
    public static String artistColumn = MediaStore.Audio.Media.ARTIST;
    public static String artistIdColumn = MediaStore.Audio.Media.ARTIST_ID;
    public static String dataColumn = MediaStore.Audio.Media.DATA;
    public static String folderColumn = "folder";
    public static String imageColumn = "image";
    public static String folderNameColumn = "folder_name";
    public static String folderMemberColumn = "folder_member";
    public static String composerColumn = MediaStore.Audio.Media.COMPOSER;
    public static String composerMemberColumn = MediaStore.Audio.Media.COMPOSER + "r_member";
    public static String durationColumn = MediaStore.Audio.Media.DURATION;
    public static String sizeColumn = MediaStore.Audio.Media.SIZE;
    public static String yearColumn = MediaStore.Audio.Media.YEAR;
    public static String mimeTypeColumn = MediaStore.Audio.Media.MIME_TYPE;
    public static String yearMemberColumn = MediaStore.Audio.Media.YEAR + "_member";
    public static String dateAddedColumn = "date_added";

    /**
     * readAudio looks up each of these columns with getColumnIndexOrThrow, so removing any of them
     * makes every audio query that goes through readAudio throw IllegalArgumentException.
     */
    private static final String[] audioProjection = { idColumn, titleColumn, displayNameColumn, audioAlbumIdColumn,
            artistColumn, dataColumn, mimeTypeColumn };

    // /////////////////////////////////////////////////////////////////
    // /////////////// Folder Start ////////////////
    // /////////////////////////////////////////////////////////////////
    // folder database
    private static final String[] specialChars = { "/", "'", "[", "]", "%", "&", "_", "(", ")" };

    private static final Uri externalFilesUri = MediaStore.Files.getContentUri("external");
    private static final Uri internalFilesUri = MediaStore.Files.getContentUri("internal");

    public static String fileTitleColumn = MediaStore.Files.FileColumns.TITLE;

    public static String folderIdColumn = MediaStore.Files.FileColumns._ID;
    public static String folderTitleColumn = MediaStore.Files.FileColumns.TITLE;
    public static String folderDataColumn = MediaStore.Files.FileColumns.DATA;
    public static String parentColumn = MediaStore.Files.FileColumns.PARENT;
    public static String folderDisplayNameColumn = MediaStore.Files.FileColumns.DISPLAY_NAME;
    public static String folderMimeTypeColumn = MediaStore.Files.FileColumns.MIME_TYPE;
    public static String mediaTypeColumn = MediaStore.Files.FileColumns.MEDIA_TYPE;
    public static String audioCountColumn = "num_of_audios";

    /**
     * Used with folderWhereClause, which appends a GROUP BY on the parent column, so each result
     * row stands for one parent folder and count(parent) gives how many audio rows fell into that
     * group; the data column then holds the path of one file from the group.
     */
    private static final String[] folderProjection = { folderDataColumn, parentColumn,
            "count(" + parentColumn + ") as " + audioCountColumn };

    /**
     * The files table gives no artist or album id here, which is why queryFolderAudios runs a
     * second query on the audio table for each row.
     */
    private static final String[] folderAudioProjection = { folderIdColumn, folderTitleColumn, folderDisplayNameColumn,
            folderDataColumn, folderMimeTypeColumn };

    // /////////////////////////////////////////////////////////////////
    // /////////////// Artist Start ////////////////
    // /////////////////////////////////////////////////////////////////
    // artist database
    private static final Uri externalArtistsUri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
    private static final Uri internalArtistsUri = MediaStore.Audio.Artists.INTERNAL_CONTENT_URI;

    public static String artistKeyColumn = MediaStore.Audio.Artists.ARTIST_KEY;
    public static String artistRowIdColumn = MediaStore.Audio.Artists._ID;
    public static String artistNameColumn = MediaStore.Audio.Artists.ARTIST;
    public static String trackCountColumn = MediaStore.Audio.Artists.NUMBER_OF_TRACKS;

    private static final String[] artistProjection = { artistRowIdColumn, artistNameColumn, trackCountColumn };

    // /////////////////////////////////////////////////////////////////
    // /////////////// Album Start ////////////////
    // /////////////////////////////////////////////////////////////////
    // album database
    private static final Uri externalAlbumsUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
    private static final Uri internalAlbumsUri = MediaStore.Audio.Albums.INTERNAL_CONTENT_URI;

    public static String albumKeyColumn = MediaStore.Audio.Albums.ALBUM_KEY;
    public static String albumRowIdColumn = MediaStore.Audio.Albums._ID;
    public static String albumNameColumn = MediaStore.Audio.Albums.ALBUM;
    public static String albumArtColumn = MediaStore.Audio.Albums.ALBUM_ART;
    public static String albumIdOfAlbumColumn = MediaStore.Audio.Media.ALBUM_ID;
    public static String albumArtistColumn = MediaStore.Audio.Albums.ARTIST;
    public static String songCountColumn = MediaStore.Audio.Albums.NUMBER_OF_SONGS;

    /**
     * loadAlbums reads all five columns by name, so each must stay in this projection.
     */
    private static final String[] albumProjection = { albumRowIdColumn, albumNameColumn, albumArtColumn, albumArtistColumn,
            songCountColumn };

    private Context						context				= null;

    /**
     * Stays null when the constructor got a null context; every query method checks it and then
     * yields a null list instead of querying.
     */
    private ContentResolver				resolver			= null;

    /**
     * Implemented by callers of the asynchronous loaders; onResult is invoked on the loader's
     * background thread, not the caller's.
     */
    public interface ResultCallback {

        /**
         * The loaders in this class always pass null as parent; items is null when there was no
         * resolver or the query returned no cursor, and totalCount is the full number of matching
         * rows, not the size of the returned page.
         */
        void onResult(BaseItem parent, ArrayList<? extends BaseItem> items, long totalCount);
    }

    /**
     * Creates the singleton only on the first call; later calls return the existing instance and
     * ignore the context argument.
     */
    public static LocalMediaStore initInstance(Context context) {
        if (instance == null) {
            instance = new LocalMediaStore(context);
        }
        return instance;
    }

    /**
     * Throws a RuntimeException instead of returning null so that a missing initInstance call
     * shows up at the first use.
     */
    public static LocalMediaStore getInstance() {
        if (instance == null)
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        return instance;
    }

    private LocalMediaStore(Context context){
        this.context = context;
        if(this.context != null) {
            resolver = this.context.getContentResolver();
        }
    }

    /**
     * Pages through all external audio rows sorted by title key; start is the zero-based row to
     * begin at and count the page size, so with 25 rows, start 20 and count 10 the loop reads rows
     * 20 to 24 and reports five items with totalCount 25.
     */
    public void loadAudios(final int start, final int count, final ResultCallback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                long totalCount = 0;
                ArrayList<Audio> audios = null;
                if (resolver != null) {
                    Cursor cursor = resolver.query(externalAudioUri, audioProjection, null, null, titleKeyColumn);
                    if (cursor != null) {
                        // If start is at or beyond the row count the cursor ends up after the last
                        // row, so the loop adds nothing and an empty list is reported.
                        cursor.moveToPosition(start);
                        totalCount = cursor.getCount();
                        audios = new ArrayList<Audio>();
                        for (int i = 0; !cursor.isAfterLast() && i < count; ++i) {
                            audios.add(readAudio(cursor));
                            cursor.moveToNext();
                        }
                        cursor.close();
                    }
                }
                if (callback != null)
                    callback.onResult(null, audios, totalCount);
            }
        }).start();
    }

    /**
     * Same paging as loadAudios, but only rows whose title, artist or display name contains the
     * keyword, matched case by the provider's LIKE rules; a null keyword reports a null list.
     */
    public void searchAudios(final String keyword, final int start, final int count, final ResultCallback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                long totalCount = 0;
                ArrayList<Audio> audios = null;
                if (resolver != null && keyword != null) {
                    try {
                        // Each of the three LIKE terms declares backslash as its escape character
                        // so that the escaped keyword below matches literally.
                        String where = titleColumn + " LIKE ? ESCAPE '\\' OR " + artistColumn + " LIKE ? ESCAPE '\\' OR " + displayNameColumn + " LIKE ? ESCAPE '\\'";
                        // Backslash is escaped first so that the backslashes added for % and _ are
                        // not doubled again; the keyword 50%_off becomes %%50\%\_off%% and only
                        // matches those characters literally, while the leading and trailing %%
                        // act as ordinary wildcards.
                        String search = "%%" + keyword.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%%";
                        Cursor cursor = resolver.query(externalAudioUri, audioProjection, where, new String[] { search, search, search },
                                titleKeyColumn);
                        if (cursor != null) {
                            cursor.moveToPosition(start);
                            totalCount = cursor.getCount();
                            audios = new ArrayList<Audio>();
                            for (int i = 0; !cursor.isAfterLast() && i < count; ++i) {
                                audios.add(readAudio(cursor));
                                cursor.moveToNext();
                            }
                            cursor.close();
                        }
                    } catch (Exception ex) {
                        ex.getStackTrace();
                    }
                }
                if (callback != null)
                    callback.onResult(null, audios, totalCount);
            }
        }).start();
    }

    /**
     * Lists one Folder per parent directory that holds audio files, sorted by the Pinyin initial
     * of the folder name, and reports them all at once; totalCount is the number of groups the
     * cursor returned.
     */
    public void loadFolders(final ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long totalCount = 0;
                ArrayList<Folder> folders = null;
                try {
                    if (resolver != null) {
                        // folderWhereClause carries the grouping inside the selection text, so no
                        // separate group argument is needed here.
                        Cursor cursor = resolver.query(externalFilesUri, folderProjection, folderWhereClause, null, null);
                        if (cursor != null) {
                            cursor.moveToLast();
                            cursor.moveToFirst();
                            totalCount = cursor.getCount();
                            folders = new ArrayList<Folder>();
                            int pathIndex = cursor.getColumnIndexOrThrow(folderDataColumn);
                            int folderIndex = cursor.getColumnIndexOrThrow(parentColumn);
                            // getColumnIndexOrThrow throws IllegalArgumentException when the
                            // aliased count column is absent, in which case every folder gets a
                            // child count of zero.
                            int countIndex = -1;
                            boolean hasCountColumn = false;
                            try {
                                countIndex = cursor.getColumnIndexOrThrow(audioCountColumn);
                                hasCountColumn = true;
                            } catch (Exception ex) {
                                countIndex = -1;
                            }
                            while (!cursor.isAfterLast()) {
                                Folder folder = new Folder();
                                // Stores the parent column value, which queryFolderAudios later
                                // matches against the parent column to list this folder's files.
                                folder.dbId = cursor.getLong(folderIndex);
                                String path = cursor.getString(pathIndex);
                                if (hasCountColumn) {
                                    folder.childCount = cursor.getInt(countIndex);
                                } else {
                                    folder.childCount = 0;
                                }
                                // Path, location, title and typeCode are filled only when the
                                // sample file still exists as a regular file; otherwise the folder
                                // is added with just dbId, childCount and sortOrder.
                                if (path != null && !path.isEmpty()) {
                                    File file = new File(path);
                                    if (file.exists() && file.isFile()) {
                                        File parentFile = file.getParentFile();
                                        try {
                                            folder.location = parentFile.getCanonicalPath();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }

                                        // For a sample path /sdcard/Music/song.mp3 this gives path
                                        // /sdcard/Music and, on the next steps, title Music and a
                                        // typeCode from the letter M.
                                        folder.path = path.substring(0, path.lastIndexOf(File.separator));
                                        if (folder.path != null && !folder.path.isEmpty()) {
                                            folder.title = folder.path.substring(folder.path.lastIndexOf(File.separator) + 1);
                                            if (folder.title != null && folder.title.length() > 0) {
                                                // typeCode is the only sort key used below, so
                                                // folders sharing a first initial keep no defined
                                                // order among themselves.
                                                folder.typeCode = PinyinUtil.toPinyinInitial(folder.title.charAt(0));
                                            }
                                        }
                                    }
                                }
                                folder.sortOrder = 1000;
                                folders.add(folder);
                                cursor.moveToNext();
                            }
                            cursor.close();

                            // Sorting runs only after the cursor is closed and the whole list is
                            // built, so the callback always receives the sorted list when no
                            // exception occurred.
                            Collections.sort(folders, new Comparator<Object>() {

                                @Override
                                public int compare(Object lhs, Object rhs) {
                                    return compareFolders((Folder) lhs, (Folder) rhs);
                                }

                                // Orders folders by ascending typeCode through plain subtraction
                                // of the two values.
                                public int compareFolders(Folder lhs, Folder rhs) {
                                    return lhs.typeCode - rhs.typeCode;
                                }
                            });
                        }
                    }
                } catch (Exception ex) {
                    // report whatever has been collected so far
                }
                if (callback != null)
                    callback.onResult(null, folders, totalCount);
            }
        }).start();
    }

    /**
     * Returns one page of audio files whose parent is folderId, read from the files table and
     * completed with artist and album id from the audio table; returns null when there is no
     * resolver, start is negative or count is not positive.
     */
    public ArrayList<Audio> queryFolderAudios(int start, int count, long folderId) {
        ArrayList<Audio> audios = null;
        if (resolver != null) {
            if (start >= 0 && count > 0) {
                // The folder id is appended as a number, so the resulting selection reads
                // parent=<id> AND media_type = 2.
                StringBuilder where = new StringBuilder();
                where.append(parentColumn);
                where.append("=");
                where.append(folderId);
                where.append(" AND ");
                where.append(mediaTypeColumn);
                where.append(" = 2");
                Cursor cursor = resolver.query(externalFilesUri, folderAudioProjection, where.toString(), null, titleKeyColumn);
                if (cursor != null) {
                    cursor.moveToPosition(start);
                    audios = new ArrayList<Audio>();
                    int indexId = cursor.getColumnIndexOrThrow(folderIdColumn);
                    int indexTitle = cursor.getColumnIndexOrThrow(folderTitleColumn);
                    int indexDisplayName = cursor.getColumnIndexOrThrow(folderDisplayNameColumn);
                    int indexData = cursor.getColumnIndexOrThrow(folderDataColumn);
                    int indexMimeType = cursor.getColumnIndexOrThrow(folderMimeTypeColumn);

                    for (int i = 0; !cursor.isAfterLast() && i < count; ++i) {
                        Audio audio = new Audio();
                        Long id = cursor.getLong(indexId);
                        if (id != null){
                            audio.dbId = id;

                            // Looks up the same row id in the audio table, one query per returned
                            // file, to fetch the artist and album id that the files projection
                            // lacks; when no audio row matches, composer and duration are left
                            // unset.
                            Cursor artistCursor = resolver.query(externalAudioUri, new String[] { artistColumn, audioAlbumIdColumn }, idColumn + "=" + audio.dbId, null, null);
                            if (artistCursor != null) {
                                artistCursor.moveToPosition(0);
                                if (artistCursor.getCount() > 0) {
                                    audio.composer = artistCursor.getString(artistCursor.getColumnIndexOrThrow(artistColumn));
                                    // As in readAudio, the album id is stored in duration, which
                                    // resolveMediaUrls later passes on as the album id for the
                                    // cover URL.
                                    audio.duration = artistCursor.getLong(artistCursor.getColumnIndexOrThrow(audioAlbumIdColumn));
                                }
                                artistCursor.close();
                            }
                        }

                        String title = cursor.getString(indexTitle);
                        if (title != null)
                            audio.title = title;
                        // A null or empty title falls back to the display name, matching the rule
                        // in readAudio.
                        if (audio.title == null || audio.title.equals("")) {
                            String display = cursor.getString(indexDisplayName);
                            if (display != null)
                                audio.title = display;
                        }
                        String data = cursor.getString(indexData);
                        if (data != null)
                            audio.url = data;
                        String mime = cursor.getString(indexMimeType);
                        // The mime type is kept in publisher, the same field readAudio uses for
                        // it.
                        if (mime != null)
                            audio.publisher = mime;
                        audio.sortOrder = 1000;
                        audios.add(audio);
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
            }
        }
        return audios;
    }

    /**
     * Pages through artists sorted by artist key with the same start and count rules as
     * loadAudios; each Artist gets its row id, name and number of tracks.
     */
    public void loadArtists(final int start, final int count, final ResultCallback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                long totalCount = 0;
                ArrayList<Artist> artists = null;
                if (resolver != null) {
                    // The artist row id read here is what queryArtistAudios expects as artistId.
                    Cursor cursor = resolver.query(externalArtistsUri, artistProjection, null, null, artistKeyColumn);
                    if (cursor != null) {
                        cursor.moveToPosition(start);
                        totalCount = cursor.getCount();
                        artists = new ArrayList<Artist>();
                        for (int i = 0; !cursor.isAfterLast() && i < count; ++i) {
                            Artist artist = new Artist();
                            Long id = cursor.getLong(cursor.getColumnIndexOrThrow(artistRowIdColumn));
                            if (id != null)
                                artist.dbId = id;
                            String name = cursor.getString(cursor.getColumnIndexOrThrow(artistNameColumn));
                            if (name != null)
                                artist.title = name;
                            artist.trackCount = cursor.getInt(cursor.getColumnIndexOrThrow(trackCountColumn));
                            artist.sortOrder = 1000;
                            artists.add(artist);
                            cursor.moveToNext();
                        }
                        cursor.close();
                    }
                }
                if (callback != null)
                    callback.onResult(null, artists, totalCount);
            }
        }).start();
    }

    /**
     * Returns one page of audio rows whose artist id equals artistId, with the paging and null
     * rules of queryAudiosWhere.
     */
    public ArrayList<Audio> queryArtistAudios(int start, int count, long artistId) {
        return queryAudiosWhere(start, count, artistIdColumn + "=" + artistId);
    }

    /**
     * Pages through albums sorted by album key with the same start and count rules as loadAudios,
     * building one AlbumOrRadio per row.
     */
    public void loadAlbums(final int start, final int count, final ResultCallback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                long totalCount = 0;
                ArrayList<AlbumOrRadio> albums = null;
                if (resolver != null) {
                    Cursor cursor = resolver.query(externalAlbumsUri, albumProjection, null, null, albumKeyColumn);
                    if (cursor != null) {
                        cursor.moveToPosition(start);
                        totalCount = cursor.getCount();
                        albums = new ArrayList<AlbumOrRadio>();
                        for (int i = 0; !cursor.isAfterLast() && i < count; ++i) {
                            AlbumOrRadio album = new AlbumOrRadio();
                            Long id = cursor.getLong(cursor.getColumnIndexOrThrow(albumRowIdColumn));
                            if (id != null)
                                album.dbId = id;
                            String name = cursor.getString(cursor.getColumnIndexOrThrow(albumNameColumn));
                            if (name != null)
                                album.title = name;
                            String albumArt = cursor.getString(cursor.getColumnIndexOrThrow(albumArtColumn));
                            if (albumArt != null)
                                album.genres.add(ContentResolver.SCHEME_FILE + "://" + albumArt);
                            String artistName = cursor.getString(cursor.getColumnIndexOrThrow(albumArtistColumn));
                            if (artistName != null)
                                album.artist = artistName;
                            // The album's number of songs is kept in createTime.
                            album.createTime = cursor.getInt(cursor.getColumnIndexOrThrow(songCountColumn));
                            album.sortOrder = 1000;
                            albums.add(album);
                            cursor.moveToNext();
                        }
                        cursor.close();
                    }
                }
                if (callback != null)
                    callback.onResult(null, albums, totalCount);
            }
        }).start();
    }

    /**
     * Returns one page of audio rows whose album id equals albumId; albumId is the album row id
     * that loadAlbums stores in dbId.
     */
    public ArrayList<Audio> queryAlbumAudios(int start, int count, long albumId) {
        return queryAudiosWhere(start, count, audioAlbumIdColumn + "=" + albumId);
    }

    /**
     * Shared body of the artist and album queries: runs the selection against the audio table
     * sorted by title key and reads up to count rows from position start through readAudio.
     */
    private ArrayList<Audio> queryAudiosWhere(int start, int count, String where) {
        ArrayList<Audio> audios = null;
        if (resolver != null) {
            // Negative start or non-positive count skips the query and returns null, not an empty
            // list.
            if (start >= 0 && count > 0) {
                Cursor cursor = resolver.query(externalAudioUri, audioProjection, where, null, titleKeyColumn);
                if (cursor != null) {
                    cursor.moveToPosition(start);
                    audios = new ArrayList<Audio>();
                    for (int i = 0; !cursor.isAfterLast() && i < count; ++i) {
                        audios.add(readAudio(cursor));
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
            }
        }
        return audios;
    }

    // audio files grouped by their parent folder
    private String folderWhereClause;
    {
        // The content provider wraps the selection in parentheses, so the text closes that opening
        // parenthesis, appends group by ( parent, and the provider's own closing parenthesis
        // completes it; built in an instance initializer, so it is set before the constructor body
        // runs and before any loadFolders call.
        StringBuilder sb = new StringBuilder();
        sb.append(LocalMediaStore.mediaTypeColumn).append(" = ").append(MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO)
                .append(" )  group by ( ").append(LocalMediaStore.parentColumn);
        folderWhereClause = sb.toString();
    }

    /**
     * Builds one Audio from the cursor's current row without moving it; the caller advances the
     * cursor, and the cursor must carry every column of audioProjection.
     */
    private Audio readAudio(Cursor cursor) {
        Audio audio = new Audio();
        Long id = cursor.getLong(cursor.getColumnIndexOrThrow(idColumn));
        if (id != null){
            audio.dbId = id;
        }

        String title = cursor.getString(cursor.getColumnIndexOrThrow(titleColumn));
        if (title != null){
            audio.title = title;
        }

        // A null or empty title is replaced by the display name so that untagged files still show
        // a name.
        if (audio.title == null || audio.title.equals("")) {
            String display = cursor.getString(cursor.getColumnIndexOrThrow(displayNameColumn));
            if (display != null){
                audio.title = display;
            }
        }

        // The album id goes into duration, where resolveMediaUrls and AlbumArtLoader.hasAlbumArt
        // read it as the album id.
        Long albumId = cursor.getLong(cursor.getColumnIndexOrThrow(audioAlbumIdColumn));
        if (albumId != null){
            audio.duration = albumId;
        }

        String artistName = cursor.getString(cursor.getColumnIndexOrThrow(artistColumn));
        if (artistName != null){
            audio.composer = artistName;
        }

        String data = cursor.getString(cursor.getColumnIndexOrThrow(dataColumn));
        if (data != null){
            audio.url = data;
        }

        String mime = cursor.getString(cursor.getColumnIndexOrThrow(mimeTypeColumn));
        if (mime != null){
            audio.publisher = mime;
        }

        audio.sortOrder = 1000;

        return audio;
    }

    /**
     * Prepares each item for remote playback: adds a cover URL from the cover cache or, when the
     * device has album art, a generated cover URL, then rewrites url into a download URL, and
     * finally hands all items to searchMissingCovers for those still without a cover. Every
     * element must be an Audio because each is cast without a check, and items are changed in
     * place, so the list that comes back is the same object. Each call prepends the download
     * prefix again, so an item must pass through only once. The cache pruning cutoff uses a long
     * literal because 30 * 24 * 60 * 60 is 2,592,000 and times 1000 is 2,592,000,000, above the
     * int maximum of 2,147,483,647.
     */
    public static ArrayList<BaseItem> resolveMediaUrls(final Context context, ArrayList<BaseItem> list) {
        if (list != null && list.size() > 0 && context != null) {
            final String coverHost = "x-mi://mdns/" + AppConfig.manufacturer + ".local";
            // The two %d placeholders take the audio row id and then the album id held in
            // duration.
            final String cover = coverHost + "/downloadAudioImage/image?audioLocalId=%d&audioLocalAlbumId=%d&host=" + AppConfig.manufacturer + ".local";
            final String audioHost = "x-mi://mdns/" + AppConfig.manufacturer + ".local";
            final String audio = audioHost + "/download";
            ContentResolver resolver = context.getContentResolver();

            // cover cache
            File sdcardDir = Environment.getExternalStorageDirectory();
            // The cover cache lives in a database file under the external storage directory,
            // opened anew on each call.
            DatabaseManager mDatabaseManager = new DatabaseManager(context, sdcardDir.getAbsolutePath() + "/MiSound_Dir/database");

            // Maps audio id strings to cached cover URLs; all entries are read once here instead
            // of being queried per item.
            HashMap<String, Object> musicCoverMap = mDatabaseManager.getLocalMusicCovers();
            long record_time = System.currentTimeMillis();

            final ArrayList<Audio> audios = new ArrayList<Audio>();
            for (BaseItem item : list) {
                Audio audioItem = (Audio) item;

                String audioId = String.valueOf(audioItem.dbId);
                // A cached entry refreshes its timestamp even when its URL is empty, so that entry
                // also survives the pruning below.
                if (musicCoverMap.containsKey(audioId)) {
                    String url = (String) musicCoverMap.get(audioId);
                    if (url != null && !url.equals("")) {
                        audioItem.artists.add(url);
                    }
                    mDatabaseManager.updateLocalMusicCoverTime(audioItem.dbId, record_time);
                } 

                // Generated covers need both a non-negative row id and a non-negative album id,
                // and are used only when the cache gave no cover.
                if (audioItem.dbId >= 0 && audioItem.duration >= 0) {
                    if (audioItem.artists.size() == 0 && AlbumArtLoader.hasAlbumArt(resolver, audioItem.dbId, audioItem.duration)) {
                        audioItem.artists.add(String.format(cover, audioItem.dbId, audioItem.duration));
                    }
                }
                try {
                    // A path such as /a b.mp3 becomes the download prefix followed by /a b.mp3.
                    audioItem.url = audio + audioItem.url;
                    // URLEncoder turns spaces into +, so the + signs are changed to %20; a literal
                    // + in the path was already encoded as %2B and stays untouched by this
                    // replacement.
                    audioItem.url = URLEncoder.encode(audioItem.url, "utf-8").replaceAll("\\+", "%20");
                    audioItem.url = audioItem.url.replaceAll("%3A", ":").replaceAll("%2F", "/").replaceAll("%3F", "?");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                
                // Collects the items for the background cover search, which reads and updates
                // these same objects.
                audios.add(audioItem);
            }

            // delete records older than 30 days
            mDatabaseManager.clearLocalMusicCover(record_time - 30 * 24 * 60 * 60 * 1000l);

            searchMissingCovers(mDatabaseManager, context, audios);
        }
        return list;
    }

    /**
     * Same steps as resolveMediaUrls for a list already typed as Audio, so no cast is needed;
     * items are changed in place and the same list is returned.
     */
    public static ArrayList<Audio> resolveAudioUrls(final Context context, ArrayList<Audio> list) {
        if (list != null && list.size() > 0 && context != null) {
            final String coverHost = "x-mi://mdns/" + AppConfig.manufacturer + ".local";
            final String cover = coverHost + "/downloadAudioImage/image?audioLocalId=%d&audioLocalAlbumId=%d&host=" + AppConfig.manufacturer + ".local";
            final String audioHost = "x-mi://mdns/" + AppConfig.manufacturer + ".local";
            final String audio = audioHost + "/download";
            ContentResolver resolver = context.getContentResolver();

            // cover cache
            File sdcardDir = Environment.getExternalStorageDirectory();
            DatabaseManager mDatabaseManager = new DatabaseManager(context, sdcardDir.getAbsolutePath() + "/MiSound_Dir/database");

            HashMap<String, Object> musicCoverMap = mDatabaseManager.getLocalMusicCovers();
            long record_time = System.currentTimeMillis();
            final ArrayList<Audio> audios = new ArrayList<Audio>();
            // Cache lookup, generated cover and URL rewriting here follow resolveMediaUrls step
            // for step.
            for (Audio audioItem : list) {

                String audioId = String.valueOf(audioItem.dbId);
                if (musicCoverMap.containsKey(audioId)) {
                    String url = (String) musicCoverMap.get(audioId);
                    if (url != null && !url.equals("")) {
                        audioItem.artists.add(url);
                    }
                    mDatabaseManager.updateLocalMusicCoverTime(audioItem.dbId, record_time);
                } 

                if (audioItem.dbId >= 0 && audioItem.duration >= 0) {
                    if (audioItem.artists.size() == 0 && AlbumArtLoader.hasAlbumArt(resolver, audioItem.dbId, audioItem.duration)) {
                        audioItem.artists.add(String.format(cover, audioItem.dbId, audioItem.duration));
                    }
                }
                try {
                    audioItem.url = audio + audioItem.url;
                    audioItem.url = URLEncoder.encode(audioItem.url, "utf-8").replaceAll("\\+", "%20");
                    audioItem.url = audioItem.url.replaceAll("%3A", ":").replaceAll("%2F", "/").replaceAll("%3F", "?");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                
                audios.add(audioItem);
            }

            // delete records older than 30 days
            mDatabaseManager.clearLocalMusicCover(record_time - 30 * 24 * 60 * 60 * 1000l);

            searchMissingCovers(mDatabaseManager, context, audios);
        }
        return list;
    }

    // looks up missing covers at the online providers: 1210 KuWo, 1200 XiaoMi, 1203 XiaMi
    private static void searchMissingCovers(final DatabaseManager manager, final Context context, final ArrayList<Audio> audios) {
        // Starts one background thread that walks the audios in order and, for each one still
        // without a cover, asks up to three online providers by title and artist; a match replaces
        // the cover list, is saved to the cache and is pushed to both views.
        Log.i(TAG, "checkMusicCover=========================start");
        if (audios != null && audios.size() > 0) {
            new Thread(new Runnable() {

                @Override
                public void run() {

                    long record_time = System.currentTimeMillis();

                    // Each audio is checked only while either view reports it is shown; once both
                    // are hidden the remaining audios are skipped, though the loop still runs to
                    // the end.
                    for (Audio audio : audios) {
                        if (audio != null && (PhoneStorageTab.initViews().isShown() || AudioListPage.initViews().isShown())) {
                            // The context must be a MiSoundActivity, because it is cast to one to
                            // reach the SoundContext.
                            SoundContext mSoundContext = ((MiSoundActivity) context).getSoundContext();
                            // Joins title and artist with a space; a null value appears as the
                            // word null in the keyword.
                            String keyword = audio.title + " " + audio.composer;
                            // Each provider is asked only while the audio still has no cover and
                            // the SoundContext knows that product, so a later provider is skipped
                            // only if an earlier callback has already filled artists by the time
                            // its check runs.
                            if (audio.artists.size() == 0 && mSoundContext.isKnownProduct(1210L)) {
                                Log.i(TAG, "checkMusicCover=========================1=KuWoProvider.doSearchMusicSync");
                                ProviderRegistry.loadMusicListAlt(1210, 0, context, keyword, 1, 4,
                                        new ProviderBase.ResultCallback() {

                                            @Override
                                            public void onSuccess(long action, BaseItem parent, ArrayList<? extends BaseItem> items, long total) {
                                                // Takes the first result that is an Audio with at
                                                // least one cover URL, a matching artist and a
                                                // non-empty first URL.
                                                if (items != null && items.size() > 0) {
                                                    for (BaseItem item : items) {
                                                        if (item != null && item instanceof Audio) {
                                                            Audio audio_cover = (Audio) item;
                                                            if (audio_cover.artists != null && audio_cover.artists.size() > 0) {
                                                                // This provider accepts a result whose artist text
                                                                // contains the local artist, while the other two
                                                                // require the artist to be equal.
                                                                if (audio_cover.composer != null && audio_cover.composer.contains(audio.composer)) {
                                                                    String url = audio_cover.artists.get(0);
                                                                    if (url != null && !url.equals("")) {
                                                                        // The whole list is replaced, but only its first URL
                                                                        // is written to the cache.
                                                                        audio.artists.clear();
                                                                        audio.artists.addAll(audio_cover.artists);
                                                                        // record_time is fixed when the thread starts, so
                                                                        // every cover saved during one run carries the same
                                                                        // timestamp.
                                                                        manager.saveLocalMusicCover(audio.dbId, url, record_time);
                                                                        PhoneStorageTab.initViews().onAudioUpdated(audio);
                                                                        AudioListPage.initViews().onAudioChanged(audio);
                                                                        Log.i(TAG, "checkMusicCover=========================1=notifyLocalMusicCoverFound: " + audio.title);
                                                                        // Stops at the first matching result, so the views
                                                                        // are told once per found cover.
                                                                        return;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onFailure(long action, int status, String reason) {
                                            }
                                        });
                            }

                            // The second provider is asked with 0 instead of 1 as the fourth
                            // argument, unlike the first and third.
                            if (audio.artists.size() == 0 && mSoundContext.isKnownProduct(1200L)) {
                                Log.i(TAG, "checkMusicCover=========================2=XiaoMiProvider.doSearchSync");
                                ProviderRegistry.loadMusicListAlt(1200, 0, context, keyword, 0, 4,
                                        new ProviderBase.ResultCallback() {

                                            @Override
                                            public void onSuccess(long action, BaseItem parent, ArrayList<? extends BaseItem> items, long total) {
                                                if (items != null && items.size() > 0) {
                                                    for (BaseItem item : items) {
                                                        if (item != null && item instanceof Audio) {
                                                            Audio audio_cover = (Audio) item;
                                                            if (audio_cover.artists != null && audio_cover.artists.size() > 0) {

                                                                // Requires the result's artist to equal the local
                                                                // artist exactly, so differing case or spacing gives
                                                                // no match.
                                                                if (audio_cover.composer != null && audio_cover.composer.equals(audio.composer)) {
                                                                    String url = audio_cover.artists.get(0);
                                                                    if (url != null && !url.equals("")) {
                                                                        audio.artists.clear();
                                                                        audio.artists.addAll(audio_cover.artists);

                                                                        manager.saveLocalMusicCover(audio.dbId, url, record_time);
                                                                        PhoneStorageTab.initViews().onAudioUpdated(audio);
                                                                        AudioListPage.initViews().onAudioChanged(audio);
                                                                        Log.i(TAG, "checkMusicCover=========================2=notifyLocalMusicCoverFound: " + audio.title);
                                                                        return;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onFailure(long action, int status, String reason) {
                                            }
                                        });
                            }

                            // Last of the three lookups; when none of them fills artists the audio
                            // keeps no cover and is not written to the cache.
                            if (audio.artists.size() == 0 && mSoundContext.isKnownProduct(1203L)) {
                                Log.i(TAG, "checkMusicCover=========================3=XiaMiProvider.doSearchMusicSync");
                                ProviderRegistry.loadMusicListAlt(1203, 0, context, keyword, 1, 4,
                                        new ProviderBase.ResultCallback() {

                                            @Override
                                            public void onSuccess(long action, BaseItem parent, ArrayList<? extends BaseItem> items, long total) {
                                                if (items != null && items.size() > 0) {
                                                    for (BaseItem item : items) {
                                                        if (item != null && item instanceof Audio) {
                                                            Audio audio_cover = (Audio) item;
                                                            if (audio_cover.artists != null && audio_cover.artists.size() > 0) {
                                                                // Same exact artist match and cache and view update
                                                                // as the second provider.
                                                                if (audio_cover.composer != null && audio_cover.composer.equals(audio.composer)) {
                                                                    String url = audio_cover.artists.get(0);
                                                                    if (url != null && !url.equals("")) {
                                                                        audio.artists.clear();
                                                                        audio.artists.addAll(audio_cover.artists);

                                                                        manager.saveLocalMusicCover(audio.dbId, url, record_time);
                                                                        PhoneStorageTab.initViews().onAudioUpdated(audio);
                                                                        AudioListPage.initViews().onAudioChanged(audio);
                                                                        Log.i(TAG, "checkMusicCover=========================3=notifyLocalMusicCoverFound: " + audio.title);
                                                                        return;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onFailure(long action, int status, String reason) {
                                            }
                                        });
                            }

                        }

                    }

                }
            }).start();
        }
    }

}
