// Stand-in for PhoneAuthProvider (com.google.firebase:firebase-auth, not served): no SMS can go out, so the code is written to the log.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PhoneAuthProvider {
    private static final Map<String, String[]> sent = new ConcurrentHashMap<>(); // verification id -> {phone, code}
    private static final SecureRandom random = new SecureRandom();

    public static class ForceResendingToken {
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    /**
     * Takes any number, even a malformed one, and only ever calls onCodeSent; Firebase Auth can
     * call onVerificationFailed for a bad number or onVerificationCompleted on auto-retrieval.
     */
    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        String id = UUID.randomUUID().toString();
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        sent.put(id, new String[]{options.phoneNumber, code});
        Log.i("PhoneAuthProvider", "Verification code for " + options.phoneNumber + ": " + code);
        new Handler(Looper.getMainLooper()).post(() -> options.callbacks.onCodeSent(id, new ForceResendingToken()));
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /** The phone number the credential's code was sent to, or null when the code doesn't match. */
    static String phoneVerifiedBy(PhoneAuthCredential credential) {
        String[] s = sent.get(credential.verificationId);
        return s != null && s[1].equals(credential.getSmsCode()) ? s[0] : null;
    }
}
