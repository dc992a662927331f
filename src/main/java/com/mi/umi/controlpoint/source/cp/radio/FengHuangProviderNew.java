/*
 * Fetches radio content over HTTP from a JSON API and turns each reply into the app's
 * AudioCategory, AlbumOrRadio, Audio and ContainerItem objects. Each request builds a sorted
 * parameter map and signs it with sign. It then puts the app id, token, signature and any id or
 * page number into the URL path and parses the JSON body with json-simple. The HttpHelper-based
 * methods hand the built list and a total count to ResultCallback.onSuccess, or pass the status
 * and body to onFailure. Browsing goes from categories to child categories by cid, programs by cid
 * and resources by pid; getResults walks that same chain with blocking calls.
 */
package com.mi.umi.controlpoint.source.cp.radio;

import android.content.Context;

import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.AlbumOrRadio;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.AudioCategory;
import com.mi.umi.controlpoint.data.ContainerItem;
import com.mi.umi.controlpoint.data.aidl.AudioList;
import com.mi.umi.controlpoint.data.aidl.BooleanPayload;
import com.mi.umi.controlpoint.source.cp.ProviderBase.ResultCallback;
import com.mi.umi.controlpoint.source.cp.RadioProvider;
import com.mi.umi.controlpoint.utils.DensityUtils;
import com.mi.umi.controlpoint.utils.HttpHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.http.Header;
import org.json.simple.JSONValue;

/**
 * RadioProvider backed by the remote API. Instance methods read and write only the static cache
 * and their own locals, and the search entry points are static, so two instances share the same
 * cache.
 */
public class FengHuangProviderNew implements RadioProvider {
    private static final String logTag = FengHuangProviderNew.class.getSimpleName();
    private Context context = null;
    /**
     * Shared across all instances. fetchCategories clears it when a request starts and stores the
     * flat channel list, or null, once a successful-status reply has been handled; no method shown
     * here reads it.
     */
    private static ArrayList<AudioCategory> cachedCategories = null;


    public FengHuangProviderNew(Context context) {
        this.context = context;
    }




    /**
     * Builds the request signature from the parameters in ascending key order, because TreeMap
     * iterates sorted. For keys appid, token, cid and pagenum the base text is
     * "appid=A&cid=C&pagenum=P&token=T&", with the trailing ampersand kept. It returns null only
     * when params is null; an empty map signs just the key.
     */
    private static String sign(TreeMap <String, String> params){
        String baseString = null;
        if(null != params){
            Set<Map.Entry<String, String>> set = params.entrySet();
            if(null != set){
                Iterator<Map.Entry<String, String>> it = set.iterator();
                if(null != it){
                    String str = "";
                    while(it.hasNext()){
                        Map.Entry<String, String> entry = it.next();
                        if(null != entry){
                            // String concatenation writes a null value as the text "null". The
                            // signed string then differs from whatever the URL path shows for that
                            // value.
                            str += entry.getKey() + "=" + entry.getValue() + "&";
                        }
                    }

                    // The sign key is appended directly after the last ampersand, and the whole
                    // text is passed to DensityUtils.signature, whose result becomes the signature
                    // path segment.
                    baseString = DensityUtils.signature(str + "YOUR_SIGN_KEY");
                }
            }
        }
        return baseString;
    }

    /**
     * Sends no request and reports success at once with a null list and count 0, so callers treat
     * this source as having no recommendations.
     */
    @Override
    public void fetchRecommend(long requestId, Context context, ResultCallback callback) {
        if(callback != null){
            callback.onSuccess(requestId, null, null, 0);
        }
    }

    /**
     * Like fetchRecommend: reports an immediate empty success with no request, so the hot list for
     * this source is always null with count 0.
     */
    @Override
    public void fetchHot(long requestId, Context context, ResultCallback callback) {
        if(callback != null){
            callback.onSuccess(requestId, null, null, 0);
        }
    }

    /**
     * Loads the top-level category tree and delivers one flat list of channel entries through the
     * callback. It also resets and then refills cachedCategories. Any reply that gets a status of
     * 200, a parsable body, code "0" and a non-empty list yields entries; every other
     * successful-status case delivers null.
     */
    @Override
    public void fetchCategories(final long requestId, final ResultCallback callback) {
        // The parameters must hold exactly what the URL carries, so that the server can rebuild
        // and check the same signature.
        TreeMap <String, String> params = new TreeMap <String, String>();
        params.put("appid", "YOUR_APP_ID");
        params.put("token", "YOUR_TOKEN");
        String sign = sign(params);
        // Path segments follow a fixed order: app id, token, signature. The other request URLs
        // keep that prefix and add ids or page numbers after it.
        String url = String.format("http://fm.ifeng.com/fm/read/fmd/api/%s/%s/%s/getCategory_210.html", "YOUR_APP_ID", "YOUR_TOKEN", sign);
        // The cache is cleared before the request, so it reads null while the request is in flight
        // and stays null if the failure handler runs.
        cachedCategories = null;
        HttpHelper.get(url, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Transport or HTTP failures go straight to the caller with the status and raw
                // body; nothing is cached.
                if(callback != null){
                    callback.onFailure(requestId, statusCode, responseString);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Stays null unless every check below passes, so a bad status, unparsable JSON, a
                // non-"0" code or an empty list all produce onSuccess with a null list rather than
                // onFailure.
                ArrayList <AudioCategory> categories = null;

                if(statusCode == 200){
                    // JSONValue.parse returns null for text it cannot parse, and the null check
                    // that follows catches that; a JSON value that is not an object fails the cast
                    // instead.
                    HashMap root = (HashMap) JSONValue.parse(responseString);
                    if(root != null){
                        String code = (String) root.get("code");
                        // The API's result code is a string, so "0" is compared as text; a numeric
                        // 0 would fail the String cast.
                        if (code != null && code.equals("0")) {
                            HashMap data = (HashMap) root.get("data");
                            // In this endpoint "data" is an object wrapping "list", unlike the
                            // child-category endpoint, where "data" is the array itself.
                            ArrayList list = (ArrayList) data.get("list");

                            if(list != null && list.size() > 0){
                                categories = new ArrayList <AudioCategory>();
                                for (Object _item : list) {
                                    HashMap item = (HashMap) _item;
                                    AudioCategory category = new AudioCategory();
                                    // Top-level ids are read as strings, while channel ids below
                                    // are JSON numbers.
                                    category.path = (String) item.get("id");
                                    category.title = (String) item.get("channelName");
                                    // The count field holds a drawable resource id here, the same
                                    // cover image for every entry built in this class.
                                    category.count = R.drawable.list_cover_fenghuang;
                                    category.kind = 1212;
                                    category.sortOrder = 1212;
                                    category.expanded = true;

                                    ArrayList channels = (ArrayList) item.get("channelContent");
                                    if(channels != null && channels.size() > 0){
                                        ArrayList <AudioCategory> subCategories = new ArrayList <AudioCategory>();
                                        for (Object _subItem : channels) {
                                            HashMap subItem = (HashMap) _subItem;
                                            AudioCategory subCategory = new AudioCategory();
                                            // json-simple parses whole JSON numbers as Long, so
                                            // the channel id is cast to Long and turned into text
                                            // for later use as a cid.
                                            subCategory.path = String.valueOf((Long) subItem.get("id"));
                                            subCategory.title = (String) subItem.get("nodeName");
                                            subCategory.count = R.drawable.list_cover_fenghuang;
                                            // Falls back from nodeLogo to showLogo when the first
                                            // key is missing; an empty string is kept as is.
                                            subCategory.coverUrl = (String) subItem.get("nodeLogo");
                                            if(subCategory.coverUrl == null){
                                                subCategory.coverUrl = (String) subItem.get("showLogo");
                                            }
                                            subCategory.kind = 1212;
                                            subCategory.sortOrder = 1212;
                                            subCategory.expanded = true;
                                            // Channels are returned as one flat list; the parent's children list stays empty
                                            categories.add(subCategory);
                                        }
                                        category.children = subCategories;
                                    }
                                }
                            }
                        }
                    }
                }

                // Whatever was built, including null, replaces the cache before the caller is
                // told.
                cachedCategories = categories;
                if(callback != null){
                    // Count is always 0 here, since this endpoint supplies no total.
                    callback.onSuccess(requestId, null, categories, 0);
                }
            }
        });
    }

    /**
     * Loads the child categories of one category id and delivers them as collapsed AudioCategory
     * entries. Like fetchCategories, only a full success yields a list; otherwise the callback
     * gets null with count 0.
     */
    @Override
    public void fetchChannels(final long requestId, String categoryId, final ResultCallback callback) {
        TreeMap <String, String> params = new TreeMap <String, String>();
        params.put("appid", "YOUR_APP_ID");
        params.put("token", "YOUR_TOKEN");
        params.put("cid", categoryId);
        String sign = sign(params);
        // The category id appears both in the signed parameters as cid and as the last path
        // segment before the endpoint name.
        String url = String.format("http://fm.ifeng.com/fm/read/fmd/api/%s/%s/%s/%s/getChildCategory_210.html", "YOUR_APP_ID", "YOUR_TOKEN", sign, categoryId);

        HttpHelper.get(url, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if(callback != null){
                    callback.onFailure(requestId, statusCode, responseString);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                ArrayList <AudioCategory> categories = null;

                if(statusCode == 200){
                    HashMap root = (HashMap) JSONValue.parse(responseString);
                    if(root != null){
                        String code = (String) root.get("code");
                        if (code != null && code.equals("0")) {
                            // Here "data" is read directly as the array of child nodes.
                            ArrayList list = (ArrayList) root.get("data");
                            if(list != null && list.size() > 0){
                                categories = new ArrayList <AudioCategory>();
                                for (Object _item : list) {
                                    HashMap item = (HashMap) _item;
                                    AudioCategory category = new AudioCategory();
                                    // Ids are read as strings here; these become the category ids
                                    // that fetchPlaylist sends as cid.
                                    category.path = (String) item.get("id");
                                    category.title = (String) item.get("nodeName");
                                    category.count = R.drawable.list_cover_fenghuang;
                                    category.coverUrl = (String) item.get("nodeLogo");
                                    if(category.coverUrl == null){
                                        category.coverUrl = (String) item.get("showLogo");
                                    }
                                    category.kind = 1212;
                                    category.sortOrder = 1212;
                                    // Unlike the entries from fetchCategories, these start
                                    // collapsed.
                                    category.expanded = false;
                                    categories.add(category);
                                }
                            }
                        }
                    }
                }

                // Count is 0 because this endpoint returns no total.
                if(callback != null){
                    callback.onSuccess(requestId, null, categories, 0);
                }
            }
        });
    }

    @Override
    public void fetchPrograms(final long requestId, String channelId, String categoryId, final int page, int pageSize, final ResultCallback callback) {
    }

    /**
     * Loads one page of programs for a category and delivers them as AlbumOrRadio entries with the
     * server's total count. Pages are zero-based for the caller but one-based on the wire.
     */
    @Override
    public void fetchPlaylist(final long requestId, String channelId, String categoryId, final int page, int pageSize, final ResultCallback callback) {

        TreeMap <String, String> params = new TreeMap <String, String>();
        params.put("appid", "YOUR_APP_ID");
        params.put("token", "YOUR_TOKEN");
        params.put("cid", categoryId);
        // Converts the zero-based page to the API's one-based pagenum; page 0 is sent as "1". The
        // same number must appear in the URL path so that the signature matches.
        params.put("pagenum", String.valueOf(page + 1));
        String sign = sign(params);
        // The page number sits before the category id in this path; the %d format takes the int
        // page + 1.
        String url = String.format("http://fm.ifeng.com/fm/read/fmd/api/%s/%s/%s/%d/%s/getProgramByCid_210.html", "YOUR_APP_ID", "YOUR_TOKEN", sign, page + 1, categoryId);
        HttpHelper.get(url, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if(callback != null){
                    callback.onFailure(requestId, statusCode, responseString);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Remains 0 when listCount is missing or the reply is rejected, so callers cannot
                // tell "no total" from "zero programs".
                long count = 0;
                ArrayList <AlbumOrRadio> albums = null;

                if(statusCode == 200){
                    HashMap root = (HashMap) JSONValue.parse(responseString);
                    if(root != null){
                        String code = (String) root.get("code");
                        if (code != null && code.equals("0")) {
                            HashMap data = (HashMap) root.get("data");
                            if(data != null) {
                                // json-simple yields Long for whole numbers and Double for
                                // decimals, so both are accepted. A Double total is truncated; for
                                // example, 37.0 becomes 37.
                                Object _count = data.get("listCount");
                                if(_count != null){
                                    if(_count instanceof Double){
                                        count = ((Double) _count).longValue();
                                    }else if(_count instanceof Long){
                                        count = (Long) _count;
                                    }else if(_count instanceof Integer){
                                        count = (Long) _count;
                                    }
                                }

                                ArrayList list = (ArrayList) data.get("list");
                                if(list != null && list.size() > 0){
                                    albums = new ArrayList <AlbumOrRadio>();
                                    for (Object _item : list) {
                                        HashMap item = (HashMap) _item;
                                        AlbumOrRadio albumOrRadio = new AlbumOrRadio();
                                        // The program id becomes the path; searchPrograms later
                                        // receives it as programId and sends it as pid.
                                        albumOrRadio.path = (String) item.get("id");
                                        albumOrRadio.title = (String) item.get("programName");
                                        albumOrRadio.artist =  (String) item.get("programDetails");
                                        albumOrRadio.subtitle2 =  (String) item.get("compere");
                                        // Only the 640x640 image key is used, and it is added to
                                        // genres only when non-empty, so genres may stay empty.
                                        String cover = (String) item.get("img640_640");
                                        if(cover != null && !cover.equals("")){
                                            albumOrRadio.genres.add(cover);
                                        }
                                        // Marks the entry as a radio program whose episodes are
                                        // fetched separately rather than played as a live stream.
                                        albumOrRadio.isStream = false;
                                        albumOrRadio.isRadio = true;

                                        albumOrRadio.kind = 1212;
                                        albumOrRadio.sortOrder = 1212;
                                        albums.add(albumOrRadio);
                                    }
                                }
                            }
                        }
                    }
                }

                if(callback != null){
                    // The count is the server's total across all pages, not the size of this page.
                    callback.onSuccess(requestId, null, albums, count);
                }
            }
        });
    }

    /**
     * Loads one page of episodes for a program id and delivers them as Audio entries with the
     * server's total count. param, when non-null, replaces each episode's host name, and albumArt
     * is copied onto every episode unchanged.
     */
    @Override
    public void searchPrograms(final long requestId, String channelId, String programId, String albumId, String albumArt, String param, final int page, int pageSize, boolean isAlbum, final ResultCallback callback) {
        TreeMap <String, String> params = new TreeMap <String, String>();
        params.put("appid", "YOUR_APP_ID");
        params.put("token", "YOUR_TOKEN");
        // The program id is signed as pid and also sent as the last path segment.
        params.put("pid", programId);
        params.put("pagenum", String.valueOf(page + 1));
        String sign = sign(params);
        String url = String.format("http://fm.ifeng.com/fm/read/fmd/api/%s/%s/%s/%d/%s/getResourceByPid_210.html", "YOUR_APP_ID", "YOUR_TOKEN", sign, page + 1, programId);

        HttpHelper.get(url, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if(callback != null){
                    callback.onFailure(requestId, statusCode, responseString);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                long count = 0;
                ArrayList <Audio> audios = null;

                if(statusCode == 200){
                    HashMap root = (HashMap) JSONValue.parse(responseString);
                    if(root != null){
                        String code = (String) root.get("code");
                        if (code != null && code.equals("0")) {
                            HashMap data = (HashMap) root.get("data");
                            // In this reply the total is a string, unlike the numeric listCount in
                            // fetchPlaylist, so it is parsed with Long.parseLong. An empty or
                            // missing value leaves 0.
                            String listCount = (String) data.get("count");
                            if(listCount != null && !listCount.equals("")){
                                count = Long.parseLong(listCount);
                            }

                            ArrayList list = (ArrayList) data.get("list");
                            if(list != null && list.size() > 0){
                                audios = new ArrayList <Audio>();
                                for (Object _item : list) {
                                    HashMap item = (HashMap) _item;
                                    Audio song = new Audio();
                                    song.path =  (String) item.get("id");
                                    song.title = (String) item.get("title");
                                    // A caller-supplied param overrides the per-episode compere
                                    // for every item on the page.
                                    if(param != null){
                                        song.composer = param;
                                    }else{
                                        song.composer =  (String) item.get("compere");
                                    }
                                    song.title3 = (String) item.get("programName");
                                    // Up to three image URLs are added in a fixed order, small,
                                    // then portrait, then large, skipping only missing keys.
                                    // Readers of artists get the images in that order.
                                    String art = (String) item.get("img194_194");
                                    if(art != null){
                                        song.artists.add(art);
                                    }
                                    art = (String) item.get("img180_240");
                                    if(art != null){
                                        song.artists.add(art);
                                    }
                                    art = (String) item.get("img640_640");
                                    if(art != null){
                                        song.artists.add(art);
                                    }
                                    // The owning program id is stored in dbName so each episode
                                    // can be traced back to the program it came from.
                                    song.dbName = programId;
                                    song.albumArt = albumArt;
                                    song.kind = 1212;
                                    song.sortOrder = 1212;

                                    // Only the first non-null entry of audiolist supplies the
                                    // playback URL; later entries are ignored, and url stays unset
                                    // if every entry is null.
                                    ArrayList playback = (ArrayList) item.get("audiolist");
                                    if(playback != null && playback.size() > 0){
                                        for (Object _file : playback) {
                                            if (_file != null) {
                                                HashMap file = (HashMap) _file;
                                                song.url = (String) file.get("filePath");
                                                break;
                                            }
                                        }
                                    }

                                    // createdTime is preferred; updateTime is used only when
                                    // createdTime is missing or empty.
                                    String time = (String) item.get("createdTime");
                                    if(time == null || time.equals("")){
                                        time = (String) item.get("updateTime");
                                    }
                                    if(time != null && !time.equals("")){
                                        // The API gives seconds, so the value is multiplied by
                                        // 1000 before formatting; for example, "60" becomes 60000
                                        // milliseconds. Text that is not a number throws
                                        // NumberFormatException here.
                                        time = DensityUtils.formatTime(Long.parseLong(time) * 1000);
                                        song.fileName = time;
                                    }
                                    audios.add(song);
                                }
                            }
                        }
                    }
                }

                if(callback != null){
                    // The count is the parsed server total, which can exceed the number of
                    // episodes on this page.
                    callback.onSuccess(requestId, null, audios, count);
                }
            }
        });
    }

    @Override
    public AudioList getAudioList(long requestId, String programId, String id, String albumArt, String groupId, int artistIndex, int groupIndex) {
        return null;
    }

    @Override
    public void fetchAlbums(long requestId, String channelId, int page, int pageSize, ResultCallback callback) {
    }

    @Override
    public AudioList getAudioListByPage(String param1, int param2, int param3) {
        return null;
    }

    public String encodeParam(String param) {
        return null;
    }

    /**
     * Probes the whole API chain with blocking requests and returns one status map per request
     * made. Each map holds "method" and "result", plus "code" and "msg" on failure. The stages run
     * in order, each using ids from the previous stage: top categories, then child categories,
     * then page 1 of programs, then page 1 of episodes. Each later stage stops at the first
     * request that returns data.
     */
    @Override
    public ArrayList<HashMap<String, Object>> getResults() {
        final ArrayList <HashMap<String, Object>> results = new ArrayList <HashMap<String, Object>>();

        try {
            // A shared flag that the response handlers set to true on success. The loops check it
            // after each request to stop early, and it is reset to false before each stage.
            final BooleanPayload flag = new BooleanPayload();
            // SyncHttpClient runs each request on the calling thread and calls the handler before
            // get returns. That is why each stage's lists are filled before the next loop reads
            // them.
            SyncHttpClient client = new SyncHttpClient();

            // Collects the raw channel maps from the top-level reply; the next stage iterates
            // them.
            final ArrayList list = new ArrayList();
            TreeMap <String, String> params = new TreeMap <String, String>();
            params.put("appid", "YOUR_APP_ID");
            params.put("token", "YOUR_TOKEN");
            String sign = sign(params);
            String url = String.format("http://fm.ifeng.com/fm/read/fmd/api/%s/%s/%s/getCategory_210.html", "YOUR_APP_ID", "YOUR_TOKEN", sign);
            client.get(url, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A failure entry records the stage name, false, the HTTP status and the raw
                    // body.
                    HashMap map = new HashMap();
                    map.put("method", "GET_TOP_CATEGORY_LIST");
                    map.put("result", false);
                    map.put("code", statusCode);
                    map.put("msg", responseString);
                    results.add(map);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    if(statusCode == 200) {
                        HashMap root = (HashMap) JSONValue.parse(responseString);
                        if(root != null) {
                            String code = (String) root.get("code");
                            if (code != null && code.equals("0")) {
                                HashMap data = (HashMap) root.get("data");
                                ArrayList categories = (ArrayList) data.get("list");
                                if(categories != null && categories.size() > 0) {
                                    // Only the first category whose channelContent is non-empty
                                    // contributes channels; the handler records success and
                                    // returns at once.
                                    for (Object _item : categories) {
                                        HashMap item = (HashMap) _item;
                                        ArrayList channels = (ArrayList) item.get("channelContent");
                                        if(channels != null && channels.size() > 0) {
                                            list.addAll(channels);
                                            flag.enabled = true;
                                            HashMap map = new HashMap();
                                            map.put("method", "GET_TOP_CATEGORY_LIST");
                                            map.put("result", true);
                                            results.add(map);

                                            // Returning here skips the failure entry below, so
                                            // each request adds exactly one map.
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Reached on a non-200 status, unparsable JSON, a non-"0" code or no category
                    // with channels.
                    HashMap map = new HashMap();
                    map.put("method", "GET_TOP_CATEGORY_LIST");
                    map.put("result", false);
                    map.put("code", statusCode);
                    map.put("msg", responseString);
                    results.add(map);
                }
            });

            final ArrayList <HashMap> subCategories = new ArrayList <HashMap>();
            // Reset so that the flag set by the top-level stage does not break the next loop on
            // its first pass.
            flag.enabled = false;
            // The first collected channel is dropped, so probing starts from the second channel.
            list.remove(0);
            for (Object _channel : list) {
                if(_channel != null) {
                    final HashMap channel = (HashMap) _channel;
                    TreeMap <String, String> params2 = new TreeMap <String, String>();
                    params2.put("appid", "YOUR_APP_ID");
                    params2.put("token", "YOUR_TOKEN");
                    // Channel ids arrive as Long from json-simple and are turned into text for
                    // both the cid parameter and the path.
                    params2.put("cid", String.valueOf((Long) channel.get("id")));
                    String sign2 = sign(params2);
                    String url2 = String.format("http://fm.ifeng.com/fm/read/fmd/api/%s/%s/%s/%s/getChildCategory_210.html", "YOUR_APP_ID", "YOUR_TOKEN", sign2, String.valueOf((Long) channel.get("id")));
                    client.get(url2, new TextHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            HashMap map = new HashMap();
                            map.put("method", "GET_SUB_CATEGORY_LIST");
                            map.put("result", false);
                            map.put("code", statusCode);
                            map.put("msg", responseString);
                            results.add(map);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString) {
                            if(statusCode == 200) {
                                HashMap root = (HashMap) JSONValue.parse(responseString);
                                if(root != null) {
                                    String code = (String) root.get("code");
                                    if (code != null && code.equals("0")) {
                                        ArrayList items = (ArrayList) root.get("data");
                                        if(items != null && items.size() > 0) {
                                            // The child nodes are kept raw, and their string ids
                                            // feed the program stage.
                                            subCategories.addAll(items);
                                            flag.enabled = true;
                                            HashMap map = new HashMap();
                                            map.put("method", "GET_SUB_CATEGORY_LIST");
                                            map.put("result", true);
                                            results.add(map);

                                            return;
                                        }
                                    }
                                }
                            }

                            HashMap map2 = new HashMap();
                            map2.put("method", "GET_SUB_CATEGORY_LIST");
                            map2.put("result", false);
                            map2.put("code", statusCode);
                            map2.put("msg", responseString);
                            results.add(map2);
                        }
                    });
                }

                // Stops after the first channel whose child list came back non-empty. Failed or
                // null channels let the loop try the next one.
                if(flag.enabled){
                    break;
                }
            }

            final ArrayList <HashMap> albums = new ArrayList <HashMap>();
            flag.enabled = false;
            for (Object _category : subCategories) {
                if(_category != null) {
                    final HashMap subCategory = (HashMap) _category;
                    TreeMap <String, String> params3 = new TreeMap <String, String>();
                    params3.put("appid", "YOUR_APP_ID");
                    params3.put("token", "YOUR_TOKEN");
                    // Child-category ids are strings, unlike the Long channel ids above.
                    params3.put("cid", (String) subCategory.get("id"));
                    params3.put("pagenum", String.valueOf(1));
                    String sign3 = sign(params3);
                    // Always requests the first page, sending 1 both as pagenum and in the path.
                    String url3 = String.format("http://fm.ifeng.com/fm/read/fmd/api/%s/%s/%s/%d/%s/getProgramByCid_210.html", "YOUR_APP_ID", "YOUR_TOKEN", sign3, 1, subCategory.get("id"));
                    client.get(url3, new TextHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            HashMap map2 = new HashMap();
                            map2.put("method", "GET_ALBUM_LIST");
                            map2.put("result", false);
                            map2.put("code", statusCode);
                            map2.put("msg", responseString);
                            results.add(map2);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString) {
                            if(statusCode == 200) {
                                HashMap root = (HashMap) JSONValue.parse(responseString);
                                if(root != null) {
                                    String code = (String) root.get("code");
                                    if (code != null && code.equals("0")) {
                                        HashMap data = (HashMap) root.get("data");
                                        if(data != null) {
                                            ArrayList data2 = (ArrayList) data.get("list");
                                            if(data2 != null && data2.size() > 0) {
                                                // The raw program maps are kept, and their string
                                                // ids become the pid values for the episode stage.
                                                albums.addAll(data2);
                                                flag.enabled = true;
                                                HashMap map2 = new HashMap();
                                                map2.put("method", "GET_ALBUM_LIST");
                                                map2.put("result", true);
                                                results.add(map2);
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                            HashMap map2 = new HashMap();
                            map2.put("method", "GET_ALBUM_LIST");
                            map2.put("result", false);
                            map2.put("code", statusCode);
                            map2.put("msg", responseString);
                            results.add(map2);
                        }
                    });
                }
                // Stops at the first sub-category that returned programs.
                if(flag.enabled){
                    break;
                }
            }

            // Reset again so that the episode loop begins with the flag false.
            flag.enabled = false;
            for (Object _album : albums) {
                if(_album != null) {
                    HashMap album = (HashMap) _album;
                    TreeMap <String, String> params4 = new TreeMap <String, String>();
                    params4.put("appid", "YOUR_APP_ID");
                    params4.put("token", "YOUR_TOKEN");
                    params4.put("pid", (String) album.get("id"));
                    params4.put("pagenum", String.valueOf(1));
                    String sign4 = sign(params4);
                    String url4 = String.format("http://fm.ifeng.com/fm/read/fmd/api/%s/%s/%s/%d/%s/getResourceByPid_210.html", "YOUR_APP_ID", "YOUR_TOKEN", sign4, 1, album.get("id"));
                    // Each program is probed for its first page of episodes; the episodes are only
                    // counted as present, not kept.
                    client.get(url4, new TextHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            HashMap map3 = new HashMap();
                            map3.put("method", "GET_AUDIO_LIST");
                            map3.put("result", false);
                            map3.put("code", statusCode);
                            map3.put("msg", responseString);
                            results.add(map3);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString) {
                            if(statusCode == 200) {
                                HashMap root = (HashMap) JSONValue.parse(responseString);
                                if(root != null) {
                                    String code = (String) root.get("code");
                                    if (code != null && code.equals("0")) {
                                        HashMap data = (HashMap) root.get("data");
                                        ArrayList data2 = (ArrayList) data.get("list");
                                        if(data2 != null && data2.size() > 0) {
                                            // Success needs only a non-empty episode list; the
                                            // loop then stops after this program.
                                            flag.enabled = true;
                                            HashMap map3 = new HashMap();
                                            map3.put("method", "GET_AUDIO_LIST");
                                            map3.put("result", true);
                                            results.add(map3);
                                            return;
                                        }
                                    }
                                }
                            }

                            // Reached on any rejected reply, including an empty episode list, so
                            // that program is logged as failed and the next one is tried.
                            HashMap map3 = new HashMap();
                            map3.put("method", "GET_AUDIO_LIST");
                            map3.put("result", false);
                            map3.put("code", statusCode);
                            map3.put("msg", responseString);
                            results.add(map3);
                        }
                    });
                }
                if(flag.enabled){
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * Keyword search for programs; search type "1" makes doSearch return AlbumOrRadio items under
     * one expanded header.
     */
    public static void searchPrograms(final long requestId, Context context, String key, int page, int number, final ResultCallback cb) {
        FengHuangProviderNew.doSearch(requestId, context, key, "1", page, number, cb);
    }

    /**
     * Keyword search for individual episodes; search type "2" makes doSearch return Audio items
     * under one collapsed header.
     */
    public static void searchResources(final long requestId, Context context, String key, int page, int number, final ResultCallback cb) {
        FengHuangProviderNew.doSearch(requestId, context, key, "2", page, number, cb);
    }

    /**
     * Runs a keyword search of the given type. It delivers a list holding one ContainerItem
     * header, whose selected list carries the hits, together with the server's total. Any other
     * tag value, an empty hit list or a rejected reply gives a null list with count 0.
     */
    private static void doSearch(final long requestId, final Context context, final String key, final String tag, final int page, int number, final ResultCallback callback) {
        TreeMap <String, String> params = new TreeMap <String, String>();
        params.put("appid", "YOUR_APP_ID");
        params.put("token", "YOUR_TOKEN");
        params.put("keyword", key);
        params.put("searchtype", tag);
        // Pages are zero-based for callers and one-based on the wire, as in fetchPlaylist.
        params.put("pagenum", String.valueOf(page + 1));
        String sign = sign(params);
        // The keyword goes into the path exactly as given, followed by the search type and the
        // one-based page, and it must match the signed keyword value.
        String url = String.format("http://fm.ifeng.com/fm/read/fmd/api/%s/%s/%s/%s/%s/%d/search_210.html", "YOUR_APP_ID", "YOUR_TOKEN", sign, key, tag, page + 1);

        HttpHelper.get(url, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if(callback != null){
                    callback.onFailure(requestId, statusCode, responseString);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                long count = 0;
                ArrayList categories = null;

                if(statusCode == 200){
                    HashMap root = (HashMap) JSONValue.parse(responseString);
                    if(root != null){
                        String code = (String) root.get("code");
                        if (code != null && code.equals("0")) {

                            HashMap data = (HashMap) root.get("data");

                            // The reply layout depends on the search type: type "2" uses
                            // resourceCount and resource, while type "1" uses programCount and
                            // program.
                            if("2".equals(tag)){
                                // Numeric totals are accepted as Double, truncated, or as Long,
                                // the same as in fetchPlaylist.
                                Object _count = data.get("resourceCount");
                                if(_count != null){
                                    if(_count instanceof Double){
                                        count = ((Double) _count).longValue();
                                    }else if(_count instanceof Long){
                                        count = (Long) _count;
                                    }else if(_count instanceof Integer){
                                        count = (Long) _count;
                                    }
                                }

                                ArrayList list = (ArrayList) data.get("resource");
                                if(list != null && list.size() > 0){
                                    categories = new ArrayList();
                                    // All hits hang off this single header, named after the
                                    // keyword, instead of being top-level list entries; its title
                                    // combines two string resources.
                                    ContainerItem category = new ContainerItem();
                                    category.title = context.getString(R.string.fenghuang_radio) + "(" + context.getString(R.string.aod_program) + ")";
                                    category.name = key;
                                    category.kind = 1212;
                                    category.sortOrder = 1212;
                                    category.parentName = null;
                                    category.expanded = false;
                                    categories.add(category);

                                    for (Object _song : list) {
                                        HashMap song = (HashMap) _song;
                                        Audio s = new Audio();
                                        s.path = (String) song.get("id");
                                        s.title = (String) song.get("title");
                                        s.composer = (String) song.get("compere");
                                        s.title3 = (String) song.get("programName");
                                        // Search replies use different image keys than program
                                        // listings; the three URLs are added small to large.
                                        String art = (String) song.get("img100_100");
                                        if (art != null) {
                                            s.artists.add(art);
                                        }
                                        art = (String) song.get("img370_370");
                                        if (art != null) {
                                            s.artists.add(art);
                                        }
                                        art = (String) song.get("img640_640");
                                        if (art != null) {
                                            s.artists.add(art);
                                        }
                                        // With no caller-supplied program here, dbName and
                                        // albumArt are taken from each hit's own programId and
                                        // programName.
                                        s.dbName = (String) song.get("programId");
                                        s.albumArt = (String) song.get("programName");

                                        // As in searchPrograms, only the first non-null audiolist
                                        // entry supplies the playback URL.
                                        ArrayList playback = (ArrayList) song.get("audiolist");
                                        if (playback != null && playback.size() > 0) {
                                            for (Object _file : playback) {
                                                if (_file != null) {
                                                    HashMap file = (HashMap) _file;
                                                    s.url = (String) file.get("filePath");
                                                    break;
                                                }
                                            }
                                        }

                                        String time = (String) song.get("createdTime");
                                        if (time == null || time.equals("")) {
                                            time = (String) song.get("updateTime");
                                        }
                                        if (time != null && !time.equals("")) {
                                            // Seconds are converted to milliseconds before
                                            // formatting; for example, "90" becomes 90000.
                                            time = DensityUtils.formatTime(Long.parseLong(time) * 1000);
                                            s.fileName = time;
                                        }

                                        s.kind = 1212;
                                        s.sortOrder = 1212;

                                        // Episodes are added to the header's selected list, so the
                                        // outer list has exactly one element whenever hits exist.
                                        category.selected.add(s);
                                    }
                                }
                            }else if("1".equals(tag)){
                                // For program search the total comes from programCount; a missing
                                // value leaves 0.
                                Object _count = data.get("programCount");
                                if(_count != null){
                                    if(_count instanceof Double){
                                        count = ((Double) _count).longValue();
                                    }else if(_count instanceof Long){
                                        count = (Long) _count;
                                    }else if(_count instanceof Integer){
                                        count = (Long) _count;
                                    }
                                }

                                ArrayList list = (ArrayList) data.get("program");
                                if(list != null && list.size() > 0){
                                    categories = new ArrayList();
                                    ContainerItem category = new ContainerItem();
                                    // The program header differs from the episode header only in
                                    // its second string resource and in starting expanded.
                                    category.title = context.getString(R.string.fenghuang_radio) + "(" + context.getString(R.string.aod_channel) + ")";
                                    category.name = key;
                                    category.kind = 1212;
                                    category.sortOrder = 1212;
                                    category.parentName = null;
                                    category.expanded = true;
                                    categories.add(category);

                                    for (Object _item : list) {
                                        HashMap item = (HashMap) _item;
                                        AlbumOrRadio albumOrRadio = new AlbumOrRadio();
                                        albumOrRadio.path = (String) item.get("id");
                                        albumOrRadio.title = (String) item.get("programName");
                                        // Program search results carry no description, so artist
                                        // is set to an empty string rather than left unset.
                                        albumOrRadio.artist =  "";
                                        albumOrRadio.subtitle2 =  (String) item.get("compere");
                                        // A missing or empty host name is replaced with the
                                        // localized unknown label.
                                        if(albumOrRadio.subtitle2 == null || albumOrRadio.subtitle2.equals("")){
                                            albumOrRadio.subtitle2 = context.getString(R.string.unknown);
                                        }
                                        // Up to three cover URLs are added small to large, and
                                        // empty strings are skipped.
                                        String cover = (String) item.get("img100_100");
                                        if(cover != null && !cover.equals("")){
                                            albumOrRadio.genres.add(cover);
                                        }
                                        cover = (String) item.get("img370_370");
                                        if(cover != null && !cover.equals("")){
                                            albumOrRadio.genres.add(cover);
                                        }
                                        cover = (String) item.get("img640_640");
                                        if(cover != null && !cover.equals("")){
                                            albumOrRadio.genres.add(cover);
                                        }
                                        albumOrRadio.isStream = false;
                                        albumOrRadio.isRadio = true;

                                        albumOrRadio.kind = 1212;
                                        albumOrRadio.sortOrder = 1212;

                                        category.selected.add(albumOrRadio);
                                    }
                                }
                            }
                        }
                    }
                }

                // Delivers the single-header list, or null, with the server's total count for the
                // chosen search type.
                if(callback != null){
                    callback.onSuccess(requestId, null, categories, count);
                }
            }
        });
    }
}
