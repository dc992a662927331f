/*
 * Maps integer source ids to freshly built music or radio providers and builds the source lists
 * that hold those ids. It routes search and listing requests to static methods of the concrete
 * providers, and loads a default playlist over HTTP. Each id is written into TrackPosition.end by
 * the list builders and read back by getProviderForSource, so the lists and the lookup tables must
 * agree. The public static host fields and the Himalaya and Fenghuang ids in SourceUtils are
 * shared, mutable state: SourceUtils.refreshFenghuangHost rewrites ifengHost and fenghuangId, and
 * later calls here see those values. Every reply goes to a ProviderBase.ResultCallback with the
 * caller's requestId echoed back.
 */
package com.mi.umi.controlpoint.source.cp;

import android.content.Context;

import com.loopj.android.http.TextHttpResponseHandler;
import com.mi.umi.controlpoint.AppVersionPrefs;
import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.AlbumOrRadio;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.SoundContext;
import com.mi.umi.controlpoint.data.TrackPosition;
import com.mi.umi.controlpoint.data.aidl.AlbumOrRadioList;
import com.mi.umi.controlpoint.source.cp.music.BeiWaProvider;
import com.mi.umi.controlpoint.source.cp.music.KuKeProvider;
import com.mi.umi.controlpoint.source.cp.music.KuWoProvider;
import com.mi.umi.controlpoint.source.cp.music.XiaMiProvider;
import com.mi.umi.controlpoint.source.cp.music.XiaoMiProvider;
import com.mi.umi.controlpoint.source.cp.radio.FengHuangProviderNew;
import com.mi.umi.controlpoint.source.cp.radio.FengHuangProviderOld;
import com.mi.umi.controlpoint.source.cp.radio.HimalayaProviderNew;
import com.mi.umi.controlpoint.source.cp.radio.HimalayaProviderOld;
import com.mi.umi.controlpoint.source.cp.radio.KaolaProvider;
import com.mi.umi.controlpoint.source.cp.radio.LizhiProvider;
import com.mi.umi.controlpoint.source.cp.radio.QingTingProvider;
import com.mi.umi.controlpoint.utils.HttpHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.simple.JSONValue;

public final class ProviderRegistry {
    /**
     * Copied from XiaoMiProvider.host once, when this class is initialized; later changes to that
     * field do not reach this copy.
     */
    public static String miHost = XiaoMiProvider.host;
    /**
     * These host names are public and mutable, and SourceUtils.refreshFenghuangHost rewrites
     * ifengHost at run time, so readers see whichever value was written last.
     */
    public static String bevaHost = "app.beva.com";
    public static String kukeHost = "api.kuke.com";
    public static String kuwoHost = "www.kuwo.cn";
    public static String xiamiHost = "spark.api.xiami.com";
    public static String ifengHost = "fm.ifeng.com";
    public static String ximalayaHost = "api.ximalaya.com";
    public static String kaolaHost = "open.kaolafm.com";
    public static String lizhiHost = "open.lizhi.fm";
    public static String qingtingHost = "api.open.qingting.fm";

    /**
     * Each create method builds a new provider on every call and nothing here caches instances, so
     * any state inside a provider is lost between lookups.
     */
    private static RadioProvider createLizhiProvider(Context context) {
        return new LizhiProvider(context);
    }

    private static RadioProvider createHimalayaOldProvider(Context context) {
        return new HimalayaProviderOld(context);
    }

    private static RadioProvider createHimalayaNewProvider(Context context) {
        return new HimalayaProviderNew(context);
    }

    private static RadioProvider createQingTingProvider(Context context) {
        return new QingTingProvider(context);
    }

    private static RadioProvider createKaolaProvider(Context context) {
        return new KaolaProvider(context);
    }

    private static RadioProvider createFenghuangOldProvider(Context context) {
        return new FengHuangProviderOld(context);
    }

    private static RadioProvider createFenghuangNewProvider(Context context) {
        return new FengHuangProviderNew(context);
    }

    private static MusicProvider createXiaoMiProvider(Context context) {
        return new XiaoMiProvider(context);
    }

    private static MusicProvider createXiaMiProvider(Context context) {
        return new XiaMiProvider(context);
    }

    private static MusicProvider createKuKeProvider(Context context) {
        return new KuKeProvider(context);
    }

    private static MusicProvider createBeiWaProvider(Context context) {
        return new BeiWaProvider(context);
    }

    private static MusicProvider createKuWoProvider(Context context) {
        return new KuWoProvider(context);
    }

    /**
     * Picks a radio provider from the id held in sourceInfo.end, the field buildRadioSources
     * fills. Only radio ids match, so an entry from buildMusicSources, such as end 1200, falls
     * through to null, as does a null sourceInfo.
     */
    public static RadioProvider getProviderForSource(Context context, TrackPosition sourceInfo) {
        if (sourceInfo == null) {
            return null;
        }
        if (sourceInfo.end == 1201) {
            return createLizhiProvider(context);
        }
        if (sourceInfo.end == 1202) {
            return createHimalayaOldProvider(context);
        }
        if (sourceInfo.end == 1211) {
            return createHimalayaNewProvider(context);
        }
        if (sourceInfo.end == 1204) {
            return createQingTingProvider(context);
        }
        if (sourceInfo.end == 1206) {
            return createKaolaProvider(context);
        }
        if (sourceInfo.end == 1209) {
            return createFenghuangOldProvider(context);
        }
        if (sourceInfo.end == 1212) {
            return createFenghuangNewProvider(context);
        }
        return null;
    }

    /**
     * Uses the same id table as getProviderForSource but takes a bare id. 1202 and 1211 both give
     * a Himalaya provider and 1209 and 1212 both give a Fenghuang one, so the id chooses the old
     * or new class. Unknown ids return null.
     */
    public static RadioProvider getRadioProvider(Context context, int sourceId) {
        if (sourceId == 1201) {
            return createLizhiProvider(context);
        }
        if (sourceId == 1202) {
            return createHimalayaOldProvider(context);
        }
        if (sourceId == 1211) {
            return createHimalayaNewProvider(context);
        }
        if (sourceId == 1204) {
            return createQingTingProvider(context);
        }
        if (sourceId == 1206) {
            return createKaolaProvider(context);
        }
        if (sourceId == 1209) {
            return createFenghuangOldProvider(context);
        }
        if (sourceId == 1212) {
            return createFenghuangNewProvider(context);
        }
        return null;
    }

    /**
     * 1200, 1203, 1205, 1207 and 1210 each give a new music provider; any other id, including
     * every radio id, returns null.
     */
    public static MusicProvider getMusicProvider(Context context, int sourceId) {
        if (sourceId == 1200) {
            return createXiaoMiProvider(context);
        }
        if (sourceId == 1203) {
            return createXiaMiProvider(context);
        }
        if (sourceId == 1205) {
            return createKuKeProvider(context);
        }
        if (sourceId == 1207) {
            return createBeiWaProvider(context);
        }
        if (sourceId == 1210) {
            return createKuWoProvider(context);
        }
        return null;
    }

    /**
     * Tries the music table first and falls back to the radio table. The two id sets do not
     * overlap, so the order changes nothing for the ids shown here; an id found in neither returns
     * null.
     */
    public static ProviderBase getProvider(Context context, int sourceId) {
        MusicProvider provider = getMusicProvider(context, sourceId);
        if (provider == null) {
            return getRadioProvider(context, sourceId);
        }
        return provider;
    }

    /**
     * Builds a fixed list of five music sources in display order. Each entry stores its source id
     * in end, which is the key getMusicProvider expects, a drawable resource id in start and the
     * same number as sortOrder. A null context returns null rather than an empty list.
     */
    public static ArrayList<TrackPosition> buildMusicSources(Context context) {
        if (context == null) {
            return null;
        }
        ArrayList<TrackPosition> musicSources = new ArrayList<>();
        TrackPosition vSource = new TrackPosition();
        vSource.title = context.getString(R.string.xiaomi_music);
        vSource.start = R.drawable.list_mimusic;
        vSource.end = 1200;
        vSource.sortOrder = 1200;
        vSource.looping = true;
        musicSources.add(vSource);
        TrackPosition vSource2 = new TrackPosition();
        vSource2.title = context.getString(R.string.kuwo_music);
        vSource2.start = R.drawable.list_kuwo;
        vSource2.end = 1210;
        vSource2.sortOrder = 1210;
        vSource2.looping = true;
        musicSources.add(vSource2);
        TrackPosition vSource3 = new TrackPosition();
        vSource3.title = context.getString(R.string.xiami_music);
        vSource3.start = R.drawable.list_xiami;
        vSource3.end = 1203;
        vSource3.sortOrder = 1203;
        vSource3.looping = true;
        musicSources.add(vSource3);
        TrackPosition vSource4 = new TrackPosition();
        vSource4.title = context.getString(R.string.kuke_music);
        vSource4.start = R.drawable.list_kuke;
        vSource4.end = 1205;
        vSource4.sortOrder = 1205;
        vSource4.looping = true;
        musicSources.add(vSource4);
        TrackPosition vSource5 = new TrackPosition();
        vSource5.title = context.getString(R.string.beiwa_music);
        vSource5.start = R.drawable.list_beiwa;
        vSource5.end = 1207;
        vSource5.sortOrder = 1207;
        vSource5.looping = true;
        musicSources.add(vSource5);
        return musicSources;
    }

    /**
     * The Fenghuang and Himalaya entries read SourceUtils.fenghuangId and SourceUtils.himalayaId
     * at call time, so the list reflects whichever ids were set last.
     */
    public static ArrayList<TrackPosition> buildRadioSources(Context context) {
        if (context == null) {
            return null;
        }
        ArrayList<TrackPosition> radioSources = new ArrayList<>();
        TrackPosition vSource = new TrackPosition();
        vSource.title = context.getString(R.string.qingting_radio);
        vSource.start = R.drawable.list_qingting;
        vSource.end = 1204;
        vSource.sortOrder = 1204;
        vSource.looping = true;
        radioSources.add(vSource);
        TrackPosition vSource2 = new TrackPosition();
        vSource2.title = context.getString(R.string.kaola_radio);
        vSource2.start = R.drawable.list_kaola;
        vSource2.end = 1206;
        vSource2.sortOrder = 1206;
        vSource2.looping = true;
        radioSources.add(vSource2);
        TrackPosition vSource3 = new TrackPosition();
        vSource3.title = context.getString(R.string.fenghuang_radio);
        vSource3.start = R.drawable.list_fenghuang;
        vSource3.end = SourceUtils.fenghuangId;
        // sortOrder follows the chosen id; if fenghuangId held anything other than 1209 or 1212,
        // sortOrder would keep the value TrackPosition starts with.
        if (vSource3.end == 1209) {
            vSource3.sortOrder = 1209;
        } else if (vSource3.end == 1212) {
            vSource3.sortOrder = 1212;
        }
        vSource3.looping = true;
        radioSources.add(vSource3);
        TrackPosition vSource4 = new TrackPosition();
        vSource4.title = context.getString(R.string.lizhi_radio);
        vSource4.start = R.drawable.list_lizhi;
        vSource4.end = 1201;
        vSource4.sortOrder = 1201;
        vSource4.looping = true;
        radioSources.add(vSource4);
        TrackPosition vSource5 = new TrackPosition();
        vSource5.title = context.getString(R.string.himalaya_radio);
        vSource5.start = R.drawable.list_ximalaya;
        vSource5.end = SourceUtils.himalayaId;
        // Mirrors the Fenghuang case: sortOrder is set only for 1202 or 1211.
        if (vSource5.end == 1202) {
            vSource5.sortOrder = 1202;
        } else if (vSource5.end == 1211) {
            vSource5.sortOrder = 1211;
        }
        vSource5.looping = true;
        radioSources.add(vSource5);
        return radioSources;
    }

    /**
     * Builds a fresh provider for the id and returns whatever string that provider's per-source
     * method produces from id; QingTing also receives type. Ids without a branch, such as 1202,
     * 1211 or any music id other than 1210, return null. Each cast holds because the matching
     * create method above returns exactly that class.
     */
    public static String getPlayUrl(Context context, int sourceId, String type, String id) {
        if (1201 == sourceId) {
            return ((LizhiProvider) createLizhiProvider(context)).getRadioCover(id);
        }
        if (1204 == sourceId) {
            return ((QingTingProvider) createQingTingProvider(context)).fetchThumbUrl(type, id);
        }
        if (1206 == sourceId) {
            return ((KaolaProvider) createKaolaProvider(context)).getCoverUrl(id);
        }
        if (1209 == sourceId) {
            return ((FengHuangProviderOld) createFenghuangOldProvider(context)).fetchProgramLogo(id);
        }
        if (1212 == sourceId) {
            return ((FengHuangProviderNew) createFenghuangNewProvider(context)).encodeParam(id);
        }
        if (1210 == sourceId) {
            return ((KuWoProvider) createKuWoProvider(context)).getCategoryCover(id);
        }
        return null;
    }

    /**
     * Routes a paged search by type to the Kuwo (1210), XiaoMi (1200) or Xiami (1203) static
     * method. Any other id is ignored and the callback is never invoked, so a caller must not wait
     * for a reply for other sources.
     */
    public static void loadMusicList(int sourceId, long requestId, Context context, String type, int offset, int limit, ProviderBase.ResultCallback callback) {
        if (1210 == sourceId) {
            KuWoProvider.searchMusic(requestId, context, type, offset, limit, callback);
        } else if (1200 == sourceId) {
            XiaoMiProvider.searchBoxSongs(requestId, context, type, offset, limit, callback);
        } else if (1203 == sourceId) {
            XiaMiProvider.searchSongs(requestId, context, type, offset, limit, callback);
        }
    }

    /**
     * Uses the same routing as loadMusicList but calls each provider's Sync or Blocking variant;
     * the Kuwo variant is given no Context. Unmatched ids again produce no callback.
     */
    public static void loadMusicListAlt(int sourceId, long requestId, Context context, String type, int offset, int limit, ProviderBase.ResultCallback callback) {
        if (1210 == sourceId) {
            KuWoProvider.searchMusicSync(requestId, type, offset, limit, callback);
        } else if (1200 == sourceId) {
            XiaoMiProvider.searchBoxSongsSync(requestId, context, type, offset, limit, callback);
        } else if (1203 == sourceId) {
            XiaMiProvider.searchSongsBlocking(requestId, context, type, offset, limit, callback);
        }
    }

    /**
     * Only 1200 is served; for any other id nothing runs and no callback fires. The single-source
     * loaders below follow the same rule.
     */
    public static void loadXiaoMiPlaylist(int sourceId, long requestId, String alias, int offset, int limit, ProviderBase.ResultCallback callback) {
        if (1200 == sourceId) {
            XiaoMiProvider.fetchArtistMusic(requestId, alias, offset, limit, callback);
        }
    }

    /**
     * The immediate flag is passed through unchanged to XiaoMiProvider.searchStereo.
     */
    public static void loadXiaoMiPlaylistPaged(int sourceId, long requestId, Context context, String alias, int offset, int limit, boolean immediate, ProviderBase.ResultCallback callback) {
        if (1200 == sourceId) {
            XiaoMiProvider.searchStereo(requestId, context, alias, offset, limit, immediate, callback);
        }
    }

    /**
     * songId is an int here, unlike the string ids the other loaders take, and it is handed to
     * XiaMiProvider.searchHotWords unchanged; only 1203 is served.
     */
    public static void loadXiaMiSong(int sourceId, long requestId, Context context, int songId, ProviderBase.ResultCallback callback) {
        if (1203 == sourceId) {
            XiaMiProvider.searchHotWords(requestId, context, songId, callback);
        }
    }

    /**
     * Returns a constant format string with a single %s slot for the mid query parameter; it does
     * no formatting itself.
     */
    public static String getLyricUrlTemplate() {
        return "http://www.kuwo.cn/bd/search/getSongLyric?mid=%s&bdfrom=examplevendor&c=YOUR_KUWO_CLIENT_KEY";
    }

    /**
     * Forwards an already built url to KuWoProvider.loadLyrics; only 1210 is handled.
     */
    public static void loadKuWoLyric(int sourceId, long requestId, String url, ProviderBase.ResultCallback callback) {
        if (1210 == sourceId) {
            KuWoProvider.loadLyrics(requestId, url, callback);
        }
    }

    /**
     * Routes listing requests for Himalaya new (1211) and old (1202), Kaola (1206), QingTing
     * (1204), and Fenghuang old (1209) and new (1212). Lizhi (1201) and the music ids have no
     * branch, so requests for them get no callback.
     */
    public static void loadRadioPrograms(int sourceId, long requestId, Context context, String categoryId, int offset, int limit, ProviderBase.ResultCallback callback) {
        if (1211 == sourceId) {
            HimalayaProviderNew.searchAlbums(requestId, context, categoryId, offset, limit, callback);
        } else if (1202 == sourceId) {
            HimalayaProviderOld.searchAlbums(requestId, context, categoryId, offset, limit, callback);
        } else if (1206 == sourceId) {
            KaolaProvider.search(requestId, context, categoryId, offset, limit, callback);
        } else if (1204 == sourceId) {
            QingTingProvider.searchContent(requestId, context, categoryId, offset, limit, callback);
        } else if (1209 == sourceId) {
            FengHuangProviderOld.emptyCategoryPage(requestId, context, categoryId, offset, limit, callback);
        } else if (1212 == sourceId) {
            FengHuangProviderNew.searchPrograms(requestId, context, categoryId, offset, limit, callback);
        }
    }

    /**
     * Only 1211 is handled; the category id and page window go unchanged to
     * HimalayaProviderNew.searchRadios.
     */
    public static void loadHimalayaNewAlbums(int sourceId, long requestId, Context context, String categoryId, int offset, int limit, ProviderBase.ResultCallback callback) {
        if (1211 == sourceId) {
            HimalayaProviderNew.searchRadios(requestId, context, categoryId, offset, limit, callback);
        }
    }

    /**
     * Routes a second listing level for Himalaya (1211, 1202) and Fenghuang (1209, 1212). Kaola,
     * QingTing and Lizhi ids produce no callback here.
     */
    public static void loadRadioChannels(int sourceId, long requestId, Context context, String categoryId, int offset, int limit, ProviderBase.ResultCallback callback) {
        if (1211 == sourceId) {
            HimalayaProviderNew.searchTracks(requestId, context, categoryId, offset, limit, callback);
        } else if (1202 == sourceId) {
            HimalayaProviderOld.searchTracks(requestId, context, categoryId, offset, limit, callback);
        } else if (1209 == sourceId) {
            FengHuangProviderOld.emptyAudioPage(requestId, context, categoryId, offset, limit, callback);
        } else if (1212 == sourceId) {
            FengHuangProviderNew.searchResources(requestId, context, categoryId, offset, limit, callback);
        }
    }

    /**
     * Passes the integer tagId to HimalayaProviderNew.getHotWords, for 1211 only.
     */
    public static void loadHimalayaNewDetail(int sourceId, long requestId, Context context, int tagId, ProviderBase.ResultCallback callback) {
        if (1211 == sourceId) {
            HimalayaProviderNew.getHotWords(requestId, context, tagId, callback);
        }
    }

    /**
     * Passes type to HimalayaProviderNew.getSuggestWords, for 1211 only.
     */
    public static void loadHimalayaNewSearch(int sourceId, long requestId, Context context, String type, ProviderBase.ResultCallback callback) {
        if (1211 == sourceId) {
            HimalayaProviderNew.getSuggestWords(requestId, context, type, callback);
        }
    }

    /**
     * Requests the default playlists over HTTP and turns them into AlbumOrRadio items, each with
     * Audio tracks when it is a playlist. context must be a MiSoundActivity because it is cast
     * without a check; any other Context type throws ClassCastException before a request is sent.
     */
    public static void fetchSoundBarPlaylist(final long requestId, final Context context, final ProviderBase.ResultCallback callback) {
        // Stays empty when there is no sound context or device, which leaves the hw query value
        // blank.
        String deviceName = "";
        SoundContext appContext = ((MiSoundActivity) context).getSoundContext();
        if (!(appContext == null || appContext.soundDevice == null)) {
            deviceName = appContext.soundDevice.model;
        }
        // The query carries the app version type and the device model. Both handler methods report
        // to callback with the same requestId.
        HttpHelper.get(String.format("http://soundbar.example/upgrade/default_playlist?pt=%s" + "&t=mobile&hw=%s", new Object[]{AppVersionPrefs.getAppVersionType(context), deviceName}), new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                // result stays null unless the body parses to an object with a non-empty playlists
                // array; a null result is reported below as a failure.
                AlbumOrRadioList result = null;
                if (response != null) {
                    // JSONValue.parse returns null for text it cannot parse, which is covered by
                    // the check below.
                    HashMap<String, Object> jsonList = (HashMap) JSONValue.parse(response);
                    if (jsonList != null) {
                        ArrayList<HashMap<String, Object>> playlists = (ArrayList) jsonList.get("playlists");
                        if (playlists != null && playlists.size() > 0) {
                            result = new AlbumOrRadioList();
                            // The server's count is stored in both startIndex and count, but the
                            // total given to the callback comes from the list size, not from this
                            // value.
                            result.startIndex = (Long) jsonList.get("count");
                            result.count = result.startIndex;
                            result.parentId = 0L;
                            // Null entries are skipped, so the item count can be smaller than the
                            // array: three entries with one null give two albums and a reported
                            // total of 2.
                            for (HashMap<String, Object> playlist : playlists) {
                                if (playlist != null) {
                                    AlbumOrRadio album = new AlbumOrRadio();
                                    album.title = (String) playlist.get("title");
                                    album.path = (String) playlist.get("cp_id");
                                    String cpType = (String) playlist.get("cp_type");
                                    if (cpType != null) {
                                        // cp_type arrives as a string and is parsed; a non-numeric
                                        // value throws NumberFormatException.
                                        album.kind = Integer.valueOf(cpType);
                                    }
                                    String p0 = (String) playlist.get("picture");
                                    // The three picture keys are appended in order even when
                                    // absent, so each album adds exactly three entries, some
                                    // possibly null, and each picture is found by its position.
                                    album.genres.add(p0);
                                    String p1 = (String) playlist.get("picture1");
                                    album.genres.add(p1);
                                    String p2 = (String) playlist.get("picture2");
                                    album.genres.add(p2);
                                    album.kind2 = (String) playlist.get("type");
                                    // type sets the flags: radio sets isRadio only, stream sets
                                    // both isRadio and isStream, and any other value, including
                                    // null, clears both.
                                    if ("radio".equals(album.kind2)) {
                                        album.isRadio = true;
                                        album.isStream = false;
                                    } else if ("stream".equals(album.kind2)) {
                                        album.isRadio = true;
                                        album.isStream = true;
                                    } else {
                                        album.isRadio = false;
                                        album.isStream = false;
                                    }
                                    album.link = (String) playlist.get("uri");
                                    album.subtitle2 = (String) playlist.get("artist");
                                    // A missing or empty artist is replaced by the localized
                                    // recommendation label.
                                    if (album.subtitle2 == null || album.subtitle2.equals("")) {
                                        album.subtitle2 = context.getString(R.string.xiaomi_recommand);
                                    }
                                    album.artist = (String) playlist.get("desc");
                                    album.sortOrder = 1005;
                                    // Only playlist entries carry tracks. createTime holds the
                                    // number of track entries, including null ones that are
                                    // skipped later.
                                    if ("playlist".equals(album.kind2)) {
                                        ArrayList<HashMap<String, String>> tracks = (ArrayList) playlist.get("tracks");
                                        if (tracks != null) {
                                            album.createTime = tracks.size();
                                            for (HashMap<String, String> track : tracks) {
                                                if (track != null) {
                                                    Audio audio = new Audio();
                                                    audio.path = (String) track.get("cp_id");
                                                    cpType = (String) track.get("cp_type");
                                                    if (cpType != null) {
                                                        audio.kind = Integer.valueOf(cpType);
                                                    }
                                                    audio.title = (String) track.get("title");
                                                    audio.composer = (String) track.get("artist");
                                                    audio.title3 = (String) track.get("album");
                                                    audio.genre = (String) track.get("lyrics");
                                                    audio.sortOrder = 1005;
                                                    // Each track stores the parent title in both dbName
                                                    // and albumArt and the parent type, which in this
                                                    // branch is always playlist, in extra.
                                                    audio.dbName = album.title;
                                                    audio.albumArt = album.title;
                                                    audio.extra = album.kind2;
                                                    String p02 = (String) track.get("picture");
                                                    audio.artists.add(p02);
                                                    // p2 is reused for the track's second and third
                                                    // pictures; the album's pictures were already added,
                                                    // so reusing it does not change them.
                                                    p2 = (String) track.get("picture1");
                                                    audio.artists.add(p2);
                                                    p2 = (String) track.get("picture2");
                                                    audio.artists.add(p2);
                                                    audio.url = (String) track.get("uri");
                                                    // uri takes precedence; url is read only when uri is
                                                    // null or empty.
                                                    if (audio.url == null || audio.url.equals("")) {
                                                        audio.url = (String) track.get("url");
                                                    }
                                                    album.audios.add(audio);
                                                }
                                            }
                                        }
                                    }
                                    result.albumsOrRadios.add(album);
                                }
                            }
                        }
                    }
                }
                // Parsing runs even when callback is null; only the report is skipped.
                if (callback == null) {
                    return;
                }
                if (result != null) {
                    long length;
                    // With a non-null result the reported total is the number of albums built, for
                    // example 2 when two usable playlists arrived.
                    if (result.albumsOrRadios == null) {
                        length = 0;
                    } else {
                        length = result.albumsOrRadios.size();
                    }
                    callback.onSuccess(requestId, null, result.albumsOrRadios, length);
                    return;
                }
                // The failure code here is the HTTP status of a response that arrived but carried
                // no usable playlists.
                callback.onFailure(requestId, statusCode, "No data!");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable t) {
                if (callback != null) {
                    callback.onFailure(requestId, statusCode, response);
                }
            }
        });
    }
}
