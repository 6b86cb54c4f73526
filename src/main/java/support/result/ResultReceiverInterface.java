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
  public abstract void onResult(int paramInt, Bundle paramBundle);
  
  abstract class ParcelHelper
  {
    private static Object parcelableOrNull(Parcel paramParcel, Parcelable.Creator paramCreator)
    {
      // The flag int comes first. A non-zero flag means a parcelable follows, and zero yields null
      // without reading further.
      if (paramParcel.readInt() != 0) {
        return paramCreator.createFromParcel(paramParcel);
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
      attachInterface(this, "android.support.v4.os.IResultReceiver");
    }
    
    public static ResultReceiverInterface asInterface(IBinder paramIBinder)
    {
      if (paramIBinder == null) {
        return null;
      }
      // A binder from this same process returns its local object, so calls skip the proxy and any
      // parcelling.
      IInterface localInterface = paramIBinder.queryLocalInterface("android.support.v4.os.IResultReceiver");
      if ((localInterface != null) && ((localInterface instanceof ResultReceiverInterface))) {
        return (ResultReceiverInterface)localInterface;
      }
      return new ResultReceiverProxy(paramIBinder);
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    public boolean onTransact(int paramInt1, Parcel paramParcel1, Parcel paramParcel2, int paramInt2)
      throws RemoteException
    {
      // Codes 1 through 16777215 are the user transaction range, and each must start with the
      // matching interface token. enforceInterface throws if it does not.
      if ((paramInt1 >= 1) && (paramInt1 <= 16777215)) {
        paramParcel1.enforceInterface("android.support.v4.os.IResultReceiver");
      }
      // This is the Binder descriptor query. The reply is only the descriptor string.
      if (paramInt1 != 1598968902)
      {
        if (paramInt1 != 1) {
          return super.onTransact(paramInt1, paramParcel1, paramParcel2, paramInt2);
        }
        // The read order must match the writer: the result code, then the optional Bundle.
        onResult(paramParcel1.readInt(), (Bundle)ParcelHelper.parcelableOrNull(paramParcel1, Bundle.CREATOR));
        return true;
      }
      paramParcel2.writeString("android.support.v4.os.IResultReceiver");
      return true;
    }
    
    private static class ResultReceiverProxy
      implements ResultReceiverInterface
    {
      private IBinder remote;
      
      ResultReceiverProxy(IBinder paramIBinder)
      {
        this.remote = paramIBinder;
      }
      
      public IBinder asBinder()
      {
        return this.remote;
      }
      
      // This proxy only exposes the remote binder; it does not forward results.
      public void onResult(int paramInt, Bundle paramBundle)
      {
        throw new UnsupportedOperationException();
      }
    }
  }
}
