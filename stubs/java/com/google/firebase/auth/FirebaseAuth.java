// Stand-in for FirebaseAuth (com.google.firebase:firebase-auth, not served): anonymous and phone users are made on this machine.
package com.google.firebase.auth;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SharedPreferences prefs;
    private FirebaseUser user;
    private String token;

    private FirebaseAuth() {
        prefs = FirebaseApp.getInstance().getApplicationContext().getSharedPreferences("firebase_auth_stand_in", 0);
        String uid = prefs.getString("uid", null);
        if (uid != null) user = new FirebaseUser(uid, prefs.getString("phone", null));
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return user;
    }

    /** The listener hears the current state at once (on the main thread) and every change after. */
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        main.post(() -> listener.onAuthStateChanged(this));
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public Task<AuthResult> signInAnonymously() {
        if (user == null || user.getPhoneNumber() != null) setUser(new FirebaseUser(UUID.randomUUID().toString(), null));
        return Tasks.forResult(new AuthResult(user));
    }

    /** Succeeds when the code matches the one sent for the credential's verification id. */
    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String phone = PhoneAuthProvider.phoneVerifiedBy(credential);
        // A wrong or unknown code fails with a plain FirebaseException here, while Firebase Auth
        // fails with FirebaseAuthInvalidCredentialsException.
        if (phone == null) return Tasks.forException(new FirebaseException("The SMS verification code is invalid."));
        setUser(new FirebaseUser(UUID.nameUUIDFromBytes(phone.getBytes()).toString(), phone));
        return Tasks.forResult(new AuthResult(user));
    }

    public Task<GetTokenResult> getAccessToken(boolean forceRefresh) {
        if (user == null) return Tasks.forException(new FirebaseException("No user is signed in."));
        // The token is a random UUID, not the signed JWT Firebase Auth returns; it is made anew
        // only on forceRefresh or after setUser clears it.
        if (forceRefresh || token == null) token = UUID.randomUUID().toString();
        return Tasks.forResult(new GetTokenResult(token));
    }

    private void setUser(FirebaseUser newUser) {
        user = newUser;
        token = null;
        prefs.edit().putString("uid", newUser.getUid()).putString("phone", newUser.getPhoneNumber()).apply();
        for (AuthStateListener l : listeners) main.post(() -> l.onAuthStateChanged(this));
    }
}
