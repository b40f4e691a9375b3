/*
 * Shows InstallerFlow's state as one vertical column that is rebuilt from nothing each time a
 * state arrives. The column holds artwork, a title, an optional message, the offered and installed
 * versions, and then the controls for that screen. The buttons call back into InstallerFlow, and
 * its next state reaches show() through the observer. onCreate hands the flow this context before
 * it registers that observer, and onDestroy removes it. onResume asks the flow to refresh, so the
 * screen is recomputed each time it comes back, for example after the user leaves the
 * unknown-sources setting.
 */
package com.obvano.installer

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.format.Formatter
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.obvano.installer.InstallerArtwork.Scene
import com.obvano.installer.InstallerFlow.Screen
import kotlin.math.roundToInt

/** The installer's one screen: InstallerFlow's state and the actions it takes there. */
class InstallerActivity : Activity() {

    private lateinit var content: LinearLayout
    /**
     * Kept in a field so that onDestroy removes the very lambda that was observed; passing a
     * freshly written lambda there would not match it.
     */
    private val observer: (InstallerFlow.State) -> Unit = { show(it) }
    /**
     * Lazy so the resources are read only once the activity is attached; the one loaded font is
     * shared by every text and button.
     */
    private val font by lazy { resources.getFont(R.font.outfit_regular) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val padding = dp(24)
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(padding, padding, padding, padding)
        }
        // The ScrollView lets a long message push the buttons below the fold without cutting them
        // off.
        setContentView(ScrollView(this).apply { addView(content) })
        InstallerFlow.initialize(this)
        InstallerFlow.observe(observer)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, including the first one right after onCreate.
        InstallerFlow.refresh()
    }

    override fun onDestroy() {
        // Removed before super so that no later state rebuilds the views of a destroyed activity.
        InstallerFlow.remove(observer)
        super.onDestroy()
    }

    private fun show(state: InstallerFlow.State) {
        // No view survives between states, so each branch below only has to describe its own
        // screen.
        content.removeAllViews()
        // Android lets the installer install packages only once the user allows this source.
        val source = state.screen == Screen.VERIFIED && !packageManager.canRequestPackageInstalls()
        // Kotlin's infix and binds tighter than ==, so the mode is masked first and then compared
        // with the night value.
        val dark = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES
        // source is computed once and drives three things: the scene, the title and the button on
        // VERIFIED.
        content.addView(InstallerArtwork(this, scene(state.screen, source), dark))
        // getValue cannot fail, because TITLES has an entry for each of the eight screens that the
        // exhaustive when in scene() names.
        text(if (source) "Autorisez cette source" else TITLES.getValue(state.screen), 24f)
        if (state.message.isNotEmpty()) text(state.message, 16f)
        state.release?.let {
            text("Version disponible : ${it.versionName} (${Formatter.formatShortFileSize(this, it.sizeBytes)})", 14f)
        }
        // A package with no version name shows its version code instead, for example "Version
        // installée : 7".
        state.installed?.let { text("Version installée : ${it.versionName ?: it.versionCode}", 14f) }
        when (state.screen) {
            Screen.INTRO -> button("Rechercher la dernière version") { InstallerFlow.check() }
            Screen.OFFER -> button("Télécharger") { InstallerFlow.download() }
            Screen.DOWNLOADING -> {
                content.addView(
                    ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
                        max = 1000
                        // Scaled to tenths of a percent before the cast, so 150000 bytes of 300000
                        // give 150000 * 1000 / 300000 = 500, a half-full bar; an unknown total of
                        // 0 shows an empty bar instead of dividing by zero.
                        progress = if (state.total > 0) (state.bytes * 1000 / state.total).toInt() else 0
                    },
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT),
                )
                text(
                    "${Formatter.formatShortFileSize(this, state.bytes)} sur " +
                        Formatter.formatShortFileSize(this, state.total),
                    14f,
                )
                button("Annuler") { InstallerFlow.cancelDownload() }
            }
            Screen.VERIFIED -> if (source) {
                button("Ouvrir les réglages") {
                    startActivity(
                        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")),
                    )
                }
            } else button("Installer") { InstallerFlow.install() }
            Screen.DONE -> button("Vérifier à nouveau") { InstallerFlow.check() }
            Screen.ERROR -> {
                // A failed download keeps its release, so the retry downloads again.
                button("Réessayer") {
                    // Reads the flow's current state at click time, not the state captured when
                    // this button was built.
                    if (InstallerFlow.state.release != null) InstallerFlow.download() else InstallerFlow.check()
                }
                button("Recommencer") { InstallerFlow.reset() }
            }
            // These screens have no control; the user waits for the flow's next state.
            Screen.CHECKING, Screen.INSTALLING -> Unit
        }
    }

    /**
     * Maps every screen to the artwork; only VERIFIED looks at source, which picks SOURCE over
     * VERIFY.
     */
    private fun scene(screen: Screen, source: Boolean): Scene = when (screen) {
        Screen.INTRO, Screen.CHECKING -> Scene.WELCOME
        Screen.OFFER, Screen.DOWNLOADING -> Scene.DOWNLOAD
        Screen.VERIFIED -> if (source) Scene.SOURCE else Scene.VERIFY
        Screen.INSTALLING -> Scene.INSTALL
        Screen.DONE -> Scene.DONE
        Screen.ERROR -> Scene.ERROR
    }

    private fun text(value: String, size: Float) {
        content.addView(TextView(this).apply {
            text = value
            textSize = size
            gravity = Gravity.CENTER
            typeface = font
            setPadding(0, dp(8), 0, dp(8))
        })
    }

    private fun button(label: String, action: () -> Unit) {
        content.addView(
            Button(this).apply {
                text = label
                typeface = font
                setOnClickListener { action() }
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT),
        )
    }

    /**
     * Converts density-independent pixels to pixels, for example 24 at density 2.75 gives 66.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

    private companion object {
        // The title for each screen; VERIFIED's title is replaced while installs from this source
        // are not allowed.
        val TITLES = mapOf(
            Screen.INTRO to "Installer la dernière version",
            Screen.CHECKING to "Recherche de la dernière version…",
            Screen.OFFER to "Une nouvelle version est disponible",
            Screen.DOWNLOADING to "Téléchargement en cours…",
            Screen.VERIFIED to "Fichier vérifié",
            Screen.INSTALLING to "Installation en cours",
            Screen.DONE to "L’application est à jour",
            Screen.ERROR to "L’opération n’a pas abouti",
        )
    }
}
