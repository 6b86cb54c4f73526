/*
 * Defines the binder interface for a one-call result callback. `ResultReceiverStub` registers a
 * descriptor, unpacks incoming calls into `onResult`, and through `asInterface` gives callers
 * either the local object or a `ResultReceiverProxy`. The proxy only exposes the remote binder.
 */
package support.result;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ResultReceiverInterface
  extends IInterface
{
  public abstract void onResult(int resultCode, Bundle resultData);
  
  abstract class ParcelHelper
  {
    /**
     * Reads an int flag first: nonzero means the creator reads an object from the parcel, and zero
     * means null.
     */
    private static Object parcelableOrNull(Parcel parcel, Parcelable.Creator creator)
    {
      if (parcel.readInt() != 0) {
        return creator.createFromParcel(parcel);
      }
      return null;
    }
  }
  
  abstract class ResultReceiverStub
    extends Binder
    implements ResultReceiverInterface
  {
    public ResultReceiverStub()
    {
      // Registering the descriptor lets `queryLocalInterface` in the same process return this
      // stub.
      attachInterface(this, "android.support.v4.os.IResultReceiver");
    }
    
    public static ResultReceiverInterface asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface("android.support.v4.os.IResultReceiver");
      if ((localInterface != null) && ((localInterface instanceof ResultReceiverInterface))) {
        return (ResultReceiverInterface)localInterface;
      }
      return new ResultReceiverProxy(binder);
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    /**
     * Incoming call transactions must carry the descriptor token. `INTERFACE_TRANSACTION` is
     * answered with the descriptor, `FIRST_CALL_TRANSACTION` becomes `onResult` with an int code
     * and a nullable `Bundle`, and other codes go to `Binder`. No reply is written for `onResult`.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      if ((code >= IBinder.FIRST_CALL_TRANSACTION) && (code <= IBinder.LAST_CALL_TRANSACTION)) {
        data.enforceInterface("android.support.v4.os.IResultReceiver");
      }
      if (code != IBinder.INTERFACE_TRANSACTION)
      {
        if (code != IBinder.FIRST_CALL_TRANSACTION) {
          return super.onTransact(code, data, reply, flags);
        }
        onResult(data.readInt(), (Bundle)ParcelHelper.parcelableOrNull(data, Bundle.CREATOR));
        return true;
      }
      reply.writeString("android.support.v4.os.IResultReceiver");
      return true;
    }
    
    private static class ResultReceiverProxy
      implements ResultReceiverInterface
    {
      private IBinder remote;
      
      ResultReceiverProxy(IBinder binder)
      {
        this.remote = binder;
      }
      
      public IBinder asBinder()
      {
        return this.remote;
      }
      
      // This proxy only exposes the remote binder; it does not forward results.
      public void onResult(int resultCode, Bundle resultData)
      {
        throw new UnsupportedOperationException();
      }
    }
  }
}
