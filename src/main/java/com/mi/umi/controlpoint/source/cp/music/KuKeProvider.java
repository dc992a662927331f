/*
 * Browses a catalogue served by a remote signed JSON API that has several levels. Classes come
 * from fetchTopList; a class id passed to fetchSongs gives themes; a theme id passed to
 * fetchAlbumSongs gives catalogue entries, and passed to fetchPlaylistSongs gives tracks. Every
 * request carries the app code and a vcode made from a signature over code, secret and a fresh
 * timestamp, with the timestamp appended. Each async handler maps one named JSON array into data
 * objects and calls the callback, passing a null list when the array is missing or empty.
 * getResults walks the same chain synchronously as a health check, adding one status map per
 * request.
 */
package com.mi.umi.controlpoint.source.cp.music;

import android.content.Context;

import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.AlbumOrRadio;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.AudioCategory;
import com.mi.umi.controlpoint.data.aidl.BooleanPayload;
import com.mi.umi.controlpoint.source.cp.MusicProvider;
import com.mi.umi.controlpoint.source.cp.ProviderBase;
import com.mi.umi.controlpoint.utils.DensityUtils;
import com.mi.umi.controlpoint.utils.HttpHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.simple.JSONValue;

/**
 * 酷课data provider
 */
public class KuKeProvider implements MusicProvider {
    private static final String TAG = KuKeProvider.class.getSimpleName();

    private Context context = null;

    public KuKeProvider(Context context) {
        this.context = context;
    }

    @Override
    public void fetchTopList(final long id, final ProviderBase.ResultCallback callback) {
        // 酷课内容分为多层: 首层为class列表, cname显示给用户, id作为classid获取theme列表;
        // theme的id再作为themeid获取cata列表和track列表.
        // vcode为签名加上时间戳.
        String timestamp = String.valueOf(System.currentTimeMillis());
        String apiURL = String.format("http://api.kuke.com/api/music/pack/theme/class/list.json?code=%s&vcode=%s",
                       "YOUR_KUKE_APP_CODE",
                       DensityUtils.signature("YOUR_KUKE_APP_CODE" +
                               "YOUR_KUKE_APP_SECRET" + timestamp) + timestamp);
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
                // JSONValue.parse returns null for text it cannot parse, which leaves items null
                // below. A JSON array as the root would fail the HashMap cast instead.
                HashMap<String, Object> data = (HashMap)JSONValue.parse(responseString);
                ArrayList items = null;
                if (data != null) {
                    ArrayList<HashMap> classList = (ArrayList<HashMap>)data.get("classList");
                    if (classList != null && classList.size() > 0) {
                        items = new ArrayList<>();
                        for (HashMap item : classList) {
                            AudioCategory category = new AudioCategory();
                            // The class id stored as path is the value callers pass back to
                            // fetchSongs as classId.
                            category.path = (String)item.get("id");
                            category.title = (String)item.get("cname");
                            category.coverUrl = (String)item.get("img_min");
                            category.count = R.drawable.list_cover_kuke;
                            // Classes are built with expanded true, while the themes built in
                            // fetchSongs use false. This is the only field that differs between
                            // the two levels.
                            category.expanded = true;
                            category.kind = 1205;
                            category.sortOrder = 1205;
                            items.add(category);
                        }
                    }
                }
                // Success is reported even when items is null, so an empty or unparseable body
                // reaches the callback as onSuccess with a null list, not as onFailure.
                if (callback != null) {
                    callback.onSuccess(id, null, items, 0L);
                }
            }
        });
    }

    /**
     * pageIndex and pageSize are not sent to the server, so every theme of the class comes back in
     * one response.
     */
    @Override
    public void fetchSongs(final long id, final String classId, int pageIndex, int pageSize, final ProviderBase.ResultCallback callback) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        String apiURL = String.format("http://api.kuke.com/api/music/pack/theme/list.json?code=%s&vcode=%s&classid=%s",
                        "YOUR_KUKE_APP_CODE",
                        DensityUtils.signature("YOUR_KUKE_APP_CODE" +
                                "YOUR_KUKE_APP_SECRET" + timestamp) + timestamp,
                        classId);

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
                HashMap<String, Object> data = (HashMap)JSONValue.parse(responseString);
                ArrayList items = null;
                if (data != null) {
                    ArrayList<HashMap> themeList = (ArrayList<HashMap>)data.get("themeList");
                    if (themeList != null && themeList.size() > 0) {
                        items = new ArrayList<>();
                        for (HashMap item : themeList) {
                            AudioCategory category = new AudioCategory();
                            // A theme id stored as path serves both as themeId for fetchAlbumSongs
                            // and as categoryId for fetchPlaylistSongs.
                            category.path = (String)item.get("id");
                            category.title = (String)item.get("cname");
                            category.coverUrl = (String)item.get("img_min");
                            category.count = R.drawable.list_cover_kuke;
                            category.expanded = false;
                            category.kind = 1205;
                            category.sortOrder = 1205;
                            items.add(category);
                        }
                    }
                }
                if (callback != null) {
                    callback.onSuccess(id, null, items, 0L);
                }
            }
        });
    }

    /**
     * lastUrl, offset and count are ignored; the request depends only on themeId and the fresh
     * signature.
     */
    @Override
    public void fetchAlbumSongs(final long id, String themeId, String lastUrl, int offset, int count, final ProviderBase.ResultCallback callback) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        String apiURL = String.format("http://api.kuke.com/api/music/theme/cata/list.json?code=%s&vcode=%s&themeid=%s",
                        "YOUR_KUKE_APP_CODE",
                        DensityUtils.signature("YOUR_KUKE_APP_CODE" +
                                "YOUR_KUKE_APP_SECRET" + timestamp) + timestamp,
                        themeId);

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
                HashMap<String, Object> data = (HashMap)JSONValue.parse(responseString);
                ArrayList items = null;
                if (data != null) {
                    ArrayList<HashMap> cataList = (ArrayList<HashMap>)data.get("cataList");
                    if (cataList != null && cataList.size() > 0) {
                        items = new ArrayList<>();
                        for (HashMap item : cataList) {
                            AlbumOrRadio radio = new AlbumOrRadio();
                            radio.path = (String)item.get("item_code");
                            radio.title = (String)item.get("ctitle");
                            // An empty or missing "ctitle" falls back to "title". For
                            // {"ctitle":"","title":"X"} the title becomes "X", and if both are
                            // missing it stays null.
                            if ((radio.title == null) || radio.title.equals("")) {
                                radio.title = (String) item.get("title");
                            }
                            // labelid is kept in subtitle2. The image URL is added to genres only
                            // when "img" is present, so genres gets at most one entry per item
                            // here.
                            radio.subtitle2 = (String)item.get("labelid");
                            String temp = (String)item.get("img");
                            if (temp != null) {
                                radio.genres.add(temp);
                            }
                            radio.kind = 1205;
                            radio.sortOrder = 1205;
                            items.add(radio);
                        }
                    }
                }
                if (callback != null) {
                    callback.onSuccess(id, null, items, 0L);
                }
            }
        });
    }

    /**
     * categoryId is sent as the themeid parameter, so it must be a theme id from fetchSongs.
     */
    @Override
    public void fetchPlaylistSongs(final long id, String categoryId, String lastUrl, int offset, int count, final ProviderBase.ResultCallback callback) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        String apiURL = String.format("http://api.kuke.com/api/music/theme/track/list.json?code=%s&vcode=%s&themeid=%s",
                        "YOUR_KUKE_APP_CODE",
                        DensityUtils.signature("YOUR_KUKE_APP_CODE" +
                                "YOUR_KUKE_APP_SECRET" + timestamp) + timestamp,
                        categoryId);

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
                HashMap<String, Object> data = (HashMap)JSONValue.parse(responseString);
                ArrayList items = null;
                if (data != null) {
                    ArrayList<HashMap> trackList = (ArrayList<HashMap>)data.get("trackList");
                    if (trackList != null && trackList.size() > 0) {
                        items= new ArrayList<>();
                        for (HashMap item : trackList) {
                            Audio mAudio = new Audio();
                            // Each track keeps two codes: "l_code" as its path and "item_code" as
                            // itemCode.
                            mAudio.path = (String)item.get("l_code");
                            mAudio.title = (String)item.get("ctitle");
                            // Uses the same ctitle-then-title fallback as fetchAlbumSongs.
                            if ((mAudio.title == null) || mAudio.title.equals("")) {
                                mAudio.title = (String) item.get("title");
                            }
                            mAudio.composer = (String)item.get("artist");
                            mAudio.title3 = null;
                            mAudio.itemCode = (String)item.get("item_code");
                            mAudio.kind = 1205;
                            mAudio.sortOrder = 1205;
                            items.add(mAudio);
                        }
                    }
                }
                if (callback != null) {
                    callback.onSuccess(id, null, items, 0L);
                }
            }
        });
    }

    /**
     * Runs the class, theme and track requests one after another on the calling thread. Each
     * request adds a status map tagged "getTopCategories", "getCategoryList" or "getAudioList".
     * Later stages use only the data from earlier successful stages, so a failed class request
     * leaves the later loops with nothing to iterate.
     */
    @Override
    public ArrayList<HashMap<String, Object>> getResults() {
        ArrayList<HashMap<String, Object>> results = new ArrayList<HashMap<String, Object>>();

        try {
            // 整体用Sync处理
            SyncHttpClient client = new SyncHttpClient();

            ArrayList<HashMap> classList = new ArrayList<HashMap>();
            // The class handler fills classList through this final alias, and the loop below then
            // iterates it.
            final ArrayList<HashMap> list1 = classList;
            String timestamp = String.valueOf(System.currentTimeMillis());
            String apiURL = String.format("http://api.kuke.com/api/music/pack/theme/class/list.json?code=%s&vcode=%s",
                    "YOUR_KUKE_APP_CODE",
                    DensityUtils.signature("YOUR_KUKE_APP_CODE" +
                            "YOUR_KUKE_APP_SECRET" + timestamp) + timestamp);
            client.get(apiURL, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      String responseString, Throwable throwable) {
                    HashMap<String, Object> ret = new HashMap<String, Object>();
                    ret.put("method", "getTopCategories");
                    ret.put("result", false);
                    ret.put("code", statusCode);
                    ret.put("msg", responseString);
                    results.add(ret);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    boolean rc = false;
                    if (responseString != null) {
                        HashMap<String, Object> data = (HashMap)JSONValue.parse(responseString);
                        if (data != null) {
                            ArrayList<HashMap> item_list = (ArrayList<HashMap>)data.get("classList");
                            if (item_list != null && item_list.size() > 0) {
                                // The raw class maps are copied as they are. Only their "id" is
                                // read later, to build the theme requests.
                                list1.addAll(item_list);
                                HashMap<String, Object> ret = new HashMap<String, Object>();
                                ret.put("method", "getTopCategories");
                                ret.put("result", true);
                                results.add(ret);
                                rc = true;
                            }
                        }
                    }
                    if (!rc) {
                        HashMap<String, Object> ret = new HashMap<String, Object>();
                        ret.put("method", "getTopCategories");
                        ret.put("result", false);
                        ret.put("code", statusCode);
                        ret.put("msg", responseString);
                        results.add(ret);
                    }
                }
            });

            ArrayList<HashMap> themeList = new ArrayList<HashMap>();
            final ArrayList<HashMap> list2 = themeList;
            // A new timestamp and signature are made once for the whole theme stage, so every
            // class request in this loop sends the same vcode.
            timestamp = String.valueOf(System.currentTimeMillis());
            final String signature = DensityUtils.signature("YOUR_KUKE_APP_CODE" +
                    "YOUR_KUKE_APP_SECRET" + timestamp) + timestamp;
            // Captured locals must be effectively final, so this mutable holder lets the
            // synchronous handler report back to the loop that a theme list was found.
            final BooleanPayload list2Valid = new BooleanPayload();
            list2Valid.enabled = false;
            // Classes are tried in order until one returns a non-empty theme list. Example: class
            // A gives an empty list and class B gives three themes, so results get getCategoryList
            // false and then true, and the loop stops before class C.
            for (HashMap aClassList : classList) {
                if (aClassList != null) {
                    apiURL = String.format("http://api.kuke.com/api/music/pack/theme/list.json?code=%s&vcode=%s&classid=%s",
                            "YOUR_KUKE_APP_CODE", signature, (String) aClassList.get("id"));
                    client.get(apiURL, new TextHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              String responseString, Throwable throwable) {
                            HashMap<String, Object> ret = new HashMap<String, Object>();
                            ret.put("method", "getCategoryList");
                            ret.put("result", false);
                            ret.put("code", statusCode);
                            ret.put("msg", responseString);
                            results.add(ret);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString) {
                            boolean rc = false;
                            if (responseString != null) {
                                HashMap<String, Object> data = (HashMap)JSONValue.parse(responseString);
                                if (data != null) {
                                    ArrayList<HashMap> item_list = (ArrayList<HashMap>)data.get("themeList");
                                    if (item_list != null && item_list.size() > 0) {
                                        list2Valid.enabled = true;
                                        list2.addAll(item_list);
                                        HashMap<String, Object> ret = new HashMap<String, Object>();
                                        ret.put("method", "getCategoryList");
                                        ret.put("result", true);
                                        results.add(ret);
                                        rc = true;
                                    }
                                }
                            }
                            if (!rc) {
                                HashMap<String, Object> ret = new HashMap<String, Object>();
                                ret.put("method", "getCategoryList");
                                ret.put("result", false);
                                ret.put("code", statusCode);
                                ret.put("msg", responseString);
                                results.add(ret);
                            }
                        }
                    });
                }

                // This check works only because SyncHttpClient has already run the handler when
                // get returns.
                if (list2Valid.enabled) {
                    break;
                }
            }

            // Themes are appended only by a success, and the loop stops at the first success, so
            // list2 holds the themes of at most one class.
            timestamp = String.valueOf(System.currentTimeMillis());
            final String signature_ = DensityUtils.signature("YOUR_KUKE_APP_CODE" +
                    "YOUR_KUKE_APP_SECRET" + timestamp) + timestamp;
            final BooleanPayload list3Valid = new BooleanPayload();
            list3Valid.enabled = false;
            // Tracks are requested theme by theme in the same way, stopping at the first theme
            // whose track list is non-empty.
            for (int i = 0; i < list2.size(); i++) {
                HashMap data = list2.get(i);
                if (data != null) {
                    apiURL = String.format("http://api.kuke.com/api/music/theme/track/list.json?code=%s&vcode=%s&themeid=%s",
                            "YOUR_KUKE_APP_CODE", signature_, (String) data.get("id"));
                    client.get(apiURL, new TextHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              String responseString, Throwable throwable) {
                            HashMap<String, Object> ret = new HashMap<String, Object>();
                            ret.put("method", "getAudioList");
                            ret.put("result", false);
                            ret.put("code", statusCode);
                            ret.put("msg", responseString);
                            results.add(ret);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString) {
                            boolean rc = false;
                            if (responseString != null) {
                                HashMap<String, Object> data = (HashMap)JSONValue.parse(responseString);
                                if (data != null) {
                                    // The tracks themselves are not kept; a non-empty list only
                                    // sets the flag and records result true.
                                    ArrayList<HashMap> item_list = (ArrayList<HashMap>)data.get("trackList");
                                    if (item_list != null && item_list.size() > 0) {
                                        list3Valid.enabled = true;
                                        HashMap<String, Object> ret = new HashMap<String, Object>();
                                        ret.put("method", "getAudioList");
                                        ret.put("result", true);
                                        results.add(ret);
                                        rc = true;
                                    }
                                }
                            }
                            if (!rc) {
                                HashMap<String, Object> ret = new HashMap<String, Object>();
                                ret.put("method", "getAudioList");
                                ret.put("result", false);
                                ret.put("code", statusCode);
                                ret.put("msg", responseString);
                                results.add(ret);
                            }
                        }
                    });
                }

                if (list3Valid.enabled) {
                    break;
                }
            }
        }
        catch (Exception e) {
            // do nothing
        }

        // Entries are in request order, one per request made, and there are none for stages that
        // were skipped.
        return results;
    }
}
