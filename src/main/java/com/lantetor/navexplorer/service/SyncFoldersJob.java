package com.lantetor.navexplorer.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.lantetor.navexplorer.task.FolderSyncTask;

public class SyncFoldersJob extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        new FolderSyncTask().execute();
        // False marks the job finished at once. The scheduler does not wait for the task.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // True asks the scheduler to reschedule the job if it is stopped.
        return true;
    }
}
