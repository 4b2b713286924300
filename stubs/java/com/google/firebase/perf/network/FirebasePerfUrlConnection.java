// Stand-in for FirebasePerfUrlConnection (com.google.firebase:firebase-perf, not served): no tracing, the connection is handed back.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return connection;
    }
}
