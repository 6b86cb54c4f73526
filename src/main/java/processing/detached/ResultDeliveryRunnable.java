/*
 * Runs on the handler's thread once ResultLoaderThread has finished. It cancels the notification
 * for the task's process id, then hands the loaded result, error and parameters to the task.
 */
package processing.detached;

import app.notifications.NotificationHelper;

class ResultDeliveryRunnable implements Runnable
{
   final ResultLoaderThread resultLoader;

   @Override
   public void run()
   {
      NotificationHelper.cancel( resultLoader.task.getContext(), ServiceTransmitter.computeProcessId( resultLoader.taskId ) );
      resultLoader.task.deliverResult( resultLoader.result, resultLoader.error, resultLoader.taskParams );
   }

   ResultDeliveryRunnable( final ResultLoaderThread resultLoader )
   {
      this.resultLoader = resultLoader;
   }
}
