/*
 * Carries one-way invalidation notices, each a string array of names, across a binder boundary. A
 * local object extends Stub and implements onInvalidated, and its onTransact unpacks incoming call
 * 1 and hands the array to that method. A caller turns a received IBinder into this interface
 * through asInterface. That gives back the same-process object directly, or wraps a remote binder
 * in Proxy, which writes the token and the array and sends call 1. The descriptor string must
 * match on both sides, since Proxy writes it and onTransact checks it.
 */
package androidx.room;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMultiInstanceInvalidationCallback extends IInterface {

    public static abstract class Stub extends Binder implements IMultiInstanceInvalidationCallback {
        @Override // android.os.Binder, android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        public Stub() {
            // Attaching the descriptor lets queryLocalInterface on this binder return this object,
            // so asInterface skips the proxy within the same process.
            attachInterface(this, "androidx.room.IMultiInstanceInvalidationCallback");
        }

        public static IMultiInstanceInvalidationCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("androidx.room.IMultiInstanceInvalidationCallback");
            if (localInterface != null && (localInterface instanceof IMultiInstanceInvalidationCallback)) {
                return (IMultiInstanceInvalidationCallback) localInterface;
            }
            return new Proxy(binder);
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only codes 1 to 16777215 have their token checked; a parcel carrying a different
            // descriptor makes enforceInterface throw.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("androidx.room.IMultiInstanceInvalidationCallback");
            }
            if (code != 1598968902) {
                if (code != 1) {
                    return super.onTransact(code, data, reply, flags);
                }
                onInvalidated(data.createStringArray());
                return true;
            }
            reply.writeString("androidx.room.IMultiInstanceInvalidationCallback");
            return true;
        }

        private static class Proxy implements IMultiInstanceInvalidationCallback {
            private IBinder mRemote;

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // androidx.room.IMultiInstanceInvalidationCallback
            public void onInvalidated(String[] names) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("androidx.room.IMultiInstanceInvalidationCallback");
                    data.writeStringArray(names);
                    // Flag 1 with a null reply sends the call one-way, so this returns without
                    // waiting for the remote handler; finally recycles the parcel even if transact
                    // throws.
                    this.mRemote.transact(1, data, null, 1);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    void onInvalidated(String[] names) throws RemoteException;
}
