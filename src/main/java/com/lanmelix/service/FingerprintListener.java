package com.lanmelix.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * The listener half of the fingerprint service's Binder contract. FingerprintService passes it as a
 * strong binder; the service side turns the binder back into a listener with
 * {@link ListenerStub#asInterface}.
 */
public interface FingerprintListener extends IInterface {

    String DESCRIPTOR = "com.fingerprints.service.IFingerprintListener";

    abstract class ListenerStub extends Binder implements FingerprintListener {

        public ListenerStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** A null binder gives null; the local object is returned as is, any other binder wrapped. */
        public static FingerprintListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof FingerprintListener) {
                return (FingerprintListener) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements FingerprintListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }
        }
    }
}
