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

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Radio provider backed by the api.open.qingting.fm media API. Categories hold attributes (which
 * may nest), attributes hold channels, and a channel is either live (a day's schedule of programs
 * on one stream) or on demand (a paged list of programs). Callers count pages from 0, the API
 * from 1. Every list answer is {"total":n,"data":[...]}.
 */
public class QingTingProvider implements RadioProvider {
    private static final String TAG = QingTingProvider.class.getSimpleName();
    private static final String API = "http://api.open.qingting.fm/v6/media";

    private Context context = null;

    public QingTingProvider(Context context) {
        this.context = context;
    }

    /** Categories (parentId null) and attributes; an attribute with children opens a sub list. */
    private static RadioRequest.Mapper categoryMapper(final String parentId) {
        return new RadioRequest.Mapper() {
            @Override
            public BaseItem map(HashMap<String, Object> entity, HashMap<String, Object> root) {
                AudioCategory category = new AudioCategory();
                category.path = String.valueOf((Long) entity.get("id"));
                category.title = (String) entity.get("name");
                category.name = parentId;
                category.count = R.drawable.list_cover_qingting;
                category.description = (String) entity.get("type");
                // Covers come later through ProviderRegistry.getPlayUrl, which lands in fetchThumbUrl.
                category.coverUrl = "x-mi://cp/category?cp=1204&id=" + category.path + (category.description != null ? "&host=" + category.description : "");
                Long children = (Long) entity.get("children");
                category.expanded = parentId == null || (children != null && children > 0);
                category.kind = 1204;
                category.sortOrder = 1204;
                return category;
            }
        };
    }

    private static final RadioRequest.Mapper CHANNEL = new RadioRequest.Mapper() {
        @Override
        public BaseItem map(HashMap<String, Object> entity, HashMap<String, Object> root) {
            AlbumOrRadio channel = new AlbumOrRadio();
            channel.path = String.valueOf((Long) entity.get("id"));
            channel.title = (String) entity.get("title");
            channel.artist = (String) entity.get("description");
            channel.subtitle2 = (String) entity.get("podcaster");
            HashMap<String, Object> thumbs = (HashMap<String, Object>) entity.get("thumbs");
            if (thumbs != null) {
                if (thumbs.get("small_thumb") != null) channel.genres.add((String) thumbs.get("small_thumb"));
                if (thumbs.get("large_thumb") != null) channel.genres.add((String) thumbs.get("large_thumb"));
            }
            Long programs = (Long) entity.get("program_count");
            channel.createTime = programs != null ? programs : 0;
            channel.type = (String) entity.get("type");
            channel.isRadio = true;
            channel.isStream = "live".equals(channel.type);
            channel.kind = 1204;
            channel.sortOrder = 1204;
            return channel;
        }
    };

    /** A live channel's schedule: every row plays the channel's stream, so path is the channel id. */
    private static RadioRequest.Mapper liveMapper(final String channelId) {
        return new RadioRequest.Mapper() {
            @Override
            public BaseItem map(HashMap<String, Object> entity, HashMap<String, Object> root) {
                Audio audio = new Audio();
                audio.path = channelId;
                audio.id = String.valueOf((Long) entity.get("id"));
                audio.title = (String) entity.get("title");
                audio.composer = (String) entity.get("broadcaster");
                audio.fileName = entity.get("start_time") + "-" + entity.get("end_time");
                audio.url = (String) root.get("url");
                audio.dbName = channelId;
                audio.extra = "live";
                audio.kind = 1204;
                audio.sortOrder = 1204;
                return audio;
            }
        };
    }

    /** On-demand programs; the channel, its title and artist come from the caller when given. */
    private static RadioRequest.Mapper programMapper(final String channelId, final String albumTitle, final String artist) {
        return new RadioRequest.Mapper() {
            @Override
            public BaseItem map(HashMap<String, Object> entity, HashMap<String, Object> root) {
                HashMap<String, Object> channel = (HashMap<String, Object>) entity.get("channel");
                Audio audio = new Audio();
                audio.path = String.valueOf((Long) entity.get("id"));
                audio.title = (String) entity.get("title");
                audio.composer = artist != null || channel == null ? artist : (String) channel.get("podcaster");
                audio.title3 = albumTitle != null || channel == null ? albumTitle : (String) channel.get("title");
                String thumb = (String) entity.get("thumb");
                if (thumb != null) audio.artists.add(thumb);
                Long duration = (Long) entity.get("duration");
                audio.duration = duration != null ? duration * 1000 : -1;
                audio.fileName = (String) entity.get("update_time");
                audio.url = (String) entity.get("url");
                audio.dbName = channelId != null || channel == null ? channelId : String.valueOf((Long) channel.get("id"));
                audio.albumArt = audio.title3;
                audio.kind = 1204;
                audio.sortOrder = 1204;
                return audio;
            }
        };
    }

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
        RadioRequest.get(requestId, API + "/categories", "data", "total", categoryMapper(null), callback);
    }

    /** The attributes of a category. */
    @Override
    public void fetchChannels(long requestId, String categoryId, ResultCallback callback) {
        RadioRequest.get(requestId, API + "/categories/" + categoryId + "/attributes", "data", "total", categoryMapper(categoryId), callback);
    }

    /** One page of the child attributes of attribute path in category categoryId. */
    @Override
    public void fetchPrograms(long requestId, String categoryId, String path, int page, int pageSize, ResultCallback callback) {
        RadioRequest.get(requestId, String.format("%s/categories/%s/attributes?parent=%s&page=%d&pagesize=%d", API, categoryId, path, page + 1, pageSize), "data", "total", categoryMapper(categoryId), callback);
    }

    /** One page of the channels under attribute id, or under the category itself when id is empty. */
    @Override
    public void fetchPlaylist(long requestId, String categoryId, String id, int page, int pageSize, ResultCallback callback) {
        String owner = (id == null || id.equals("")) ? categoryId : id;
        RadioRequest.get(requestId, String.format("%s/categories/%s/channels?page=%d&pagesize=%d", API, owner, page + 1, pageSize), "data", "total", CHANNEL, callback);
    }

    /** A live channel's schedule for the day in one answer, so callers ask for page 0 only. */
    @Override
    public void fetchAlbums(long requestId, String channelId, int page, int pageSize, ResultCallback callback) {
        RadioRequest.get(requestId, API + "/channellives/" + channelId + "/programs", "data", "total", liveMapper(channelId), callback);
    }

    /** Programs of an on-demand channel: second is its id, fourth its title, fifth its artist. */
    @Override
    public void searchPrograms(long requestId, String first, String channelId, String third, String albumTitle, String artist, int page, int pageSize, boolean ascending, ResultCallback callback) {
        RadioRequest.get(requestId, String.format("%s/channelondemands/%s/programs?page=%d&pagesize=%d", API, channelId, page + 1, pageSize), "data", "total", programMapper(channelId, albumTitle, artist), callback);
    }

    /** Blocking page of an on-demand channel from an absolute offset; third is the album title. */
    @Override
    public AudioList getAudioList(long requestId, String channelId, String second, String third, String fourth, int offset, int limit) {
        return RadioRequest.toAudioList(RadioRequest.getSync(String.format("%s/channelondemands/%s/programs?page=%d&pagesize=%d", API, channelId, offset / limit + 1, limit), "data", "total", programMapper(channelId, third, fourth)), offset / limit * limit);
    }

    /** Blocking schedule of a live channel. */
    @Override
    public AudioList getAudioListByPage(String channelId, int page, int pageSize) {
        return RadioRequest.toAudioList(RadioRequest.getSync(API + "/channellives/" + channelId + "/programs", "data", "total", liveMapper(channelId)), 0);
    }

    /**
     * Blocking cover lookup for a category or attribute: the first thumb of its first channel of
     * the given type (any type when null). Null when there is none or the request fails.
     */
    public String fetchThumbUrl(String type, String id) {
        RadioRequest.Reply reply = RadioRequest.getSync(String.format("%s/categories/%s/channels?page=1&pagesize=1%s", API, id, type != null ? "&type=" + RadioRequest.encode(type) : ""), "data", "total", CHANNEL);
        return (reply.items != null && ((AlbumOrRadio) reply.items.get(0)).genres.size() > 0) ? ((AlbumOrRadio) reply.items.get(0)).genres.get(0) : null;
    }

    /**
     * Blocking probe of categories, the on-demand channels of the first category and the programs
     * of the first such channel. Each step adds "method" and "result", plus "code" and "msg" on
     * failure; a step that finds nothing ends the probe.
     */
    @Override
    public ArrayList<HashMap<String, Object>> getResults() {
        ArrayList<HashMap<String, Object>> results = new ArrayList<HashMap<String, Object>>();
        ArrayList<BaseItem> items = RadioRequest.record(results, "GET_CATEGORY_LIST", RadioRequest.getSync(API + "/categories", "data", "total", categoryMapper(null)));
        if (items != null) {
            items = RadioRequest.record(results, "GET_CHANNEL_LIST", RadioRequest.getSync(String.format("%s/categories/%s/channels?page=1&pagesize=10&type=ondemand", API, items.get(0).path), "data", "total", CHANNEL));
        }
        if (items != null) {
            RadioRequest.record(results, "GET_PROGRAM_LIST", RadioRequest.getSync(String.format("%s/channelondemands/%s/programs?page=1&pagesize=10", API, items.get(0).path), "data", "total", programMapper(null, null, null)));
        }
        return results;
    }

    /**
     * Searches channels and programs for keyword. The service answers every hit at once, so no page
     * is sent: search pages show the whole group from the first answer. Hits come back in up to two
     * groups, channels (live and on demand) and programs.
     */
    public static void searchContent(long requestId, final Context context, final String keyword, int offset, int limit, final ResultCallback callback) {
        final RadioRequest.Mapper program = programMapper(null, null, null);
        RadioRequest.get(requestId, API + "/search?k=" + RadioRequest.encode(keyword), "data", "total", new RadioRequest.Mapper() {
            @Override
            public BaseItem map(HashMap<String, Object> entity, HashMap<String, Object> root) {
                return "program".equals(entity.get("type")) ? program.map(entity, root) : CHANNEL.map(entity, root);
            }
        }, new ResultCallback() {
            @Override
            public void onFailure(long requestId, int code, String message) {
                if (callback != null) callback.onFailure(requestId, code, message);
            }

            @Override
            public void onSuccess(long requestId, BaseItem parent, ArrayList<? extends BaseItem> items, long total) {
                ArrayList<ContainerItem> containers = null;
                if (items != null) {
                    ContainerItem channels = container(context, keyword, R.string.radio, "channel", true);
                    ContainerItem programs = container(context, keyword, R.string.aod_program, "program", false);
                    for (BaseItem item : items) {
                        (item instanceof Audio ? programs : channels).selected.add(item);
                    }
                    containers = new ArrayList<ContainerItem>();
                    if (channels.selected.size() > 0) containers.add(channels);
                    if (programs.selected.size() > 0) containers.add(programs);
                }
                if (callback != null) callback.onSuccess(requestId, null, containers, total);
            }
        });
    }

    private static ContainerItem container(Context context, String keyword, int kindRes, String parentName, boolean expanded) {
        ContainerItem result = new ContainerItem();
        result.title = context.getString(R.string.qingting_radio) + "(" + context.getString(kindRes) + ")";
        result.name = keyword;
        result.kind = 1204;
        result.sortOrder = 1204;
        result.parentName = parentName;
        result.expanded = expanded;
        return result;
    }
}
