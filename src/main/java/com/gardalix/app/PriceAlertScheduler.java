/*
 * Starts or stops the single periodic price check that runs PriceAlertWorker. Both methods address
 * the job by the same unique work name, so calling schedule again changes that job instead of
 * adding a second one.
 */
package com.gardalix.app;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public final class PriceAlertScheduler {
    private PriceAlertScheduler() {
    }

    public static void schedule(Context context) {
        Constraints constraints =
            new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Repeats every 15 minutes, which is the WorkManager minimum, with a 5-minute flex window,
        // so each run may start in the last 5 minutes of its period and waits for a connected
        // network.
        PeriodicWorkRequest request =
            new PeriodicWorkRequest.Builder(PriceAlertWorker.class, 15, TimeUnit.MINUTES, 5, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build();

        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PriceAlertConstants.UNIQUE_WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        );
    }

    public static void cancel(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork(PriceAlertConstants.UNIQUE_WORK_NAME);
    }
}
