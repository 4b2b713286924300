// Stand-in for GetTokenResult (com.google.firebase:firebase-auth, not served): a token made on this machine.
package com.google.firebase.auth;

public class GetTokenResult {
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
