/*
 * Runs a DialogTask's background work while the UI side may detach and reattach, and hands the
 * outcome to whichever task instance is attached when the work ends. execute() runs the work on
 * the calling thread with a NotificationProcessListener. If still attached at the end, it delivers
 * on the UI thread through deliver(); otherwise persistResults() writes parameters, listener and
 * result (or the error) to a gzip file named by the task id. On restore, restoreFromBundles()
 * reuses the transmitter DetachedProcessorService still holds, or recreates the task and lets
 * ResultLoaderThread read the file back. The fields task, detached, readyToDeliver and delivered
 * are written only while holding this object's lock.
 */
package processing.detached;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import app.calendar.task.BackgroundTask;
import app.calendar.task.DialogTask;
import app.resources.ResourceIds;

import app.notifications.NotificationHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPOutputStream;

import app.io.IoUtils;

import navigation.FragmentStackBuilder;

import tk.beldavio.ical.FileContentProvider;
import tk.beldavio.ical.exceptions.SerializableException;
import tk.beldavio.ical.notifications.groups.impl.Background;
import tk.beldavio.ical.processor.NotificationProcessListener;
import tk.beldavio.ical.services.detachedprocessing.DetachedProcessorService;

/**
 * Let somebody else execute your task and reattach it to the calling activity depending on the state.
 */
public class ServiceTransmitter
{
   static final Logger logger = LoggerFactory.getLogger( "tk.beldavio.ical.services.detachedprocessing.ServiceTransmitter" );
   /**
    * Called by deliver() just before the result is handed over; detach() clears it so a detached
    * UI gets no callback.
    */
   public CompletionCallback completionCallback;

   /**
    * Notification id derived by integer division, e.g. task id 1234567890 gives 1234; all ids
    * within the same million map to the same notification.
    */
   static int computeProcessId( long taskId )
   {
      return (int) ( taskId / 1000000 );
   }

   /**
    * Factory matched by class name: attach() and attachDetached() pick the entry whose name equals
    * the stored task class and call createTask() for a fresh instance.
    */
   public abstract static class TransmitterTask
   {
      private String taskClass;

      public TransmitterTask( final Class taskClass )
      {
         this.taskClass = taskClass.getName();
      }

      public final String getTaskClassName()
      {
         return taskClass;
      }

      public abstract Object createTask();
   }

   private long taskId;
   private int processId;

   /**
    * Set by execute() before the work starts; from then on detach() drops the task reference
    * instead of keeping it.
    */
   private boolean dropTaskOnDetach = false;

   public long getTaskId()
   {
      return taskId;
   }

   public interface CompletionCallback
   {
      void onCompleted();
   }

   private NotificationProcessListener progressListener;

   /**
    * Currently attached task, or null once it was dropped on detach. The persist watcher reads a
    * non-null value as "reattached, stop saving".
    */
   private DialogTask task;

   private Toast detachToast;

   private FragmentStackBuilder stateHolder;

   private Serializable taskParams;
   private Serializable result;
   private Exception error;

   private String taskClassName;

   /**
    * The task must be a BackgroundTask, since its task class name is taken here for later
    * re-creation through a TransmitterTask.
    */
   public ServiceTransmitter( final long taskId, final DialogTask task, final FragmentStackBuilder stateHolder, final Serializable taskParams )
   {
      this.taskId = taskId;
      this.processId = computeProcessId( taskId );
      this.task = task;
      this.stateHolder = stateHolder;
      this.taskParams = taskParams;

      this.taskClassName = ( (BackgroundTask) task ).getTaskClass().getName();
      logger.debug( "ServiceTransmitter created: {}/{}", taskId, processId );
   }

   /**
    * Returns the transmitter the service still has registered for this id. Otherwise it creates
    * and starts a new task from the matching factory, starts loading the persisted file into it,
    * and returns null, so delivery then comes from the loader.
    */
   private static ServiceTransmitter attachDetached( long taskId, final String taskClassName, final TransmitterTask... tasks )
   {
      logger.trace( "Attaching detached task: {}", taskId );
      ServiceTransmitter serviceTransmitter = DetachedProcessorService.getProcess( taskId );
      if ( serviceTransmitter == null )
      {
         DialogTask detachedTask = (DialogTask) findTaskClass( taskClassName, tasks ).createTask();
         detachedTask.start();
         // Task is no longer being processed, so load its persisted results.
         startLoading( detachedTask, taskId );
      }
      else
      {
         // Service is still processing, reuse its ServiceTransmitter.
         return serviceTransmitter;
      }
      return null;
   }

   /**
    * new Handler() binds to the calling thread's looper, so this must be called on a thread that
    * has one, and delivery happens there. A second thread polls until the loader ends. When the
    * task asks to cancel, it waits 500 ms, interrupts the loader (closing its stream) and stops
    * polling.
    */
   private static void startLoading( final DialogTask task, final long taskId )
   {
      final Handler handler = new Handler();

      File file = FileContentProvider.getFile( task.getContext(), Long.toString( taskId ) );
      task.getLoader().setLoadingText( ResourceIds.loadingResults );
      final Thread thread = new ResultLoaderThread( file, task, handler, taskId );
      thread.start();
      new Thread()
      {
         @Override
         public void run()
         {
            while ( true )
            {
               if ( !thread.isAlive() )
               {
                  break;
               }
               else
               {
                  if ( task.shouldCancel() )
                  {
                     try
                     {
                        Thread.sleep( 500 );
                     }
                     catch( Exception e )
                     {
                        // ignore
                     }
                     thread.interrupt();
                     logger.warn( "Loading results was interrupted…" );
                     break;
                  }
               }
            }
         }
      }.start();
   }

   /**
    * True between detach() and the next attach(); execute() uses it to choose between delivering
    * directly and persisting.
    */
   private boolean detached;

   /**
    * Set by execute() once result or error is final, so a later attach() delivers from memory
    * instead of restarting progress display.
    */
   private boolean readyToDeliver = false;

   /**
    * Prevents a second delivery and tells execute() whether the outcome still has to be persisted.
    */
   private boolean delivered = false;

   /**
    * Reinstalls the progress listener on the task, runs the completion callback, passes result,
    * error and parameters, then cancels the notification for processId. Its callers, attach() and
    * the UI-thread runnable in execute(), hold the transmitter's lock.
    */
   private void deliver()
   {
      if ( delivered )
      {
         logger.info( "Already delivered…" );
         return;
      }

      logger.info( "Delivering to: " + task );
      delivered = true;

      ( (BackgroundTask) task ).setListener( progressListener );
      if ( completionCallback != null )
      {
         completionCallback.onCompleted();
      }
      task.deliverResult( result, error, taskParams );
      NotificationHelper.cancel( task.getContext(), processId );
   }

   /**
    * Shared with the watcher thread in persistResults: the watcher closes it and sets it null to
    * abort writing, and a null value also ends the watcher's loop.
    */
   private ObjectOutputStream outputStream;

   /**
    * Writes parameters, then listener and result on success, or the error wrapped as needed, in
    * the order ResultLoaderThread reads them. Once a second, a watcher thread checks whether a
    * task was attached again. If so, it closes the stream, so the pending write fails and the
    * partial file is deleted.
    */
   private void persistResults( final Context context )
   {
      File file = null;
      outputStream = null;
      try
      {
         // Aborts the serialization as soon as the task gets attached again.
         Thread thread = new Thread()
         {
            @Override
            public void run()
            {
               do
               {
                  try
                  {
                     Thread.sleep( 1000 );
                  }
                  catch( Exception e )
                  {
                     // ignore
                  }
                  if ( task != null )
                  {
                     logger.warn( "Saving results was interrupted…" );
                     ObjectOutputStream stream = outputStream;
                     outputStream = null;
                     IoUtils.closeQuietly( stream );
                     return;
                  }
               }
               while ( outputStream != null );
            }
         };
         thread.start();
      }
      catch( Exception e )
      {
         logger.error( "Could not span thread to watch detached delivery serialization…", e );
      }
      try
      {
         file = FileContentProvider.getFile( context, Long.toString( taskId ) );
         logger.info( "Saving results to: {}", file.getPath() );
         // The notification shows the saving state before the write begins.
         progressListener.onFinish( context.getString( ResourceIds.savingResults ), false, false );
         outputStream = new ObjectOutputStream( new GZIPOutputStream( new FileOutputStream( file ) ) );
         outputStream.writeObject( taskParams );
         // A null error selects the success layout; the loader recognises the error layout by the
         // second object being an Exception.
         if ( error == null )
         {
            outputStream.writeObject( progressListener );
            outputStream.writeObject( this.result );
         }
         else
         {
            if ( error instanceof SerializableException )
            {
               outputStream.writeObject( error );
            }
            else
            {
               // Errors of other types are wrapped in a SerializableException built with the
               // context before being written.
               outputStream.writeObject( new SerializableException( error, context ) );
            }
         }
         outputStream.close();
         logger.info( "Saving results to: {} finished.", file.getPath() );
         // The lock orders this check against attach(). If a task was attached while writing,
         // readyToDeliver already made it deliver from memory, so the file is redundant and
         // removed.
         synchronized( this )
         {
            if ( task == null )
            {

               progressListener.updateNotificationProgress( context.getString( ResourceIds.resultsSaved ), true, true );
            }
            else
            {
               logger.warn( "Task was attached meanwhile…" );
               file.delete();
            }
         }
      }
      catch( Exception e )
      {
         logger.error( "Could not persist…", e );
         if ( outputStream != null )
         {
            synchronized( this )
            {
               if ( task == null )
               {
                  progressListener.updateNotificationProgress( context.getString( ResourceIds.resultsSaved ), true, true );
               }
            }
         }
         // Any failure removes the partial file; a later load then cannot open it and reports a
         // ProcessingCancelledException.
         if ( file != null )
         {
            file.delete();
         }
      }
      finally
      {
         IoUtils.closeQuietly( outputStream );
         outputStream = null;
      }
   }

   /**
    * Linear search using TextUtils.equals, where the first match wins; returns null when nothing
    * matches or no tasks are given.
    */
   private static TransmitterTask findTaskClass( final String taskClassName, final TransmitterTask... tasks )
   {
      TransmitterTask task = null;
      for ( final TransmitterTask newTask : tasks )
      {
         if ( TextUtils.equals( taskClassName, newTask.getTaskClassName() ) )
         {
            task = newTask;
            break;
         }
      }
      return task;
   }

   /**
    * True if either bundle holds the id key written by saveState() or execute().
    */
   public static boolean hasSavedState( final Bundle bundle, final Bundle bundle2 )
   {
      return ( bundle != null && bundle.containsKey( "ServiceTransmitterId" ) ) ||
            ( bundle2 != null && bundle2.containsKey( "ServiceTransmitterId" ) );
   }

   /**
    * The first bundle wins and its keys are removed, so a repeated call falls through to the
    * second bundle, whose keys are kept. A zero id or missing class name yields null. Otherwise it
    * returns attachDetached's result, which is also null when results are being loaded from file.
    */
   public static ServiceTransmitter restoreFromBundles( final Bundle bundle, final Bundle bundle2, final TransmitterTask... tasks )
   {
      logger.info( "onRetainInstanceState…" );

      final long taskId;
      final String taskClassName;
      if ( bundle != null && bundle.containsKey( "ServiceTransmitterId" ) )
      {
         taskId = bundle.getLong( "ServiceTransmitterId" );
         taskClassName = bundle.getString( "ServiceTransmitterTaskClass" );
         bundle.remove( "ServiceTransmitterId" );
         bundle.remove( "ServiceTransmitterTaskClass" );
      }
      else if ( bundle2 != null && bundle2.containsKey( "ServiceTransmitterId" ) )
      {
         taskId = bundle2.getLong( "ServiceTransmitterId" );
         taskClassName = bundle2.getString( "ServiceTransmitterTaskClass" );
      }
      else
      {
         taskId = 0;
         taskClassName = null;
      }
      if ( taskId != 0 && taskClassName != null )
      {
         return attachDetached( taskId, taskClassName, tasks );
      }
      return null;
   }

   public synchronized void attach( final TransmitterTask... tasks )
   {
      // Clearing the toast here stops the runnable detach() posted from showing it, if reattached
      // within its 100 ms delay.
      if ( detachToast != null )
      {
         detachToast = null;
      }

      logger.info( "Attaching…" );

      detached = false;

      // A fresh task is always created for the new UI; the previous instance is not reused.
      task = (DialogTask) findTaskClass( taskClassName, tasks ).createTask();

      // If the work has already finished, the result goes straight to the new task. Otherwise
      // progress reporting is pointed back at it and the notification is cancelled.
      if ( readyToDeliver )
      {
         deliver();
      }
      else
      {
         task.start();

         if ( progressListener != null )
         {
            progressListener.setActiveContext( task.getContext() );

            ( (BackgroundTask) task ).setListener( progressListener );
         }
         NotificationHelper.cancel( task.getContext(), processId );
      }
   }

   /**
    * Requires an attached task, since the toast uses its context, and a looper on the calling
    * thread for the delayed post. The progress listener loses its task listener and active
    * context, so it stops reporting to the detached UI.
    */
   public synchronized void detach()
   {
      logger.info( "Detaching…" );
      detachToast = Toast.makeText( task.getContext(), ResourceIds.taskDetached, Toast.LENGTH_LONG );
      new Handler().postDelayed( new Runnable()
      {
         @Override
         public void run()
         {
            synchronized( ServiceTransmitter.this )
            {
               if ( detachToast != null )
               {
                  detachToast.show();
                  detachToast = null;
               }
            }
         }
      }, 100 );

      if ( dropTaskOnDetach )
      {
         task = null;
      }
      detached = true;

      if ( progressListener != null )
      {
         progressListener.setListener( null );
         progressListener.setActiveContext( null );
      }
      completionCallback = null;
   }

   /**
    * Writes the same two keys that hasSavedState() and restoreFromBundles() look for.
    */
   public void saveState( final Bundle outState )
   {
      outState.putLong( "ServiceTransmitterId", getTaskId() );
      outState.putString( "ServiceTransmitterTaskClass", taskClassName );
   }

   /**
    * Runs the work synchronously on the calling thread and returns only after the outcome was
    * delivered or persisted. The id and class name are first stored in the state holder's last
    * arguments, where restoreFromBundles() can later find them.
    */
   public void execute( final Context context )
   {
      stateHolder.getLastArgs().putLong( "ServiceTransmitterId", this.taskId );
      stateHolder.getLastArgs().putString( "ServiceTransmitterTaskClass", taskClassName );

      progressListener = new NotificationProcessListener( context, processId, stateHolder, new Background() );

      try
      {
         synchronized( this )
         {
            dropTaskOnDetach = true;

            ( (BackgroundTask) task ).setListener( progressListener );
            // A detach that happened before execution starts the listener already detached.
            if ( detached )
            {
               progressListener.setListener( null );
               progressListener.setActiveContext( null );
            }
            else
            {
               progressListener.setActiveContext( ( task.getContext() ) );
            }
         }

         result = (Serializable) ( (BackgroundTask) task ).executeTask( context, progressListener, taskParams );

         // Clears the task if detached during the work, so the completion step below skips
         // delivery.
         synchronized( this )
         {
            if ( detached )
            {
               task = null;
            }
         }
      }
      catch( Exception e )
      {
         this.error = e;
         synchronized( this )
         {
            if ( detached )
            {
               task = null;
            }
         }
      }

      // The latch holds this thread until the UI-thread attempt has run, so delivered is settled
      // before choosing to persist. Example: a detach between posting and running leaves delivered
      // false, and the outcome is saved.
      final CountDownLatch latch = new CountDownLatch( 1 );
      synchronized( this )
      {
         // Set before checking detached, so an attach() arriving after this point delivers from
         // memory even while persisting is under way.
         readyToDeliver = true;

         // Maybe we were detached during execution:
         if ( !detached && task != null && task.shouldFinish( true ) )
         {
            task.getActivity().runOnUiThread( new Runnable()
            {
               public void run()
               {
                  synchronized( ServiceTransmitter.this )
                  {
                     if ( !detached )
                     {
                        deliver();
                     }
                     latch.countDown();
                  }
               }
            } );
         }
         else
         {
            latch.countDown();
         }
      }
      try
      {
         // An interrupt ends the wait early; delivered may still be false then, and the outcome is
         // persisted.
         latch.await();
      }
      catch( InterruptedException e )
      {
         // ignore
      }
      if ( !delivered )
      {
         persistResults( context );
      }
   }

   public void setCompletionCallback( final CompletionCallback completionCallback )
   {
      this.completionCallback = completionCallback;
   }
}
