/*
 * Defines a binder callback that carries a batch add result, two ints, across processes. A sender
 * gets a Proxy from Stub.asInterface and calls onAddResult. The Proxy writes the descriptor and
 * both ints into a Parcel and sends transaction 1. The receiving Stub.onTransact checks the
 * descriptor, reads the ints in the same order and calls the implementer's onAddResult. The
 * descriptor string must be identical in the constructor, asInterface, onTransact and the Proxy,
 * or the local lookup and enforceInterface both fail.
 */
package com.mi.umi.controlpoint;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AddToPlaylistBatchListener extends IInterface {
    void onAddResult(int paramInt1, int paramInt2) throws RemoteException;

    static abstract class Stub extends Binder implements AddToPlaylistBatchListener {
        public Stub() {
            attachInterface(this, "com.mi.umi.controlpoint.IAddToPlaylistBatchListener");
        }

        /**
         * Returns the object itself when the binder lives in this process, so calls skip
         * parceling; any other binder is wrapped in a new Proxy, and a null binder yields null.
         */
        public static AddToPlaylistBatchListener asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface iInterface = binder.queryLocalInterface("com.mi.umi.controlpoint.IAddToPlaylistBatchListener");
            if ((iInterface != null) && ((iInterface instanceof AddToPlaylistBatchListener))) {
                return (AddToPlaylistBatchListener) iInterface;
            }
            return new Stub.Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean isSuccess = true;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.mi.umi.controlpoint.IAddToPlaylistBatchListener");
                    break;
                }
                case 1: {
                    data.enforceInterface("com.mi.umi.controlpoint.IAddToPlaylistBatchListener");
                    // Reads must follow the Proxy's write order: the first int is failCount, the
                    // second trackCount.
                    int i = data.readInt();
                    int j = data.readInt();
                    onAddResult(i, j);
                    reply.writeNoException();
                    break;
                }
                default:
                    isSuccess = super.onTransact(code, data, reply, flags);
                    break;
            }

            return isSuccess;
        }

        private static class Proxy implements AddToPlaylistBatchListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void onAddResult(int failCount, int trackCount) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.mi.umi.controlpoint.IAddToPlaylistBatchListener");
                    data.writeInt(failCount);
                    data.writeInt(trackCount);
                    // Flags 0 make this a two-way call that blocks until the remote side replies;
                    // readException then rethrows any exception recorded in the reply.
                    mRemote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
