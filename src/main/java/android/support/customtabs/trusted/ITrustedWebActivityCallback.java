/*
 * Defines a one-method Binder callback and the code that carries it between processes.
 * Stub.asInterface turns an IBinder into either a local implementation or a Proxy.
 * Proxy.onExtraCallback writes the name and an optional Bundle into a Parcel and sends transaction
 * code 2. Stub.onTransact on the receiving side reads the same fields in the same order and calls
 * the implementer's onExtraCallback, so both ends must agree on DESCRIPTOR, the code and the field
 * order.
 */
package android.support.customtabs.trusted;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback interface registered under the ITrustedWebActivityCallback descriptor.
 */
public interface ITrustedWebActivityCallback extends IInterface {

    /**
     * Delivers a named callback with its arguments.
     * @param callbackName the name of callback.
     * @param args arguments for the callback.
     */
    void onExtraCallback(String callbackName, Bundle args) throws RemoteException;

    abstract class Stub extends Binder implements ITrustedWebActivityCallback {

        /**
         * Interface token that Proxy writes and onTransact checks with enforceInterface; it is
         * also the key passed to queryLocalInterface.
         */
        private static final String DESCRIPTOR =
                "android.support.customtabs.trusted.ITrustedWebActivityCallback";

        /**
         * Shared by Proxy's transact call and the switch in onTransact; if only one side changes
         * it, calls fall through to super.onTransact.
         */
        static final int TRANSACTION_onExtraCallback = 2;

        /**
         * Returns null for a null binder, the local object when queryLocalInterface yields an
         * implementation, and otherwise a Proxy that forwards calls through transact.
         */
        public static ITrustedWebActivityCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);

            if (iInterface != null && iInterface instanceof ITrustedWebActivityCallback) {
                return (ITrustedWebActivityCallback) iInterface;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                // Fields are read in the order Proxy writes them: token, name, then an int flag.
                // Any nonzero flag means a Bundle follows; 0 leaves args null.
                case TRANSACTION_onExtraCallback:
                    data.enforceInterface(DESCRIPTOR);
                    String callbackName = data.readString();
                    Bundle args = null;
                    if (0 != data.readInt()) {
                        args = Bundle.CREATOR.createFromParcel(data);
                    }
                    onExtraCallback(callbackName, args);
                    // Writes the success header that Proxy consumes with reply.readException.
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ITrustedWebActivityCallback {

            private IBinder remote;

            Proxy(IBinder obj) {
                remote = obj;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            // Writes the call in the layout read by Stub.onTransact
            @Override
            public void onExtraCallback(String callbackName, Bundle args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(callbackName);
                    if (args != null) {
                        data.writeInt(1);
                        args.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 make this a blocking two-way call, so the reply exists when
                    // readException checks it.
                    remote.transact(TRANSACTION_onExtraCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels come from the pool via obtain and go back in finally, even when
                    // transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
