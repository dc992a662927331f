/*
 * Queues playback and list-change notifications from any caller on one unbounded blocking queue,
 * and applies them in arrival order on a single worker thread. The notify methods only pack their
 * arguments into event objects, often reusing unrelated event fields as carriers. The worker
 * dispatches on the event type to handlers that update the cached playback fields, the channel
 * cache and the browsing and playing audio-list managers, then pushes results to the UI page
 * singletons. Callers share the playback fields under dataLock. Nothing queued is applied until
 * startWorker runs, and each load request reports its resulting offset through the OffsetListener
 * it carries.
 */
package com.mi.umi.controlpoint.cache;

import android.content.Context;
import android.util.Log;

import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.cache.event.AudioStatusEvent;
import com.mi.umi.controlpoint.cache.event.AuxStatusEvent;
import com.mi.umi.controlpoint.cache.event.ChannelChangedEvent;
import com.mi.umi.controlpoint.cache.event.ChannelListChangedEvent;
import com.mi.umi.controlpoint.cache.event.DeleteAudioEvent;
import com.mi.umi.controlpoint.cache.event.DeleteChannelEvent;
import com.mi.umi.controlpoint.cache.event.DeleteOrSortAudiosEvent;
import com.mi.umi.controlpoint.cache.event.DeleteOrSortChannelsEvent;
import com.mi.umi.controlpoint.cache.event.LastChangeEvent;
import com.mi.umi.controlpoint.cache.event.LoadBrowsingAudioListByOffsetEvent;
import com.mi.umi.controlpoint.cache.event.LoadBrowsingAudioListEndPageEvent;
import com.mi.umi.controlpoint.cache.event.LoadBrowsingAudioListNextPageEvent;
import com.mi.umi.controlpoint.cache.event.LoadBrowsingAudioListPrevPageEvent;
import com.mi.umi.controlpoint.cache.event.LoadChannelListByOffsetEvent;
import com.mi.umi.controlpoint.cache.event.LoadChannelListFromEndEvent;
import com.mi.umi.controlpoint.cache.event.MdnsConnectionEvent;
import com.mi.umi.controlpoint.cache.event.Notification;
import com.mi.umi.controlpoint.cache.event.QueueChangedEvent;
import com.mi.umi.controlpoint.cache.event.RenameChannelEvent;
import com.mi.umi.controlpoint.cache.event.ResetEvent;
import com.mi.umi.controlpoint.cache.event.TransportChangedEvent;
import com.mi.umi.controlpoint.cache.event.UsbConnectionEvent;
import com.mi.umi.controlpoint.cache.event.UsbStatusChangedEvent;
import com.mi.umi.controlpoint.cache.list.AudioListUpdater;
import com.mi.umi.controlpoint.cache.list.CacheInfo;
import com.mi.umi.controlpoint.cache.list.ListSnapshot;
import com.mi.umi.controlpoint.cache.list.PlaylistAudioList;
import com.mi.umi.controlpoint.cache.list.PlaylistCache;
import com.mi.umi.controlpoint.cache.list.PlaylistListResult;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.Playlist;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.addmusic.AddMusicPage;
import com.mi.umi.controlpoint.addmusic.BottomPlayerPage;
import com.mi.umi.controlpoint.addmusic.PlayerPage;
import com.mi.umi.controlpoint.about.AlarmRingSelector;
import com.mi.umi.controlpoint.artistmusic.MusicSourcePage;
import com.mi.umi.controlpoint.channellist.ChannelListPage;
import com.mi.umi.controlpoint.channellist.PlaylistMusicPage;
import com.mi.umi.controlpoint.channel.MoreFunctionPanel;
import com.mi.umi.controlpoint.channel.MusicListPage;
import com.mi.umi.controlpoint.dialog.DelayCloseMenu;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Keeps the last known playback status and three list caches current from queued notifications.
 * Most list-manager changes happen on the worker thread, but deleteChannel, deleteBrowsingAudio
 * and deletePlayingAudio set a position directly on the calling thread.
 */
public class MiSoundProxy {

    private static final String TAG = MiSoundProxy.class.getSimpleName();

    /**
     * Used to resolve string resources for container titles in handleTransportChanged,
     * handleLastChange and handleQueueChanged, and handed to the two audio-list managers.
     */
    private Context context = null;

    /**
     * Zero-length array used only as a monitor, so startWorker and stopWorker flip running and
     * start the thread one at a time.
     */
    private byte[] stateLock = new byte[0];
    /**
     * Written under stateLock but read by the worker loop without it, and only between
     * notifications. A worker blocked in take therefore stops only after something is queued,
     * which is why stopWorker also puts a notification.
     */
    private boolean running = false;
    /**
     * Replaced on every startWorker call, even when a worker is already running; only an instance
     * created while running was false is started.
     */
    private NotifyWorkerThread workerThread = null;

    /**
     * Built without a capacity argument, so its capacity is Integer.MAX_VALUE and put does not
     * wait for space. Its InterruptedException arises only if the calling thread is interrupted.
     * The order of puts is the order in which the worker handles events.
     */
    private LinkedBlockingQueue<Notification> notifyQueue = new LinkedBlockingQueue<Notification>();

    /**
     * When false, notifyChannelListChanged drops the change instead of queuing it. Resuming does
     * not replay what was dropped.
     */
    private boolean channelListUpdateEnabled = true;
    /**
     * When false, handleChannelChanged skips reloading the browsing list; the playing list is
     * still reloaded.
     */
    private boolean browsingListUpdateEnabled = true;

    /**
     * Monitor for the public playback fields below in resetProxy, getAudioStatus,
     * setOffsetAndCount, getPlayingState and handleLastChange. getAudioStatus copies them as one
     * consistent group.
     */
    private byte[] dataLock = new byte[0];

    /**
     * Transport name such as PLAYLIST, INTERNAL, AUX or BT. handleLastChange maps it to
     * containerId and a display title, and several handlers compare it literally.
     */
    public String transport = null;
    /**
     * Set by handleLastChange to "PL:" plus the id parsed from playlistUri, to a fixed "Q:" id for
     * queue-based transports, or left null for the rest.
     */
    public String containerId = null;
    /**
     * Kept only while transport is PLAYLIST; every applied last-change clears it first.
     */
    public String playlistUri = null;
    /**
     * Set from the found playlist's description for PLAYLIST sources and to null for the other
     * transports.
     */
    public String containerType = null;
    public int playingTotal = 0;
    /**
     * -1 means no current item. Filled from the mute field of LastChangeEvent, which carries the
     * index.
     */
    public int playingIndex = -1;
    /**
     * States are plain strings compared literally, such as "STOPPED" and "PLAYING". "UNKNOWN" is
     * the reset value, and notifyLastChange also uses it in place of STOPPED on a fresh playlist
     * switch.
     */
    public String playingState = "UNKNOWN";
    public String playingUri = null;
    public Audio playingAudio = null;
    /**
     * startIndex and count travel through LastChangeEvent.repeatMode and shuffleMode.
     * setOffsetAndCount can override them until the next last-change is applied.
     */
    public int startIndex = 0;
    public int count = 0;

    /**
     * Set true on USB "on" and false on USB "off" or when the polled scan status returns "0". The
     * worker writes it and isUsbScanning reads it from any thread.
     */
    public boolean usbScanning = false;

    /**
     * Channel (playlist) cache, created at field initialisation. The two audio-list managers are
     * built in the constructor because they take the context and this proxy.
     */
    private PlaylistCache channelManager = new PlaylistCache();
    /**
     * browsingManager holds the list loaded by browsing requests. playingManager holds the list
     * loaded by playing requests and refreshed by handleLastChange and handleQueueChanged.
     */
    private PlaylistAudioList browsingManager = null;
    private AudioListUpdater playingManager = null;

    /**
     * Both audio-list managers receive this proxy as well as the context. No notification is
     * handled until startWorker runs.
     */
    public MiSoundProxy(Context context) {
        this.context = context;
        this.browsingManager = new PlaylistAudioList(context, this);
        this.playingManager = new AudioListUpdater(context, this);
    }

    /**
     * Notifications queued before this call stay in the queue and are handled once the worker
     * starts.
     */
    public void startWorker() {
        workerThread = new NotifyWorkerThread();
        synchronized (stateLock) {
            if (!running) {
                running = true;
                workerThread.start();
            }
        }
    }

    /**
     * Discards pending notifications, then queues an UNKNOWN notification. A worker blocked in
     * take wakes, dispatches it with no effect, sees running false and ends. Does nothing when no
     * worker is running.
     */
    public void stopWorker() {
        synchronized (stateLock) {
            if (running) {
                running = false;
                notifyQueue.clear();
                Notification notification = new Notification();
                notification.type = Notification.NotifyType.NOTIFY_TYPE_UNKNOWN;
                try {
                    notifyQueue.put(notification);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isUsbScanning() {
        return usbScanning;
    }

    /**
     * Clears the playback fields under dataLock, drops every pending notification and queues a
     * single reset with scope 0. All three lists are then emptied right after whatever the worker
     * is handling now.
     */
    public void resetProxy(boolean hasMore) {
        Log.i(TAG, "MiSoundProxy========notifyResetProxy=========");
        synchronized (dataLock) {
            transport = null;
            containerId = null;
            playlistUri = null;
            playingTotal = 0;
            playingIndex = -1;
            playingState = "UNKNOWN";
            playingUri = null;
            playingAudio = null;
            startIndex = 0;
            count = 0;
        }

        notifyQueue.clear();

        ResetEvent notification = new ResetEvent();
        notification.type = Notification.NotifyType.NOTIFY_TYPE_RESET;
        // offset doubles as the reset scope read by handleReset. hasMore is only forwarded to the
        // channel list page.
        notification.offset = 0;
        notification.hasMore = hasMore;
        try {
            notifyQueue.put(notification);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scope 2 empties only the browsing list. Unlike resetProxy it keeps pending notifications, so
     * this reset runs after them.
     */
    public void notifyResetBrowsingAudioList() {
        Log.i(TAG, "MiSoundProxy========notifyResetBrowsingAudioList=========");
        ResetEvent notification = new ResetEvent();
        notification.type = Notification.NotifyType.NOTIFY_TYPE_RESET;
        notification.offset = 2;
        try {
            notifyQueue.put(notification);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The worker clears only the lists whose type and category pass the tests in
     * handleClearAllAudioList.
     */
    public void notifyClearAllAudioList() {
        Log.i(TAG, "MiSoundProxy========notifyClearAllAudioList=========");
        Notification notification = new Notification();
        notification.type = Notification.NotifyType.NOTIFY_TYPE_CLEAR_ALL_AUDIO_LIST;
        try {
            notifyQueue.put(notification);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every playback field under dataLock, so the caller sees one consistent state even
     * while the worker applies a last-change. playingAudio is the same object reference, not a
     * copy.
     */
    public CacheInfo getAudioStatus() {
        CacheInfo info = new CacheInfo();
        synchronized (dataLock) {
            info.transport = this.transport;
            info.containerId = this.containerId;
            info.playlistUri = this.playlistUri;
            info.containerType = this.containerType;
            info.playingTotal = this.playingTotal;
            info.playingIndex = this.playingIndex;
            info.playingState = this.playingState;
            info.playingUri = this.playingUri;
            info.playingAudio = this.playingAudio;
            info.startIndex = this.startIndex;
            info.count = this.count;
            return info;
        }
    }

    /**
     * Looks up a cached playlist by id on the caller's thread, outside the worker.
     */
    public Playlist getPlaylist(String id) {
        if (channelManager != null) {
            return channelManager.findPlaylist(id);
        }

        return null;
    }

    /**
     * Overrides startIndex and count until the next applied last-change replaces them.
     */
    public void setOffsetAndCount(int offset, int count) {
        synchronized (dataLock) {
            this.startIndex = offset;
            this.count = count;
        }
    }

    public String getPlayingState() {
        synchronized (dataLock) {
            return this.playingState;
        }
    }

    public PlaylistListResult getChannelManager() {
        return channelManager.snapshot();
    }

    /**
     * Affects only later notifyChannelListChanged calls; changes already queued are still applied.
     */
    public void pauseChannelListUpdate() {
        this.channelListUpdateEnabled = false;
    }

    public void resumeChannelListUpdate() {
        this.channelListUpdateEnabled = true;
    }

    /**
     * Falls back to a new empty snapshot when there is no browsing manager.
     */
    public ListSnapshot getBrowsingInfo() {
        if (browsingManager != null) {
            return browsingManager.snapshot();
        }
        return new ListSnapshot();
    }

    /**
     * Affects only the browsing reload in handleChannelChanged; other browsing updates still run.
     */
    public void pauseBrowsingListUpdate() {
        this.browsingListUpdateEnabled = false;
    }

    public void resumeBrowsingListUpdate() {
        this.browsingListUpdateEnabled = true;
    }

    public ListSnapshot getPlayingInfo() {
        if (playingManager != null) {
            return playingManager.snapshot();
        }
        return new ListSnapshot();
    }

    /**
     * State for isPlaylistStopChange, kept across notifyLastChange calls on the caller's thread
     * and not touched by resetProxy.
     */
    private String lastTransport = null;
    private String lastPlaylistUri = null;

    /**
     * Returns true at most once per new playlist uri within an unchanged transport, and only when
     * the state is STOPPED. If transport differs from the last one seen, or none was seen, both
     * values are recorded and false is returned. Otherwise, when the worker-set transport field is
     * PLAYLIST and the uri is new, the uri is recorded and the STOPPED test decides. Example:
     * after PLAYLIST with uri A, a call with PLAYLIST, B, STOPPED gives true, and repeating it
     * with B gives false.
     */
    private boolean isPlaylistStopChange(String transport, String playlistUri, int playingTotal, String playingState)
    {
        if (null != lastTransport && lastTransport.equals(transport)) {
            if ("PLAYLIST".equals(this.transport)) {
                if (lastPlaylistUri != null && lastPlaylistUri.equals(playlistUri))
                    return false;
                lastPlaylistUri = playlistUri;
                return "STOPPED".equals(playingState);
            }
        } else {
            lastTransport = transport;
            lastPlaylistUri = playlistUri;
        }

        return false;
    }

    /**
     * The worker acts only on AUX and BT, turning them into a synthetic last-change; other
     * transports queued here change nothing.
     */
    public void notifyTransportChanged(String transport) {
        Log.i(TAG, "MiSoundProxy========notifyTransportChanged=========newTransport=" + transport);

        TransportChangedEvent notification = new TransportChangedEvent();
        notification.type = Notification.NotifyType.NOTIFY_TYPE_TRANSPORT_CHANGED;
        notification.transportState = transport;
        try {
            notifyQueue.put(notification);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * updateId becomes the event version. handleChannelListChanged reloads only when it exceeds
     * the cached version or the cache version is negative.
     */
    public void notifyChannelListChanged(long updateId) {
        Log.i(TAG,
                "MiSoundProxy========notifyChannelListChanged=========updateId=" + updateId
                        + ",mEnableChannelListUpdate=" + channelListUpdateEnabled);
        if (channelListUpdateEnabled) {
            ChannelListChangedEvent notification = new ChannelListChangedEvent();
            notification.type = Notification.NotifyType.NOTIFY_TYPE_CHANNEL_LIST_CHANGED;
            notification.version = updateId;
            try {
                notifyQueue.put(notification);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG, "MiSoundProxy========notifyChannelListChanged=========updateId=" + updateId + ",===Locked");
        }
    }

    /**
     * The event fields are reused: channelId carries updateId as a version and channelName carries
     * the playlist id. With a null channel the worker ignores the event.
     */
    public void notifyChannelChanged(Playlist channel, long updateId) {
        if (channel != null) {
            Log.i(TAG, "MiSoundProxy========notifyChannelChanged=========channel.mIdSoundDevice=" + channel.id);
            Log.i(TAG, "MiSoundProxy========notifyChannelChanged=========channel.mName=" + channel.title);
            Log.i(TAG, "MiSoundProxy========notifyChannelChanged=========channel.mUpdateId=" + channel.dateAdded
                    + ",updateId=" + updateId);
        }
        Log.i(TAG, "MiSoundProxy========notifyChannelChanged=========mEnableBrowsingAudioListUpdate="
                + browsingListUpdateEnabled);

        ChannelChangedEvent notification = new ChannelChangedEvent();
        notification.type = Notification.NotifyType.NOTIFY_TYPE_CHANNEL_CHANGED;
        notification.channelId = updateId;
        if (channel != null) {
            notification.channelName = channel.id;
        }
        notification.channel = channel;
        try {
            notifyQueue.put(notification);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * queueId carries the numeric updateId, and audioId carries the queue id string, such as
     * "Q:0", which handleQueueChanged matches against the current transport.
     */
    public void notifyQueueChanged(String queueId, long updateId) {
        Log.i(TAG, "MiSoundProxy========notifyQueueChanged=========queueId=" + queueId + ",updateId=" + updateId);

        QueueChangedEvent notification = new QueueChangedEvent();
        notification.type = Notification.NotifyType.NOTIFY_TYPE_QUEUE_CHANGED;
        notification.queueId = updateId;
        notification.audioId = queueId;
        try {
            notifyQueue.put(notification);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only "on" and "off" produce toasts and scan changes. Any status still reloads the music
     * source page while the add-music page is shown.
     */
    public void notifyUsbStatusChanged(String usbStatus) {
        Log.i(TAG, "MiSoundProxy========notifyUsbStatusChanged=========status=" + usbStatus);

        UsbStatusChangedEvent notification = new UsbStatusChangedEvent();
        notification.type = Notification.NotifyType.NOTIFY_TYPE_USB_STATUS_CHANGED;
        notification.usbStatus = usbStatus;
        try {
            notifyQueue.put(notification);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void notifyAuxStatusChanged(String auxStatus) {
        Log.i(TAG, "MiSoundProxy========notifyAuxStatusChanged=========status=" + auxStatus);

        AuxStatusEvent notification = new AuxStatusEvent();
        notification.type = Notification.NotifyType.NOTIFY_TYPE_AUX_STATUS_CHANGED;
        notification.auxStatus = auxStatus;
        try {
            notifyQueue.put(notification);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * usbConnections is a comma-separated list that handleUsbConnection splits and passes to
     * updateEnabledByUrl.
     */
    public void notifyUsbConnectionChanged(String usbConnections) {
        Log.i(TAG, "MiSoundProxy========notifyUsbConnectionChanged=========usbConnections=" + usbConnections);

        UsbConnectionEvent notification = new UsbConnectionEvent();
        notification.type = Notification.NotifyType.NOTIFY_TYPE_USB_CONNECTION;
        notification.usbPath = usbConnections;
        try {
            notifyQueue.put(notification);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects comma-separated "name:on" or "name:off" entries, which handleMdnsConnection parses.
     */
    public void notifyMdnsConnectionChanged(String mdnsConnections) {
        Log.i(TAG, "MiSoundProxy========notifyMdnsConnectionChanged=========mdnsConnections=" + mdnsConnections);

        MdnsConnectionEvent notification = new MdnsConnectionEvent();
        notification.type = Notification.NotifyType.NOTIFY_TYPE_MDNS_CONNECTION;
        notification.deviceName = mdnsConnections;
        try {
            notifyQueue.put(notification);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs isPlaylistStopChange on the caller's thread before queuing, so its state follows call
     * order rather than worker order.
     */
    public void notifyLastChange(String transport,
                                 String playlistUri,
                                 int playingTotal,
                                 int playingIndex,
                                 String playingState,
                                 String playingUri,
                                 Audio playingAudio,
                                 int startIndex,
                                 int count) {

        // Example: while the transport stays PLAYLIST, a new uri reported as STOPPED is queued as
        // UNKNOWN. A second STOPPED for the same uri passes unchanged.
        boolean stopped = isPlaylistStopChange(transport, playlistUri, playingIndex, playingState);
        if (stopped && "STOPPED".equals(playingState)) {
            playingState = "UNKNOWN";
        }

        Log.i(TAG, "MiSoundProxy========notifyLastChange=========transport=" + transport);
        Log.i(TAG, "MiSoundProxy========notifyLastChange=========playingPlaylistUri=" + playlistUri);
        Log.i(TAG, "MiSoundProxy========notifyLastChange=========playingState=" + playingState);
        Log.i(TAG, "MiSoundProxy========notifyLastChange=========playingAudio=" + playingAudio);
        if (playingAudio != null) {
            Log.i(TAG, "MiSoundProxy========notifyLastChange=========playingAudio.mName=" + playingAudio.title);
        }

        // LastChangeEvent fields serve as carriers: audioId for transport, title for playlistUri,
        // volume for total, mute for index, artist for state, album for uri, repeatMode for
        // startIndex and shuffleMode for count. handleLastChange and handleTransportChanged use
        // the same mapping, so both sides must change together.
        LastChangeEvent notification = new LastChangeEvent();
        notification.type = Notification.NotifyType.NOTIFY_TYPE_LAST_CHANGE;
        notification.audioId = transport;
        notification.title = playlistUri;
        notification.volume = playingTotal;
        notification.mute = playingIndex;
        notification.artist = playingState;
        notification.album = playingUri;
        notification.audio = playingAudio;
        notification.repeatMode = startIndex;
        notification.shuffleMode = count;
        try {
            notifyQueue.put(notification);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // Channel related Notify
    public void notifyLoadChannelListFromEnd(int offset, OffsetListener cache) {
        Log.i(TAG, "MiSoundProxy========notifyLoadChannelListFromEnd=========");

        // The worker passes offset to channelManager.ensureLoaded and reports the resulting offset
        // to cache even when nothing was loaded.
        LoadChannelListFromEndEvent notification = new LoadChannelListFromEndEvent();
        notification.type = Notification.NotifyType.NOTIFY_TYPE_LOAD_CHANNNEL_LIST_FROM_END;
        notification.cache = cache;
        notification.offset = offset;
        try {
            notifyQueue.put(notification);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * hasMore is forwarded to the channel page after the load from offset.
     */
    public void notifyLoadChannelListByOffset(int offset, boolean hasMore, OffsetListener cache) {
        Log.i(TAG, "MiSoundProxy========notifyLoadChannelListByOffset=========offset=" + offset);

        LoadChannelListByOffsetEvent notification = new LoadChannelListByOffsetEvent();
        notification.type = Notification.NotifyType.NOTIFY_TYPE_LOAD_CHANNNEL_LIST_BY_OFFSET;
        notification.cache = cache;
        notification.hasMore = hasMore;
        notification.offset = offset;
        try {
            notifyQueue.put(notification);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The base Notification class is enough because only the listener is needed;
     * channelManager.loadPrevious picks the page.
     */
    public void notifyLoadChannelListPrevPage(OffsetListener cache) {
        Log.i(TAG, "MiSoundProxy========notifyLoadChannelListPrevPage=========");

        Notification notification = new Notification();
        notification.type = Notification.NotifyType.NOTIFY_TYPE_LOAD_CHANNNEL_LIST_PREV_PAGE;
        notification.cache = cache;
        try {
            notifyQueue.put(notification);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void notifyLoadChannelListNextPage(OffsetListener cache) {
        Log.i(TAG, "MiSoundProxy========notifyLoadChannelListNextPage=========");

        Notification notification = new Notification();
        notification.type = Notification.NotifyType.NOTIFY_TYPE_LOAD_CHANNNEL_LIST_NEXT_PAGE;
        notification.cache = cache;
        try {
            notifyQueue.put(notification);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the caller's thread and only records the position. The next newer channel-list
     * change starts reloading one entry before it (see handleChannelListChanged).
     */
    public void deleteChannel(int position) {
        channelManager.setPosition(position);
    }

    /**
     * On the worker, channel and position go to channelManager.deletePlaylist in queue order.
     */
    public void notifyDeleteChannel(Playlist channel, long position) {
        DeleteChannelEvent notification = new DeleteChannelEvent();
        notification.type = Notification.NotifyType.NOTIFY_TYPE_DELETE_ONE_CHANNEL;
        notification.channel = channel;
        notification.position = position;
        try {
            notifyQueue.put(notification);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * On the worker, channelManager.replaceAll receives the list and position.
     */
    public void notifyDeleteOrSortChannels(ArrayList<Playlist> channels, long position) {
        DeleteOrSortChannelsEvent notification = new DeleteOrSortChannelsEvent();
        notification.type = Notification.NotifyType.NOTIFY_TYPE_DELETE_OR_SORT_CHANNELS;
        notification.channels = channels;
        notification.position = position;
        try {
            notifyQueue.put(notification);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The worker renames the playlist in the cache, and in each audio list that shows it with an
     * older version.
     */
    public void notifyRenameChannel(Playlist channel) {
        RenameChannelEvent notification = new RenameChannelEvent();
        notification.type = Notification.NotifyType.NOTIFY_TYPE_RENAME_CHANNEL;
        notification.channel = channel;
        try {
            notifyQueue.put(notification);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // Audio list related Notify
    public void notifyLoadBrowsingAudioListEndPage(String containerId,
                                                   String cursor,
                                                   String token,
                                                   Playlist channel,
                                                   OffsetListener cache) {
        Log.i(TAG, "MiSoundProxy========notifyLoadBrowsingAudioListEndPage=========containerId=" + containerId);

        // cursor, token and channel are used only when the browsing list is stale and must be
        // re-pointed at containerId before its last page loads.
        LoadBrowsingAudioListEndPageEvent notification = new LoadBrowsingAudioListEndPageEvent();
        notification.type = Notification.NotifyType.NOTIFY_TYPE_LOAD_BROWSING_AUDIO_LIST_END_PAGE;
        notification.cache = cache;
        notification.channelId = containerId;
        notification.cursor = cursor;
        notification.token = token;
        notification.channel = channel;
        try {
            notifyQueue.put(notification);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void notifyLoadBrowsingAudioListByOffset(String containerId,
                                                    String audioId,
                                                    String transport,
                                                    Playlist channel,
                                                    int offset,
                                                    boolean hasMore,
                                                    OffsetListener cache) {
        Log.i(TAG, "MiSoundProxy========notifyLoadBrowsingAudioListByOffset========="
                + "containerId=" + containerId + ",offset=" + offset);

        // transport rides in title. Together with audioId it fills the two update arguments that
        // the page requests fill with cursor and token.
        LoadBrowsingAudioListByOffsetEvent notification = new LoadBrowsingAudioListByOffsetEvent();
        notification.type = Notification.NotifyType.NOTIFY_TYPE_LOAD_BROWSING_AUDIO_LIST_BY_OFFSET;
        notification.cache = cache;
        notification.hasMore = hasMore;
        notification.offset = offset;
        notification.channelId = containerId;
        notification.audioId = audioId;
        notification.title = transport;
        notification.channel = channel;
        try {
            notifyQueue.put(notification);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void notifyLoadBrowsingAudioListPrevPage(String containerId,
                                                    String cursor,
                                                    String token,
                                                    Playlist channel,
                                                    OffsetListener cache) {
        Log.i(TAG, "MiSoundProxy========notifyLoadBrowsingAudioListPrevPage=========");

        // Same carrier layout as the end-page request; the worker asks browsingManager for the
        // previous page offset.
        LoadBrowsingAudioListPrevPageEvent notification = new LoadBrowsingAudioListPrevPageEvent();
        notification.type = Notification.NotifyType.NOTIFY_TYPE_LOAD_BROWSING_AUDIO_LIST_PREV_PAGE;
        notification.cache = cache;
        notification.channelId = containerId;
        notification.cursor = cursor;
        notification.token = token;
        notification.channel = channel;
        try {
            notifyQueue.put(notification);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void notifyLoadBrowsingAudioListNextPage(String containerId,
                                                    String cursor,
                                                    String token,
                                                    Playlist channel,
                                                    OffsetListener cache) {
        Log.i(TAG, "MiSoundProxy========notifyLoadBrowsingAudioListNextPage=========");

        // Same carrier layout as the end-page request; the worker asks browsingManager for the
        // next page offset.
        LoadBrowsingAudioListNextPageEvent notification = new LoadBrowsingAudioListNextPageEvent();
        notification.type = Notification.NotifyType.NOTIFY_TYPE_LOAD_BROWSING_AUDIO_LIST_NEXT_PAGE;
        notification.cache = cache;
        notification.channelId = containerId;
        notification.cursor = cursor;
        notification.token = token;
        notification.channel = channel;
        try {
            notifyQueue.put(notification);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the index on the caller's thread. handleChannelChanged later reloads the browsing
     * list at this index, using 0 when it is negative.
     */
    public void deleteBrowsingAudio(int pos) {
        browsingManager.setPendingIndex(pos);
    }

    /**
     * audioId carries transport and audioTitle carries containerId; both audio lists receive the
     * status.
     */
    public void notifyAudioStatusChanged(String transport, String containerId, String status) {
        AudioStatusEvent notification = new AudioStatusEvent();
        notification.type = Notification.NotifyType.NOTIFY_TYPE_AUDIO_STATUS_CHANGED;
        notification.audioId = transport;
        notification.audioTitle = containerId;
        notification.status = status;
        try {
            notifyQueue.put(notification);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * audioId carries containerId for browsingManager.removeAudio; only the browsing list is
     * changed.
     */
    public void notifyDeleteAudio(String containerId, Audio audio, long position) {
        DeleteAudioEvent notification = new DeleteAudioEvent();
        notification.type = Notification.NotifyType.NOTIFY_TYPE_DELETE_ONE_AUDIO;
        notification.audio = audio;
        notification.audioId = containerId;
        notification.position = position;

        try {
            notifyQueue.put(notification);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the browsing list is updated from this event.
     */
    public void notifyDeleteOrSortAudios(String containerId, ArrayList<Audio> audios, long position) {
        DeleteOrSortAudiosEvent notification = new DeleteOrSortAudiosEvent();
        notification.type = Notification.NotifyType.NOTIFY_TYPE_DELETE_OR_SORT_AUDIOS;
        notification.channelId = containerId;
        notification.audios = audios;
        notification.position = position;

        try {
            notifyQueue.put(notification);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void notifyLoadPlayingAudioListByOffset(String containerId,
                                                   String audioId,
                                                   String transport,
                                                   int offset,
                                                   boolean hasMore,
                                                   OffsetListener cache) {
        Log.i(TAG, "MiSoundProxy========notifyLoadPlayingAudioListByOffset=========offset=" + offset);
        // Reuses the browsing by-offset event class under the playing type, without setting its
        // channel field. The worker keys the list on the current transport.
        LoadBrowsingAudioListByOffsetEvent notification = new LoadBrowsingAudioListByOffsetEvent();
        notification.type = Notification.NotifyType.NOTIFY_TYPE_LOAD_PLAYING_AUDIO_LIST_BY_OFFSET;
        notification.cache = cache;
        notification.channelId = containerId;
        notification.audioId = audioId;
        notification.title = transport;
        notification.hasMore = hasMore;
        notification.offset = offset;
        try {
            notifyQueue.put(notification);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void notifyLoadPlayingAudioListPrevPage(String containerId,
                                                   String cursor,
                                                   String token,
                                                   OffsetListener cache) {
        Log.i(TAG, "MiSoundProxy========notifyLoadPlayingAudioListPrevPage=========");
        // Reuses the browsing prev-page event class under the playing type; token is set but the
        // playing reload passes null in its place.
        LoadBrowsingAudioListPrevPageEvent notification = new LoadBrowsingAudioListPrevPageEvent();
        notification.type = Notification.NotifyType.NOTIFY_TYPE_LOAD_PLAYING_AUDIO_LIST_PREV_PAGE;
        notification.cache = cache;
        notification.channelId = containerId;
        notification.cursor = cursor;
        notification.token = token;
        try {
            notifyQueue.put(notification);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void notifyLoadPlayingAudioListNextPage(String containerId,
                                                   String cursor,
                                                   String token,
                                                   OffsetListener cache) {
        Log.i(TAG, "MiSoundProxy========notifyLoadPlayingAudioListNextPage=========");
        LoadBrowsingAudioListNextPageEvent notification = new LoadBrowsingAudioListNextPageEvent();
        notification.type = Notification.NotifyType.NOTIFY_TYPE_LOAD_PLAYING_AUDIO_LIST_NEXT_PAGE;
        notification.cache = cache;
        notification.channelId = containerId;
        notification.cursor = cursor;
        notification.token = token;
        try {
            notifyQueue.put(notification);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as deleteBrowsingAudio, applied to the playing list.
     */
    public void deletePlayingAudio(int pos) {
        playingManager.setPendingIndex(pos);
    }

    /**
     * Starts or continues a polling chain. handleUsbStatusChanged skips this call when a query is
     * already pending, so repeated "on" events share one chain.
     */
    public void notifyGetUsbScanStatus() {
        Log.i(TAG, "MiSoundProxy========notifyGetUsbScanStatus=========");
        Notification notification = new Notification();
        notification.type = Notification.NotifyType.NOTIFY_TYPE_GET_USB_SCAN_STATUS;
        try {
            notifyQueue.put(notification);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only AUX and BT build a last-change here: no playlist uri, zero total and index, state
     * PLAYING, the current playingUri, a placeholder Audio titled from resources with an unknown
     * composer, and zero start and count. handleLastChange is called directly, so the change
     * applies before anything still queued.
     */
    private void handleTransportChanged(TransportChangedEvent notification) {
        Log.i(TAG, "handleTransportChangedNotify=======notify2.mTransport:" + notification.transportState);
        LastChangeEvent notify = new LastChangeEvent();
        notify.type = Notification.NotifyType.NOTIFY_TYPE_LAST_CHANGE;
        notify.audioId = notification.transportState;
        if ("AUX".equals(notify.audioId)
                || "BT".equals(notify.audioId)) {
            notify.title = null;
            notify.volume = 0;
            notify.mute = 0;
            notify.artist = "PLAYING";
            notify.album = this.playingUri;
            notify.audio = new Audio();
            if ("AUX".equals(notify.audioId)) {
                notify.audio.title = context.getString(R.string.aux_signal);
            } else if ("BT".equals(notify.audioId)) {
                notify.audio.title = context.getString(R.string.bluetooth);
            }
            notify.audio.composer = context.getString(R.string.unknown);
            notify.repeatMode = 0;
            notify.shuffleMode = 0;
            handleLastChange(notify);
        }
    }

    /**
     * Rebuilds the playback fields from one last-change under dataLock, deriving containerId and a
     * display title from the transport. Outside the lock it pushes the result to the player, list
     * and panel pages and refreshes the playing list. containerId and playlistUri are cleared
     * first, so any transport without a branch that sets them leaves them null.
     */
    private void handleLastChange(LastChangeEvent notification) {
        String title = null;
        Playlist channel = null;
        long version = -1L;
        String creator = null;
        synchronized (this.dataLock) {
            this.transport = notification.audioId;
            this.containerId = null;
            this.playlistUri = null;

            // A null playlist uri leaves both containerId and title null.
            if ("PLAYLIST".equals(this.transport)) {
                this.playlistUri = notification.title;
                if (notification.title != null) {
                    if (notification.title.startsWith("x-mi://sys/playlist?id=")) {
                        // tempId holds null because containerId was cleared above, so the lookup
                        // below runs whenever an id was parsed.
                        String tempId = this.containerId;
                        String[] values = notification.title.split("=");
                        if (values != null && values.length >= 2) {
                            this.containerId = "PL:" + values[1];
                        }
                        if (this.containerId != null && !this.containerId.equals(tempId)) {
                            // The cache is tried first, and MiSoundManager.onTrackChanged is asked
                            // only on a miss. When no playlist is found, a generic title is used
                            // and version stays -1.
                            channel = channelManager.findPlaylist(this.containerId);
                            if (channel == null) {
                                channel = MiSoundManager.getInstance().onTrackChanged(this.containerId);
                            }
                            if (channel != null) {
                                title = channel.title;
                                this.containerType = channel.description;
                                creator = channel.creator;
                                version = channel.dateAdded;
                            } else {
                                title = context.getString(R.string.music_list);
                            }
                        }
                    }
                    else if ("x-mi://sys/cache?type=cached".equals(notification.title)) {
                        // The cached-music uri and any other non-playlist uri both map to "Q:4";
                        // only the title differs.
                        this.containerId = "Q:4";
                        title = context.getString(R.string.downloaded_music_list);
                        this.containerType = null;
                    } else {
                        // Fallback for playlist uris without the playlist prefix and other than
                        // the cached one.
                        this.containerId = "Q:4";
                        title = context.getString(R.string.music_list);
                        this.containerType = null;
                    }
                }
            } else if ("INTERNAL".equals(this.transport)) {
                // Queue-based transports get a fixed "Q:" id and a resource title; containerType
                // is cleared for each of them.
                this.containerId = "Q:0";
                title = context.getString(R.string.internal);
                this.containerType = null;
            } else if ("AVT".equals(this.transport)) {
                this.containerId = "Q:1";
                title = context.getString(R.string.dlna_music_list);
                this.containerType = null;
            } else if ("RADIO".equals(this.transport)) {
                this.containerId = "Q:2";
                title = context.getString(R.string.radio);
                this.containerType = null;
            } else if ("ONETIME".equals(this.transport)) {
                this.containerId = "Q:5";
                title = context.getString(R.string.one_time);
                this.containerType = null;
            } else if ("QPLAY".equals(this.transport)) {
                this.containerId = "Q:7";
                title = context.getString(R.string.q_play);
                this.containerType = null;
            } else if ("VOICE".equals(this.transport)) {
                this.containerId = "Q:8";
                title = context.getString(R.string.voice_search_music_list);
                this.containerType = null;
            } else if ("AUX".equals(this.transport)) {
                // AUX, MI-MUSIC, BT, AIR, SHORTTIME, ALARM and CUSTOM get only a title, and
                // containerId stays null.
                title = context.getString(R.string.aux_signal);
                this.containerType = null;
            } else if ("MI-MUSIC".equals(this.transport)) {
                title = context.getString(R.string.mi_music);
                this.containerType = null;
            } else if ("BT".equals(this.transport)) {
                title = context.getString(R.string.bluetooth);
                this.containerType = null;
            } else if ("AIR".equals(this.transport)) {
                title = context.getString(R.string.air_play);
                this.containerType = null;
            } else if ("SHORTTIME".equals(this.transport)) {
                title = context.getString(R.string.short_time);
                this.containerType = null;
            } else if ("ALARM".equals(this.transport)) {
                title = context.getString(R.string.alarm);
                this.containerType = null;
            } else if ("CUSTOM".equals(this.transport)) {
                title = context.getString(R.string.custom);
                this.containerType = null;
            } else {
                // Unrecognised or null transports fall back to the unknown title.
                title = context.getString(R.string.unknown);
                this.containerType = null;
            }

            // Unpacks the carrier fields in the same mapping notifyLastChange uses.
            this.playingTotal = notification.volume;
            this.playingIndex = notification.mute;
            this.playingState = notification.artist;
            this.playingUri = notification.album;
            this.playingAudio = notification.audio;
            // A missing audio becomes an empty Audio with blank title and composer, so the pages
            // below get a non-null item.
            if (null == this.playingAudio) {
                this.playingAudio = new Audio();
                this.playingAudio.title = "";
                this.playingAudio.composer = "";
            }
            this.startIndex = notification.repeatMode;
            this.count = notification.shuffleMode;
        }

        //底部播放条
        BottomPlayerPage.initViews().updatePlayback(
                this.playingAudio, this.transport, this.containerType, this.playingState, this.startIndex, this.count
        );

        //频道列表页
        ChannelListPage.initViews().updatePlayingInfo(this.transport, this.containerId, this.playingState, false);

        //改播放列表内更新
        PlaylistMusicPage.initViews().onPlayStateChanged(
                this.containerId, this.playingState, this.playingIndex,
                this.startIndex, this.count, browsingManager.getOffset(), false
        );

        //仅更新播放界面UI
        PlayerPage.initViews().updateAll(
                this.transport, this.playingState, this.playingUri,
                this.startIndex, this.count, this.playingAudio, this.containerId, title,
                this.containerType, this.playingTotal, this.playingIndex
        );

        //仅更新播放界面的多功能按钮弹窗内容
        MoreFunctionPanel.initViews().open(
                this.transport, this.containerId, this.containerType, this.playingAudio
        );

        //仅更新列表播放页
        MusicListPage.initViews().setProgressInfo(
                this.transport, this.playingState, this.containerId,
                title, this.containerType, this.count, this.startIndex
        );

        //缓存曲单列表
        playingManager.refresh(this.transport, this.containerId, title, this.containerType, creator, channel, version);
    }

    /**
     * Reloads the channel list only for a newer version, or when the cache version is negative.
     * Loading runs synchronously on this worker, with a loading indicator posted to the UI thread
     * before and after it, shown only while the channel page is visible. Older versions are only
     * logged, though the worker loop still pushes the cached list to the page afterwards.
     */
    private void handleChannelListChanged(ChannelListChangedEvent notification) {
        if (notification.version > channelManager.getVersion() || channelManager.getVersion() < 0L) {
            channelManager.clear();
            // Pushes the emptied list to the page before the load starts.
            ChannelListPage.initViews().updateChannels(
                    channelManager.getTotalCount(), channelManager.getPlaylists(),
                    this.transport, this.containerId, this.playingState, false
            );

            // post runs on the page's UI thread, and isShown is checked there when it runs.
            ChannelListPage.initViews().post(new Runnable() {
                @Override
                public void run() {
                    if (ChannelListPage.initViews().isShown()) {
                        MainPage.initViews().showLoading();
                    }
                }
            });

            // The start index comes from the position recorded by deleteChannel: one before it,
            // three further back when fewer than four playlists are held, and never below 0.
            // Examples: position 10 with four or more playlists gives 9 and with fewer gives 6;
            // position 2 with fewer gives 0.
            int position = channelManager.getPosition();
            int pos = position - 1;
            if (channelManager.getPlaylists().size() < 4) {
                pos -= 3;
            }
            if (pos < 0) {
                pos = 0;
            }
            // Synchronous load on the worker; its returned offset is not used here.
            channelManager.loadFrom(pos);

            ChannelListPage.initViews().post(new Runnable() {
                @Override
                public void run() {
                    if (ChannelListPage.initViews().isShown()) {
                        MainPage.initViews().hideLoading();
                    }
                }
            });
        } else {
            Log.i(TAG, "MiSoundProxy====handleChannelListChangedNotify==========频道列表已经被其他操作更新!");
        }
    }

    /**
     * Ignores events without a channel or channel id. After updating the cached playlist, it
     * reloads each audio list showing that playlist only when the event version (channelId) is
     * newer than the list's version. Example: a list at version 5 reloads for 6 and ignores 5.
     */
    private void handleChannelChanged(ChannelChangedEvent notification) {
        if (notification.channel != null && notification.channel.id != null) {
            boolean updated = channelManager.updatePlaylistFields(notification.channel);
            if (updated) {
                ChannelListPage.initViews().refreshListView();
            }

            // The pause flag gates only this browsing reload, not the playing one below.
            if (browsingListUpdateEnabled) {
                if (browsingManager != null && browsingManager.matches("PLAYLIST", notification.channelName)) {
                    if (notification.channelId > browsingManager.getVersion()) {
                        //频道，频道名称相同，版本号有更新
                        PlaylistMusicPage.initViews().updatePlaylist(notification.channel);
                        // Empties the window, then reloads at the index left by
                        // deleteBrowsingAudio, or at 0 when it is negative.
                        browsingManager.clearWindow();
                        browsingManager.setSourceName(notification.channel.title);
                        int offset = browsingManager.getPendingIndex();
                        if (offset < 0) {
                            offset = 0;
                        }
                        // The return value is unused; the page reads the loaded audios, offset and
                        // total afterwards.
                        browsingManager.getLoadedCountAt(offset);
                        PlaylistMusicPage.initViews().applyPlaylistState(
                                notification.channelName,
                                browsingManager.getAudios(),
                                this.containerId,
                                this.playingState,
                                this.playingIndex,
                                this.startIndex,
                                this.count,
                                browsingManager.getOffset(),
                                browsingManager.getTotalCount(),
                                false
                        );
                    }
                }
            }

            // Same version check for the playing list, independent of the browsing pause flag.
            if (playingManager.matches("PLAYLIST", notification.channelName)) {
                if (notification.channelId > playingManager.getVersion()) {
                    //频道，频道名称相同，版本号有更新
                    playingManager.clearWindow();
                    playingManager.setSourceName(notification.channel.title);

                    int offset = playingManager.getPendingIndex();
                    if (offset < 0) {
                        offset = 0;
                    }
                    playingManager.getLoadedCountAt(offset);

                    // An empty list is shown from offset 0, otherwise from the manager's offset.
                    if (playingManager.getAudios().size() == 0) {
                        MusicListPage.initViews().show(
                                this.transport,
                                this.playingState,
                                notification.channelName,
                                playingManager.getSourceName(),
                                notification.channel.description,
                                playingManager.getAudios(),
                                this.playingIndex,
                                playingManager.getTotalCount(),
                                0,
                                this.count,
                                this.startIndex,
                                false
                        );
                    } else {
                        MusicListPage.initViews().show(
                                this.transport,
                                this.playingState,
                                notification.channelName,
                                playingManager.getSourceName(),
                                notification.channel.description,
                                playingManager.getAudios(),
                                this.playingIndex,
                                playingManager.getTotalCount(),
                                playingManager.getOffset(),
                                this.count,
                                this.startIndex,
                                false
                        );
                    }
                }
            }
        }
    }

    /**
     * Refreshes the playing list only when the changed queue belongs to the current transport, but
     * ALARM accepts any queue id. The event's updateId becomes the list version. Example:
     * transport RADIO with queue "Q:2" refreshes, while RADIO with "Q:1" does nothing.
     */
    private void handleQueueChanged(QueueChangedEvent notification) {
        boolean needRefresh = false;
        String title = null;

        if ("INTERNAL".equals(this.transport)
                && "Q:0".equals(notification.audioId)) {
            title = context.getString(R.string.internal);
            needRefresh = true;
        } else if ("AVT".equals(this.transport)
                && "Q:1".equals(notification.audioId)) {
            title = context.getString(R.string.dlna_music_list);
            needRefresh = true;
        } else if ("RADIO".equals(this.transport)
                && "Q:2".equals(notification.audioId)) {
            title = context.getString(R.string.radio);
            needRefresh = true;
        } else if ("ONETIME".equals(this.transport)
                && "Q:5".equals(notification.audioId)) {
            title = context.getString(R.string.one_time);
            needRefresh = true;
        } else if ("ALARM".equals(this.transport)) {
            title = context.getString(R.string.alarm);
            needRefresh = true;
        } else if ("QPLAY".equals(this.transport)
                && "Q:7".equals(notification.audioId)) {
            title = context.getString(R.string.q_play);
            needRefresh = true;
        } else if ("VOICE".equals(this.transport)
                && "Q:8".equals(notification.audioId)) {
            title = context.getString(R.string.voice_search_music_list);
            needRefresh = true;
        } else if ("PLAYLIST".equals(this.transport)
                && "Q:4".equals(notification.audioId)) {
            // For PLAYLIST the title is set only for the cached uri; other playlist sources
            // refresh with a null title.
            if ("x-mi://sys/cache?type=cached".equals(this.playlistUri)) {
                title = context.getString(R.string.downloaded_music_list);
            }
            needRefresh = true;
        }

        if (needRefresh) {
            // containerType, creator and channel are passed as null, unlike the refresh in
            // handleLastChange.
            playingManager.refresh(this.transport, this.containerId, title, null, null, null, notification.queueId);
        }
    }

    /**
     * Only "on" and "off" change usbScanning and show a toast. The music source reload at the end
     * runs for any status while the add-music page is shown.
     */
    private void handleUsbStatusChanged(UsbStatusChangedEvent notification) {
        if ("off".equals(notification.usbStatus)) {
            usbScanning = false;
            MainPage.initViews().showToastRes(R.string.usb_device_removed, true);
        } else if ("on".equals(notification.usbStatus)) {
            usbScanning = true;
            MainPage.initViews().showToastRes(R.string.usb_device_insert, true);

            // Searches the pending queue for a scan status query so that repeated "on" events
            // start one polling chain. The queue's iterator is weakly consistent, so items added
            // during the walk may or may not be seen.
            Iterator<Notification> iter = notifyQueue.iterator();
            boolean queued = false;
            if (iter != null) {
                Notification item = null;
                while (iter.hasNext()) {
                    item = iter.next();
                    if (item != null && Notification.NotifyType.NOTIFY_TYPE_GET_USB_SCAN_STATUS == item.type) {
                        // a scan status query is already queued
                        queued = true;
                        break;
                    }
                }
            }
            if (!queued) {
                notifyGetUsbScanStatus();
            }
        }

        if (AddMusicPage.initViews().isShown()) {
            MusicSourcePage.initViews().reloadItems(notification.usbStatus);
        }
    }

    /**
     * Lists whose category is "usb" are emptied and their pages released. Other lists get
     * updateEnabledByUrl with the split paths and are redrawn when it reports a change. A null
     * path list does nothing.
     */
    private void handleUsbConnection(UsbConnectionEvent notification) {
        if (notification.usbPath != null) {
            // The alarm ring selector is released on every non-null connection change.
            AlarmRingSelector.initViews().release();

            // Example: "p1,p2" gives ["p1", "p2"], and an empty string gives a single empty entry.
            String[] temp = notification.usbPath.split(",");
            if (browsingManager != null) {
                if ("usb".equals(browsingManager.getCategory())) {
                    if (browsingManager != null) {
                        browsingManager.clearWindow();
                    }
                    PlaylistMusicPage.initViews().release();
                } else {
                    boolean updated = browsingManager.updateEnabledByUrl(temp);
                    if (updated) {
                        PlaylistMusicPage.initViews().applyPlaylistState(
                                browsingManager.getUri(),
                                browsingManager.getAudios(),
                                this.containerId,
                                this.playingState,
                                this.playingIndex,
                                this.startIndex,
                                this.count,
                                browsingManager.getOffset(),
                                browsingManager.getTotalCount(),
                                false
                        );

                    }
                }

                // The child switch runs later on the UI thread, and only when the music source
                // page is not shown and its release returns true.
                if (AddMusicPage.initViews().isShown()) {
                    AddMusicPage.initViews().post(new Runnable() {
                        @Override
                        public void run() {
                            if (!MusicSourcePage.initViews().isShown()) {
                                if (MusicSourcePage.initViews().release()) {
                                    AddMusicPage.initViews().switchChildAnimated("1", true, R.anim.push_left_in, R.anim.push_right_out);
                                }
                            }
                        }
                    });
                }
            }

            // For usb playing lists the delay-close menu, the list page and the player page are
            // also released. Other playing lists are redrawn from offset 0 when updated.
            if (playingManager != null) {
                if ("usb".equals(playingManager.getCategory())) {
                    if (playingManager != null) {
                        playingManager.clearWindow();
                    }

                    DelayCloseMenu.initViews().release();
                    MusicListPage.initViews().release();
                    PlayerPage.initViews().release();
                } else {
                    boolean updated = playingManager.updateEnabledByUrl(temp);
                    if (updated) {
                        MusicListPage.initViews().show(
                                this.transport,
                                this.playingState,
                                this.containerId,
                                playingManager.getSourceName(),
                                playingManager.getCategory(),
                                playingManager.getAudios(),
                                this.playingIndex,
                                playingManager.getTotalCount(),
                                0,
                                this.count,
                                this.startIndex,
                                false
                        );
                    }
                }
            }
        }
    }

    /**
     * Shows a toast only; statuses other than on and off are ignored.
     */
    private void handleAuxStatusChanged(AuxStatusEvent notification) {
        if ("off".equals(notification.auxStatus)) {
            MainPage.initViews().showToastRes(R.string.aux_device_removed, true);
        } else if ("on".equals(notification.auxStatus)) {
            MainPage.initViews().showToastRes(R.string.aux_device_insert, true);
        }
    }

    private void handleMdnsConnection(MdnsConnectionEvent notification) {
        String mdnsConnections = notification.deviceName;
        if (mdnsConnections != null) {
            String[] devices = mdnsConnections.split(",");
            if (devices != null && devices.length > 0) {
                String[] urls = new String[devices.length];
                boolean[] enables = new boolean[devices.length];

                String temp[] = null;
                int index = 0;
                for (String device : devices) {
                    if (device == null) continue;
                    temp = device.split(":");
                    // Entries that do not split into exactly two parts, such as "a:b:on", are
                    // skipped. A status other than on or off keeps false.
                    if (temp != null && temp.length == 2) {
                        if (temp[0] == null || temp[1] == null) continue;

                        urls[index] = "x-mi://mdns/" + temp[0];
                        if ("on".equals(temp[1])) {
                            enables[index] = true;
                        } else if ("off".equals(temp[1])) {
                            enables[index] = false;
                        }
                        index++;
                    }
                }

                if (browsingManager != null) {
                    boolean updated = browsingManager.setEnabledByPrefix(urls, enables);
                    if (updated) {
                        PlaylistMusicPage.initViews().applyPlaylistState(
                                browsingManager.getUri(),
                                browsingManager.getAudios(),
                                this.containerId,
                                this.playingState,
                                this.playingIndex,
                                this.startIndex,
                                this.count,
                                browsingManager.getOffset(),
                                browsingManager.getTotalCount(),
                                false
                        );
                    }
                }

                if (playingManager != null) {
                    boolean updated = playingManager.setEnabledByPrefix(urls, enables);
                    if (updated) {
                        MusicListPage.initViews().show(
                                this.transport,
                                this.playingState,
                                this.containerId,
                                playingManager.getSourceName(),
                                playingManager.getCategory(),
                                playingManager.getAudios(),
                                this.playingIndex,
                                playingManager.getTotalCount(),
                                0,
                                this.count,
                                this.startIndex,
                                false
                        );
                    }
                }
            }
        }
    }

    // 0 resets everything, 1 the channel list, 2 the browsing list, 3 the playing list
    private void handleReset(ResetEvent notification) {
        // Scope 0 or 1 empties the channel cache and forwards hasMore. Only scopes 0 and 2 are
        // queued by this class.
        if (notification.offset == 0
                || notification.offset == 1) {
            channelManager.clear();
            ChannelListPage.initViews().updateChannels(
                    channelManager.getTotalCount(), channelManager.getPlaylists(),
                    this.transport, this.containerId, this.playingState, false, notification.hasMore
            );
        }

        if (notification.offset == 0
                || notification.offset == 2) {
            // The browsing page is shown empty, with no uri or container and position -1.
            browsingManager.reset();
            PlaylistMusicPage.initViews().applyPlaylistState(
                    null,
                    browsingManager.getAudios(),
                    null,
                    this.playingState,
                    -1,
                    0,
                    0,
                    0,
                    browsingManager.getTotalCount(),
                    false
            );
        }

        if (notification.offset == 0
                || notification.offset == 3) {
            // The playing page is shown from offset 0 after the reset.
            playingManager.reset();
            MusicListPage.initViews().show(
                    this.transport,
                    this.playingState,
                    this.containerId,
                    playingManager.getSourceName(),
                    playingManager.getCategory(),
                    playingManager.getAudios(),
                    this.playingIndex,
                    playingManager.getTotalCount(),
                    0,
                    this.count,
                    this.startIndex,
                    false
            );
        }
    }

    /**
     * The browsing list is cleared only for PLAYLIST type with category "playlist". The playing
     * list is also cleared for VOICE and QPLAY types, whatever their category.
     */
    private void handleClearAllAudioList(Notification notification) {
        if ("PLAYLIST".equals(browsingManager.getType())
                && "playlist".equals(browsingManager.getCategory())) {
            browsingManager.clearWindow();
            PlaylistMusicPage.initViews().applyPlaylistState(
                    null,
                    browsingManager.getAudios(),
                    null,
                    this.playingState,
                    -1,
                    0,
                    0,
                    0,
                    browsingManager.getTotalCount(),
                    false
            );
        }

        if (("PLAYLIST".equals(playingManager.getType()) && "playlist".equals(playingManager.getCategory()))
                || "VOICE".equals(playingManager.getType())
                || "QPLAY".equals(playingManager.getType())) {
            playingManager.clearWindow();
            MusicListPage.initViews().show(
                    this.transport,
                    this.playingState,
                    this.containerId,
                    playingManager.getSourceName(),
                    playingManager.getCategory(),
                    playingManager.getAudios(),
                    this.playingIndex,
                    playingManager.getTotalCount(),
                    0,
                    this.count,
                    this.startIndex,
                    false
            );
        }
    }

    /**
     * Each load wrapper returns the offset that the worker loop passes to the request's
     * OffsetListener.
     */
    private int loadChannelListFromEnd(LoadChannelListFromEndEvent notification) {
        return channelManager.ensureLoaded(notification.offset);
    }

    private int loadChannelListByOffset(LoadChannelListByOffsetEvent notification) {
        return channelManager.loadFrom(notification.offset);
    }

    private int loadChannelListPrevPage(Notification notification) {
        return channelManager.loadPrevious();
    }

    private int loadChannelListNextPage(Notification notification) {
        return channelManager.loadNext();
    }

    /**
     * Both lists receive the same transport, container id and status.
     */
    private void handleAudioStatusChanged(AudioStatusEvent notification) {
        browsingManager.updateAudioStatus(notification.audioId, notification.audioTitle, notification.status);
        playingManager.updateAudioStatus(notification.audioId, notification.audioTitle, notification.status);
    }

    /**
     * Runs on the worker, so it is ordered after any load already queued.
     */
    private void handleDeleteChannel(DeleteChannelEvent notification) {
        channelManager.deletePlaylist(notification.channel, notification.position);
    }

    private void handleDeleteOrSortChannels(DeleteOrSortChannelsEvent notification) {
        channelManager.replaceAll(notification.channels, notification.position);
    }

    /**
     * Each audio list adopts the new title and version only when it shows this playlist and the
     * playlist's dateAdded is newer. Example: a list at version 3 takes dateAdded 4 but keeps its
     * values for 3.
     */
    private void handleRenameChannel(RenameChannelEvent notification) {
        channelManager.updatePlaylist(notification.channel);
        if (browsingManager.matches("PLAYLIST", notification.channel.id)
                && notification.channel.dateAdded > browsingManager.getVersion()) {
            browsingManager.setSourceName(notification.channel.title);
            browsingManager.setVersion(notification.channel.dateAdded);
        }
        if (playingManager.matches("PLAYLIST", notification.channel.id)
                && notification.channel.dateAdded > playingManager.getVersion()) {
            playingManager.setSourceName(notification.channel.title);
            playingManager.setVersion(notification.channel.dateAdded);
        }
    }

    /**
     * When the browsing list is stale for this playlist, it is reset and re-pointed with cursor,
     * token and channel at version -1 before the last page loads.
     */
    private int loadBrowsingAudioListEndPage(LoadBrowsingAudioListEndPageEvent notification) {
        if (browsingManager.isStale("PLAYLIST", notification.channelId, -1L)) {
            browsingManager.reset();
            browsingManager.update("PLAYLIST", notification.channelId, notification.cursor, notification.token, notification.channel, -1L);
        }
        return browsingManager.loadLastPage();
    }

    /**
     * audioId and title (the transport) fill update's third and fourth arguments. The load result
     * goes back to the listener.
     */
    private int loadBrowsingAudioListByOffset(LoadBrowsingAudioListByOffsetEvent notification) {
        if (browsingManager.isStale("PLAYLIST", notification.channelId, -1L)) {
            browsingManager.reset();
            browsingManager.update(
                    "PLAYLIST",
                    notification.channelId,
                    notification.audioId,
                    notification.title,
                    notification.channel,
                    -1L
            );
        }

        return browsingManager.getLoadedCountAt(notification.offset);
    }

    /**
     * Same reset-and-repoint step as the end-page load, followed by the previous page offset.
     */
    private int loadBrowsingAudioListPrevPage(LoadBrowsingAudioListPrevPageEvent notification) {
        if (browsingManager.isStale("PLAYLIST", notification.channelId, -1L)) {
            browsingManager.reset();
            browsingManager.update("PLAYLIST", notification.channelId, notification.cursor, notification.token, notification.channel, -1L);
        }
        return browsingManager.getPrevPageOffset();
    }

    private int loadBrowsingAudioListNextPage(LoadBrowsingAudioListNextPageEvent notification) {
        if (browsingManager.isStale("PLAYLIST", notification.channelId, -1L)) {
            browsingManager.reset();
            browsingManager.update("PLAYLIST", notification.channelId, notification.cursor, notification.token, notification.channel, -1L);
        }
        return browsingManager.getNextPageOffset();
    }

    /**
     * audioId carries containerId from notifyDeleteAudio.
     */
    private void handleDeleteAudio(DeleteAudioEvent notification) {
        browsingManager.removeAudio(notification.audioId, notification.audio, notification.position);
    }

    private void handleDeleteOrSortAudios(DeleteOrSortAudiosEvent notification) {
        browsingManager.replaceAudios(notification.channelId, notification.audios, notification.position);
    }

    /**
     * Staleness is checked against the current transport field rather than "PLAYLIST", and the
     * fourth update argument is null.
     */
    private int loadPlayingAudioListByOffset(LoadBrowsingAudioListByOffsetEvent notification) {
        if (this.playingManager.isStale(this.transport, notification.channelId, -1L)) {
            this.playingManager.reset();
            this.playingManager.update(
                    this.transport,
                    notification.channelId,
                    notification.audioId,
                    null,
                    notification.channel,
                    -1L
            );
        }

        return this.playingManager.getLoadedCountAt(notification.offset);
    }

    private int loadPlayingAudioListEndPage(LoadBrowsingAudioListEndPageEvent notification) {
        if (playingManager.isStale(transport, notification.channelId, -1L)) {
            playingManager.reset();
            playingManager.update(transport, notification.channelId, notification.cursor, null, notification.channel, -1L);
        }

        return browsingManager.loadLastPage();
    }

    /**
     * Same reset-and-repoint pattern as the playing by-offset load, with cursor in the third
     * argument.
     */
    private int loadPlayingAudioListPrevPage(LoadBrowsingAudioListPrevPageEvent notification) {
        if (playingManager.isStale(transport, notification.channelId, -1L)) {
            playingManager.reset();
            playingManager.update(transport, notification.channelId, notification.cursor, null, notification.channel, -1L);
        }

        return playingManager.getPrevPageOffset();
    }

    private int loadPlayingAudioListNextPage(LoadBrowsingAudioListNextPageEvent notification) {
        if (playingManager.isStale(transport, notification.channelId, -1L)) {
            playingManager.reset();
            playingManager.update(transport, notification.channelId, notification.cursor, null, notification.channel, -1L);
        }

        return playingManager.getNextPageOffset();
    }

    /**
     * The only consumer of notifyQueue: every handler, and so every list-manager load, runs here
     * one notification at a time. An exception escaping a handler ends run and all further
     * processing.
     */
    private class NotifyWorkerThread extends Thread {

        @Override
        public void run() {
            Log.i(TAG, "MiSoundProxy========MiSoundProxyThread=========start work!");
            while (running) {
                if (notifyQueue != null) {
                    Notification notification = null;
                    try {
                        // Blocks until a notification arrives. An interrupt leaves notification
                        // null, and the loop re-checks running.
                        notification = notifyQueue.take();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // The UNKNOWN notification from stopWorker arrives here and passes through the
                    // dispatch with no effect.
                    if (notification != null) {
                        Log.i(TAG, "MiSoundProxy========MiSoundProxyThread**************handle notify: " + notification.type);
                        // Dispatch compares the type, then casts to the class each notify method
                        // pairs with it; a mismatched pair throws ClassCastException.
                        if (Notification.NotifyType.NOTIFY_TYPE_TRANSPORT_CHANGED == notification.type) {
                            handleTransportChanged((TransportChangedEvent) notification);
                        } else if (Notification.NotifyType.NOTIFY_TYPE_LAST_CHANGE == notification.type) {
                            handleLastChange((LastChangeEvent) notification);
                        } else if (Notification.NotifyType.NOTIFY_TYPE_CHANNEL_LIST_CHANGED == notification.type) {
                            handleChannelListChanged((ChannelListChangedEvent) notification);
                            // Pushes the cached channel list to the page after every channel-list
                            // event, including ones the handler ignored as old.
                            ChannelListPage.initViews().updateChannels(
                                    channelManager.getTotalCount(), channelManager.getPlaylists(),
                                    transport, containerId, playingState, false
                            );
                        } else if (Notification.NotifyType.NOTIFY_TYPE_CHANNEL_CHANGED == notification.type) {
                            handleChannelChanged((ChannelChangedEvent) notification);
                        } else if (Notification.NotifyType.NOTIFY_TYPE_QUEUE_CHANGED == notification.type) {
                            handleQueueChanged((QueueChangedEvent) notification);
                        } else if (Notification.NotifyType.NOTIFY_TYPE_USB_STATUS_CHANGED == notification.type) {
                            handleUsbStatusChanged((UsbStatusChangedEvent) notification);
                        } else if (Notification.NotifyType.NOTIFY_TYPE_USB_CONNECTION == notification.type) {
                            handleUsbConnection((UsbConnectionEvent) notification);
                        } else if (Notification.NotifyType.NOTIFY_TYPE_AUX_STATUS_CHANGED == notification.type) {
                            handleAuxStatusChanged((AuxStatusEvent) notification);
                        } else if (Notification.NotifyType.NOTIFY_TYPE_MDNS_CONNECTION == notification.type) {
                            handleMdnsConnection((MdnsConnectionEvent) notification);
                        } else if (Notification.NotifyType.NOTIFY_TYPE_RESET == notification.type) {
                            handleReset((ResetEvent) notification);
                        } else if (Notification.NotifyType.NOTIFY_TYPE_CLEAR_ALL_AUDIO_LIST == notification.type) {
                            handleClearAllAudioList(notification);
                        } else if (Notification.NotifyType.NOTIFY_TYPE_GET_USB_SCAN_STATUS == notification.type) {
                            // The scan status is polled on this thread. "1" sleeps one second and
                            // queues another query, and every other notification waits during that
                            // sleep. "0" clears usbScanning and refreshes usb lists. Any other
                            // value, or null, does nothing.
                            String usbScanStatus = MiSoundManager.getInstance().getUsbScanStatus();
                            if (usbScanStatus != null) {
                                Log.i(TAG, "MiSoundProxy==================usbScanStatus=" + usbScanStatus);
                                if ("1".equals(usbScanStatus)) {
                                    // still scanning: wait a second, then queue another query
                                    try {
                                        Thread.sleep(1000L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // The follow-up goes to the tail of the queue, so
                                    // notifications queued before it run first.
                                    notifyGetUsbScanStatus();
                                } else if ("0".equals(usbScanStatus)) {
                                    usbScanning = false;
                                    // When the scan has finished, usb-category playing lists are
                                    // refreshed with version -1 and the player's play mode is
                                    // redrawn.
                                    ChannelListPage.initViews().release();
                                    if (playingManager != null && "usb".equals(playingManager.getCategory())) {
                                        PlayerPage.initViews().refreshPlayMode(playingUri);
                                        playingManager.refresh(transport, containerId, playingManager.getSourceName(), playingManager.getCategory(), null, null, -1L);
                                    }
                                }
                            }
                        } else if (Notification.NotifyType.NOTIFY_TYPE_LOAD_CHANNNEL_LIST_FROM_END == notification.type) {
                            // The page is redrawn only for a positive offset, but it always
                            // scrolls to the end and the listener is always told the offset.
                            int offset = loadChannelListFromEnd((LoadChannelListFromEndEvent) notification);
                            if (offset > 0) {
                                ChannelListPage.initViews().updateChannels(
                                        channelManager.getTotalCount(), channelManager.getPlaylists(),
                                        transport, containerId, playingState, false
                                );
                            }
                            ChannelListPage.initViews().scrollToEnd();

                            if (notification.cache != null) {
                                notification.cache.onOffset(offset);
                            }
                        } else if (Notification.NotifyType.NOTIFY_TYPE_LOAD_CHANNNEL_LIST_BY_OFFSET == notification.type) {
                            // The request's hasMore reaches the page here.
                            int offset = loadChannelListByOffset((LoadChannelListByOffsetEvent) notification);
                            ChannelListPage.initViews().updateChannels(
                                    channelManager.getTotalCount(), channelManager.getPlaylists(),
                                    transport, containerId, playingState, ((LoadChannelListByOffsetEvent) notification).hasMore
                            );

                            if (notification.cache != null) {
                                notification.cache.onOffset(offset);
                            }
                        } else if (Notification.NotifyType.NOTIFY_TYPE_LOAD_CHANNNEL_LIST_PREV_PAGE == notification.type) {
                            int offset = loadChannelListPrevPage(notification);
                            ChannelListPage.initViews().updateChannels(
                                    channelManager.getTotalCount(), channelManager.getPlaylists(),
                                    transport, containerId, playingState, false
                            );

                            if (notification.cache != null) {
                                notification.cache.onOffset(offset);
                            }
                        } else if (Notification.NotifyType.NOTIFY_TYPE_LOAD_CHANNNEL_LIST_NEXT_PAGE == notification.type) {
                            int offset = loadChannelListNextPage(notification);
                            ChannelListPage.initViews().updateChannels(
                                    channelManager.getTotalCount(), channelManager.getPlaylists(),
                                    transport, containerId, playingState, false
                            );

                            if (notification.cache != null) {
                                notification.cache.onOffset(offset);
                            }
                        } else if (Notification.NotifyType.NOTIFY_TYPE_AUDIO_STATUS_CHANGED == notification.type) {
                            handleAudioStatusChanged((AudioStatusEvent) notification);
                        } else if (Notification.NotifyType.NOTIFY_TYPE_DELETE_ONE_CHANNEL == notification.type) {
                            handleDeleteChannel((DeleteChannelEvent) notification);
                        } else if (Notification.NotifyType.NOTIFY_TYPE_DELETE_OR_SORT_CHANNELS == notification.type) {
                            handleDeleteOrSortChannels((DeleteOrSortChannelsEvent) notification);
                        } else if (Notification.NotifyType.NOTIFY_TYPE_RENAME_CHANNEL == notification.type) {
                            handleRenameChannel((RenameChannelEvent) notification);
                        } else if (Notification.NotifyType.NOTIFY_TYPE_LOAD_BROWSING_AUDIO_LIST_END_PAGE == notification.type) {
                            int offset = loadBrowsingAudioListEndPage((LoadBrowsingAudioListEndPageEvent) notification);
                            if (offset > 0) {
                                LoadBrowsingAudioListEndPageEvent event = (LoadBrowsingAudioListEndPageEvent) notification;
                                String state = null;
                                int position = -1;
                                // The playing state and index are shown only when the browsed
                                // playlist is the one playing; otherwise they are null and -1.
                                // channelId must be non-null here.
                                if ("PLAYLIST".equals(transport) && event.channelId.equals(containerId)) {
                                    state = playingState;
                                    position = playingIndex;
                                }

                                if (browsingManager != null) {
                                    PlaylistMusicPage.initViews().applyPlaylistState(
                                            event.channelId,
                                            browsingManager.getAudios(),
                                            containerId,
                                            state,
                                            position,
                                            startIndex,
                                            count,
                                            browsingManager.getOffset(),
                                            browsingManager.getTotalCount(),
                                            false
                                    );
                                }
                            }
                            // PlaylistMusicPage.hide is called after every end-page load, whatever
                            // offset resulted.
                            PlaylistMusicPage.initViews().hide();
                            if (notification.cache != null) {
                                notification.cache.onOffset(offset);
                            }
                        } else if (Notification.NotifyType.NOTIFY_TYPE_LOAD_BROWSING_AUDIO_LIST_BY_OFFSET == notification.type) {
                            // Unlike the page loads, this redraws the page unconditionally and
                            // passes the request's hasMore.
                            int offset = loadBrowsingAudioListByOffset((LoadBrowsingAudioListByOffsetEvent) notification);
                            LoadBrowsingAudioListByOffsetEvent event = (LoadBrowsingAudioListByOffsetEvent) notification;
                            String state = null;
                            int position = -1;
                            if ("PLAYLIST".equals(transport) && event.channelId.equals(containerId)) {
                                state = playingState;
                                position = playingIndex;
                            }

                            PlaylistMusicPage.initViews().applyPlaylistState(
                                    event.channelId,
                                    browsingManager.getAudios(),
                                    containerId,
                                    state,
                                    position,
                                    startIndex,
                                    count,
                                    browsingManager.getOffset(),
                                    browsingManager.getTotalCount(),
                                    event.hasMore
                            );

                            if (notification.cache != null) {
                                notification.cache.onOffset(offset);
                            }
                        } else if (Notification.NotifyType.NOTIFY_TYPE_LOAD_BROWSING_AUDIO_LIST_PREV_PAGE == notification.type) {
                            int offset = loadBrowsingAudioListPrevPage((LoadBrowsingAudioListPrevPageEvent) notification);
                            LoadBrowsingAudioListPrevPageEvent event = (LoadBrowsingAudioListPrevPageEvent) notification;
                            String state = null;
                            int position = -1;
                            if ("PLAYLIST".equals(transport) && event.channelId.equals(containerId)) {
                                state = playingState;
                                position = playingIndex;
                            }

                            if (browsingManager != null) {
                                PlaylistMusicPage.initViews().applyPlaylistState(
                                        event.channelId,
                                        browsingManager.getAudios(),
                                        containerId,
                                        state,
                                        position,
                                        startIndex,
                                        count,
                                        browsingManager.getOffset(),
                                        browsingManager.getTotalCount(),
                                        false
                                );
                            }
                            if (notification.cache != null) {
                                notification.cache.onOffset(offset);
                            }
                        } else if (Notification.NotifyType.NOTIFY_TYPE_LOAD_BROWSING_AUDIO_LIST_NEXT_PAGE == notification.type) {
                            int offset = loadBrowsingAudioListNextPage((LoadBrowsingAudioListNextPageEvent) notification);
                            LoadBrowsingAudioListNextPageEvent event = (LoadBrowsingAudioListNextPageEvent) notification;
                            String state = null;
                            int position = -1;
                            if ("PLAYLIST".equals(transport) && event.channelId.equals(containerId)) {
                                state = playingState;
                                position = playingIndex;
                            }

                            if (browsingManager != null) {
                                PlaylistMusicPage.initViews().applyPlaylistState(
                                        event.channelId,
                                        browsingManager.getAudios(),
                                        containerId,
                                        state,
                                        position,
                                        startIndex,
                                        count,
                                        browsingManager.getOffset(),
                                        browsingManager.getTotalCount(),
                                        false
                                );
                            }

                            if (notification.cache != null) {
                                notification.cache.onOffset(offset);
                            }
                        } else if (Notification.NotifyType.NOTIFY_TYPE_DELETE_ONE_AUDIO == notification.type) {
                            handleDeleteAudio((DeleteAudioEvent) notification);
                        } else if (Notification.NotifyType.NOTIFY_TYPE_DELETE_OR_SORT_AUDIOS == notification.type) {
                            handleDeleteOrSortAudios((DeleteOrSortAudiosEvent) notification);
                        } else if (Notification.NotifyType.NOTIFY_TYPE_LOAD_PLAYING_AUDIO_LIST_BY_OFFSET == notification.type) {
                            // An empty playing list is drawn from offset 0, otherwise from the
                            // manager's offset. The playing loads below repeat the same rule.
                            int offset = loadPlayingAudioListByOffset((LoadBrowsingAudioListByOffsetEvent) notification);
                            LoadBrowsingAudioListByOffsetEvent event = (LoadBrowsingAudioListByOffsetEvent) notification;

                            if (playingManager.getAudios().size() == 0) {
                                MusicListPage.initViews().show(
                                        transport,
                                        playingState,
                                        containerId,
                                        playingManager.getSourceName(),
                                        playingManager.getCategory(),
                                        playingManager.getAudios(),
                                        playingIndex,
                                        playingManager.getTotalCount(),
                                        0,
                                        count,
                                        startIndex,
                                        false
                                );
                            } else {
                                MusicListPage.initViews().show(
                                        transport,
                                        playingState,
                                        containerId,
                                        playingManager.getSourceName(),
                                        playingManager.getCategory(),
                                        playingManager.getAudios(),
                                        playingIndex,
                                        playingManager.getTotalCount(),
                                        playingManager.getOffset(),
                                        count,
                                        startIndex,
                                        false
                                );
                            }

                            if (notification.cache != null) {
                                notification.cache.onOffset(offset);
                            }

                        } else if (Notification.NotifyType.NOTIFY_TYPE_LOAD_PLAYING_AUDIO_LIST_END_PAGE == notification.type) {
                            int offset = loadPlayingAudioListEndPage((LoadBrowsingAudioListEndPageEvent) notification);
                            LoadBrowsingAudioListEndPageEvent event = (LoadBrowsingAudioListEndPageEvent) notification;

                            if (playingManager.getAudios().size() == 0) {
                                MusicListPage.initViews().show(
                                        transport,
                                        playingState,
                                        containerId,
                                        playingManager.getSourceName(),
                                        playingManager.getCategory(),
                                        playingManager.getAudios(),
                                        playingIndex,
                                        playingManager.getTotalCount(),
                                        0,
                                        count,
                                        startIndex,
                                        false
                                );
                            } else {
                                MusicListPage.initViews().show(
                                        transport,
                                        playingState,
                                        containerId,
                                        playingManager.getSourceName(),
                                        playingManager.getCategory(),
                                        playingManager.getAudios(),
                                        playingIndex,
                                        playingManager.getTotalCount(),
                                        playingManager.getOffset(),
                                        count,
                                        startIndex,
                                        false
                                );
                            }

                            if (notification.cache != null) {
                                notification.cache.onOffset(offset);
                            }
                        } else if (Notification.NotifyType.NOTIFY_TYPE_LOAD_PLAYING_AUDIO_LIST_PREV_PAGE == notification.type) {
                            int offset = loadPlayingAudioListPrevPage((LoadBrowsingAudioListPrevPageEvent) notification);
                            LoadBrowsingAudioListPrevPageEvent event = (LoadBrowsingAudioListPrevPageEvent) notification;

                            if (playingManager.getAudios().size() == 0) {
                                MusicListPage.initViews().show(
                                        transport,
                                        playingState,
                                        containerId,
                                        playingManager.getSourceName(),
                                        playingManager.getCategory(),
                                        playingManager.getAudios(),
                                        playingIndex,
                                        playingManager.getTotalCount(),
                                        0,
                                        count,
                                        startIndex,
                                        false
                                );
                            } else {
                                MusicListPage.initViews().show(
                                        transport,
                                        playingState,
                                        containerId,
                                        playingManager.getSourceName(),
                                        playingManager.getCategory(),
                                        playingManager.getAudios(),
                                        playingIndex,
                                        playingManager.getTotalCount(),
                                        playingManager.getOffset(),
                                        count,
                                        startIndex,
                                        false
                                );
                            }

                            if (notification.cache != null) {
                                notification.cache.onOffset(offset);
                            }
                        } else if (Notification.NotifyType.NOTIFY_TYPE_LOAD_PLAYING_AUDIO_LIST_NEXT_PAGE == notification.type) {
                            int offset = loadPlayingAudioListNextPage((LoadBrowsingAudioListNextPageEvent) notification);
                            LoadBrowsingAudioListNextPageEvent event = (LoadBrowsingAudioListNextPageEvent) notification;

                            if (playingManager.getAudios().size() == 0) {
                                MusicListPage.initViews().show(
                                        transport,
                                        playingState,
                                        containerId,
                                        playingManager.getSourceName(),
                                        playingManager.getCategory(),
                                        playingManager.getAudios(),
                                        playingIndex,
                                        playingManager.getTotalCount(),
                                        0,
                                        count,
                                        startIndex,
                                        false
                                );
                            } else {
                                MusicListPage.initViews().show(
                                        transport,
                                        playingState,
                                        containerId,
                                        playingManager.getSourceName(),
                                        playingManager.getCategory(),
                                        playingManager.getAudios(),
                                        playingIndex,
                                        playingManager.getTotalCount(),
                                        playingManager.getOffset(),
                                        count,
                                        startIndex,
                                        false
                                );
                            }

                            if (notification.cache != null) {
                                notification.cache.onOffset(offset);
                            }
                        } else if (Notification.NotifyType.NOTIFY_TYPE_UNKNOWN == notification.type) {

                        }
                    }
                }
            }

            // Reached once running is false after a notification; items queued after that stay for
            // a later worker.
            Log.i(TAG, "MiSoundProxy========MiSoundProxyThread=========stop work!");
        }

    }

}
