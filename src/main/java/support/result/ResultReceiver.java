package support.result;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries a result callback inside a `Parcelable`. Writing an instance lazily creates one
 * `LocalReceiver` binder, and results arriving on it go to `onReceiveResult`, posted to the
 * handler when there is one. An instance read from a parcel keeps the interface that `asInterface`
 * returns for the received binder.
 */
public class ResultReceiver
  implements Parcelable
{
  public static final Parcelable.Creator<ResultReceiver> CREATOR = new Parcelable.Creator<ResultReceiver>()
  {
    public ResultReceiver createFromParcel(Parcel in)
    {
      return new ResultReceiver(in);
    }
    
    public ResultReceiver[] newArray(int size)
    {
      return new ResultReceiver[size];
    }
  };
  
  final boolean local;
  final Handler handler;
  ResultReceiverInterface remote;
  
  ResultReceiver(Parcel in)
  {
    // An unparceled instance has no handler and is not local.
    this.local = false;
    this.handler = null;
    // `asInterface` gives the stub itself when the binder is in this process, a proxy otherwise,
    // and null for a null binder.
    this.remote = ResultReceiverInterface.ResultReceiverStub.asInterface(in.readStrongBinder());
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  /**
   * Ignores results by default; subclasses override it to receive them.
   */
  protected void onReceiveResult(int resultCode, Bundle resultData) {}
  
  public void writeToParcel(Parcel out, int flags)
  {
    // The lock ensures concurrent writes create only one `LocalReceiver`, so every parcel carries
    // the same binder.
    synchronized (this)
    {
      if (this.remote == null) {
        this.remote = new LocalReceiver();
      }
      out.writeStrongBinder(this.remote.asBinder());
      return;
    }
  }
  
  class LocalReceiver
    extends ResultReceiverInterface.ResultReceiverStub
  {
    LocalReceiver() {}
    
    /**
     * With a handler, the result runs on that handler's thread; without one, it runs on whichever
     * thread delivers the binder call.
     */
    public void onResult(int resultCode, Bundle resultData)
    {
      if (ResultReceiver.this.handler != null)
      {
        ResultReceiver.this.handler.post(ResultReceiver.this.new ResultDispatch(resultCode, resultData));
        return;
      }
      ResultReceiver.this.onReceiveResult(resultCode, resultData);
    }
  }
  
  /**
   * Carries the code and data to the handler, then calls `onReceiveResult` with them.
   */
  class ResultDispatch
    implements Runnable
  {
    final int resultCode;
    final Bundle resultData;
    
    ResultDispatch(int resultCode, Bundle resultData)
    {
      this.resultCode = resultCode;
      this.resultData = resultData;
    }
    
    public void run()
    {
      ResultReceiver.this.onReceiveResult(this.resultCode, this.resultData);
    }
  }
}
