/*
 * Runs folder sync as a scheduled job; a FolderSyncTask does the work and marks the job finished,
 * without a reschedule, when it completes.
 */
package com.lantetor.navexplorer.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.lantetor.navexplorer.task.FolderSyncTask;

public class SyncFoldersJob extends JobService {
    @Override
    public boolean onStartJob(final JobParameters params) {
        new FolderSyncTask() {
            @Override
            protected void onPostExecute(Void result) {
                jobFinished(params, false);
            }
        }.execute();
        // True keeps the job running until the task has sent every file.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to reschedule the job if it is stopped early.
        return true;
    }
}
