/*
 * Receives the status intent InstallEngine.install hands to the package installer, turns it into
 * an InstallResult and passes it to InstallerFlow. A confirmation request launches Android's
 * dialog, any other result brings InstallerActivity forward, and the activity always finishes.
 */
package com.obvano.installer

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class InstallStatusActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the newest status.
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent) {
        InstallerFlow.initialize(this)
        // While the flow is on its CHECKING screen the status is not read at all.
        if (InstallerFlow.state.screen == InstallerFlow.Screen.CHECKING) {
            finish()
            return
        }
        val result = InstallEngine(this).processInstallResult(intent)
        if (result != null) {
            InstallerFlow.accept(result)
            if (result.confirmationIntent != null) {
                runCatching { startActivity(result.confirmationIntent) }
                    .onFailure {
                        // The same result is resent as RETRY_REQUIRED, without the intent, when
                        // the confirmation screen cannot start.
                        InstallerFlow.accept(
                            result.copy(
                                stage = InstallEngine.Stage.RETRY_REQUIRED,
                                message = "La confirmation Android n’a pas pu s’ouvrir. Revenez dans l’installateur pour réessayer.",
                                confirmationIntent = null
                            )
                        )
                    }
            } else {
                startActivity(
                    Intent(this, InstallerActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                )
            }
        }
        finish()
    }
}
