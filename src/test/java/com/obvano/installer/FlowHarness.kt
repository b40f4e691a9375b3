package com.obvano.installer

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.After
import org.junit.Before
import org.junit.rules.TemporaryFolder
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import stubs.ReleaseServer
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Starts each test as a new process would: InstallerFlow fresh for this test's application, and
 * the release server stand-in serving version 7 of a small file.
 */
abstract class FlowHarness {
    @get:Rule val folder = TemporaryFolder()

    lateinit var app: Application
    lateinit var apk: File
    private lateinit var server: ReleaseServer

    @Before
    fun startFlow() {
        app = RuntimeEnvironment.getApplication()
        apk = folder.newFile("release.apk").apply { writeBytes(ByteArray(300_000) { (it % 251).toByte() }) }
        server = ReleaseServer(apk, 7, "2.0.0")
        System.setProperty(InstallEngine.RELEASE_PROPERTY, server.address)
        restartProcess()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    }

    @After
    fun stopServer() = server.close()

    /** InstallerFlow as a new process holds it, with what this app kept on disk. */
    fun restartProcess() {
        set("engine", InstallEngine(app))
        set("app", app)
        set("state", InstallerFlow.State())
        set("verified", null)
        (get("observers") as MutableSet<*>).clear()
        (get("generation") as AtomicInteger).incrementAndGet()
    }

    /** Lets the worker and the main looper finish what they were given. */
    fun drain() = repeat(3) {
        (get("worker") as ExecutorService).submit {}.get(10, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the action while the worker is held, so that no download finishes during it. */
    fun holdingWorker(action: () -> Unit) {
        val held = CountDownLatch(1)
        (get("worker") as ExecutorService).execute { held.await() }
        try {
            action()
        } finally {
            held.countDown()
        }
    }

    /** Does the system's part: runs the download service that InstallerFlow.download() started. */
    fun runStartedService() = Robolectric.buildService(
        InstallerDownloadService::class.java, shadowOf(app).nextStartedService,
    ).create().startCommand(0, 1)

    fun installTarget(versionCode: Long, signer: String = OWN_SIGNER) {
        val packages = shadowOf(app.packageManager)
        sign(packages.getInternalMutablePackageInfo(app.packageName), OWN_SIGNER)
        packages.installPackage(PackageInfo().apply {
            packageName = InstallEngine.TARGET_PACKAGE
            longVersionCode = versionCode
            versionName = "1.$versionCode"
            applicationInfo = ApplicationInfo().apply { packageName = InstallEngine.TARGET_PACKAGE }
            sign(this, signer)
        })
    }

    /** Starts the installer as the launcher does, from the manifest's launcher intent. */
    fun launch(): Activity = Robolectric.buildActivity(
        InstallerActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName),
    ).setup().get().also { drain() }

    /** The views on screen, in order. */
    fun views(activity: Activity): List<View> {
        fun walk(view: View): List<View> =
            listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { walk(view.getChildAt(it)) } else emptyList()
        return walk(activity.window.decorView)
    }

    fun texts(activity: Activity) = views(activity).filterIsInstance<TextView>().map { it.text.toString() }

    fun press(activity: Activity, label: String) {
        views(activity).filterIsInstance<Button>().single { it.text == label }.performClick()
        drain()
    }

    /** Does the package installer's part: the status of the session that install() committed. */
    fun deliverStatus(status: Int, extras: Intent.() -> Unit = {}) {
        val session = app.packageManager.packageInstaller.mySessions.last().sessionId
        Robolectric.buildActivity(
            InstallStatusActivity::class.java,
            Intent(app, InstallStatusActivity::class.java)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .apply(extras),
        ).create()
        drain()
    }

    private fun sign(info: PackageInfo, signer: String) {
        info.signingInfo = SigningInfo()
        Shadow.extract<ShadowSigningInfo>(info.signingInfo).setSignatures(arrayOf(Signature(signer)))
    }

    private fun field(name: String) = InstallerFlow::class.java.getDeclaredField(name).apply { isAccessible = true }
    private fun get(name: String): Any = field(name).get(null)
    private fun set(name: String, value: Any?) = field(name).set(null, value)

    companion object {
        const val OWN_SIGNER = "0a0b0c"
    }
}
