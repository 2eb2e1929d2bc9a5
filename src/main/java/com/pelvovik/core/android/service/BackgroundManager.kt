/*
 * Schedules a persisted periodic job and, on each run, hands the work to
 * BaseApplication.doBackgroundTasks on an IO coroutine, then reports the job finished.
 * scheduleSyncJob must be called with a context before any run happens.
 */
package com.pelvovik.core.android.service

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.util.Log
import com.pelvovik.core.android.BaseApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BackgroundManager : JobService() {

	companion object {
		const val tag = "BackgroundManager"
		private const val jobId = 8765
		/**
		 * The platform may lengthen a periodic job's interval to its own minimum.
		 */
		private const val intervalMillis = 60_000L
		fun scheduleSyncJob(context: Context) {
			val serviceName = ComponentName(context, BackgroundManager::class.java)
			val jobInfo =
				JobInfo.Builder(jobId, serviceName)
					.setPersisted(true)
					.setPeriodic(intervalMillis)
					.build()
			val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
			val result = scheduler.schedule(jobInfo)
			if (result == JobScheduler.RESULT_SUCCESS) {
				Log.v(tag, "Scheduling of sync job succeeded.")
			} else {
				Log.e(tag, "Scheduling of sync job failed.")
			}
		}
	}

	var jobParameters: JobParameters? = null

	override fun onStartJob(params: JobParameters?): Boolean {
		Log.v(tag, "Sync job started.")
		this.jobParameters = params
		CoroutineScope(Dispatchers.IO).launch {
			BaseApplication.instance.doBackgroundTasks(this@BackgroundManager)
			Log.v(tag, "Sync job finished.")
			jobFinished(jobParameters, false)
		}
		// Returning true tells the scheduler that the work continues after this returns, until
		// jobFinished is called.
		return true
	}

	/**
	 * Returning false asks the scheduler not to reschedule a stopped run.
	 */
	override fun onStopJob(params: JobParameters?): Boolean = false
}
