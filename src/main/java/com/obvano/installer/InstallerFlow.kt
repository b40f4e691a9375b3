/*
 * Runs a process-wide install and update flow as a state machine whose current `State` is pushed
 * to every registered observer. Blocking `InstallEngine` work runs on one background thread. Its
 * results come back to the main looper through `result`, which drops them unless the `generation`
 * token taken when the work began is still current. Actions that start or abandon work increment
 * `generation`, so older results are ignored. `initialize` must run before anything touches `app`
 * or `engine`; the download itself is handed to `InstallerDownloadService` with a token, and
 * `beginDownload` and `downloadInterrupted` act only while that token is current.
 */
package com.obvano.installer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Shared installation/update workflow state, published to every registered observer.
 */
object InstallerFlow {

    /**
     * Steps of the flow. `refresh` and `check` return early on CHECKING and DOWNLOADING, treating
     * them as busy.
     */
    enum class Screen {
        INTRO,
        CHECKING,
        OFFER,
        DOWNLOADING,
        VERIFIED,
        INSTALLING,
        DONE,
        ERROR,
    }

    /**
     * Immutable snapshot. `bytes` and `total` carry download progress and `message` the text shown
     * to the user. Most transitions use `copy`, so fields they don't name carry over; building a
     * new `State` resets the rest to defaults.
     */
    data class State(
        val screen: Screen = Screen.INTRO,
        val release: InstallEngine.Release? = null,
        val installed: InstallEngine.InstalledApp? = null,
        val bytes: Long = 0L,
        val total: Long = 0L,
        val message: String = "",
    )

    /**
     * Both are set once by `initialize`. Reading either before that throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var app: Context
    private lateinit var engine: InstallEngine

    /**
     * `main` delivers results on the main thread. `worker` has a single thread, so engine calls
     * run one at a time in submission order.
     */
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Tags the current piece of work. For example, `check` takes token 3 and `cancelDownload` then
     * raises it to 4, so the result later posted for 3 is discarded.
     */
    private val generation = AtomicInteger()
    private val observers = LinkedHashSet<(State) -> Unit>()
    /**
     * The checked APK that `install` hands to the engine. It is cleared when a download starts, is
     * cancelled or interrupted, on reset, and after a confirmed success.
     */
    private var verified: InstallEngine.VerifiedApk? = null

    // Token of the last download handed to the worker, so a repeated start
    // for the same generation does not download twice.
    private var startedDownload = -1

    /**
     * Readable anywhere, but only `publish` assigns it.
     */
    var state = State()
        private set

    /**
     * The check on `engine` makes repeat calls keep the first engine. It stores the application
     * context rather than the context passed in.
     */
    fun initialize(context: Context) {
        if (!::engine.isInitialized) {
            app = context.applicationContext
            engine = InstallEngine(app)
        }
    }

    /**
     * A new observer gets the current state at once instead of waiting for the next change. Adding
     * the same function instance twice keeps one entry.
     */
    fun observe(observer: (State) -> Unit) {
        observers += observer
        observer(state)
    }

    /**
     * Removal only works with the same function instance that was passed to `observe`.
     */
    fun remove(observer: (State) -> Unit) {
        observers -= observer
    }

    /**
     * Iterates over a copy, so an observer may call `observe` or `remove` while being notified.
     */
    private fun publish(next: State) {
        state = next
        observers.toList().forEach { it(next) }
    }

    /**
     * The token is compared when the posted block runs, not when it is posted. An action that
     * happens in between still invalidates the result.
     */
    private fun result(token: Int, action: () -> Unit) {
        main.post {
            if (token == generation.get()) action()
        }
    }

    /**
     * Does not bump `generation`, so it never cancels work in flight. Its own result is dropped if
     * any action increments the token first. `introOnly` is captured at call time.
     */
    fun refresh() {
        if (state.screen == Screen.CHECKING || state.screen == Screen.DOWNLOADING) return

        val token = generation.get()
        val introOnly = state.screen == Screen.INTRO
        worker.execute {
            if (token != generation.get()) return@execute

            // Blocking package and filesystem work runs off the caller thread.
            val pending = runCatching { engine.recoverSession() }.getOrNull()
            val current = runCatching { engine.inspectInstalled() }.getOrNull()
            // The cached download is consulted only when refresh began on INTRO and no session was
            // recovered. The token is checked again after `resetCancellation`.
            val completed = if (introOnly && pending == null) runCatching {
                engine.resetCancellation()
                if (token == generation.get()) engine.cachedDownload() else null
            }.getOrNull() else null

            result(token) {
                // Priority order: recovered session, then a cached APK newer than the installed
                // one (e.g. installed 41, cached 42 gives VERIFIED with bytes = total = size),
                // then a trusted install, then a plain update of `installed`.
                when {
                    pending != null -> accept(pending)
                    completed != null &&
                        (current == null || current.versionCode < completed.release.versionCode) -> {
                        verified = completed
                        publish(
                            State(
                                Screen.VERIFIED, completed.release, current,
                                completed.release.sizeBytes, completed.release.sizeBytes,
                            ),
                        )
                    }
                    current != null && current.trusted -> {
                        // Only INTRO or DONE jump to DONE; any other screen keeps its step and
                        // just refreshes `installed`.
                        if (state.screen == Screen.INTRO || state.screen == Screen.DONE) {
                            publish(state.copy(screen = Screen.DONE, installed = current))
                        } else publish(state.copy(installed = current))
                    }
                    else -> publish(state.copy(installed = current))
                }
            }
        }
    }

    fun check() {
        if (state.screen == Screen.CHECKING || state.screen == Screen.DOWNLOADING) return
        // The generation bump and the CHECKING publish happen before any work is queued, so a
        // second `check` or a `refresh` is refused until this one finishes.
        val token = generation.incrementAndGet()
        publish(state.copy(screen = Screen.CHECKING, release = null, message = ""))
        worker.execute {
            try {
                // The token is re-read around `resetCancellation`, so an action taken meanwhile
                // stops this work before the session is abandoned.
                if (token != generation.get()) return@execute
                engine.resetCancellation()
                if (token != generation.get()) return@execute
                engine.abandonAndForgetSession()
                val current = engine.inspectInstalled()
                // An untrusted installed package aborts the check. The catch below turns the
                // thrown message into the ERROR text.
                if (current != null && !current.trusted) {
                    throw IllegalStateException(
                        "La signature de l’application déjà installée ne correspond pas à celle d’ALOPRO. " +
                            "Consultez l’aide avant de modifier cette installation.",
                    )
                }
                // A kept APK newer than the installed version wins, and `return` skips the network
                // fetch.
                val ready = engine.cachedDownload()
                if (ready != null && (current == null || current.versionCode < ready.release.versionCode)) {
                    result(token) {
                        verified = ready
                        publish(
                            State(
                                screen = Screen.VERIFIED,
                                release = ready.release,
                                installed = current,
                                bytes = ready.release.sizeBytes,
                                total = ready.release.sizeBytes,
                                message = "Le fichier est conservé. Vous pouvez reprendre l’installation.",
                            ),
                        )
                    }
                    return@execute
                }
                val release = engine.fetchRelease()
                result(token) {
                    publish(
                        State(
                            if (current != null && current.versionCode >= release.versionCode) {
                                Screen.DONE
                            } else Screen.OFFER,
                            release,
                            current,
                        ),
                    )
                }
            } catch (failure: Exception) {
                // Any exception, including one from `fetchRelease`, ends in ERROR. `release` and
                // `installed` stay as they are in the state at that moment.
                result(token) {
                    publish(
                        state.copy(
                            screen = Screen.ERROR,
                            message = failure.message
                                ?: "La version n’a pas pu être vérifiée. Réessayez avec une connexion Internet.",
                        ),
                    )
                }
            }
        }
    }

    fun download() {
        val release = state.release ?: return
        // Allowed only from OFFER or ERROR with a release known. The new token identifies this
        // download to the service.
        if (state.screen != Screen.OFFER && state.screen != Screen.ERROR) return
        val token = generation.incrementAndGet()
        verified = null
        publish(state.copy(screen = Screen.DOWNLOADING, bytes = 0L, total = release.sizeBytes, message = ""))
        try {
            // If the service can't be started, the same token moves the flow to ERROR through
            // `downloadInterrupted`.
            InstallerDownloadService.start(app, token)
        } catch (failure: Exception) {
            // The download service could not be started; leave the busy state.
            downloadInterrupted(token)
        }
    }

    /**
     * True only when the token is current and the screen is still DOWNLOADING.
     */
    internal fun downloading(token: Int): Boolean =
        token == generation.get() && state.screen == Screen.DOWNLOADING

    internal fun beginDownload(token: Int) {
        // `startedDownload` makes a repeated call with the same token a no-op. A later
        // `download()` gets a new token and can start again.
        if (!downloading(token) || startedDownload == token) return
        val release = state.release ?: return
        startedDownload = token
        worker.execute {
            try {
                if (token != generation.get()) return@execute
                engine.resetCancellation()
                if (token != generation.get()) return@execute
                var lastReported = 0L
                val file = engine.downloadAndVerify(release) { bytes, totalBytes ->
                    val now = SystemClock.elapsedRealtime()
                    // Progress is posted at most about every 150 ms, but `bytes == totalBytes`
                    // always gets through, so the final count is shown.
                    if (now - lastReported > 150L || bytes == totalBytes) {
                        lastReported = now
                        result(token) { publish(state.copy(bytes = bytes, total = totalBytes)) }
                    }
                }
                result(token) {
                    verified = file
                    // `bytes` is set to the release size, while `total` keeps the last reported
                    // value.
                    publish(state.copy(screen = Screen.VERIFIED, bytes = release.sizeBytes))
                }
            } catch (_: CancellationException) {
                // `java.util.concurrent.CancellationException` is an `IllegalStateException`, so
                // this catch must come before the generic one. Its OFFER result only shows if no
                // action has bumped the token.
                result(token) {
                    publish(
                        state.copy(
                            screen = Screen.OFFER,
                            message = "Téléchargement annulé. Vous pouvez le reprendre quand vous le souhaitez.",
                        ),
                    )
                }
            } catch (failure: Exception) {
                result(token) {
                    publish(
                        state.copy(
                            screen = Screen.ERROR,
                            message = failure.message
                                ?: "Le téléchargement n’a pas abouti. Réessayez.",
                        ),
                    )
                }
            }
        }
    }

    /**
     * Returns unless the token is current and the screen is DOWNLOADING, so stale or repeated
     * interruptions do nothing.
     */
    internal fun downloadInterrupted(token: Int) {
        // Revoke the generation before clearing the state so late worker
        // results for it are ignored.
        if (!downloading(token)) return
        generation.incrementAndGet()
        engine.cancel()
        verified = null
        publish(
            state.copy(
                screen = Screen.ERROR,
                message = "Le téléchargement a été interrompu. Vérifiez votre connexion puis réessayez.",
            ),
        )
    }

    /**
     * Not keyed by token: it stops whatever download is showing. The flow returns to OFFER with
     * `release` kept, so `download()` can run again.
     */
    fun cancelDownload() {
        if (state.screen != Screen.DOWNLOADING) return
        generation.incrementAndGet()
        engine.cancel()
        verified = null
        publish(
            state.copy(
                screen = Screen.OFFER,
                message = "Téléchargement annulé. Aucune installation n’a été lancée.",
            ),
        )
    }

    fun install() {
        // With no checked APK it falls back to a fresh `check()`. With one but on a screen other
        // than VERIFIED it does nothing.
        val file = verified ?: run {
            check()
            return
        }
        if (state.screen != Screen.VERIFIED) return
        InstallerDownloadService.dismissReady(app)
        val token = generation.incrementAndGet()
        publish(
            state.copy(
                screen = Screen.INSTALLING,
                message = "Android va vous demander de confirmer l’installation.",
            ),
        )
        worker.execute {
            try {
                if (token != generation.get()) return@execute
                engine.resetCancellation()
                if (token != generation.get()) return@execute
                // Nothing is published here when `install` returns; the screen moves on only
                // through `accept`.
                engine.install(file, InstallStatusActivity::class.java)
            } catch (failure: Exception) {
                result(token) {
                    publish(
                        state.copy(
                            screen = Screen.ERROR,
                            message = failure.message
                                ?: "Android n’a pas pu démarrer l’installation.",
                        ),
                    )
                }
            }
        }
    }

    /**
     * Bumping first drops any pending result from check, download or install. `refresh` also
     * routes a recovered session here.
     */
    fun accept(value: InstallEngine.InstallResult) {
        generation.incrementAndGet()
        when (value.stage) {
            InstallEngine.Stage.SUCCESS -> {
                // Success is only confirmed if the package now present is trusted, as read on the
                // worker. Otherwise, or when it can't be read, ERROR is shown.
                val token = generation.get()
                worker.execute {
                    val current = runCatching { engine.inspectInstalled() }.getOrNull()
                    result(token) {
                        if (current != null && current.trusted) {
                            verified = null
                            publish(state.copy(screen = Screen.DONE, installed = current, message = ""))
                            // Queued after DONE is published; any failure to clear the file is
                            // ignored.
                            worker.execute { runCatching { engine.clearDownload() } }
                        } else {
                            publish(
                                state.copy(
                                    screen = Screen.ERROR,
                                    message = "L’installation n’a pas pu être confirmée. Vérifiez l’état indiqué par Android.",
                                ),
                            )
                        }
                    }
                }
            }
            // Intermediate stages stay on INSTALLING and show the engine's message.
            InstallEngine.Stage.AWAITING_CONFIRMATION,
            InstallEngine.Stage.INSTALLING -> publish(
                state.copy(screen = Screen.INSTALLING, message = value.message),
            )
            InstallEngine.Stage.CANCELLED -> {
                val token = generation.get()
                // CHECKING is shown while the worker decides between the kept file and ERROR.
                publish(state.copy(screen = Screen.CHECKING, message = ""))
                worker.execute {
                    // Offer the kept download again if it is still newer than
                    // the installed version.
                    val resumable = runCatching {
                        engine.resetCancellation()
                        engine.cachedDownload()
                    }.getOrNull()
                    val current = runCatching { engine.inspectInstalled() }.getOrNull()
                    result(token) {
                        if (resumable != null &&
                            (current == null || current.versionCode < resumable.release.versionCode)
                        ) {
                            verified = resumable
                            publish(
                                State(
                                    Screen.VERIFIED,
                                    resumable.release,
                                    current,
                                    resumable.release.sizeBytes,
                                    resumable.release.sizeBytes,
                                    "Installation annulée. Le fichier est conservé.",
                                ),
                            )
                        } else publish(state.copy(screen = Screen.ERROR, message = value.message))
                    }
                }
            }
            // Both go straight to ERROR with the engine's message.
            InstallEngine.Stage.FAILED,
            InstallEngine.Stage.RETRY_REQUIRED -> publish(
                state.copy(screen = Screen.ERROR, message = value.message),
            )
        }
    }

    fun reset() {
        // Returns to INTRO defaults, keeping only `installed`. Abandoning the session is queued
        // behind any worker task already submitted.
        generation.incrementAndGet()
        engine.cancel()
        verified = null
        worker.execute { runCatching { engine.abandonAndForgetSession() } }
        publish(State(installed = state.installed))
    }
}
