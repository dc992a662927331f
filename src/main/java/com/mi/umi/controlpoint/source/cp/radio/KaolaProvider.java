/*
 * Talks to a remote radio catalogue over HTTP for the RadioProvider interface and turns its JSON
 * replies into the app's category, channel and audio items. Every request URL carries a signature
 * from buildSign, and all but the activation and init calls also carry the openid held in a static
 * field shared by every instance and by the static search path. activateDevice and fetchHot (the
 * init call) are what fill that field, so searchPrograms and search chain those two steps before
 * running their own request. Results go back through ResultCallback together with the caller's
 * request id. getResults replays the same chain synchronously and records the outcome of each
 * step, while getCoverUrl makes one blocking request.
 */
package com.mi.umi.controlpoint.source.cp.radio;

import android.content.Context;
import android.os.Build;

import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.AlbumOrRadio;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.AudioCategory;
import com.mi.umi.controlpoint.data.BaseItem;
import com.mi.umi.controlpoint.data.ContainerItem;
import com.mi.umi.controlpoint.data.aidl.AudioList;
import com.mi.umi.controlpoint.data.aidl.BooleanPayload;
import com.mi.umi.controlpoint.source.cp.ProviderBase.ResultCallback;
import com.mi.umi.controlpoint.source.cp.RadioProvider;
import com.mi.umi.controlpoint.utils.DensityUtils;
import com.mi.umi.controlpoint.utils.HttpHelper;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.simple.JSONValue;

/**
 * Every item built here gets kind and sortOrder 1206, and the local fallback cover URI for
 * categories carries the same value, so other code can tell these items apart from other sources'
 * items.
 */
public class KaolaProvider implements RadioProvider {
    private static final String TAG = KaolaProvider.class.getSimpleName();

    /**
     * Null until an activation or init reply holds result.openid; it is only ever assigned
     * non-null values, so once set it stays set for the life of the process. fetchCategories,
     * fetchPlaylist, doSearch and getCoverUrl's request read it without setting it themselves;
     * String.format renders a null here as the text null.
     */
    private static String openId = null;

    /**
     * The three %s slots take the app id, the signature and the device id in that order. SDK_INT
     * is joined in once, when the class is loaded, while devicetype and network are fixed values
     * sent with every init call.
     */
    private static final String initUrlFormat = "http://open.kaolafm.com/v1/app/init?appid=%s&sign=%s&deviceid=%s&devicetype=0&osversion=" + Build.VERSION.SDK_INT + "&network=1";

    /**
     * Kept for searchPrograms and getResults, which need a Context to read the device id but
     * receive none as a parameter.
     */
    private Context context = null;

    public KaolaProvider(Context context) {
        this.context = context;
    }

    @Override
    public void fetchRecommend(final long requestId, final Context context, final ResultCallback callback) {
        activateDevice(requestId, context, callback);
    }

    /**
     * With an openid already stored it reports success at once and sends nothing. Otherwise it
     * posts to the activation endpoint and reports success either when the reply carries a new
     * openid or when the service answers with errcode "50001". In both cases the callback gets the
     * same requestId with null container and items, so callers treat the result only as a
     * go-ahead.
     */
    private static void activateDevice(final long requestId, final Context context, final ResultCallback callback) {
        if (openId != null) {
            if (callback != null) {
                callback.onSuccess(requestId, null, null, 0L);
            }
        }
        else {
            // The signature covers only the method and the endpoint path without its query string,
            // so the app id and device id placed in the query are not part of what is hashed.
            final String url = String.format("http://open.kaolafm.com/v1/app/active?appid=%s&sign=%s&deviceid=%s",
                    "YOUR_APP_ID", buildSign("post", "http://open.kaolafm.com/v1/app/active"), DensityUtils.getDeviceId(context));
            // The body is empty even though the content type says JSON; everything the endpoint
            // needs travels in the query string.
            HttpHelper.post(url, "", "application/json", new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable) {
                    // A 500 reply whose body carries errcode "50001" is treated as success. No
                    // openid is stored in that case, which leaves the later init call (fetchHot)
                    // as the step that supplies it.
                    if (statusCode == 500 && content != null) {
                        // JSONValue.parse yields a map for JSON object text and null when the text
                        // cannot be parsed, which the next check covers.
                        HashMap<String, Object> map = (HashMap<String, Object>) JSONValue.parse(content);
                        if (map != null) {
                            String errorCode = (String)map.get("errcode");
                            if (errorCode != null && errorCode.equals("50001")) {
                                if (callback != null)
                                    callback.onSuccess(requestId, null, null, 0L);
                                return;
                            }
                        }
                    }
                    // Every other failure is reduced to code -1 and an empty message, so the HTTP
                    // status and the body do not reach the caller.
                    if (callback != null)
                        callback.onFailure(requestId, -1, "");
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, String content) {
                    if (statusCode == 200 && content != null) {
                        HashMap<String, Object> map = (HashMap<String, Object>)JSONValue.parse(content);
                        if (map != null) {
                            String errorCode = (String) map.get("errcode");
                            // The same errcode "50001" is accepted when it arrives inside a 200
                            // reply, and it is checked before any openid is looked for.
                            if ("50001".equals(errorCode)) {
                                if (callback != null)
                                    callback.onSuccess(requestId, null, null, 0L);
                                return;
                            }
                            HashMap<String, Object> results = (HashMap<String, Object>) map.get("result");
                            if (results != null) {
                                String newOpenId = (String) results.get("openid");
                                if (newOpenId != null) {
                                    // Stores the openid in the shared static field, so the next
                                    // activateDevice or fetchHot call on any instance ends at its
                                    // first branch without sending anything.
                                    openId = newOpenId;
                                    if (callback != null)
                                        callback.onSuccess(requestId, null, null, 0L);
                                    return;
                                }
                            }
                        }
                    }
                    // Reached when the reply is not a 200, the body is missing or cannot be
                    // parsed, or there is no result.openid.
                    if (callback != null)
                        callback.onFailure(requestId, -1, "");
                }
            });
        }
    }

    @Override
    public void fetchHot(final long requestId, Context context, final ResultCallback callback) {
        if (openId != null) {
            if (callback != null) {
                callback.onSuccess(requestId, null, null, 0L);
            }
        }
        else {
            // The signature is computed over "post" and the init endpoint path, which matches the
            // POST sent below.
            final String url = String.format(initUrlFormat,
                    "YOUR_APP_ID", buildSign("post", "http://open.kaolafm.com/v1/app/init"), DensityUtils.getDeviceId(context));
            HttpHelper.post(url, "", "application/json", new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable) {
                    if (callback != null)
                        callback.onFailure(requestId, -1, "");
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, String content) {
                    // Only a 200 reply whose result object holds an openid counts as success; any
                    // other shape falls through to the failure report below.
                    if (statusCode == 200) {
                        HashMap<String, Object> map = (HashMap<String, Object>)JSONValue.parse(content);
                        if (map != null) {
                            HashMap<String, Object> results = (HashMap<String, Object>) map.get("result");
                            if (results != null) {
                                String newOpenId = (String) results.get("openid");
                                if (newOpenId != null) {
                                    // This is the same static field that activateDevice writes, so
                                    // whichever of the two calls returns an openid first fills it.
                                    openId = newOpenId;
                                    if (callback != null)
                                        callback.onSuccess(requestId, null, null, 0L);
                                    return;
                                }
                            }
                        }
                    }
                    if (callback != null)
                        callback.onFailure(requestId, -1, "");
                }
            });
        }
    }

    // MD5 of the lower-cased, URL-encoded method + url + app credentials
    private static String buildSign(String method, String url) {
        // The parts are joined with no separators. For method "get" and a path p, the raw text is
        // "get" + p + app id + secret. URL encoding then turns ":" into "%3A" and "/" into "%2F",
        // and the lower-casing below makes these "%3a" and "%2f" before hashing.
        String signRawStr = method + url + "YOUR_APP_ID" + "YOUR_APP_SECRET";
        try {
            // UTF-8 is an encoding every Java platform must support, so the catch only guards the
            // checked exception; if it did run, the unencoded text would be hashed.
            signRawStr = URLEncoder.encode(signRawStr, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Lower-casing happens after encoding, so it affects the hex escapes as well as any
        // capital letters in the credentials.
        String signStrMD5 = DensityUtils.signature(signRawStr.toLowerCase());
        return signStrMD5;
    }

    @Override
    public void fetchCategories(final long requestId, final ResultCallback callback) {
        final String url = String.format("http://open.kaolafm.com/v1/category/sublist?appid=%s&sign=%s&openid=%s&cid=&source=0",
                "YOUR_APP_ID", buildSign("get", "http://open.kaolafm.com/v1/category/sublist"), openId);
        HttpHelper.get(url, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable) {
                if (callback != null)
                    callback.onFailure(requestId, statusCode, content);
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, String content) {
                // Stays null when the status is not 200, the body cannot be parsed, or the list is
                // empty; the callback still gets onSuccess in those cases, with a null list and a
                // count of zero.
                ArrayList<AudioCategory> categories = null;
                if (statusCode == 200) {
                    HashMap<String, Object> map = (HashMap<String, Object>) JSONValue.parse(content);
                    if (map != null) {
                        // For this endpoint "result" is a JSON array of category objects, whereas
                        // content/list and audio/list wrap their array in an object that also
                        // carries "total".
                        ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) map.get("result");
                        if (list != null && list.size() > 0) {
                            categories = new ArrayList<AudioCategory>();
                            for (HashMap<String, Object> headUnitChannel : list) {
                                AudioCategory category = new AudioCategory();
                                // The category's cid becomes its path, which is the id that
                                // identifies it in later requests.
                                category.path = (String) headUnitChannel.get("cid");
                                category.title = (String) headUnitChannel.get("name");
                                category.count = R.drawable.list_cover_kaola;
                                category.coverUrl = (String) headUnitChannel.get("logo");
                                // A missing logo, or the service's default.jpg placeholder on its
                                // image host, is replaced by a local category URI built from
                                // cp=1206 and the cid. That way every category gets a cover the
                                // app can resolve, even when the service gives it none.
                                if (category.coverUrl == null || (category.coverUrl.endsWith("default.jpg") && category.coverUrl.startsWith("http://image.kaolafm.net"))) {
                                    category.coverUrl = "x-mi://cp/category?cp=1206&id=" + category.path;
                                }
                                category.kind = 1206;
                                category.sortOrder = 1206;
                                String hassub = (String)headUnitChannel.get("hassub");
                                if ("0".equals(hassub))
                                    category.expanded = false;
                                else if ("1".equals(hassub))
                                    category.expanded = true;
                                category.expanded = false;
                                // The service's type string, when present, is carried in
                                // description.
                                String type = (String)headUnitChannel.get("type");
                                if (type != null)
                                    category.description = type;
                                categories.add(category);
                            }
                        }
                    }
                }
                if (callback != null)
                    callback.onSuccess(requestId, null, categories, 0L);
            }
        });
    }

    @Override
    public void fetchChannels(long requestId, String categoryId, final ResultCallback callback) {
    }

    @Override
    public void fetchAlbums(final long requestId, String categoryId, final int page, final int pageSize, final ResultCallback callback) {
    }

    @Override
    public void fetchPrograms(final long requestId, String categoryId, final String id, final int page, final int pageSize, final ResultCallback callback) {
    }

    @Override
    public void fetchPlaylist(final long requestId, final String categoryId, final String id, final int page, final int pageSize, final ResultCallback callback) {
        final String url = String.format("http://open.kaolafm.com/v1/content/list?appid=%s&sign=%s&openid=%s&cid=%s&page=%d&size=%d",
                "YOUR_APP_ID", buildSign("get", "http://open.kaolafm.com/v1/content/list"), openId, id, page + 1, pageSize);
        HttpHelper.get(url, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable) {
                if (callback != null)
                    callback.onFailure(requestId, statusCode, content);
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, String content) {
                // Both stay at their defaults unless a 200 reply carries a result object. The
                // count comes from "total" even when no channel survives the type filter below.
                ArrayList<AlbumOrRadio> channels = null;
                long count = 0L;
                if (statusCode == 200) {
                    HashMap<String, Object> map = (HashMap<String, Object>) JSONValue.parse(content);
                    if (map != null) {
                        HashMap<String, Object> result = (HashMap<String, Object>) map.get("result");
                        if (result != null) {
                            // "total" is read as a string, so the service is expected to quote it;
                            // an empty string leaves the count at zero.
                            String strCount = (String) result.get("total");
                            if (strCount != null && !strCount.equals("")) {
                                count = Long.valueOf(strCount);
                            }
                            ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) result.get("list");
                            if (list != null && list.size() > 0) {
                                channels = new ArrayList<AlbumOrRadio>();
                                for (HashMap<String, Object> headUnitProgram : list) {
                                    AlbumOrRadio channel = new AlbumOrRadio();
                                    channel.path = (String) headUnitProgram.get("cid");
                                    channel.title = (String) headUnitProgram.get("name");
                                    channel.artist = (String) headUnitProgram.get("description");
                                    channel.subtitle2 = null;
                                    // The image URL is stored as the first entry of genres, and
                                    // only when it is non-empty; the list is left untouched
                                    // otherwise.
                                    String logo = (String) headUnitProgram.get("img");
                                    if (logo != null && !logo.equals(""))
                                        channel.genres.add(logo);
                                    channel.isStream = false;
                                    channel.isRadio = true;
                                    String type = (String) headUnitProgram.get("type");
                                    if (type != null)
                                        channel.type = type;
                                    channel.kind = 1206;
                                    channel.sortOrder = 1206;
                                    // Only types "0" and "3" are kept, which are the two types
                                    // searchPrograms can open. Items of other types are dropped
                                    // but still included in total, so count can exceed the number
                                    // of channels delivered.
                                    if ("0".equals(channel.type) || "3".equals(channel.type))
                                        channels.add(channel);
                                }
                            }
                        }
                    }
                }
                if (callback != null)
                    callback.onSuccess(requestId, null, channels, count);
            }
        });
    }


    @Override
    public void searchPrograms(final long requestId, final String query, final String id, final String type, final String albumArt, final String composer,
                               final int page, final int pageSize, final boolean searching, final ResultCallback callback) {
        // Without an openid this runs activation, then init, then re-enters with the same
        // arguments. fetchHot reports success only once openId is set, so the re-entry takes the
        // else branch and does not loop. If either step reports failure, that failure is passed to
        // the caller's callback.
        if (openId == null) {
            // Activate and initialise first, then retry the same request
            fetchRecommend(requestId, context, new ResultCallback() {
                @Override
                public void onSuccess(long reqId, BaseItem container, ArrayList<? extends BaseItem> items, long count) {
                    // activateDevice passes the same requestId back, so this check holds. If the
                    // ids ever differed, neither success nor failure would reach the caller.
                    if (requestId == reqId) {
                        // Uses the Context stored in the instance, because searchPrograms has no
                        // Context parameter of its own.
                        fetchHot(reqId, KaolaProvider.this.context, new ResultCallback() {
                            @Override
                            public void onSuccess(long reqId, BaseItem container, ArrayList<? extends BaseItem> items, long count) {
                                // Re-entering with identical arguments means the paging and type
                                // handling below run exactly as if the openid had been present
                                // from the start.
                                if (requestId == reqId)
                                    searchPrograms(requestId, query, id, type, albumArt, composer, page, pageSize, searching, callback);
                            }

                            @Override
                            public void onFailure(long reqId, int errno, String error) {
                                if (callback != null)
                                    callback.onFailure(requestId, errno, error);
                            }
                        });
                    }
                }

                @Override
                public void onFailure(long reqId, int errno, String error) {
                    if (callback != null)
                        callback.onFailure(requestId, errno, error);
                }
            });
        }
        else {
            // Type "0" lists the tracks of the item whose id was given, again sending page + 1
            // because the service counts pages from one.
            if ("0".equals(type)) {
                final String url = String.format("http://open.kaolafm.com/v1/audio/list?appid=%s&sign=%s&openid=%s&aid=%s&page=%d&size=%d",
                        "YOUR_APP_ID", buildSign("get", "http://open.kaolafm.com/v1/audio/list"), openId, id, page + 1, pageSize);
                HttpHelper.get(url, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable) {
                        if (callback != null)
                            callback.onFailure(requestId, statusCode, content);
                    }
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String content) {
                        ArrayList<Audio> audios = null;
                        long count = 0L;
                        if (statusCode == 200) {
                            HashMap<String, Object> map = (HashMap<String, Object>) JSONValue.parse(content);
                            if (map != null) {
                                HashMap<String, Object> result = (HashMap<String, Object>) map.get("result");
                                if (result != null) {
                                    String strCount = (String) result.get("total");
                                    if (strCount != null && !strCount.equals("")) {
                                        count = Long.parseLong(strCount);
                                    }
                                    ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) result.get("list");
                                    if (list != null && list.size() > 0) {
                                        audios = new ArrayList<Audio>();
                                        for (HashMap<String, Object> headUnitTrack : list) {
                                            Audio audio = new Audio();
                                            audio.path = (String) headUnitTrack.get("aid");
                                            audio.title = (String) headUnitTrack.get("title");
                                            // composer and albumArt come from the caller rather
                                            // than from the reply, so every track in the page
                                            // shows the parent item's values. albumArt is also
                                            // copied into title3.
                                            audio.composer = composer;
                                            audio.title3 = albumArt;
                                            String cover = (String) headUnitTrack.get("cover");
                                            if (cover != null) {
                                                // The track's cover is stored as the first entry of
                                                // artists.
                                                audio.artists.add(cover);
                                            }
                                            // dbName records the id of the parent item the tracks
                                            // came from.
                                            audio.dbName = id;
                                            audio.albumArt = albumArt;
                                            // extra marks which branch produced the track: "0"
                                            // here, "1" in the type "3" branch and "0" again for
                                            // tracks found by doSearch.
                                            audio.extra = "0";
                                            audio.kind = 1206;
                                            audio.sortOrder = 1206;
                                            audio.url = (String) headUnitTrack.get("playurl");
                                            // publishDate arrives as a numeric string; it is
                                            // parsed to a long and passed to
                                            // DensityUtils.formatDate, and the formatted text is
                                            // kept in fileName.
                                            String strTime = (String) headUnitTrack.get("publishDate");
                                            if (strTime != null && !strTime.equals("")) {
                                                audio.fileName = DensityUtils.formatDate(Long.parseLong(strTime));
                                            }
                                            audios.add(audio);
                                        }
                                    }
                                }
                            }
                        }
                        if (callback != null)
                            callback.onSuccess(requestId, null, audios, count);
                    }
                });
            } else if ("3".equals(type)) {
                // Type "3" fetches the playlist of the item given by id. This endpoint takes no
                // page or size parameters, so the whole playlist comes back in one reply.
                final String url = String.format("http://open.kaolafm.com/v1/radio/playlist?appid=%s&sign=%s&openid=%s&rid=%s",
                        "YOUR_APP_ID", buildSign("get", "http://open.kaolafm.com/v1/radio/playlist"), openId, id);
                // Only the first page (page 0) is fetched. Any later page, for example page 1
                // where page + 1 is 2, reports success with no items, which gives the caller an
                // empty page after the single real one.
                if (page + 1 > 1) {
                    if (callback != null)
                        callback.onSuccess(requestId, null, null, 0L);
                    return;
                }
                HttpHelper.get(url, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable) {
                        if (callback != null)
                            callback.onFailure(requestId, statusCode, content);
                    }
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String content) {
                        ArrayList<Audio> audios = null;
                        long count = 0L;
                        if (statusCode == 200) {
                            HashMap<String, Object> map = (HashMap<String, Object>) JSONValue.parse(content);
                            if (map != null) {
                                HashMap<String, Object> result = (HashMap<String, Object>) map.get("result");
                                if (result != null) {
                                    String strCount = (String) result.get("total");
                                    if (strCount != null && !strCount.equals("")) {
                                        count = Long.parseLong(strCount);
                                    }
                                    ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) result.get("list");
                                    if (list != null && list.size() > 0) {
                                        audios = new ArrayList<Audio>();
                                        for (HashMap<String, Object> headUnitTrack : list) {
                                            Audio audio = new Audio();
                                            audio.path = (String) headUnitTrack.get("aid");
                                            audio.title = (String) headUnitTrack.get("title");
                                            // Unlike the type "0" branch, composer comes from each
                                            // track's albumName in the reply.
                                            audio.composer = (String) headUnitTrack.get("albumName");
                                            String cover = (String) headUnitTrack.get("cover");
                                            if (cover != null) {
                                                audio.artists.add(cover);
                                            }
                                            audio.dbName = id;
                                            audio.albumArt = albumArt;
                                            audio.extra = "1";
                                            audio.kind = 1206;
                                            audio.sortOrder = 1206;
                                            audio.url = (String) headUnitTrack.get("playurl");
                                            String strTime = (String) headUnitTrack.get("publishDate");
                                            if (strTime != null && !strTime.equals("")) {
                                                audio.fileName = DensityUtils.formatDate(Long.parseLong(strTime));
                                            }
                                            audios.add(audio);
                                        }
                                    }
                                }
                            }
                        }
                        if (callback != null)
                            callback.onSuccess(requestId, null, audios, count);
                    }
                });
            } else {
                // Any other type, including null, reports success with no items and a count of
                // zero, without sending anything.
                if (callback != null)
                    callback.onSuccess(requestId, null, null, 0L);
            }
        }
    }


    @Override
    public AudioList getAudioList(long seqNo, String id, String albumArt, String type, String composer, int start, int count) {
        return null;
    }

    @Override
    public AudioList getAudioListByPage(String id, int page, int numPerPage) {
        return null;
    }

    // Runs the provider's calls synchronously and records the outcome of each step
    @Override
    public ArrayList<HashMap<String, Object>> getResults() {
        // Each entry holds "method" and a boolean "result"; failed steps also carry "code" (the
        // HTTP status) and "msg" (the body). Entries are appended in the order the steps run.
        final ArrayList<HashMap<String, Object>> results = new ArrayList<HashMap<String, Object>>();
        try {
            // A mutable holder is used because the anonymous handlers can only capture final
            // variables. Handlers set it when their step succeeds, and the loops below reset it
            // and read it to stop after the first success.
            final BooleanPayload payload = new BooleanPayload();
            // SyncHttpClient runs each request on the calling thread and calls the handler before
            // returning, so every step below sees the outcome of the step before it.
            SyncHttpClient syncHttpClient = new SyncHttpClient();
            // Activation is sent only when no openid is stored, but the init call below always
            // runs.
            if (openId == null) {
                final String url = String.format("http://open.kaolafm.com/v1/app/active?appid=%s&sign=%s&deviceid=%s",
                        "YOUR_APP_ID", buildSign("post", "http://open.kaolafm.com/v1/app/active"), DensityUtils.getDeviceId(context));
                StringEntity stringEntity = null;
                try {
                    // An empty entity stands in for the empty body that the asynchronous
                    // activateDevice posts.
                    stringEntity = new StringEntity("", "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                syncHttpClient.post(null, url, stringEntity, "application/json", new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable) {
                        // Mirrors activateDevice: errcode "50001" in a 500 reply counts as a
                        // successful activation step.
                        if (statusCode == 500 && content != null) {
                            HashMap<String, Object> map = (HashMap<String, Object>) JSONValue.parse(content);
                            if (map != null) {
                                String errorCode = (String)map.get("errcode");
                                if (errorCode != null && errorCode.equals("50001")) {
                                    payload.enabled = true;
                                    HashMap<String, Object> result = new HashMap<String, Object>();
                                    result.put("method", "ACTIVE_DEVICE_QUERY");
                                    result.put("result", true);
                                    results.add(result);
                                    return;
                                }
                            }
                        }
                        HashMap<String, Object> result = new HashMap<String, Object>();
                        result.put("method", "ACTIVE_DEVICE_QUERY");
                        result.put("result", false);
                        result.put("code", statusCode);
                        result.put("msg", content);
                        results.add(result);
                    }
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String content) {
                        if (statusCode == 200 && content != null) {
                            HashMap<String, Object> map = (HashMap<String, Object>)JSONValue.parse(content);
                            if (map != null) {
                                String errorCode = (String) map.get("errcode");
                                if ("50001".equals(errorCode)) {
                                    payload.enabled = true;
                                    HashMap<String, Object> result = new HashMap<String, Object>();
                                    result.put("method", "ACTIVE_DEVICE_QUERY");
                                    result.put("result", true);
                                    results.add(result);
                                    return;
                                }
                                HashMap<String, Object> resultMap = (HashMap<String, Object>) map.get("result");
                                if (resultMap != null) {
                                    String newOpenId = (String) resultMap.get("openid");
                                    if (newOpenId != null) {
                                        // Writes the shared static openid, so a successful run
                                        // here also serves later asynchronous calls on any
                                        // instance.
                                        openId = newOpenId;
                                        payload.enabled = true;
                                        HashMap<String, Object> result = new HashMap<String, Object>();
                                        result.put("method", "ACTIVE_DEVICE_QUERY");
                                        result.put("result", true);
                                        results.add(result);
                                        return;
                                    }
                                }
                            }
                        }
                        HashMap<String, Object> result = new HashMap<String, Object>();
                        result.put("method", "ACTIVE_DEVICE_QUERY");
                        result.put("result", false);
                        result.put("code", statusCode);
                        result.put("msg", content);
                        results.add(result);
                    }
                });
            }

            // Init runs even after a successful activation; it is the step that supplies the
            // openid when activation answered "50001".
            String url2 = String.format(initUrlFormat,
                    "YOUR_APP_ID", buildSign("post", "http://open.kaolafm.com/v1/app/init"), DensityUtils.getDeviceId(context));
            StringEntity stringEntity2 = null;
            try {
                stringEntity2 = new StringEntity("", "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            syncHttpClient.post(null, url2, stringEntity2, "application/json", new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable) {
                    HashMap<String, Object> result = new HashMap<String, Object>();
                    result.put("method", "INIT_SERVICE_PROVIDER_QUERY");
                    result.put("result", false);
                    result.put("code", statusCode);
                    result.put("msg", content);
                    results.add(result);
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, String content) {
                    if (statusCode == 200) {
                        HashMap<String, Object> map = (HashMap<String, Object>)JSONValue.parse(content);
                        if (map != null) {
                            HashMap<String, Object> resultMap = (HashMap<String, Object>) map.get("result");
                            if (resultMap != null) {
                                String newOpenId = (String) resultMap.get("openid");
                                if (newOpenId != null) {
                                    openId = newOpenId;
                                    payload.enabled = true;
                                    HashMap<String, Object> result = new HashMap<String, Object>();
                                    result.put("method", "INIT_SERVICE_PROVIDER_QUERY");
                                    result.put("result", true);
                                    results.add(result);
                                    return;
                                }
                            }
                        }
                    }
                    HashMap<String, Object> result = new HashMap<String, Object>();
                    result.put("method", "INIT_SERVICE_PROVIDER_QUERY");
                    result.put("result", false);
                    result.put("code", statusCode);
                    result.put("msg", content);
                    results.add(result);
                }
            });

            // The catalogue steps run only once an openid exists, whether it was stored before or
            // obtained above.
            if (openId != null) {
                final ArrayList<HashMap<String, Object>> allCategories = new ArrayList<HashMap<String, Object>>();
                payload.enabled = false;
                String urlCategory = String.format("http://open.kaolafm.com/v1/category/sublist?appid=%s&sign=%s&openid=%s&cid=&source=0",
                        "YOUR_APP_ID", buildSign("get", "http://open.kaolafm.com/v1/category/sublist"), openId);
                syncHttpClient.get(urlCategory, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable) {
                        HashMap<String, Object> result = new HashMap<String, Object>();
                        result.put("method", "GET_ALL_CATEGORY_QUERY");
                        result.put("result", false);
                        result.put("code", statusCode);
                        result.put("msg", content);
                        results.add(result);
                    }
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String content) {
                        if (statusCode == 200) {
                            HashMap<String, Object> map = (HashMap<String, Object>) JSONValue.parse(content);
                            if (map != null) {
                                ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) map.get("result");
                                if (list != null && list.size() > 0) {
                                    // The raw category maps are kept so the loop below can read
                                    // each cid.
                                    allCategories.addAll(list);
                                    payload.enabled = true;
                                    HashMap<String, Object> result = new HashMap<String, Object>();
                                    result.put("method", "GET_ALL_CATEGORY_QUERY");
                                    result.put("result", true);
                                    results.add(result);
                                    return;
                                }
                            }
                        }
                        HashMap<String, Object> result = new HashMap<String, Object>();
                        result.put("method", "GET_ALL_CATEGORY_QUERY");
                        result.put("result", false);
                        result.put("code", statusCode);
                        result.put("msg", content);
                        results.add(result);
                    }
                });

                final ArrayList<HashMap<String, Object>> allContents = new ArrayList<HashMap<String, Object>>();
                payload.enabled = false;
                // Categories are tried in order until one returns a non-empty content list, and
                // each attempt appends an entry. For example, if the first category is empty and
                // the second is not, two entries are added, false then true, and the loop stops.
                for (HashMap<String, Object> category : allCategories) {
                    if (category == null) {
                        continue;
                    }
                    // Always page 1 with size 10. The cid comes from the category map; a missing
                    // cid is formatted as null.
                    String urlContent = String.format("http://open.kaolafm.com/v1/content/list?appid=%s&sign=%s&openid=%s&cid=%s&page=%d&size=%d",
                            "YOUR_APP_ID", buildSign("get", "http://open.kaolafm.com/v1/content/list"), openId, category.get("cid"), 1, 10);
                    syncHttpClient.get(urlContent, new TextHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable) {
                            HashMap<String, Object> result = new HashMap<String, Object>();
                            result.put("method", "GET_CONTENT_IN_CATEGORY_QUERY");
                            result.put("result", false);
                            result.put("code", statusCode);
                            result.put("msg", content);
                            results.add(result);
                        }
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String content) {
                            if (statusCode == 200) {
                                HashMap<String, Object> map = (HashMap<String, Object>) JSONValue.parse(content);
                                if (map != null) {
                                    HashMap<String, Object> result = (HashMap<String, Object>) map.get("result");
                                    if (result != null) {
                                        ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) result.get("list");
                                        if (list != null && list.size() > 0) {
                                            // allContents only receives items from the single
                                            // category that succeeded, since the loop breaks right
                                            // after.
                                            allContents.addAll(list);
                                            payload.enabled = true;
                                            HashMap<String, Object> result2 = new HashMap<String, Object>();
                                            result2.put("method", "GET_CONTENT_IN_CATEGORY_QUERY");
                                            result2.put("result", true);
                                            results.add(result2);
                                            return;
                                        }
                                    }
                                }
                            }
                            HashMap<String, Object> result2 = new HashMap<String, Object>();
                            result2.put("method", "GET_CONTENT_IN_CATEGORY_QUERY");
                            result2.put("result", false);
                            result2.put("code", statusCode);
                            result2.put("msg", content);
                            results.add(result2);
                        }
                    });
                    if (payload.enabled) {
                        break;
                    }
                }

                payload.enabled = false;
                // Items from that category are tried one by one as album ids until an audio list
                // comes back non-empty, again appending one entry per attempt.
                for (HashMap<String, Object> content : allContents) {
                    if (content == null) {
                        continue;
                    }
                    // The content item's cid is sent as the aid parameter of the audio list
                    // endpoint.
                    String urlContent = String.format("http://open.kaolafm.com/v1/audio/list?appid=%s&sign=%s&openid=%s&aid=%s&page=%d&size=%d",
                            "YOUR_APP_ID", buildSign("get", "http://open.kaolafm.com/v1/audio/list"), openId, content.get("cid"), 1, 10);
                    syncHttpClient.get(urlContent, new TextHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable) {
                            HashMap<String, Object> result = new HashMap<String, Object>();
                            result.put("method", "GET_AUDIO_LIST_IN_ALBUM_QUERY");
                            result.put("result", false);
                            result.put("code", statusCode);
                            result.put("msg", content);
                            results.add(result);
                        }
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String content) {
                            if (statusCode == 200) {
                                HashMap<String, Object> map = (HashMap<String, Object>) JSONValue.parse(content);
                                if (map != null) {
                                    HashMap<String, Object> result = (HashMap<String, Object>) map.get("result");
                                    if (result != null) {
                                        ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) result.get("list");
                                        if (list != null && list.size() > 0) {
                                            payload.enabled = true;
                                            HashMap<String, Object> result2 = new HashMap<String, Object>();
                                            result2.put("method", "GET_AUDIO_LIST_IN_ALBUM_QUERY");
                                            result2.put("result", true);
                                            results.add(result2);
                                            return;
                                        }
                                    }
                                }
                            }
                            HashMap<String, Object> result2 = new HashMap<String, Object>();
                            result2.put("method", "GET_AUDIO_LIST_IN_ALBUM_QUERY");
                            result2.put("result", false);
                            result2.put("code", statusCode);
                            result2.put("msg", content);
                            results.add(result2);
                        }
                    });
                    if (payload.enabled) {
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            // An exception stops the remaining steps, but every entry recorded so far is still
            // returned.
            e.printStackTrace();
        }
        return results;
    }

    /**
     * doSearch runs after activation and then init report success, so an openid is stored first.
     * If either step reports failure, that failure is passed to the callback.
     */
    public static void search(final long requestId, final Context context, final String keyword, final int page, final int pageSize, final ResultCallback callback) {
        // activateDevice and fetchHot each short-circuit once an openid is stored, so after the
        // first successful chain a search costs a single request.
        activateDevice(requestId, context, new ResultCallback() {
            @Override
            public void onSuccess(long requestId, BaseItem container, ArrayList<? extends BaseItem> items, long count) {
                // A throwaway instance is enough to reach fetchHot, because the openid it stores
                // is static and shared.
                new KaolaProvider(context).fetchHot(requestId, context, new ResultCallback() {
                    @Override
                    public void onSuccess(long requestId, BaseItem container, ArrayList<? extends BaseItem> items, long count) {
                        // Unlike searchPrograms, the request id is not compared here; the search
                        // runs on any success of the init step.
                        doSearch(requestId, context, keyword, page, pageSize, callback);
                    }
                    @Override
                    public void onFailure(long requestId, int errno, String error) {
                        if (callback != null)
                            callback.onFailure(requestId, errno, error);
                    }
                });
            }
            @Override
            public void onFailure(long requestId, int errno, String error) {
                if (callback != null)
                    callback.onFailure(requestId, errno, error);
            }
        });
    }

    /**
     * Searches the whole catalogue for a keyword and groups every playable match under one
     * ContainerItem. The keyword is URL-encoded and the page is shifted by one, as in the other
     * list calls. For example, keyword "news" with page 0 and size 10 sends q=news&page=1&size=10.
     */
    private static void doSearch(final long requestId, final Context context, final String keyword, final int page, final int pageSize, final ResultCallback callback) {
        String keyWordUtf8;
        try {
            keyWordUtf8 = URLEncoder.encode(keyword, "utf-8");
        } catch (UnsupportedEncodingException e) {
            keyWordUtf8 = keyword;
            e.printStackTrace();
        }
        final String url = String.format("http://open.kaolafm.com/v1/content/search?appid=%s&sign=%s&openid=%s&q=%s&page=%d&size=%d",
                "YOUR_APP_ID", buildSign("get", "http://open.kaolafm.com/v1/content/search"), openId, keyWordUtf8, page + 1, pageSize);
        HttpHelper.get(url, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(requestId, statusCode, content);
                }
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, String content) {
                // Stays null unless a 200 reply holds a non-empty list, in which case it holds
                // exactly one container. Count comes from "total" either way.
                ArrayList<ContainerItem> containers = null;
                long count = 0L;
                if (statusCode == 200) {
                    HashMap<String, Object> map = (HashMap<String, Object>) JSONValue.parse(content);
                    if (map != null) {
                        HashMap<String, Object> result = (HashMap<String, Object>) map.get("result");
                        if (result != null) {
                            String strCount = (String) result.get("total");
                            if (strCount != null && !strCount.equals("")) {
                                count = Long.parseLong(strCount);
                            }
                            ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) result.get("list");
                            if (list != null && list.size() > 0) {
                                containers = new ArrayList<ContainerItem>();
                                ContainerItem container = new ContainerItem();
                                // The heading joins two string resources, and name keeps the raw
                                // keyword as typed.
                                container.title = context.getString(R.string.kaola_radio) + "(" + context.getString(R.string.stations_and_programs) + ")";
                                container.name = keyword;
                                container.kind = 1206;
                                container.sortOrder = 1206;
                                container.parentName = null;
                                container.expanded = true;
                                for (HashMap<String, Object> headUnitProgram : list) {
                                    String type = (String)headUnitProgram.get("type");
                                    if (type != null) {
                                        // Types "0" and "3" become AlbumOrRadio entries, matching
                                        // what searchPrograms can open; type "1" becomes a
                                        // playable Audio. Other types are skipped even though they
                                        // count toward total.
                                        if ("0".equals(type) || "3".equals(type)) {
                                            AlbumOrRadio channel = new AlbumOrRadio();
                                            channel.type = type;
                                            channel.path = (String) headUnitProgram.get("cid");
                                            channel.title = (String) headUnitProgram.get("name");
                                            channel.artist = (String) headUnitProgram.get("description");
                                            // Here subtitle2 takes the item's category name,
                                            // whereas fetchPlaylist sets it to null.
                                            channel.subtitle2 = (String) headUnitProgram.get("categoryName");
                                            String logo = (String) headUnitProgram.get("img");
                                            // Only null is rejected here, so an empty img string
                                            // is still added, unlike in fetchPlaylist.
                                            if (logo != null)
                                                channel.genres.add(logo);
                                            channel.isStream = false;
                                            channel.isRadio = true;
                                            channel.kind = 1206;
                                            channel.sortOrder = 1206;
                                            container.selected.add(channel);
                                        } else if ("1".equals(type)) {
                                            Audio audio = new Audio();
                                            audio.path = (String) headUnitProgram.get("cid");
                                            audio.title = (String) headUnitProgram.get("name");
                                            audio.composer = (String) headUnitProgram.get("categoryName");
                                            String logo = (String) headUnitProgram.get("img");
                                            if (logo != null) {
                                                audio.artists.add(logo);
                                            }
                                            // The search reply spells the key "playUrl", while the
                                            // list endpoints use "playurl".
                                            audio.url = (String) headUnitProgram.get("playUrl");
                                            // The id is read as a plain Object because json-simple
                                            // yields Long for whole numbers and Double for numbers
                                            // with a fraction. For example, 4567.0 becomes "4567",
                                            // and a Long 4567 also gives "4567".
                                            Object albumId = headUnitProgram.get("albumId");
                                            if (albumId != null) {
                                                // Numeric ids may arrive as Double; drop the fraction
                                                if (albumId instanceof Double)
                                                    audio.dbName = String.valueOf(((Double)albumId).longValue());
                                                else
                                                    audio.dbName = String.valueOf(albumId);
                                            }
                                            audio.albumArt = (String) headUnitProgram.get("albumName");
                                            // "0" matches the extra value given to tracks from the
                                            // type "0" branch of searchPrograms.
                                            audio.extra = "0";
                                            audio.kind = 1206;
                                            audio.sortOrder = 1206;
                                            container.selected.add(audio);
                                        }
                                    }
                                }
                                // The container is added even when every match was skipped by
                                // type, in which case its selected list stays empty.
                                containers.add(container);
                            }
                        }
                    }
                }
                if (callback != null) {
                    callback.onSuccess(requestId, null, containers, count);
                }
            }
        });
    }

    /**
     * Blocks the calling thread while it fetches one item (page 1, size 1) of the category id and
     * returns that item's img. The result is null when no openid is stored, when the reply has no
     * items, or when any exception occurs.
     */
    public String getCoverUrl(String id) {
        String coverUrl = null;
        if (openId != null) {
            final String url = String.format("http://open.kaolafm.com/v1/content/list?appid=%s&sign=%s&openid=%s&cid=%s&page=%d&size=%d",
                    "YOUR_APP_ID", buildSign("get", "http://open.kaolafm.com/v1/content/list"), openId, id, 1, 1);

            InputStream in = null;
            try {
                URL url1 = new URL(url);
                URLConnection conn = url1.openConnection();
                // This uses a plain java.net connection rather than HttpHelper, so the caller gets
                // the answer directly instead of through a callback.
                conn.connect();
                in = conn.getInputStream();
                if (in == null) {
                    return coverUrl;
                }
                // The whole body is read into a string before parsing. The reply has the same
                // shape as content/list in fetchPlaylist: result.list holds the items.
                String content = DensityUtils.readStream(in);
                if (content != null) {
                    HashMap<String, Object> map = (HashMap<String, Object>) JSONValue.parse(content);
                    if (map != null) {
                        HashMap<String, Object> result = (HashMap<String, Object>) map.get("result");
                        if (result != null) {
                            ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) result.get("list");
                            if (list != null && list.size() > 0) {
                                HashMap<String, Object> headUnitProgram = list.get(0);
                                if (headUnitProgram != null)
                                    coverUrl = (String) headUnitProgram.get("img");
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                // Any failure, including an I/O error or a reply of an unexpected shape that fails
                // a cast, ends as a null cover URL rather than an exception.
                coverUrl = null;
            }
            finally {
                // Closing the stream happens on every path once it is open, and errors from close
                // are ignored so that they cannot replace the result.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return coverUrl;
    }

}
