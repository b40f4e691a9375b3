/*
 * Drives InstallerActivity as a user would, pressing buttons by their label and checking the
 * artwork scene and the texts after each press. The harness plays the system's part: it starts the
 * download service and holds the worker when a download must not finish.
 */
package com.obvano.installer

import android.app.Activity
import android.net.Uri
import android.provider.Settings
import com.obvano.installer.InstallerArtwork.Scene
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstallerActivityTest : FlowHarness() {

    /**
     * single() also checks that each rebuild leaves exactly one artwork view on screen.
     */
    private fun scene(activity: Activity) = views(activity).filterIsInstance<InstallerArtwork>().single().scene

    @Test
    fun itOpensOnTheIntro() {
        val activity = launch()
        assertEquals(Scene.WELCOME, scene(activity))
        assertTrue("Rechercher la dernière version" in texts(activity))
    }

    @Test
    fun theButtonsGoFromCheckToDownloadToInstall() {
        val activity = launch()
        press(activity, "Rechercher la dernière version")
        assertEquals(Scene.DOWNLOAD, scene(activity))
        assertTrue(texts(activity).any { it.startsWith("Version disponible : 2.0.0") })

        press(activity, "Télécharger")
        assertTrue("Annuler" in texts(activity))
        press(activity, "Annuler")
        assertTrue("Téléchargement annulé. Aucune installation n’a été lancée." in texts(activity))
        // The cancelled download's service stops at once.
        assertTrue(shadowOf(runStartedService().get()).isStoppedBySelf)

        press(activity, "Télécharger")
        runStartedService()
        drain()
        assertEquals(Scene.VERIFY, scene(activity))
        press(activity, "Installer")
        assertEquals(Scene.INSTALL, scene(activity))
        assertEquals(1, app.packageManager.packageInstaller.mySessions.size)
    }

    @Test
    fun verifiedShowsTheSourceSettingWhileInstallsAreNotAllowed() {
        // With installs from this source refused, a verified file shows the settings button in
        // place of Installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val activity = launch()
        press(activity, "Rechercher la dernière version")
        press(activity, "Télécharger")
        runStartedService()
        drain()
        assertEquals(Scene.SOURCE, scene(activity))
        press(activity, "Ouvrir les réglages")
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals(Uri.parse("package:${app.packageName}"), settings.data)
    }

    @Test
    fun fromErrorRetryAndResetDoWhatTheySay() {
        installTarget(3, signer = "0d0e0f")
        val activity = launch()
        press(activity, "Rechercher la dernière version")
        assertEquals(Scene.ERROR, scene(activity))
        // Without a release, the retry checks again.
        installTarget(3)
        press(activity, "Réessayer")
        assertEquals(Scene.DOWNLOAD, scene(activity))

        press(activity, "Télécharger")
        // The worker is held so the service is destroyed before the download can finish.
        holdingWorker { runStartedService().destroy() }
        drain()
        assertEquals(Scene.ERROR, scene(activity))
        // With the release kept, the retry downloads again.
        press(activity, "Réessayer")
        assertTrue("Annuler" in texts(activity))

        holdingWorker { runStartedService().destroy() }
        drain()
        press(activity, "Recommencer")
        assertEquals(Scene.WELCOME, scene(activity))
        // installTarget names version 3 "1.3", and the intro shows it after the reset.
        assertTrue("Version installée : 1.3" in texts(activity))
    }
}
