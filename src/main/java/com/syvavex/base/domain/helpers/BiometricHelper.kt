/*
 * Builds and shows an AndroidX BiometricPrompt for the hosting activity and sends its results back
 * to either the login screen or the preferences screen. showDialog has to run first, because it
 * creates the executor, the prompt and the prompt info that the fingerprint button listener later
 * reuses. The callbacks cast the activity to LoginActivity or PreferencesActivity based on the
 * firstAuth flag and the activity's runtime class, so the helper must be hosted by one of those
 * two. isHardwareSupported stands apart and only asks FingerprintManagerCompat whether fingerprint
 * hardware is present.
 */
package com.syvavex.base.domain.helpers

import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.fragment.app.FragmentActivity

import com.syvavex.base.R
import com.syvavex.base.authorization.activities.LoginActivity
import com.syvavex.base.mainhall.setting.PreferencesActivity

import java.util.concurrent.Executor

/**
 * The activity is the owner of the prompt and the target of every result callback.
 */
class BiometricHelper(val activity: AppCompatActivity) {

    /**
     * These are set only inside showDialog, so reading them before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var executor: Executor
    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var promptInfo: BiometricPrompt.PromptInfo

    /**
     * These are plain ints matched against callback codes, and in this class only
     * BIOMETRIC_ERROR_USER_CANCELED is read.
     */
    val BIOMETRIC_ACQUIRED_PARTIAL = 1
    val BIOMETRIC_ACQUIRED_INSUFFICIENT = 2
    val BIOMETRIC_ACQUIRED_IMAGER_DIRTY = 3
    val BIOMETRIC_ACQUIRED_TOO_SLOW = 4
    val BIOMETRIC_ACQUIRED_TOO_FAST = 5
    val BIOMETRIC_ERROR_HW_UNAVAILABLE = 1
    val BIOMETRIC_ERROR_UNABLE_TO_PROCESS = 2
    val BIOMETRIC_ERROR_TIMEOUT = 3
    val BIOMETRIC_ERROR_NO_SPACE = 4
    val BIOMETRIC_ERROR_CANCELED = 5
    val BIOMETRIC_ERROR_LOCKOUT = 7
    val BIOMETRIC_ERROR_VENDOR = 8
    val BIOMETRIC_ERROR_LOCKOUT_PERMANENT = 9
    val BIOMETRIC_ERROR_USER_CANCELED = 10
    val BIOMETRIC_ERROR_NO_BIOMETRICS = 11
    val BIOMETRIC_ERROR_HW_NOT_PRESENT = 12
    val BIOMETRIC_USE_PASSWORD = 13

    /**
     * It starts at 0 and nothing in this class assigns it.
     */
    var BIOMETRIC_ACQUIRED_GOOD: Int = 0
        private set

    /**
     * Initialize the Biometric authentication dialog box
     * */
    fun showDialog(firstAuth: Boolean) {
        // The main executor runs the callbacks on the UI thread, so they can show a Toast and call
        // the activities directly.
        executor = ContextCompat.getMainExecutor(activity) // Executor that handles authentication callbacks

        // Every call to showDialog builds a new prompt and replaces the one from the previous
        // call.
        biometricPrompt =
            BiometricPrompt(
                activity as FragmentActivity,
                executor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationError(
                        errorCode: Int,
                        errString: CharSequence
                    ) {
                        super.onAuthenticationError(errorCode, errString)
                        // When the user cancels during first authentication, the login screen
                        // still moves on to the main hall. Otherwise a toast is shown, and the
                        // preferences screen is told about the error.
                        if (errorCode == BIOMETRIC_ERROR_USER_CANCELED) {
                            if (firstAuth) {
                                (activity as LoginActivity).startMainHallWhenBiometricOnFirstAuthCancelled()
                            } else {
                                Toast.makeText(
                                    activity,
                                    "Authentication canceled",
                                    Toast.LENGTH_LONG
                                ).show()
                                if (activity.javaClass != LoginActivity::class.java) {
                                    (activity as PreferencesActivity).onAuthenticationError()
                                }
                            }
                        } else { //other error
                            // For any other error the login screen is not notified; only a
                            // preferences host is.
                            if (activity.javaClass != LoginActivity::class.java) {
                                (activity as PreferencesActivity).onAuthenticationError()
                            }
                        }
                    }

                    override fun onAuthenticationSucceeded(
                        result: BiometricPrompt.AuthenticationResult
                    ) {
                        super.onAuthenticationSucceeded(result)
                        // The route is chosen in order: first authentication goes to the main
                        // hall, then a LoginActivity logs in, and any other host is treated as
                        // PreferencesActivity.
                        if (firstAuth) {
                            (activity as LoginActivity)
                                .startMainHallWhenBiometricOnFirstAuthenticationSuccessful()
                        } else if (activity.javaClass == LoginActivity::class.java) {
                            (activity as LoginActivity).loginWhenBiometricAuthenticationSuccessful()
                        } else if (activity as PreferencesActivity != null) {
                            activity.onAuthenticationSuccessful()
                        }
                    }

                    // A rejected attempt runs no app logic here.
                    override fun onAuthenticationFailed() {
                        super.onAuthenticationFailed()

                    }
                })

        // The builder requires negative button text when device credentials are not allowed, so
        // build() would fail without it.
        promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Biometric login for my app")
            .setSubtitle("Log in using your biometric credential")
            .setNegativeButtonText("Use account password")
            .build()

        // On first authentication the prompt opens at once, before the button wiring below.
        if (firstAuth) biometricPrompt.authenticate(promptInfo)

        // On the login screen the prompt then waits for a tap on the fingerprint image, while
        // other screens open it immediately.
        if (activity.javaClass == LoginActivity::class.java) {
            activity.findViewById<ImageView>(R.id.imgFingerprintLogin)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // This reuses the prompt and prompt info created in the same showDialog
                        // call.
                        biometricPrompt.authenticate(promptInfo)
                    }
                })
        } else {
            biometricPrompt.authenticate(promptInfo)
        }
    }

    /**
     * Checks whether fingerprint hardware is detected
     *
     * @Return false if biometric hardware is not present
     * */
    fun isHardwareSupported(): Boolean {
        // This checks only for fingerprint hardware, not for other biometric types.
        val fingerprintManager = FingerprintManagerCompat.from(activity)
        return fingerprintManager.isHardwareDetected
    }
}
