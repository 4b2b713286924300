/*
 * Wraps Google Sign-In for one activity. buildGoogleSignInClient must run first to create a client
 * that asks for an ID token and email. signIn then opens the account picker through the activity,
 * and the activity passes the returned task to handleSignInResult. On success, the account's photo
 * URL goes into LoginActivity.socAvatarUrl and the ID token goes to the callback.
 */
package com.syvavex.base.ui.component

import android.app.Activity

import androidx.appcompat.app.AppCompatActivity

import com.facebook.login.widget.ProfilePictureView
import com.syvavex.base.authorization.activities.LoginActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.zenberel.utils.Log

class GoogleSingInComponent(private val act: AppCompatActivity) {

    private val SERVER_CLIENT_ID = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com"
    private var googleSignInClient: GoogleSignInClient? = null


    fun buildGoogleSignInClient() {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(SERVER_CLIENT_ID)
                .requestEmail()
                .build()
        googleSignInClient = GoogleSignIn.getClient(act as Activity, gso)
    }

    fun signIn() {
        // Signing out first clears the cached account, so the picker appears every time. If the
        // client was never built, both calls are skipped and no activity starts.
        googleSignInClient?.signOut()
        val signInIntent = googleSignInClient?.getSignInIntent()
        if (signInIntent != null) {
            act.startActivityForResult(signInIntent, 9001)
        }
    }


    fun handleSignInResult(completedTask: Task<GoogleSignInAccount>, callback: (String?) -> Unit) {
        try {
            // getResult throws ApiException when sign-in fails, so the callback runs only on
            // success. Its argument can still be null when the account carries no ID token.
            val account = completedTask.getResult(ApiException::class.java)
            Log.w(ProfilePictureView.TAG, "signInResult: success")
            val idToken = account?.idToken
            LoginActivity.socAvatarUrl = account?.photoUrl?.toString()
            callback(idToken)
        } catch (e: ApiException) {
            Log.w(ProfilePictureView.TAG, "signInResult: failed code=" + e.statusCode)
        }

    }

}
