/*
 * Adapts the Xiami SDK's JSON methods to the app's browsing and search callbacks by turning each
 * response into AudioCategory, AlbumOrRadio, Audio or ContainerItem objects. fetchTopList returns
 * eight fixed categories keyed "100001" to "100008". fetchSongs, fetchAlbumSongs and
 * fetchPlaylistSongs dispatch on that same key to go one level deeper, and the path of each item
 * they build is the id the next level sends back to the server. Each network fetch runs on a new
 * thread, and every one calls onSuccess even when nothing was parsed. getResults probes the same
 * SDK methods in a row on the calling thread and returns one status map per step. The static
 * search helpers each build their own SDK instance from the Context they are given.
 */
package com.mi.umi.controlpoint.source.cp.music;

import android.content.Context;

import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.AlbumOrRadio;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.AudioCategory;
import com.mi.umi.controlpoint.data.BaseItem;
import com.mi.umi.controlpoint.data.ContainerItem;
import com.mi.umi.controlpoint.data.aidl.BooleanPayload;
import com.mi.umi.controlpoint.source.cp.MusicProvider;
import com.mi.umi.controlpoint.source.cp.ProviderBase;
import com.xiami.sdk.XiamiSDK;
import com.xiami.sdk.utils.ImageUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONValue;

/**
 * Every response is parsed with json-simple's JSONValue, so objects are read as HashMap, arrays as
 * ArrayList and integers as Long, and the casts below rely on that. A key that holds some other
 * type throws ClassCastException, which the surrounding catch absorbs.
 */
public class XiaMiProvider implements MusicProvider{
    private static final String TAG = XiaMiProvider.class.getSimpleName();
    /**
     * Kept for resolving the string resources used as category titles in fetchTopList and in the
     * "100008" branch of fetchSongs.
     */
    private Context context = null;

    /**
     * One SDK instance is shared by all instance methods. Each fetch call starts its own thread
     * that uses it, so overlapping fetches call it at the same time.
     */
    private XiamiSDK sdk = null;
    public XiaMiProvider(Context ctx) {
        context = ctx;
        // The SDK is built once here from the context and two fixed credential strings, and every
        // instance method uses it after this.
        sdk = new XiamiSDK(context, "YOUR_XIAMI_APP_KEY", "YOUR_XIAMI_APP_SECRET");
    }

    /**
     * Builds the top menu synchronously with no network access, so the callback runs on the
     * caller's thread before this method returns. The path of each entry is the categoryId that
     * fetchSongs and fetchPlaylistSongs switch on. page and pageSize play no part here, and the
     * list always holds the same eight entries in the same order.
     */
    @Override
    public void fetchTopList(final long token, final ProviderBase.ResultCallback callback) {
        ArrayList<AudioCategory> results = new ArrayList<AudioCategory>();
        AudioCategory ac = null;
        ac = new AudioCategory();
        // "100001" has no branch in fetchSongs, which returns null for it; fetchPlaylistSongs
        // handles it directly. It is also the only entry here with expanded set to false.
        ac.path = "100001";//get specific songs:recommend.back-songs
        ac.title = context.getString(R.string.recommend_music);
        // count carries a drawable resource id for the entry's icon, not a number of items.
        ac.count = R.drawable.list_recommend_music;
        ac.expanded = false;
        // Every item this class builds gets kind 1203, and sortOrder copies kind, so items from
        // this provider all share one sort value.
        ac.kind = 1203;
        ac.sortOrder = ac.kind;
        results.add(ac);

        ac = new AudioCategory();
        // The lists listed under this key come from fetchSongs via collect.recommend, and their
        // songs come from fetchPlaylistSongs via collect.detail.
        ac.path = "100002";//get recommend collects:collect.recommend
        ac.title = context.getString(R.string.recommend_collect);
        ac.count = R.drawable.list_recommend_collect;
        ac.expanded = true;
        ac.kind = 1203;
        ac.sortOrder = ac.kind;
        results.add(ac);

        ac = new AudioCategory();//get rank list:rank.list
        // This key is handled in two steps: fetchSongs lists ranks by their type string, and
        // fetchPlaylistSongs fetches one rank's songs with rank.detail.
        ac.path = "100003";
        ac.title = context.getString(R.string.music_paihangbang);
        ac.count = R.drawable.list_paihangbang;
        ac.expanded = true;
        ac.kind = 1203;
        ac.sortOrder = ac.kind;
        results.add(ac);

        ac = new AudioCategory();// get new albums:rank.new-albums
        // "100004", "100005" and "100006" list albums three different ways in fetchSongs but share
        // one album.detail branch in fetchPlaylistSongs.
        ac.path = "100004";
        ac.title = context.getString(R.string.new_album);
        ac.count = R.drawable.list_new_album;
        ac.expanded = true;
        ac.kind = 1203;
        ac.sortOrder = ac.kind;
        results.add(ac);

        ac = new AudioCategory();//get promotion albums:rank.promotion-albums;
        ac.path = "100005";
        ac.title = context.getString(R.string.new_promotion_album);
        ac.count = R.drawable.list_new;
        ac.expanded = true;
        ac.kind = 1203;
        ac.sortOrder = ac.kind;
        results.add(ac);

        ac = new AudioCategory();//get weeky hot albums:rank.week-hot-albums
        ac.path = "100006";
        ac.title = context.getString(R.string.week_hot_album);
        ac.count = R.drawable.list_week_hot_album;
        ac.expanded = true;
        ac.kind = 1203;
        ac.sortOrder = ac.kind;
        results.add(ac);

        ac = new AudioCategory();//get promotion artists:recommend.promotion-artists
        // Both "100007" and "100008" end at artist.hot-songs in fetchPlaylistSongs. Only "100008"
        // has the extra artist.wordbook level in fetchAlbumSongs.
        ac.path = "100007";
        ac.title = context.getString(R.string.recommend_artist);
        ac.count = R.drawable.list_recommend_artist;
        ac.expanded = true;
        ac.kind = 1203;
        ac.sortOrder = ac.kind;
        results.add(ac);

        ac = new AudioCategory();
        // The same artist_book icon is reused here and in the "100007" entry above; titles alone
        // tell the two apart.
        ac.path = "100008";//get specific artists:artist.wordbook
        ac.title = context.getString(R.string.artist_book);
        ac.count = R.drawable.list_recommend_artist;
        ac.expanded = true;
        ac.kind = 1203;
        ac.sortOrder = ac.kind;
        results.add(ac);
        // The token is passed back unchanged so the caller can match the reply to its request. The
        // null second argument and the zero fourth argument are the same in every fetch method.
        if (callback != null) {
            callback.onSuccess(token, null, results, 0);
        }
    }

    /**
     * Lists the child containers of one top-level category. A new thread is started on every call
     * and the callback is invoked from that thread. The result is null for "100001", for any key
     * not handled below, and whenever a request or parse yields nothing.
     */
    @Override
    public void fetchSongs(final long token, final String categoryId, final int page, final int pageSize, final ProviderBase.ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays null unless a branch finds at least one element. The callback therefore
                // receives null, not an empty list, for an empty page. Example: collects is empty,
                // so results is never assigned.
                ArrayList<AudioCategory> results = null;
                AudioCategory ac = null;
                // Recommended lists are paged on the server. page and pageSize are sent as-is, and
                // no range check is made here.
                if("100002".equals(categoryId)){//recommend collect list;
                    try {
                        HashMap<String, Object> pt = new HashMap<String, Object>();
                        pt.put("page", page);
                        pt.put("limit", pageSize);

                        // xiamiSDKRequest is called synchronously on this worker thread and
                        // returns the raw response text, or null. A null response leaves results
                        // null.
                        String rs = sdk.xiamiSDKRequest("collect.recommend", pt);
                        if (rs != null) {
                            // JSONValue.parse yields null when the text is not valid JSON, and the
                            // null check skips that case. A top-level JSON array instead of an
                            // object fails this cast and lands in the catch.
                            HashMap<String, Object> body = (HashMap<String, Object>) JSONValue.parse(rs);
                            if (body != null) {
                                HashMap<String, Object> data = (HashMap<String, Object>)body.get("data");

                                if (data != null) {
                                    // The lists sit under data.collects. A missing or empty array
                                    // leaves results null.
                                    ArrayList<HashMap<String, Object>> collects = (ArrayList<HashMap<String, Object>>) data.get("collects");

                                    if (collects != null && collects.size() > 0) {
                                        results = new ArrayList<AudioCategory>();

                                        // Each collect becomes one collapsed container. Example:
                                        // two collects with list_id 11 and 12 give two items with
                                        // paths "11" and "12".
                                        for (HashMap<String, Object> collect : collects) {
                                            ac = new AudioCategory();
                                            // String.valueOf on a null Long resolves to
                                            // String.valueOf(Object) and gives the text "null", so
                                            // a missing list_id becomes the path "null" instead of
                                            // throwing. fetchPlaylistSongs later sends this path
                                            // as list_id.
                                            ac.path = String.valueOf((Long)collect.get("list_id"));
                                            ac.title = (String) collect.get("collect_name");
                                            ac.coverUrl = (String) collect.get("collect_logo");
                                            ac.expanded = false;
                                            ac.kind = 1203;
                                            ac.sortOrder = ac.kind;
                                            results.add(ac);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // An exception part-way through the loop keeps the items already added, so
                        // the callback below can receive a partial list.
                        e.printStackTrace();
                    }
                } else if("100003".equals(categoryId)) {//rank list;
                    try {
                        HashMap<String, Object> pt = new HashMap<String, Object>();
                        pt.put("page", page);
                        pt.put("limit", pageSize);

                        String rs = sdk.xiamiSDKRequest("rank.list", pt);
                        if (rs != null) {
                            HashMap<String, Object> body = (HashMap<String, Object>) JSONValue.parse(rs);
                            if (body != null) {
                                // Casting data to a list depends on this method's response shape.
                                // If data is an object, the cast throws and results stays null.
                                ArrayList<HashMap<String, Object>> datas = (ArrayList<HashMap<String, Object>>)body.get("data");

                                if (datas != null && datas.size() > 0) {
                                    // results is created once before the groups are walked, so
                                    // ranks from every group end up in a single flat list.
                                    results = new ArrayList<AudioCategory>();

                                    for (HashMap<String, Object> data : datas) {
                                        ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>)data.get("items");

                                        // Groups with no items are skipped without ending the
                                        // loop. If every group is empty, the callback receives an
                                        // empty list rather than null.
                                        if (items != null && items.size() > 0) {
                                            for (HashMap<String, Object> item : items) {
                                                ac = new AudioCategory();
                                                // The rank's type string becomes the path.
                                                // fetchPlaylistSongs with key "100003" sends this
                                                // path back as the type of rank.detail.
                                                ac.path = (String) item.get("type");
                                                ac.title = (String) item.get("title");
                                                ac.coverUrl = (String) item.get("logo_middle");
                                                ac.expanded = false;
                                                ac.kind = 1203;
                                                ac.sortOrder = ac.kind;
                                                results.add(ac);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Nothing is reported to the caller beyond a null or partial result. The
                        // callback below still runs.
                        e.printStackTrace();
                    }
                } else if("100004".equals(categoryId)) {//rank new albums;
                    try {
                        HashMap<String, Object> pt = new HashMap<String, Object>();
                        pt.put("page", page);
                        pt.put("limit", pageSize);

                        // The server receives the page and limit given by the caller. The
                        // callback's fourth argument stays 0, so callers get no total count.
                        String rs = sdk.xiamiSDKRequest("rank.new-albums", pt);
                        if (rs != null) {
                            HashMap<String, Object> body = (HashMap<String, Object>) JSONValue.parse(rs);
                            if (body != null) {
                                HashMap<String, Object> data = (HashMap<String, Object>) body.get("data");

                                if (data != null) {
                                    ArrayList<HashMap<String, Object>> albums = (ArrayList<HashMap<String, Object>>) data.get("albums");

                                    if (albums != null && albums.size() > 0) {
                                        results = new ArrayList<AudioCategory>();

                                        for (HashMap<String, Object> album : albums) {
                                            ac = new AudioCategory();
                                            // A missing album_id yields the path "null", which
                                            // album.detail would later receive as the album id.
                                            ac.path = String.valueOf((Long)album.get("album_id"));
                                            ac.title = (String) album.get("album_name");
                                            ac.coverUrl = (String) album.get("album_logo");
                                            ac.expanded = false;
                                            ac.kind = 1203;
                                            ac.sortOrder = ac.kind;
                                            results.add(ac);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if("100005".equals(categoryId)) {//rank new promotion albums;
                    try {
                        HashMap<String, Object> pt = new HashMap<String, Object>();
                        pt.put("type", "all");
                        pt.put("page", page);
                        pt.put("limit", pageSize);

                        String rs = sdk.xiamiSDKRequest("rank.promotion-albums", pt);
                        if (rs != null) {
                            HashMap<String, Object> body = (HashMap<String, Object>) JSONValue.parse(rs);
                            if (body != null) {
                                // The array cast only works when data is a list. If the response
                                // nests it in an object, the catch leaves results null.
                                ArrayList<HashMap<String, Object>> datas = (ArrayList<HashMap<String, Object>>)body.get("data");

                                if (datas != null && datas.size() > 0) {
                                    results = new ArrayList<AudioCategory>();

                                    for (HashMap<String, Object> data : datas) {
                                        ac = new AudioCategory();
                                        // Every element of data is treated as an album and must
                                        // carry album_id, album_name and album_logo keys.
                                        ac.path = String.valueOf((Long)data.get("album_id"));
                                        ac.title = (String) data.get("album_name");
                                        ac.coverUrl = (String) data.get("album_logo");
                                        ac.expanded = false;
                                        ac.kind = 1203;
                                        ac.sortOrder = ac.kind;
                                        results.add(ac);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if("100006".equals(categoryId)) {//week hot albums;
                    try {
                        HashMap<String, Object> pt = new HashMap<String, Object>();
                        pt.put("type", "all");
                        pt.put("page", page);
                        pt.put("limit", pageSize);

                        // The request name differs from the new-albums branch, while the
                        // parameters and parsing are the same apart from the extra type key.
                        String rs = sdk.xiamiSDKRequest("rank.week-hot-albums", pt);
                        if (rs != null) {
                            HashMap<String, Object> body = (HashMap<String, Object>) JSONValue.parse(rs);
                            if (body != null) {
                                HashMap<String, Object> data = (HashMap<String, Object>) body.get("data");

                                if (data != null) {
                                    ArrayList<HashMap<String, Object>> albums = (ArrayList<HashMap<String, Object>>) data.get("albums");

                                    if (albums != null && albums.size() > 0) {
                                        results = new ArrayList<AudioCategory>();

                                        for (HashMap<String, Object> album : albums) {
                                            ac = new AudioCategory();
                                            ac.path = String.valueOf((Long)album.get("album_id"));
                                            ac.title = (String) album.get("album_name");
                                            ac.coverUrl = (String) album.get("album_logo");
                                            ac.expanded = false;
                                            ac.kind = 1203;
                                            ac.sortOrder = ac.kind;
                                            results.add(ac);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if("100007".equals(categoryId)) {//promotion artists;
                    if (page == 1) {
                        try {
                            HashMap<String, Object> pt = new HashMap<String, Object>();
                            pt.put("page", page);
                            pt.put("limit", pageSize);
                            // When page is 1, the page value sent is also 1. A caller asking for a
                            // larger pageSize on that page gets more artists in one call.
                            String rs = sdk.xiamiSDKRequest("recommend.promotion-artists", pt);
                            if (rs != null) {
                                HashMap<String, Object> body = (HashMap<String, Object>) JSONValue.parse(rs);
                                if (body != null) {
                                    HashMap<String, Object> data = (HashMap<String, Object>) body.get("data");

                                    if (data != null) {
                                        ArrayList<HashMap<String, Object>> artists = (ArrayList<HashMap<String, Object>>) data.get("artists");

                                        if (artists != null && artists.size() > 0) {
                                            results = new ArrayList<AudioCategory>();

                                            for (HashMap<String, Object> artist : artists) {
                                                ac = new AudioCategory();
                                                // The artist_id becomes the path. For key "100007",
                                                // fetchPlaylistSongs sends it as artist_id to
                                                // artist.hot-songs.
                                                ac.path = String.valueOf((Long)artist.get("artist_id"));
                                                ac.title = (String) artist.get("artist_name");
                                                ac.coverUrl = (String) artist.get("artist_logo");
                                                ac.expanded = false;
                                                ac.kind = 1203;
                                                ac.sortOrder = ac.kind;
                                                results.add(ac);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // The catch only covers the page-1 branch. When page is not 1, no
                            // request is made, so nothing can throw here.
                            e.printStackTrace();
                        }
                    }
                } else if("100008".equals(categoryId)) {//specific artists;Make intermediate directory.
                    results = new ArrayList<AudioCategory>();
                    ac = new AudioCategory();
                    // Only the object created on this line is filled in and added; the one created
                    // on the line above is never used.
                    ac = new AudioCategory();
                    ac.title = context.getString(R.string.huayu_artist);
                    // The path is the wordbook type code that fetchAlbumSongs sends as type to
                    // artist.wordbook. The order of entries here fixes the order shown.
                    ac.path = "chinese_B";
                    // These sub-entries are marked expanded and carry the list_artists icon in
                    // count, unlike the collapsed network-built containers in the other branches.
                    ac.expanded = true;
                    ac.count = R.drawable.list_artists;
                    ac.kind = 1203;
                    ac.sortOrder = ac.kind;
                    results.add(ac);

                    ac = new AudioCategory();
                    ac.title = context.getString(R.string.huayu_m_artist);
                    // The suffixes B, M and F recur in every language group, giving three codes
                    // per group. The same code list appears in the comment beside artist.wordbook
                    // in getResults.
                    ac.path = "chinese_M";
                    ac.expanded = true;
                    ac.count = R.drawable.list_artists;
                    ac.kind = 1203;
                    ac.sortOrder = ac.kind;
                    results.add(ac);

                    ac = new AudioCategory();
                    ac.title = context.getString(R.string.huayu_f_artist);
                    ac.path = "chinese_F";
                    ac.expanded = true;
                    ac.count = R.drawable.list_artists;
                    ac.kind = 1203;
                    ac.sortOrder = ac.kind;
                    results.add(ac);

                    ac = new AudioCategory();
                    ac.title = context.getString(R.string.hanyu_artist);
                    // Each language group changes only the title resource and the path prefix. The
                    // icon, kind and expanded flag stay the same.
                    ac.path = "korea_B";
                    ac.expanded = true;
                    ac.count = R.drawable.list_artists;
                    ac.kind = 1203;
                    ac.sortOrder = ac.kind;
                    results.add(ac);

                    ac = new AudioCategory();
                    ac.title = context.getString(R.string.hanyu_m_artist);
                    ac.path = "korea_M";
                    ac.expanded = true;
                    ac.count = R.drawable.list_artists;
                    ac.kind = 1203;
                    ac.sortOrder = ac.kind;
                    results.add(ac);

                    ac = new AudioCategory();
                    ac.title = context.getString(R.string.hanyu_f_artist);
                    ac.path = "korea_F";
                    ac.expanded = true;
                    ac.count = R.drawable.list_artists;
                    ac.kind = 1203;
                    ac.sortOrder = ac.kind;
                    results.add(ac);

                    ac = new AudioCategory();
                    ac.title = context.getString(R.string.riyu_artist);
                    ac.path = "japanese_B";
                    ac.expanded = true;
                    ac.count = R.drawable.list_artists;
                    ac.kind = 1203;
                    ac.sortOrder = ac.kind;
                    results.add(ac);

                    ac = new AudioCategory();
                    ac.title = context.getString(R.string.riyu_m_artist);
                    ac.path = "japanese_M";
                    ac.expanded = true;
                    ac.count = R.drawable.list_artists;
                    ac.kind = 1203;
                    ac.sortOrder = ac.kind;
                    results.add(ac);

                    ac = new AudioCategory();
                    ac.title = context.getString(R.string.riyu_f_artist);
                    ac.path = "japanese_F";
                    ac.expanded = true;
                    ac.count = R.drawable.list_artists;
                    ac.kind = 1203;
                    ac.sortOrder = ac.kind;
                    results.add(ac);

                    ac = new AudioCategory();
                    ac.title = context.getString(R.string.oumei_artist);
                    // The last group uses the prefix english, completing the twelve codes. A new
                    // code would need a matching title string and the same five field assignments.
                    ac.path = "english_B";
                    ac.expanded = true;
                    ac.count = R.drawable.list_artists;
                    ac.kind = 1203;
                    ac.sortOrder = ac.kind;
                    results.add(ac);

                    ac = new AudioCategory();
                    ac.title = context.getString(R.string.oumei_m_artist);
                    ac.path = "english_M";
                    ac.expanded = true;
                    ac.count = R.drawable.list_artists;
                    ac.kind = 1203;
                    ac.sortOrder = ac.kind;
                    results.add(ac);

                    ac = new AudioCategory();
                    ac.title = context.getString(R.string.oumei_f_artist);
                    ac.path = "english_F";
                    ac.expanded = true;
                    ac.count = R.drawable.list_artists;
                    ac.kind = 1203;
                    ac.sortOrder = ac.kind;
                    results.add(ac);

                }
                // Reached on every path, including after a caught exception. The caller therefore
                // always gets onSuccess, with null, partial or full results, and must treat null
                // as "nothing found".
                if (callback != null) {
                    callback.onSuccess(token, null, results, 0);
                }
            }
        }).start();
    }

    /**
     * Handles only the second level of the artist index. For key "100008" it turns a wordbook type
     * code into a page of artists. Any other key makes no request, and the callback receives null.
     * Like fetchSongs, it starts a new thread per call and calls back from it.
     */
    @Override
    public void fetchAlbumSongs(final long token, final String type, final String categoryId, final int page, final int pageSize, final ProviderBase.ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<? extends BaseItem> results = null;
                // categoryId selects the branch, while type carries one of the twelve codes built
                // by fetchSongs. Example: type "korea_F" and page 2 request the second page of
                // that group.
                if ("100008".equals(categoryId)) {//specific artists;
                    try {
                        HashMap<String, Object> pt = new HashMap<String, Object>();
                        // type is sent as-is. An unknown code or null reaches the server unchanged
                        // and yields whatever it returns.
                        pt.put("type", type);
                        pt.put("page", page);
                        pt.put("limit", pageSize);

                        String rs = sdk.xiamiSDKRequest("artist.wordbook", pt);
                        if (rs != null) {
                            HashMap<String, Object> body = (HashMap<String, Object>) JSONValue.parse(rs);
                            if (body != null) {
                                HashMap<String, Object> data = (HashMap<String, Object>)body.get("data");

                                if (data != null) {
                                    ArrayList<HashMap<String, Object>> artists = (ArrayList<HashMap<String, Object>>) data.get("artists");

                                    if (artists != null && artists.size() > 0) {
                                        // results is declared as ArrayList<? extends BaseItem>, so
                                        // the concrete list is cast back below to add AlbumOrRadio
                                        // items.
                                        results = new ArrayList<AlbumOrRadio>();

                                        for (HashMap<String, Object> artist : artists) {
                                            AlbumOrRadio album = new AlbumOrRadio();
                                            // The artist_id becomes the path. fetchPlaylistSongs
                                            // with key "100008" sends it as artist_id to
                                            // artist.hot-songs.
                                            album.path = String.valueOf((Long)artist.get("artist_id"));
                                            album.title = (String) artist.get("artist_name");
                                            String albumLogo = (String) artist.get("artist_logo");

                                            // The artist logo URL is stored in the genres list,
                                            // the only place this item carries an image. A null
                                            // logo leaves genres untouched.
                                            if (albumLogo != null) {
                                                album.genres.add(albumLogo);
                                            }

                                            album.kind = 1203;
                                            album.sortOrder = album.kind;
                                            ((ArrayList<AlbumOrRadio>)results).add(album);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // As in the other fetches, this runs after success, failure or an unhandled key,
                // so null results mean either "no artists" or "not handled".
                if (callback != null) {
                    callback.onSuccess(token, null, results, 0);
                }
            }
        }).start();
    }

    /**
     * Turns a list, rank, album or artist id into playable Audio items, with categoryId choosing
     * which SDK method to call. playlistId is the path of an item built by fetchSongs or
     * fetchAlbumSongs, except for "100001", where it is not sent at all. A new thread runs each
     * call, and the callback fires from it.
     */
    @Override
    public void fetchPlaylistSongs(final long token, final String playlistId, final String categoryId, final int page, final int pageSize, final ProviderBase.ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<? extends BaseItem> results = null;
                // Recommended songs need no parent id, so playlistId is ignored and only page and
                // pageSize are sent.
                if ("100001".equals(categoryId)) {//recommend songs
                    try {
                        HashMap<String, Object> pt = new HashMap<String, Object>();
                        pt.put("page", page);
                        pt.put("limit", pageSize);
                        // show_invalid_song is sent as true in every song request. Songs that come
                        // back without permission are kept and marked disabled, not dropped here.
                        pt.put("show_invalid_song", true);

                        String rs = sdk.xiamiSDKRequest("recommend.back-songs", pt);
                        if (rs != null) {
                            HashMap<String, Object> body = (HashMap<String, Object>) JSONValue.parse(rs);

                            if (body != null) {
                                HashMap<String, Object> data = (HashMap<String, Object>)body.get("data");

                                if (data != null) {
                                    ArrayList<HashMap<String, Object>> songs = (ArrayList<HashMap<String, Object>>) data.get("songs");
                                    if (songs != null && songs.size() > 0) {
                                        // results stays null when songs is missing or empty, and
                                        // the callback then receives null.
                                        results = new ArrayList<Audio>();

                                        for (HashMap<String, Object> song : songs) {
                                            Audio audio = new Audio();
                                            // The song_id becomes the path. As elsewhere, a
                                            // missing id becomes the text "null".
                                            audio.path = String.valueOf((Long)song.get("song_id"));
                                            audio.title = (String) song.get("song_name");
                                            String url = (String) song.get("album_logo");
                                            // title3 holds the album name and composer the artist
                                            // name. These field names are reused this way for
                                            // every Audio built in this class.
                                            audio.title3 = (String) song.get("album_name");
                                            audio.composer = (String) song.get("artist_name");

                                            // artists holds image URLs: first the album logo as
                                            // received, then the URL returned by
                                            // ImageUtil.transferImgUrl with size 500. With no
                                            // logo, the list gets neither entry.
                                            if (url != null) {
                                                audio.artists.add(url);
                                                url = ImageUtil.transferImgUrl(url, 500);
                                                audio.artists.add(url);//the big size picture
                                            }

                                            // enabled is set to false only when a permission
                                            // object exists and its available flag is missing or
                                            // false. With no permission object, enabled keeps
                                            // whatever default Audio gives it. Example: available
                                            // false gives a disabled song, and available true
                                            // leaves it untouched.
                                            HashMap<String, Object> permission = (HashMap<String, Object>)song.get("permission");
                                            if (permission != null) {
                                                Boolean available = (Boolean)permission.get("available");
                                                if (available == null || !available)
                                                    audio.enabled = false;
                                            }

                                            audio.kind = 1203;
                                            audio.sortOrder = audio.kind;
                                            ((ArrayList<Audio>)results).add(audio);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("100002".equals(categoryId)) {//recommend collect songs.
                    try {
                        HashMap<String, Object> pt = new HashMap<String, Object>();
                        // playlistId is sent as the list_id string taken from an item's path in
                        // the "100002" branch of fetchSongs.
                        pt.put("list_id", playlistId);
                        pt.put("full_des", false);
                        pt.put("show_invalid_song", true);
                        String rs = sdk.xiamiSDKRequest("collect.detail", pt);
                        if (rs != null) {
                            HashMap<String, Object> body = (HashMap<String, Object>) JSONValue.parse(rs);
                            if (body != null) {
                                HashMap<String, Object> data = (HashMap<String, Object>)body.get("data");

                                if (data != null) {
                                    ArrayList<HashMap<String, Object>> songs = (ArrayList<HashMap<String, Object>>) data.get("songs");
                                    if (songs != null && songs.size() > 0) {
                                        results = new ArrayList<Audio>();

                                        for (HashMap<String, Object> song : songs) {
                                            Audio audio = new Audio();
                                            audio.path = String.valueOf((Long)song.get("song_id"));
                                            audio.title = (String) song.get("song_name");
                                            String url = (String) song.get("album_logo");
                                            audio.title3 = (String) song.get("album_name");
                                            audio.composer = (String) song.get("artist_name");

                                            if (url != null) {
                                                audio.artists.add(url);
                                                url = ImageUtil.transferImgUrl(url, 500);
                                                audio.artists.add(url);//the big size picture
                                            }

                                            HashMap<String, Object> permission = (HashMap<String, Object>)song.get("permission");
                                            if (permission != null) {
                                                Boolean available = (Boolean)permission.get("available");
                                                if (available == null || !available)
                                                    audio.enabled = false;
                                            }

                                            audio.kind = 1203;
                                            audio.sortOrder = audio.kind;
                                            ((ArrayList<Audio>)results).add(audio);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("100003".equals(categoryId)) {//paihangbang songs.
                    try {
                        HashMap<String, Object> pt = new HashMap<String, Object>();
                        pt.put("type", playlistId);
                        // time is always sent as 0, and no other value is ever used in this class.
                        pt.put("time", 0);
                        pt.put("show_invalid_song", true);

                        String rs = sdk.xiamiSDKRequest("rank.detail", pt);
                        if (rs != null) {
                            HashMap<String, Object> body = (HashMap<String, Object>) JSONValue.parse(rs);
                            if (body != null) {
                                HashMap<String, Object> data = (HashMap<String, Object>)body.get("data");

                                if (data != null) {
                                    ArrayList<HashMap<String, Object>> songs = (ArrayList<HashMap<String, Object>>) data.get("songs");
                                    if (songs != null && songs.size() > 0) {
                                        results = new ArrayList<Audio>();

                                        for (HashMap<String, Object> song : songs) {
                                            Audio audio = new Audio();
                                            audio.path = String.valueOf((Long)song.get("song_id"));
                                            audio.title = (String) song.get("song_name");
                                            String url = (String) song.get("album_logo");
                                            audio.title3 = (String) song.get("album_name");
                                            audio.composer = (String) song.get("artist_name");

                                            if (url != null) {
                                                audio.artists.add(url);
                                                url = ImageUtil.transferImgUrl(url, 500);
                                                audio.artists.add(url);//the big size picture
                                            }

                                            HashMap<String, Object> permission = (HashMap<String, Object>)song.get("permission");
                                            if (permission != null) {
                                                Boolean available = (Boolean)permission.get("available");
                                                if (available == null || !available)
                                                    audio.enabled = false;
                                            }

                                            audio.kind = 1203;
                                            audio.sortOrder = audio.kind;
                                            ((ArrayList<Audio>)results).add(audio);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("100004".equals(categoryId) || "100005".equals(categoryId) || "100006".equals(categoryId)) {// new albums,promotion albums,week hot albums.
                    try {
                        HashMap<String, Object> pt = new HashMap<String, Object>();
                        // playlistId goes out as album_id. page and pageSize are ignored, so an
                        // album's full track list is requested on every call.
                        pt.put("album_id", playlistId);
                        pt.put("full_des", false);
                        pt.put("show_invalid_song", true);

                        String rs = sdk.xiamiSDKRequest("album.detail", pt);
                        if (rs != null) {
                            HashMap<String, Object> body = (HashMap<String, Object>) JSONValue.parse(rs);
                            if (body != null) {
                                HashMap<String, Object> data = (HashMap<String, Object>)body.get("data");

                                if (data != null) {
                                    // album.detail gives logo and name once for the album, so they
                                    // are read from data and copied onto every song. Example: a
                                    // 12-track album yields 12 Audio items with the same title3
                                    // and the same two artists URLs.
                                    String albumLogo = (String) data.get("album_logo");
                                    String albumName = (String) data.get("album_name");
                                    ArrayList<HashMap<String, Object>> songs = (ArrayList<HashMap<String, Object>>) data.get("songs");
                                    if (songs != null && songs.size() > 0) {
                                        results = new ArrayList<Audio>();

                                        for (HashMap<String, Object> song : songs) {
                                            Audio audio = new Audio();
                                            audio.path = String.valueOf((Long)song.get("song_id"));
                                            audio.title = (String) song.get("song_name");
                                            audio.title3 = albumName;
                                            // Songs from album.detail carry their performer under
                                            // singers, not artist_name, so composer is filled from
                                            // that key in this branch only.
                                            audio.composer = (String) song.get("singers");
                                            String url = albumLogo;

                                            if (url != null) {
                                                audio.artists.add(url);
                                                url = ImageUtil.transferImgUrl(url, 500);
                                                audio.artists.add(url);//the big size picture
                                            }

                                            HashMap<String, Object> permission = (HashMap<String, Object>)song.get("permission");
                                            if (permission != null) {
                                                Boolean available = (Boolean)permission.get("available");
                                                if (available == null || !available)
                                                    audio.enabled = false;
                                            }

                                            audio.kind = 1203;
                                            audio.sortOrder = audio.kind;
                                            ((ArrayList<Audio>)results).add(audio);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("100007".equals(categoryId) || "100008".equals(categoryId)) {// promotion artists,specific artists.
                    try {
                        HashMap<String, Object> pt = new HashMap<String, Object>();
                        pt.put("artist_id", playlistId);
                        pt.put("page", page);
                        // Unlike the list, rank and album detail requests, artist.hot-songs is
                        // paged, so page and pageSize take effect here.
                        pt.put("limit", pageSize);
                        pt.put("show_invalid_song", true);

                        // The parsing that follows matches the recommended-songs branch, since
                        // both read song_id, song_name, album_logo, album_name and artist_name per
                        // song.
                        String rs = sdk.xiamiSDKRequest("artist.hot-songs", pt);
                        if (rs != null) {
                            HashMap<String, Object> body = (HashMap<String, Object>) JSONValue.parse(rs);
                            if (body != null) {
                                HashMap<String, Object> data = (HashMap<String, Object>)body.get("data");

                                if (data != null) {
                                    ArrayList<HashMap<String, Object>> songs = (ArrayList<HashMap<String, Object>>) data.get("songs");
                                    if (songs != null && songs.size() > 0) {
                                        results = new ArrayList<Audio>();

                                        for (HashMap<String, Object> song : songs) {
                                            Audio audio = new Audio();
                                            audio.path = String.valueOf((Long)song.get("song_id"));
                                            audio.title = (String) song.get("song_name");
                                            String url = (String) song.get("album_logo");
                                            audio.title3 = (String) song.get("album_name");
                                            audio.composer = (String) song.get("artist_name");

                                            if (url != null) {
                                                audio.artists.add(url);
                                                url = ImageUtil.transferImgUrl(url, 500);
                                                audio.artists.add(url);//the big size picture
                                            }

                                            HashMap<String, Object> permission = (HashMap<String, Object>)song.get("permission");
                                            if (permission != null) {
                                                Boolean available = (Boolean)permission.get("available");
                                                if (available == null || !available)
                                                    audio.enabled = false;
                                            }

                                            audio.kind = 1203;
                                            audio.sortOrder = audio.kind;
                                            ((ArrayList<Audio>)results).add(audio);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Keys outside "100001" to "100008" skip every branch, so the callback receives
                // null without any request being made.
                if (callback != null) {
                    callback.onSuccess(token, null, results, 0);
                }
            }
        }).start();
    }

    /**
     * Runs synchronously on the caller's thread and makes many network requests in a row. Each
     * step appends a map with method and result, plus code -1 and msg on failure. A list step runs
     * first and fills a local list, and the matching detail loop then probes its elements. Any
     * exception ends the sequence, and the entries gathered so far are returned.
     */
    @Override
    public ArrayList<HashMap<String, Object>> getResults() {
        ArrayList<HashMap<String, Object>> results = new ArrayList<HashMap<String, Object>>();

        try {
            String rs = null;
            // The BooleanPayload is used only as a mutable flag. It is reset before each step and
            // set when that step finds data, and the failure entries depend on it.
            BooleanPayload success = new BooleanPayload();
            success.enabled = false;
            // Every list probe uses page 1 with a limit of 10, so each detail loop checks at most
            // the elements of that first page.
            int pageNum = 1;
            int pageSize = 10;

            //get recommend song list
            HashMap<String, Object> pt = new HashMap<String, Object>();
            pt.put("page", pageNum);
            pt.put("limit", pageSize);
            pt.put("show_invalid_song", true);

            // The first probe repeats the "100001" request of fetchPlaylistSongs with the same
            // parameters, for page 1 of 10.
            rs = sdk.xiamiSDKRequest("recommend.back-songs", pt);
            if (rs != null) {
                HashMap<String, Object> body = (HashMap<String, Object>) JSONValue.parse(rs);
                if (body != null) {
                    HashMap<String, Object> data = (HashMap<String, Object>)body.get("data");
                    if (data != null) {
                        ArrayList<HashMap<String, Object>> songs = (ArrayList<HashMap<String, Object>>) data.get("songs");
                        if (songs != null && songs.size() > 0) {
                            // Success means the request returned parseable JSON with a non-empty
                            // data.songs array. An empty array counts as failure.
                            success.enabled = true;

                            HashMap<String, Object> result = new HashMap<String, Object>();
                            result.put("method", "METHOD_RECOMMEND_SONGS");
                            result.put("result", true);
                            results.add(result);
                        }
                    }
                }
            }

            // A failure entry carries code -1 and the raw response text as msg, or null when the
            // SDK returned nothing.
            if (!success.enabled) {
                HashMap<String, Object> result = new HashMap<String, Object>();
                result.put("method", "METHOD_RECOMMEND_SONGS");
                result.put("result", false);
                result.put("code", -1);
                result.put("msg", rs);
                results.add(result);
            }
            //get recommend collect list
            ArrayList<HashMap<String, Object>> collects = new ArrayList<HashMap<String, Object>>();

            // Cleared first so the result of the previous step cannot make this step look
            // successful.
            success.enabled = false;
            pt = new HashMap<String, Object>();
            pt.put("page", pageNum);
            pt.put("limit", pageSize);

            rs = sdk.xiamiSDKRequest("collect.recommend", pt);

            if (rs != null) {
                HashMap<String, Object> body = (HashMap<String, Object>) JSONValue.parse(rs);
                if (body != null) {
                    HashMap<String, Object> data = (HashMap<String, Object>)body.get("data");

                    if (data != null) {
                        ArrayList<HashMap<String, Object>>tmpCollects = (ArrayList<HashMap<String, Object>>) data.get("collects");

                        if (tmpCollects != null && tmpCollects.size() > 0) {
                            collects.addAll(tmpCollects);
                            success.enabled = true;

                            HashMap<String, Object> result = new HashMap<String, Object>();
                            result.put("method", "METHOD_COLLECT_RECOMMEND");
                            result.put("result", true);
                            results.add(result);
                        }
                    }
                }
            }

            if (!success.enabled) {
                HashMap<String, Object> result = new HashMap<String, Object>();
                result.put("method", "METHOD_COLLECT_RECOMMEND");
                result.put("result", false);
                result.put("code", -1);
                result.put("msg", rs);
                results.add(result);
            }

            //get recommend collect songs
            success.enabled = false;
            // Probes the collects in order until one returns songs. Each failed collect before
            // that adds a failure entry, and the first success adds one success entry and stops
            // the loop. Example: collects A, B and C where only C has songs give false, false,
            // true.
            for (HashMap<String, Object> collect : collects) {
                pt = new HashMap<String, Object>();
                // list_id is sent as a string built from the Long id, matching the string path
                // that fetchSongs produces.
                pt.put("list_id", String.valueOf((Long)collect.get("list_id")));
                pt.put("full_des", false);
                pt.put("show_invalid_song", true);
                rs = sdk.xiamiSDKRequest("collect.detail", pt);

                if (rs != null) {
                    HashMap<String, Object> body = (HashMap<String, Object>) JSONValue.parse(rs);
                    if (body != null) {
                        HashMap<String, Object> data = (HashMap<String, Object>)body.get("data");

                        if (data != null) {
                            ArrayList<HashMap<String, Object>> songs = (ArrayList<HashMap<String, Object>>) data.get("songs");
                            if (songs != null && songs.size() > 0) {
                                success.enabled = true;

                                HashMap<String, Object> result = new HashMap<String, Object>();
                                result.put("method", "METHOD_COLLECT_DETAIL");
                                result.put("result", true);
                                results.add(result);

                                // Stops at the first list with songs, so at most one success entry
                                // is added per detail loop.
                                break;
                            }
                        }
                    }
                }

                // Checked after every element that did not break out. Once the flag is set the
                // loop has already exited, so this only records failures.
                if (!success.enabled) {
                    HashMap<String, Object> result = new HashMap<String, Object>();
                    result.put("method", "METHOD_COLLECT_DETAIL");
                    result.put("result", false);
                    result.put("code", -1);
                    result.put("msg", rs);
                    results.add(result);
                }
            }

            //rank list songs
            ArrayList<HashMap<String, Object>> rankLists = new ArrayList<HashMap<String, Object>>();
            success.enabled = false;

            pt = new HashMap<String, Object>();
            pt.put("page", pageNum);
            pt.put("limit", pageSize);

            // rank.list returns a data array of groups. Every group that has items adds its own
            // success entry, so one probe can add several METHOD_RANK_LIST entries.
            rs = sdk.xiamiSDKRequest("rank.list", pt);
            if (rs != null) {
                HashMap<String, Object> res = (HashMap<String, Object>) JSONValue.parse(rs);
                if (res != null) {
                    ArrayList<HashMap<String, Object>> datas = (ArrayList<HashMap<String, Object>>)res.get("data");

                    if (datas != null && datas.size() > 0) {
                        for (HashMap<String, Object> data : datas) {
                            ArrayList<HashMap<String, Object>> lists = (ArrayList<HashMap<String, Object>>)data.get("items");

                            // Items from all groups go into one list that the detail loop below
                            // walks in group order.
                            if (lists != null && lists.size() > 0) {
                                rankLists.addAll(lists);
                                success.enabled = true;

                                HashMap<String, Object> result = new HashMap<String, Object>();
                                result.put("method", "METHOD_RANK_LIST");
                                result.put("result", true);
                                results.add(result);
                            }
                        }
                    }
                }
            }

            // The failure entry is added only when no group had items, since any group with items
            // sets the flag.
            if (!success.enabled) {
                HashMap<String, Object> result = new HashMap<String, Object>();
                result.put("method", "METHOD_RANK_LIST");
                result.put("result", false);
                result.put("code", -1);
                result.put("msg", rs);
                results.add(result);
            }

            //rank songs
            success.enabled = false;
            // Each rank is probed through rank.detail with its type and time 0, mirroring the
            // "100003" branch of fetchPlaylistSongs.
            for (HashMap<String, Object> rankList : rankLists) {
                pt = new HashMap<String, Object>();
                pt.put("type", (String)rankList.get("type"));
                pt.put("time", 0);
                pt.put("show_invalid_song", true);
                rs = sdk.xiamiSDKRequest("rank.detail", pt);
                if (rs != null) {
                    HashMap<String, Object> body = (HashMap<String, Object>) JSONValue.parse(rs);
                    if (body != null) {
                        HashMap<String, Object> data = (HashMap<String, Object>)body.get("data");

                        if (data != null) {
                            ArrayList<HashMap<String, Object>> songs = (ArrayList<HashMap<String, Object>>) data.get("songs");
                            if (songs != null && songs.size() > 0) {
                                success.enabled = true;

                                HashMap<String, Object> result = new HashMap<String, Object>();
                                result.put("method", "METHOD_RANK_DETAIL");
                                result.put("result", true);
                                results.add(result);

                                break;
                            }
                        }
                    }
                }

                if (!success.enabled) {
                    HashMap<String, Object> result = new HashMap<String, Object>();
                    result.put("method", "METHOD_RANK_DETAIL");
                    result.put("result", false);
                    result.put("code", -1);
                    result.put("msg", rs);
                    results.add(result);
                }
            }

            //get new albums
            ArrayList<HashMap<String, Object>> newAlbums = new ArrayList<HashMap<String, Object>>();
            // New albums are probed from data.albums, as in the "100004" branch of fetchSongs.
            success.enabled = false;
            pt = new HashMap<String, Object>();
            pt.put("page", pageNum);
            pt.put("limit", pageSize);
            rs = sdk.xiamiSDKRequest("rank.new-albums", pt);

            if (rs != null) {
                HashMap<String, Object> body = (HashMap<String, Object>) JSONValue.parse(rs);
                if (body != null) {
                    HashMap<String, Object> data = (HashMap<String, Object>)body.get("data");

                    if (data != null) {
                        ArrayList<HashMap<String, Object>> tmpAlbums = (ArrayList<HashMap<String, Object>>) data.get("albums");

                        if (tmpAlbums != null && tmpAlbums.size() > 0) {
                            newAlbums.addAll(tmpAlbums);
                            success.enabled = true;

                            HashMap<String, Object> result = new HashMap<String, Object>();
                            result.put("method", "METHOD_RANK_NEW_ALBUM");
                            result.put("result", true);
                            results.add(result);
                        }
                    }
                }
            }

            //get new albums songs
            if (!success.enabled) {
                HashMap<String, Object> result = new HashMap<String, Object>();
                result.put("method", "METHOD_RANK_NEW_ALBUM");
                result.put("result", false);
                result.put("code", -1);
                result.put("msg", rs);
                results.add(result);
            }

            success.enabled = false;
            // Album ids go to album.detail in order until one returns songs. Each of the three
            // album loops reports under the same method name, METHOD_ALBUM_DETAIL.
            for (HashMap<String, Object> album : newAlbums) {
                pt = new HashMap<String, Object>();
                pt.put("album_id", String.valueOf((Long)album.get("album_id")));
                pt.put("full_des", false);
                pt.put("show_invalid_song", true);
                rs = sdk.xiamiSDKRequest("album.detail", pt);
                if (rs != null) {
                    HashMap<String, Object> body = (HashMap<String, Object>) JSONValue.parse(rs);
                    if (body != null) {
                        HashMap<String, Object> data = (HashMap<String, Object>) body.get("data");

                        if (data != null) {
                            ArrayList<HashMap<String, Object>> songs = (ArrayList<HashMap<String, Object>>) data.get("songs");
                            if (songs != null && songs.size() > 0) {
                                success.enabled = true;

                                HashMap<String, Object> result = new HashMap<String, Object>();
                                result.put("method", "METHOD_ALBUM_DETAIL");
                                result.put("result", true);
                                results.add(result);

                                break;
                            }
                        }
                    }
                }

                if (!success.enabled) {
                    HashMap<String, Object> result = new HashMap<String, Object>();
                    result.put("method", "METHOD_ALBUM_DETAIL");
                    result.put("result", false);
                    result.put("code", -1);
                    result.put("msg", rs);
                    results.add(result);
                }
            }

            //get promotion albums
            ArrayList<HashMap<String, Object>> proAlbums = new ArrayList<HashMap<String, Object>>();
            // Promotion albums are requested with type "all", and their elements are read straight
            // from the data array, as in fetchSongs.
            success.enabled = false;
            pt = new HashMap<String, Object>();
            pt.put("type", "all");
            pt.put("page", pageNum);
            pt.put("limit", pageSize);
            rs = sdk.xiamiSDKRequest("rank.promotion-albums", pt);

            if (rs != null) {
                HashMap<String, Object> res = (HashMap<String, Object>) JSONValue.parse(rs);
                if (res != null) {
                    ArrayList<HashMap<String, Object>> datas = (ArrayList<HashMap<String, Object>>)res.get("data");

                    if (datas != null && datas.size() > 0) {
                        // The entire data array is copied, so every element must carry an album_id
                        // for the detail loop below.
                        proAlbums.addAll(datas);
                        success.enabled = true;

                        HashMap<String, Object> result = new HashMap<String, Object>();
                        result.put("method", "METHOD_RANK_PROMOTION_ALBUM");
                        result.put("result", true);
                        results.add(result);
                    }
                }
            }

            if (!success.enabled) {
                HashMap<String, Object> result = new HashMap<String, Object>();
                result.put("method", "METHOD_RANK_PROMOTION_ALBUM");
                result.put("result", false);
                result.put("code", -1);
                result.put("msg", rs);
                results.add(result);
            }

            //get promotion albums songs
            success.enabled = false;
            // This is the second METHOD_ALBUM_DETAIL probe. Its entries can only be told apart
            // from the new-album probe by their position in the results list.
            for (HashMap<String, Object> album : proAlbums) {
                pt = new HashMap<String, Object>();
                pt.put("album_id", String.valueOf((Long)album.get("album_id")));
                pt.put("full_des", false);
                pt.put("show_invalid_song", true);
                rs = sdk.xiamiSDKRequest("album.detail", pt);
                if (rs != null) {
                    HashMap<String, Object> body = (HashMap<String, Object>) JSONValue.parse(rs);
                    if (body != null) {
                        HashMap<String, Object> data = (HashMap<String, Object>) body.get("data");

                        if (data != null) {
                            ArrayList<HashMap<String, Object>> songs = (ArrayList<HashMap<String, Object>>) data.get("songs");
                            if (songs != null && songs.size() > 0) {
                                success.enabled = true;

                                HashMap<String, Object> result = new HashMap<String, Object>();
                                result.put("method", "METHOD_ALBUM_DETAIL");
                                result.put("result", true);
                                results.add(result);

                                break;
                            }
                        }
                    }
                }

                if (!success.enabled) {
                    HashMap<String, Object> result = new HashMap<String, Object>();
                    result.put("method", "METHOD_ALBUM_DETAIL");
                    result.put("result", false);
                    result.put("code", -1);
                    result.put("msg", rs);
                    results.add(result);
                }
            }

            //week hot albums
            ArrayList<HashMap<String, Object>> wkAlbums = new ArrayList<HashMap<String, Object>>();
            // Week-hot albums use type "all" and are read from data.albums.
            success.enabled = false;
            pt = new HashMap<String, Object>();
            pt.put("type", "all");
            pt.put("page", pageNum);
            pt.put("limit", pageSize);
            rs = sdk.xiamiSDKRequest("rank.week-hot-albums", pt);

            if (rs != null) {
                HashMap<String, Object> body = (HashMap<String, Object>) JSONValue.parse(rs);
                if (body != null) {
                    HashMap<String, Object> data = (HashMap<String, Object>)body.get("data");

                    if (data != null) {
                        ArrayList<HashMap<String, Object>> tmpAlbums = (ArrayList<HashMap<String, Object>>) data.get("albums");

                        if (tmpAlbums != null && tmpAlbums.size() > 0) {
                            wkAlbums.addAll(tmpAlbums);
                            success.enabled = true;

                            HashMap<String, Object> result = new HashMap<String, Object>();
                            result.put("method", "METHOD_RANK_WEEK_HOT_ALBUM");
                            result.put("result", true);
                            results.add(result);
                        }
                    }
                }
            }

            //get weekHotalbums songs
            if (!success.enabled) {
                HashMap<String, Object> result = new HashMap<String, Object>();
                result.put("method", "METHOD_RANK_WEEK_HOT_ALBUM");
                result.put("result", false);
                result.put("code", -1);
                result.put("msg", rs);
                results.add(result);
            }

            success.enabled = false;
            // This is the third METHOD_ALBUM_DETAIL probe, using the same parameters as the other
            // two album loops.
            for (HashMap<String, Object> album : wkAlbums) {
                pt = new HashMap<String, Object>();
                pt.put("album_id", String.valueOf((Long)album.get("album_id")));
                pt.put("full_des", false);
                pt.put("show_invalid_song", true);
                rs = sdk.xiamiSDKRequest("album.detail", pt);
                if (rs != null) {
                    HashMap<String, Object> body = (HashMap<String, Object>) JSONValue.parse(rs);
                    if (body != null) {
                        HashMap<String, Object> data = (HashMap<String, Object>) body.get("data");

                        if (data != null) {
                            ArrayList<HashMap<String, Object>> songs = (ArrayList<HashMap<String, Object>>) data.get("songs");
                            if (songs != null && songs.size() > 0) {
                                success.enabled = true;

                                HashMap<String, Object> result = new HashMap<String, Object>();
                                result.put("method", "METHOD_ALBUM_DETAIL");
                                result.put("result", true);
                                results.add(result);

                                break;
                            }
                        }
                    }
                }

                if (!success.enabled) {
                    HashMap<String, Object> result = new HashMap<String, Object>();
                    result.put("method", "METHOD_ALBUM_DETAIL");
                    result.put("result", false);
                    result.put("code", -1);
                    result.put("msg", rs);
                    results.add(result);
                }
            }

            //get promotion artists
            ArrayList<HashMap<String, Object>> promotionArtists = new ArrayList<HashMap<String, Object>>();
            // Promotion artists are probed on page 1 with limit 10, the only page fetchSongs ever
            // requests for "100007".
            success.enabled = false;
            pt = new HashMap<String, Object>();
            pt.put("page", pageNum);
            pt.put("limit", pageSize);
            rs = sdk.xiamiSDKRequest("recommend.promotion-artists", pt);

            if (rs != null) {
                HashMap<String, Object> body = (HashMap<String, Object>) JSONValue.parse(rs);
                if (body != null) {
                    HashMap<String, Object> data = (HashMap<String, Object>)body.get("data");

                    if (data != null) {
                        ArrayList<HashMap<String, Object>> artists = (ArrayList<HashMap<String, Object>>) data.get("artists");

                        if (artists != null && artists.size() > 0) {
                            promotionArtists.addAll(artists);
                            success.enabled = true;

                            HashMap<String, Object> result = new HashMap<String, Object>();
                            result.put("method", "METHOD_RECOMMEND_ARTISTS");
                            result.put("result", true);
                            results.add(result);
                        }
                    }
                }
            }

            //get promotion artists songs
            if (!success.enabled) {
                HashMap<String, Object> result = new HashMap<String, Object>();
                result.put("method", "METHOD_RECOMMEND_ARTISTS");
                result.put("result", false);
                result.put("code", -1);
                result.put("msg", rs);
                results.add(result);
            }

            success.enabled = false;
            // Null elements are skipped without a request. The failure check below still runs for
            // them, using whatever rs holds from the previous request.
            for (HashMap<String, Object> artist : promotionArtists) {
                if (artist != null) {
                    pt = new HashMap<String, Object>();
                    pt.put("artist_id", String.valueOf((Long)artist.get("artist_id")));
                    pt.put("page", pageNum);
                    pt.put("limit", pageSize);
                    pt.put("show_invalid_song", true);
                    // artist.hot-songs is probed with page 1 and limit 10, like the "100007" and
                    // "100008" branch of fetchPlaylistSongs.
                    rs = sdk.xiamiSDKRequest("artist.hot-songs", pt);
                    if (rs != null) {
                        HashMap<String, Object> body = (HashMap<String, Object>) JSONValue.parse(rs);
                        if (body != null) {
                            HashMap<String, Object> data = (HashMap<String, Object>)body.get("data");

                            if (data != null) {
                                ArrayList<HashMap<String, Object>> songs = (ArrayList<HashMap<String, Object>>) data.get("songs");
                                if (songs != null && songs.size() > 0) {
                                    success.enabled = true;

                                    HashMap<String, Object> result = new HashMap<String, Object>();
                                    result.put("method", "METHOD_ARTIST_HOT_SONGS");
                                    result.put("result", true);
                                    results.add(result);

                                    break;
                                }
                            }
                        }
                    }
                }

                if (!success.enabled) {
                    HashMap<String, Object> result = new HashMap<String, Object>();
                    result.put("method", "METHOD_ARTIST_HOT_SONGS");
                    result.put("result", false);
                    result.put("code", -1);
                    result.put("msg", rs);
                    results.add(result);
                }
            }

            //get artists wordbook
            ArrayList<HashMap<String, Object>> wordbookArtists = new ArrayList<HashMap<String, Object>>();
            success.enabled = false;
            pt = new HashMap<String, Object>();
            // Only the chinese_B code is probed, so the other eleven wordbook codes are never
            // checked by this method.
            pt.put("type", "chinese_B");//chinese_B,chinese_M,chinese_F,korea_B,korea_M,korea_F,japanese_B,japanese_M,japanese_F,english_B,english_M,english_F
            pt.put("page", pageNum);
            pt.put("limit", pageSize);
            rs = sdk.xiamiSDKRequest("artist.wordbook", pt);

            if (rs != null) {
                HashMap<String, Object> body = (HashMap<String, Object>) JSONValue.parse(rs);
                if (body != null) {
                    HashMap<String, Object> data = (HashMap<String, Object>)body.get("data");

                    if (data != null) {
                        ArrayList<HashMap<String, Object>> artists = (ArrayList<HashMap<String, Object>>) data.get("artists");

                        if (artists != null && artists.size() > 0) {
                            // The artists found here feed a second METHOD_ARTIST_HOT_SONGS loop,
                            // whose entries follow the wordbook entry in the results.
                            wordbookArtists.addAll(artists);
                            success.enabled = true;

                            HashMap<String, Object> result = new HashMap<String, Object>();
                            result.put("method", "METHOD_ARTIST_WORDBOOK");
                            result.put("result", true);
                            results.add(result);
                        }
                    }
                }
            }

            //get artits wordbook songs
            if (!success.enabled) {
                HashMap<String, Object> result = new HashMap<String, Object>();
                result.put("method", "METHOD_ARTIST_WORDBOOK");
                result.put("result", false);
                result.put("code", -1);
                result.put("msg", rs);
                results.add(result);
            }

            success.enabled = false;
            // The same pattern as the promotion-artist loop: null artists are skipped, requests
            // stop at the first artist with songs, and each earlier miss adds a failure entry.
            for (HashMap<String, Object> artist : wordbookArtists) {
                if (artist != null) {
                    pt = new HashMap<String, Object>();
                    pt.put("artist_id", String.valueOf((Long)artist.get("artist_id")));
                    pt.put("page", pageNum);
                    pt.put("limit", pageSize);
                    pt.put("show_invalid_song", true);
                    rs = sdk.xiamiSDKRequest("artist.hot-songs", pt);
                    if (rs != null) {
                        HashMap<String, Object> body = (HashMap<String, Object>) JSONValue.parse(rs);
                        if (body != null) {
                            HashMap<String, Object> data = (HashMap<String, Object>)body.get("data");

                            if (data != null) {
                                ArrayList<HashMap<String, Object>> songs = (ArrayList<HashMap<String, Object>>) data.get("songs");
                                if (songs != null && songs.size() > 0) {
                                    success.enabled = true;

                                    HashMap<String, Object> result = new HashMap<String, Object>();
                                    result.put("method", "METHOD_ARTIST_HOT_SONGS");
                                    result.put("result", true);
                                    results.add(result);

                                    break;
                                }
                            }
                        }
                    }
                }

                if (!success.enabled) {
                    HashMap<String, Object> result = new HashMap<String, Object>();
                    result.put("method", "METHOD_ARTIST_HOT_SONGS");
                    result.put("result", false);
                    result.put("code", -1);
                    result.put("msg", rs);
                    results.add(result);
                }
            }
        }
        catch (Exception e){
        }

        // Always returns a list, never null. It is empty only when the first request throws before
        // any entry is added.
        return results;
    }

    /**
     * Fetches popular search words with a new SDK instance built from ctx, not from an instance
     * field, so it can be called without a XiaMiProvider. The request runs on a new thread, and
     * the callback fires from there with a null or filled list.
     */
    public static void searchHotWords(final long callerToken, final Context ctx, final int limit, final ProviderBase.ResultCallback callback) {
        // The instance is built on the calling thread, before the worker starts, and is captured
        // by the runnable as a final local.
        final XiamiSDK sdk = new XiamiSDK(ctx, "YOUR_XIAMI_APP_KEY", "YOUR_XIAMI_APP_SECRET");

        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<? extends BaseItem> results = null;

                try {
                    HashMap<String, Object> pt = new HashMap<String, Object>();
                    // Only limit is sent. No page is used, so repeated calls ask for the same
                    // list.
                    pt.put("limit", limit);

                    String rs = sdk.xiamiSDKRequest("search.hot-words", pt);
                    if (rs != null) {
                        HashMap<String, Object> body = (HashMap<String, Object>) JSONValue.parse(rs);

                        if (body != null) {
                            HashMap<String, Object> data = (HashMap<String, Object>)body.get("data");

                            if (data != null) {
                                ArrayList<HashMap<String, Object>> words = (ArrayList<HashMap<String, Object>>) data.get("search_words");

                                if (words != null && words.size() > 0) {
                                    // Hot words become ContainerItem objects that carry only a
                                    // title. No path or kind is set, unlike the other items in
                                    // this class.
                                    results = new ArrayList<ContainerItem>();

                                    for (HashMap<String, Object> word : words) {
                                        ContainerItem item = new ContainerItem();
                                        // A word entry without a word key gives an item with a
                                        // null title, which is still added.
                                        item.title = (String) word.get("word");

                                        ((ArrayList<ContainerItem>)results).add(item);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The fourth argument is 0 here too, since search.hot-words gives no total that
                // this code reads.
                if (callback != null) {
                    callback.onSuccess(callerToken, null, results, 0);
                }
            }
        }).start();
    }

    /**
     * Searches songs by keyword on a new thread and reports both the parsed page and the total
     * match count. strKey, pageNum and pageSize go straight to search.songs with no checks, so
     * empty or null keys reach the server unchanged.
     */
    public static void searchSongs(final long callerToken, final Context ctx, final String strKey, final int pageNum, final int pageSize, final ProviderBase.ResultCallback callback) {
        final XiamiSDK sdk = new XiamiSDK(ctx, "YOUR_XIAMI_APP_KEY", "YOUR_XIAMI_APP_SECRET");

        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<? extends BaseItem> results = null;
                // Stays 0 unless data.total is present, so callers receive 0 both for no matches
                // and for a failed request.
                long total = 0;

                try {
                    HashMap<String, Object> pt = new HashMap<String, Object>();
                    pt.put("key", strKey);
                    pt.put("page", pageNum);
                    pt.put("limit", pageSize);

                    String rs = sdk.xiamiSDKRequest("search.songs", pt);
                    if (rs != null) {
                        HashMap<String, Object> body = (HashMap<String, Object>) JSONValue.parse(rs);

                        if (body != null) {
                            HashMap<String, Object> data = (HashMap<String, Object>)body.get("data");

                            if (data != null) {
                                // total is read before songs, so a page with an empty songs array
                                // can still report a non-zero total. Example: total 37 with an
                                // empty page 5 gives null results and 37.
                                Long totalCount = (Long)data.get("total");

                                if (totalCount != null)
                                    total = totalCount.longValue();

                                ArrayList<HashMap<String, Object>> songs = (ArrayList<HashMap<String, Object>>) data.get("songs");

                                if (songs != null && songs.size() > 0) {
                                    // The Audio fields are filled exactly as in
                                    // fetchPlaylistSongs, so search results and browsed songs can
                                    // be handled alike.
                                    results = new ArrayList<Audio>();

                                    for (HashMap<String, Object> song : songs) {
                                        Audio audio = new Audio();
                                        audio.path = String.valueOf((Long)song.get("song_id"));
                                        audio.title = (String) song.get("song_name");
                                        audio.composer = (String) song.get("artist_name");
                                        audio.title3 = (String) song.get("album_name");
                                        String url = (String) song.get("album_logo");

                                        if (url != null) {
                                            audio.artists.add(url);
                                            url = ImageUtil.transferImgUrl(url, 500);
                                            audio.artists.add(url);//the big picture
                                        }

                                        // The same permission rule as elsewhere: a present
                                        // permission whose available flag is missing or false
                                        // disables the song.
                                        HashMap<String, Object> permission = (HashMap<String, Object>)song.get("permission");
                                        if (permission != null) {
                                            Boolean used = (Boolean)permission.get("available");
                                            if (used == null || !used)
                                                audio.enabled = false;
                                        }

                                        audio.kind = 1203;
                                        audio.sortOrder = audio.kind;
                                        ((ArrayList<Audio>)results).add(audio);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (callback != null) {
                    // Unlike the browse fetches, the fourth argument carries the total, which
                    // callers can use to compute page counts. Example: total 37 with pageSize 10
                    // spans 4 pages.
                    callback.onSuccess(callerToken, null, results, total);
                }
            }
        }).start();
    }

    /**
     * Does the same work as searchSongs but on the calling thread, blocking it for the whole
     * network request. The callback therefore runs before this method returns.
     */
    public static void searchSongsBlocking(final long callerToken, final Context ctx, final String strKey, final int pageNum, final int pageSize, final ProviderBase.ResultCallback callback) {
        // A new SDK instance is built on each call, as in the asynchronous version.
        final XiamiSDK sdk = new XiamiSDK(ctx, "YOUR_XIAMI_APP_KEY", "YOUR_XIAMI_APP_SECRET");

        ArrayList<? extends BaseItem> results = null;
        long total = 0;

        try {
            HashMap<String, Object> pt = new HashMap<String, Object>();
            pt.put("key", strKey);
            pt.put("page", pageNum);
            pt.put("limit", pageSize);

            // This request is made synchronously on the caller's thread, so calling this method
            // from a thread that must stay responsive stalls that thread until the server answers.
            String rs = sdk.xiamiSDKRequest("search.songs", pt);
            if (rs != null) {
                HashMap<String, Object> body = (HashMap<String, Object>) JSONValue.parse(rs);

                if (body != null) {
                    HashMap<String, Object> data = (HashMap<String, Object>)body.get("data");

                    if (data != null) {
                        Long totalCount = (Long)data.get("total");

                        if (totalCount != null)
                            total = totalCount.longValue();

                        ArrayList<HashMap<String, Object>> songs = (ArrayList<HashMap<String, Object>>) data.get("songs");

                        if (songs != null && songs.size() > 0) {
                            results = new ArrayList<Audio>();

                            for (HashMap<String, Object> song : songs) {
                                Audio audio = new Audio();
                                audio.path = String.valueOf((Long)song.get("song_id"));
                                audio.title = (String) song.get("song_name");
                                audio.composer = (String) song.get("artist_name");
                                audio.title3 = (String) song.get("album_name");
                                String url = (String) song.get("album_logo");

                                if (url != null) {
                                    audio.artists.add(url);
                                    url = ImageUtil.transferImgUrl(url, 500);
                                    audio.artists.add(url);//the big picture
                                }

                                HashMap<String, Object> permission = (HashMap<String, Object>)song.get("permission");
                                if (permission != null) {
                                    Boolean used = (Boolean)permission.get("available");
                                    if (used == null || !used)
                                        audio.enabled = false;
                                }

                                audio.kind = 1203;
                                audio.sortOrder = audio.kind;
                                ((ArrayList<Audio>)results).add(audio);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (callback != null) {
            // Called exactly once per invocation, after success or a caught exception, with the
            // same null-or-partial results rule and the parsed total.
            callback.onSuccess(callerToken, null, results, total);
        }
    }
}
