package com.mi.umi.controlpoint;
import android.util.Log;
import com.mi.umi.controlpoint.data.Artist;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.Folder;
import com.mi.umi.controlpoint.data.StorageDevice;
import com.mi.umi.controlpoint.data.aidl.ArtistList;
import com.mi.umi.controlpoint.data.aidl.AudioList;
import com.mi.umi.controlpoint.data.aidl.FolderList;
import com.mi.umi.controlpoint.data.aidl.SoundDevice;
import com.mi.umi.controlpoint.data.aidl.StorageDeviceList;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.CpDeviceListUpnpDeviceType;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgContentDirectory1;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgRenderingControl1;
import org.solnonix.net.controlpoint.proxies.CpProxyXiaomiComPlaylist1;
import org.solnonix.net.controlpoint.proxies.CpProxyXiaomiComSystemProperties1;
import org.solnonix.net.core.ControlPointStack;

/**
 * Thin wrapper over the UPnP control point proxies used by MiSoundService. Each call only runs
 * while connected is true and the matching proxy is set. Errors thrown by a proxy call go to
 * handleProxyError and are not rethrown, so callers see a null or -1 result instead of an
 * exception.
 */
public class ControlPointManager {

    private MiSoundService service = null;
    private boolean initialized = false;
    /**
     * Public flag that gates every proxy call below. While it is false, the browse methods return
     * null and reorderPlaylists returns -1 without contacting the device.
     */
    public boolean connected = false;
    private HashMap<String, SoundServiceListener> listeners = new HashMap<String, SoundServiceListener>();
    private ControlPointStack controlPointStack = null;
    private HashMap<String, DeviceRecord> deviceRecords = new HashMap<String, DeviceRecord>();
    private CpDeviceListUpnpDeviceType deviceList = null;
    private CpProxyXiaomiComPlaylist1 playlistProxy = null;
    private CpProxyUpnpOrgRenderingControl1 renderingControlProxy = null;
    private CpProxyUpnpOrgContentDirectory1 contentDirectoryProxy = null;
    public CpProxyXiaomiComSystemProperties1 systemPropertiesProxy = null;
    /**
     * This listener only logs. Attaching it has no other effect on this class.
     */
    private IPropertyChangeListener networkShareListener = new IPropertyChangeListener() {

        @Override
        public void notifyChange() {
            Log.i(TAG, "MiSoundService mNetworkShareChangeListener.notifyChange()===============================");
        }
    };
    private ParserPool parserPool = null;
    private long avSystemUpdateId = 0;
    private long lastEventTime = 0;

    /**
     * Per-device bookkeeping held in deviceRecords under a string key. It holds up to three
     * CpDevice handles alongside the display name and the SoundDevice built for it.
     */
    private class DeviceRecord {
        public CpDevice primaryDevice = null;
        public CpDevice secondaryDevice = null;
        public CpDevice tertiaryDevice = null;
        public String deviceName = null;
        public SoundDevice soundDevice = null;
    }

    /**
     * Returns the new update id reported by the device. Returns -1 when not connected, when the
     * playlist proxy is missing, or when the call throws.
     */
    public long reorderPlaylists(String targetUpdateId, String reorderList) {
        long newUpdateId = -1;
        if (connected && playlistProxy != null) {
            // The cached update id for the "PL:" container goes with the request. It must be the
            // most recent one, which is why a successful call stores the returned id straight back
            // under "PL:".
            long updateId = getUpdateId("PL:");
            CpProxyXiaomiComPlaylist1.ReorderPlaylists reorderPlaylists = null;
            try {
                reorderPlaylists = playlistProxy.syncReorderPlaylists(0, "PL:", updateId, targetUpdateId, reorderList);
            } catch (Exception e) {
                handleProxyError(playlistProxy, e);
            }
            if (reorderPlaylists != null) {
                newUpdateId = reorderPlaylists.getNewUpdateID();
                // Only a successful reply refreshes the cache. After a failure the old id stays,
                // and the next call reuses it.
                putUpdateId("PL:", newUpdateId);
            }
        }
        return newUpdateId;
    }

    /**
     * Browses the direct children of containerId, passing start and count through unchanged. It
     * returns null when the browse cannot run or fails. It returns a list whose audios stay null
     * when the result string or the parse is missing. Unlike browseTracks, an empty entry list
     * still gives an empty, non-null audios.
     */
    public AudioList browseAudio2(String containerId, int start, int count) {
        AudioList audioList = null;
        org.a.a.b.a.a_2 parser = null;
        if (connected && contentDirectoryProxy != null) {
            CpProxyUpnpOrgContentDirectory1.Browse browse = null;
            try {
                browse = contentDirectoryProxy.syncBrowse(containerId, "BrowseDirectChildren", "*", start, count, "");
            } catch (Exception e) {
                handleProxyError(contentDirectoryProxy, e);
            }
            if (browse != null) {
                long startIndex = browse.getNumberReturned();
                long countIndex = browse.getTotalMatches();
                long folderId = browse.getUpdateID();
                String didl = browse.getResult();
                audioList = new AudioList();
                audioList.startIndex = startIndex;
                audioList.count = countIndex;
                audioList.folderId = folderId;
                if (didl != null) {
                    // Parsers come from a shared pool. A null from the pool skips parsing, and the
                    // list then keeps only the counters from the Browse reply.
                    parser = parserPool.acquireItem();
                    if (null != parser) {
                        org.a.a.b.b.b_2 didlLite = null;
                        try {
                            didlLite = parser.a(didl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Released in finally so the parser goes back to the pool even when
                            // parsing throws. Otherwise the pool would drain after repeated bad
                            // replies.
                            parserPool.releaseItem(parser);
                        }
                        if (didlLite != null) {
                            List<org.a.a.b.b.b.e> containers = didlLite.b();
                            if (containers != null) {
                                audioList.audios = new ArrayList<Audio>();
                                for (org.a.a.b.b.b.e c : containers) {
                                    if (c != null) {
                                        Audio audio = new Audio();
                                        String localName = c.c();
                                        audio.id = c.a();
                                        audio.title = localName;
                                        // Only one level of escaping is undone: "Tom &amp; Jerry"
                                        // becomes "Tom & Jerry", while "&amp;amp;" becomes
                                        // "&amp;".
                                        if (audio.title != null && audio.title.contains("&amp;")) {
                                            audio.title = audio.title.replace("&amp;", "&");
                                        }
                                        // Composer handling applies only to entries of type g.
                                        // Other entries leave audio.composer untouched.
                                        if (c instanceof org.a.a.b.b.b.g) {
                                            org.a.a.b.b.f[] composers = ((org.a.a.b.b.b.g) c).l();
                                            if (composers != null && composers.length > 0) {
                                                // Names are joined with commas and the trailing
                                                // comma is cut off: ["A", "B"] gives "A,B," and then
                                                // "A,B". The length check always passes here,
                                                // because at least one comma was appended.
                                                audio.composer = "";
                                                for (org.a.a.b.b.f composer : composers) {
                                                    audio.composer += (composer.a() + ",");
                                                }
                                                if (audio.composer.length() > 0) {
                                                    audio.composer = audio.composer.substring(0, audio.composer.length() - 1);
                                                }
                                            } else {
                                                // No composers at all falls back to the localized
                                                // "unknown" string, so the field is never left null
                                                // for type g entries.
                                                audio.composer = service.getString(R.string.unknown);
                                            }
                                            if (audio.composer != null && audio.composer.contains("&amp;")) {
                                                audio.composer = audio.composer.replace("&amp;", "&");
                                            }
                                        }
                                        // For each key the last matching property wins. Values are
                                        // cast straight to URI or String, so the reply must carry
                                        // those types for these keys.
                                        List<org.a.a.b.b.c.b> properties = c.i();
                                        if (properties != null && properties.size() > 0) {
                                            for (org.a.a.b.b.c.b property : properties) {
                                                String key = property.b();
                                                if ("albumArtURI".equals(key)) {
                                                    URI uri = (URI) property.a();
                                                    if (null != uri) {
                                                        audio.artists.add(uri.toString());
                                                    }
                                                } else if ("lyricsURI".equals(key)) {
                                                    URI uri = (URI) property.a();
                                                    if (null != uri) {
                                                        audio.genre = uri.toString();
                                                    }
                                                } else if ("album".equals(key)) {
                                                    audio.album = (String) property.a();
                                                } else if ("status".equals(key)) {
                                                    audio.enableState = (String) property.a();
                                                }
                                            }
                                        }
                                        // Every resource is visited, and the order matters for
                                        // audio.url. A plain URL always overwrites it, while a
                                        // track URL only fills it when it is still null.
                                        List<org.a.a.b.b.i> resources = c.g();
                                        if (resources != null && resources.size() > 0) {
                                            for (org.a.a.b.b.i resource : resources) {
                                                if (resource != null) {
                                                    String url = resource.l();
                                                    // Track URLs carry the kind and the path as two query parameters.
                                                    if (url != null && url.startsWith("x-mi://cp/track?")) {
                                                        String[] tmps = url.split("\\?");
                                                        if (tmps != null && tmps.length == 2 && tmps[1] != null) {
                                                            String[] args = tmps[1].split("&");
                                                            if (args != null && args.length == 2) {
                                                                if (args[0] != null) {
                                                                    String[] kind = args[0].split("=");
                                                                    if (kind != null && kind.length == 2 && kind[1] != null && !kind[1].equals("")) {
                                                                        try {
                                                                            // A non-numeric kind is ignored and audio.kind keeps
                                                                            // its prior value.
                                                                            audio.kind = Integer.parseInt(kind[1]);
                                                                        } catch (Exception ignored) {
                                                                        }
                                                                    }
                                                                }
                                                                if (args[1] != null) {
                                                                    String[] path = args[1].split("=");
                                                                    if (path != null && path.length == 2 && path[1] != null) {
                                                                        audio.path = path[1];
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        if (null == audio.url) {
                                                            audio.url = url;
                                                        }
                                                    } else {
                                                        audio.url = url;
                                                    }
                                                }
                                            }
                                        }
                                        audioList.audios.add(audio);
                                    }
                                }
                            }
                        }
                    }
                }
                // The container's update id is cached only after a successful browse, even when
                // parsing produced no entries.
                putUpdateId(containerId, audioList.folderId);
            }
        }
        return audioList;
    }

    /**
     * Lists everything under "MS:" in one request by asking for Integer.MAX_VALUE children from
     * index 0. It returns null when not connected or when the browse fails.
     */
    public StorageDeviceList browseMediaStorage() {
        StorageDeviceList devices = null;
        org.a.a.b.a.a_2 parser = null;
        if (connected && contentDirectoryProxy != null) {
            CpProxyUpnpOrgContentDirectory1.Browse browse = null;
            try {
                browse = contentDirectoryProxy.syncBrowse("MS:", "BrowseDirectChildren", "*", 0, Integer.MAX_VALUE, "");
            } catch (Exception e) {
                handleProxyError(contentDirectoryProxy, e);
            }
            if (null != browse) {
                String didl = browse.getResult();
                devices = new StorageDeviceList();
                devices.updateId = browse.getNumberReturned();
                devices.timestamp = browse.getTotalMatches();
                devices.totalCount = browse.getUpdateID();
                if (didl != null) {
                    parser = parserPool.acquireItem();
                    if (null != parser) {
                        org.a.a.b.b.b_2 didlLite = null;
                        try {
                            didlLite = parser.a(didl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            parserPool.releaseItem(parser);
                        }
                        if (null != didlLite) {
                            List<org.a.a.b.b.a.b> containers = didlLite.a();
                            if (null != containers) {
                                devices.devices = new ArrayList<StorageDevice>();
                                for (org.a.a.b.b.a.b c : containers) {
                                    if (null != c) {
                                        StorageDevice storageDevice = new StorageDevice();
                                        storageDevice.id = c.a();
                                        storageDevice.mountPath = c.b();
                                        storageDevice.title = c.c();
                                        List<org.a.a.b.b.c.b> properties = c.i();
                                        if (properties != null && properties.size() > 0) {
                                            for (org.a.a.b.b.c.b property : properties) {
                                                String key = property.b();
                                                // Only the first "countTrack" property is taken. The
                                                // loop stops there, so later duplicates are ignored.
                                                if ("countTrack".equals(key)) {
                                                    storageDevice.storageType = (Integer) property.a();
                                                    break;
                                                }
                                            }
                                        }
                                        devices.devices.add(storageDevice);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return devices;
    }
    
    /**
     * Same flow as browseMediaStorage but under "S:". The title here is built from the entry id
     * and then URL-decoded.
     */
    public StorageDeviceList browseStorages() {
        StorageDeviceList devices = null;
        org.a.a.b.a.a_2 parser = null;
        if (connected && contentDirectoryProxy != null) {
            CpProxyUpnpOrgContentDirectory1.Browse browse = null;
            try {
                browse = contentDirectoryProxy.syncBrowse("S:", "BrowseDirectChildren", "*", 0, Integer.MAX_VALUE, "");
            } catch (Exception e) {
                handleProxyError(contentDirectoryProxy, e);
            }
            if (null != browse) {
                String didl = browse.getResult();
                devices = new StorageDeviceList();
                devices.updateId = browse.getNumberReturned();
                devices.timestamp = browse.getTotalMatches();
                devices.totalCount = browse.getUpdateID();
                if (didl != null) {
                    parser = parserPool.acquireItem();
                    if (null != parser) {
                        org.a.a.b.b.b_2 didlLite = null;
                        try {
                            didlLite = parser.a(didl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            parserPool.releaseItem(parser);
                        }
                        if (null != didlLite) {
                            List<org.a.a.b.b.a.b> containers = didlLite.a();
                            if (null != containers) {
                                devices.devices = new ArrayList<StorageDevice>();
                                for (org.a.a.b.b.a.b c : containers) {
                                    if (null != c) {
                                        StorageDevice storageDevice = new StorageDevice();
                                        storageDevice.id = c.a();
                                        storageDevice.mountPath = c.b();
                                        // The last "%2F" segment of the id is appended to the
                                        // title. For example, id "S:usb%2Fsda1%2FMusic" with title
                                        // "USB" gives "USB/Music". When "%2F" is absent (-1) or
                                        // sits at index 0, the title is used alone.
                                        int firstIdx = storageDevice.id.lastIndexOf("%2F");
                                        if(firstIdx > 0){
                                            storageDevice.title = c.c() + "/" + storageDevice.id.substring(firstIdx + 3);
                                        }else{
                                            storageDevice.title = c.c();
                                        }
                                        // The title arrives URL-encoded twice.
                                        try {
                                            // Two passes turn "%2520" into "%20" and then into "
                                            // ". URLDecoder also turns "+" into a space on each
                                            // pass.
                                            storageDevice.title = URLDecoder.decode(storageDevice.title, "utf-8");
                                            storageDevice.title = URLDecoder.decode(storageDevice.title, "utf-8");
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                        List<org.a.a.b.b.c.b> properties = c.i();
                                        if (properties != null && properties.size() > 0) {
                                            for (org.a.a.b.b.c.b property : properties) {
                                                String key = property.b();
                                                if ("countTrack".equals(key)) {
                                                    storageDevice.storageType = (Integer) property.a();
                                                    break;
                                                }
                                            }
                                        }
                                        devices.devices.add(storageDevice);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return devices;
    }

    /**
     * Browses tracks under "A:/TRACKS|" + parentId. Unlike browseAudio2, titles and composers keep
     * "&amp;" as received. Only the first resource supplies the URL. When no entries come back,
     * audios stays null rather than becoming an empty list.
     */
    public AudioList browseTracks(String parentId, int start, int count) {
        AudioList audioList = null;
        org.a.a.b.a.a_2 parser = null;
        if (connected && contentDirectoryProxy != null) {
            CpProxyUpnpOrgContentDirectory1.Browse browse = null;
            try {
                browse = contentDirectoryProxy.syncBrowse("A:/TRACKS|" + parentId, "BrowseDirectChildren", "*", start, count, "");
            } catch (Exception e) {
                handleProxyError(contentDirectoryProxy, e);
            }
            if (browse != null) {
                long startIndex = browse.getNumberReturned();
                long countIndex = browse.getTotalMatches();
                long folderId = browse.getUpdateID();
                String didl = browse.getResult();
                audioList = new AudioList();
                audioList.startIndex = startIndex;
                audioList.count = countIndex;
                audioList.folderId = folderId;
                if (didl != null) {
                    parser = parserPool.acquireItem();
                    if (null != parser) {
                        org.a.a.b.b.b_2 didlLite = null;
                        try {
                            didlLite = parser.a(didl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            parserPool.releaseItem(parser);
                        }
                        if (null != didlLite) {
                            List<org.a.a.b.b.b.e> containers = didlLite.b();
                            if (null != containers && containers.size() > 0) {
                                audioList.audios = new ArrayList<Audio>();
                                for (org.a.a.b.b.b.e c : containers) {
                                    if (null != c) {
                                        Audio audio = new Audio();
                                        audio.id = c.a();
                                        audio.title = c.c();
                                        // Same composer join as in browseAudio2: ["A", "B"] gives
                                        // "A,B", and an empty array gives the localized "unknown".
                                        if (c instanceof org.a.a.b.b.b.g) {
                                            org.a.a.b.b.f[] composers = ((org.a.a.b.b.b.g) c).l();
                                            if (composers != null && composers.length > 0) {
                                                audio.composer = "";
                                                for (org.a.a.b.b.f composer : composers) {
                                                    audio.composer += (composer.a() + ",");
                                                }
                                                if (audio.composer.length() > 0) {
                                                    audio.composer = audio.composer.substring(0, audio.composer.length() - 1);
                                                }
                                            } else {
                                                audio.composer = service.getString(R.string.unknown);
                                            }
                                        }
                                        List<org.a.a.b.b.c.b> properties = c.i();
                                        if (properties != null && properties.size() > 0) {
                                            for (org.a.a.b.b.c.b property : properties) {
                                                String key = property.b();
                                                if ("albumArtURI".equals(key)) {
                                                    URI uri = (URI) property.a();
                                                    if (null != uri) {
                                                        audio.artists.add(uri.toString());
                                                    }
                                                } else if ("lyricsURI".equals(key)) {
                                                    URI uri = (URI) property.a();
                                                    if (null != uri) {
                                                        audio.genre = uri.toString();
                                                    }
                                                } else if ("album".equals(key)) {
                                                    audio.album = (String) property.a();
                                                }
                                            }
                                        }
                                        List<org.a.a.b.b.i> resources = c.g();
                                        if (resources != null && resources.size() > 0) {
                                            // Only index 0 is read, and any further resources are
                                            // ignored.
                                            org.a.a.b.b.i resource = resources.get(0);
                                            if (resource != null) {
                                                audio.url = resource.l();
                                            }
                                        }
                                        // Only the two storage roots "MS:USB" and "MS:EMMC" get a
                                        // sort order, 1001 and 1002. Any other parent leaves
                                        // sortOrder at its default.
                                        if ("MS:USB".equals(parentId)) {
                                            audio.sortOrder = 1001;
                                        } else if ("MS:EMMC".equals(parentId)) {
                                            audio.sortOrder = 1002;
                                        }
                                        audioList.audios.add(audio);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return audioList;
    }

    /**
     * Browses sub-folders under "A:/DIRS|" + parentId. It returns null when the browse cannot run
     * or fails, and folders stays null when no entry list was parsed.
     */
    public FolderList browseFolders(String parentId, int start, int count) {
        FolderList folderList = null;
        org.a.a.b.a.a_2 parser = null;
        if (connected && contentDirectoryProxy != null) {
            CpProxyUpnpOrgContentDirectory1.Browse browse = null;
            try {
                browse = contentDirectoryProxy.syncBrowse("A:/DIRS|" + parentId, "BrowseDirectChildren", "*", start, count, "");
            } catch (Exception e) {
                handleProxyError(contentDirectoryProxy, e);
            }
            if (null != browse) {
                long startIndex = browse.getNumberReturned();
                long countIndex = browse.getTotalMatches();
                long folderId = browse.getUpdateID();
                String didl = browse.getResult();
                folderList = new FolderList();
                folderList.startIndex = startIndex;
                folderList.count = countIndex;
                // The reply's update id is stored as parentFolderId.
                folderList.parentFolderId = folderId;
                if (null != didl) {
                    parser = parserPool.acquireItem();
                    if (null != parser) {
                        org.a.a.b.b.b_2 didlLite = null;
                        try {
                            didlLite = parser.a(didl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            parserPool.releaseItem(parser);
                        }
                        if (null != didlLite) {
                            List<org.a.a.b.b.a.b> containers =didlLite.a();
                            if (null != containers) {
                                folderList.folders = new ArrayList<Folder>();
                                for (org.a.a.b.b.a.b c : containers) {
                                    if (null != c) {
                                        Folder folder = new Folder();
                                        folder.id = c.a();
                                        folder.thumbnail = c.b();
                                        folder.title = c.c();
                                        // Same sort order rule as the other browse methods: 1001
                                        // for "MS:USB", 1002 for "MS:EMMC", otherwise unchanged.
                                        if ("MS:USB".equals(parentId)) {
                                            folder.sortOrder = 1001;
                                        } else if ("MS:EMMC".equals(parentId)) {
                                            folder.sortOrder = 1002;
                                        }
                                        List<org.a.a.b.b.c.b> properties = c.i();
                                        if (properties != null && properties.size() > 0) {
                                            for (org.a.a.b.b.c.b property : properties) {
                                                String key = property.b();
                                                if ("countTrack".equals(key)) {
                                                    // The first "countTrack" value becomes childCount,
                                                    // and the loop stops there. It is cast to Integer,
                                                    // so the property must carry that type.
                                                    folder.childCount = (Integer) property.a();
                                                    break;
                                                }
                                            }
                                        }
                                        folderList.folders.add(folder);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return folderList;
    }

    /**
     * Browses artists under "A:/ARTIST|" + parentId. It has the same null rules as browseFolders,
     * with artists left null when no entry list was parsed.
     */
    public ArtistList browseArtists(String parentId, int start, int count) {
        ArtistList artistList = null;
        org.a.a.b.a.a_2 parser = null;
        if (connected && contentDirectoryProxy != null) {
            CpProxyUpnpOrgContentDirectory1.Browse browse = null;
            try {
                browse = contentDirectoryProxy.syncBrowse("A:/ARTIST|" + parentId, "BrowseDirectChildren", "*", start, count, "");
            } catch (Exception e) {
                handleProxyError(contentDirectoryProxy, e);
            }
            if (null != browse) {
                long startIndex = browse.getNumberReturned();
                long countIndex = browse.getTotalMatches();
                long artistId = browse.getUpdateID();
                String didl = browse.getResult();
                artistList = new ArtistList();
                artistList.startIndex = startIndex;
                artistList.count = countIndex;
                artistList.artistId = artistId;
                if (null != didl) {
                    parser = parserPool.acquireItem();
                    if (null != parser) {
                        org.a.a.b.b.b_2 didlLite = null;
                        try {
                            didlLite = parser.a(didl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            parserPool.releaseItem(parser);
                        }
                        if (null != didlLite) {
                            List<org.a.a.b.b.a.b> containers = didlLite.a();
                            if (null != containers) {
                                artistList.artists = new ArrayList<Artist>();
                                for (org.a.a.b.b.a.b c : containers) {
                                    if (null != c) {
                                        Artist artist = new Artist();
                                        artist.id = c.a();
                                        artist.imageUrl = c.b();
                                        artist.title = c.c();
                                        List<org.a.a.b.b.c.b> properties = c.i();
                                        if (properties != null && properties.size() > 0) {
                                            for (org.a.a.b.b.c.b property : properties) {
                                                String key = property.b();
                                                // The first "countTrack" value becomes trackCount,
                                                // and any later duplicates are ignored.
                                                if ("countTrack".equals(key)) {
                                                    artist.trackCount = (Integer) property.a();
                                                    break;
                                                }
                                            }
                                        }
                                        if ("MS:USB".equals(parentId)) {
                                            artist.sortOrder = 1001;
                                        } else if ("MS:EMMC".equals(parentId)) {
                                            artist.sortOrder = 1002;
                                        }
                                        artistList.artists.add(artist);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return artistList;
    }
}
