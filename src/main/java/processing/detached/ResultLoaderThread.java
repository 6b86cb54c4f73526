/*
 * Reads a detached task's persisted outcome back from a gzip-compressed object stream file. If the
 * task still wants it, posts a ResultDeliveryRunnable to the given handler. The file holds the
 * parameters first, then either an Exception or a progress listener followed by the result, the
 * order ServiceTransmitter.persistResults writes. interrupt() closes the stream so a blocked read
 * fails and ends as a cancellation error. The file is deleted whatever the outcome.
 */
package processing.detached;

import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;

import app.calendar.task.BackgroundTask;
import app.calendar.task.DialogTask;

import app.io.IoUtils;

import tk.beldavio.ical.exceptions.DeferredTaskNotReattachableException;
import tk.beldavio.ical.exceptions.ProcessingCancelledException;
import tk.beldavio.ical.processor.CountingProcessListener;

class ResultLoaderThread extends Thread
{
   final File file;
   final DialogTask task;
   final Handler handler;
   final long taskId;
   /**
    * Set by run and cleared by interrupt; the catch in run reads a null value here as
    * cancellation.
    */
   private ObjectInputStream inputStream = null;
   Serializable taskParams;
   Serializable result;
   Exception error;

   ResultLoaderThread( final File file, final DialogTask task, final Handler handler, final long taskId )
   {
      this.file = file;
      this.task = task;
      this.handler = handler;
      this.taskId = taskId;
   }

   /**
    * Closing the stream makes a read blocked in run throw, since an interrupt flag alone would not
    * stop it.
    */
   @Override
   public void interrupt()
   {
      super.interrupt();
      ObjectInputStream inputStream = this.inputStream;
      this.inputStream = null;
      IoUtils.closeQuietly( inputStream );
   }

   @Override
   public void run()
   {
      try
      {
         ServiceTransmitter.logger.info( "Loading results from: {}", file.getPath() );
         inputStream = new ObjectInputStream( new GZIPInputStream( new FileInputStream( file ) ) );
         this.taskParams = (Serializable) inputStream.readObject();
         final Object object = inputStream.readObject();
         // The second object tells the two file layouts apart: an Exception means a failed run,
         // anything else is the listener that precedes the result.
         if ( object instanceof Exception )
         {
            this.error = (Exception) object;
         }
         else
         {
            this.error = null;
            ( (BackgroundTask) task ).setListener( (CountingProcessListener) object );
            this.result = (Serializable) inputStream.readObject();
         }
         ServiceTransmitter.logger.info( "Loading results from: {} finished.", file.getPath() );
      }
      catch( Exception e )
      {
         ( (BackgroundTask) task ).setListener( new CountingProcessListener() );
         // Null means the file never opened (for example, it was already deleted) or interrupt()
         // cleared the stream, so this counts as cancellation. Otherwise the content itself could
         // not be read.
         if ( inputStream == null )
         {
            this.error = new ProcessingCancelledException();
         }
         else
         {
            this.error = new DeferredTaskNotReattachableException( e );
         }
      }
      finally
      {
         // Deleting in every outcome means persisted results are consumed at most once.
         file.delete();
         IoUtils.closeQuietly( inputStream );
      }

      // shouldFinish(true) lets the task decline; then nothing is delivered and the loaded values
      // are discarded with this thread.
      if ( task.shouldFinish( true ) )
      {
         handler.post( new ResultDeliveryRunnable( this ) );
      }

   }
}
