package support.result;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

public class ResultReceiver
  implements Parcelable
{
  public static final Parcelable.Creator<ResultReceiver> CREATOR = new Parcelable.Creator<ResultReceiver>()
  {
    public ResultReceiver createFromParcel(Parcel paramParcel)
    {
      return new ResultReceiver(paramParcel);
    }
    
    public ResultReceiver[] newArray(int paramInt)
    {
      return new ResultReceiver[paramInt];
    }
  };
  
  final boolean local;
  final Handler handler;
  ResultReceiverInterface remote;
  
  /**
   * A receiver rebuilt from a Parcel is never local and has no handler. Results reach it only
   * through the unparcelled binder.
   */
  ResultReceiver(Parcel paramParcel)
  {
    this.local = false;
    this.handler = null;
    this.remote = ResultReceiverInterface.ResultReceiverStub.asInterface(paramParcel.readStrongBinder());
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  /**
   * Does nothing by default; subclasses override it to handle results.
   */
  protected void onReceiveResult(int paramInt, Bundle paramBundle) {}
  
  public void writeToParcel(Parcel paramParcel, int paramInt)
  {
    // The stub is created lazily under the lock, so every later parcelling of this receiver writes
    // the same binder.
    synchronized (this)
    {
      if (this.remote == null) {
        this.remote = new LocalReceiver();
      }
      paramParcel.writeStrongBinder(this.remote.asBinder());
      return;
    }
  }
  
  class LocalReceiver
    extends ResultReceiverInterface.ResultReceiverStub
  {
    LocalReceiver() {}
    
    public void onResult(int paramInt, Bundle paramBundle)
    {
      // With a handler, the result runs on that handler's thread. Without one, it runs on the
      // thread that called onResult.
      if (ResultReceiver.this.handler != null)
      {
        ResultReceiver.this.handler.post(ResultReceiver.this.new ResultDispatch(paramInt, paramBundle));
        return;
      }
      ResultReceiver.this.onReceiveResult(paramInt, paramBundle);
    }
  }
  
  class ResultDispatch
    implements Runnable
  {
    final int resultCode;
    final Bundle resultData;
    
    ResultDispatch(int paramInt, Bundle paramBundle)
    {
      this.resultCode = paramInt;
      this.resultData = paramBundle;
    }
    
    public void run()
    {
      ResultReceiver.this.onReceiveResult(this.resultCode, this.resultData);
    }
  }
}
