/*
 * Job service whose refresh work runs on a BackgroundTask given the job parameters and the
 * service.
 */
package net.zenmerel.widget;

import android.app.job.JobParameters;
import android.app.job.JobService;

import internal.Intrinsics;

import tasks.BackgroundTask;

import text.ActionRunnable;

public final class RefreshJob extends JobService {
    @Override // android.app.job.JobService
    public final boolean onStartJob(JobParameters params) {
        Intrinsics.checkNotNullParameter(params, "params");
        new BackgroundTask(new ActionRunnable(params, this, 7)).start();
        // true tells the scheduler the work goes on after this method returns.
        return true;
    }

    @Override // android.app.job.JobService
    public final boolean onStopJob(JobParameters params) {
        Intrinsics.checkNotNullParameter(params, "params");
        // false asks the scheduler not to reschedule a job stopped early.
        return false;
    }
}
