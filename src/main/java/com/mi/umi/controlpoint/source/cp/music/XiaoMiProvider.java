/*
 * Turns JSON responses from remote rank, category, artist and search endpoints into AudioCategory,
 * Audio and Artist items and hands them to a ResultCallback. The instance methods are the
 * MusicProvider entry points: fetchTopList builds three fixed rank categories whose path codes
 * fetchPlaylistSongs later maps to rank endpoints, and fetchSongs routes other path codes to the
 * static category and artist fetchers. Each static fetcher or search issues one GET through
 * HttpHelper or a SyncHttpClient, parses the body with json-simple and reads its top-level "list"
 * array. It then reports either onFailure with the HTTP status and body, or onSuccess with a list
 * that is null when nothing could be read. getResults runs a blocking health check over the rank
 * image and five endpoints and collects one status map per probe.
 */
package com.mi.umi.controlpoint.source.cp.music;

import android.content.Context;

import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.Artist;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.AudioCategory;
import com.mi.umi.controlpoint.data.BaseItem;
import com.mi.umi.controlpoint.source.cp.MusicProvider;
import com.mi.umi.controlpoint.source.cp.ProviderBase.ResultCallback;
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
import org.json.simple.JSONValue;

/**
 * The instance keeps only a Context; the network fetchers and searches are static and take their
 * own Context argument where they need a device id.
 */
public class XiaoMiProvider implements MusicProvider
{
    private static final String TAG = XiaoMiProvider.class.getSimpleName();
    
    /**
     * Used for string resources in fetchTopList and for the device id in getResults; nothing
     * checks it for null, so the constructor argument must be a live Context before either call.
     */
    private Context context = null;
    
    public XiaoMiProvider(Context context)
    {
        this.context = context;
    }
    
    // Probes the rank image and each music endpoint, adding one result entry per check.
    @Override
    public ArrayList<HashMap<String, Object>> getResults()
    {
        // Final so the anonymous handlers below can append to it; each probe adds one map with
        // "method" and "result", and failed ones also carry "code" and "msg".
        final ArrayList<HashMap<String, Object>> results = new ArrayList<HashMap<String, Object>>();
        try
        {
            // SyncHttpClient runs each handler on this thread before get returns, so every entry
            // is in the list by the time the method returns and in the same order as the calls.
            SyncHttpClient client = new SyncHttpClient();
            // The same cover address that fetchTopList gives its first rank category; the probe
            // only checks that it can be downloaded.
            String image = "http://images.example/thumbnail/webp/w0/MusicServer/0a34824b3d1634348280ffd98a99e52fe08697c40/webp.webp";
            
            InputStream iStream = null;
            URLConnection connection = null;
            // Stays false unless the stream opens and a positive length is reported, so any
            // exception while connecting leaves it false.
            boolean result = false;
            try
            {
                URL url = new URL(image);
                connection = url.openConnection();
                connection.connect();
                iStream = connection.getInputStream();
                // URLConnection.getContentLength returns -1 when the server sends no
                // Content-Length header, so a response without one is recorded as a failure even
                // if bytes arrive.
                if (iStream != null && connection.getContentLength() > 0)
                {
                    result = true;
                }
            }
            catch (Exception e)
            {
                
            }
            finally
            {
                if (iStream != null)
                {
                    // close can throw IOException; it skips the rest of this block and lands in
                    // the outer catch, which returns the list as it stands, empty at this point.
                    iStream.close();
                }
            }
            // The success entry has no "code" or "msg"; the failure entry uses code -1 because no
            // HTTP status is available from this probe.
            if (result)
            {
                HashMap<String, Object> retResult2 = new HashMap<String, Object>();
                retResult2.put("method", "getRankImage");
                retResult2.put("result", true);
                results.add(retResult2);
            }
            else
            {
                HashMap<String, Object> retResult2 = new HashMap<String, Object>();
                retResult2.put("method", "getRankImage");
                retResult2.put("result", false);
                retResult2.put("code", -1);
                retResult2.put("msg", "failed");
                results.add(retResult2);
            }
            
            // First rank probe, page 1 with 10 entries; the same endpoint serves
            // fetchPlaylistSongs for path "100006".
            client.get(String.format("http://music-search.example/recommend/v6.1/speaker/newsong?pn=%d&size=%d", 1, 10), new TextHttpResponseHandler()
            {
                @Override
                public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable)
                {
                    HashMap<String, Object> retResult = new HashMap<String, Object>();
                    retResult.put("method", "newsong_rank");
                    retResult.put("result", false);
                    retResult.put("code", statusCode);
                    retResult.put("msg", content);
                    results.add(retResult);
                }
                
                @Override
                public void onSuccess(int statusCode, Header[] headers, String content)
                {
                    // A probe only passes when the body parses and its "list" array is non-empty;
                    // a 200 response carrying an empty list still counts as a failure.
                    if (content != null)
                    {
                        // JSONValue.parse yields a JSONObject, which extends HashMap, for an
                        // object body and returns null for text it cannot parse, so a bad body
                        // falls to the failure entry below.
                        HashMap<String, Object> map = (HashMap<String, Object>) JSONValue.parse(content);
                        if (map != null)
                        {
                            // The "list" value is a JSONArray, which extends ArrayList, when the
                            // server sends an array under that key.
                            ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) map.get("list");
                            if (list != null && list.size() > 0)
                            {
                                HashMap<String, Object> retResult2 = new HashMap<String, Object>();
                                retResult2.put("method", "newsong_rank");
                                retResult2.put("result", true);
                                results.add(retResult2);
                                // Returning here keeps the failure entry below from also being
                                // added.
                                return;
                            }
                        }
                    }
                    // Reached for a null body, an unparseable or non-object body, or a missing or
                    // empty list; "code" then holds the success status, for example 200 with a
                    // body of {"list":[]}.
                    HashMap<String, Object> retResult = new HashMap<String, Object>();
                    retResult.put("method", "newsong_rank");
                    retResult.put("result", false);
                    retResult.put("code", statusCode);
                    retResult.put("msg", content);
                    results.add(retResult);
                }
            });
            // Second rank probe, matched by path "100007" in fetchPlaylistSongs; it uses the same
            // pass rule as the first.
            client.get(String.format("http://music-search.example/recommend/v6.1/speaker/topsong?pn=%d&size=%d", 1, 10), new TextHttpResponseHandler()
            {
                @Override
                public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable)
                {
                    HashMap<String, Object> retResult = new HashMap<String, Object>();
                    retResult.put("method", "topsong_rank");
                    retResult.put("result", false);
                    retResult.put("code", statusCode);
                    retResult.put("msg", content);
                    results.add(retResult);
                }
                
                @Override
                public void onSuccess(int statusCode, Header[] headers, String content)
                {
                    if (content != null)
                    {
                        HashMap<String, Object> map = (HashMap<String, Object>) JSONValue.parse(content);
                        if (map != null)
                        {
                            ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) map.get("list");
                            if (list != null && list.size() > 0)
                            {
                                HashMap<String, Object> retResult2 = new HashMap<String, Object>();
                                retResult2.put("method", "topsong_rank");
                                retResult2.put("result", true);
                                results.add(retResult2);
                                return;
                            }
                        }
                    }
                    HashMap<String, Object> retResult = new HashMap<String, Object>();
                    retResult.put("method", "topsong_rank");
                    retResult.put("result", false);
                    retResult.put("code", statusCode);
                    retResult.put("msg", content);
                    results.add(retResult);
                }
            });
            // Third rank probe, matched by path "100008" in fetchPlaylistSongs.
            client.get(String.format("http://music-search.example/recommend/v6.1/speaker/risesong?pn=%d&size=%d", 1, 10), new TextHttpResponseHandler()
            {
                @Override
                public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable)
                {
                    HashMap<String, Object> retResult = new HashMap<String, Object>();
                    retResult.put("method", "risesong_rank");
                    retResult.put("result", false);
                    retResult.put("code", statusCode);
                    retResult.put("msg", content);
                    results.add(retResult);
                }
                
                @Override
                public void onSuccess(int statusCode, Header[] headers, String content)
                {
                    if (content != null)
                    {
                        HashMap<String, Object> map = (HashMap<String, Object>) JSONValue.parse(content);
                        if (map != null)
                        {
                            ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) map.get("list");
                            if (list != null && list.size() > 0)
                            {
                                HashMap<String, Object> retResult2 = new HashMap<String, Object>();
                                retResult2.put("method", "risesong_rank");
                                retResult2.put("result", true);
                                results.add(retResult2);
                                return;
                            }
                        }
                    }
                    HashMap<String, Object> retResult = new HashMap<String, Object>();
                    retResult.put("method", "risesong_rank");
                    retResult.put("result", false);
                    retResult.put("code", statusCode);
                    retResult.put("msg", content);
                    results.add(retResult);
                }
            });
            // Stereo search probe with the literal query "OK", start 0 and count 10; the device id
            // goes through DensityUtils.signature into the imei parameter, as in searchStereo.
            client.get(String.format("http://music-search.example/v61/stereo?imei=%s&q=%s&start=%d&count=%d", DensityUtils.signature(DensityUtils.getDeviceId(context)), "OK", 0, 10), new TextHttpResponseHandler()
            {
                @Override
                public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable)
                {
                    HashMap<String, Object> retResult = new HashMap<String, Object>();
                    retResult.put("method", "doSearchStereo");
                    retResult.put("result", false);
                    retResult.put("code", statusCode);
                    retResult.put("msg", content);
                    results.add(retResult);
                }
                
                @Override
                public void onSuccess(int statusCode, Header[] headers, String content)
                {
                    if (content != null)
                    {
                        HashMap<String, Object> map = (HashMap<String, Object>) JSONValue.parse(content);
                        if (map != null)
                        {
                            ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) map.get("list");
                            if (list != null && list.size() > 0)
                            {
                                HashMap<String, Object> retResult2 = new HashMap<String, Object>();
                                retResult2.put("method", "doSearchStereo");
                                retResult2.put("result", true);
                                results.add(retResult2);
                                return;
                            }
                        }
                    }
                    HashMap<String, Object> retResult = new HashMap<String, Object>();
                    retResult.put("method", "doSearchStereo");
                    retResult.put("result", false);
                    retResult.put("code", statusCode);
                    retResult.put("msg", content);
                    results.add(retResult);
                }
            });
            // The same imei value is computed again for the box search probe, which mirrors
            // searchBoxSongs with the query "OK".
            String imei = DensityUtils.signature(DensityUtils.getDeviceId(context));
            client.get(String.format("http://music-search.example/v61/boxSearch?q=%s&start=%d&count=%d&imei=%s", "OK", 0, 10, imei), new TextHttpResponseHandler()
            {
                @Override
                public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable)
                {
                    HashMap<String, Object> retResult = new HashMap<String, Object>();
                    retResult.put("method", "doSearchMusic");
                    retResult.put("result", false);
                    retResult.put("code", statusCode);
                    retResult.put("msg", content);
                    results.add(retResult);
                }
                
                @Override
                public void onSuccess(int statusCode, Header[] headers, String content)
                {
                    if (content != null)
                    {
                        HashMap<String, Object> map = (HashMap<String, Object>) JSONValue.parse(content);
                        if (map != null)
                        {
                            ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) map.get("list");
                            if (list != null && list.size() > 0)
                            {
                                HashMap<String, Object> retResult2 = new HashMap<String, Object>();
                                retResult2.put("method", "doSearchMusic");
                                retResult2.put("result", true);
                                results.add(retResult2);
                                return;
                            }
                        }
                    }
                    HashMap<String, Object> retResult = new HashMap<String, Object>();
                    retResult.put("method", "doSearchMusic");
                    retResult.put("result", false);
                    retResult.put("code", statusCode);
                    retResult.put("msg", content);
                    results.add(retResult);
                }
            });
        }
        catch (Exception e)
        {
            
        }
        
        // Holds up to six entries in probe order: the image, three ranks, the stereo search and
        // the box search. It has fewer if an exception ended the run early, since the outer catch
        // swallows it.
        return results;
    }
    
    /**
     * Answers at once without a network call: the callback runs on the caller's thread before this
     * method returns, with no error and total 0, and a null callback makes the call do nothing.
     */
    @Override
    public void fetchTopList(final long taskId, final ResultCallback callback)
    {
        ArrayList<AudioCategory> list = new ArrayList<AudioCategory>();
        
        AudioCategory newMusicCategory = new AudioCategory();
        // These three path codes are the keys fetchPlaylistSongs matches to choose a rank
        // endpoint, so a change here must be made there too.
        newMusicCategory.path = "100006";
        // Titles come from string resources, which is why the instance needs its Context.
        newMusicCategory.title = context.getString(R.string.xiaomi_new_rank);
        newMusicCategory.coverUrl = "http://images.example/thumbnail/webp/w0/MusicServer/0a34824b3d1634348280ffd98a99e52fe08697c40/webp.webp";
        newMusicCategory.expanded = false;
        // Every item built in this class, whether category, song or artist, gets kind and
        // sortOrder 1200.
        newMusicCategory.kind = 1200;
        newMusicCategory.sortOrder = 1200;
        list.add(newMusicCategory);
        
        AudioCategory hotMusicCategory = new AudioCategory();
        hotMusicCategory.path = "100007";
        hotMusicCategory.title = context.getString(R.string.xiaomi_hot_rank);
        hotMusicCategory.coverUrl = "http://images.example/thumbnail/webp/w0/MusicServer/02e6ea563f38c4cc715a41ffccd0b8e1306023334/webp.webp";
        hotMusicCategory.expanded = false;
        hotMusicCategory.kind = 1200;
        hotMusicCategory.sortOrder = 1200;
        list.add(hotMusicCategory);
        
        AudioCategory jumpMusicCategory = new AudioCategory();
        jumpMusicCategory.path = "100008";
        jumpMusicCategory.title = context.getString(R.string.xiaomi_jump_rank);
        jumpMusicCategory.coverUrl = "http://images.example/thumbnail/webp/w0/MusicServer/007f148614373a0e8200b995cfbe6de8461423723/webp.webp";
        jumpMusicCategory.expanded = false;
        jumpMusicCategory.kind = 1200;
        jumpMusicCategory.sortOrder = 1200;
        list.add(jumpMusicCategory);
        
        // The list is handed over as the third onSuccess argument; the second is null here, as in
        // every callback in this class.
        if (callback != null)
        {
            callback.onSuccess(taskId, null, list, 0);
        }
    }
    
    @Override
    public void fetchSongs(final long taskId, String path, int offset, int size, final ResultCallback callback)
    {
        // String.equals on the literal makes a null path fall through safely. Any path other than
        // "100002" to "100005" returns without calling the callback, so the caller gets no answer
        // at all.
        if ("100002".equals(path))
        {
            fetchRecommendCategories(taskId, offset, size, callback);
        }
        else if ("100003".equals(path))
        {
            fetchListCategories(taskId, offset, size, callback);
        }
        else if ("100004".equals(path))
        {
            fetchArtists(taskId, offset, size, callback);
        }
        else if ("100005".equals(path))
        {
            fetchFmCategories(taskId, offset, size, callback);
        }
    }
    
    @Override
    public void fetchAlbumSongs(long taskId, String path, String vendorId, int offset, int limit, final ResultCallback callback)
    {
        
    }
    
    @Override
    public void fetchPlaylistSongs(final long taskId, String path, String vendorId, int offset, int limit, final ResultCallback callback)
    {
        // Only the three codes built in fetchTopList are served; any other path returns without
        // invoking the callback.
        if ("100006".equals(path))
        {
            // offset goes into pn unchanged and limit into size, so offset 2 with limit 20 asks
            // for pn=2&size=20; no page arithmetic is done here.
            String url = String.format("http://music-search.example/recommend/v6.1/speaker/newsong?pn=%d&size=%d", offset, limit);
            fetchSongsByUrl(taskId, url, callback);
        }
        else if ("100007".equals(path))
        {
            String url = String.format("http://music-search.example/recommend/v6.1/speaker/topsong?pn=%d&size=%d", offset, limit);
            fetchSongsByUrl(taskId, url, callback);
        }
        else if ("100008".equals(path))
        {
            String url = String.format("http://music-search.example/recommend/v6.1/speaker/risesong?pn=%d&size=%d", offset, limit);
            fetchSongsByUrl(taskId, url, callback);
        }
    }
    
    /**
     * Fetches a page of categories and maps each entry to an AudioCategory: "nid" becomes the
     * path, "name" the title and "url" the cover.
     */
    public static void fetchFmCategories(final long taskId, int offset, int size, final ResultCallback callback)
    {
        // offset and size go straight into pn and size; the handler only forwards to the callback,
        // so a null callback drops the result.
        HttpHelper.get("http://fm-api.example" + String.format("/category/mobile/fm?pn=%d&size=%d", offset, size), new TextHttpResponseHandler()
        {
            @Override
            public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable)
            {
                if (callback != null)
                {
                    callback.onFailure(taskId, statusCode, content);
                }
            }
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, String content)
            {
                ArrayList<AudioCategory> rtnList = null;
                // A body that is not a JSON object leaves map null, and the method still reports
                // success with a null list.
                HashMap<String, Object> map = (HashMap<String, Object>) JSONValue.parse(content);
                if (map != null)
                {
                    ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) map.get("list");
                    if (list != null && list.size() > 0)
                    {
                        rtnList = new ArrayList<AudioCategory>();
                        for (HashMap<String, Object> subMap : list)
                        {
                            AudioCategory category = new AudioCategory();
                            // json-simple parses whole numbers as Long. String.valueOf on a
                            // missing key yields the text "null", and a non-numeric value would
                            // fail the cast with ClassCastException.
                            category.path = String.valueOf((Long) subMap.get("nid"));
                            category.title = (String) subMap.get("name");
                            category.coverUrl = (String) subMap.get("url");
                            category.expanded = false;
                            category.kind = 1200;
                            category.sortOrder = 1200;
                            rtnList.add(category);
                        }
                    }
                }
                // Success is reported even when nothing was parsed; callers must treat a null list
                // as empty, and total is 0 because this endpoint's count is not read.
                if (callback != null)
                {
                    callback.onSuccess(taskId, null, rtnList, 0);
                }
            }
        });
    }
    
    /**
     * Same parsing and callback rules as fetchFmCategories, against the recommend category
     * listing; fetchSongs calls it for path "100002".
     */
    public static void fetchRecommendCategories(final long taskId, int offset, int size, final ResultCallback callback)
    {
        HttpHelper.get("http://fm-api.example" + String.format("/category/mobile/recommend?pn=%d&size=%d", offset, size), new TextHttpResponseHandler()
        {
            @Override
            public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable)
            {
                if (callback != null)
                {
                    callback.onFailure(taskId, statusCode, content);
                }
            }
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, String content)
            {
                ArrayList<AudioCategory> rtnList = null;
                HashMap<String, Object> map = (HashMap<String, Object>) JSONValue.parse(content);
                if (map != null)
                {
                    ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) map.get("list");
                    if (list != null && list.size() > 0)
                    {
                        rtnList = new ArrayList<AudioCategory>();
                        for (HashMap<String, Object> subMap : list)
                        {
                            AudioCategory category = new AudioCategory();
                            category.path = String.valueOf((Long) subMap.get("nid"));
                            category.title = (String) subMap.get("name");
                            category.coverUrl = (String) subMap.get("url");
                            category.expanded = false;
                            category.kind = 1200;
                            category.sortOrder = 1200;
                            rtnList.add(category);
                        }
                    }
                }
                if (callback != null)
                {
                    callback.onSuccess(taskId, null, rtnList, 0);
                }
            }
        });
    }
    
    /**
     * Same parsing and callback rules as fetchFmCategories, against the list category listing;
     * fetchSongs calls it for path "100003".
     */
    public static void fetchListCategories(final long taskId, int offset, int size, final ResultCallback callback)
    {
        HttpHelper.get("http://fm-api.example" + String.format("/category/mobile/list?pn=%d&size=%d", offset, size), new TextHttpResponseHandler()
        {
            @Override
            public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable)
            {
                if (callback != null)
                {
                    callback.onFailure(taskId, statusCode, content);
                }
            }
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, String content)
            {
                ArrayList<AudioCategory> rtnList = null;
                HashMap<String, Object> map = (HashMap<String, Object>) JSONValue.parse(content);
                if (map != null)
                {
                    ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) map.get("list");
                    if (list != null && list.size() > 0)
                    {
                        rtnList = new ArrayList<AudioCategory>();
                        for (HashMap<String, Object> subMap : list)
                        {
                            AudioCategory category = new AudioCategory();
                            category.path = String.valueOf((Long) subMap.get("nid"));
                            category.title = (String) subMap.get("name");
                            category.coverUrl = (String) subMap.get("url");
                            category.expanded = false;
                            category.kind = 1200;
                            category.sortOrder = 1200;
                            rtnList.add(category);
                        }
                    }
                }
                if (callback != null)
                {
                    callback.onSuccess(taskId, null, rtnList, 0);
                }
            }
        });
    }
    
    /**
     * Returns artists as AudioCategory entries, reached from fetchSongs with path "100004"; the
     * keys differ from the category fetchers, as shown below.
     */
    public static void fetchArtists(final long taskId, int offset, int size, final ResultCallback callback)
    {
        HttpHelper.get("http://fm-api.example" + String.format("/artist?pn=%d&size=%d", offset, size), new TextHttpResponseHandler()
        {
            @Override
            public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable)
            {
                if (callback != null)
                {
                    callback.onFailure(taskId, statusCode, content);
                }
            }
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, String content)
            {
                ArrayList<AudioCategory> rtnList = null;
                HashMap<String, Object> map = (HashMap<String, Object>) JSONValue.parse(content);
                if (map != null)
                {
                    ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) map.get("list");
                    if (list != null && list.size() > 0)
                    {
                        rtnList = new ArrayList<AudioCategory>();
                        for (HashMap<String, Object> subMap : list)
                        {
                            AudioCategory category = new AudioCategory();
                            // "artist_id", "artist_name" and "avatar_url" take the places of
                            // "nid", "name" and "url"; a missing id becomes the text "null".
                            category.path = String.valueOf((Long) subMap.get("artist_id"));
                            category.title = (String) subMap.get("artist_name");
                            category.coverUrl = (String) subMap.get("avatar_url");
                            category.expanded = false;
                            category.kind = 1200;
                            category.sortOrder = 1200;
                            rtnList.add(category);
                        }
                    }
                }
                if (callback != null)
                {
                    callback.onSuccess(taskId, null, rtnList, 0);
                }
            }
        });
    }
    
    /**
     * Takes a complete URL, so the caller picks the endpoint and page; fetchPlaylistSongs uses it
     * for the three rank lists.
     */
    public static void fetchSongsByUrl(final long taskId, String url, final ResultCallback callback)
    {
        HttpHelper.get(url, new TextHttpResponseHandler()
        {
            @Override
            public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable)
            {
                if (callback != null)
                {
                    callback.onFailure(taskId, statusCode, content);
                }
            }
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, String content)
            {
                ArrayList<BaseItem> rtnList = null;
                HashMap<String, Object> map = (HashMap<String, Object>) JSONValue.parse(content);
                if (map != null)
                {
                    ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) map.get("list");
                    if (list != null && list.size() > 0)
                    {
                        rtnList = new ArrayList<BaseItem>();
                        for (HashMap<String, Object> subMap : list)
                        {
                            Audio audio = new Audio();
                            // "sid" becomes the item path; the same mapping is repeated in
                            // fetchArtistMusic and, with small differences, in the search methods.
                            audio.path = String.valueOf((Long) subMap.get("sid"));
                            audio.title = (String) subMap.get("name");
                            audio.composer = (String) subMap.get("artist_name");
                            // The cover address is added to the artists list, and only when it is
                            // present, so songs without a cover add nothing there.
                            String coverUrl = (String) subMap.get("cover_url");
                            if (coverUrl != null)
                            {
                                audio.artists.add(coverUrl);
                            }
                            // The lyric address is kept in the genre field, and the playable
                            // address in url.
                            audio.genre = (String) subMap.get("lyric_url");
                            audio.url = (String) subMap.get("song_url");
                            // Both provider ids are stored as strings; a missing key becomes the
                            // text "null", not an empty value.
                            audio.cpId = String.valueOf((Long) subMap.get("cp_id"));
                            audio.cpSongId = String.valueOf((Long) subMap.get("cp_song_id"));
                            audio.allRate = (String) subMap.get("all_rate");
                            audio.album = (String) subMap.get("album_name");
                            // equalsIgnoreCase returns false for null, so a missing exclusivity
                            // disables the song just as any value other than "Free" in any letter
                            // case does. A "Free" song keeps whatever enabled value Audio starts
                            // with.
                            String exclusivity = (String) subMap.get("exclusivity");
                            if (!"Free".equalsIgnoreCase(exclusivity))
                            {
                                audio.enabled = false;
                            }
                            audio.kind = 1200;
                            audio.sortOrder = 1200;
                            rtnList.add(audio);
                        }
                    }
                }
                if (callback != null)
                {
                    callback.onSuccess(taskId, null, rtnList, 0);
                }
            }
        });
    }
    
    /**
     * Same song mapping and callback rules as fetchSongsByUrl. artistId is placed into the path by
     * %s as given, without URL encoding.
     */
    public static void fetchArtistMusic(final long taskId, String artistId, int offset, int size, final ResultCallback callback)
    {
        HttpHelper.get("http://fm-api.example" + String.format("/artist/%s/music?pn=%d&size=%d", artistId, offset, size), new TextHttpResponseHandler()
        {
            @Override
            public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable)
            {
                if (callback != null)
                {
                    callback.onFailure(taskId, statusCode, content);
                }
            }
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, String content)
            {
                ArrayList<BaseItem> rtnList = null;
                HashMap<String, Object> map = (HashMap<String, Object>) JSONValue.parse(content);
                if (map != null)
                {
                    ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) map.get("list");
                    if (list != null && list.size() > 0)
                    {
                        rtnList = new ArrayList<BaseItem>();
                        for (HashMap<String, Object> subMap : list)
                        {
                            Audio audio = new Audio();
                            audio.path = String.valueOf((Long) subMap.get("sid"));
                            audio.title = (String) subMap.get("name");
                            audio.composer = (String) subMap.get("artist_name");
                            String coverUrl = (String) subMap.get("cover_url");
                            if (coverUrl != null)
                            {
                                audio.artists.add(coverUrl);
                            }
                            audio.genre = (String) subMap.get("lyric_url");
                            audio.url = (String) subMap.get("song_url");
                            audio.cpId = String.valueOf((Long) subMap.get("cp_id"));
                            audio.cpSongId = String.valueOf((Long) subMap.get("cp_song_id"));
                            audio.allRate = (String) subMap.get("all_rate");
                            audio.album = (String) subMap.get("album_name");
                            String exclusivity = (String) subMap.get("exclusivity");
                            if (!"Free".equalsIgnoreCase(exclusivity))
                            {
                                audio.enabled = false;
                            }
                            audio.kind = 1200;
                            audio.sortOrder = 1200;
                            rtnList.add(audio);
                        }
                    }
                }
                if (callback != null)
                {
                    callback.onSuccess(taskId, null, rtnList, 0);
                }
            }
        });
    }
    
    private static final char[] HEX_DIGITS =
    {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };
    
    /**
     * The static initializer below runs when the class loads and replaces this starting value, so
     * any reader sees the search host.
     */
    public static String host = "fm-api.example";
    
    static
    {
        host = "music-search.example";
    }
    
    /**
     * Searches by text. Songs are kept only when their name contains the raw query, and artist
     * hits are kept only when isBoxState is true and the artist name contains it.
     */
    public static void searchStereo(final long taskId, Context context, String content, int offset, int size, final boolean isBoxState, final ResultCallback callback)
    {
        // UTF-8 is a charset every Java runtime must support, so the fallback to the raw text in
        // the catch block is not expected to run.
        String encode = null;
        try
        {
            encode = URLEncoder.encode(content, "utf-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            encode = content;
        }
        // offset becomes start and size becomes count; the imei parameter is the device id passed
        // through DensityUtils.signature.
        HttpHelper.get(String.format("http://music-search.example/v61/stereo?imei=%s&q=%s&start=%d&count=%d", DensityUtils.signature(DensityUtils.getDeviceId(context)), encode, offset, size), new TextHttpResponseHandler()
        {
            @Override
            public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable)
            {
                if (callback != null)
                {
                    callback.onFailure(taskId, statusCode, content);
                }
            }
            
            // The parameter is named contents so the outer content, the raw unencoded query, stays
            // visible for the name checks below.
            @Override
            public void onSuccess(int statusCode, Header[] headers, String contents)
            {
                ArrayList<BaseItem> rtnList = null;
                // Same null-map rule as the other fetchers: an unreadable body still ends in
                // onSuccess with a null list.
                HashMap<String, Object> map = (HashMap<String, Object>) JSONValue.parse(contents);
                if (map != null)
                {
                    ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) map.get("list");
                    if (list != null && list.size() > 0)
                    {
                        rtnList = new ArrayList<BaseItem>();
                        for (HashMap<String, Object> subMap : list)
                        {
                            BaseItem baseItem = null;
                            String type = (String) subMap.get("type");
                            // Entries without a type are skipped, and so are types other than
                            // "song" and, with isBoxState, "artist", because baseItem stays null
                            // for them.
                            if (type == null)
                            {
                                continue;
                            }
                            if ("song".equals(type))
                            {
                                String name = (String) subMap.get("name");
                                // A case-sensitive substring test on the raw query: for "love",
                                // the name "Lovely love" is kept while "Love story" is dropped.
                                if (name.contains(content))
                                {
                                    baseItem = new Audio();
                                    ((Audio) baseItem).path = String.valueOf((Long) subMap.get("sid"));
                                    ((Audio) baseItem).title = name;
                                    ((Audio) baseItem).composer = (String) subMap.get("artist_name");
                                    String coverUrl = (String) subMap.get("cover_url");
                                    if (coverUrl != null)
                                    {
                                        ((Audio) baseItem).artists.add(coverUrl);
                                    }
                                    ((Audio) baseItem).cpId = String.valueOf((Long) subMap.get("cp_id"));
                                    ((Audio) baseItem).cpSongId = String.valueOf((Long) subMap.get("cp_song_id"));
                                    ((Audio) baseItem).allRate = (String) subMap.get("all_rate");
                                    ((Audio) baseItem).album = (String) subMap.get("album_name");
                                    ((Audio) baseItem).genre = (String) subMap.get("lyric_url");
                                    String exclusivity = (String) subMap.get("exclusivity");
                                    if (!"Free".equalsIgnoreCase(exclusivity))
                                    {
                                        ((Audio) baseItem).enabled = false;
                                    }
                                    baseItem.kind = 1200;
                                    baseItem.sortOrder = 1200;
                                }
                            }
                            else if (isBoxState && "artist".equals(type))
                            {
                                // Artist hits are filtered the same way on "artist_name" and carry
                                // the avatar and country in place of song fields.
                                String name = (String) subMap.get("artist_name");
                                if (name.contains(content))
                                {
                                    baseItem = new Artist();
                                    baseItem.path = String.valueOf((Long) subMap.get("artist_id"));
                                    baseItem.title = name;
                                    ((Artist) baseItem).imageUrl = (String) subMap.get("avatar_url");
                                    ((Artist) baseItem).country = (String) subMap.get("country");
                                    baseItem.kind = 1200;
                                    baseItem.sortOrder = 1200;
                                }
                            }
                            // When every entry is filtered out the callback receives an empty
                            // list, not null; null still means the response had no entries at all.
                            if (baseItem != null)
                            {
                                rtnList.add(baseItem);
                            }
                        }
                    }
                }
                if (callback != null)
                {
                    // total is 0 here; unlike the box searches, this method does not read a total
                    // from the response.
                    callback.onSuccess(taskId, null, rtnList, 0);
                }
            }
        });
    }
    
    /**
     * Differs from searchStereo: only "song" entries become items, they are not filtered by name,
     * and the server's "total" is passed back.
     */
    public static void searchBoxSongs(final long taskId, final Context context, String content, int offset, int size, final ResultCallback callback)
    {
        try
        {
            // content is replaced by its encoded form; if encoding failed it would stay raw text
            // in the URL.
            content = URLEncoder.encode(content, "utf-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        // Same imei derivation as searchStereo, placed last in the query string.
        String imei = DensityUtils.signature(DensityUtils.getDeviceId(context));
        HttpHelper.get(String.format("http://music-search.example/v61/boxSearch?q=%s&start=%d&count=%d&imei=%s", content, offset, size, imei), new TextHttpResponseHandler()
        {
            @Override
            public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable)
            {
                if (callback != null)
                {
                    callback.onFailure(taskId, statusCode, content);
                }
            }
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, String contents)
            {
                // total stays 0 unless the body parses to an object carrying a numeric "total".
                ArrayList<BaseItem> rtnList = null;
                long total = 0;
                HashMap<String, Object> map = (HashMap<String, Object>) JSONValue.parse(contents);
                if (map != null)
                {
                    // A missing "total" gives 0 through the null check; a present value is unboxed
                    // from the Long json-simple produces.
                    Long rTotal = (Long) map.get("total");
                    total = rTotal != null ? rTotal : 0;
                    ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) map.get("list");
                    if (list != null && list.size() > 0)
                    {
                        rtnList = new ArrayList<BaseItem>();
                        for (HashMap<String, Object> subMap : list)
                        {
                            BaseItem baseItem = null;
                            String type = (String) subMap.get("type");
                            if (type == null)
                            {
                                continue;
                            }
                            // Only "song" entries build an item; artist and other types leave
                            // baseItem null and are dropped below.
                            if ("song".equals(type))
                            {
                                String name = (String) subMap.get("name");
                                baseItem = new Audio();
                                ((Audio) baseItem).path = String.valueOf((Long) subMap.get("sid"));
                                ((Audio) baseItem).title = name;
                                ((Audio) baseItem).composer = (String) subMap.get("artist_name");
                                String coverUrl = (String) subMap.get("cover_url");
                                if (coverUrl != null)
                                {
                                    ((Audio) baseItem).artists.add(coverUrl);
                                }
                                ((Audio) baseItem).cpId = String.valueOf((Long) subMap.get("cp_id"));
                                ((Audio) baseItem).cpSongId = String.valueOf((Long) subMap.get("cp_song_id"));
                                ((Audio) baseItem).allRate = (String) subMap.get("all_rate");
                                ((Audio) baseItem).album = (String) subMap.get("album_name");
                                ((Audio) baseItem).genre = (String) subMap.get("lyric_url");
                                String exclusivity = (String) subMap.get("exclusivity");
                                if (!"Free".equalsIgnoreCase(exclusivity))
                                {
                                    ((Audio) baseItem).enabled = false;
                                }
                                baseItem.kind = 1200;
                                baseItem.sortOrder = 1200;
                            }
                            // As in searchStereo, skipped entries can leave an empty list; null is
                            // passed only when the response held no entries.
                            if (baseItem != null)
                            {
                                rtnList.add(baseItem);
                            }
                        }
                    }
                }
                if (callback != null)
                {
                    // total travels as the fourth onSuccess argument, where the other fetchers
                    // pass 0.
                    callback.onSuccess(taskId, null, rtnList, total);
                }
            }
        });
    }
    
    // Blocks the calling thread until the search has completed.
    public static void searchBoxSongsSync(final long taskId, final Context context, String content, int offset, int size, final ResultCallback callback)
    {
        // Encoding works as in searchBoxSongs. Because the request below is blocking and on
        // Android network access is refused on the main thread, this must be called from a
        // background thread.
        try
        {
            content = URLEncoder.encode(content, "utf-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        String imei = DensityUtils.signature(DensityUtils.getDeviceId(context));
        String url = String.format("http://music-search.example/v61/boxSearch?q=%s&start=%d&count=%d&imei=%s", content, offset, size, imei);
        // A new SyncHttpClient per call, so no client state is shared between calls; the handler
        // and the callback run on this thread before get returns.
        new SyncHttpClient().get(url, new TextHttpResponseHandler()
        {
            @Override
            public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable)
            {
                if (callback != null)
                {
                    callback.onFailure(taskId, statusCode, content);
                }
            }
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, String contents)
            {
                ArrayList<BaseItem> rtnList = null;
                long total = 0;
                HashMap<String, Object> map = (HashMap<String, Object>) JSONValue.parse(contents);
                if (map != null)
                {
                    // Same total handling as searchBoxSongs: missing means 0.
                    Long rTotal = (Long) map.get("total");
                    total = rTotal != null ? rTotal : 0;
                    ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) map.get("list");
                    if (list != null && list.size() > 0)
                    {
                        rtnList = new ArrayList<BaseItem>();
                        for (HashMap<String, Object> subMap : list)
                        {
                            BaseItem baseItem = null;
                            String type = (String) subMap.get("type");
                            if (type == null)
                            {
                                continue;
                            }
                            if ("song".equals(type))
                            {
                                String name = (String) subMap.get("name");
                                baseItem = new Audio();
                                ((Audio) baseItem).path = String.valueOf((Long) subMap.get("sid"));
                                ((Audio) baseItem).title = name;
                                ((Audio) baseItem).composer = (String) subMap.get("artist_name");
                                String coverUrl = (String) subMap.get("cover_url");
                                if (coverUrl != null)
                                {
                                    ((Audio) baseItem).artists.add(coverUrl);
                                }
                                ((Audio) baseItem).cpId = String.valueOf((Long) subMap.get("cp_id"));
                                ((Audio) baseItem).cpSongId = String.valueOf((Long) subMap.get("cp_song_id"));
                                ((Audio) baseItem).allRate = (String) subMap.get("all_rate");
                                ((Audio) baseItem).album = (String) subMap.get("album_name");
                                ((Audio) baseItem).genre = (String) subMap.get("lyric_url");
                                String exclusivity = (String) subMap.get("exclusivity");
                                if (!"Free".equalsIgnoreCase(exclusivity))
                                {
                                    ((Audio) baseItem).enabled = false;
                                }
                                baseItem.kind = 1200;
                                baseItem.sortOrder = 1200;
                            }
                            if (baseItem != null)
                            {
                                rtnList.add(baseItem);
                            }
                        }
                    }
                }
                if (callback != null)
                {
                    // As in searchBoxSongs, the callback receives the parsed songs, or null,
                    // together with the server's total.
                    callback.onSuccess(taskId, null, rtnList, total);
                }
            }
        });
    }
}
