/*
 * Fetches a JSON release description, downloads the APK it names into private storage while
 * hashing it, and installs a verified file through a PackageInstaller session. A kept release
 * record in SharedPreferences lets cachedDownload reuse an earlier verified file, and a remembered
 * session id ties status intents, recovery and abandoning to the last session this class created.
 * A download needs a Release from fetchRelease, and resetCancellation must follow any cancel
 * before the next download. Network and parse failures come back as IOException with a French
 * user-facing message and the original exception as cause.
 */
package com.obvano.installer

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException

/**
 * Blocking release, download and package installer work; InstallerFlow calls it from its worker.
 */
class InstallEngine(context: Context) {

    /**
     * The announced release: url is already resolved against the release address, and sha256 is
     * held lowercase so it compares directly with hex output.
     */
    data class Release(
        val versionCode: Long,
        val versionName: String,
        val url: String,
        val sizeBytes: Long,
        val sha256: String,
    )

    /**
     * versionName stays nullable because PackageInfo may carry none.
     */
    data class InstalledApp(val versionCode: Long, val versionName: String?, val trusted: Boolean)

    data class VerifiedApk(val release: Release, val file: File)

    enum class Stage { SUCCESS, AWAITING_CONFIRMATION, INSTALLING, CANCELLED, FAILED, RETRY_REQUIRED }

    /**
     * confirmationIntent is set only for AWAITING_CONFIRMATION, when Android needs the user to
     * approve the session.
     */
    data class InstallResult(val stage: Stage, val message: String, val confirmationIntent: Intent? = null)

    /**
     * The application context keeps the engine from holding on to an Activity.
     */
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("installer", Context.MODE_PRIVATE)
    private val folder = File(app.filesDir, "download")
    /**
     * The single kept APK location, described by the KEPT_RELEASE record.
     */
    private val apk = File(folder, "release.apk")

    /**
     * Written by cancel from any thread and read once per 64 KiB chunk by downloadAndVerify; it
     * stays set until resetCancellation, so a later download would stop at its first chunk.
     */
    @Volatile
    private var cancelled = false

    fun cancel() {
        cancelled = true
    }

    fun resetCancellation() {
        cancelled = false
    }

    fun fetchRelease(): Release {
        // A JVM system property under RELEASE_PROPERTY replaces the built-in address, and relative
        // file addresses resolve against whichever address was used.
        val address = URL(System.getProperty(RELEASE_PROPERTY, RELEASE_ADDRESS))
        val text = try {
            open(address).inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } catch (failure: IOException) {
            throw IOException("Le serveur des versions ne répond pas. Vérifiez votre connexion Internet.", failure)
        }
        return try {
            // JSONException covers both malformed text and a missing or mistyped field.
            release(JSONObject(text), address)
        } catch (failure: JSONException) {
            throw IOException("La description de la dernière version est illisible. Réessayez plus tard.", failure)
        }
    }

    fun downloadAndVerify(release: Release, progress: (Long, Long) -> Unit): VerifiedApk {
        folder.mkdirs()
        // Bytes go to a .part file first, so the kept APK path only receives a file that passed
        // both checks.
        val part = File(folder, "release.apk.part")
        try {
            var bytes = 0L
            val sha256 = try {
                open(URL(release.url)).inputStream.use { input ->
                    part.outputStream().use { output ->
                        sha256(input) { buffer, read ->
                            if (cancelled) throw CancellationException()
                            output.write(buffer, 0, read)
                            bytes += read
                            progress(bytes, release.sizeBytes)
                        }
                    }
                }
            } catch (failure: IOException) {
                throw IOException("Le téléchargement n’a pas abouti. Vérifiez votre connexion puis réessayez.", failure)
            }
            // Both must match: a 1,000,000-byte announcement with 999,999 bytes received fails
            // even if the hash were right.
            if (bytes != release.sizeBytes || sha256 != release.sha256) {
                throw IOException("Le fichier téléchargé ne correspond pas à la version annoncée. Il a été supprimé.")
            }
            if (!part.renameTo(apk)) throw IOException("Le fichier n’a pas pu être conservé.")
            // Recorded only after the rename and with the resolved url, so cachedDownload can
            // rebuild the Release without a base address.
            prefs.edit().putString(KEPT_RELEASE, json(release).toString()).apply()
            return VerifiedApk(release, apk)
        } finally {
            // After a successful rename the .part path no longer exists, so this only removes what
            // a failure or cancellation left behind.
            part.delete()
        }
    }

    /**
     * The kept file is hashed again, so a file changed since its download is not offered.
     */
    fun cachedDownload(): VerifiedApk? {
        val kept = prefs.getString(KEPT_RELEASE, null) ?: return null
        val release = release(JSONObject(kept), null)
        // The cheap length check comes first, so a wrong-size file is never hashed.
        if (!apk.isFile || apk.length() != release.sizeBytes) return null
        return if (apk.inputStream().use { sha256(it) } == release.sha256) VerifiedApk(release, apk) else null
    }

    fun clearDownload() {
        apk.delete()
        prefs.edit().remove(KEPT_RELEASE).apply()
    }

    /**
     * One maker signs both apps, so the target is trusted when it has this installer's signers.
     */
    fun inspectInstalled(): InstalledApp? {
        val packages = app.packageManager
        val info = try {
            packages.getPackageInfo(TARGET_PACKAGE, PackageManager.GET_SIGNING_CERTIFICATES)
        } catch (_: PackageManager.NameNotFoundException) {
            return null
        }
        val own = signers(packages.getPackageInfo(app.packageName, PackageManager.GET_SIGNING_CERTIFICATES))
        // An empty own set forces false, so two packages that both report no signers never count
        // as a match.
        return InstalledApp(info.longVersionCode, info.versionName, own.isNotEmpty() && own == signers(info))
    }

    fun install(file: VerifiedApk, receiver: Class<*>) {
        val installer = app.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // The session only accepts an APK for this package name.
        params.setAppPackageName(TARGET_PACKAGE)
        params.setSize(file.file.length())
        val id = installer.createSession(params)
        // Saved before any bytes are written, so recoverSession and abandonAndForgetSession can
        // still find a session left open by a crash or a failed copy.
        prefs.edit().putInt(SESSION, id).apply()
        installer.openSession(id).use { session ->
            session.openWrite("release.apk", 0, file.file.length()).use { output ->
                file.file.inputStream().use { it.copyTo(output) }
                session.fsync(output)
            }
            // Mutable: the installer fills in the session id, the status and the confirmation intent.
            val status = PendingIntent.getActivity(
                app, id, Intent(app, receiver),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            // commit returns at once; the outcome arrives later as an intent to receiver. The
            // session id is also the request code, giving each session its own PendingIntent.
            session.commit(status.intentSender)
        }
    }

    /**
     * Null when the intent is not the status of the remembered session.
     */
    fun processInstallResult(intent: Intent): InstallResult? {
        val id = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        // -1 stands both for a missing extra and for no remembered session, so it is rejected
        // explicitly instead of being allowed to match.
        if (id == -1 || id != prefs.getInt(SESSION, -1)) return null
        return when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            // The session stays remembered while the user confirms, so its later final status is
            // still accepted.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> InstallResult(
                Stage.AWAITING_CONFIRMATION,
                "Confirmez l’installation dans la fenêtre d’Android.",
                @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_INTENT),
            )
            // Only success clears the remembered id here; cancelled and failed sessions keep it
            // until abandonAndForgetSession, or until recoverSession finds the session gone.
            PackageInstaller.STATUS_SUCCESS -> {
                forgetSession()
                InstallResult(Stage.SUCCESS, "")
            }
            PackageInstaller.STATUS_FAILURE_ABORTED -> InstallResult(Stage.CANCELLED, "L’installation a été annulée.")
            else -> InstallResult(Stage.FAILED, "Android n’a pas installé l’application (code $status).")
        }
    }

    fun recoverSession(): InstallResult? {
        val id = prefs.getInt(SESSION, -1)
        if (id == -1) return null
        // getSessionInfo returns null once the session no longer exists, so a stale id is dropped
        // instead of reported.
        if (app.packageManager.packageInstaller.getSessionInfo(id) == null) {
            forgetSession()
            return null
        }
        return InstallResult(Stage.INSTALLING, "Une installation est en cours. Android va vous demander de la confirmer.")
    }

    fun abandonAndForgetSession() {
        val id = prefs.getInt(SESSION, -1)
        if (id == -1) return
        // A failure to abandon is ignored so the id is forgotten either way.
        runCatching { app.packageManager.packageInstaller.abandonSession(id) }
        forgetSession()
    }

    private fun forgetSession() {
        prefs.edit().remove(SESSION).apply()
    }

    /** Reads the stream to its end, handing each chunk on; returns its SHA-256 as hex(). */
    private fun sha256(input: InputStream, chunk: (ByteArray, Int) -> Unit = { _, _ -> }): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) return hex(digest.digest())
            // chunk sees each buffer before the digest does, so a throwing chunk stops the read
            // with that buffer unhashed; the buffer is reused, so chunk must not keep it.
            chunk(buffer, read)
            digest.update(buffer, 0, read)
        }
    }

    private fun open(address: URL): HttpURLConnection =
        (address.openConnection() as HttpURLConnection).apply {
            // Milliseconds: 15 s to connect and 30 s of silence on any read; the request itself is
            // made when inputStream is first read.
            connectTimeout = 15_000
            readTimeout = 30_000
        }

    /**
     * A missing signingInfo yields the empty set; as a set of encoded certificates, order and
     * duplicates do not matter.
     */
    private fun signers(info: PackageInfo): Set<String> =
        info.signingInfo?.apkContentsSigners.orEmpty().map { it.toCharsString() }.toSet()

    /**
     * The file's address may be relative to the release address; a kept release holds it resolved.
     */
    private fun release(json: JSONObject, base: URL?): Release = Release(
        json.getLong("versionCode"),
        json.getString("versionName"),
        if (base == null) json.getString("url") else URL(base, json.getString("url")).toString(),
        json.getLong("size"),
        json.getString("sha256").lowercase(),
    )

    /**
     * Writes the same keys release reads, so a record round-trips through release(json, null).
     */
    private fun json(release: Release): JSONObject = JSONObject()
        .put("versionCode", release.versionCode)
        .put("versionName", release.versionName)
        .put("url", release.url)
        .put("size", release.sizeBytes)
        .put("sha256", release.sha256)

    companion object {
        const val TARGET_PACKAGE = "com.obvano.alopro"
        /** The JVM system property that replaces the built-in release address. */
        const val RELEASE_PROPERTY = "com.obvano.installer.release"
        private const val RELEASE_ADDRESS = "https://www.obvano.com/alopro/release.json"
        private const val KEPT_RELEASE = "kept_release"
        private const val SESSION = "session"
    }
}

/**
 * Masking turns a negative byte such as -16 into 240, giving "f0" instead of a sign-extended
 * "fffffff0"; output is lowercase, two characters per byte.
 */
private fun hex(bytes: ByteArray): String =
    bytes.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
