/*
 * Defines a three-call binder protocol. registerCallback passes a callback binder and a name and
 * gets an int back, unregisterCallback passes a callback and an int id, and broadcastInvalidation
 * passes an id and a string array. Stub.onTransact maps call codes 1, 2 and 3 to those methods,
 * and Proxy builds matching parcels on the client side, so the order of fields each Proxy method
 * writes must equal the order onTransact reads them. Calls 1 and 2 wait for a reply and carry any
 * remote exception back; call 3 is one-way and returns nothing.
 */
package androidx.room;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMultiInstanceInvalidationService extends IInterface {
    void broadcastInvalidation(int id, String[] names) throws RemoteException;

    int registerCallback(IMultiInstanceInvalidationCallback callback, String name) throws RemoteException;

    void unregisterCallback(IMultiInstanceInvalidationCallback callback, int id);

    public static abstract class Stub extends Binder implements IMultiInstanceInvalidationService {
        @Override // android.os.Binder, android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        public Stub() {
            attachInterface(this, "androidx.room.IMultiInstanceInvalidationService");
        }

        public static IMultiInstanceInvalidationService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // queryLocalInterface only finds an object in the same process that attached this
            // descriptor; any other binder is wrapped in a Proxy, and a null binder yields null.
            IInterface localInterface = binder.queryLocalInterface("androidx.room.IMultiInstanceInvalidationService");
            if (localInterface != null && (localInterface instanceof IMultiInstanceInvalidationService)) {
                return (IMultiInstanceInvalidationService) localInterface;
            }
            return new Proxy(binder);
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes outside 1 to 16777215 skip the descriptor check and go straight to the
            // dispatch below.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("androidx.room.IMultiInstanceInvalidationService");
            }
            if (code != 1598968902) {
                if (code != 1) {
                    if (code == 2) {
                        // The callback binder is read before the int, matching the write order in
                        // Proxy.unregisterCallback.
                        unregisterCallback(IMultiInstanceInvalidationCallback.Stub.asInterface(data.readStrongBinder()), data.readInt());
                        // writeNoException goes first so the caller's readException sees a clean
                        // status before any result data.
                        reply.writeNoException();
                        return true;
                    } else if (code != 3) {
                        return super.onTransact(code, data, reply, flags);
                    } else {
                        // No reply is written because the proxy sends this call one-way with a
                        // null reply parcel.
                        broadcastInvalidation(data.readInt(), data.createStringArray());
                        return true;
                    }
                }
                int result = registerCallback(IMultiInstanceInvalidationCallback.Stub.asInterface(data.readStrongBinder()), data.readString());
                reply.writeNoException();
                // The int follows the exception status, which is the order Proxy.registerCallback
                // reads them back.
                reply.writeInt(result);
                return true;
            }
            reply.writeString("androidx.room.IMultiInstanceInvalidationService");
            return true;
        }

        private static class Proxy implements IMultiInstanceInvalidationService {
            private IBinder mRemote;

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // androidx.room.IMultiInstanceInvalidationService
            public int registerCallback(IMultiInstanceInvalidationCallback callback, String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("androidx.room.IMultiInstanceInvalidationService");
                    data.writeStrongInterface(callback);
                    data.writeString(name);
                    // Flag 0 makes transact block until the service has written its reply.
                    this.mRemote.transact(1, data, reply, 0);
                    // readException rethrows an exception recorded by the service before the int
                    // is read.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // androidx.room.IMultiInstanceInvalidationService
            public void unregisterCallback(IMultiInstanceInvalidationCallback callback, int id) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("androidx.room.IMultiInstanceInvalidationService");
                    data.writeStrongInterface(callback);
                    data.writeInt(id);
                    this.mRemote.transact(2, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    // The interface method declares no RemoteException, so a failed call is rethrown unchecked.
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // androidx.room.IMultiInstanceInvalidationService
            public void broadcastInvalidation(int id, String[] names) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("androidx.room.IMultiInstanceInvalidationService");
                    data.writeInt(id);
                    data.writeStringArray(names);
                    // One-way flag 1 and a null reply mean the broadcast returns at once, with no
                    // result or remote exception reported back.
                    this.mRemote.transact(3, data, null, 1);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
