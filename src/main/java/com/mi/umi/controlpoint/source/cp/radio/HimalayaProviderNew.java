package com.mi.umi.controlpoint.source.cp.radio;

import android.content.Context;

import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.AlbumOrRadio;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.AudioCategory;
import com.mi.umi.controlpoint.data.BaseItem;
import com.mi.umi.controlpoint.data.ContainerItem;
import com.mi.umi.controlpoint.data.aidl.AudioList;
import com.mi.umi.controlpoint.source.cp.ProviderBase.ResultCallback;
import com.mi.umi.controlpoint.source.cp.RadioProvider;
import com.mi.umi.controlpoint.utils.DensityUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Radio provider for the api.ximalaya.com open API (source 1211, the one SourceUtils.himalayaId
 * selects). Categories hold tags (which may nest), tags hold albums and live radios. An album is a
 * paged, sortable track list; a live radio is the day's schedule on one stream. Every request
 * carries the app key and the device id. Callers count pages from 0, the API from 1, and every
 * list answer carries the number of all matches in "total_count".
 */
public class HimalayaProviderNew implements RadioProvider {
    private static final String TAG = HimalayaProviderNew.class.getSimpleName();
    private static final String API = "http://api.ximalaya.com";

    private Context context = null;

    public HimalayaProviderNew(Context context) {
        this.context = context;
    }

    /** AudioListBase asks for offline pages through a provider made without a context: no device id then. */
    private static String url(Context context, String format, Object... args) {
        return API + String.format(format, args) + "&app_key=YOUR_APP_KEY&client_os_type=2&device_id=" + RadioRequest.encode(context == null ? null : DensityUtils.getDeviceId(context));
    }

    private static void get(long requestId, String url, String listKey, RadioRequest.Mapper mapper, ResultCallback callback) {
        RadioRequest.get(requestId, url, listKey, "total_count", mapper, callback);
    }

    /** Categories (parentId null) and tags; a tag with children opens the paged fetchPrograms list. */
    private static RadioRequest.Mapper categoryMapper(final String parentId) {
        return new RadioRequest.Mapper() {
            @Override
            public BaseItem map(HashMap<String, Object> entity, HashMap<String, Object> root) {
                AudioCategory category = new AudioCategory();
                category.path = parentId == null ? String.valueOf((Long) entity.get("id")) : (String) entity.get("tag_name");
                category.title = parentId == null ? (String) entity.get("category_name") : category.path;
                category.name = parentId;
                category.coverUrl = (String) entity.get("cover_url_small");
                category.count = R.drawable.list_cover_ximalaya;
                Long children = (Long) entity.get("children");
                category.expanded = parentId == null || (children != null && children > 0);
                category.kind = 1211;
                category.sortOrder = 1211;
                return category;
            }
        };
    }

    /** Albums and live radios ("kind" "radio", a stream). */
    private static final RadioRequest.Mapper ALBUM = new RadioRequest.Mapper() {
        @Override
        public BaseItem map(HashMap<String, Object> entity, HashMap<String, Object> root) {
            AlbumOrRadio album = new AlbumOrRadio();
            album.path = String.valueOf((Long) entity.get("id"));
            album.title = (String) entity.get("album_title");
            album.subtitle2 = (String) entity.get("nickname");
            album.artist = (String) entity.get("album_intro");
            album.description = (String) entity.get("album_tags");
            if (entity.get("cover_url_small") != null) album.genres.add((String) entity.get("cover_url_small"));
            if (entity.get("cover_url_large") != null) album.genres.add((String) entity.get("cover_url_large"));
            Long tracks = (Long) entity.get("include_track_count");
            Long plays = (Long) entity.get("play_count");
            album.createTime = tracks != null ? tracks : 0;
            album.updateTime = plays != null ? plays : 0;
            album.type = (String) entity.get("kind");
            album.isRadio = true;
            album.isStream = "radio".equals(album.type);
            album.kind = 1211;
            album.sortOrder = 1211;
            return album;
        }
    };

    /** Tracks of an album; album id, title and artist come from the caller when given. */
    private static RadioRequest.Mapper trackMapper(final String albumId, final String albumTitle, final String artist) {
        return new RadioRequest.Mapper() {
            @Override
            public BaseItem map(HashMap<String, Object> entity, HashMap<String, Object> root) {
                Audio audio = new Audio();
                audio.path = String.valueOf((Long) entity.get("id"));
                audio.title = (String) entity.get("track_title");
                audio.composer = (String) entity.get("nickname");
                if (audio.composer == null) {
                    audio.composer = artist;
                }
                audio.title3 = albumTitle;
                for (String size : new String[]{"cover_url_small", "cover_url_middle", "cover_url_large"}) {
                    if (entity.get(size) != null) audio.artists.add((String) entity.get(size));
                }
                Long duration = (Long) entity.get("duration");
                audio.duration = duration != null ? duration * 1000 : -1;
                Long created = (Long) entity.get("created_at");
                audio.fileName = created != null ? DensityUtils.formatDate(created) : null;
                audio.url = (String) entity.get("play_url_32");
                HashMap<String, Object> album = (HashMap<String, Object>) entity.get("subordinated_album");
                audio.dbName = albumId != null || album == null ? albumId : String.valueOf(album.get("id"));
                audio.albumArt = albumTitle != null || album == null ? albumTitle : (String) album.get("album_title");
                audio.kind = 1211;
                audio.sortOrder = 1211;
                return audio;
            }
        };
    }

    /** A live radio's schedule: every row plays the radio's stream, so path is the radio id. */
    private static RadioRequest.Mapper scheduleMapper(final String radioId) {
        return new RadioRequest.Mapper() {
            @Override
            public BaseItem map(HashMap<String, Object> entity, HashMap<String, Object> root) {
                Audio audio = new Audio();
                audio.path = radioId;
                audio.id = String.valueOf((Long) entity.get("id"));
                audio.title = (String) entity.get("program_name");
                audio.composer = (String) entity.get("announcer");
                audio.fileName = entity.get("start_time") + "-" + entity.get("end_time");
                audio.url = (String) root.get("play_url");
                audio.dbName = radioId;
                audio.extra = "live";
                audio.kind = 1211;
                audio.sortOrder = 1211;
                return audio;
            }
        };
    }

    private static final RadioRequest.Mapper WORD = new RadioRequest.Mapper() {
        @Override
        public BaseItem map(HashMap<String, Object> entity, HashMap<String, Object> root) {
            ContainerItem word = new ContainerItem();
            word.title = (String) (entity.get("search_word") != null ? entity.get("search_word") : entity.get("keyword"));
            word.name = word.title;
            word.kind = 1211;
            word.sortOrder = 1211;
            return word;
        }
    };

    @Override
    public void fetchRecommend(long requestId, Context context, ResultCallback callback) {
        if (callback != null) callback.onSuccess(requestId, null, null, 0);
    }

    @Override
    public void fetchHot(long requestId, Context context, ResultCallback callback) {
        if (callback != null) callback.onSuccess(requestId, null, null, 0);
    }

    @Override
    public void fetchCategories(long requestId, ResultCallback callback) {
        get(requestId, url(context, "/categories/list?"), "categories", categoryMapper(null), callback);
    }

    /** The tags of a category. */
    @Override
    public void fetchChannels(long requestId, String categoryId, ResultCallback callback) {
        get(requestId, url(context, "/v2/tags/list?category_id=%s", categoryId), "tags", categoryMapper(categoryId), callback);
    }

    /** One page of the child tags of tag in category categoryId. */
    @Override
    public void fetchPrograms(long requestId, String categoryId, String tag, int page, int pageSize, ResultCallback callback) {
        get(requestId, url(context, "/v2/tags/list?category_id=%s&parent=%s&page=%d&count=%d", categoryId, RadioRequest.encode(tag), page + 1, pageSize), "tags", categoryMapper(categoryId), callback);
    }

    /** One page of the albums and radios of a category, narrowed to tag when one is given. */
    @Override
    public void fetchPlaylist(long requestId, String categoryId, String tag, int page, int pageSize, ResultCallback callback) {
        get(requestId, url(context, "/v2/albums/list?category_id=%s&tag_name=%s&calc_dimension=1&page=%d&count=%d", categoryId, RadioRequest.encode(tag), page + 1, pageSize), "albums", ALBUM, callback);
    }

    /** A live radio's schedule for the day in one answer, so callers ask for page 0 only. */
    @Override
    public void fetchAlbums(long requestId, String radioId, int page, int pageSize, ResultCallback callback) {
        get(requestId, url(context, "/live/schedules?radio_id=%s", radioId), "schedules", scheduleMapper(radioId), callback);
    }

    /**
     * One page of an album's tracks: second is the album id, fourth its title, fifth its artist.
     * Only this provider honours the sort order, which is why the pages show their sort button for it.
     */
    @Override
    public void searchPrograms(long requestId, String first, String albumId, String third, String albumTitle, String artist, int page, int pageSize, boolean ascending, ResultCallback callback) {
        get(requestId, url(context, "/albums/browse?album_id=%s&sort=%s&page=%d&count=%d", albumId, ascending ? "asc" : "desc", page + 1, pageSize), "tracks", trackMapper(albumId, albumTitle, artist), callback);
    }

    /** Blocking page of an album's tracks from an absolute offset; third is the album title. */
    @Override
    public AudioList getAudioList(long requestId, String albumId, String second, String third, String fourth, int offset, int limit) {
        return RadioRequest.toAudioList(RadioRequest.getSync(url(context, "/albums/browse?album_id=%s&sort=asc&page=%d&count=%d", albumId, offset / limit + 1, limit), "tracks", "total_count", trackMapper(albumId, third, fourth)), (offset / limit) * limit);
    }

    /** Blocking schedule of a live radio. */
    @Override
    public AudioList getAudioListByPage(String radioId, int page, int pageSize) {
        return RadioRequest.toAudioList(RadioRequest.getSync(url(context, "/live/schedules?radio_id=%s", radioId), "schedules", "total_count", scheduleMapper(radioId)), 0);
    }

    /**
     * Blocking probe of categories, the albums of the first category and the tracks of its first
     * album. Each step adds "method" and "result", plus "code" and "msg" on failure; a step that
     * finds nothing ends the probe.
     */
    @Override
    public ArrayList<HashMap<String, Object>> getResults() {
        ArrayList<HashMap<String, Object>> results = new ArrayList<HashMap<String, Object>>();
        ArrayList<BaseItem> items = RadioRequest.record(results, "GET_CATEGORY_LIST", RadioRequest.getSync(url(context, "/categories/list?"), "categories", "total_count", categoryMapper(null)));
        if (items != null) {
            items = RadioRequest.record(results, "GET_ALBUM_LIST", RadioRequest.getSync(url(context, "/v2/albums/list?category_id=%s&tag_name=&calc_dimension=1&page=1&count=10", items.get(0).path), "albums", "total_count", ALBUM));
        }
        if (items != null) {
            RadioRequest.record(results, "GET_TRACK_LIST", RadioRequest.getSync(url(context, "/albums/browse?album_id=%s&sort=asc&page=1&count=10", items.get(0).path), "tracks", "total_count", trackMapper(null, null, null)));
        }
        return results;
    }

    /** Wraps the hits of one search in a single group, or reports null when there are none. */
    private static void search(final long requestId, final Context context, String kind, final String keyword, int page, int pageSize,
                               String listKey, RadioRequest.Mapper mapper, final int kindRes, final String parentName, final ResultCallback callback) {
        get(requestId, url(context, "/search/%s?q=%s&page=%d&count=%d", kind, RadioRequest.encode(keyword), page + 1, pageSize), listKey, mapper, new ResultCallback() {
            @Override
            public void onFailure(long requestId, int code, String message) {
                if (callback != null) callback.onFailure(requestId, code, message);
            }

            @Override
            public void onSuccess(long requestId, BaseItem parent, ArrayList<? extends BaseItem> items, long total) {
                ArrayList<ContainerItem> containers = null;
                if (items != null) {
                    ContainerItem result = new ContainerItem();
                    result.title = context.getString(R.string.himalaya_radio) + "(" + context.getString(kindRes) + ")";
                    result.name = keyword;
                    result.kind = 1211;
                    result.sortOrder = 1211;
                    result.parentName = parentName;
                    result.expanded = !"program".equals(parentName);
                    result.selected.addAll(items);
                    containers = new ArrayList<ContainerItem>();
                    containers.add(result);
                }
                if (callback != null) callback.onSuccess(requestId, null, containers, total);
            }
        });
    }

    public static void searchAlbums(long requestId, Context context, String keyword, int page, int pageSize, ResultCallback callback) {
        search(requestId, context, "albums", keyword, page, pageSize, "albums", ALBUM, R.string.aod_channel, "channel", callback);
    }

    public static void searchRadios(long requestId, Context context, String keyword, int page, int pageSize, ResultCallback callback) {
        search(requestId, context, "radios", keyword, page, pageSize, "radios", ALBUM, R.string.live_radio, "live", callback);
    }

    public static void searchTracks(long requestId, Context context, String keyword, int page, int pageSize, ResultCallback callback) {
        search(requestId, context, "tracks", keyword, page, pageSize, "tracks", trackMapper(null, null, null), R.string.aod_program, "program", callback);
    }

    /** The limit most searched words, each a ContainerItem titled with the word. */
    public static void getHotWords(long requestId, Context context, int limit, ResultCallback callback) {
        get(requestId, url(context, "/search/hot_words?top=%d", limit), "hot_words", WORD, callback);
    }

    /** Words that complete prefix, for the search box as the user types. */
    public static void getSuggestWords(long requestId, Context context, String prefix, ResultCallback callback) {
        get(requestId, url(context, "/search/suggest_words?q=%s", RadioRequest.encode(prefix)), "keywords", WORD, callback);
    }
}
