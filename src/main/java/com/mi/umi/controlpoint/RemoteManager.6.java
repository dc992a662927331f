package com.mi.umi.controlpoint;

import com.mi.umi.controlpoint.data.AlbumOrRadio;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.Playlist;
import com.mi.umi.controlpoint.data.aidl.AddToPlaylist;
import com.mi.umi.controlpoint.data.aidl.AudioList;
import com.mi.umi.controlpoint.data.aidl.DidlXml;
import com.mi.umi.controlpoint.data.aidl.NewPlaylist;
import com.mi.umi.controlpoint.data.aidl.PlaylistList;
import com.mi.umi.controlpoint.data.aidl.SoundDevice;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.CpDeviceListUpnpDeviceType;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgContentDirectory1;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgContentDirectory1.Browse;
import org.solnonix.net.controlpoint.proxies.CpProxyXiaomiComPlaylist1;
import org.solnonix.net.controlpoint.proxies.CpProxyXiaomiComPlaylist1.AddURI;
import org.solnonix.net.controlpoint.proxies.CpProxyXiaomiComPlaylist1.Create;
import org.solnonix.net.controlpoint.proxies.CpProxyXiaomiComPlaylist1.Reorder;
import org.solnonix.net.controlpoint.proxies.CpProxyXiaomiComSystemProperties1;
import org.solnonix.net.core.ControlPointStack;

/**
 * Front end for the device's playlist and content directory services. Every call returns null, or
 * -1 for the move methods, when not connected or the needed proxy is null. It caches an update id
 * per playlist or folder id, and each write sends that id and stores the one the device returns.
 */
public class RemoteManager {

    private MiSoundService service = null;
    public boolean connected = false;
    private ControlPointStack controlPointStack = null;
    
    /**
     * Keyed by a string; each entry holds up to three CpDevice handles along with a name and a
     * SoundDevice.
     */
    private HashMap<String, DeviceRecord> deviceRecords = new HashMap<String, DeviceRecord>();
    private class DeviceRecord {
        public CpDevice primaryDevice = null;
        public CpDevice secondaryDevice = null;
        public CpDevice tertiaryDevice = null;
        public String deviceName = null;
        public SoundDevice soundDevice = null;
    }
    
    private CpDeviceListUpnpDeviceType deviceList = null;
    private CpProxyXiaomiComPlaylist1 playlistProxy = null;
    private CpProxyUpnpOrgContentDirectory1 contentDirectoryProxy = null;
    public CpProxyXiaomiComSystemProperties1 systemPropertiesProxy = null;
    
    private ParserPool parserPool = null;
    
    /**
     * 
     * @param playlistId 播放列表ID
     * @return 播放列表对象
     */
    public Playlist getPlaylistInfo(String playlistId) {
        Playlist output = null;
        if (!connected || contentDirectoryProxy == null)
            return null;
    
        Browse browse = null;
        try {
            // Asks for the metadata of the single object playlistId itself (start 0, count 1), not
            // its children.
            browse = contentDirectoryProxy.syncBrowse(playlistId, "BrowseMetadata", "*", 0, 1, "");
        } catch (Exception e) {
            handleProxyError(contentDirectoryProxy, e);
        }
        // browse stays null when the call threw, so a proxy error also ends in a null result.
        if (browse == null)
            return null;
    
        String result = browse.getResult();
        if (result == null)
            return null;
    
        org.a.a.b.a.a_2 upnpReader = parserPool.acquireItem();
        // An exhausted pool makes the whole lookup return null rather than block.
        if (upnpReader == null)
            return null;
    
        org.a.a.b.b.b_2 doc = null;
        try {
            doc = upnpReader.a(result);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The reader goes back to the pool in finally, so a parse exception cannot leak a
            // pooled reader.
            parserPool.releaseItem(upnpReader);
        }
    
        if (doc == null)
            return null;
    
        List<org.a.a.b.b.a.b> container = doc.a();
        if (container == null || container.size() <= 0)
            return null;
    
        // Only the first non-null container whose title is not "Attributes" is used; the break
        // ends the loop after it.
        for (org.a.a.b.b.a.b folder : container) {
            if (folder == null)
                continue;
    
            output = new Playlist();
            output.id = folder.a();
            output.title = folder.c();
            // Containers titled "Attributes" are skipped and never counted as playlists.
            if ("Attributes".equals(output.title))
                continue;
    
            List<org.a.a.b.b.c.b> attributes = folder.i();
            if (attributes != null && attributes.size() > 0) {
                for (org.a.a.b.b.c.b attribute : attributes) {
                    if ("albumArtURI".equals(attribute.b())) {
                        java.net.URI icon = (java.net.URI) attribute.a();
                        if (icon != null) {
                            output.albumArtUri = icon.toString();
                        }
                    } else if ("containerUpdateID".equals(attribute.b())) {
                        output.updateId = (Integer) attribute.a();
                    } else if ("countTrack".equals(attribute.b())) {
                        output.trackCount = (Integer) attribute.a();
                    } else if ("playlistType".equals(attribute.b())) {
                        output.playlistType = (String)attribute.a();
                    } else if ("cpType".equals(attribute.b())) {
                        output.cpType = (String)attribute.a();
                    } else if ("cpID".equals(attribute.b())) {
                        output.cpId = (String)attribute.a();
                    }
                }
            }
    
            // USB and AUX sources get a localized title from the service in place of the
            // device-supplied one.
            if ("usb".equals(output.playlistType)) {
                output.title = this.service.getString(R.string.usb_device);
            }
    
            if ("aux".equals(output.playlistType)) {
                output.title = this.service.getString(R.string.aux);
            }
    
            break;
        }
    
        return output;
    }

    /**
     * @param startIndex 起始位置
     * @param requestCount 要请求的数量
     * @return 播放列表数组
     */
    public PlaylistList browsePlaylists(int startIndex, int requestCount) {
        if (!connected || contentDirectoryProxy == null)
            return null;

        Browse browse = null;
        try {
            browse = contentDirectoryProxy.syncBrowse("PL:", "BrowseDirectChildren", "*", startIndex, requestCount, "");
        } catch (Exception e) {
            handleProxyError(contentDirectoryProxy, e);
        }
        if (browse == null)
            return null;

        long returnCount = browse.getNumberReturned();
        long totalCount = browse.getTotalMatches();
        long updateID = browse.getUpdateID();
        String result = browse.getResult();

        PlaylistList output = new PlaylistList();
        output.numberReturned = returnCount;
        output.totalMatches = totalCount;
        output.updateId = updateID;

        // An empty result still returns the counts, but the "PL:" update id is not stored on this
        // path.
        if (result == null || result.equals(""))
            return output;

        // If no reader is available or parsing fails, the counts are returned with playlists left
        // unset and the "PL:" update id is still stored.
        org.a.a.b.a.a_2 upnpReader = parserPool.acquireItem();
        if (upnpReader != null) {
            org.a.a.b.b.b_2 doc = null;
            try {
                doc = upnpReader.a(result);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                parserPool.releaseItem(upnpReader);
            }

            if (doc != null) {
                List<org.a.a.b.b.a.b> containers = doc.a();
                if (containers != null && containers.size() > 0) {
                    output.playlists = new ArrayList<Playlist>();

                    ArrayList<String> idList = new ArrayList<String>();
                    ArrayList<String> updateIdList = new ArrayList<String>();
                    for (org.a.a.b.b.a.b container : containers) {
                        if (container == null)
                            continue;
                        String name = container.c();
                        if ("Attributes".equals(name))
                            continue;

                        Playlist playlist = new Playlist();
                        playlist.title = name;
                        playlist.id = container.a();

                        List<org.a.a.b.b.c.b> attributes = container.i();
                        if (attributes != null && attributes.size() > 0) {
                            for (org.a.a.b.b.c.b attribute : attributes) {
                                if ("albumArtURI".equals(attribute.b())) {
                                    java.net.URI icon = (java.net.URI) attribute.a();
                                    if (icon != null) {
                                        playlist.albumArtUri = icon.toString();
                                    }
                                } else if ("containerUpdateID".equals(attribute.b())) {
                                    playlist.updateId = (Integer) attribute.a();
                                } else if ("countTrack".equals(attribute.b())) {
                                    playlist.trackCount = (Integer) attribute.a();
                                } else if ("playlistType".equals(attribute.b())) {
                                    playlist.playlistType = (String)attribute.a();
                                } else if ("cpType".equals(attribute.b())) {
                                    playlist.cpType = (String)attribute.a();
                                }
                                else if ("cpID".equals(attribute.b())) {
                                    playlist.cpId = (String)attribute.a();
                                }
                            }
                        }

                        if ("usb".equals(playlist.playlistType)) {
                            playlist.title = this.service.getString(R.string.usb_device);
                        }

                        if ("aux".equals(playlist.playlistType)) {
                            playlist.title = this.service.getString(R.string.aux);
                        }

                        output.playlists.add(playlist);
                        idList.add(playlist.id);
                        // The two lists stay index-aligned: entry i of updateIdList belongs to
                        // entry i of idList.
                        updateIdList.add(String.valueOf(playlist.updateId));
                    } // end for

                    storeIds(idList, updateIdList);
                }
            }
        }

        // The stored "PL:" update id is what later playlist calls use; it is refreshed on every
        // non-empty browse.
        putUpdateId("PL:", output.updateId);

        return output;
    }

    /**
     * @param playlistIds 播放列表id数组
     * @param updateIds updateId数组
     */
    public void storeIds(List<String> playlistIds, List<String> updateIds) {
        // Both lists must actually be ArrayList instances; any other List implementation throws
        // ClassCastException here.
        this.putUpdateIds((ArrayList<String>) playlistIds, (ArrayList<String>) updateIds);
    }

    /**
     * @param folderId 文件夹id
     * @param startIndex 起始位置
     * @param requestCount 要请求的数量
     * @return 音频列表对象
     */
    public AudioList browseAudio(String folderId, int startIndex, int requestCount) {
        // A null or empty folder id returns null before any connection check.
        if (folderId == null || folderId.equals(""))
            return null;

        if (!connected || contentDirectoryProxy == null)
            return null;

        Browse browse = null;
        try {
            browse = contentDirectoryProxy.syncBrowse(folderId, "BrowseDirectChildren", "*", startIndex, requestCount, "");
        } catch (Exception e) {
            handleProxyError(contentDirectoryProxy, e);
        }
        if (browse == null)
            return null;

        long returnCount = browse.getNumberReturned();
        long totalCount = browse.getTotalMatches();
        long updateID = browse.getUpdateID();
        String result = browse.getResult();

        AudioList output = new AudioList();
        output.numberReturned = returnCount;
        output.totalMatches = totalCount;
        output.updateId = updateID;

        if (result == null || result.equals(""))
            return output;

        org.a.a.b.a.a_2 upnpReader = parserPool.acquireItem();
        if (upnpReader != null) {
            org.a.a.b.b.b_2 doc = null;
            try {
                doc = upnpReader.a(result);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                parserPool.releaseItem(upnpReader);
            }

            if (doc != null) {
                List<org.a.a.b.b.b.e> items = doc.b();
                if (items != null && items.size() > 0) {
                    output.audios = new ArrayList<Audio>();

                    for (org.a.a.b.b.b.e item : items) {
                        if (item == null)
                            continue;

                        item.c();

                        Audio audio = new Audio();
                        audio.title = item.c();
                        audio.id = item.a();
                        // Composer is filled only for items that are instances of org.a.a.b.b.b.g.
                        // Their artist names are joined with commas, so ["A", "B"] gives "A,B",
                        // and a null or empty list gives the localized "unknown" string.
                        if (item instanceof org.a.a.b.b.b.g) {
                            org.a.a.b.b.f[] artistList = ((org.a.a.b.b.b.g)item).l();
                            if (artistList != null && artistList.length > 0) {
                                audio.composer = "";
                                for (org.a.a.b.b.f artist : artistList) {
                                    audio.composer += artist.a() + ",";
                                }
                                if (audio.composer.length() > 0) {
                                    audio.composer = audio.composer.substring(0, audio.composer.length()-1);
                                }
                            }
                            else {
                                audio.composer = this.service.getString(R.string.unknown);
                            }
                        }

                        List<org.a.a.b.b.c.b> attributes = item.i();
                        if (attributes != null && attributes.size() > 0) {
                            for (org.a.a.b.b.c.b attribute : attributes) {
                                String property = attribute.b();
                                if ("albumArtURI".equals(property)) {
                                    java.net.URI icon = (java.net.URI) attribute.a();
                                    if (icon != null) {
                                        audio.artists.add(icon.toString());
                                    }
                                } else if ("lyricsURI".equals(property)) {
                                    java.net.URI icon = (java.net.URI) attribute.a();
                                    if (icon != null) {
                                        audio.genre = icon.toString();
                                    }
                                } else if ("album".equals(property)) {
                                    audio.title3 = (String) attribute.a();
                                } else if ("status".equals(property)) {
                                    audio.enableState = (String)attribute.a();
                                }
                            }
                        }

                        List<org.a.a.b.b.i> resources = item.g();
                        if (resources != null && resources.size() > 0) {
                            String uri = null;
                            for (org.a.a.b.b.i resource : resources) {
                                if (resource == null)
                                    continue;
                                uri = resource.l();
                                // Only the first two query parameters are read, by position: the
                                // first value becomes cpId and the second becomes trackId,
                                // whatever their keys are. A query with more or fewer than two
                                // parameters leaves both unset, and a non-numeric first value
                                // leaves cpId unchanged.
                                if (uri != null && uri.startsWith("x-mi://cp/track?")) { // x-mi://cp/track?cp=1&id=2
                                    String[] fragments = uri.split("\\?");
                                    if (fragments != null && fragments.length == 2) {
                                        if (fragments[1] != null) {
                                            String[] params = fragments[1].split("&"); // cp=1&id=2
                                            if (params != null && params.length == 2) {
                                                if (params[0] != null) {
                                                    String[] keyValue = params[0].split("="); // cp=1
                                                    if (keyValue != null && keyValue.length == 2) {
                                                        if (keyValue[1] != null && !keyValue[1].equals("")) {
                                                            try {
                                                                audio.cpId = Integer.parseInt(keyValue[1]);
                                                            } catch (Exception e) {}
                                                        }
                                                    }
                                                }
                                                if (params[1] != null) {
                                                    String[] keyValue = params[1].split("="); // id=2
                                                    if (keyValue != null && keyValue.length == 2) {
                                                        if (keyValue[1] != null) {
                                                            audio.trackId = keyValue[1];
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (audio.url == null)
                                        audio.url = uri;
                                }
                                else {
                                    audio.url = uri;
                                }
                            }
                        }

                        output.audios.add(audio);
                    } // end for
                }
            }
        }

        // The folder's update id is stored even when no reader was available or parsing failed.
        putUpdateId(folderId, output.updateId);

        return output;
    }

    /**
     * @param playlistId 播放列表id
     * @param uri URI
     * @param metaData MetaData
     * @param index 位置
     * @return 返回AddToPlaylist对象
     */
    public AddToPlaylist addToPlaylist(String playlistId, String uri, String metaData, int index) {
        if (!connected || playlistProxy == null)
            return null;

        // The stored update id for this playlist is passed with the add. It is replaced by the id
        // the device returns, so calls for the same playlist must not overlap.
        long updateID = getUpdateId(playlistId);

        // A null uri is sent as an empty string.
        if (uri == null)
            uri = "";

        AddURI addURI = null;
        try {
            // without a known update id, "PL:-10" first gets a placeholder entry
            if (updateID == 0 && "PL:-10".equals(playlistId)) {
                // The placeholder add is sent at the requested index, and its returned update id
                // is the one the real add uses.
                addURI = playlistProxy.syncAddURI(0, playlistId, updateID, "unknown", "none", index);
                if (addURI != null) {
                    updateID = addURI.getNewUpdateID();
                }
            }
            // For "PL:-10", any URI without this exact prefix, including an empty one, is replaced
            // by the placeholder text before sending.
            if ("PL:-10".equals(playlistId) && !uri.startsWith("x-mi://cp/track?cp=1208&id=")) {
                uri = "Uri is not used";
            }
            addURI = playlistProxy.syncAddURI(0, playlistId, updateID, uri, metaData, index);
        } catch (Exception e) {
            handleProxyError(playlistProxy, e);
        }

        if (addURI == null)
            return null;

        AddToPlaylist output = new AddToPlaylist();
        output.numTracksAdded = addURI.getNumTracksAdded();
        output.newLength = addURI.getNewLength();
        output.newUpdateId = addURI.getNewUpdateID();

        putUpdateId(playlistId, output.newUpdateId);

        // an update id that advanced by one counts as one added track
        if ("PL:-10".equals(playlistId) && output.numTracksAdded == 0 && output.newUpdateId == updateID+1) {
            // Example: the stored update id is 7 and the response has newUpdateId 8 with
            // numTracksAdded 0, so the result reports 1 added track. When the placeholder call ran
            // first, the comparison is against the placeholder's returned id.
            output.numTracksAdded = 1;
        }

        return output;
    }

    /**
     * @param playlistId 播放列表id
     * @param audioList 要添加的音频列表对象
     * @param listener 事件监听者对象
     */
    public void addTracksInBackground(final String playlistId, final AudioList audioList, final AddTracksListener listener) {
        // Empty or missing input reports (0, 0) to the listener on the calling thread and starts
        // no thread.
        if (playlistId == null || audioList == null || audioList.audios == null || audioList.audios.size() <= 0) {
            if (listener != null) {
                // A listener exception is caught and printed so it cannot escape to the caller or
                // end the worker thread.
                try {
                    listener.onAddResult(0, 0);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Audio> audioList_ = audioList.audios;
                ArrayList<Audio> audios = new ArrayList<Audio>();

                long updateId = getUpdateId(playlistId);
                int totalCount = audioList.audios.size();
                int successCount = 0;
                int addCount = 0;
                String uri = null;
                String metaData = null;
                // tracks are sent in batches of up to 20
                while (audioList_.size() > 0) {
                    for (int a = 0; audioList_.size() > 0 && a < 20; a++) {
                        audios.add(audioList_.remove(0));
                    } // end for

                    // A track URI is sent only for a batch of exactly one track. Larger batches
                    // carry every track in metaData and send the fixed placeholder as the URI.
                    if (audios.size() == 1) {
                        Audio audio = audios.get(0);
                        uri = audio != null ? audio.getTrackUri() : "Uri is not used";
                        if (uri == null || uri.equals("")) {
                            uri = "Uri is not used";
                        }
                    }
                    else {
                        uri = "Uri is not used";
                    }

                    metaData = DidlXml.buildAudioListFlagged(null, audios, true);

                    // A disconnect or a missing proxy mid-run skips the send but still drains the
                    // batch, so those tracks end up counted as not added.
                    if (metaData != null && connected && playlistProxy != null) {
                        AddURI addURI = null;
                        try {
                            if (updateId == 0 && "PL:-10".equals(playlistId)) {
                                addURI = playlistProxy.syncAddURI(0, playlistId, updateId, "unknown", "none", -1);
                                if (addURI != null) {
                                    updateId = addURI.getNewUpdateID();
                                }
                            }
                            addURI = playlistProxy.syncAddURI(0, playlistId, updateId, uri, metaData, -1);
                        } catch (Exception e) {
                            handleProxyError(playlistProxy, e);
                        }

                        if (addURI != null) {
                            long addCount_ = addURI.getNumTracksAdded();
                            addCount += (int) addCount_;
                            // Each batch is sent with the update id returned by the previous one,
                            // so batches must stay sequential on this one thread.
                            updateId = addURI.getNewUpdateID();

                            putUpdateId(playlistId, updateId);
                        }
                    }

                    audios.clear();
                    try {
                        // successCount grows once per batch whatever the outcome, so only the
                        // pause after the first batch is 1000 ms and later pauses are 300 ms.
                        if (successCount == 0) {
                            Thread.sleep(1000);
                        }
                        else {
                            Thread.sleep(300);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    successCount ++;
                }

                if (listener != null) {
                    try {
                        // The second argument is the tracks not reported as added. Example: 45
                        // queued and the device reports 40 added gives onAddResult(40, 5).
                        listener.onAddResult(addCount, totalCount-addCount);
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }

            } // end run
        }).start();

    }

    /**
     * @param playlistName 播放列表名称
     * @param audioList 音频列表，初始化播放列表的信息，可以为null
     * @return NewPlaylist对象
     */
    public NewPlaylist createPlaylist(String playlistName, AudioList audioList) {
    	return createPlaylistWithSource(playlistName, null, audioList);
    }

    
    /**
     * @param playlistName 播放列表名称
     * @param radio 电台
     * @param audioList 音频列表，初始化播放列表的信息，可以为null
     * @return NewPlaylist对象
     */
    public NewPlaylist createPlaylistWithSource(String playlistName, AlbumOrRadio radio, final AudioList audioList) {
        if (!connected || playlistName == null) {
            return null;
        }

        NewPlaylist created = null;
        if (playlistProxy != null) {
            Create create = null;
            try {
            	String radioMetaData = "";
            	if (radio != null) {
            		radioMetaData = DidlXml.buildRadioItem(radio);
            		if (radioMetaData == null)
            			radioMetaData = "";
            	}
                // A null or missing radio is sent as empty metadata, never null.
                create = playlistProxy.syncCreate(0, playlistName, "", radioMetaData);
            } catch (Exception e) {
                handleProxyError(playlistProxy, e);
            }
            if (create != null) {
                long nrTracks = create.getNumTracksAdded();
                long newLength = create.getNewLength();
                String id = create.getAssignedObjectID();
                long updateId = create.getNewUpdateID();

                created = new NewPlaylist();
                created.numTracksAdded = nrTracks;
                created.newLength = newLength;
                created.assignedObjectId = id;
                created.newUpdateId = updateId;
            }
        }

        if (created != null) {
            putUpdateId(created.assignedObjectId, created.newUpdateId);

            // Tracks are added only when the device assigned an object id. The playlist is
            // returned at once while the tracks are still being added.
            if (created.assignedObjectId != null && audioList != null && audioList.audios != null && audioList.audios.size() > 0) {
                final NewPlaylist created_ = created;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The wait before the first batch and the wait after it are both 1000
                            // ms. Later batches pause 100 ms. No listener is told the outcome.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        ArrayList<Audio> audioList_ = audioList.audios;
                        ArrayList<Audio> audios = new ArrayList<Audio>();
                        // The first batch for a freshly created playlist is sent with update id 0,
                        // not the id stored from the create response; later batches use the id
                        // returned by the previous add.
                        long updateId = 0;
                        int successCount = 0;
                        String uri = null;
                        String metaData = null;
                        // tracks are sent in batches of up to 20
                        while (audioList_.size() > 0) {
                            // Like addTracksInBackground, this empties the caller's
                            // audioList.audios in batches of up to 20.
                            for (int a = 0; audioList_.size() > 0 && a < 20; a++) {
                                audios.add(audioList_.remove(0));
                            } // end for

                            uri = "Uri is not used";
                            if (audios.size() == 1) {
                                Audio audio = audios.get(0);
                                if (audio != null) {
                                    uri = audio.getTrackUri();
                                }
                                if (uri == null || uri.equals("")) {
                                    uri = "Uri is not used";
                                }
                            }

                            metaData = DidlXml.buildAudioListFlagged(null, audios, true);

                            if (metaData != null && connected && playlistProxy != null) {
                                AddURI addURI = null;
                                try {
                                    addURI = playlistProxy.syncAddURI(0, created_.assignedObjectId, updateId, uri, metaData, -1);
                                } catch (Exception e) {
                                    handleProxyError(playlistProxy, e);
                                }

                                if (addURI != null) {
                                    updateId = addURI.getNewUpdateID();

                                    putUpdateId(created_.assignedObjectId, updateId);
                                }
                            }

                            audios.clear();

                            try {
                                if (successCount == 0) {
                                    Thread.sleep(1000);
                                }
                                else {
                                    Thread.sleep(100);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            successCount ++;
                        }
                    }
                }).start();
            }
        }

        return created;
    }


    // just use proxies to call service

    /**
     * @param playlistId 播放列表ID
     * @param newIndex 要移动到的新的位置
     */
    public long moveItemToIndex(String playlistId, int newIndex) {
        // -1 signals no connection, no proxy, or a failed call; otherwise the device's new update
        // id is returned.
        if (!connected || playlistProxy == null) {
            return -1;
        }

        long updateId = getUpdateId(playlistId);

        long result = -1;
        Reorder reorder = null;
        try {
            // newIndex is sent as a decimal string in the same argument slot moveItemBefore uses
            // for a track id. The update id is stored only when the device returns a result.
            reorder = playlistProxy.syncReorder(0, playlistId, updateId, String.valueOf(newIndex), new String());

            if (reorder != null) {
                result = reorder.getNewUpdateID();
                putUpdateId(playlistId, result);
            }
        } catch (Exception e) {
            handleProxyError(playlistProxy, e);
        }

        return result;
    }

    /**
     * 
     * @param playlistId 播放列表ID
     * @param newIndexTrackId
     */
    public long moveItemBefore(String playlistId, String newIndexTrackId) {
        if (!connected || playlistProxy == null) {
            return -1;
        }

        long updateId = getUpdateId(playlistId);

        long result = -1;
        Reorder reorder = null;
        try {
            // The target argument is sent as an empty string.
            reorder = playlistProxy.syncReorder(0, playlistId, updateId, newIndexTrackId, new String());

            if (reorder != null) {
                result = reorder.getNewUpdateID();
                putUpdateId(playlistId, result);
            }
        } catch (Exception e) {
            handleProxyError(playlistProxy, e);
        }

        return result;
    }

    /**
     * @param playlistId 播放列表ID
     * @param moveID
     * @param targetID
     */
    public long moveItemRelative(String playlistId, String moveID, String targetID) {
        if (!connected || playlistProxy == null) {
            return -1;
        }

        long updateId = getUpdateId(playlistId);

        long result = -1;
        Reorder reorder = null;
        try {
            // Both ids are passed through unchanged; the result is the new update id, or -1 on
            // failure.
            reorder = playlistProxy.syncReorder(0, playlistId, updateId, moveID, targetID);

            if (reorder != null) {
                result = reorder.getNewUpdateID();
                putUpdateId(playlistId, result);
            }
        } catch (Exception e) {
            handleProxyError(playlistProxy, e);
        }

        return result;
    }

}
