/*
 * Checks and loads the BeiWa music catalogue from one remote JSON endpoint that returns albums
 * together with their songs. fetchTopList makes an asynchronous request and turns every album into
 * an AudioCategory, with its songs already attached as Audio items, so the other fetch methods
 * have nothing left to load. getResults sends the same request synchronously and reports only
 * whether a non-empty album list came back, as a list of status maps.
 */
package com.mi.umi.controlpoint.source.cp.music;

import android.content.Context;

import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.AudioCategory;
import com.mi.umi.controlpoint.source.cp.MusicProvider;
import com.mi.umi.controlpoint.source.cp.ProviderBase;
import com.mi.umi.controlpoint.utils.HttpHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.simple.JSONValue;

/**
 * 贝娃data provider
 */
public class BeiWaProvider implements MusicProvider {
    private static final String TAG = BeiWaProvider.class.getSimpleName();

    private Context context = null;

    public BeiWaProvider(Context context) {
        this.context = context;
    }

    /**
     * A single response holds both levels, so each category handed to the callback already carries
     * its audios and needs no follow-up request.
     */
    @Override
    public void fetchTopList(final long id, final ProviderBase.ResultCallback callback) {
        // 贝娃有两个level的节点, 首层为"专辑", 第二层为"歌曲"
        String apiURL = "http://app.beva.com/xiaomi/onebox/mp3Albums.html";
        HttpHelper.get(apiURL, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(id, statusCode, responseString);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // items stays null when the body is null, is not a JSON object, or has a missing
                // or empty "albums" array. onSuccess is still called in that case, so callers get
                // a null list rather than an empty one.
                ArrayList items = null;
                if (responseString != null) {
                    HashMap<String, Object> data = (HashMap) JSONValue.parse(responseString);
                    if (data != null) {
                        ArrayList<HashMap> albums = (ArrayList<HashMap>) data.get("albums");
                        if (albums != null && albums.size() > 0) {
                            items = new ArrayList<>();
                            for (HashMap album : albums) {
                                AudioCategory category = new AudioCategory();
                                // json-simple parses whole numbers as Long, so an albumId of 42
                                // becomes the path "42". A missing albumId goes through
                                // String.valueOf(Object) and becomes the string "null".
                                category.path = String.valueOf((Long)album.get("albumId"));
                                category.title = (String)album.get("albumName");
                                category.coverUrl = null;
                                category.count = R.drawable.list_cover_beiwa;
                                category.expanded = false;
                                category.kind = 1207;
                                category.sortOrder = 1207;

                                // 每个album包含multiple个songs, 在此一起解析
                                ArrayList<HashMap> songs = (ArrayList<HashMap>)album.get("songs");
                                // An album whose "songs" is missing or empty is still added to
                                // items, but its audios field is left at whatever AudioCategory
                                // sets by default.
                                if (songs != null && songs.size() > 0) {
                                    category.audios = new ArrayList<>();
                                    for (HashMap song : songs) {
                                        Audio track = new Audio();
                                        track.path = (String)song.get("songId");
                                        track.title = (String)song.get("songName");
                                        track.composer = (String)song.get("songSingerName");
                                        track.kind = 1207;
                                        track.sortOrder = 1207;
                                        track.url = (String)song.get("songPlayUrl");
                                        category.audios.add(track);
                                    }
                                }
                                items.add(category);
                            }
                        }
                    }
                }

                if (callback != null) {
                    // The second argument is always null and the last is always 0L here, whatever
                    // the response held.
                    callback.onSuccess(id, null, items, 0L);
                }
            }
        });
    }

    @Override
    public void fetchSongs(final long id, final String categoryId, int pageIndex, int pageSize,
                           final ProviderBase.ResultCallback callback) {
        // 在"贝娃"中, TopList的内容已经完整地包含了所有的category和audios list的内容, 使用
        // 上面的fetchTopList()函数一次性获取
    }

    @Override
    public void fetchAlbumSongs(long id, String themeId, String lastUrl,
                                int offset, int count, ProviderBase.ResultCallback callback) {
        // 在"贝娃"中TopList的内容已经完整地包含了所有的category和audios list的内容, 使用
        // 上面的fetchTopList()函数一次性获取
    }

    @Override
    public void fetchPlaylistSongs(long id, String categoryId, String lastUrl,
                                   int offset, int count, ProviderBase.ResultCallback callback) {
        // 此处为空函数
    }

    /**
     * Synchronously probes the same endpoint as fetchTopList and records the outcome under the
     * method name "getTopCategories". Success means only that "albums" is present and non-empty;
     * the albums are not parsed.
     */
    @Override
    public ArrayList<HashMap<String, Object>> getResults() {
        ArrayList<HashMap<String, Object>> results = new ArrayList<HashMap<String, Object>>();

        try {
            // Sync处理
            SyncHttpClient client = new SyncHttpClient();
            // The handler appends to this alias, which points to the same list that is returned at
            // the end.
            final ArrayList<HashMap<String, Object>> result = results;
            String apiURL = "http://app.beva.com/xiaomi/onebox/mp3Albums.html";
            // SyncHttpClient runs the handler on the calling thread before get returns, so the
            // status entry is already in results when the method returns.
            client.get(apiURL, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      String responseString, Throwable throwable) {
                    HashMap<String, Object> ret = new HashMap<String, Object>();
                    ret.put("method", "getTopCategories");
                    ret.put("result", false);
                    ret.put("code", statusCode);
                    ret.put("msg", responseString);
                    result.add(ret);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    boolean rc = false;
                    if (responseString != null) {
                        HashMap<String, Object> data = (HashMap)JSONValue.parse(responseString);
                        if (data != null) {
                            ArrayList<HashMap> albums = (ArrayList<HashMap>)data.get("albums");
                            if (albums != null && albums.size() > 0) {
                                HashMap<String, Object> ret = new HashMap<String, Object>();
                                ret.put("method", "getTopCategories");
                                ret.put("result", true);
                                result.add(ret);
                                rc = true;
                            }
                        }
                    }
                    // A 200 response whose body is null, is not an object, or has no albums is
                    // still reported as result false. Its status code and body are kept under
                    // "code" and "msg".
                    if (!rc) {
                        HashMap<String, Object> ret = new HashMap<String, Object>();
                        ret.put("method", "getTopCategories");
                        ret.put("result", false);
                        ret.put("code", statusCode);
                        ret.put("msg", responseString);
                        result.add(ret);
                    }
                }
            });
        }
        catch (Exception e) {
            // Do nothing here
        }

        return results;
    }
}
