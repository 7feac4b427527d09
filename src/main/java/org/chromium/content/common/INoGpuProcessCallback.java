/*
 * Carries two one-way string notifications, a source URL and meta info, between processes over
 * Binder. Stub receives transactions and dispatches them to the abstract callback methods, while
 * Proxy writes each call into a Parcel and sends it without waiting for a reply. asInterface picks
 * between the two: a local Stub is used directly, and a remote binder is wrapped in a Proxy.
 */
package org.chromium.content.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback interface for passing a source URL and meta info across processes.
 */
public interface INoGpuProcessCallback extends IInterface {
    /**
     * Delivers a source URL (one-way call).
     */
    void onSourceUrlCallback(String sourceUrl) throws RemoteException;

    /**
     * Delivers meta info (one-way call).
     */
    void onMetaInfoCallback(String metaInfo) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements INoGpuProcessCallback {
        /**
         * Proxy writes this value as the interface token and Stub checks it, so both sides must
         * use the identical string; queryLocalInterface also matches on it.
         */
        private static final String DESCRIPTOR = "org.chromium.content.common.INoGpuProcessCallback";

        static final int TRANSACTION_onSourceUrlCallback = IBinder.FIRST_CALL_TRANSACTION;
        /**
         * The codes are consecutive from FIRST_CALL_TRANSACTION: source URL is FIRST, meta info is
         * FIRST + 1. Both processes must agree on this numbering.
         */
        static final int TRANSACTION_onMetaInfoCallback = IBinder.FIRST_CALL_TRANSACTION + 1;

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an INoGpuProcessCallback interface,
         * generating a proxy if needed.
         */
        public static INoGpuProcessCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // When the binder lives in this process, this returns the Stub itself, so calls skip
            // parceling entirely.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof INoGpuProcessCallback) {
                return (INoGpuProcessCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers descriptor queries from the Binder framework by writing DESCRIPTOR into
                // the reply.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onSourceUrlCallback:
                    // Rejects the parcel if its leading token is not DESCRIPTOR, before any
                    // payload is read.
                    data.enforceInterface(DESCRIPTOR);
                    String url = data.readString();
                    // No reply is written because callers send these calls one-way with a null
                    // reply parcel.
                    this.onSourceUrlCallback(url);
                    return true;
                case TRANSACTION_onMetaInfoCallback:
                    data.enforceInterface(DESCRIPTOR);
                    String meta = data.readString();
                    this.onMetaInfoCallback(meta);
                    return true;
            }
            // Codes this interface does not know go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements INoGpuProcessCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onSourceUrlCallback(String url) throws RemoteException  {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(url);
                    // FLAG_ONEWAY makes transact return without waiting, so nothing the remote
                    // implementation does comes back to this caller.
                    mRemote.transact(
                            Stub.TRANSACTION_onSourceUrlCallback, data, null, FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    data.recycle();
                }
            }

            @Override
            public void onMetaInfoCallback(String meta) throws RemoteException  {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(meta);
                    mRemote.transact(
                            Stub.TRANSACTION_onMetaInfoCallback, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
