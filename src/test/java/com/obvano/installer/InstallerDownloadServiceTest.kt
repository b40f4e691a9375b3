/*
 * Checks the service's notifications around a finished download, and what happens when the system
 * ends the service partway through. After a finished download the ready notification stays until
 * install() starts. A destroyed service leaves the flow in error, and a second download() then
 * succeeds.
 */
package com.obvano.installer

import android.app.NotificationManager
import android.content.Context
import com.obvano.installer.InstallerFlow.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstallerDownloadServiceTest : FlowHarness() {

    private fun notifications() =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Test
    fun theServiceDownloadsAndLeavesTheReadyNotificationUntilInstall() {
        InstallerFlow.check()
        drain()
        InstallerFlow.download()
        val service = runStartedService()
        drain()
        assertEquals(Screen.VERIFIED, InstallerFlow.state.screen)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // The progress notification is gone, so the single notification left is the ready one.
        assertEquals("Prêt à installer", notifications().single().extras.getString("android.title"))

        InstallerFlow.install()
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun aServiceEndedMidDownloadInterruptsItAndRetryDownloadsAgain() {
        InstallerFlow.check()
        drain()
        InstallerFlow.download()
        // The system ends the service before the download is done.
        holdingWorker { runStartedService().destroy() }
        drain()
        assertEquals(Screen.ERROR, InstallerFlow.state.screen)
        assertEquals(
            "Le téléchargement a été interrompu. Vérifiez votre connexion puis réessayez.",
            InstallerFlow.state.message,
        )

        // The release is kept after the interruption, so download() can be called again without a
        // new check.
        InstallerFlow.download()
        runStartedService()
        drain()
        assertEquals(Screen.VERIFIED, InstallerFlow.state.screen)
    }
}
