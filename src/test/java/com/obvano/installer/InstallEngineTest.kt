/*
 * Drives the check, download, verification and install path directly through InstallerFlow,
 * against the harness's release server, which offers version 7. Each call is followed by drain()
 * so that the worker and the main looper settle before anything is asserted. restartProcess() then
 * shows what survives on disk: a verified file, a pending session, or nothing after a refused
 * file.
 */
package com.obvano.installer

import android.content.Intent
import android.content.pm.PackageInstaller
import com.obvano.installer.InstallerFlow.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstallEngineTest : FlowHarness() {

    /**
     * Does the user's two steps and the system's start of the download service, ending on VERIFIED
     * when all goes well.
     */
    private fun downloadVerified() {
        InstallerFlow.check()
        drain()
        InstallerFlow.download()
        runStartedService()
        drain()
    }

    @Test
    fun checkOffersTheReleaseOrDoneWhenTheInstalledIsAsNew() {
        InstallerFlow.check()
        drain()
        assertEquals(Screen.OFFER, InstallerFlow.state.screen)
        assertEquals(7L, InstallerFlow.state.release!!.versionCode)
        assertEquals(apk.length(), InstallerFlow.state.release!!.sizeBytes)

        // An installed version equal to the offered 7 turns the same check into DONE.
        installTarget(7)
        InstallerFlow.check()
        drain()
        assertEquals(Screen.DONE, InstallerFlow.state.screen)
        assertTrue(InstallerFlow.state.installed!!.trusted)
    }

    @Test
    fun checkStopsOnAnUntrustedCopyOrNoAnswer() {
        // The installed copy is signed by another signer than the installer's own, so the check
        // stops before offering anything.
        installTarget(3, signer = "0d0e0f")
        InstallerFlow.check()
        drain()
        assertEquals(Screen.ERROR, InstallerFlow.state.screen)
        assertTrue(InstallerFlow.state.message.startsWith("La signature de l’application déjà installée"))

        stopServer()
        // Re-signed with the own signer, so the unreachable server is the only failure left;
        // reset() leaves ERROR first.
        installTarget(3)
        InstallerFlow.reset()
        InstallerFlow.check()
        drain()
        assertEquals(Screen.ERROR, InstallerFlow.state.screen)
        assertEquals("Le serveur des versions ne répond pas. Vérifiez votre connexion Internet.", InstallerFlow.state.message)
    }

    @Test
    fun downloadVerifiesAndKeepsTheFileForTheNextStart() {
        downloadVerified()
        assertEquals(Screen.VERIFIED, InstallerFlow.state.screen)
        assertEquals(apk.length(), InstallerFlow.state.bytes)

        restartProcess()
        InstallerFlow.refresh()
        drain()
        assertEquals(Screen.VERIFIED, InstallerFlow.state.screen)
        assertEquals(7L, InstallerFlow.state.release!!.versionCode)
    }

    @Test
    fun aFileWhoseHashDiffersIsRefused() {
        InstallerFlow.check()
        drain()
        // The file keeps its length but changes its bytes after the check, so its hash no longer
        // matches the one the check received.
        apk.writeBytes(ByteArray(apk.length().toInt()))
        InstallerFlow.download()
        runStartedService()
        drain()
        assertEquals(Screen.ERROR, InstallerFlow.state.screen)
        assertEquals(
            "Le fichier téléchargé ne correspond pas à la version annoncée. Il a été supprimé.",
            InstallerFlow.state.message,
        )
        // The refused file is not kept: a fresh process finds nothing to resume and opens on
        // INTRO.
        restartProcess()
        InstallerFlow.refresh()
        drain()
        assertEquals(Screen.INTRO, InstallerFlow.state.screen)
    }

    @Test
    fun installCommitsASessionAndFollowsEachStatus() {
        downloadVerified()
        InstallerFlow.install()
        drain()
        val installer = app.packageManager.packageInstaller
        assertEquals(InstallEngine.TARGET_PACKAGE, installer.mySessions.single().appPackageName)

        // A pending session is picked up again when the installer starts anew.
        restartProcess()
        InstallerFlow.refresh()
        drain()
        assertEquals(Screen.INSTALLING, InstallerFlow.state.screen)

        // A pending-user-action status launches the confirmation intent it carries, and the screen
        // stays on INSTALLING.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        deliverStatus(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
        assertEquals(Screen.INSTALLING, InstallerFlow.state.screen)

        // An aborted install returns to the verified file, so the user can try again without
        // downloading.
        deliverStatus(PackageInstaller.STATUS_FAILURE_ABORTED)
        assertEquals(Screen.VERIFIED, InstallerFlow.state.screen)

        InstallerFlow.install()
        drain()
        deliverStatus(PackageInstaller.STATUS_FAILURE_INVALID)
        assertEquals(Screen.ERROR, InstallerFlow.state.screen)
        // Starting over abandons the session.
        val failed = installer.mySessions.last().sessionId
        InstallerFlow.reset()
        drain()
        assertNull(installer.getSessionInfo(failed))
        assertEquals(Screen.INTRO, InstallerFlow.state.screen)

        // Refresh brings back the kept file, so install() has something to commit.
        InstallerFlow.refresh()
        drain()
        InstallerFlow.install()
        drain()
        installTarget(7)
        // A success whose installed package can't be read is an error, not a crash.
        val packages = shadowOf(app.packageManager)
        val own = packages.getInternalMutablePackageInfo(app.packageName)
        packages.removePackage(app.packageName)
        InstallerFlow.accept(InstallEngine.InstallResult(InstallEngine.Stage.SUCCESS, ""))
        drain()
        assertEquals(Screen.ERROR, InstallerFlow.state.screen)
        // The own package is put back before the real success status, which then reads version 7
        // and deletes the cached download.
        packages.installPackage(own)
        deliverStatus(PackageInstaller.STATUS_SUCCESS)
        assertEquals(Screen.DONE, InstallerFlow.state.screen)
        assertEquals(7L, InstallerFlow.state.installed!!.versionCode)
        assertNull(InstallEngine(app).cachedDownload())
    }
}
