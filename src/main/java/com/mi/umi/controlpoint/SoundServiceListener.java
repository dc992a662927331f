/*
 * Defines a cross-process listener contract for a sound service, together with the Binder code
 * that carries each call between processes. A caller in another process gets a
 * SoundServiceListenerProxy from asInterface. Each proxy method packs its arguments into a Parcel,
 * sends it under a numeric transaction code and unpacks the reply. The receiving process
 * subclasses SoundServiceListenerStub, whose onTransact reads the same fields in the same order
 * and calls the matching abstract method. When both sides share a process, asInterface returns the
 * stub itself, so calls become plain Java calls with no Parcel. The interface token, the codes and
 * each method's field order make up the wire contract that both halves must share.
 */
package com.mi.umi.controlpoint;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.mi.umi.controlpoint.data.Playlist;
import com.mi.umi.controlpoint.data.aidl.ConnectTask;
import com.mi.umi.controlpoint.data.aidl.DownloadState;
import com.mi.umi.controlpoint.data.aidl.PlayState;
import com.mi.umi.controlpoint.data.aidl.SoundDevice;
import com.mi.umi.controlpoint.data.aidl.SoundEffect;

/**
 * Every method declares RemoteException because, through the proxy, each call is a synchronous
 * Binder transaction that can fail when the other process is gone. Through a local stub the same
 * methods run directly on the caller's thread.
 */
public interface SoundServiceListener extends IInterface {
    /**
     * Sent as transaction 1 with no arguments. The reply carries only the exception header and one
     * string, which may be null.
     */
    String getServiceName() throws RemoteException;

    /**
     * The argument travels as a string. The result comes back as a presence int followed, when
     * that int is nonzero, by the Playlist fields, so a null return crosses the boundary as null.
     */
    Playlist getPlaylist(String str) throws RemoteException;

    /**
     * Sent as code 3 with nothing in the request but the interface token, and nothing in the reply
     * but the exception header.
     */
    void onReady() throws RemoteException;

    /**
     * Both objects are written behind a 1/0 presence int and the string comes last, so any of the
     * three arguments may be null on either side.
     */
    void onConnected(ConnectTask connectTask, SoundDevice soundDevice, String str) throws RemoteException;

    /**
     * Same layout as onConnectTaskUpdated, a single optional ConnectTask. The receiver can tell
     * the two apart only by their codes, 5 and 6.
     */
    void onConnectTaskChanged(ConnectTask connectTask) throws RemoteException;

    /**
     * Code 6: one optional ConnectTask, written and read with the same presence-int scheme as code
     * 5.
     */
    void onConnectTaskUpdated(ConnectTask connectTask) throws RemoteException;

    /**
     * The string is written first and the int second, and the stub reads them back in that order.
     */
    void onDisconnected(String str, int i) throws RemoteException;

    /**
     * Code 8 carries no payload and waits for the reply like every other call here.
     */
    void onCompleted() throws RemoteException;

    /**
     * Code 9 carries no payload, as code 8 does; only the code separates them on the wire.
     */
    void onPlaybackComplete() throws RemoteException;

    /**
     * The long travels with writeLong/readLong, so all 64 bits arrive unchanged.
     */
    void seekTo(long j) throws RemoteException;

    /**
     * A single int, passed through as is with no range check on either side.
     */
    void setVolume(int i) throws RemoteException;

    /**
     * A single int, carried exactly like setVolume but under code 12.
     */
    void setRepeatMode(int i) throws RemoteException;

    /**
     * A boolean has no field of its own here. It travels as int 1 or 0, and the stub treats any
     * nonzero int as true.
     */
    void setMuted(boolean z) throws RemoteException;

    /**
     * The only method besides the getters that returns a value. Five arguments go out in the fixed
     * order string, int, int, string, string, and a single int comes back.
     */
    boolean isAllowed(String str, int i, int i2, String str2, String str3) throws RemoteException;

    /**
     * One string each way, which may be null; codes 15, 21, 22, 23, 24, 28 and 29 share this
     * one-string layout.
     */
    void onTrackChanged(String str) throws RemoteException;

    void onErrorOccurred(String str) throws RemoteException;

    /**
     * A single long, carried like seekTo's argument under code 17.
     */
    void onDurationChanged(long j) throws RemoteException;

    /**
     * The long is written before the Playlist's presence marker, and the Playlist may be null.
     */
    void updatePlaylist(long j, Playlist playlist) throws RemoteException;

    /**
     * The string comes first, then the long.
     */
    void onPositionChanged(String str, long j) throws RemoteException;

    /**
     * One optional PlayState behind a presence int.
     */
    void onPlayStateChanged(PlayState playState) throws RemoteException;

    void onPlaylistChanged(String str) throws RemoteException;

    void onDeviceChanged(String str) throws RemoteException;

    void onMessage(String str) throws RemoteException;

    void onWarning(String str) throws RemoteException;

    /**
     * Two strings, read back in the order they were written.
     */
    void onPropertyChanged(String str, String str2) throws RemoteException;

    /**
     * One optional DownloadState behind a presence int.
     */
    void onDownloadStateChanged(DownloadState downloadState) throws RemoteException;

    /**
     * One optional SoundEffect behind a presence int.
     */
    void onSoundEffectChanged(SoundEffect soundEffect) throws RemoteException;

    void onDeviceRemoved(String str) throws RemoteException;

    void onDeviceAdded(String str) throws RemoteException;

    /**
     * The receiving half of the contract: a subclass implements the listener methods, and this
     * Binder routes incoming transactions to them. Because the stub is itself the IBinder, handing
     * an instance to another process lets that process reach these methods through asInterface.
     */
    public static abstract class SoundServiceListenerStub extends Binder implements SoundServiceListener {
        /**
         * Interface token that each proxy call writes first and each stub case checks. Both sides
         * must hold the identical string or every call is rejected. It is also the key used by
         * attachInterface and queryLocalInterface, and the reply to the descriptor query.
         */
        private static final String DESCRIPTOR = "com.mi.umi.controlpoint.IMiSoundServiceListener";
        /**
         * The codes select the method on the wire. They run from 1 to 29 with none repeated. A
         * peer in another process must use the same numbers, because a changed number would send
         * its calls to a different method with a payload laid out for another signature.
         */
        static final int TRANSACTION_getPlaylist = 2;
        static final int TRANSACTION_getServiceName = 1;
        static final int TRANSACTION_isAllowed = 14;
        static final int TRANSACTION_onCompleted = 8;
        static final int TRANSACTION_onConnectTaskChanged = 5;
        static final int TRANSACTION_onConnectTaskUpdated = 6;
        static final int TRANSACTION_onConnected = 4;
        static final int TRANSACTION_onDeviceAdded = 29;
        static final int TRANSACTION_onDeviceChanged = 22;
        static final int TRANSACTION_onDeviceRemoved = 28;
        static final int TRANSACTION_onDisconnected = 7;
        static final int TRANSACTION_onDownloadStateChanged = 26;
        static final int TRANSACTION_onDurationChanged = 17;
        static final int TRANSACTION_onErrorOccurred = 16;
        static final int TRANSACTION_onMessage = 23;
        static final int TRANSACTION_onPlayStateChanged = 20;
        static final int TRANSACTION_onPlaybackComplete = 9;
        static final int TRANSACTION_onPlaylistChanged = 21;
        static final int TRANSACTION_onPositionChanged = 19;
        static final int TRANSACTION_onPropertyChanged = 25;
        static final int TRANSACTION_onReady = 3;
        static final int TRANSACTION_onSoundEffectChanged = 27;
        static final int TRANSACTION_onTrackChanged = 15;
        static final int TRANSACTION_onWarning = 24;
        static final int TRANSACTION_seekTo = 10;
        static final int TRANSACTION_setMuted = 13;
        static final int TRANSACTION_setRepeatMode = 12;
        static final int TRANSACTION_setVolume = 11;
        static final int TRANSACTION_updatePlaylist = 18;

        /**
         * Registers this object under DESCRIPTOR, so that queryLocalInterface on it returns this
         * same instance. asInterface relies on that to skip the proxy inside one process.
         */
        public SoundServiceListenerStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Sending half, built only by asInterface around a Binder with no matching local
         * implementation. Its only state is the remote Binder, so one instance can serve any
         * number of calls.
         */
        private static class SoundServiceListenerProxy implements SoundServiceListener {
            /**
             * The target of every transact call, also returned by asBinder.
             */
            private IBinder remote;

            SoundServiceListenerProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public String getServiceName() throws RemoteException {
                // Each proxy method follows the same steps. It takes two pooled Parcels, writes
                // the token and then the arguments, and calls transact with flags 0, so the thread
                // waits for the reply. It then calls readException, reads any result, and in
                // finally recycles both Parcels, so they return to the pool even when transact or
                // readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(SoundServiceListenerStub.DESCRIPTOR);
                    this.remote.transact(SoundServiceListenerStub.TRANSACTION_getServiceName, data, reply, 0);
                    // Rethrows an exception that the stub side recorded in the reply in place of
                    // writeNoException. It must come before reading the result, because that
                    // header sits at the front of the reply.
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Playlist getPlaylist(String str) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    Playlist result;
                    data.writeInterfaceToken(SoundServiceListenerStub.DESCRIPTOR);
                    // The argument is written after the token and before transact, the order in
                    // which the stub's case 2 reads it.
                    data.writeString(str);
                    this.remote.transact(SoundServiceListenerStub.TRANSACTION_getPlaylist, data, reply, 0);
                    reply.readException();
                    // Mirrors the stub's 1/0 marker. A 0 means the remote method returned null; a
                    // nonzero value means Playlist fields follow, and Playlist.CREATOR rebuilds
                    // them into a new object.
                    if (reply.readInt() != 0) {
                        result = Playlist.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onReady() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(SoundServiceListenerStub.DESCRIPTOR);
                    this.remote.transact(SoundServiceListenerStub.TRANSACTION_onReady, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onConnected(ConnectTask connectTask, SoundDevice soundDevice, String str) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(SoundServiceListenerStub.DESCRIPTOR);
                    // Each nullable Parcelable is preceded by a presence int. For null only the 0
                    // is written, so the stub never reads fields that were not sent. Example:
                    // onConnected(task, null, "x") writes the token, 1, the task fields, 0, then
                    // "x".
                    if (connectTask != null) {
                        data.writeInt(1);
                        connectTask.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (soundDevice != null) {
                        data.writeInt(1);
                        soundDevice.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The string goes last, after both objects, matching the stub's reads in case
                    // 4.
                    data.writeString(str);
                    this.remote.transact(SoundServiceListenerStub.TRANSACTION_onConnected, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onConnectTaskChanged(ConnectTask connectTask) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(SoundServiceListenerStub.DESCRIPTOR);
                    // Same presence-int scheme as onConnected, here for a single ConnectTask.
                    if (connectTask != null) {
                        data.writeInt(1);
                        connectTask.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(SoundServiceListenerStub.TRANSACTION_onConnectTaskChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onConnectTaskUpdated(ConnectTask connectTask) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(SoundServiceListenerStub.DESCRIPTOR);
                    // Identical body to onConnectTaskChanged except for the code passed to
                    // transact.
                    if (connectTask != null) {
                        data.writeInt(1);
                        connectTask.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(SoundServiceListenerStub.TRANSACTION_onConnectTaskUpdated, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onDisconnected(String str, int i) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(SoundServiceListenerStub.DESCRIPTOR);
                    data.writeString(str);
                    // The int follows the string. Swapping these writes would make the stub read
                    // the string's bytes as the int.
                    data.writeInt(i);
                    this.remote.transact(SoundServiceListenerStub.TRANSACTION_onDisconnected, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onCompleted() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(SoundServiceListenerStub.DESCRIPTOR);
                    this.remote.transact(SoundServiceListenerStub.TRANSACTION_onCompleted, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onPlaybackComplete() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(SoundServiceListenerStub.DESCRIPTOR);
                    this.remote.transact(SoundServiceListenerStub.TRANSACTION_onPlaybackComplete, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void seekTo(long j) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(SoundServiceListenerStub.DESCRIPTOR);
                    // writeLong keeps all 64 bits, so negative and very large positions arrive
                    // unchanged.
                    data.writeLong(j);
                    this.remote.transact(SoundServiceListenerStub.TRANSACTION_seekTo, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setVolume(int i) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(SoundServiceListenerStub.DESCRIPTOR);
                    // The int is written raw; any value, negative ones included, reaches the
                    // receiver.
                    data.writeInt(i);
                    this.remote.transact(SoundServiceListenerStub.TRANSACTION_setVolume, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setRepeatMode(int i) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(SoundServiceListenerStub.DESCRIPTOR);
                    data.writeInt(i);
                    this.remote.transact(SoundServiceListenerStub.TRANSACTION_setRepeatMode, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setMuted(boolean z) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(SoundServiceListenerStub.DESCRIPTOR);
                    // true becomes 1 and false becomes 0; the stub maps any nonzero int back to
                    // true.
                    data.writeInt(z ? 1 : 0);
                    this.remote.transact(SoundServiceListenerStub.TRANSACTION_setMuted, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isAllowed(String str, int i, int i2, String str2, String str3) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    boolean z;
                    // The parcel carries no field names, so the write order string, int, int,
                    // string, string must equal the read order in the stub's case 14.
                    data.writeInterfaceToken(SoundServiceListenerStub.DESCRIPTOR);
                    data.writeString(str);
                    data.writeInt(i);
                    data.writeInt(i2);
                    data.writeString(str2);
                    data.writeString(str3);
                    this.remote.transact(SoundServiceListenerStub.TRANSACTION_isAllowed, data, reply, 0);
                    reply.readException();
                    // The stub writes exactly 1 or 0; any nonzero value is read as true.
                    if (reply.readInt() != 0) {
                        z = true;
                    } else {
                        z = false;
                    }
                    return z;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onTrackChanged(String str) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(SoundServiceListenerStub.DESCRIPTOR);
                    data.writeString(str);
                    this.remote.transact(SoundServiceListenerStub.TRANSACTION_onTrackChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onErrorOccurred(String str) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(SoundServiceListenerStub.DESCRIPTOR);
                    data.writeString(str);
                    this.remote.transact(SoundServiceListenerStub.TRANSACTION_onErrorOccurred, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onDurationChanged(long j) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(SoundServiceListenerStub.DESCRIPTOR);
                    data.writeLong(j);
                    this.remote.transact(SoundServiceListenerStub.TRANSACTION_onDurationChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void updatePlaylist(long j, Playlist playlist) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(SoundServiceListenerStub.DESCRIPTOR);
                    // The long is written before the playlist marker. Reordering these two writes
                    // would make the stub's readLong consume the marker and the first Playlist
                    // bytes.
                    data.writeLong(j);
                    if (playlist != null) {
                        data.writeInt(1);
                        playlist.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(SoundServiceListenerStub.TRANSACTION_updatePlaylist, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onPositionChanged(String str, long j) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(SoundServiceListenerStub.DESCRIPTOR);
                    data.writeString(str);
                    // The string comes before the long, the same order the stub reads in case 19.
                    data.writeLong(j);
                    this.remote.transact(SoundServiceListenerStub.TRANSACTION_onPositionChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onPlayStateChanged(PlayState playState) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(SoundServiceListenerStub.DESCRIPTOR);
                    // A null PlayState sends only the 0 marker, and the stub then passes null to
                    // onPlayStateChanged.
                    if (playState != null) {
                        data.writeInt(1);
                        playState.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(SoundServiceListenerStub.TRANSACTION_onPlayStateChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onPlaylistChanged(String str) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(SoundServiceListenerStub.DESCRIPTOR);
                    data.writeString(str);
                    this.remote.transact(SoundServiceListenerStub.TRANSACTION_onPlaylistChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onDeviceChanged(String str) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(SoundServiceListenerStub.DESCRIPTOR);
                    data.writeString(str);
                    this.remote.transact(SoundServiceListenerStub.TRANSACTION_onDeviceChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onMessage(String str) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(SoundServiceListenerStub.DESCRIPTOR);
                    data.writeString(str);
                    this.remote.transact(SoundServiceListenerStub.TRANSACTION_onMessage, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onWarning(String str) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(SoundServiceListenerStub.DESCRIPTOR);
                    data.writeString(str);
                    this.remote.transact(SoundServiceListenerStub.TRANSACTION_onWarning, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onPropertyChanged(String str, String str2) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(SoundServiceListenerStub.DESCRIPTOR);
                    data.writeString(str);
                    // The first argument is written first; the stub passes the first string it
                    // reads as the first argument.
                    data.writeString(str2);
                    this.remote.transact(SoundServiceListenerStub.TRANSACTION_onPropertyChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onDownloadStateChanged(DownloadState downloadState) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(SoundServiceListenerStub.DESCRIPTOR);
                    // Same presence-int layout as onPlayStateChanged, under code 26.
                    if (downloadState != null) {
                        data.writeInt(1);
                        downloadState.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(SoundServiceListenerStub.TRANSACTION_onDownloadStateChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onSoundEffectChanged(SoundEffect soundEffect) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(SoundServiceListenerStub.DESCRIPTOR);
                    // Same presence-int layout again, under code 27; the stub rebuilds the object
                    // with SoundEffect.CREATOR.
                    if (soundEffect != null) {
                        data.writeInt(1);
                        soundEffect.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(SoundServiceListenerStub.TRANSACTION_onSoundEffectChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onDeviceRemoved(String str) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(SoundServiceListenerStub.DESCRIPTOR);
                    data.writeString(str);
                    this.remote.transact(SoundServiceListenerStub.TRANSACTION_onDeviceRemoved, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onDeviceAdded(String str) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(SoundServiceListenerStub.DESCRIPTOR);
                    data.writeString(str);
                    // Code 29 is the highest one used; any higher code goes to the default branch
                    // in onTransact.
                    this.remote.transact(SoundServiceListenerStub.TRANSACTION_onDeviceAdded, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Turns a Binder received from anywhere into a listener. A null Binder gives null. A
         * Binder whose queryLocalInterface finds a SoundServiceListener under DESCRIPTOR gives
         * that object itself. Anything else is wrapped in a new proxy, so each call for a remote
         * Binder creates a fresh proxy rather than reusing one.
         */
        public static SoundServiceListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // A local interface that is not a SoundServiceListener is handled like a remote Binder
            // and wrapped in a proxy.
            if (localInterface == null || !(localInterface instanceof SoundServiceListener)) {
                return new SoundServiceListenerProxy(iBinder);
            }
            return (SoundServiceListener) localInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // z starts false on each call and is shared by cases 13 and 14. Case 13 relies on that
            // starting value and sets it to true only for a nonzero int.
            boolean z = false;
            String serviceName;
            Playlist playlist;
            ConnectTask connectTask;
            SoundDevice soundDevice;
            ConnectTask changedTask;
            ConnectTask updatedTask;
            PlayState playState;
            DownloadState downloadState;
            SoundEffect soundEffect;
            switch (code) {
                case TRANSACTION_getServiceName /*1*/:
                    // enforceInterface throws when the token at the head of the request is not
                    // DESCRIPTOR, so no argument is read from a request written for another
                    // interface.
                    data.enforceInterface(DESCRIPTOR);
                    serviceName = getServiceName();
                    reply.writeNoException();
                    reply.writeString(serviceName);
                    return true;
                case TRANSACTION_getPlaylist /*2*/:
                    data.enforceInterface(DESCRIPTOR);
                    playlist = getPlaylist(data.readString());
                    reply.writeNoException();
                    if (playlist != null) {
                        reply.writeInt(1);
                        // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking the object
                        // as a return value; the proxy passes 0 when it writes arguments.
                        playlist.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_onReady /*3*/:
                    data.enforceInterface(DESCRIPTOR);
                    onReady();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onConnected /*4*/:
                    // soundDevice is preset to null, so only the nonzero-marker branch has to
                    // assign it, while connectTask needs both branches.
                    soundDevice = null;
                    data.enforceInterface(DESCRIPTOR);
                    if (data.readInt() != 0) {
                        connectTask = ConnectTask.CREATOR.createFromParcel(data);
                    } else {
                        connectTask = null;
                    }
                    if (data.readInt() != 0) {
                        soundDevice = SoundDevice.CREATOR.createFromParcel(data);
                    }
                    // The string is read inside the argument list, after both objects, which
                    // matches the proxy's write order.
                    onConnected(connectTask, soundDevice, data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onConnectTaskChanged /*5*/:
                    data.enforceInterface(DESCRIPTOR);
                    if (data.readInt() != 0) {
                        changedTask = ConnectTask.CREATOR.createFromParcel(data);
                    } else {
                        changedTask = null;
                    }
                    onConnectTaskChanged(changedTask);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onConnectTaskUpdated /*6*/:
                    data.enforceInterface(DESCRIPTOR);
                    if (data.readInt() != 0) {
                        updatedTask = ConnectTask.CREATOR.createFromParcel(data);
                    } else {
                        updatedTask = null;
                    }
                    onConnectTaskUpdated(updatedTask);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onDisconnected /*7*/:
                    data.enforceInterface(DESCRIPTOR);
                    // The string is read before the int, because Java evaluates method arguments
                    // left to right; this matches the proxy's write order.
                    onDisconnected(data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onCompleted /*8*/:
                    data.enforceInterface(DESCRIPTOR);
                    onCompleted();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onPlaybackComplete /*9*/:
                    data.enforceInterface(DESCRIPTOR);
                    onPlaybackComplete();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_seekTo /*10*/:
                    data.enforceInterface(DESCRIPTOR);
                    seekTo(data.readLong());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setVolume /*11*/:
                    data.enforceInterface(DESCRIPTOR);
                    setVolume(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setRepeatMode /*12*/:
                    data.enforceInterface(DESCRIPTOR);
                    setRepeatMode(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setMuted /*13*/:
                    data.enforceInterface(DESCRIPTOR);
                    // Any nonzero int counts as true; 0 leaves z at its starting false.
                    if (data.readInt() != 0) {
                        z = true;
                    }
                    setMuted(z);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isAllowed /*14*/:
                    data.enforceInterface(DESCRIPTOR);
                    // The first four arguments are read into locals in order. The fifth is read
                    // inline, and it still comes last because arguments are evaluated left to
                    // right.
                    String firstString = data.readString();
                    int firstInt = data.readInt();
                    int secondInt = data.readInt();
                    String secondString = data.readString();
                    z = isAllowed(firstString, firstInt, secondInt, secondString, data.readString());
                    reply.writeNoException();
                    // The boolean result goes back as 1 or 0 after the no-exception header, which
                    // is what the proxy's readInt check expects.
                    reply.writeInt(z ? 1 : 0);
                    return true;
                case TRANSACTION_onTrackChanged /*15*/:
                    data.enforceInterface(DESCRIPTOR);
                    onTrackChanged(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onErrorOccurred /*16*/:
                    data.enforceInterface(DESCRIPTOR);
                    onErrorOccurred(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onDurationChanged /*17*/:
                    data.enforceInterface(DESCRIPTOR);
                    onDurationChanged(data.readLong());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_updatePlaylist /*18*/:
                    data.enforceInterface(DESCRIPTOR);
                    // The long is read into a local before the playlist marker, so the reads
                    // follow the proxy's write order.
                    long readLong = data.readLong();
                    if (data.readInt() != 0) {
                        playlist = Playlist.CREATOR.createFromParcel(data);
                    } else {
                        playlist = null;
                    }
                    updatePlaylist(readLong, playlist);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onPositionChanged /*19*/:
                    data.enforceInterface(DESCRIPTOR);
                    // Left-to-right evaluation reads the string before the long, as the proxy
                    // wrote them.
                    onPositionChanged(data.readString(), data.readLong());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onPlayStateChanged /*20*/:
                    data.enforceInterface(DESCRIPTOR);
                    // A 0 marker means the caller passed null, so no PlayState bytes follow and
                    // none are read.
                    if (data.readInt() != 0) {
                        playState = PlayState.CREATOR.createFromParcel(data);
                    } else {
                        playState = null;
                    }
                    onPlayStateChanged(playState);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onPlaylistChanged /*21*/:
                    data.enforceInterface(DESCRIPTOR);
                    onPlaylistChanged(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onDeviceChanged /*22*/:
                    data.enforceInterface(DESCRIPTOR);
                    onDeviceChanged(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onMessage /*23*/:
                    data.enforceInterface(DESCRIPTOR);
                    onMessage(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onWarning /*24*/:
                    data.enforceInterface(DESCRIPTOR);
                    onWarning(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onPropertyChanged /*25*/:
                    data.enforceInterface(DESCRIPTOR);
                    // Both strings are read inline; the first one read becomes the first argument.
                    onPropertyChanged(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onDownloadStateChanged /*26*/:
                    data.enforceInterface(DESCRIPTOR);
                    // Same marker check as case 20; DownloadState.CREATOR rebuilds the object only
                    // when the marker is nonzero.
                    if (data.readInt() != 0) {
                        downloadState = DownloadState.CREATOR.createFromParcel(data);
                    } else {
                        downloadState = null;
                    }
                    onDownloadStateChanged(downloadState);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onSoundEffectChanged /*27*/:
                    data.enforceInterface(DESCRIPTOR);
                    if (data.readInt() != 0) {
                        soundEffect = SoundEffect.CREATOR.createFromParcel(data);
                    } else {
                        soundEffect = null;
                    }
                    onSoundEffectChanged(soundEffect);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onDeviceRemoved /*28*/:
                    data.enforceInterface(DESCRIPTOR);
                    onDeviceRemoved(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onDeviceAdded /*29*/:
                    data.enforceInterface(DESCRIPTOR);
                    // The last handled code. Its reply holds only the no-exception header, like
                    // every other void method.
                    onDeviceAdded(data.readString());
                    reply.writeNoException();
                    return true;
                // IBinder.INTERFACE_TRANSACTION: reports the interface descriptor
                case 1598968902:
                    // Replies with DESCRIPTOR alone: there is no enforceInterface check and no
                    // exception header, unlike the numbered cases.
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Codes not listed here go to Binder's own handling, which returns false for
                    // codes it does not recognise.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
