/*
 * Job service whose refresh work runs on a BackgroundTask given the job parameters and the
 * service.
 */
package net.zenmerel.widget;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import kotlin.jvm.internal.Intrinsics;

import tasks.BackgroundTask;

import text.ActionRunnable;

public final class RefreshJob extends JobService {
    /**
     * The periodic full refresh, job id 4, every 30 minutes or every hour when "hourly" is set. A
     * pending one at that rate is kept, since scheduling it again would stop it while it runs.
     */
    public static void schedule(Context context) {
        PersistableBundle bundle = new PersistableBundle();
        bundle.putInt("full", 1);
        long minutes = context.getSharedPreferences("hn", 0).getBoolean("hourly", false) ? 60 : 30;
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        JobInfo pending = scheduler.getPendingJob(4);
        if (pending != null && pending.getIntervalMillis() == minutes * 60000L) return;
        JobInfo info = new JobInfo.Builder(4, new ComponentName(context, RefreshJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(minutes * 60000L).setExtras(bundle).build();
        scheduler.schedule(info);
    }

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
