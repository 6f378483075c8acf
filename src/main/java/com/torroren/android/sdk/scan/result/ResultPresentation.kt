/*
 * Turns an authentication result into the resource ids and flags a result screen needs. The init
 * block sets the title, message, warning icon and which actions show. Its starting defaults show
 * both actions and no warning. The help text is set apart from the result.
 */
package com.torroren.android.sdk.scan.result

import androidx.annotation.StringRes
import com.torroren.android.sdk.R
import com.torroren.avcore.dtos.AuthenticationResult
import java.io.Serializable

internal class ResultPresentation(
    val authenticationResult: AuthenticationResult?
) : Serializable {
    @StringRes
    var titleRes: Int? = null
        private set

    @StringRes
    var messageRes: Int? = null
        private set

    @StringRes
    var subtitle: Int? = null
        private set

    @StringRes
    var helpTextRes = 0
        private set

    var isShowPrimaryAction = true
        private set

    var isShowSecondaryAction = true
        private set

    var helpType = ResultAction.HELP
        private set

    var isShowWarningIcon = false
        private set

    init {
        // A null or unlisted result falls to the else branch and keeps every default: no title or
        // message, both actions shown, no warning icon.
        when (authenticationResult) {
            AuthenticationResult.AUTHENTIC -> {
                titleRes = R.string.ResultAuthenticTitle
                isShowPrimaryAction = false
                isShowSecondaryAction = false
                isShowWarningIcon = false
            }
            // Counterfeit hides only the primary action, so the secondary one stays visible.
            AuthenticationResult.COUNTERFEIT -> {
                titleRes = R.string.ResultNonAuthentic
                messageRes = R.string.ResultNonAuthenticMessage
                isShowPrimaryAction = false
                isShowWarningIcon = true
            }
            // These two outcomes share one title and message and keep both actions, with no icon.
            AuthenticationResult.CONTRADICTING_EVIDENCE,
            AuthenticationResult.TIME_OUT -> {
                titleRes = R.string.ResultCouldNotAuthenticate
                messageRes = R.string.ResultCouldNotAuthenticateMessage
            }
            AuthenticationResult.STANDARD_2D_CODE -> {
                titleRes = R.string.ResultStandardQRCode
                messageRes = R.string.ResultStandardQRCodeMessage
            }
            AuthenticationResult.UNSUPPORTED_LABEL -> {
                titleRes = R.string.ResultUnsupportedLabel
                messageRes = R.string.ResultUnsupportedLabelMsg
                isShowWarningIcon = true
            }
            else -> {
            }
        }
        // helpType starts as HELP and HELP is the only value, so helpTextRes always becomes
        // R.string.ResultHelp.
        when (helpType) {
            ResultAction.HELP -> helpTextRes = R.string.ResultHelp
        }
    }

    internal enum class ResultAction {
        HELP
    }
}
