/*
 * Supplies a remote radio catalogue to the control point: tag groups, the tags inside them, the
 * stations under a tag and the audio items of a station. Each call builds a GET or POST URL
 * carrying a timestamp, a number from a shared static counter and a signature over both, then
 * turns the JSON reply into AudioCategory, AlbumOrRadio or Audio objects and passes them to a
 * ResultCallback. Station lists take two requests: a list of station ids, then a POST of those ids
 * to the station-info endpoint. fetchCategories fills a static cache that fetchChannels only
 * reads, so channels come back empty until a category fetch has succeeded. getResults and
 * getRadioCover work synchronously and return their result directly instead of using a callback.
 */
package com.mi.umi.controlpoint.source.cp.radio;

import android.content.Context;

import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.AlbumOrRadio;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.AudioCategory;
import com.mi.umi.controlpoint.data.aidl.AudioList;
import com.mi.umi.controlpoint.data.aidl.BooleanPayload;
import com.mi.umi.controlpoint.source.cp.ProviderBase.ResultCallback;
import com.mi.umi.controlpoint.source.cp.RadioProvider;
import com.mi.umi.controlpoint.utils.DensityUtils;
import com.mi.umi.controlpoint.utils.HttpHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.simple.JSONValue;

/**
 * Implements the RadioProvider contract. Several interface methods do nothing or return null, and
 * the working ones deliver their results through ResultCallback.onSuccess(requestId, null, list,
 * total) or onFailure(requestId, code, message).
 */
public class LizhiProvider implements RadioProvider{
    private static final String TAG = LizhiProvider.class.getSimpleName();
    private Context context = null;
    /**
     * Id of the local recommended category. Its string form "-1" is stored as that category's
     * path, and when fetchPlaylist receives that value as the album id it goes to loadPromoList
     * instead of querying a tag.
     */
    private long recommendId = -1;
    /**
     * Id of the local hot category. Its string form "-2" sends fetchPlaylist to loadHotList. It
     * must stay different from recommendId, or one of the two branches could never be reached.
     */
    private long hotId = -2;
    /**
     * Request counter shared by every instance and every thread. It changes only through the
     * synchronized nextSequence, so the first signed request gets 1 and each later one gets the
     * next value.
     */
    private static long sequence = 0;

    /**
     * The two local categories built in the constructor. fetchCategories appends them after the
     * server's groups, so they always appear last in a successful category list.
     */
    private ArrayList<AudioCategory> categories = null;
    /**
     * Static cache of the last successful category list, shared across instances. fetchCategories
     * clears it when a fetch starts and replaces it in the success handler. fetchChannels only
     * reads it.
     */
    private static ArrayList<AudioCategory> cachedCategories = null;

    /**
     * Builds the two fixed entries that lead to the recommended and hot station lists. The context
     * must be non-null, because its getString supplies the titles.
     */
    public LizhiProvider(Context context) {
        this.context = context;

        categories = new ArrayList<AudioCategory> ();
        AudioCategory category = new AudioCategory();
        // The path is the text form of the id, "-1" here and "-2" for the hot entry. fetchPlaylist
        // matches on exactly these strings.
        category.path = String.valueOf(this.recommendId);
        category.title = this.context.getString(R.string.recommand_radio);
        // The count field holds a drawable resource id here, as it does for every category this
        // class builds, not a number of items.
        category.count = R.drawable.list_tuijian_radio;
        category.expanded = false;
        // Every category, station and audio object in this class gets kind and sortOrder 1201. The
        // same number also appears as the cp parameter in each child category's coverUrl.
        category.kind = 1201;
        category.sortOrder = 1201;
        categories.add(category);

        category = new AudioCategory();
        category.path = String.valueOf(this.hotId);
        category.title = this.context.getString(R.string.hot_radio);
        category.count = R.drawable.list_hot_radio;
        category.expanded = false;
        category.kind = 1201;
        category.sortOrder = 1201;
        categories.add(category);
    }

    /**
     * Makes no request. It reports success at once with a null list and a total of 0. The
     * recommended stations are loaded through fetchPlaylist with the "-1" path instead.
     */
    @Override
    public void fetchRecommend(final long requestId,Context context,
                               final ResultCallback callback) {
        if (callback != null) {
            callback.onSuccess(requestId, null, null, 0);
        }
    }

    /**
     * Also makes no request. It answers success with a null list and 0; the hot stations are
     * loaded through fetchPlaylist with the "-2" path.
     */
    @Override
    public void fetchHot(final long requestId,Context context,
            final ResultCallback callback) {
        if(callback != null) {
            callback.onSuccess(requestId, null, null, 0);
        }
    }

    /**
     * Fetches all tag groups with their tags in one GET. On success it builds a two-level tree:
     * each group becomes an expanded parent and each tag becomes a collapsed child. The tree is
     * cached and passed to the callback with the local entries appended.
     */
    @Override
    public void fetchCategories(final long requestId,final ResultCallback callback) {
        // The same timestamp and sequence values must go into both the signature and the URL. The
        // signature covers exactly these two values, so taking new ones after signing would make
        // the URL and its sig disagree.
        String timestamp = currentTimestamp();
        long seq = nextSequence();
        String sig = signRequest(timestamp, seq);
        // The trailing %d receives the literal 1. The reply is then expected to hold a "tags"
        // array inside each group.
        String url = String.format("http://open.lizhi.fm/v1/tag/clz_list?appkey=your_app_key&timestamp=%s&seq=%d&sig=%s&needTags=%d", timestamp, seq, sig, 1);

        // Clearing the cache before the request means a fetchChannels call made during the
        // request, or after it fails, sees no cache and answers with an empty result rather than
        // stale children.
        cachedCategories = null;
        HttpHelper.get(url, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s,
                    Throwable throwable) {
                if(callback != null) {
                    // Failure passes the HTTP status and the response body text to the callback
                    // unchanged. The cache stays null.
                    callback.onFailure(requestId, i, s);
                }
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                // json-simple returns null for text it cannot parse. Its objects are HashMap
                // subclasses and its arrays are ArrayList subclasses, which is why these casts
                // work. Whole numbers arrive as Long, which the id casts below depend on.
                HashMap jsonMap = (HashMap) JSONValue.parse(s);
                ArrayList<AudioCategory> categories = null;
                if (jsonMap != null) {
                    // For this endpoint "data" is an array of groups. A missing or empty array
                    // leaves categories null, and that null becomes both the cached value and the
                    // callback result.
                    ArrayList rootArrayList = (ArrayList)jsonMap.get("data");
                    if (rootArrayList != null && rootArrayList.size() > 0) {
                        int count = 0;
                        HashMap parentItem = null;
                        AudioCategory parentCategory = null;
                        categories = new ArrayList<AudioCategory>();
                        // The icon is picked by position in the reply: indexes 0 to 3 get four
                        // different drawables, and a fifth or later group keeps the AudioCategory
                        // default. For example, with six groups the last two get no icon assigned
                        // here.
                        for (Object rootObj : rootArrayList) {
                            parentItem = (HashMap)rootObj;
                            parentCategory = new AudioCategory();
                            // A group without an "id" gives the path "null", because
                            // String.valueOf receives a null Long and takes the Object overload.
                            parentCategory.path = String.valueOf((Long)parentItem.get("id"));
                            parentCategory.title = (String)parentItem.get("name");
                            if (count == 0) {
                                parentCategory.count = R.drawable.list_live_category;
                            } else if (count == 1){
                                parentCategory.count = R.drawable.list_style;
                            } else if (count == 2) {
                                parentCategory.count = R.drawable.list_scene;
                            } else if (count == 3) {
                                parentCategory.count = R.drawable.list_times;
                            }
                            count++;
                            parentCategory.kind = 1201;
                            parentCategory.sortOrder = 1201;
                            // Parents are marked expanded and children collapsed. getResults
                            // parses the same reply and sets the same two flags.
                            parentCategory.expanded = true;

                            // A group whose "tags" array is missing or empty keeps its default
                            // children field, and fetchChannels hands that field back unchanged.
                            ArrayList childrenArrayList = (ArrayList)parentItem.get("tags");
                            if (childrenArrayList != null && childrenArrayList.size() > 0) {
                                HashMap childItem = null;
                                AudioCategory childCategory = null;
                                ArrayList<AudioCategory> children = new ArrayList<AudioCategory>();
                                for(Object childObj : childrenArrayList) {
                                    childItem = (HashMap)childObj;
                                    childCategory = new AudioCategory();
                                    childCategory.path = String.valueOf((Long)childItem.get("id"));
                                    childCategory.title = (String)childItem.get("name");
                                    childCategory.count = R.drawable.list_category;
                                    childCategory.kind = 1201;
                                    childCategory.sortOrder = 1201;
                                    childCategory.expanded = false;
                                    // The child's coverUrl is an internal custom-scheme category
                                    // URI that ends with the child's own id. For example, tag id
                                    // 37 gives a URI ending in id=37.
                                    childCategory.coverUrl = "x-mi://cp/category?cp=1201&id=" + childCategory.path;
                                    children.add(childCategory);
                                }
                                parentCategory.children = children;
                            }
                            categories.add(parentCategory);
                        }
                    }
                }
                // The local recommended and hot entries are appended only when the server returned
                // at least one group. An empty reply therefore yields null, not a list holding
                // just the two local entries.
                if (categories != null) {
                    categories.addAll(LizhiProvider.this.categories);
                }
                // The cache is written before the callback runs, so code reacting to onSuccess can
                // call fetchChannels and already find these categories.
                cachedCategories = categories;
                if (callback != null) {
                    callback.onSuccess(requestId, null, categories, 0);
                }
            }
        });
    }

    /**
     * Finds the top-level category whose path equals categoryId and returns its children list.
     * Only top-level paths are compared, so a child tag id finds nothing. The local "-1" and "-2"
     * entries match but return their unset children.
     */
    @Override
    public void fetchChannels(final long requestId,String categoryId,
            ResultCallback callback) {
        // With no id, or before any successful fetchCategories, this answers success with a null
        // list instead of failing, so callers see the same result as an unknown id.
        if (categoryId == null || cachedCategories == null || cachedCategories.size() <= 0) {
            if(callback != null) {
                callback.onSuccess(requestId, null, null, 0);
            }
            return;
        }

        // A linear scan of the cached parents. The first path that matches wins, so if ids repeat,
        // later groups with the same id are never returned.
        for (AudioCategory category : cachedCategories) {
            if (categoryId.equals(category.path)) {
                if(callback != null) {
                    callback.onSuccess(requestId, null, category.children, 0);
                }
                return;
            }
        }
        if(callback != null) {
            callback.onSuccess(requestId, null, null, 0);
        }
    }

    /**
     * Always returns null. This provider serves lists only through the callback methods.
     */
    @Override
    public AudioList getAudioList(final long requestId,String type,
            String groupId, String path, String filter, int offset, int count) {
        return null;
    }

    /**
     * Has no body: no request is sent and the callback is never called.
     */
    @Override
    public void fetchPrograms(final long requestId,String categoryId,
            String path, int offset, int count, ResultCallback callback) {
    }

    /**
     * Loads one page of stations for a tag, or the promoted or hot list when albumId is one of the
     * local paths. categoryId is not read.
     */
    @Override
    public void fetchPlaylist(final long requestId,String categoryId,
            String albumId, int offset, int count, final ResultCallback callback) {
        // A null album id is the only case reported as a failure before any request; it uses code
        // -1.
        if (albumId == null) {
            if (callback != null) {
                callback.onFailure(requestId, -1, "Invalide category id!");
            }
            return;
        }
        // A string comparison against the local ids: "-1" goes to the promoted list and "-2" to
        // the hot list. Each helper calls the callback itself, so this method returns right after
        // delegating.
        if (albumId.equals(String.valueOf(recommendId))) {
            loadPromoList(requestId, offset, count, callback);
            return;
        } else if (albumId.equals(String.valueOf(hotId))) {
            loadHotList(requestId, offset, count, callback);
            return;
        }
        // Each of the two requests in this chain gets its own timestamp, sequence number and
        // signature. The second set is made inside the success handler below.
        String timestamp = currentTimestamp();
        long seq = nextSequence();
        String sig = signRequest(timestamp, seq);
        // offset is a page index, not an item index: start = offset * count. For example, offset 2
        // and count 20 ask for items 40 to 59. Page 0 starts at 0.
        String url = String.format("http://open.lizhi.fm/v1/tag/radio_id_list?appkey=your_app_key&timestamp=%s&seq=%d&sig=%s&id=%s&start=%d&cnt=%d", timestamp, seq, sig, albumId, offset * count, count);

        HttpHelper.get(url, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s,
                    Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(requestId, i, s);
                }
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                // For this endpoint "data" is a plain array of station ids. It is sent back as is
                // as the JSON body of the station-info request.
                HashMap jsonMap = (HashMap)JSONValue.parse(s);
                if (jsonMap != null) {
                    ArrayList jsonArrayList = (ArrayList)jsonMap.get("data");
                    if (jsonArrayList != null && jsonArrayList.size() > 0) {
                        // These locals shadow the outer timestamp, seq, sig and url, so the
                        // station-info POST is signed with a fresh sequence number rather than
                        // reusing the one from the id-list request.
                        String timestamp = currentTimestamp();
                        long seq = nextSequence();
                        String sig = signRequest(timestamp, seq);
                        String url = String.format("http://open.lizhi.fm/v1/radio/radio_info?appkey=your_app_key&timestamp=%s&seq=%d&sig=%s", timestamp, seq, sig);
                        // The ids are serialized back to a JSON array. For example, ids 5 and 9
                        // become the body [5,9], sent with content type application/json.
                        String putdata = JSONValue.toJSONString(jsonArrayList);
                        HttpHelper.post(url, putdata, "application/json", new TextHttpResponseHandler() {
                            @Override
                            public void onFailure(int i, Header[] headers,
                                    String s, Throwable throwable) {
                                if (callback != null) {
                                    callback.onFailure(requestId, i, s);
                                }
                            }

                            @Override
                            public void onSuccess(int i, Header[] headers, String s) {
                                HashMap jsonMap = (HashMap) JSONValue.parse(s);
                                ArrayList audioList = null;
                                if (jsonMap != null) {
                                    ArrayList jsonArrayList = (ArrayList)jsonMap.get("data");
                                    if (jsonArrayList != null) {
                                        // Once "data" is present, the list is created even if the
                                        // array is empty. The callback then gets an empty list
                                        // rather than null, unlike the case where "data" is
                                        // missing.
                                        audioList = new ArrayList<AlbumOrRadio>();
                                        HashMap jsonItem = null;
                                        AlbumOrRadio radio = null;
                                        for (Object jsonObj : jsonArrayList) {
                                            jsonItem = (HashMap)jsonObj;
                                            radio = new AlbumOrRadio();
                                            // Station fields are copied from the station-info
                                            // reply. "band" goes into coverUrl, "desc" into artist
                                            // and "usr_name" into subtitle2, so readers of these
                                            // objects must use those field names.
                                            radio.path = String.valueOf((Long)jsonItem.get("id"));
                                            radio.title = (String)jsonItem.get("name");
                                            radio.subtitle2 = (String)jsonItem.get("usr_name");
                                            radio.coverUrl = (String)jsonItem.get("band");
                                            radio.artist = (String)jsonItem.get("desc");
                                            // genres receives the thumbnail URL first and then the
                                            // large cover URL, skipping whichever is absent. It
                                            // can hold 0, 1 or 2 entries, and index 0 is the
                                            // thumbnail only when both exist.
                                            String coverThumb = (String)jsonItem.get("cover_thumb");
                                            String coverBig = (String)jsonItem.get("cover_big");
                                            if (coverThumb != null) {
                                                radio.genres.add(coverThumb);
                                            }
                                            if (coverBig != null) {
                                                radio.genres.add(coverBig);
                                            }
                                            // The "audio_count" value goes into createTime and
                                            // "fav_count" into updateTime. The same mapping is
                                            // used in loadPromoList and loadHotList.
                                            radio.createTime = (Long) jsonItem.get("audio_count");
                                            radio.updateTime = (Long) jsonItem.get("fav_count");
                                            radio.isRadio = true;
                                            radio.isStream = false;
                                            radio.kind = 1201;
                                            radio.sortOrder = 1201;
                                            audioList.add(radio);
                                        }
                                    }
                                }
                                // The total passed here is always 0, because this endpoint's reply
                                // is not read for a total. The promoted and hot lists do pass one.
                                if(callback != null) {
                                    callback.onSuccess(requestId, null, audioList, 0);
                                }
                            }
                        });
                        // The return stops the outer handler from also reporting the null success
                        // below. Without it the callback would fire twice for one request.
                        return;
                    }
                }

                // Reached when the id list is missing, empty or unparseable. The caller gets a
                // success with a null list and 0, not a failure.
                if(callback != null) {
                    callback.onSuccess(requestId, null, null, 0);
                }
            }
        });
    }

    /**
     * Fetches one page of audio items for a station. naviPath is sent as the station id (rid).
     * category and coverUrl are copied into every Audio object built from the reply.
     */
    @Override
    public void searchPrograms(final long requestId, String arbitrary, final String naviPath, final String albumName, final String coverUrl, final String category,
                               int offset, int count, boolean shuffle, final ResultCallback callback){
        String timestamp = currentTimestamp();
        long seq = nextSequence();
        String sig = signRequest(timestamp, seq);
        // As in fetchPlaylist, start is offset * count. For example, page 1 of size 10 asks for
        // items 10 to 19.
        String url = String.format("http://open.lizhi.fm/v1/audio/list?appkey=your_app_key&timestamp=%s&seq=%d&sig=%s&rid=%s&start=%d&cnt=%d", timestamp, seq, sig, naviPath, offset * count, count);

        HttpHelper.get(url, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s,
                                  Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(requestId, i, s);
                }
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                // A reply that cannot be parsed, or has a missing or empty "data" array, gives the
                // callback a null list rather than an empty one.
                HashMap jsonMap = (HashMap)JSONValue.parse(s);
                ArrayList audioList = null;
                if (jsonMap != null) {
                    ArrayList jsonArrayList = (ArrayList)jsonMap.get("data");
                    if (jsonArrayList != null && jsonArrayList.size() > 0) {
                        audioList = new ArrayList<Audio>();
                        Audio audio = null;
                        for (Object audioObj : jsonArrayList) {
                            HashMap audioItem = (HashMap) audioObj;
                            audio = new Audio();
                            audio.path = String.valueOf((Long)audioItem.get("id"));
                            audio.title = (String)audioItem.get("name");
                            // The caller's category goes into composer. The caller's cover URL
                            // goes into both title3 and albumArt, and the station id into dbName.
                            audio.composer = category;
                            audio.title3 = coverUrl;
                            String bandThumb = (String)audioItem.get("cover_thumb");
                            String bandBig = (String)audioItem.get("cover_big");
                            if (bandThumb != null) {
                                audio.artists.add(bandThumb);
                            }
                            if (bandBig != null) {
                                audio.artists.add(bandBig);
                            }
                            audio.dbName = naviPath;
                            audio.albumArt = coverUrl;
                            audio.kind = 1201;
                            audio.sortOrder = 1201;

                            // The playback URL comes from "download_url_high", and "create_date"
                            // is stored in fileName. An item without a high-quality URL keeps a
                            // null url.
                            audio.url = (String) audioItem.get("download_url_high");
                            audio.fileName = (String) audioItem.get("create_date");
                            audioList.add(audio);
                        }
                    }
                }
                if(callback != null) {
                    callback.onSuccess(requestId, null, audioList, 0);
                }
            }
        });
    }

    /**
     * Has no body: no request is sent and the callback is never called.
     */
    @Override
    public void fetchAlbums(long requestId, String path, int index,
            int totalPage, ResultCallback callback) {
    }

    /**
     * Always returns null.
     */
    @Override
    public AudioList getAudioListByPage(String cpUrl, int currentPage,
            int totalNumberInCP) {
        return null;
    }

    /**
     * Runs a fixed chain of blocking requests and records one status map per step. Each map has
     * "method" and "result", plus "code" and "msg" when the step failed. The stages are
     * categories, tag stations, a station's audio, promoted stations, their audio, hot stations
     * and their audio.
     */
    @Override
    public ArrayList<HashMap<String, Object>> getResults() {
        ArrayList<HashMap<String, Object>> lizhiResults = new ArrayList<HashMap<String, Object>> ();
        try {
            // Anonymous handlers cannot assign captured local variables, so a mutable
            // BooleanPayload carries the "stage succeeded" flag between the handlers and the
            // loops. It is reset to false before each stage.
            final BooleanPayload result = new BooleanPayload();
            // With loopj's SyncHttpClient each get or post runs its handler before returning. That
            // is why lists filled inside handlers, such as categories, can be read by the very
            // next statement.
            SyncHttpClient client = new SyncHttpClient();
            // This local list shadows the categories field. Only ids and expanded flags are parsed
            // into it, because it is used only to find tag ids to probe.
            ArrayList<AudioCategory> categories = new ArrayList<AudioCategory>();
            result.enabled = false;
            String timestamp = currentTimestamp();
            long seq = nextSequence();
            String sig = signRequest(timestamp, seq);
            String url = String.format("http://open.lizhi.fm/v1/tag/clz_list?appkey=your_app_key&timestamp=%s&seq=%d&sig=%s&needTags=%d", timestamp, seq, sig, 1);

            // Stage one requests the same group-and-tag list as fetchCategories and adds a single
            // GET_CATEGORY_LIST entry.
            client.get(url, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
                    HashMap<String, Object> lizhiResult = new HashMap<String, Object> ();
                    lizhiResult.put("method", "GET_CATEGORY_LIST");
                    lizhiResult.put("result", false);
                    lizhiResult.put("code", statusCode);
                    lizhiResult.put("msg", s);
                    lizhiResults.add(lizhiResult);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String s) {
                    // A null body skips parsing. The categories list stays empty, and the check
                    // below then records a failure.
                    if (s != null) {
                        HashMap jsonMap = (HashMap) JSONValue.parse(s);
                        if (jsonMap != null) {
                            ArrayList rootArrayList = (ArrayList)jsonMap.get("data");
                            if (rootArrayList != null && rootArrayList.size() > 0) {
                                HashMap parentItem = null;
                                AudioCategory parentCategory = null;
                                for (Object rootObj : rootArrayList) {
                                    parentItem = (HashMap)rootObj;
                                    parentCategory = new AudioCategory();
                                    parentCategory.path = String.valueOf((Long)parentItem.get("id"));
                                    parentCategory.expanded = true;
                                    ArrayList childrenArrayList = (ArrayList) parentItem.get("tags");
                                    if (childrenArrayList != null && childrenArrayList.size() > 0) {
                                        HashMap childItem = null;
                                        AudioCategory childCategory = null;
                                        ArrayList<AudioCategory> children = new ArrayList<AudioCategory>();
                                        for (Object childObj : childrenArrayList) {
                                            childItem = (HashMap) childObj;
                                            childCategory = new AudioCategory();
                                            childCategory.path = String.valueOf((Long)childItem.get("id"));
                                            childCategory.expanded = false;
                                            children.add(childCategory);
                                        }
                                        parentCategory.children = children;
                                    }
                                    categories.add(parentCategory);
                                }
                            }
                        }
                    }
                    // Success here only means at least one group was parsed. The failure entry
                    // records the HTTP status and the body text.
                    if (categories.size() > 0) {
                        HashMap<String, Object> lizhiResult = new HashMap<String, Object> ();
                        lizhiResult.put("method", "GET_CATEGORY_LIST");
                        lizhiResult.put("result", true);
                        lizhiResults.add(lizhiResult);
                    } else {
                        HashMap<String, Object> lizhiResult = new HashMap<String, Object> ();
                        lizhiResult.put("method", "GET_CATEGORY_LIST");
                        lizhiResult.put("result", false);
                        lizhiResult.put("code", statusCode);
                        lizhiResult.put("msg", s);
                        lizhiResults.add(lizhiResult);
                    }
                }
            });

            // Collects station-info objects from the first tag that yields any. Stage three reads
            // their ids.
            ArrayList<HashMap> jsonArr = new ArrayList<HashMap>();
            result.enabled = false;
            for (AudioCategory category : categories) {
                if (category == null || category.children.size() <= 0) {
                    continue;
                }
                // Tags are tried one at a time. The loop stops after the first tag whose id list
                // and station-info POST both return data, so a full success sends one GET and one
                // POST.
                for (AudioCategory subCategory : category.children) {
                    if (subCategory == null) {
                        continue;
                    } else {
                        timestamp = currentTimestamp();
                        seq = nextSequence();
                        sig = signRequest(timestamp, seq);
                        // Each probe asks for the first 10 station ids of the tag, from start 0.
                        url = String.format("http://open.lizhi.fm/v1/tag/radio_id_list?appkey=your_app_key&timestamp=%s&seq=%d&sig=%s&id=%s&start=%d&cnt=%d", timestamp, seq, sig, subCategory.path, 0, 10);
                        client.get(url, new TextHttpResponseHandler() {
                            @Override
                            public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
                                HashMap<String, Object> lizhiResult = new HashMap<String, Object> ();
                                lizhiResult.put("method", "GET_RADIO_LIST");
                                lizhiResult.put("result", false);
                                lizhiResult.put("code", statusCode);
                                lizhiResult.put("msg", s);
                                lizhiResults.add(lizhiResult);
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, String s) {
                                if (s != null) {
                                    HashMap jsonMap = (HashMap) JSONValue.parse(s);
                                    if (jsonMap != null) {
                                        ArrayList jsonArrayList = (ArrayList) jsonMap.get("data");
                                        if (jsonArrayList != null && jsonArrayList.size() > 0) {
                                            String timestamp = currentTimestamp();
                                            long seq = nextSequence();
                                            String sig = signRequest(timestamp, seq);
                                            String url = String.format("http://open.lizhi.fm/v1/radio/radio_info?appkey=your_app_key&timestamp=%s&seq=%d&sig=%s", timestamp, seq, sig);
                                            String putdata = JSONValue.toJSONString(jsonArrayList);

                                            // The JSON body is wrapped as a UTF-8 StringEntity. If
                                            // that encoding were refused, the entity would stay
                                            // null and the exception would only be printed.
                                            StringEntity se = null;
                                            if (s != null) {
                                                try {
                                                    se = new StringEntity(putdata, "UTF-8");

                                                } catch (UnsupportedEncodingException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            // The first argument is the Android context that
                                            // loopj's post accepts. Here it is passed as null.
                                            client.post(null, url, se, "application/json", new TextHttpResponseHandler() {
                                                @Override
                                                public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
                                                    HashMap<String, Object> lizhiResult = new HashMap<String, Object> ();
                                                    lizhiResult.put("method", "GET_RADIO_LIST_2");
                                                    lizhiResult.put("result", false);
                                                    lizhiResult.put("code", statusCode);
                                                    lizhiResult.put("msg", s);
                                                    lizhiResults.add(lizhiResult);
                                                }

                                                @Override
                                                public void onSuccess(int statusCode, Header[] headers, String s) {
                                                    // A POST that returns an unparseable body, or empty
                                                    // data, is recorded as GET_RADIO_LIST_2 with result
                                                    // false.
                                                    HashMap jsonMap = (HashMap) JSONValue.parse(s);
                                                    if (jsonMap != null) {
                                                        ArrayList ajsonArr = (ArrayList) jsonMap.get("data");
                                                        if (ajsonArr != null && ajsonArr.size() > 0) {
                                                            // Adding the stations and setting the flag is what
                                                            // ends the tag loops below. This branch records a
                                                            // true GET_RADIO_LIST entry.
                                                            jsonArr.addAll(ajsonArr);
                                                            result.enabled = true;

                                                            HashMap<String, Object> lizhiResult = new HashMap<String, Object> ();
                                                            lizhiResult.put("method", "GET_RADIO_LIST");
                                                            lizhiResult.put("result", true);
                                                            lizhiResults.add(lizhiResult);
                                                        } else {
                                                            HashMap<String, Object> lizhiResult = new HashMap<String, Object> ();
                                                            lizhiResult.put("method", "GET_RADIO_LIST_2");
                                                            lizhiResult.put("result", false);
                                                            lizhiResult.put("code", statusCode);
                                                            lizhiResult.put("msg", s);
                                                            lizhiResults.add(lizhiResult);
                                                        }
                                                    } else {
                                                        HashMap<String, Object> lizhiResult = new HashMap<String, Object> ();
                                                        lizhiResult.put("method", "GET_RADIO_LIST_2");
                                                        lizhiResult.put("result", false);
                                                        lizhiResult.put("code", statusCode);
                                                        lizhiResult.put("msg", s);
                                                        lizhiResults.add(lizhiResult);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                                // Because the POST has already run when this line is reached, the
                                // flag tells whether it succeeded. A tag whose POST failed is
                                // recorded twice, once as GET_RADIO_LIST_2 and once as
                                // GET_RADIO_LIST, both false.
                                if (!result.enabled) {
                                    HashMap<String, Object> lizhiResult = new HashMap<String, Object> ();
                                    lizhiResult.put("method", "GET_RADIO_LIST");
                                    lizhiResult.put("result", false);
                                    lizhiResult.put("code", statusCode);
                                    lizhiResult.put("msg", s);
                                    lizhiResults.add(lizhiResult);
                                }
                            }
                        });
                        // Leaves the tag loop once a tag has succeeded. The check at the end of
                        // the outer loop then leaves the group loop too.
                        if (result.enabled) {
                            break;
                        }
                    }
                }
                if (result.enabled) {
                    break;
                }
            }

            // Stage three fetches the audio list of each collected station in order and stops at
            // the first one with at least one item. If no station was collected, the loop does not
            // run and no GET_AUDIO_LIST entry appears.
            result.enabled = false;
            for (HashMap jsonObj : jsonArr) {
                if (jsonObj == null) {
                    continue;
                } else {
                    timestamp = currentTimestamp();
                    seq = nextSequence();
                    sig = signRequest(timestamp, seq);
                    // The station's "id" value, a Long from the parser, is formatted with %s into
                    // its decimal text. The request asks for its first 10 audio items.
                    url = String.format("http://open.lizhi.fm/v1/audio/list?appkey=your_app_key&timestamp=%s&seq=%d&sig=%s&rid=%s&start=%d&cnt=%d", timestamp, seq, sig, jsonObj.get("id"), 0, 10);
                    client.get(url, new TextHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
                            HashMap<String, Object> lizhiResult = new HashMap<String, Object> ();
                            lizhiResult.put("method", "GET_AUDIO_LIST");
                            lizhiResult.put("result", false);
                            lizhiResult.put("code", statusCode);
                            lizhiResult.put("msg", s);
                            lizhiResults.add(lizhiResult);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String s) {
                            if (s != null) {
                                HashMap jsonMap = (HashMap) JSONValue.parse(s);
                                if (jsonMap != null) {
                                    ArrayList jsonArrayList = (ArrayList) jsonMap.get("data");
                                    if (jsonArrayList != null && jsonArrayList.size() > 0) {
                                        // Only a non-empty audio list counts as success. An empty
                                        // list is recorded as a GET_AUDIO_LIST failure, and the
                                        // next station is tried.
                                        result.enabled = true;

                                        HashMap<String, Object> lizhiResult = new HashMap<String, Object> ();
                                        lizhiResult.put("method", "GET_AUDIO_LIST");
                                        lizhiResult.put("result", true);
                                        lizhiResults.add(lizhiResult);
                                    } else {
                                        HashMap<String, Object> lizhiResult = new HashMap<String, Object> ();
                                        lizhiResult.put("method", "GET_AUDIO_LIST");
                                        lizhiResult.put("result", false);
                                        lizhiResult.put("code", statusCode);
                                        lizhiResult.put("msg", s);
                                        lizhiResults.add(lizhiResult);
                                    }
                                } else {
                                    HashMap<String, Object> lizhiResult = new HashMap<String, Object> ();
                                    lizhiResult.put("method", "GET_AUDIO_LIST");
                                    lizhiResult.put("result", false);
                                    lizhiResult.put("code", statusCode);
                                    lizhiResult.put("msg", s);
                                    lizhiResults.add(lizhiResult);
                                }
                            } else {
                                HashMap<String, Object> lizhiResult = new HashMap<String, Object> ();
                                lizhiResult.put("method", "GET_AUDIO_LIST");
                                lizhiResult.put("result", false);
                                lizhiResult.put("code", statusCode);
                                lizhiResult.put("msg", s);
                                lizhiResults.add(lizhiResult);
                            }
                        }
                    });
                    if (result.enabled) {
                        break;
                    }
                }
            }

            // Stage four probes the promoted list. Here "data" is an object whose "id_list" holds
            // the station ids, not a bare array as in the tag endpoint.
            ArrayList<HashMap> promoRadios = new ArrayList<HashMap>();
            result.enabled = false;
            timestamp = currentTimestamp();
            seq = nextSequence();
            sig = signRequest(timestamp, seq);
            // The request asks for the first 10 promoted stations.
            url = String.format("http://open.lizhi.fm/v1/radio/promo_list?appkey=your_app_key&timestamp=%s&seq=%d&sig=%s&start=%d&cnt=%d", timestamp, seq, sig, 0, 10);
            client.get(url, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
                    HashMap<String, Object> lizhiResult = new HashMap<String, Object> ();
                    lizhiResult.put("method", "GET_TAG_RECOMMENDED_RADIO_LIST");
                    lizhiResult.put("result", false);
                    lizhiResult.put("code", statusCode);
                    lizhiResult.put("msg", s);
                    lizhiResults.add(lizhiResult);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String s) {
                    if (s != null) {
                        HashMap jsonMap = (HashMap) JSONValue.parse(s);
                        if (jsonMap != null) {
                            // json-simple gives nested objects as maps, so "data" is cast to
                            // HashMap before "id_list" is read from it.
                            HashMap subJsonMap = (HashMap) jsonMap
                                    .get("data");
                            if (subJsonMap != null) {
                                ArrayList jsonArrayList = (ArrayList) subJsonMap
                                        .get("id_list");
                                if (jsonArrayList != null
                                        && jsonArrayList.size() > 0) {
                                    String timestamp = currentTimestamp();
                                    long seq = nextSequence();
                                    String sig = signRequest(timestamp, seq);
                                    String url = String
                                            .format("http://open.lizhi.fm/v1/radio/radio_info?appkey=your_app_key&timestamp=%s&seq=%d&sig=%s",
                                                    timestamp, seq, sig);
                                    String putdata = JSONValue
                                            .toJSONString(jsonArrayList);

                                    StringEntity se = null;
                                    if (s != null) {
                                        try {
                                            se = new StringEntity(putdata,
                                                    "UTF-8");

                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    client.post(
                                            null,
                                            url,
                                            se,
                                            "application/json",
                                            new TextHttpResponseHandler() {
                                                @Override
                                                public void onFailure(
                                                        int statusCode,
                                                        Header[] headers,
                                                        String s,
                                                        Throwable throwable) {
                                                    HashMap<String, Object> lizhiResult = new HashMap<String, Object>();
                                                    lizhiResult
                                                            .put("method",
                                                                    "GET_TAG_RECOMMENDED_RADIO_LIST_2");
                                                    lizhiResult.put("result",
                                                            false);
                                                    lizhiResult.put("code",
                                                            statusCode);
                                                    lizhiResult.put("msg", s);
                                                    lizhiResults
                                                            .add(lizhiResult);
                                                }

                                                @Override
                                                public void onSuccess(
                                                        int statusCode,
                                                        Header[] headers,
                                                        String s) {
                                                    HashMap jsonMap = (HashMap) JSONValue
                                                            .parse(s);
                                                    if (jsonMap != null) {
                                                        ArrayList ajsonArr = (ArrayList) jsonMap
                                                                .get("data");
                                                        if (ajsonArr != null
                                                                && ajsonArr
                                                                        .size() > 0) {
                                                            // The promoted station objects are stored for stage
                                                            // five, and the flag stops the outer failure entry
                                                            // below from being added.
                                                            promoRadios.addAll(ajsonArr);
                                                            result.enabled = true;

                                                            HashMap<String, Object> lizhiResult = new HashMap<String, Object>();
                                                            lizhiResult
                                                                    .put("method",
                                                                            "GET_TAG_RECOMMENDED_RADIO_LIST");
                                                            lizhiResult
                                                                    .put("result",
                                                                            true);
                                                            lizhiResults
                                                                    .add(lizhiResult);
                                                        } else {
                                                            HashMap<String, Object> lizhiResult = new HashMap<String, Object>();
                                                            lizhiResult
                                                                    .put("method",
                                                                            "GET_TAG_RECOMMENDED_RADIO_LIST_2");
                                                            lizhiResult
                                                                    .put("result",
                                                                            false);
                                                            lizhiResult.put(
                                                                    "code",
                                                                    statusCode);
                                                            lizhiResult.put(
                                                                    "msg", s);
                                                            lizhiResults
                                                                    .add(lizhiResult);
                                                        }
                                                    } else {
                                                        HashMap<String, Object> lizhiResult = new HashMap<String, Object>();
                                                        lizhiResult
                                                                .put("method",
                                                                        "GET_TAG_RECOMMENDED_RADIO_LIST_2");
                                                        lizhiResult.put(
                                                                "result", false);
                                                        lizhiResult.put("code",
                                                                statusCode);
                                                        lizhiResult
                                                                .put("msg", s);
                                                        lizhiResults
                                                                .add(lizhiResult);
                                                    }
                                                }
                                            });
                                }
                            }
                        }
                    }
                    // The id-list response is recorded as a failure whenever the station-info step
                    // did not succeed, including a missing id list. A failed POST therefore adds
                    // both a _2 entry and this one.
                    if (!result.enabled) {
                        HashMap<String, Object> lizhiResult = new HashMap<String, Object>();
                        lizhiResult
                                .put("method", "GET_TAG_RECOMMENDED_RADIO_LIST");
                        lizhiResult.put("result", false);
                        lizhiResult.put("code", statusCode);
                        lizhiResult.put("msg", s);
                        lizhiResults.add(lizhiResult);
                    }
                }
            });
            // Stage five works like stage three over the promoted stations, recording
            // GET_AUDIO_LIST_2 and stopping at the first station with audio.
            result.enabled = false;
            for (HashMap jsonObj : promoRadios) {
                if (jsonObj == null) {
                    continue;
                } else {
                    timestamp = currentTimestamp();
                    seq = nextSequence();
                    sig = signRequest(timestamp, seq);
                    // The request asks for audio items 0 to 9 of this promoted station.
                    url = String.format("http://open.lizhi.fm/v1/audio/list?appkey=your_app_key&timestamp=%s&seq=%d&sig=%s&rid=%s&start=%d&cnt=%d", timestamp, seq, sig, jsonObj.get("id"), 0, 10);
                    client.get(url, new TextHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
                            HashMap<String, Object> lizhiResult = new HashMap<String, Object> ();
                            lizhiResult.put("method", "GET_AUDIO_LIST_2");
                            lizhiResult.put("result", false);
                            lizhiResult.put("code", statusCode);
                            lizhiResult.put("msg", s);
                            lizhiResults.add(lizhiResult);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String s) {
                            if (s != null) {
                                HashMap jsonMap = (HashMap) JSONValue.parse(s);
                                if (jsonMap != null) {
                                    ArrayList jsonArrayList = (ArrayList) jsonMap.get("data");
                                    if (jsonArrayList != null && jsonArrayList.size() > 0) {
                                        result.enabled = true;

                                        HashMap<String, Object> lizhiResult = new HashMap<String, Object> ();
                                        lizhiResult.put("method", "GET_AUDIO_LIST_2");
                                        lizhiResult.put("result", true);
                                        lizhiResults.add(lizhiResult);
                                    } else {
                                        HashMap<String, Object> lizhiResult = new HashMap<String, Object> ();
                                        lizhiResult.put("method", "GET_AUDIO_LIST_2");
                                        lizhiResult.put("result", false);
                                        lizhiResult.put("code", statusCode);
                                        lizhiResult.put("msg", s);
                                        lizhiResults.add(lizhiResult);
                                    }
                                } else {
                                    HashMap<String, Object> lizhiResult = new HashMap<String, Object> ();
                                    lizhiResult.put("method", "GET_AUDIO_LIST_2");
                                    lizhiResult.put("result", false);
                                    lizhiResult.put("code", statusCode);
                                    lizhiResult.put("msg", s);
                                    lizhiResults.add(lizhiResult);
                                }
                            } else {
                                HashMap<String, Object> lizhiResult = new HashMap<String, Object> ();
                                lizhiResult.put("method", "GET_AUDIO_LIST_2");
                                lizhiResult.put("result", false);
                                lizhiResult.put("code", statusCode);
                                lizhiResult.put("msg", s);
                                lizhiResults.add(lizhiResult);
                            }
                        }
                    });
                    if (result.enabled) {
                        break;
                    }
                }
            }

            // Stage six mirrors stage four for the hot list, with entries named
            // GET_TAG_HOT_RADIO_LIST and GET_TAG_HOT_RADIO_LIST_2.
            ArrayList<HashMap> hotRadios = new ArrayList<HashMap>();
            result.enabled = false;
            timestamp = currentTimestamp();
            seq = nextSequence();
            sig = signRequest(timestamp, seq);
            // The request asks for the first 10 hot stations. The reply is read for the same
            // data.id_list shape as the promoted list.
            url = String.format("http://open.lizhi.fm/v1/radio/hot_list?appkey=your_app_key&timestamp=%s&seq=%d&sig=%s&start=%d&cnt=%d", timestamp, seq, sig, 0, 10);
            client.get(url, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
                    HashMap<String, Object> lizhiResult = new HashMap<String, Object> ();
                    lizhiResult.put("method", "GET_TAG_HOT_RADIO_LIST");
                    lizhiResult.put("result", false);
                    lizhiResult.put("code", statusCode);
                    lizhiResult.put("msg", s);
                    lizhiResults.add(lizhiResult);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String s) {
                    if (s != null) {
                        HashMap jsonMap = (HashMap) JSONValue.parse(s);
                        if (jsonMap != null) {
                            HashMap subJsonMap = (HashMap) jsonMap.get("data");
                            if (subJsonMap != null) {
                                ArrayList jsonArrayList = (ArrayList) subJsonMap.get("id_list");
                                if (jsonArrayList != null && jsonArrayList.size() > 0) {
                                    String timestamp = currentTimestamp();
                                    long seq = nextSequence();
                                    String sig = signRequest(timestamp, seq);
                                    String url = String.format("http://open.lizhi.fm/v1/radio/radio_info?appkey=your_app_key&timestamp=%s&seq=%d&sig=%s", timestamp, seq, sig);
                                    String putdata = JSONValue.toJSONString(jsonArrayList);

                                    StringEntity se = null;
                                    if (s != null) {
                                        try {
                                            se = new StringEntity(putdata, "UTF-8");

                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    client.post(null, url, se, "application/json", new TextHttpResponseHandler() {
                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
                                            HashMap<String, Object> lizhiResult = new HashMap<String, Object> ();
                                            lizhiResult.put("method", "GET_TAG_HOT_RADIO_LIST_2");
                                            lizhiResult.put("result", false);
                                            lizhiResult.put("code", statusCode);
                                            lizhiResult.put("msg", s);
                                            lizhiResults.add(lizhiResult);
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, String s) {
                                            HashMap jsonMap = (HashMap) JSONValue.parse(s);
                                            if (jsonMap != null) {
                                                ArrayList ajsonArr = (ArrayList) jsonMap.get("data");
                                                if (ajsonArr != null && ajsonArr.size() > 0) {
                                                    // The hot stations are stored for stage seven, and
                                                    // the flag stops the failure entry below from being
                                                    // added.
                                                    hotRadios.addAll(ajsonArr);
                                                    result.enabled = true;

                                                    HashMap<String, Object> lizhiResult = new HashMap<String, Object> ();
                                                    lizhiResult.put("method", "GET_TAG_HOT_RADIO_LIST");
                                                    lizhiResult.put("result", true);
                                                    lizhiResults.add(lizhiResult);
                                                } else {
                                                    HashMap<String, Object> lizhiResult = new HashMap<String, Object> ();
                                                    lizhiResult.put("method", "GET_TAG_HOT_RADIO_LIST_2");
                                                    lizhiResult.put("result", false);
                                                    lizhiResult.put("code", statusCode);
                                                    lizhiResult.put("msg", s);
                                                    lizhiResults.add(lizhiResult);
                                                }
                                            } else {
                                                HashMap<String, Object> lizhiResult = new HashMap<String, Object> ();
                                                lizhiResult.put("method", "GET_TAG_HOT_RADIO_LIST_2");
                                                lizhiResult.put("result", false);
                                                lizhiResult.put("code", statusCode);
                                                lizhiResult.put("msg", s);
                                                lizhiResults.add(lizhiResult);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                    // As in stage four, this failure entry is added when the two-step lookup did
                    // not produce stations. It can follow a _2 failure already recorded by the
                    // POST handler.
                    if (!result.enabled) {
                        HashMap<String, Object> lizhiResult = new HashMap<String, Object> ();
                        lizhiResult.put("method", "GET_TAG_HOT_RADIO_LIST");
                        lizhiResult.put("result", false);
                        lizhiResult.put("code", statusCode);
                        lizhiResult.put("msg", s);
                        lizhiResults.add(lizhiResult);
                    }
                }
            });
            // Stage seven checks audio for the hot stations, recording GET_AUDIO_LIST_3 and
            // stopping at the first station that returns items.
            result.enabled = false;
            for (HashMap jsonObj : hotRadios) {
                if (jsonObj == null) {
                    continue;
                } else {
                    timestamp = currentTimestamp();
                    seq = nextSequence();
                    sig = signRequest(timestamp, seq);
                    // The request asks for audio items 0 to 9 of this hot station.
                    url = String.format("http://open.lizhi.fm/v1/audio/list?appkey=your_app_key&timestamp=%s&seq=%d&sig=%s&rid=%s&start=%d&cnt=%d", timestamp, seq, sig, jsonObj.get("id"), 0, 10);
                    client.get(url, new TextHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
                            HashMap<String, Object> lizhiResult = new HashMap<String, Object> ();
                            lizhiResult.put("method", "GET_AUDIO_LIST_3");
                            lizhiResult.put("result", false);
                            lizhiResult.put("code", statusCode);
                            lizhiResult.put("msg", s);
                            lizhiResults.add(lizhiResult);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String s) {
                            if (s != null) {
                                HashMap jsonMap = (HashMap) JSONValue.parse(s);
                                if (jsonMap != null) {
                                    ArrayList jsonArrayList = (ArrayList) jsonMap.get("data");
                                    if (jsonArrayList != null && jsonArrayList.size() > 0) {
                                        result.enabled = true;

                                        HashMap<String, Object> lizhiResult = new HashMap<String, Object> ();
                                        lizhiResult.put("method", "GET_AUDIO_LIST_3");
                                        lizhiResult.put("result", true);
                                        lizhiResults.add(lizhiResult);
                                    } else {
                                        HashMap<String, Object> lizhiResult = new HashMap<String, Object> ();
                                        lizhiResult.put("method", "GET_AUDIO_LIST_3");
                                        lizhiResult.put("result", false);
                                        lizhiResult.put("code", statusCode);
                                        lizhiResult.put("msg", s);
                                        lizhiResults.add(lizhiResult);
                                    }
                                } else {
                                    HashMap<String, Object> lizhiResult = new HashMap<String, Object> ();
                                    lizhiResult.put("method", "GET_AUDIO_LIST_3");
                                    lizhiResult.put("result", false);
                                    lizhiResult.put("code", statusCode);
                                    lizhiResult.put("msg", s);
                                    lizhiResults.add(lizhiResult);
                                }
                            } else {
                                HashMap<String, Object> lizhiResult = new HashMap<String, Object> ();
                                lizhiResult.put("method", "GET_AUDIO_LIST_3");
                                lizhiResult.put("result", false);
                                lizhiResult.put("code", statusCode);
                                lizhiResult.put("msg", s);
                                lizhiResults.add(lizhiResult);
                            }
                        }
                    });
                    // The break sees a success set by this station's handler, because the
                    // synchronous client ran that handler before get returned.
                    if (result.enabled) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The list order follows the order in which requests completed, so a caller can read it as
        // the sequence of steps taken.
        return lizhiResults;
    }

    /**
     * Loads one page of promoted stations in two steps: signed GET for the ids and total, then a
     * POST of the ids to the station-info endpoint. The total is reported along with the stations.
     */
    private static void loadPromoList(final long requestId, int offset, int count, final ResultCallback callback) {
        String timestamp = currentTimestamp();
        long seq = nextSequence();
        String sig = signRequest(timestamp, seq);
        // start is offset * count. For example, offset 1 and count 15 ask for items 15 to 29.
        String url = String.format("http://open.lizhi.fm/v1/radio/promo_list?appkey=your_app_key&timestamp=%s&seq=%d&sig=%s&start=%d&cnt=%d", timestamp, seq, sig, offset * count, count);

        HttpHelper.get(url, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                if(callback != null) {
                    callback.onFailure(requestId, i, s);
                }
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                // total stays 0 unless the reply carries a usable "total" inside "data". A missing
                // or unparseable reply reaches the null success at the end.
                HashMap jsonMap = (HashMap) JSONValue.parse(s);
                long total = 0;
                if (jsonMap != null) {
                    HashMap subJsonMap = (HashMap) jsonMap.get("data");
                    if (subJsonMap != null) {
                        // The total is accepted as an Integer, Long or Double. A Double is
                        // truncated, so 12.0 becomes 12, and any other type leaves 0.
                        Object smapObj = subJsonMap.get("total");
                        if (smapObj != null) {
                            if (smapObj instanceof Integer) {
                                total = (long)smapObj;
                            } else if(smapObj instanceof Long) {
                                total = (long)smapObj;
                            } else if(smapObj instanceof Double) {
                                total =  ((Double) smapObj).longValue();
                            }
                        }
                        // Station ids sit in data.id_list. A missing or empty list skips the POST
                        // and reports a null list with total 0.
                        ArrayList jsonArrayList = (ArrayList)subJsonMap.get("id_list");
                        if (jsonArrayList != null && jsonArrayList.size() > 0) {
                            String timestamp = currentTimestamp();
                            long seq = nextSequence();
                            String sig = signRequest(timestamp, seq);
                            String url = String.format("http://open.lizhi.fm/v1/radio/radio_info?appkey=your_app_key&timestamp=%s&seq=%d&sig=%s", timestamp, seq, sig);
                            String putdata = JSONValue.toJSONString(jsonArrayList);
                            // total is assigned in several places, so it is not effectively final
                            // and the inner handler cannot capture it. This final copy carries the
                            // value into that handler.
                            final long retTotal = total;
                            HttpHelper.post(url, putdata, "application/json", new TextHttpResponseHandler() {
                                @Override
                                public void onFailure(int i, Header[] headers,
                                                      String s, Throwable throwable) {
                                    if (callback != null) {
                                        callback.onFailure(requestId, i, s);
                                    }
                                }

                                @Override
                                public void onSuccess(int i, Header[] headers, String s) {
                                    HashMap jsonMap = (HashMap) JSONValue.parse(s);
                                    ArrayList audioList = null;
                                    if (jsonMap != null) {
                                        ArrayList jsonArrayList = (ArrayList)jsonMap.get("data");
                                        if (jsonArrayList != null) {
                                            audioList = new ArrayList<AlbumOrRadio>();
                                            HashMap jsonItem = null;
                                            AlbumOrRadio radio = null;
                                            for (Object jsonObj : jsonArrayList) {
                                                jsonItem = (HashMap)jsonObj;
                                                radio = new AlbumOrRadio();
                                                radio.path = String.valueOf((Long)jsonItem.get("id"));
                                                radio.title = (String)jsonItem.get("name");
                                                radio.subtitle2 = (String)jsonItem.get("usr_name");
                                                radio.coverUrl = (String)jsonItem.get("band");
                                                radio.artist = (String)jsonItem.get("desc");
                                                String coverThumb = (String)jsonItem.get("cover_thumb");
                                                String coverBig = (String)jsonItem.get("cover_big");
                                                if (coverThumb != null) {
                                                    radio.genres.add(coverThumb);
                                                }
                                                if (coverBig != null) {
                                                    radio.genres.add(coverBig);
                                                }
                                                radio.createTime = (Long) jsonItem.get("audio_count");
                                                radio.updateTime = (Long) jsonItem.get("fav_count");
                                                radio.isRadio = true;
                                                radio.isStream = false;
                                                radio.kind = 1201;
                                                radio.sortOrder = 1201;
                                                audioList.add(radio);
                                            }
                                        }
                                    }
                                    if(callback != null) {
                                        // Unlike fetchPlaylist, this passes the server's total, so
                                        // the caller can tell how many pages exist. For example, a
                                        // total of 45 with 20 per page means three pages.
                                        callback.onSuccess(requestId, null, audioList, retTotal);
                                    }
                                }
                            });
                            return;
                        }
                    }
                }

                // Reached when the reply has no usable id list. The caller gets success with a
                // null list and 0, not a failure.
                if(callback != null) {
                    callback.onSuccess(requestId, null, null, 0);
                }
            }
        });
    }

    /**
     * Loads one page of hot stations. It is the same two-step flow as loadPromoList, but the id
     * list comes from the hot-list endpoint.
     */
    private static void loadHotList(final long requestId, int offset, int count, final ResultCallback callback) {
        String timestamp = currentTimestamp();
        long seq = nextSequence();
        String sig = signRequest(timestamp, seq);
        // Paging follows the same rule: start = offset * count and cnt = count.
        String url = String.format("http://open.lizhi.fm/v1/radio/hot_list?appkey=your_app_key&timestamp=%s&seq=%d&sig=%s&start=%d&cnt=%d", timestamp, seq, sig, offset * count, count);

        HttpHelper.get(url, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                if(callback != null) {
                    callback.onFailure(requestId, i, s);
                }
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                // The total is parsed the same way as in loadPromoList: Integer, Long or Double,
                // with anything else leaving 0.
                HashMap jsonMap = (HashMap) JSONValue.parse(s);
                long total = 0;
                if (jsonMap != null) {
                    HashMap subJsonMap = (HashMap) jsonMap.get("data");
                    if (subJsonMap != null) {
                        Object smapObj = subJsonMap.get("total");
                        if (smapObj != null) {
                            if (smapObj instanceof Integer) {
                                total = (long)smapObj;
                            } else if(smapObj instanceof Long) {
                                total = (long)smapObj;
                            } else if(smapObj instanceof Double) {
                                total =  ((Double) smapObj).longValue();
                            }
                        }
                        ArrayList jsonArrayList = (ArrayList)subJsonMap.get("id_list");
                        if (jsonArrayList != null && jsonArrayList.size() > 0) {
                            String timestamp = currentTimestamp();
                            long seq = nextSequence();
                            String sig = signRequest(timestamp, seq);
                            String url = String.format("http://open.lizhi.fm/v1/radio/radio_info?appkey=your_app_key&timestamp=%s&seq=%d&sig=%s", timestamp, seq, sig);
                            String putdata = JSONValue.toJSONString(jsonArrayList);
                            // A final copy of the total so the inner POST handler can pass it to
                            // the callback.
                            final long retTotal = total;
                            HttpHelper.post(url, putdata, "application/json", new TextHttpResponseHandler() {
                                @Override
                                public void onFailure(int i, Header[] headers,
                                                      String s, Throwable throwable) {
                                    if (callback != null) {
                                        callback.onFailure(requestId, i, s);
                                    }
                                }

                                @Override
                                public void onSuccess(int i, Header[] headers, String s) {
                                    HashMap jsonMap = (HashMap) JSONValue.parse(s);
                                    ArrayList audioList = null;
                                    if (jsonMap != null) {
                                        ArrayList jsonArrayList = (ArrayList)jsonMap.get("data");
                                        if (jsonArrayList != null) {
                                            audioList = new ArrayList<AlbumOrRadio>();
                                            HashMap jsonItem = null;
                                            AlbumOrRadio radio = null;
                                            for (Object jsonObj : jsonArrayList) {
                                                jsonItem = (HashMap)jsonObj;
                                                radio = new AlbumOrRadio();
                                                radio.path = String.valueOf((Long)jsonItem.get("id"));
                                                radio.title = (String)jsonItem.get("name");
                                                radio.subtitle2 = (String)jsonItem.get("usr_name");
                                                radio.coverUrl = (String)jsonItem.get("band");
                                                radio.artist = (String)jsonItem.get("desc");
                                                String coverThumb = (String)jsonItem.get("cover_thumb");
                                                String coverBig = (String)jsonItem.get("cover_big");
                                                if (coverThumb != null) {
                                                    radio.genres.add(coverThumb);
                                                }
                                                if (coverBig != null) {
                                                    radio.genres.add(coverBig);
                                                }
                                                radio.createTime = (Long) jsonItem.get("audio_count");
                                                radio.updateTime = (Long) jsonItem.get("fav_count");
                                                radio.isRadio = true;
                                                radio.isStream = false;
                                                radio.kind = 1201;
                                                radio.sortOrder = 1201;
                                                audioList.add(radio);
                                            }
                                        }
                                    }
                                    if(callback != null) {
                                        callback.onSuccess(requestId, null, audioList, retTotal);
                                    }
                                }
                            });
                            return;
                        }
                    }
                }

                // With no ids to look up, the callback gets a null list and total 0.
                if(callback != null) {
                    callback.onSuccess(requestId, null, null, 0);
                }
            }
        });
    }

    /**
     * Returns the thumbnail cover URL of the first station under tag id, or null. It blocks the
     * calling thread for two HTTP round trips and uses plain URLConnection instead of the async
     * helper.
     */
    public String getRadioCover(String id){
        String coverUrl = null;
        String timestamp = currentTimestamp();
        long seq = nextSequence();
        String sig = signRequest(timestamp, seq);
        // cnt is 1, so only the first station of the tag is asked for, and its cover stands for
        // the whole tag.
        String listUrl = String.format("http://open.lizhi.fm/v1/tag/radio_id_list?appkey=your_app_key&timestamp=%s&seq=%d&sig=%s&id=%s&start=%d&cnt=%d", timestamp, seq, sig, id, 0, 1);

        URL url = null;
        InputStream listIn = null;
        InputStream coverIn = null;
        // Any problem opening the first connection returns null right away, before anything needs
        // closing.
        try {
            url = new URL(listUrl);
            URLConnection connection = url.openConnection();
            connection.connect();
            listIn = connection.getInputStream();
        } catch (Exception e1) {
            return coverUrl;
        }
        // If there is no stream there is nothing to read, so the current null is returned.
        if (listIn == null) {
            return coverUrl;
        }
        try {
            // The whole id-list reply is read into one string before parsing, and
            // DensityUtils.readStream does the reading.
            String result = DensityUtils.readStream(listIn);
            if (result != null) {
                HashMap jsonMap = (HashMap)JSONValue.parse(result);
                if (jsonMap != null) {
                    ArrayList jsonArrayList = (ArrayList)jsonMap.get("data");
                    if (jsonArrayList != null && jsonArrayList.size() > 0) {
                        // The ids from "data" are serialized back to JSON and form the POST body,
                        // as in fetchPlaylist.
                        String putdata = JSONValue.toJSONString(jsonArrayList);
                        timestamp = currentTimestamp();
                        seq = nextSequence();
                        sig = signRequest(timestamp, seq);
                        String coverApiUrl = String.format("http://open.lizhi.fm/v1/radio/radio_info?appkey=your_app_key&timestamp=%s&seq=%d&sig=%s", timestamp, seq, sig);
                        // The second request is signed with its own timestamp and sequence number,
                        // taken after the first reply arrived.
                        HttpURLConnection coverConnection = (HttpURLConnection) new URL(coverApiUrl).openConnection();
                        coverConnection.setRequestProperty("accept", "*/*");
                        coverConnection.setRequestProperty("connection", "Keep-Alive");
                        coverConnection.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
                        coverConnection.setRequestMethod("POST");
                        coverConnection.setDoOutput(true);
                        coverConnection.setDoInput(true);
                        coverConnection.setUseCaches(false);
                        coverConnection.setRequestProperty("Content-Type", "application/json");
                        // Content-Length is computed from the same getBytes() call that is written
                        // below, so the header matches the byte count sent in the platform default
                        // charset.
                        coverConnection.setRequestProperty("Content-Length", String.valueOf(putdata.getBytes().length));
                        OutputStream os = null;
                        // The body must be written and the stream closed before getInputStream,
                        // which sends the request and waits for the reply.
                        os = coverConnection.getOutputStream();
                        if(os != null) {
                            os.write(putdata.getBytes());
                            os.flush();
                            os.close();
                        }
                        // getInputStream throws on an HTTP error status. The outer catch absorbs
                        // it, and the method returns null.
                        coverIn = coverConnection.getInputStream();

                        try {
                            if (coverIn != null) {
                                String coverJsonResult = DensityUtils.readStream(coverIn);
                                if (coverJsonResult != null) {
                                    HashMap coverJsonMap = (HashMap)JSONValue.parse(coverJsonResult);
                                    if (coverJsonMap != null) {
                                        ArrayList coverJsonArrayList = (ArrayList)coverJsonMap.get("data");
                                        if (coverJsonArrayList != null && coverJsonArrayList.size() > 0) {
                                            // Only the first station in the info reply is used.
                                            // Its "cover_thumb" may itself be absent, which also
                                            // gives null.
                                            HashMap jsonItem = (HashMap)coverJsonArrayList.get(0);
                                            if (jsonItem != null) {
                                                coverUrl = (String)jsonItem.get("cover_thumb");
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception ee) {
                            // An error while reading or parsing the cover reply discards any
                            // partial value, so the method returns null.
                            coverUrl = null;
                        } finally {
                            // The cover stream is closed here. The list stream is closed by the
                            // outer finally, and each stream is closed only if it was opened.
                            if (coverIn != null)
                                coverIn.close();
                        }
                    }
                }

            }
        } catch (Exception e) {
            // failures fall through and return the current result
        } finally {
            // Errors while closing are ignored and do not change the returned value.
            if (listIn != null)
                try {
                    listIn.close();
                } catch (Exception ee) {
                }
        }
        // The result is the cover thumbnail URL or null. No exception reaches the caller.
        return coverUrl;
    }

    /**
     * Synchronized on the class so concurrent requests from any instance get distinct numbers.
     * Pre-increment makes the first value 1, then 2 and so on; the counter restarts only with the
     * process.
     */
    private static synchronized long nextSequence() {
        return ++sequence;
    }

    /**
     * Formats the current time as 14 digits, year first down to seconds, in the device's default
     * time zone. That same string goes into both the signature and the URL.
     */
    private static String currentTimestamp() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe, and
        // this method runs from several callbacks.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date curDate = new Date(System.currentTimeMillis()); // 获取当前时间
        return sdf.format(curDate);
    }

    /**
     * Builds the request signature by joining the app key, the timestamp, the sequence number and
     * the app secret with "|". For example, sequence 7 gives key|timestamp|7|secret. The two
     * middle values must match the ones placed in the URL.
     */
    private static String signRequest(String timestamp, long seq) {
        StringBuilder sb = new StringBuilder();
        sb.append("your_app_key");
        sb.append("|");
        sb.append(timestamp);
        sb.append("|");
        sb.append(seq);
        sb.append("|");
        sb.append("your_app_secret");

        // The joined string is turned into the sig parameter by DensityUtils.signature and
        // returned exactly as it produces it, with nothing added here before it goes into the URL.
        String sig = DensityUtils.signature(sb.toString());
        return sig;
    }
}
