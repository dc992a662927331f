/*
 * Implements a radio provider against a remote HTTP API whose every request carries the device id,
 * a millisecond timestamp and a signature derived from both. fetchCategories, fetchPlaylist and
 * searchPrograms post through HttpHelper, turn the JSON "data" array of the reply into
 * AudioCategory, AlbumOrRadio or Audio items, and report through ResultCallback; several other
 * interface methods answer with an empty success, return null or do nothing. getResults chains the
 * same three calls on a blocking client as a probe: it fetches categories, then the programs of
 * the first category that has any, then the audio of the first program that has any, and records
 * one status map per request. fetchProgramLogo reads the logo of a category's first program over a
 * plain blocking connection.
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
import com.mi.umi.controlpoint.source.cp.ProviderBase;
import com.mi.umi.controlpoint.source.cp.RadioProvider;
import com.mi.umi.controlpoint.utils.HttpHelper;
import com.mi.umi.controlpoint.utils.DensityUtils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.entity.StringEntity;
import org.json.simple.JSONValue;

public class FengHuangProviderOld implements RadioProvider {
    private static final String logTag = FengHuangProviderOld.class.getSimpleName();
    /**
     * Set once by the constructor and used only to look up the device id for each request URL; the
     * Context arguments passed to fetchRecommend and fetchHot play no part in that.
     */
    private Context context = null;

    public FengHuangProviderOld(Context context) {
        super();
        this.context = context;
    }

    /**
     * Milliseconds since the epoch as a decimal string. The same value must appear in the rtime
     * query parameter and inside the signature, so each caller reads it once and passes that one
     * string to both.
     */
    private static String timestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Concatenates the keys devicename, rtime and source in that alphabetical order, each followed
     * directly by its value with no separator, and hands the text to DensityUtils.signature. For
     * example, device "abc" and timestamp "1000" give "devicename=abcrtime=1000source=" followed
     * by the fixed source text. A change to the device id or the timestamp changes the signature,
     * so both must match the URL exactly.
     */
    private static String buildSignature(String deviceName, String timestamp) {
        String ret = "";

        String tmp = "devicename=" + deviceName + "rtime=" + timestamp + "source=XXXXifengdiantai";
        ret = DensityUtils.signature(tmp);

        return ret;
    }

    @Override
    public void fetchRecommend(final long requestId, final Context context, final ProviderBase.ResultCallback callback) {
        // Reports success at once with a null list and a count of 0, so callers see an empty
        // result rather than an error; a null callback is tolerated.
        if (callback != null) callback.onSuccess(requestId, null, null, 0);
    }

    @Override
    public void fetchHot(final long requestId, final Context context, final ProviderBase.ResultCallback callback) {
        // Same empty-success answer as fetchRecommend.
        if (callback != null) callback.onSuccess(requestId, null, null, 0);
    }

    @Override
    public void fetchCategories(final long requestId, final ProviderBase.ResultCallback callback) {
        // Read once so that the rtime parameter and the signature use the identical value.
        String timestamp = timestamp();
        String deviceName = DensityUtils.getDeviceId(context);

        // type is fixed at 1. String.format inserts the device id and timestamp as they are,
        // without URL encoding.
        String url = String.format("http://diantai.ifeng.com/fmapi/fmApi.php?action=getCategoryList&devicename=%s&type=1&rtime=%s&source=XXXX&sign=%s", deviceName, timestamp, buildSignature(deviceName, timestamp));

        // Posts an empty body with a JSON content type; the outcome reaches the caller only
        // through the handler below, never through a return value.
        HttpHelper.post(url, "", "application/json", new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, String responseString) {
                // list stays null unless the status is 200 and "data" is a non-empty array.
                // Because onSuccess is still called with that null, an empty or unparsable reply
                // looks to the caller like a successful empty result.
                ArrayList<AudioCategory> list = null;
                if (statusCode == 200) {
                    // json-simple returns null for text that is not valid JSON. For an object it
                    // returns a JSONObject, which is a HashMap, and for an array a JSONArray,
                    // which is an ArrayList; that is why the instanceof ArrayList test below
                    // matches a JSON array.
                    HashMap<String, Object> rsp = (HashMap<String, Object>) JSONValue.parse(responseString);
                    if (rsp != null) {
                        Object obj = rsp.get("data");
                        if (obj instanceof ArrayList<?>) {
                            ArrayList<HashMap<String, Object>> lijst = (ArrayList<HashMap<String, Object>>) obj;
                            if (lijst != null && lijst.size() > 0) {
                                list = new ArrayList<AudioCategory>();
                                for (Iterator<HashMap<String, Object>> it = lijst.iterator(); it.hasNext(); ) {
                                    HashMap<String, Object> elm = it.next();
                                    AudioCategory category = new AudioCategory();
                                    // cid becomes the category path. fetchPlaylist later receives
                                    // this value as categoryID and sends it back as the cid
                                    // parameter.
                                    category.path = (String)elm.get("cid");
                                    category.title = (String)elm.get("cname");
                                    // The count field carries a drawable resource id here rather
                                    // than a number of items.
                                    category.count = R.drawable.list_cover_fenghuang;
                                    category.coverUrl = (String)elm.get("clogo");
                                    // A missing or empty clogo is replaced with an internal
                                    // category URI that ends in the category path, so cid "7"
                                    // yields a URI ending in id=7.
                                    if (category.coverUrl == null || category.coverUrl.equals("")) {
                                        category.coverUrl = "x-mi://cp/category?cp=1209&id=" + category.path;
                                    }
                                    // Every category, program and audio item this class builds
                                    // gets the same fixed value 1209 in both kind and sortOrder.
                                    category.kind = 1209;
                                    category.sortOrder = 1209;
                                    category.expanded = false;
                                    list.add(category);
                                }
                            }
                        }
                    }
                }
                // Categories come unpaged, so the total passed on is always 0.
                if (callback != null) callback.onSuccess(requestId, null, list, 0);
            }

            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseString, java.lang.Throwable throwable) {
                // The status code and response body are forwarded; the throwable is dropped.
                if (callback != null) callback.onFailure(requestId, statusCode, responseString);
            }
        });
    }

    @Override
    public void fetchChannels(final long requestId, final String categoryID, final ProviderBase.ResultCallback callback) {
        // Same empty-success answer as fetchRecommend; channels are not fetched.
        if (callback != null) callback.onSuccess(requestId, null, null, 0);
    }

    @Override
    public void fetchAlbums(final long requestId, final String categoryID, final int page, final int pageSize, final ProviderBase.ResultCallback callback) {
    }

    @Override
    public void fetchPrograms(final long requestId, final String channelID, final String albumID, final int page, final int pageSize, final ProviderBase.ResultCallback callback) {
        //do nothing
    }

    @Override
    public void fetchPlaylist(final long requestId, final String channelID, final String categoryID, final int page, final int pageSize, final ProviderBase.ResultCallback callback) {
        // One timestamp per request, shared by the URL and the signature.
        String timestamp = timestamp();
        String deviceName = DensityUtils.getDeviceId(context);

        // Callers page from zero while the API pages from one, so page 0 is sent as page=1;
        // pageSize travels as percount. categoryID is a cid taken from fetchCategories.
        String url = String.format("http://diantai.ifeng.com/fmapi/fmApi.php?action=getProgramList&devicename=%s&cid=%s&rtime=%s&source=XXXX&page=%d&percount=%d&sign=%s", deviceName, categoryID, timestamp, (page + 1), pageSize, buildSignature(deviceName, timestamp));

        HttpHelper.post(url, "", "application/json", new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, String responseString) {
                ArrayList<AlbumOrRadio> list = null;
                // Stays 0 unless the reply carries a non-empty totalCount, which is passed to the
                // caller for paging.
                long totalCount = 0;
                if (statusCode == 200) {
                    HashMap<String, Object> rsp = (HashMap<String, Object>) JSONValue.parse(responseString);
                    if (rsp != null) {
                        // The cast expects totalCount as a JSON string; Long.valueOf parses it as
                        // decimal, so "37" becomes 37.
                        String s = (String)rsp.get("totalCount");
                        if (s != null && !s.equals("")) {
                            totalCount = Long.valueOf(s);
                        }
                        Object obj = rsp.get("data");
                        if (obj instanceof ArrayList<?>) {
                            ArrayList<HashMap<String, Object>> lijst = (ArrayList<HashMap<String, Object>>)obj;
                            if (lijst != null && lijst.size() > 0) {
                                list = new ArrayList<AlbumOrRadio>();
                                for (Iterator<HashMap<String, Object>> it = lijst.iterator(); it.hasNext(); ) {
                                    HashMap<String, Object> elm = it.next();
                                    AlbumOrRadio radio = new AlbumOrRadio();
                                    // programid becomes the path. searchPrograms later receives it
                                    // as albumID and sends it as the pid parameter.
                                    radio.path = (String)elm.get("programid");
                                    radio.title = (String)elm.get("programname");
                                    radio.artist = (String)elm.get("description");
                                    radio.subtitle2 = (String)elm.get("compere");
                                    // The program logo is added to the genres list only when it is
                                    // non-empty, so an entry without a logo has no entry there.
                                    String s1 = (String)elm.get("programlogo");
                                    if (s1 != null && !s1.equals("")) {
                                        radio.genres.add(s1);
                                    }
                                    // Every entry is flagged as radio and not as a stream.
                                    radio.isStream = false;
                                    radio.isRadio = true;
                                    radio.kind = 1209;
                                    radio.sortOrder = 1209;
                                    list.add(radio);
                                }
                            }
                        }
                    }
                }
                // list is null when no data was parsed; totalCount is still passed on, 0 when
                // absent.
                if (callback != null) callback.onSuccess(requestId, null, list, totalCount);
            }

            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseString, java.lang.Throwable throwable) {
                if (callback != null) callback.onFailure(requestId, statusCode, responseString);
            }
        });
    }

    @Override
    public void searchPrograms(final long requestId, final String channelID, final String albumID, final String albumTitle, final String albumArt, final String albumGenre, final int page, final int pageSize, final boolean simple, final ProviderBase.ResultCallback callback) {
        String timestamp = timestamp();
        String deviceName = DensityUtils.getDeviceId(context);

        // albumID, a programid from fetchPlaylist, is sent as pid. Paging is shifted by one the
        // same way as in fetchPlaylist.
        String url = String.format("http://diantai.ifeng.com/fmapi/fmApi.php?action=getProgramAudio&devicename=%s&pid=%s&rtime=%s&source=XXXX&page=%d&percount=%d&sign=%s", deviceName, albumID, timestamp, (page + 1), pageSize, buildSignature(deviceName, timestamp));

        HttpHelper.post(url, "", "application/json", new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, String responseString) {
                ArrayList<Audio> list = null;
                // Stays 0 unless a non-empty totalCount string is present, which Long.parseLong
                // reads as decimal.
                long totalCount = 0;
                if (statusCode == 200) {
                    HashMap<String, Object> rsp = (HashMap<String, Object>) JSONValue.parse(responseString);
                    if (rsp != null) {
                        String s = (String)rsp.get("totalCount");
                        if (s != null && !s.equals("")) {
                            totalCount = Long.parseLong(s);
                        }
                        Object obj = rsp.get("data");
                        if (obj instanceof ArrayList<?>) {
                            ArrayList<HashMap<String, Object>> lijst = (ArrayList<HashMap<String, Object>>)obj;
                            if (lijst != null && lijst.size() > 0) {
                                list = new ArrayList<Audio>();
                                for (Iterator<HashMap<String, Object>> it = lijst.iterator(); it.hasNext(); ) {
                                    HashMap<String, Object> elm = it.next();
                                    Audio audio = new Audio();
                                    // resourceid becomes the path and, further down, filepath
                                    // becomes the url.
                                    audio.path = (String)elm.get("resourceid");
                                    audio.title = (String)elm.get("title");
                                    audio.composer = (String)elm.get("compere");
                                    audio.title3 = (String)elm.get("programname");
                                    // bigimgpath is added to artists whenever it is not null, so
                                    // an empty string is kept, unlike the program logo check in
                                    // fetchPlaylist.
                                    String s2 = (String) elm.get("bigimgpath");
                                    if (s2 != null) {
                                        audio.artists.add(s2);
                                    }
                                    // dbName and albumArt come from the caller's arguments, not
                                    // from the reply, so every audio item on the page carries the
                                    // program id and the art of the request.
                                    audio.dbName = albumID;
                                    audio.albumArt = albumArt;
                                    audio.kind = 1209;
                                    audio.sortOrder = 1209;
                                    audio.url = (String)elm.get("filepath");
                                    // fileName holds a date text. createdTime is used as it
                                    // stands; if that is missing or empty, updated_at is read as
                                    // seconds, multiplied by 1000 into milliseconds and formatted,
                                    // so "1500" is passed on as 1500000.
                                    audio.fileName = (String)elm.get("createdTime");
                                    if (audio.fileName == null || audio.fileName.equals("")) {
                                        s2 = (String)elm.get("updated_at");
                                        if (s2!= null && !s2.equals("")) {
                                            long tmp = Long.parseLong(s2);
                                            audio.fileName = DensityUtils.formatTime(tmp * 1000);
                                        }
                                    }
                                    list.add(audio);
                                }
                            }
                        }
                    }
                }
                if (callback != null) callback.onSuccess(requestId, null, list, totalCount);
            }

            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseString, java.lang.Throwable throwable) {
                if (callback != null) callback.onFailure(requestId, statusCode, responseString);
            }
        });
    }

    @Override
    public AudioList getAudioList(final long requestId, final String id, final String groupID, final String title, final String art, final int page, final int pageSize) {
        // Returns null for any arguments.
        return null;
    }

    @Override
    public AudioList getAudioListByPage(final String id, final int page, final int pageSize) {
        // Returns null for any arguments.
        return null;
    }

    @Override
    public ArrayList<HashMap<String, Object>> getResults() {
        // Collects one map per request made, holding the keys method and result, plus code and msg
        // on failure. The list is returned even if an exception cuts the sequence short.
        ArrayList<HashMap<String, Object>> result = new ArrayList<>();
        try {
            // A final alias, so the anonymous handlers below can add to the same list that is
            // returned.
            final ArrayList<HashMap<String, Object>> results = result;

            // Mutable holders act as flags, because the anonymous handlers cannot assign to the
            // method's local variables. Each stage resets its flag before it starts.
            final BooleanPayload anyAlbum = new BooleanPayload();
            final BooleanPayload anyRadio = new BooleanPayload();
            final BooleanPayload anyAudio = new BooleanPayload();

            // SyncHttpClient completes each post and runs its handler before post returns, so the
            // lists and flags the handler fills can be read on the very next line. The whole
            // method therefore blocks its thread for every request it makes.
            final SyncHttpClient syncClient = new SyncHttpClient();

            // Holds the raw category maps from stage one; stage two iterates over them.
            final ArrayList<HashMap<String, Object>> albums = new ArrayList<HashMap<String, Object>>();
            anyAlbum.enabled = false;
            //get album list
            {
                String timestamp = timestamp();
                String deviceName = DensityUtils.getDeviceId(context);
                String url = String.format("http://diantai.ifeng.com/fmapi/fmApi.php?action=getCategoryList&devicename=%s&type=1&rtime=%s&source=XXXX&sign=%s", deviceName, timestamp, buildSignature(deviceName, timestamp));

                StringEntity entity = null;
                try {
                    // An empty request body. UTF-8 is a charset every Java platform must support,
                    // so the catch is not expected to run.
                    entity = new StringEntity("", "UTF-8");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // The null first argument passes no Android Context to the post.
                syncClient.post(null, url, entity, "application/json", new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, org.apache.http.Header[] headers, String responseString) {
                        if (statusCode == 200) {
                            HashMap<String, Object> rsp = (HashMap<String, Object>) JSONValue.parse(responseString);
                            if (rsp != null) {
                                Object obj = rsp.get("data");
                                if (obj instanceof ArrayList<?>) {
                                    ArrayList<HashMap<String, Object>> lijst = (ArrayList<HashMap<String, Object>>)obj;
                                    if (lijst != null && lijst.size() > 0) {
                                        // On success all categories are kept and exactly one
                                        // record with result true is added; return skips the
                                        // failure record below.
                                        albums.addAll(lijst);
                                        anyAlbum.enabled = true;
                                        HashMap<String, Object> item = new HashMap<String, Object>();
                                        item.put("method", "GET_CATEGORY_LIST");
                                        item.put("result", true);
                                        results.add(item);
                                        return;
                                    }
                                }
                            }
                        }
                        // empty or unparsable response counts as a failure
                        HashMap<String, Object> item = new HashMap<String, Object>();
                        item.put("method", "GET_CATEGORY_LIST");
                        item.put("result", false);
                        // code and msg carry the status and the raw body. For example, status 200
                        // with the body "{}" is recorded as result false, code 200, msg "{}".
                        item.put("code", statusCode);
                        item.put("msg", responseString);
                        results.add(item);
                    }

                    @Override
                    public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseString, java.lang.Throwable throwable) {
                        // A transport or HTTP error produces a record of the same shape as the
                        // unparsable case.
                        HashMap<String, Object> item = new HashMap<String, Object>();
                        item.put("method", "GET_CATEGORY_LIST");
                        item.put("result", false);
                        item.put("code", statusCode);
                        item.put("msg", responseString);
                        results.add(item);
                    }
                });
            }

                // get the program list of the categories until one succeeds
                final ArrayList<HashMap<String, Object>> tracks = new ArrayList<HashMap<String, Object>>();
                // Categories are tried in order, one blocking request each, until one returns
                // programs. With three categories where the first returns no data and the second
                // returns some, the records are false then true, and the third is never requested.
                // If stage one failed, albums is empty and no GET_RADIO_LIST record is written.
                anyRadio.enabled = false;
                HashMap<String, Object> album;
                for (Iterator<HashMap<String, Object>> it = albums.iterator(); it.hasNext(); ) {
                    album = it.next();
                    if (album != null) {
                        String timestamp = timestamp();
                        String deviceName = DensityUtils.getDeviceId(context);

                        final int page = 1;
                        final int pageSize = 10;

                        // Always page 1 with 10 items. The cid object is formatted with %s, so a
                        // non-string value is sent as its string form.
                        String url = String.format("http://diantai.ifeng.com/fmapi/fmApi.php?action=getProgramList&devicename=%s&cid=%s&rtime=%s&source=XXXX&page=%d&percount=%d&sign=%s", deviceName, album.get("cid"), timestamp, page, pageSize, buildSignature(deviceName, timestamp));

                        StringEntity entity = null;
                        try {
                            entity = new StringEntity("", "UTF-8");

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        syncClient.post(null, url, entity, "application/json", new TextHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, org.apache.http.Header[] headers, String responseString) {
                                if (statusCode == 200) {
                                    HashMap<String, Object> rsp = (HashMap<String, Object>) JSONValue.parse(responseString);
                                    if (rsp != null) {
                                        Object obj = rsp.get("data");
                                        if (obj instanceof ArrayList<?>) {
                                            ArrayList<HashMap<String, Object>> lijst = (ArrayList<HashMap<String, Object>>)obj;
                                            if (lijst != null && lijst.size() > 0) {
                                                // Only the programs of the first category that has
                                                // any are kept for stage three.
                                                tracks.addAll(lijst);
                                                anyRadio.enabled = true;
                                                HashMap<String, Object> item = new HashMap<String, Object>();
                                                item.put("method", "GET_RADIO_LIST");
                                                item.put("result", true);
                                                results.add(item);
                                                return;
                                            }
                                        }
                                    }
                                }
                                HashMap<String, Object> item = new HashMap<String, Object>();
                                item.put("method", "GET_RADIO_LIST");
                                item.put("result", false);
                                item.put("code", statusCode);
                                item.put("msg", responseString);
                                results.add(item);
                            }

                            @Override
                            public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseString, java.lang.Throwable throwable) {
                                HashMap<String, Object> item = new HashMap<String, Object>();
                                item.put("method", "GET_RADIO_LIST");
                                item.put("result", false);
                                item.put("code", statusCode);
                                item.put("msg", responseString);
                                results.add(item);
                            }
                        });
                    }

                    // Checked after each category, so the loop stops right after the first
                    // success.
                    if (anyRadio.enabled) break;
                }

                    // get the audio list of the programs until one succeeds
                    anyAudio.enabled = false;
                    HashMap<String, Object> track;
                    for (Iterator<HashMap<String, Object>> it = tracks.iterator(); it.hasNext(); ) {
                        track = it.next();
                        if (track != null) {
                            String timestamp = timestamp();
                            String deviceName = DensityUtils.getDeviceId(context);
                            final int page = 1;
                            final int pageSize = 10;

                            // Fixed to page 1 with 10 items, exactly as in stage two.
                            String url = String.format("http://diantai.ifeng.com/fmapi/fmApi.php?action=getProgramAudio&devicename=%s&pid=%s&rtime=%s&source=XXXX&page=%d&percount=%d&sign=%s", deviceName, track.get("programid"), timestamp, page, pageSize, buildSignature(deviceName, timestamp));

                            StringEntity entity = null;
                            try {
                                entity = new StringEntity("", "UTF-8");

                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            syncClient.post(null, url, entity, "application/json", new TextHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, org.apache.http.Header[] headers, String responseString) {
                                    if (statusCode == 200) {
                                        HashMap<String, Object> rsp = (HashMap<String, Object>) JSONValue.parse(responseString);
                                        if (rsp != null) {
                                            Object obj = rsp.get("data");
                                            if (obj instanceof ArrayList<?>) {
                                                ArrayList<HashMap<String, Object>> lijst = (ArrayList<HashMap<String, Object>>)obj;
                                                if (lijst != null && lijst.size() > 0) {
                                                    // Only the flag and a record are kept here; the
                                                    // audio items themselves are discarded.
                                                    anyAudio.enabled = true;
                                                    HashMap<String, Object> item = new HashMap<String, Object>();
                                                    item.put("method", "GET_AUDIO_LIST");
                                                    item.put("result", true);
                                                    results.add(item);
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                    HashMap<String, Object> item = new HashMap<String, Object>();
                                    item.put("method", "GET_AUDIO_LIST");
                                    item.put("result", false);
                                    item.put("code", statusCode);
                                    item.put("msg", responseString);
                                    results.add(item);
                                }

                                @Override
                                public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseString, java.lang.Throwable throwable) {
                                    HashMap<String, Object> item = new HashMap<String, Object>();
                                    item.put("method", "GET_AUDIO_LIST");
                                    item.put("result", false);
                                    item.put("code", statusCode);
                                    item.put("msg", responseString);
                                    results.add(item);
                                }
                            });
                        }

                        // Stops after the first program whose audio list is non-empty.
                        if (anyAudio.enabled) break;
                    }

        } catch (Exception e) {
            // An exception that reaches here skips the remaining stages; the records gathered so
            // far are still returned.
            e.printStackTrace();
        }

        return result;
    }

    public static void emptyCategoryPage(final long id, final Context context, final String categoryID, final int page, final int pageSize, final ProviderBase.ResultCallback callback) {
    }

    public static void emptyAudioPage(final long id, final Context context, final String channelID, final int page, final int pageSize, final ProviderBase.ResultCallback callback) {
    }

    /**
     * Requests page 1 with one item of the program list for cid and returns the programlogo of
     * that first program. It returns null when the reply is empty, unparsable or lacks the field,
     * and also when any exception occurs. Unlike the other requests it uses URLConnection's
     * default GET and blocks the caller until the reply is read.
     */
    public String fetchProgramLogo(String cid) {
        String timestamp = timestamp();
        String deviceName = DensityUtils.getDeviceId(context);
        final int page = 1;
        final int pageSize = 1;

        String urlStr = String.format("http://diantai.ifeng.com/fmapi/fmApi.php?action=getProgramList&devicename=%s&cid=%s&rtime=%s&source=XXXX&page=%d&percount=%d&sign=%s", deviceName, cid, timestamp, page, pageSize, buildSignature(deviceName, timestamp));

        String ret = null;

        InputStream is = null;
        try {
            URL url = new URL(urlStr);
            URLConnection urlConn = url.openConnection();
            urlConn.connect();
            String raw = null;
            is = urlConn.getInputStream();//wait blocked
            if (is != null) {
                // Reads the whole body as text before parsing it.
                raw = DensityUtils.readStream(is);
            } else {
                raw = null;
            }
            HashMap<String, Object> rsp = null;
            if (raw != null) {
                rsp = (HashMap<String, Object>) JSONValue.parse(raw);
                if (rsp != null) {
                    Object obj = rsp.get("data");
                    if (obj instanceof ArrayList<?>) {
                        ArrayList<HashMap<String, Object>> lijst = (ArrayList<HashMap<String, Object>>)obj;
                        if (lijst != null && lijst.size() > 0) {
                            HashMap<String, Object> elm = lijst.get(0);
                            if (elm != null) {
                                // May still be null if the first program has no programlogo.
                                ret = (String)elm.get("programlogo");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Every failure, including network and cast errors, turns into a null result.
            ret = null;
        } finally {
            // The stream is closed whether or not parsing succeeded, and any error on close is
            // ignored.
            if (is != null)
                try {
                    is.close();
                } catch (Exception e2) {
                    // ignore close failure
                }
        }
        return ret;
    }

}
