/*
 * Holds a download started by start(token) in the foreground, showing its progress in a
 * notification. Each start command first goes to the foreground. If
 * InstallerFlow.downloading(token) is false, the service then stops at once; otherwise it observes
 * the flow and begins the download. While the screen is DOWNLOADING, each state redraws the
 * progress notification. The first other state detaches the observer, posts a tap-to-open
 * notification if the file was verified, and stops the service. A timeout or destruction reports
 * the token to the flow as interrupted.
 */
package com.obvano.installer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder

/**
 * Keeps the process in the foreground while InstallerFlow downloads, with the progress in a
 * notification.
 */
class InstallerDownloadService : Service() {

    /**
     * -1 stands for no token; it is also what a missing intent or extra yields.
     */
    private var token = -1
    private val observer: (InstallerFlow.State) -> Unit = { update(it) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        InstallerFlow.initialize(this)
        token = intent?.getIntExtra(EXTRA_TOKEN, -1) ?: -1
        manager(this).createNotificationChannel(
            NotificationChannel(CHANNEL, "Téléchargements", NotificationManager.IMPORTANCE_LOW),
        )
        // Called before the early return because a service started with startForegroundService
        // must enter the foreground promptly, even when it then stops at once.
        startForeground(PROGRESS_ID, notification(InstallerFlow.state), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        if (!InstallerFlow.downloading(token)) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Observing twice is harmless: the observers are a set.
        InstallerFlow.observe(observer)
        // Observing before beginning means the first progress state already reaches update().
        InstallerFlow.beginDownload(token)
        return START_NOT_STICKY
    }

    private fun update(state: InstallerFlow.State) {
        // While downloading, each state replaces the same notification id, so only one progress
        // notification is shown.
        if (state.screen == InstallerFlow.Screen.DOWNLOADING) {
            manager(this).notify(PROGRESS_ID, notification(state))
            return
        }
        // Any state other than DOWNLOADING ends this service's work, whether the result is a
        // verified file, an error or a cancellation.
        InstallerFlow.remove(observer)
        if (state.screen == InstallerFlow.Screen.VERIFIED) {
            val open = PendingIntent.getActivity(
                this, 0,
                Intent(this, InstallerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE,
            )
            manager(this).notify(
                READY_ID,
                builder()
                    .setContentTitle("Prêt à installer")
                    .setContentText("Le fichier est vérifié. Touchez pour lancer l’installation.")
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build(),
            )
        }
        // Removes the progress notification; the ready notification uses READY_ID and so stays
        // until dismissReady cancels it.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * The system calls this when the data-sync foreground time runs out; the token tells the flow
     * which download was cut short.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        InstallerFlow.downloadInterrupted(token)
        stopSelf()
    }

    override fun onDestroy() {
        InstallerFlow.remove(observer)
        // A service destroyed by the system before the file is done thus leaves the flow in error,
        // as the tests check.
        InstallerFlow.downloadInterrupted(token)
        super.onDestroy()
    }

    private fun notification(state: InstallerFlow.State): Notification {
        // Whole percent, for example 75000 of 300000 bytes gives 25; while the total is unknown
        // the bar is indeterminate and the text reads 0 %.
        val percent = if (state.total > 0) (state.bytes * 100 / state.total).toInt() else 0
        return builder()
            .setContentTitle("Téléchargement de la mise à jour")
            .setContentText("$percent %")
            .setProgress(100, percent, state.total <= 0)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    private fun builder(): Notification.Builder =
        Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_installer)

    companion object {
        private const val CHANNEL = "download"
        private const val EXTRA_TOKEN = "token"
        private const val PROGRESS_ID = 1
        private const val READY_ID = 2

        private fun manager(context: Context): NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The token travels in the intent and is read back in onStartCommand.
        fun start(context: Context, token: Int) {
            context.startForegroundService(
                Intent(context, InstallerDownloadService::class.java).putExtra(EXTRA_TOKEN, token),
            )
        }

        fun dismissReady(context: Context) {
            manager(context).cancel(READY_ID)
        }
    }
}
