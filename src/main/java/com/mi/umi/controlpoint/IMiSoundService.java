/*
 * Carries playback, device, media-library and playlist calls between processes over Android
 * Binder. The interface lists the operations, and Stub.asInterface gives a caller either the
 * in-process implementation or a Proxy. The Proxy turns each call into a numbered transaction,
 * which Stub.onTransact decodes and passes to the implementing subclass's own method. Each request
 * parcel starts with the DESCRIPTOR token, followed by the arguments in declaration order. Each
 * reply starts with an exception header and is followed by the result, if there is one. For every
 * code, the Proxy and onTransact must write and read the same types in the same order, so a change
 * to one method means editing its interface line, constant, Proxy method and switch case together.
 */
package com.mi.umi.controlpoint;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.mi.umi.controlpoint.data.aidl.AddToPlaylist;
import com.mi.umi.controlpoint.data.aidl.AlarmList;
import com.mi.umi.controlpoint.data.AlbumOrRadio;
import com.mi.umi.controlpoint.data.aidl.AlbumOrRadioList;
import com.mi.umi.controlpoint.data.aidl.ArtistList;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.aidl.AudioList;
import com.mi.umi.controlpoint.data.aidl.ConnectTask;
import com.mi.umi.controlpoint.data.aidl.FolderList;
import com.mi.umi.controlpoint.data.aidl.MiotAuth;
import com.mi.umi.controlpoint.data.aidl.MusicSourceList;
import com.mi.umi.controlpoint.data.aidl.NewPlaylist;
import com.mi.umi.controlpoint.data.aidl.PlayingProgress;
import com.mi.umi.controlpoint.data.Playlist;
import com.mi.umi.controlpoint.data.aidl.PlaylistList;
import com.mi.umi.controlpoint.data.aidl.PlaylistListState;
import com.mi.umi.controlpoint.data.aidl.SoundDevice;
import com.mi.umi.controlpoint.data.aidl.SoundDeviceList;
import com.mi.umi.controlpoint.data.aidl.SoundEffect;
import com.mi.umi.controlpoint.data.aidl.SoundStoreInfo;
import com.mi.umi.controlpoint.data.aidl.SoundWifiConfig;
import com.mi.umi.controlpoint.data.aidl.StorageDeviceList;
import com.mi.umi.controlpoint.data.aidl.SystemState;
import com.mi.umi.controlpoint.data.aidl.SystemStatus;

import java.util.List;
import java.util.function.Function;

/**
 * Calls from the app to MiSoundService across a Binder connection, in the form of
 * SoundServiceListener: MiSoundService.SoundServiceStub extends Stub, a client obtains it through
 * Stub.asInterface. A parcelable or a null travels behind a 1 or 0 marker (writeTypedObject).
 */
public interface IMiSoundService extends IInterface {
    /**
     * Sent as transaction 1: first the methodName string, then the listener's binder, or a null
     * binder when mListener is null. The Stub turns that binder back into a listener through
     * SoundServiceListener.SoundServiceListenerStub.asInterface before the implementation receives
     * it.
     */
    void registerListener(String methodName, SoundServiceListener mListener) throws RemoteException;
    /**
     * Has exactly the same wire shape as registerListener and differs only in code 2. The Stub
     * decides between the two operations by the code alone, so exchanging the two constant values
     * would silently exchange the operations.
     */
    void unregisterListener(String methodName, SoundServiceListener mListener) throws RemoteException;
    /**
     * limit is written before idx, and the Stub reads two ints in that same order. The reply is a
     * MusicSourceList built through MusicSourceList.CREATOR, or null when the service returned
     * null.
     */
    MusicSourceList getMusicSources(int limit, int idx) throws RemoteException;
    /**
     * next, previous, rewind and fastForward take no arguments. The request holds only the
     * interface token, and the reply holds only the exception header.
     */
    void next() throws RemoteException;
    void previous() throws RemoteException;
    void rewind() throws RemoteException;
    void fastForward() throws RemoteException;
    /**
     * seekTo, seek and setPosition (codes 8, 13 and 138) each send one long and nothing else. The
     * bytes are identical, so only the transaction code tells the service which one was called.
     */
    void seekTo(long position) throws RemoteException;
    void pause() throws RemoteException;
    void resume() throws RemoteException;
    void play() throws RemoteException;
    void stop() throws RemoteException;
    void seek(long position) throws RemoteException;
    /**
     * position travels as a single int and is read back with readInt on the Stub side. Neither the
     * Proxy nor the Stub checks its range, so any bounds are up to the implementation.
     */
    void setVolume(int position) throws RemoteException;
    /**
     * Booleans cross the Binder as int 1 or 0, and the receiving side treats any non-zero int as
     * true. For example, setShuffle(true) writes 1, and the Stub evaluates 1 != 0 to true.
     */
    void setShuffle(boolean value) throws RemoteException;
    /**
     * arg4 is written as a plain int, then arg5 as 1 or 0. setEqualizer(3, false) therefore puts 3
     * and then 0 after the token.
     */
    void setEqualizer(int arg4, boolean arg5) throws RemoteException;
    /**
     * Both lists are written with writeStringList and rebuilt with createStringArrayList, uris
     * first. A null list is written as a length of -1 and arrives as null. Neither side compares
     * the two list sizes.
     */
    void setUrisAndTitles(List<String> uris, List<String> titles) throws RemoteException;
    void setRepeat(boolean value) throws RemoteException;
    void setLooping(boolean value) throws RemoteException;
    void setTitle(String title) throws RemoteException;
    void removeFromQueue(String path) throws RemoteException;
    /**
     * The reply is the exception header followed by one int, which the Proxy unboxes into the
     * return value.
     */
    int getVolume() throws RemoteException;
    String getTitle() throws RemoteException;
    long getPosition() throws RemoteException;
    /**
     * Boolean results are written by the Stub as 1 or 0 and decoded by the Proxy with readInt() !=
     * 0.
     */
    boolean isPlaying() throws RemoteException;
    String getArtist() throws RemoteException;
    boolean isLoaded() throws RemoteException;
    boolean isAvailable(String path) throws RemoteException;
    /**
     * The ConnectTask is written as a typed object, so a null task arrives as null, and arg3
     * follows it as 1 or 0. startConnect and cancelConnect send the task alone, under their own
     * codes.
     */
    void connectDevice(ConnectTask task, boolean arg3) throws RemoteException;
    void startConnect(ConnectTask task) throws RemoteException;
    void cancelConnect(ConnectTask task) throws RemoteException;
    /**
     * Sends one string list, which the Stub rebuilds with createStringArrayList. setPlayList (code
     * 112) has the same shape and differs only in its code.
     */
    void setUris(List<String> connectTask) throws RemoteException;
    void setSource(String arg4) throws RemoteException;
    /**
     * The Stub writes parcelable results like this one with PARCELABLE_WRITE_RETURN_VALUE, and the
     * Proxy reads them through the type's CREATOR. A null result from the implementation reaches
     * the caller as null.
     */
    SoundDeviceList getDeviceList() throws RemoteException;
    SoundDevice getCurrentDevice() throws RemoteException;
    /**
     * Reply is a MiotAuth built through MiotAuth.CREATOR, or null.
     */
    MiotAuth getMiotAuth() throws RemoteException;
    void setDebugMode(boolean arg3) throws RemoteException;
    void setBluetooth(boolean arg3) throws RemoteException;
    /**
     * setPin, setPassword and setSecret each send one string with writeString and nothing else.
     * Their replies carry only the exception header.
     */
    void setPin(String arg4) throws RemoteException;
    void setPassword(String arg4) throws RemoteException;
    void setSecret(String arg4) throws RemoteException;
    void reset() throws RemoteException;
    void setName(String arg4) throws RemoteException;
    void setNightMode(boolean arg3) throws RemoteException;
    void setBrightness(int arg3) throws RemoteException;
    void setVibrate(boolean arg3) throws RemoteException;
    void setMono(boolean arg3) throws RemoteException;
    void setSoundEffect(SoundEffect value) throws RemoteException;
    void setAirplane(boolean arg3) throws RemoteException;
    void setMuted(boolean arg3) throws RemoteException;
    void setAutoPlay(boolean arg3) throws RemoteException;
    /**
     * arg4 crosses as 1 or 0, and the reply is one int. getStatusCode(true) sends 1, and the Stub
     * reads it back as true.
     */
    int getStatusCode(boolean arg4) throws RemoteException;
    void clearAll() throws RemoteException;
    /**
     * String results go out through writeString on the Stub and come back through readString on
     * the Proxy, so a null string from the implementation stays null for the caller.
     */
    String getToken() throws RemoteException;
    SoundWifiConfig getWifiConfig() throws RemoteException;
    SoundEffect getSoundEffect() throws RemoteException;
    boolean isShuffle() throws RemoteException;
    String getIp() throws RemoteException;
    String getSsid() throws RemoteException;
    String getTag() throws RemoteException;
    boolean isEnabled() throws RemoteException;
    boolean isRunning() throws RemoteException;
    boolean isLocked() throws RemoteException;
    boolean isPaused() throws RemoteException;
    boolean isReady() throws RemoteException;
    boolean isConnecting() throws RemoteException;
    SystemStatus getSystemStatus() throws RemoteException;
    /**
     * arg4 is written and read before arg5. Swapping the order on only one side would exchange the
     * two flags and raise no error.
     */
    SystemState getSystemState(boolean arg4, boolean arg5) throws RemoteException;
    PlaylistListState getPlaylistListState() throws RemoteException;
    PlayingProgress getPlayingProgress() throws RemoteException;
    /**
     * Audio comes from the data package rather than data.aidl, but it crosses in the same way,
     * through Audio.CREATOR.
     */
    Audio getCurrentAudio() throws RemoteException;
    StorageDeviceList getMountedStorages() throws RemoteException;
    /**
     * Paged lookups write id, then startIndex, then count. The Stub reads them in the same order
     * because Java evaluates call arguments from left to right.
     */
    FolderList getFolderList(String id, int startIndex, int count) throws RemoteException;
    /**
     * Two strings come before the two ints. name is written first, so the Stub's first readString
     * gives name and its second gives id.
     */
    AudioList getAudioListByName(String name, String id, int startIndex, int count) throws RemoteException;
    StorageDeviceList getStorages() throws RemoteException;
    String getFileName() throws RemoteException;
    /**
     * Sends three strings in the order arg4, arg5, arg6, and the answer comes back as 1 or 0.
     */
    boolean checkPermission(String arg4, String arg5, String arg6) throws RemoteException;
    AudioList getAudioListBy(String id, int startIndex, int count) throws RemoteException;
    /**
     * Sends an id with no startIndex or count, unlike the other AudioList queries around it.
     */
    AudioList getAudioListOf(String id) throws RemoteException;
    /**
     * Sends only startIndex and count, with no id string in front of them.
     */
    AudioList getAudioListRange(int startIndex, int count) throws RemoteException;
    AudioList getAudioListFor(String id, int startIndex, int count) throws RemoteException;
    AudioList getAudioListByIndex(String id, int startIndex, int count) throws RemoteException;
    /**
     * Writes id before filter, followed by startIndex and count.
     */
    AudioList getFilteredAudioList(String id, String filter, int startIndex, int count) throws RemoteException;
    boolean isScanning() throws RemoteException;
    boolean isFavorite(String path) throws RemoteException;
    boolean isExist(String path) throws RemoteException;
    /**
     * Sends eight values in fixed positions: id and name as strings, mimeType as a long, duration
     * as 1 or 0, arg8 to arg10 as strings and arg11 as an int. The reply is one long. The Stub
     * reads back the same sequence, so the declared types decide the bytes, not the parameter
     * names.
     */
    long insertAudio(String id, String name, long mimeType, boolean duration, String arg8, String arg9, String arg10, int arg11) throws RemoteException;
    /**
     * Follows insertAudio's layout but starts with the long id: a long, two strings, a long, a
     * 1-or-0 int, three strings and an int. Nothing follows the exception header in the reply.
     */
    void updateAudio(long id, String arg3, String arg4, long arg5, boolean arg7, String arg8, String arg9, String arg10, int arg11) throws RemoteException;
    void removeAudio(long id) throws RemoteException;
    void setIndex(int arg3) throws RemoteException;
    int getCount() throws RemoteException;
    /**
     * The Stub sends the array with writeLongArray, and the Proxy rebuilds it with
     * createLongArray. A null array from the implementation arrives as null.
     */
    long[] getAudioIds() throws RemoteException;
    /**
     * Reply is an AlarmList built through AlarmList.CREATOR, or null.
     */
    AlarmList getAlarms() throws RemoteException;
    String getDelayStopInfo() throws RemoteException;
    AlbumOrRadioList getAlbumsByName(String id, int startIndex, int count) throws RemoteException;
    AlbumOrRadioList getAlbumList(int startIndex, int count) throws RemoteException;
    ArtistList getArtistsByName(String id, int startIndex, int count) throws RemoteException;
    ArtistList getArtistList(int startIndex, int count) throws RemoteException;
    /**
     * Sends three strings, name first. The NewPlaylist reply can be null.
     */
    NewPlaylist createNamedPlaylist(String name, String arg3, String arg4) throws RemoteException;
    long getIdByName(String name, String arg3) throws RemoteException;
    AudioList getPlaylistAudioList(String id, int startIndex, int count) throws RemoteException;
    /**
     * Sends three strings and an int, and gets back an AddToPlaylist parcelable or null.
     */
    AddToPlaylist addToPlaylist(String arg3, String arg4, String arg5, int arg6) throws RemoteException;
    /**
     * arg3 goes as a string and arg4 as a typed object. A null AudioList is therefore carried
     * across as null instead of failing inside the Proxy.
     */
    NewPlaylist createPlaylistFromAudio(String arg3, AudioList arg4) throws RemoteException;
    /**
     * Writes the string, then the AlbumOrRadio, then the AudioList, with each parcelable behind
     * its own null marker. The Stub reads them through AlbumOrRadio.CREATOR and AudioList.CREATOR
     * in that order.
     */
    NewPlaylist createPlaylist(String arg3, AlbumOrRadio arg4, AudioList arg5) throws RemoteException;
    /**
     * Sends arg3 as a string and then arg4 as an int, and gets back a long.
     */
    long getIdByIndex(String arg3, int arg4) throws RemoteException;
    /**
     * getSizeByName, getSizeByPath and getLengthOf send only strings (two, three and two of them)
     * and each get one long back.
     */
    long getSizeByName(String arg3, String arg4) throws RemoteException;
    long getSizeByPath(String arg3, String arg4, String arg5) throws RemoteException;
    long getLengthOf(String arg3, String arg4) throws RemoteException;
    void setCover(String arg3, String arg4) throws RemoteException;
    /**
     * Writes the whole AlbumOrRadioList as one typed object, and no result is returned.
     */
    void setAlbumList(AlbumOrRadioList arg3) throws RemoteException;
    void removeItem(String arg3) throws RemoteException;
    void setPlayList(List<String> Uris) throws RemoteException;
    /**
     * Sends startIndex and then count, and gets back a PlaylistList or null.
     */
    PlaylistList getPlaylists(int startIndex, int count) throws RemoteException;
    /**
     * Returns the data-package Playlist type, not the aidl-package PlaylistList, and reads it
     * through Playlist.CREATOR.
     */
    Playlist getPlaylist(String id) throws RemoteException;
    /**
     * Along with id and the AudioList, the caller's listener binder is sent, or a null binder when
     * arg4 is null. The Stub rebuilds it with AddToPlaylistBatchListener.Stub.asInterface, which
     * gives the implementation an object that lives in the caller's process.
     */
    void setAudioListWithCallback(String id, AudioList arg3, AddToPlaylistBatchListener arg4) throws RemoteException;
    SoundStoreInfo getStoreInfo() throws RemoteException;
    void setTag(String tags) throws RemoteException;
    void reboot() throws RemoteException;
    /**
     * setName (code 43) and setDeviceName (code 119) have the same single-string shape and are
     * told apart only by their codes.
     */
    void setDeviceName(String value) throws RemoteException;
    String getDeviceId() throws RemoteException;
    String getFirmwareVersion() throws RemoteException;
    String getMacAddress() throws RemoteException;
    String getModelName() throws RemoteException;
    String getSerialNumber() throws RemoteException;
    String getRegion() throws RemoteException;
    String getLanguage() throws RemoteException;
    String getLastError() throws RemoteException;
    String getDescription() throws RemoteException;
    /**
     * factoryReset, restart, scan, sleep, wakeUp, mute, unmute, lock and unlock take no arguments
     * and return no result. Each one still waits for the Stub's reply before returning, because
     * the Proxy transacts with flags 0.
     */
    void factoryReset() throws RemoteException;
    void restart() throws RemoteException;
    void scan() throws RemoteException;
    void sleep() throws RemoteException;
    void wakeUp() throws RemoteException;
    void mute() throws RemoteException;
    void unmute() throws RemoteException;
    void lock() throws RemoteException;
    void unlock() throws RemoteException;
    void setPosition(long position) throws RemoteException;
    String getUpdateMode() throws RemoteException;
    void setAlbum(String album) throws RemoteException;
    String getUpdateType() throws RemoteException;
    void setArtist(String artist) throws RemoteException;
    /**
     * Sends one long, like setPosition and the two seek calls.
     */
    void setTimeout(long timeout) throws RemoteException;
    String getVersion() throws RemoteException;
    /**
     * Writes key and then value, both as strings. getProperty sends the key alone and gets back a
     * string, which can be null.
     */
    void setProperty(String key, String value) throws RemoteException;
    String getProperty(String key) throws RemoteException;

    /**
     * Implementation side: a subclass supplies the interface methods, and this class adds the
     * Binder plumbing that routes each incoming transaction code to the matching method.
     */
    public static abstract class Stub extends Binder implements IMiSoundService {
        /**
         * The interface token. data() writes it at the head of each request, and enforceInterface
         * checks it on arrival. attachInterface also registers the Stub under this string, which
         * is the key queryLocalInterface looks up.
         */
        private static final String DESCRIPTOR = "com.mi.umi.controlpoint.IMiSoundService";
        /**
         * Transaction codes run from 1 to 146 without gaps, in the same order as the interface
         * methods. onTransact uses the first and last codes as its range check, so a method added
         * with a new code above 146 also needs that upper bound moved.
         */
        static final int TRANSACTION_registerListener = 1;
        static final int TRANSACTION_unregisterListener = 2;
        static final int TRANSACTION_getMusicSources = 3;
        static final int TRANSACTION_next = 4;
        static final int TRANSACTION_previous = 5;
        static final int TRANSACTION_rewind = 6;
        static final int TRANSACTION_fastForward = 7;
        static final int TRANSACTION_seekTo = 8;
        static final int TRANSACTION_pause = 9;
        static final int TRANSACTION_resume = 10;
        static final int TRANSACTION_play = 11;
        static final int TRANSACTION_stop = 12;
        static final int TRANSACTION_seek = 13;
        static final int TRANSACTION_setVolume = 14;
        static final int TRANSACTION_setShuffle = 15;
        static final int TRANSACTION_setEqualizer = 16;
        static final int TRANSACTION_setUrisAndTitles = 17;
        static final int TRANSACTION_setRepeat = 18;
        static final int TRANSACTION_setLooping = 19;
        static final int TRANSACTION_setTitle = 20;
        static final int TRANSACTION_removeFromQueue = 21;
        static final int TRANSACTION_getVolume = 22;
        static final int TRANSACTION_getTitle = 23;
        static final int TRANSACTION_getPosition = 24;
        static final int TRANSACTION_isPlaying = 25;
        static final int TRANSACTION_getArtist = 26;
        static final int TRANSACTION_isLoaded = 27;
        static final int TRANSACTION_isAvailable = 28;
        static final int TRANSACTION_connectDevice = 29;
        static final int TRANSACTION_startConnect = 30;
        static final int TRANSACTION_cancelConnect = 31;
        static final int TRANSACTION_setUris = 32;
        static final int TRANSACTION_setSource = 33;
        static final int TRANSACTION_getDeviceList = 34;
        static final int TRANSACTION_getCurrentDevice = 35;
        static final int TRANSACTION_getMiotAuth = 36;
        static final int TRANSACTION_setDebugMode = 37;
        static final int TRANSACTION_setBluetooth = 38;
        static final int TRANSACTION_setPin = 39;
        static final int TRANSACTION_setPassword = 40;
        static final int TRANSACTION_setSecret = 41;
        static final int TRANSACTION_reset = 42;
        static final int TRANSACTION_setName = 43;
        static final int TRANSACTION_setNightMode = 44;
        static final int TRANSACTION_setBrightness = 45;
        static final int TRANSACTION_setVibrate = 46;
        static final int TRANSACTION_setMono = 47;
        static final int TRANSACTION_setSoundEffect = 48;
        static final int TRANSACTION_setAirplane = 49;
        static final int TRANSACTION_setMuted = 50;
        static final int TRANSACTION_setAutoPlay = 51;
        static final int TRANSACTION_getStatusCode = 52;
        static final int TRANSACTION_clearAll = 53;
        static final int TRANSACTION_getToken = 54;
        static final int TRANSACTION_getWifiConfig = 55;
        static final int TRANSACTION_getSoundEffect = 56;
        static final int TRANSACTION_isShuffle = 57;
        static final int TRANSACTION_getIp = 58;
        static final int TRANSACTION_getSsid = 59;
        static final int TRANSACTION_getTag = 60;
        static final int TRANSACTION_isEnabled = 61;
        static final int TRANSACTION_isRunning = 62;
        static final int TRANSACTION_isLocked = 63;
        static final int TRANSACTION_isPaused = 64;
        static final int TRANSACTION_isReady = 65;
        static final int TRANSACTION_isConnecting = 66;
        static final int TRANSACTION_getSystemStatus = 67;
        static final int TRANSACTION_getSystemState = 68;
        static final int TRANSACTION_getPlaylistListState = 69;
        static final int TRANSACTION_getPlayingProgress = 70;
        static final int TRANSACTION_getCurrentAudio = 71;
        static final int TRANSACTION_getMountedStorages = 72;
        static final int TRANSACTION_getFolderList = 73;
        static final int TRANSACTION_getAudioListByName = 74;
        static final int TRANSACTION_getStorages = 75;
        static final int TRANSACTION_getFileName = 76;
        static final int TRANSACTION_checkPermission = 77;
        static final int TRANSACTION_getAudioListBy = 78;
        static final int TRANSACTION_getAudioListOf = 79;
        static final int TRANSACTION_getAudioListRange = 80;
        static final int TRANSACTION_getAudioListFor = 81;
        static final int TRANSACTION_getAudioListByIndex = 82;
        static final int TRANSACTION_getFilteredAudioList = 83;
        static final int TRANSACTION_isScanning = 84;
        static final int TRANSACTION_isFavorite = 85;
        static final int TRANSACTION_isExist = 86;
        static final int TRANSACTION_insertAudio = 87;
        static final int TRANSACTION_updateAudio = 88;
        static final int TRANSACTION_removeAudio = 89;
        static final int TRANSACTION_setIndex = 90;
        static final int TRANSACTION_getCount = 91;
        static final int TRANSACTION_getAudioIds = 92;
        static final int TRANSACTION_getAlarms = 93;
        static final int TRANSACTION_getDelayStopInfo = 94;
        static final int TRANSACTION_getAlbumsByName = 95;
        static final int TRANSACTION_getAlbumList = 96;
        static final int TRANSACTION_getArtistsByName = 97;
        static final int TRANSACTION_getArtistList = 98;
        static final int TRANSACTION_createNamedPlaylist = 99;
        static final int TRANSACTION_getIdByName = 100;
        static final int TRANSACTION_getPlaylistAudioList = 101;
        static final int TRANSACTION_addToPlaylist = 102;
        static final int TRANSACTION_createPlaylistFromAudio = 103;
        static final int TRANSACTION_createPlaylist = 104;
        static final int TRANSACTION_getIdByIndex = 105;
        static final int TRANSACTION_getSizeByName = 106;
        static final int TRANSACTION_getSizeByPath = 107;
        static final int TRANSACTION_getLengthOf = 108;
        static final int TRANSACTION_setCover = 109;
        static final int TRANSACTION_setAlbumList = 110;
        static final int TRANSACTION_removeItem = 111;
        static final int TRANSACTION_setPlayList = 112;
        static final int TRANSACTION_getPlaylists = 113;
        static final int TRANSACTION_getPlaylist = 114;
        static final int TRANSACTION_setAudioListWithCallback = 115;
        static final int TRANSACTION_getStoreInfo = 116;
        static final int TRANSACTION_setTag = 117;
        static final int TRANSACTION_reboot = 118;
        static final int TRANSACTION_setDeviceName = 119;
        static final int TRANSACTION_getDeviceId = 120;
        static final int TRANSACTION_getFirmwareVersion = 121;
        static final int TRANSACTION_getMacAddress = 122;
        static final int TRANSACTION_getModelName = 123;
        static final int TRANSACTION_getSerialNumber = 124;
        static final int TRANSACTION_getRegion = 125;
        static final int TRANSACTION_getLanguage = 126;
        static final int TRANSACTION_getLastError = 127;
        static final int TRANSACTION_getDescription = 128;
        static final int TRANSACTION_factoryReset = 129;
        static final int TRANSACTION_restart = 130;
        static final int TRANSACTION_scan = 131;
        static final int TRANSACTION_sleep = 132;
        static final int TRANSACTION_wakeUp = 133;
        static final int TRANSACTION_mute = 134;
        static final int TRANSACTION_unmute = 135;
        static final int TRANSACTION_lock = 136;
        static final int TRANSACTION_unlock = 137;
        static final int TRANSACTION_setPosition = 138;
        static final int TRANSACTION_getUpdateMode = 139;
        static final int TRANSACTION_setAlbum = 140;
        static final int TRANSACTION_getUpdateType = 141;
        static final int TRANSACTION_setArtist = 142;
        static final int TRANSACTION_setTimeout = 143;
        static final int TRANSACTION_getVersion = 144;
        static final int TRANSACTION_setProperty = 145;
        /**
         * The highest code. onTransact's upper bound compares against this constant.
         */
        static final int TRANSACTION_getProperty = 146;

        /**
         * attachInterface ties this object to DESCRIPTOR, so asInterface in the same process finds
         * it through queryLocalInterface and never builds a Proxy for it.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Client side of the Binder. Each method packs its arguments into a parcel, sends the
         * matching code to the remote binder and unpacks the reply. It keeps no state beyond the
         * binder itself.
         */
        private static class Proxy implements IMiSoundService {
            /**
             * The service's binder, set once in the constructor. Every call goes through its
             * transact.
             */
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            /**
             * Returns the wrapped remote binder, so passing a Proxy's binder on to other code
             * hands over the service binder itself.
             */
            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Starts each request: the parcel comes from the shared pool with the token already
             * written. call recycles it, so a request parcel serves exactly one call.
             */
            private static Parcel data() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /** Two-way call; reads the result (if any) before both parcels go back to the pool. */
            private <T> T call(int code, Parcel data, Function<Parcel, T> result) throws RemoteException {
                // The reply parcel is also taken from the pool, and the finally block hands it
                // back.
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 make this a two-way call: the calling thread blocks until the
                    // service has run the method and filled in reply.
                    this.remote.transact(code, data, reply, 0);
                    // Reads the header that the Stub writes with writeNoException. When the reply
                    // carries an exception instead, it is rethrown here and the result function
                    // never runs.
                    reply.readException();
                    // The result is decoded before the finally block recycles reply, so a decoder
                    // must not keep the Parcel itself. void methods pass null and get null back.
                    // Methods returning int, long or boolean unbox the decoded value, which cannot
                    // be null because those decoders return primitives.
                    return result != null ? result.apply(reply) : null;
                } finally {
                    // Both parcels are recycled even when an exception is thrown, so call owns
                    // data from the moment it is passed in, and callers must not touch d
                    // afterwards.
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * A null listener is sent as a null binder instead of calling asBinder on null. The
             * method name goes first, matching the Stub's readString before readStrongBinder.
             */
            @Override public void registerListener(String methodName, SoundServiceListener mListener) throws RemoteException {
                Parcel d = data(); d.writeString(methodName); d.writeStrongBinder(mListener != null ? mListener.asBinder() : null);
                call(TRANSACTION_registerListener, d, null);
            }
            @Override public void unregisterListener(String methodName, SoundServiceListener mListener) throws RemoteException {
                Parcel d = data(); d.writeString(methodName); d.writeStrongBinder(mListener != null ? mListener.asBinder() : null);
                call(TRANSACTION_unregisterListener, d, null);
            }
            @Override public MusicSourceList getMusicSources(int limit, int idx) throws RemoteException {
                Parcel d = data(); d.writeInt(limit); d.writeInt(idx);
                // readTypedObject reads the marker int first and returns null for 0; otherwise it
                // builds the list through MusicSourceList.CREATOR.
                return call(TRANSACTION_getMusicSources, d, r -> r.readTypedObject(MusicSourceList.CREATOR));
            }
            @Override public void next() throws RemoteException {
                // There are no arguments, so the token-only parcel from data() goes straight to
                // call with no decoder.
                call(TRANSACTION_next, data(), null);
            }
            @Override public void previous() throws RemoteException {
                call(TRANSACTION_previous, data(), null);
            }
            @Override public void rewind() throws RemoteException {
                call(TRANSACTION_rewind, data(), null);
            }
            @Override public void fastForward() throws RemoteException {
                call(TRANSACTION_fastForward, data(), null);
            }
            @Override public void seekTo(long position) throws RemoteException {
                // The long goes after the token, and nothing is read back apart from the exception
                // header.
                Parcel d = data(); d.writeLong(position);
                call(TRANSACTION_seekTo, d, null);
            }
            @Override public void pause() throws RemoteException {
                call(TRANSACTION_pause, data(), null);
            }
            @Override public void resume() throws RemoteException {
                call(TRANSACTION_resume, data(), null);
            }
            @Override public void play() throws RemoteException {
                call(TRANSACTION_play, data(), null);
            }
            @Override public void stop() throws RemoteException {
                call(TRANSACTION_stop, data(), null);
            }
            @Override public void seek(long position) throws RemoteException {
                Parcel d = data(); d.writeLong(position);
                call(TRANSACTION_seek, d, null);
            }
            @Override public void setVolume(int position) throws RemoteException {
                Parcel d = data(); d.writeInt(position);
                call(TRANSACTION_setVolume, d, null);
            }
            @Override public void setShuffle(boolean value) throws RemoteException {
                // true is written as 1 and false as 0. The Stub accepts any non-zero int as true.
                Parcel d = data(); d.writeInt(value ? 1 : 0);
                call(TRANSACTION_setShuffle, d, null);
            }
            @Override public void setEqualizer(int arg4, boolean arg5) throws RemoteException {
                Parcel d = data(); d.writeInt(arg4); d.writeInt(arg5 ? 1 : 0);
                call(TRANSACTION_setEqualizer, d, null);
            }
            @Override public void setUrisAndTitles(List<String> uris, List<String> titles) throws RemoteException {
                // uris is written first and read first by the Stub. A null list is written as -1
                // and rebuilt as null.
                Parcel d = data(); d.writeStringList(uris); d.writeStringList(titles);
                call(TRANSACTION_setUrisAndTitles, d, null);
            }
            @Override public void setRepeat(boolean value) throws RemoteException {
                Parcel d = data(); d.writeInt(value ? 1 : 0);
                call(TRANSACTION_setRepeat, d, null);
            }
            @Override public void setLooping(boolean value) throws RemoteException {
                Parcel d = data(); d.writeInt(value ? 1 : 0);
                call(TRANSACTION_setLooping, d, null);
            }
            @Override public void setTitle(String title) throws RemoteException {
                Parcel d = data(); d.writeString(title);
                call(TRANSACTION_setTitle, d, null);
            }
            @Override public void removeFromQueue(String path) throws RemoteException {
                Parcel d = data(); d.writeString(path);
                call(TRANSACTION_removeFromQueue, d, null);
            }
            @Override public int getVolume() throws RemoteException {
                // The decoded Integer is unboxed into the int result, and readInt always yields a
                // value, so the unboxing cannot fail.
                return call(TRANSACTION_getVolume, data(), r -> r.readInt());
            }
            @Override public String getTitle() throws RemoteException {
                return call(TRANSACTION_getTitle, data(), r -> r.readString());
            }
            @Override public long getPosition() throws RemoteException {
                return call(TRANSACTION_getPosition, data(), r -> r.readLong());
            }
            @Override public boolean isPlaying() throws RemoteException {
                // Any non-zero int in the reply counts as true.
                return call(TRANSACTION_isPlaying, data(), r -> r.readInt() != 0);
            }
            @Override public String getArtist() throws RemoteException {
                return call(TRANSACTION_getArtist, data(), r -> r.readString());
            }
            @Override public boolean isLoaded() throws RemoteException {
                return call(TRANSACTION_isLoaded, data(), r -> r.readInt() != 0);
            }
            @Override public boolean isAvailable(String path) throws RemoteException {
                Parcel d = data(); d.writeString(path);
                return call(TRANSACTION_isAvailable, d, r -> r.readInt() != 0);
            }
            @Override public void connectDevice(ConnectTask task, boolean arg3) throws RemoteException {
                // The task goes in as a typed object with flags 0, then arg3 as 1 or 0. The Stub
                // reads the task through ConnectTask.CREATOR before reading the int.
                Parcel d = data(); d.writeTypedObject(task, 0); d.writeInt(arg3 ? 1 : 0);
                call(TRANSACTION_connectDevice, d, null);
            }
            @Override public void startConnect(ConnectTask task) throws RemoteException {
                Parcel d = data(); d.writeTypedObject(task, 0);
                call(TRANSACTION_startConnect, d, null);
            }
            @Override public void cancelConnect(ConnectTask task) throws RemoteException {
                Parcel d = data(); d.writeTypedObject(task, 0);
                call(TRANSACTION_cancelConnect, d, null);
            }
            @Override public void setUris(List<String> connectTask) throws RemoteException {
                Parcel d = data(); d.writeStringList(connectTask);
                call(TRANSACTION_setUris, d, null);
            }
            @Override public void setSource(String arg4) throws RemoteException {
                Parcel d = data(); d.writeString(arg4);
                call(TRANSACTION_setSource, d, null);
            }
            @Override public SoundDeviceList getDeviceList() throws RemoteException {
                return call(TRANSACTION_getDeviceList, data(), r -> r.readTypedObject(SoundDeviceList.CREATOR));
            }
            @Override public SoundDevice getCurrentDevice() throws RemoteException {
                return call(TRANSACTION_getCurrentDevice, data(), r -> r.readTypedObject(SoundDevice.CREATOR));
            }
            @Override public MiotAuth getMiotAuth() throws RemoteException {
                return call(TRANSACTION_getMiotAuth, data(), r -> r.readTypedObject(MiotAuth.CREATOR));
            }
            @Override public void setDebugMode(boolean arg3) throws RemoteException {
                Parcel d = data(); d.writeInt(arg3 ? 1 : 0);
                call(TRANSACTION_setDebugMode, d, null);
            }
            @Override public void setBluetooth(boolean arg3) throws RemoteException {
                Parcel d = data(); d.writeInt(arg3 ? 1 : 0);
                call(TRANSACTION_setBluetooth, d, null);
            }
            @Override public void setPin(String arg4) throws RemoteException {
                Parcel d = data(); d.writeString(arg4);
                call(TRANSACTION_setPin, d, null);
            }
            @Override public void setPassword(String arg4) throws RemoteException {
                Parcel d = data(); d.writeString(arg4);
                call(TRANSACTION_setPassword, d, null);
            }
            @Override public void setSecret(String arg4) throws RemoteException {
                Parcel d = data(); d.writeString(arg4);
                call(TRANSACTION_setSecret, d, null);
            }
            @Override public void reset() throws RemoteException {
                call(TRANSACTION_reset, data(), null);
            }
            @Override public void setName(String arg4) throws RemoteException {
                Parcel d = data(); d.writeString(arg4);
                call(TRANSACTION_setName, d, null);
            }
            @Override public void setNightMode(boolean arg3) throws RemoteException {
                Parcel d = data(); d.writeInt(arg3 ? 1 : 0);
                call(TRANSACTION_setNightMode, d, null);
            }
            @Override public void setBrightness(int arg3) throws RemoteException {
                Parcel d = data(); d.writeInt(arg3);
                call(TRANSACTION_setBrightness, d, null);
            }
            @Override public void setVibrate(boolean arg3) throws RemoteException {
                Parcel d = data(); d.writeInt(arg3 ? 1 : 0);
                call(TRANSACTION_setVibrate, d, null);
            }
            @Override public void setMono(boolean arg3) throws RemoteException {
                Parcel d = data(); d.writeInt(arg3 ? 1 : 0);
                call(TRANSACTION_setMono, d, null);
            }
            @Override public void setSoundEffect(SoundEffect value) throws RemoteException {
                // A null SoundEffect is allowed: the typed-object marker lets it arrive as null.
                Parcel d = data(); d.writeTypedObject(value, 0);
                call(TRANSACTION_setSoundEffect, d, null);
            }
            @Override public void setAirplane(boolean arg3) throws RemoteException {
                Parcel d = data(); d.writeInt(arg3 ? 1 : 0);
                call(TRANSACTION_setAirplane, d, null);
            }
            @Override public void setMuted(boolean arg3) throws RemoteException {
                Parcel d = data(); d.writeInt(arg3 ? 1 : 0);
                call(TRANSACTION_setMuted, d, null);
            }
            @Override public void setAutoPlay(boolean arg3) throws RemoteException {
                Parcel d = data(); d.writeInt(arg3 ? 1 : 0);
                call(TRANSACTION_setAutoPlay, d, null);
            }
            @Override public int getStatusCode(boolean arg4) throws RemoteException {
                Parcel d = data(); d.writeInt(arg4 ? 1 : 0);
                // arg4 becomes 1 or 0, and the int reply comes back unboxed.
                return call(TRANSACTION_getStatusCode, d, r -> r.readInt());
            }
            @Override public void clearAll() throws RemoteException {
                call(TRANSACTION_clearAll, data(), null);
            }
            @Override public String getToken() throws RemoteException {
                return call(TRANSACTION_getToken, data(), r -> r.readString());
            }
            @Override public SoundWifiConfig getWifiConfig() throws RemoteException {
                return call(TRANSACTION_getWifiConfig, data(), r -> r.readTypedObject(SoundWifiConfig.CREATOR));
            }
            @Override public SoundEffect getSoundEffect() throws RemoteException {
                return call(TRANSACTION_getSoundEffect, data(), r -> r.readTypedObject(SoundEffect.CREATOR));
            }
            @Override public boolean isShuffle() throws RemoteException {
                return call(TRANSACTION_isShuffle, data(), r -> r.readInt() != 0);
            }
            @Override public String getIp() throws RemoteException {
                return call(TRANSACTION_getIp, data(), r -> r.readString());
            }
            @Override public String getSsid() throws RemoteException {
                return call(TRANSACTION_getSsid, data(), r -> r.readString());
            }
            @Override public String getTag() throws RemoteException {
                return call(TRANSACTION_getTag, data(), r -> r.readString());
            }
            @Override public boolean isEnabled() throws RemoteException {
                return call(TRANSACTION_isEnabled, data(), r -> r.readInt() != 0);
            }
            @Override public boolean isRunning() throws RemoteException {
                return call(TRANSACTION_isRunning, data(), r -> r.readInt() != 0);
            }
            @Override public boolean isLocked() throws RemoteException {
                return call(TRANSACTION_isLocked, data(), r -> r.readInt() != 0);
            }
            @Override public boolean isPaused() throws RemoteException {
                return call(TRANSACTION_isPaused, data(), r -> r.readInt() != 0);
            }
            @Override public boolean isReady() throws RemoteException {
                return call(TRANSACTION_isReady, data(), r -> r.readInt() != 0);
            }
            @Override public boolean isConnecting() throws RemoteException {
                return call(TRANSACTION_isConnecting, data(), r -> r.readInt() != 0);
            }
            @Override public SystemStatus getSystemStatus() throws RemoteException {
                return call(TRANSACTION_getSystemStatus, data(), r -> r.readTypedObject(SystemStatus.CREATOR));
            }
            @Override public SystemState getSystemState(boolean arg4, boolean arg5) throws RemoteException {
                // arg4 is written before arg5, and the Stub reads the two ints in that order.
                Parcel d = data(); d.writeInt(arg4 ? 1 : 0); d.writeInt(arg5 ? 1 : 0);
                return call(TRANSACTION_getSystemState, d, r -> r.readTypedObject(SystemState.CREATOR));
            }
            @Override public PlaylistListState getPlaylistListState() throws RemoteException {
                return call(TRANSACTION_getPlaylistListState, data(), r -> r.readTypedObject(PlaylistListState.CREATOR));
            }
            @Override public PlayingProgress getPlayingProgress() throws RemoteException {
                return call(TRANSACTION_getPlayingProgress, data(), r -> r.readTypedObject(PlayingProgress.CREATOR));
            }
            @Override public Audio getCurrentAudio() throws RemoteException {
                return call(TRANSACTION_getCurrentAudio, data(), r -> r.readTypedObject(Audio.CREATOR));
            }
            @Override public StorageDeviceList getMountedStorages() throws RemoteException {
                return call(TRANSACTION_getMountedStorages, data(), r -> r.readTypedObject(StorageDeviceList.CREATOR));
            }
            @Override public FolderList getFolderList(String id, int startIndex, int count) throws RemoteException {
                // Paging arguments pass through unchanged. For example, getFolderList("a", 20, 10)
                // writes the token, then "a", 20 and 10. Any limits on startIndex or count are
                // left to the implementation.
                Parcel d = data(); d.writeString(id); d.writeInt(startIndex); d.writeInt(count);
                return call(TRANSACTION_getFolderList, d, r -> r.readTypedObject(FolderList.CREATOR));
            }
            @Override public AudioList getAudioListByName(String name, String id, int startIndex, int count) throws RemoteException {
                // name comes before id in the parcel, matching the Stub's two readString calls.
                Parcel d = data(); d.writeString(name); d.writeString(id); d.writeInt(startIndex); d.writeInt(count);
                return call(TRANSACTION_getAudioListByName, d, r -> r.readTypedObject(AudioList.CREATOR));
            }
            @Override public StorageDeviceList getStorages() throws RemoteException {
                return call(TRANSACTION_getStorages, data(), r -> r.readTypedObject(StorageDeviceList.CREATOR));
            }
            @Override public String getFileName() throws RemoteException {
                return call(TRANSACTION_getFileName, data(), r -> r.readString());
            }
            @Override public boolean checkPermission(String arg4, String arg5, String arg6) throws RemoteException {
                Parcel d = data(); d.writeString(arg4); d.writeString(arg5); d.writeString(arg6);
                return call(TRANSACTION_checkPermission, d, r -> r.readInt() != 0);
            }
            @Override public AudioList getAudioListBy(String id, int startIndex, int count) throws RemoteException {
                Parcel d = data(); d.writeString(id); d.writeInt(startIndex); d.writeInt(count);
                return call(TRANSACTION_getAudioListBy, d, r -> r.readTypedObject(AudioList.CREATOR));
            }
            @Override public AudioList getAudioListOf(String id) throws RemoteException {
                Parcel d = data(); d.writeString(id);
                return call(TRANSACTION_getAudioListOf, d, r -> r.readTypedObject(AudioList.CREATOR));
            }
            @Override public AudioList getAudioListRange(int startIndex, int count) throws RemoteException {
                Parcel d = data(); d.writeInt(startIndex); d.writeInt(count);
                return call(TRANSACTION_getAudioListRange, d, r -> r.readTypedObject(AudioList.CREATOR));
            }
            @Override public AudioList getAudioListFor(String id, int startIndex, int count) throws RemoteException {
                Parcel d = data(); d.writeString(id); d.writeInt(startIndex); d.writeInt(count);
                return call(TRANSACTION_getAudioListFor, d, r -> r.readTypedObject(AudioList.CREATOR));
            }
            @Override public AudioList getAudioListByIndex(String id, int startIndex, int count) throws RemoteException {
                Parcel d = data(); d.writeString(id); d.writeInt(startIndex); d.writeInt(count);
                return call(TRANSACTION_getAudioListByIndex, d, r -> r.readTypedObject(AudioList.CREATOR));
            }
            @Override public AudioList getFilteredAudioList(String id, String filter, int startIndex, int count) throws RemoteException {
                Parcel d = data(); d.writeString(id); d.writeString(filter); d.writeInt(startIndex); d.writeInt(count);
                return call(TRANSACTION_getFilteredAudioList, d, r -> r.readTypedObject(AudioList.CREATOR));
            }
            @Override public boolean isScanning() throws RemoteException {
                return call(TRANSACTION_isScanning, data(), r -> r.readInt() != 0);
            }
            @Override public boolean isFavorite(String path) throws RemoteException {
                Parcel d = data(); d.writeString(path);
                return call(TRANSACTION_isFavorite, d, r -> r.readInt() != 0);
            }
            @Override public boolean isExist(String path) throws RemoteException {
                Parcel d = data(); d.writeString(path);
                return call(TRANSACTION_isExist, d, r -> r.readInt() != 0);
            }
            @Override public long insertAudio(String id, String name, long mimeType, boolean duration, String arg8, String arg9, String arg10, int arg11) throws RemoteException {
                // The write order here must match the Stub's reads exactly: string, string, long,
                // 1-or-0 int, three strings, int. Adding or moving one write without the matching
                // read shifts every later value, and a string read where a long was written
                // corrupts the rest of the call.
                Parcel d = data(); d.writeString(id); d.writeString(name); d.writeLong(mimeType); d.writeInt(duration ? 1 : 0); d.writeString(arg8); d.writeString(arg9); d.writeString(arg10); d.writeInt(arg11);
                // The new value comes back as a single long.
                return call(TRANSACTION_insertAudio, d, r -> r.readLong());
            }
            @Override public void updateAudio(long id, String arg3, String arg4, long arg5, boolean arg7, String arg8, String arg9, String arg10, int arg11) throws RemoteException {
                // Same layout as insertAudio, except that the long id comes first and no value is
                // read back.
                Parcel d = data(); d.writeLong(id); d.writeString(arg3); d.writeString(arg4); d.writeLong(arg5); d.writeInt(arg7 ? 1 : 0); d.writeString(arg8); d.writeString(arg9); d.writeString(arg10); d.writeInt(arg11);
                call(TRANSACTION_updateAudio, d, null);
            }
            @Override public void removeAudio(long id) throws RemoteException {
                Parcel d = data(); d.writeLong(id);
                call(TRANSACTION_removeAudio, d, null);
            }
            @Override public void setIndex(int arg3) throws RemoteException {
                Parcel d = data(); d.writeInt(arg3);
                call(TRANSACTION_setIndex, d, null);
            }
            @Override public int getCount() throws RemoteException {
                return call(TRANSACTION_getCount, data(), r -> r.readInt());
            }
            @Override public long[] getAudioIds() throws RemoteException {
                // createLongArray rebuilds the array from the reply, or returns null if the Stub
                // wrote a null array.
                return call(TRANSACTION_getAudioIds, data(), r -> r.createLongArray());
            }
            @Override public AlarmList getAlarms() throws RemoteException {
                return call(TRANSACTION_getAlarms, data(), r -> r.readTypedObject(AlarmList.CREATOR));
            }
            @Override public String getDelayStopInfo() throws RemoteException {
                return call(TRANSACTION_getDelayStopInfo, data(), r -> r.readString());
            }
            @Override public AlbumOrRadioList getAlbumsByName(String id, int startIndex, int count) throws RemoteException {
                Parcel d = data(); d.writeString(id); d.writeInt(startIndex); d.writeInt(count);
                return call(TRANSACTION_getAlbumsByName, d, r -> r.readTypedObject(AlbumOrRadioList.CREATOR));
            }
            @Override public AlbumOrRadioList getAlbumList(int startIndex, int count) throws RemoteException {
                Parcel d = data(); d.writeInt(startIndex); d.writeInt(count);
                return call(TRANSACTION_getAlbumList, d, r -> r.readTypedObject(AlbumOrRadioList.CREATOR));
            }
            @Override public ArtistList getArtistsByName(String id, int startIndex, int count) throws RemoteException {
                Parcel d = data(); d.writeString(id); d.writeInt(startIndex); d.writeInt(count);
                return call(TRANSACTION_getArtistsByName, d, r -> r.readTypedObject(ArtistList.CREATOR));
            }
            @Override public ArtistList getArtistList(int startIndex, int count) throws RemoteException {
                Parcel d = data(); d.writeInt(startIndex); d.writeInt(count);
                return call(TRANSACTION_getArtistList, d, r -> r.readTypedObject(ArtistList.CREATOR));
            }
            @Override public NewPlaylist createNamedPlaylist(String name, String arg3, String arg4) throws RemoteException {
                Parcel d = data(); d.writeString(name); d.writeString(arg3); d.writeString(arg4);
                return call(TRANSACTION_createNamedPlaylist, d, r -> r.readTypedObject(NewPlaylist.CREATOR));
            }
            @Override public long getIdByName(String name, String arg3) throws RemoteException {
                Parcel d = data(); d.writeString(name); d.writeString(arg3);
                return call(TRANSACTION_getIdByName, d, r -> r.readLong());
            }
            @Override public AudioList getPlaylistAudioList(String id, int startIndex, int count) throws RemoteException {
                Parcel d = data(); d.writeString(id); d.writeInt(startIndex); d.writeInt(count);
                return call(TRANSACTION_getPlaylistAudioList, d, r -> r.readTypedObject(AudioList.CREATOR));
            }
            @Override public AddToPlaylist addToPlaylist(String arg3, String arg4, String arg5, int arg6) throws RemoteException {
                Parcel d = data(); d.writeString(arg3); d.writeString(arg4); d.writeString(arg5); d.writeInt(arg6);
                return call(TRANSACTION_addToPlaylist, d, r -> r.readTypedObject(AddToPlaylist.CREATOR));
            }
            @Override public NewPlaylist createPlaylistFromAudio(String arg3, AudioList arg4) throws RemoteException {
                // The AudioList follows the string, behind its own null marker.
                Parcel d = data(); d.writeString(arg3); d.writeTypedObject(arg4, 0);
                return call(TRANSACTION_createPlaylistFromAudio, d, r -> r.readTypedObject(NewPlaylist.CREATOR));
            }
            @Override public NewPlaylist createPlaylist(String arg3, AlbumOrRadio arg4, AudioList arg5) throws RemoteException {
                // Two typed objects in a row, each with its own marker, so either one can be null
                // on its own.
                Parcel d = data(); d.writeString(arg3); d.writeTypedObject(arg4, 0); d.writeTypedObject(arg5, 0);
                return call(TRANSACTION_createPlaylist, d, r -> r.readTypedObject(NewPlaylist.CREATOR));
            }
            @Override public long getIdByIndex(String arg3, int arg4) throws RemoteException {
                Parcel d = data(); d.writeString(arg3); d.writeInt(arg4);
                return call(TRANSACTION_getIdByIndex, d, r -> r.readLong());
            }
            @Override public long getSizeByName(String arg3, String arg4) throws RemoteException {
                Parcel d = data(); d.writeString(arg3); d.writeString(arg4);
                return call(TRANSACTION_getSizeByName, d, r -> r.readLong());
            }
            @Override public long getSizeByPath(String arg3, String arg4, String arg5) throws RemoteException {
                Parcel d = data(); d.writeString(arg3); d.writeString(arg4); d.writeString(arg5);
                return call(TRANSACTION_getSizeByPath, d, r -> r.readLong());
            }
            @Override public long getLengthOf(String arg3, String arg4) throws RemoteException {
                Parcel d = data(); d.writeString(arg3); d.writeString(arg4);
                return call(TRANSACTION_getLengthOf, d, r -> r.readLong());
            }
            @Override public void setCover(String arg3, String arg4) throws RemoteException {
                Parcel d = data(); d.writeString(arg3); d.writeString(arg4);
                call(TRANSACTION_setCover, d, null);
            }
            @Override public void setAlbumList(AlbumOrRadioList arg3) throws RemoteException {
                Parcel d = data(); d.writeTypedObject(arg3, 0);
                call(TRANSACTION_setAlbumList, d, null);
            }
            @Override public void removeItem(String arg3) throws RemoteException {
                Parcel d = data(); d.writeString(arg3);
                call(TRANSACTION_removeItem, d, null);
            }
            @Override public void setPlayList(List<String> Uris) throws RemoteException {
                Parcel d = data(); d.writeStringList(Uris);
                call(TRANSACTION_setPlayList, d, null);
            }
            @Override public PlaylistList getPlaylists(int startIndex, int count) throws RemoteException {
                Parcel d = data(); d.writeInt(startIndex); d.writeInt(count);
                return call(TRANSACTION_getPlaylists, d, r -> r.readTypedObject(PlaylistList.CREATOR));
            }
            @Override public Playlist getPlaylist(String id) throws RemoteException {
                Parcel d = data(); d.writeString(id);
                return call(TRANSACTION_getPlaylist, d, r -> r.readTypedObject(Playlist.CREATOR));
            }
            @Override public void setAudioListWithCallback(String id, AudioList arg3, AddToPlaylistBatchListener arg4) throws RemoteException {
                // The listener is sent as its binder so the service can reach an object in this
                // process. A null listener is passed through as a null binder.
                Parcel d = data(); d.writeString(id); d.writeTypedObject(arg3, 0); d.writeStrongBinder(arg4 != null ? arg4.asBinder() : null);
                call(TRANSACTION_setAudioListWithCallback, d, null);
            }
            @Override public SoundStoreInfo getStoreInfo() throws RemoteException {
                return call(TRANSACTION_getStoreInfo, data(), r -> r.readTypedObject(SoundStoreInfo.CREATOR));
            }
            @Override public void setTag(String tags) throws RemoteException {
                Parcel d = data(); d.writeString(tags);
                call(TRANSACTION_setTag, d, null);
            }
            @Override public void reboot() throws RemoteException {
                call(TRANSACTION_reboot, data(), null);
            }
            @Override public void setDeviceName(String value) throws RemoteException {
                Parcel d = data(); d.writeString(value);
                call(TRANSACTION_setDeviceName, d, null);
            }
            @Override public String getDeviceId() throws RemoteException {
                return call(TRANSACTION_getDeviceId, data(), r -> r.readString());
            }
            @Override public String getFirmwareVersion() throws RemoteException {
                return call(TRANSACTION_getFirmwareVersion, data(), r -> r.readString());
            }
            @Override public String getMacAddress() throws RemoteException {
                return call(TRANSACTION_getMacAddress, data(), r -> r.readString());
            }
            @Override public String getModelName() throws RemoteException {
                return call(TRANSACTION_getModelName, data(), r -> r.readString());
            }
            @Override public String getSerialNumber() throws RemoteException {
                return call(TRANSACTION_getSerialNumber, data(), r -> r.readString());
            }
            @Override public String getRegion() throws RemoteException {
                return call(TRANSACTION_getRegion, data(), r -> r.readString());
            }
            @Override public String getLanguage() throws RemoteException {
                return call(TRANSACTION_getLanguage, data(), r -> r.readString());
            }
            @Override public String getLastError() throws RemoteException {
                return call(TRANSACTION_getLastError, data(), r -> r.readString());
            }
            @Override public String getDescription() throws RemoteException {
                return call(TRANSACTION_getDescription, data(), r -> r.readString());
            }
            @Override public void factoryReset() throws RemoteException {
                call(TRANSACTION_factoryReset, data(), null);
            }
            @Override public void restart() throws RemoteException {
                call(TRANSACTION_restart, data(), null);
            }
            @Override public void scan() throws RemoteException {
                call(TRANSACTION_scan, data(), null);
            }
            @Override public void sleep() throws RemoteException {
                call(TRANSACTION_sleep, data(), null);
            }
            @Override public void wakeUp() throws RemoteException {
                call(TRANSACTION_wakeUp, data(), null);
            }
            @Override public void mute() throws RemoteException {
                call(TRANSACTION_mute, data(), null);
            }
            @Override public void unmute() throws RemoteException {
                call(TRANSACTION_unmute, data(), null);
            }
            @Override public void lock() throws RemoteException {
                call(TRANSACTION_lock, data(), null);
            }
            @Override public void unlock() throws RemoteException {
                call(TRANSACTION_unlock, data(), null);
            }
            @Override public void setPosition(long position) throws RemoteException {
                Parcel d = data(); d.writeLong(position);
                call(TRANSACTION_setPosition, d, null);
            }
            @Override public String getUpdateMode() throws RemoteException {
                return call(TRANSACTION_getUpdateMode, data(), r -> r.readString());
            }
            @Override public void setAlbum(String album) throws RemoteException {
                Parcel d = data(); d.writeString(album);
                call(TRANSACTION_setAlbum, d, null);
            }
            @Override public String getUpdateType() throws RemoteException {
                return call(TRANSACTION_getUpdateType, data(), r -> r.readString());
            }
            @Override public void setArtist(String artist) throws RemoteException {
                Parcel d = data(); d.writeString(artist);
                call(TRANSACTION_setArtist, d, null);
            }
            @Override public void setTimeout(long timeout) throws RemoteException {
                Parcel d = data(); d.writeLong(timeout);
                call(TRANSACTION_setTimeout, d, null);
            }
            @Override public String getVersion() throws RemoteException {
                return call(TRANSACTION_getVersion, data(), r -> r.readString());
            }
            @Override public void setProperty(String key, String value) throws RemoteException {
                Parcel d = data(); d.writeString(key); d.writeString(value);
                call(TRANSACTION_setProperty, d, null);
            }
            @Override public String getProperty(String key) throws RemoteException {
                Parcel d = data(); d.writeString(key);
                return call(TRANSACTION_getProperty, d, r -> r.readString());
            }
        }

        /**
         * Returns null for a null binder. Within one process, queryLocalInterface returns the Stub
         * that attachInterface registered, and calls then go straight to it as plain Java calls
         * with no parceling, so arguments are passed by reference. A binder from another process
         * gets wrapped in a Proxy.
         */
        public static IMiSoundService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // The instanceof test means that a local object registered under DESCRIPTOR which does
            // not implement this interface is also wrapped in a Proxy instead of being cast.
            if (localInterface == null || !(localInterface instanceof IMiSoundService)) {
                return new Proxy(iBinder);
            }
            return (IMiSoundService) localInterface;
        }

        /**
         * The Stub is itself the Binder, so it returns itself, the object whose onTransact
         * receives incoming calls.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        /** Reads the arguments in the order the Proxy wrote them; void calls share the reply below the switch. */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes outside 1 to 146, such as the framework's interface query, go to
            // Binder.onTransact. It answers the framework's own codes and returns false for
            // unknown ones.
            if (code < TRANSACTION_registerListener || code > TRANSACTION_getProperty) {
                return super.onTransact(code, data, reply, flags);
            }
            // Checks that the request starts with DESCRIPTOR, as written by the Proxy's data(). A
            // mismatch throws SecurityException before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                // The listener binder is wrapped through
                // SoundServiceListener.SoundServiceListenerStub.asInterface before the
                // implementation sees it. The case then breaks out to the shared reply header.
                case TRANSACTION_registerListener: registerListener(data.readString(), SoundServiceListener.SoundServiceListenerStub.asInterface(data.readStrongBinder())); break;
                case TRANSACTION_unregisterListener: unregisterListener(data.readString(), SoundServiceListener.SoundServiceListenerStub.asInterface(data.readStrongBinder())); break;
                // Cases that return a value write their own header and result and return true
                // straight away, so they never reach the shared writeNoException below the switch.
                // limit is read before idx because arguments are evaluated left to right.
                case TRANSACTION_getMusicSources: { MusicSourceList _r = getMusicSources(data.readInt(), data.readInt()); reply.writeNoException(); reply.writeTypedObject(_r, Parcelable.PARCELABLE_WRITE_RETURN_VALUE); return true; }
                // Void cases break out of the switch and leave the reply header to the lines after
                // it.
                case TRANSACTION_next: next(); break;
                case TRANSACTION_previous: previous(); break;
                case TRANSACTION_rewind: rewind(); break;
                case TRANSACTION_fastForward: fastForward(); break;
                case TRANSACTION_seekTo: seekTo(data.readLong()); break;
                case TRANSACTION_pause: pause(); break;
                case TRANSACTION_resume: resume(); break;
                case TRANSACTION_play: play(); break;
                case TRANSACTION_stop: stop(); break;
                case TRANSACTION_seek: seek(data.readLong()); break;
                case TRANSACTION_setVolume: setVolume(data.readInt()); break;
                // Any non-zero int becomes true, so a caller that wrote 2 would still switch
                // shuffle on.
                case TRANSACTION_setShuffle: setShuffle(data.readInt() != 0); break;
                case TRANSACTION_setEqualizer: setEqualizer(data.readInt(), data.readInt() != 0); break;
                // The first rebuilt list becomes uris and the second becomes titles; either one
                // may be null.
                case TRANSACTION_setUrisAndTitles: setUrisAndTitles(data.createStringArrayList(), data.createStringArrayList()); break;
                case TRANSACTION_setRepeat: setRepeat(data.readInt() != 0); break;
                case TRANSACTION_setLooping: setLooping(data.readInt() != 0); break;
                case TRANSACTION_setTitle: setTitle(data.readString()); break;
                case TRANSACTION_removeFromQueue: removeFromQueue(data.readString()); break;
                case TRANSACTION_getVolume: { int _r = getVolume(); reply.writeNoException(); reply.writeInt(_r); return true; }
                case TRANSACTION_getTitle: { String _r = getTitle(); reply.writeNoException(); reply.writeString(_r); return true; }
                case TRANSACTION_getPosition: { long _r = getPosition(); reply.writeNoException(); reply.writeLong(_r); return true; }
                // The boolean result goes back as 1 or 0, to be decoded by the Proxy's readInt()
                // != 0.
                case TRANSACTION_isPlaying: { boolean _r = isPlaying(); reply.writeNoException(); reply.writeInt(_r ? 1 : 0); return true; }
                case TRANSACTION_getArtist: { String _r = getArtist(); reply.writeNoException(); reply.writeString(_r); return true; }
                case TRANSACTION_isLoaded: { boolean _r = isLoaded(); reply.writeNoException(); reply.writeInt(_r ? 1 : 0); return true; }
                case TRANSACTION_isAvailable: { boolean _r = isAvailable(data.readString()); reply.writeNoException(); reply.writeInt(_r ? 1 : 0); return true; }
                // The task is read through ConnectTask.CREATOR before the flag int, matching the
                // Proxy's write order.
                case TRANSACTION_connectDevice: connectDevice(data.readTypedObject(ConnectTask.CREATOR), data.readInt() != 0); break;
                case TRANSACTION_startConnect: startConnect(data.readTypedObject(ConnectTask.CREATOR)); break;
                case TRANSACTION_cancelConnect: cancelConnect(data.readTypedObject(ConnectTask.CREATOR)); break;
                case TRANSACTION_setUris: setUris(data.createStringArrayList()); break;
                case TRANSACTION_setSource: setSource(data.readString()); break;
                // PARCELABLE_WRITE_RETURN_VALUE tells the object's writeToParcel that it is being
                // written as a return value. A null result is written as the 0 marker and becomes
                // null for the caller.
                case TRANSACTION_getDeviceList: { SoundDeviceList _r = getDeviceList(); reply.writeNoException(); reply.writeTypedObject(_r, Parcelable.PARCELABLE_WRITE_RETURN_VALUE); return true; }
                case TRANSACTION_getCurrentDevice: { SoundDevice _r = getCurrentDevice(); reply.writeNoException(); reply.writeTypedObject(_r, Parcelable.PARCELABLE_WRITE_RETURN_VALUE); return true; }
                case TRANSACTION_getMiotAuth: { MiotAuth _r = getMiotAuth(); reply.writeNoException(); reply.writeTypedObject(_r, Parcelable.PARCELABLE_WRITE_RETURN_VALUE); return true; }
                case TRANSACTION_setDebugMode: setDebugMode(data.readInt() != 0); break;
                case TRANSACTION_setBluetooth: setBluetooth(data.readInt() != 0); break;
                case TRANSACTION_setPin: setPin(data.readString()); break;
                case TRANSACTION_setPassword: setPassword(data.readString()); break;
                case TRANSACTION_setSecret: setSecret(data.readString()); break;
                case TRANSACTION_reset: reset(); break;
                case TRANSACTION_setName: setName(data.readString()); break;
                case TRANSACTION_setNightMode: setNightMode(data.readInt() != 0); break;
                case TRANSACTION_setBrightness: setBrightness(data.readInt()); break;
                case TRANSACTION_setVibrate: setVibrate(data.readInt() != 0); break;
                case TRANSACTION_setMono: setMono(data.readInt() != 0); break;
                case TRANSACTION_setSoundEffect: setSoundEffect(data.readTypedObject(SoundEffect.CREATOR)); break;
                case TRANSACTION_setAirplane: setAirplane(data.readInt() != 0); break;
                case TRANSACTION_setMuted: setMuted(data.readInt() != 0); break;
                case TRANSACTION_setAutoPlay: setAutoPlay(data.readInt() != 0); break;
                case TRANSACTION_getStatusCode: { int _r = getStatusCode(data.readInt() != 0); reply.writeNoException(); reply.writeInt(_r); return true; }
                case TRANSACTION_clearAll: clearAll(); break;
                case TRANSACTION_getToken: { String _r = getToken(); reply.writeNoException(); reply.writeString(_r); return true; }
                case TRANSACTION_getWifiConfig: { SoundWifiConfig _r = getWifiConfig(); reply.writeNoException(); reply.writeTypedObject(_r, Parcelable.PARCELABLE_WRITE_RETURN_VALUE); return true; }
                case TRANSACTION_getSoundEffect: { SoundEffect _r = getSoundEffect(); reply.writeNoException(); reply.writeTypedObject(_r, Parcelable.PARCELABLE_WRITE_RETURN_VALUE); return true; }
                case TRANSACTION_isShuffle: { boolean _r = isShuffle(); reply.writeNoException(); reply.writeInt(_r ? 1 : 0); return true; }
                case TRANSACTION_getIp: { String _r = getIp(); reply.writeNoException(); reply.writeString(_r); return true; }
                case TRANSACTION_getSsid: { String _r = getSsid(); reply.writeNoException(); reply.writeString(_r); return true; }
                case TRANSACTION_getTag: { String _r = getTag(); reply.writeNoException(); reply.writeString(_r); return true; }
                case TRANSACTION_isEnabled: { boolean _r = isEnabled(); reply.writeNoException(); reply.writeInt(_r ? 1 : 0); return true; }
                case TRANSACTION_isRunning: { boolean _r = isRunning(); reply.writeNoException(); reply.writeInt(_r ? 1 : 0); return true; }
                case TRANSACTION_isLocked: { boolean _r = isLocked(); reply.writeNoException(); reply.writeInt(_r ? 1 : 0); return true; }
                case TRANSACTION_isPaused: { boolean _r = isPaused(); reply.writeNoException(); reply.writeInt(_r ? 1 : 0); return true; }
                case TRANSACTION_isReady: { boolean _r = isReady(); reply.writeNoException(); reply.writeInt(_r ? 1 : 0); return true; }
                case TRANSACTION_isConnecting: { boolean _r = isConnecting(); reply.writeNoException(); reply.writeInt(_r ? 1 : 0); return true; }
                case TRANSACTION_getSystemStatus: { SystemStatus _r = getSystemStatus(); reply.writeNoException(); reply.writeTypedObject(_r, Parcelable.PARCELABLE_WRITE_RETURN_VALUE); return true; }
                // The two flags are read from left to right, so the first int becomes arg4.
                case TRANSACTION_getSystemState: { SystemState _r = getSystemState(data.readInt() != 0, data.readInt() != 0); reply.writeNoException(); reply.writeTypedObject(_r, Parcelable.PARCELABLE_WRITE_RETURN_VALUE); return true; }
                case TRANSACTION_getPlaylistListState: { PlaylistListState _r = getPlaylistListState(); reply.writeNoException(); reply.writeTypedObject(_r, Parcelable.PARCELABLE_WRITE_RETURN_VALUE); return true; }
                case TRANSACTION_getPlayingProgress: { PlayingProgress _r = getPlayingProgress(); reply.writeNoException(); reply.writeTypedObject(_r, Parcelable.PARCELABLE_WRITE_RETURN_VALUE); return true; }
                case TRANSACTION_getCurrentAudio: { Audio _r = getCurrentAudio(); reply.writeNoException(); reply.writeTypedObject(_r, Parcelable.PARCELABLE_WRITE_RETURN_VALUE); return true; }
                case TRANSACTION_getMountedStorages: { StorageDeviceList _r = getMountedStorages(); reply.writeNoException(); reply.writeTypedObject(_r, Parcelable.PARCELABLE_WRITE_RETURN_VALUE); return true; }
                case TRANSACTION_getFolderList: { FolderList _r = getFolderList(data.readString(), data.readInt(), data.readInt()); reply.writeNoException(); reply.writeTypedObject(_r, Parcelable.PARCELABLE_WRITE_RETURN_VALUE); return true; }
                case TRANSACTION_getAudioListByName: { AudioList _r = getAudioListByName(data.readString(), data.readString(), data.readInt(), data.readInt()); reply.writeNoException(); reply.writeTypedObject(_r, Parcelable.PARCELABLE_WRITE_RETURN_VALUE); return true; }
                case TRANSACTION_getStorages: { StorageDeviceList _r = getStorages(); reply.writeNoException(); reply.writeTypedObject(_r, Parcelable.PARCELABLE_WRITE_RETURN_VALUE); return true; }
                case TRANSACTION_getFileName: { String _r = getFileName(); reply.writeNoException(); reply.writeString(_r); return true; }
                case TRANSACTION_checkPermission: { boolean _r = checkPermission(data.readString(), data.readString(), data.readString()); reply.writeNoException(); reply.writeInt(_r ? 1 : 0); return true; }
                case TRANSACTION_getAudioListBy: { AudioList _r = getAudioListBy(data.readString(), data.readInt(), data.readInt()); reply.writeNoException(); reply.writeTypedObject(_r, Parcelable.PARCELABLE_WRITE_RETURN_VALUE); return true; }
                case TRANSACTION_getAudioListOf: { AudioList _r = getAudioListOf(data.readString()); reply.writeNoException(); reply.writeTypedObject(_r, Parcelable.PARCELABLE_WRITE_RETURN_VALUE); return true; }
                case TRANSACTION_getAudioListRange: { AudioList _r = getAudioListRange(data.readInt(), data.readInt()); reply.writeNoException(); reply.writeTypedObject(_r, Parcelable.PARCELABLE_WRITE_RETURN_VALUE); return true; }
                case TRANSACTION_getAudioListFor: { AudioList _r = getAudioListFor(data.readString(), data.readInt(), data.readInt()); reply.writeNoException(); reply.writeTypedObject(_r, Parcelable.PARCELABLE_WRITE_RETURN_VALUE); return true; }
                case TRANSACTION_getAudioListByIndex: { AudioList _r = getAudioListByIndex(data.readString(), data.readInt(), data.readInt()); reply.writeNoException(); reply.writeTypedObject(_r, Parcelable.PARCELABLE_WRITE_RETURN_VALUE); return true; }
                case TRANSACTION_getFilteredAudioList: { AudioList _r = getFilteredAudioList(data.readString(), data.readString(), data.readInt(), data.readInt()); reply.writeNoException(); reply.writeTypedObject(_r, Parcelable.PARCELABLE_WRITE_RETURN_VALUE); return true; }
                case TRANSACTION_isScanning: { boolean _r = isScanning(); reply.writeNoException(); reply.writeInt(_r ? 1 : 0); return true; }
                case TRANSACTION_isFavorite: { boolean _r = isFavorite(data.readString()); reply.writeNoException(); reply.writeInt(_r ? 1 : 0); return true; }
                case TRANSACTION_isExist: { boolean _r = isExist(data.readString()); reply.writeNoException(); reply.writeInt(_r ? 1 : 0); return true; }
                // The reads follow the Proxy's write order: two strings, a long, a flag int, three
                // strings and an int. The new long result goes back with writeLong.
                case TRANSACTION_insertAudio: { long _r = insertAudio(data.readString(), data.readString(), data.readLong(), data.readInt() != 0, data.readString(), data.readString(), data.readString(), data.readInt()); reply.writeNoException(); reply.writeLong(_r); return true; }
                // Nine reads, starting with the long id. This is a void case, so the shared header
                // follows it.
                case TRANSACTION_updateAudio: updateAudio(data.readLong(), data.readString(), data.readString(), data.readLong(), data.readInt() != 0, data.readString(), data.readString(), data.readString(), data.readInt()); break;
                case TRANSACTION_removeAudio: removeAudio(data.readLong()); break;
                case TRANSACTION_setIndex: setIndex(data.readInt()); break;
                case TRANSACTION_getCount: { int _r = getCount(); reply.writeNoException(); reply.writeInt(_r); return true; }
                // writeLongArray sends the length and then each value; a null array is written as
                // length -1.
                case TRANSACTION_getAudioIds: { long[] _r = getAudioIds(); reply.writeNoException(); reply.writeLongArray(_r); return true; }
                case TRANSACTION_getAlarms: { AlarmList _r = getAlarms(); reply.writeNoException(); reply.writeTypedObject(_r, Parcelable.PARCELABLE_WRITE_RETURN_VALUE); return true; }
                case TRANSACTION_getDelayStopInfo: { String _r = getDelayStopInfo(); reply.writeNoException(); reply.writeString(_r); return true; }
                case TRANSACTION_getAlbumsByName: { AlbumOrRadioList _r = getAlbumsByName(data.readString(), data.readInt(), data.readInt()); reply.writeNoException(); reply.writeTypedObject(_r, Parcelable.PARCELABLE_WRITE_RETURN_VALUE); return true; }
                case TRANSACTION_getAlbumList: { AlbumOrRadioList _r = getAlbumList(data.readInt(), data.readInt()); reply.writeNoException(); reply.writeTypedObject(_r, Parcelable.PARCELABLE_WRITE_RETURN_VALUE); return true; }
                case TRANSACTION_getArtistsByName: { ArtistList _r = getArtistsByName(data.readString(), data.readInt(), data.readInt()); reply.writeNoException(); reply.writeTypedObject(_r, Parcelable.PARCELABLE_WRITE_RETURN_VALUE); return true; }
                case TRANSACTION_getArtistList: { ArtistList _r = getArtistList(data.readInt(), data.readInt()); reply.writeNoException(); reply.writeTypedObject(_r, Parcelable.PARCELABLE_WRITE_RETURN_VALUE); return true; }
                case TRANSACTION_createNamedPlaylist: { NewPlaylist _r = createNamedPlaylist(data.readString(), data.readString(), data.readString()); reply.writeNoException(); reply.writeTypedObject(_r, Parcelable.PARCELABLE_WRITE_RETURN_VALUE); return true; }
                case TRANSACTION_getIdByName: { long _r = getIdByName(data.readString(), data.readString()); reply.writeNoException(); reply.writeLong(_r); return true; }
                case TRANSACTION_getPlaylistAudioList: { AudioList _r = getPlaylistAudioList(data.readString(), data.readInt(), data.readInt()); reply.writeNoException(); reply.writeTypedObject(_r, Parcelable.PARCELABLE_WRITE_RETURN_VALUE); return true; }
                case TRANSACTION_addToPlaylist: { AddToPlaylist _r = addToPlaylist(data.readString(), data.readString(), data.readString(), data.readInt()); reply.writeNoException(); reply.writeTypedObject(_r, Parcelable.PARCELABLE_WRITE_RETURN_VALUE); return true; }
                case TRANSACTION_createPlaylistFromAudio: { NewPlaylist _r = createPlaylistFromAudio(data.readString(), data.readTypedObject(AudioList.CREATOR)); reply.writeNoException(); reply.writeTypedObject(_r, Parcelable.PARCELABLE_WRITE_RETURN_VALUE); return true; }
                // The string comes first, then AlbumOrRadio is read before AudioList, each behind
                // its own marker.
                case TRANSACTION_createPlaylist: { NewPlaylist _r = createPlaylist(data.readString(), data.readTypedObject(AlbumOrRadio.CREATOR), data.readTypedObject(AudioList.CREATOR)); reply.writeNoException(); reply.writeTypedObject(_r, Parcelable.PARCELABLE_WRITE_RETURN_VALUE); return true; }
                case TRANSACTION_getIdByIndex: { long _r = getIdByIndex(data.readString(), data.readInt()); reply.writeNoException(); reply.writeLong(_r); return true; }
                case TRANSACTION_getSizeByName: { long _r = getSizeByName(data.readString(), data.readString()); reply.writeNoException(); reply.writeLong(_r); return true; }
                case TRANSACTION_getSizeByPath: { long _r = getSizeByPath(data.readString(), data.readString(), data.readString()); reply.writeNoException(); reply.writeLong(_r); return true; }
                case TRANSACTION_getLengthOf: { long _r = getLengthOf(data.readString(), data.readString()); reply.writeNoException(); reply.writeLong(_r); return true; }
                case TRANSACTION_setCover: setCover(data.readString(), data.readString()); break;
                case TRANSACTION_setAlbumList: setAlbumList(data.readTypedObject(AlbumOrRadioList.CREATOR)); break;
                case TRANSACTION_removeItem: removeItem(data.readString()); break;
                case TRANSACTION_setPlayList: setPlayList(data.createStringArrayList()); break;
                case TRANSACTION_getPlaylists: { PlaylistList _r = getPlaylists(data.readInt(), data.readInt()); reply.writeNoException(); reply.writeTypedObject(_r, Parcelable.PARCELABLE_WRITE_RETURN_VALUE); return true; }
                case TRANSACTION_getPlaylist: { Playlist _r = getPlaylist(data.readString()); reply.writeNoException(); reply.writeTypedObject(_r, Parcelable.PARCELABLE_WRITE_RETURN_VALUE); return true; }
                // The listener binder is read last and wrapped through
                // AddToPlaylistBatchListener.Stub.asInterface.
                case TRANSACTION_setAudioListWithCallback: setAudioListWithCallback(data.readString(), data.readTypedObject(AudioList.CREATOR), AddToPlaylistBatchListener.Stub.asInterface(data.readStrongBinder())); break;
                case TRANSACTION_getStoreInfo: { SoundStoreInfo _r = getStoreInfo(); reply.writeNoException(); reply.writeTypedObject(_r, Parcelable.PARCELABLE_WRITE_RETURN_VALUE); return true; }
                case TRANSACTION_setTag: setTag(data.readString()); break;
                case TRANSACTION_reboot: reboot(); break;
                case TRANSACTION_setDeviceName: setDeviceName(data.readString()); break;
                case TRANSACTION_getDeviceId: { String _r = getDeviceId(); reply.writeNoException(); reply.writeString(_r); return true; }
                case TRANSACTION_getFirmwareVersion: { String _r = getFirmwareVersion(); reply.writeNoException(); reply.writeString(_r); return true; }
                case TRANSACTION_getMacAddress: { String _r = getMacAddress(); reply.writeNoException(); reply.writeString(_r); return true; }
                case TRANSACTION_getModelName: { String _r = getModelName(); reply.writeNoException(); reply.writeString(_r); return true; }
                case TRANSACTION_getSerialNumber: { String _r = getSerialNumber(); reply.writeNoException(); reply.writeString(_r); return true; }
                case TRANSACTION_getRegion: { String _r = getRegion(); reply.writeNoException(); reply.writeString(_r); return true; }
                case TRANSACTION_getLanguage: { String _r = getLanguage(); reply.writeNoException(); reply.writeString(_r); return true; }
                case TRANSACTION_getLastError: { String _r = getLastError(); reply.writeNoException(); reply.writeString(_r); return true; }
                case TRANSACTION_getDescription: { String _r = getDescription(); reply.writeNoException(); reply.writeString(_r); return true; }
                case TRANSACTION_factoryReset: factoryReset(); break;
                case TRANSACTION_restart: restart(); break;
                case TRANSACTION_scan: scan(); break;
                case TRANSACTION_sleep: sleep(); break;
                case TRANSACTION_wakeUp: wakeUp(); break;
                case TRANSACTION_mute: mute(); break;
                case TRANSACTION_unmute: unmute(); break;
                case TRANSACTION_lock: lock(); break;
                case TRANSACTION_unlock: unlock(); break;
                case TRANSACTION_setPosition: setPosition(data.readLong()); break;
                case TRANSACTION_getUpdateMode: { String _r = getUpdateMode(); reply.writeNoException(); reply.writeString(_r); return true; }
                case TRANSACTION_setAlbum: setAlbum(data.readString()); break;
                case TRANSACTION_getUpdateType: { String _r = getUpdateType(); reply.writeNoException(); reply.writeString(_r); return true; }
                case TRANSACTION_setArtist: setArtist(data.readString()); break;
                case TRANSACTION_setTimeout: setTimeout(data.readLong()); break;
                case TRANSACTION_getVersion: { String _r = getVersion(); reply.writeNoException(); reply.writeString(_r); return true; }
                case TRANSACTION_setProperty: setProperty(data.readString(), data.readString()); break;
                case TRANSACTION_getProperty: { String _r = getProperty(data.readString()); reply.writeNoException(); reply.writeString(_r); return true; }
            }
            // Reached by the void cases, which break out of the switch. It writes the empty header
            // that the Proxy's readException expects before returning.
            reply.writeNoException();
            // true tells the framework that the code was handled and the reply is ready to send
            // back.
            return true;
        }
    }
}
