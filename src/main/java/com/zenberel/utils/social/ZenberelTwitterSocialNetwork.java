/*
 * Signs in to Twitter by OAuth 1.0a in three legs. requestLogin fetches a request token on a
 * background thread. authorize then shows Twitter's authenticate page in a WebView inside an
 * AlertDialog. When that page navigates to the redirect URI, the verifier it carries is exchanged
 * for the access token on another thread. Both exchanges go through post, which signs each call
 * with HMAC-SHA1 and reads the form-encoded answer. Results and failures reach
 * onLoginCompleteListener on the UI thread, and accessToken is the only connection state: set by
 * the last leg and cleared by logout.
 */
package com.zenberel.utils.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.github.gorbin.asne.core.AccessToken;
import com.github.gorbin.asne.core.SocialNetwork;
import com.github.gorbin.asne.core.SocialNetworkManager;
import com.syvavex.base.BaseApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Twitter sign-in (network id 1) by OAuth 1.0a: a request token, the authorization page in a web
 * view until it redirects to the redirect URI, then the access token and its secret.
 */
public class ZenberelTwitterSocialNetwork extends SocialNetwork {
    public static final int ID = 1;
    private static final String OAUTH_URL = "https://api.twitter.com/oauth/";
    private final Activity activity;
    private final String key, secret, redirectUri;
    /**
     * Null until the access-token leg succeeds. It is written from a background thread and read by
     * isConnected and getAccessToken.
     */
    private AccessToken accessToken;

    public ZenberelTwitterSocialNetwork(SocialNetworkManager manager, Activity activity, String key, String secret, String redirectUri) {
        this.activity = activity;
        this.key = key;
        this.secret = secret;
        this.redirectUri = redirectUri;
    }

    @Override
    public int getID() {
        return ID;
    }

    @Override
    public boolean isConnected() {
        return accessToken != null;
    }

    @Override
    public void requestLogin() {
        // Network calls must stay off the main thread. The WebView and dialog must be built on it,
        // hence runOnUiThread before authorize.
        new Thread(() -> {
            try {
                // The callback is an OAuth parameter, so it is signed as well as sent. The
                // answer's oauth_token and oauth_token_secret feed authorize.
                Map<String, String> request = post("request_token", null, null, "oauth_callback", redirectUri);
                activity.runOnUiThread(() -> authorize(request.get("oauth_token"), request.get("oauth_token_secret")));
            } catch (Exception e) {
                fail(e);
            }
        }).start();
    }

    private void authorize(String token, String tokenSecret) {
        WebView webView = new WebView(activity);
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(webView).create();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any other address, such as Twitter's own pages and links, loads normally in the
                // web view. Only a URL beginning with the redirect URI ends the flow.
                if (!url.startsWith(redirectUri)) return false;
                dialog.dismiss();
                // The verifier comes from the redirect's query. If the redirect has none, this is
                // null, and post fails on it while encoding; the catch below routes that to fail.
                String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
                new Thread(() -> {
                    try {
                        // The request token signs this call, and its secret becomes the second
                        // half of the HMAC key.
                        Map<String, String> access = post("access_token", token, tokenSecret, "oauth_verifier", verifier);
                        accessToken = new AccessToken(access.get("oauth_token"), access.get("oauth_token_secret"));
                        activity.runOnUiThread(() -> onLoginCompleteListener.onLoginSuccess(ID));
                    } catch (Exception e) {
                        fail(e);
                    }
                }).start();
                // Returning true keeps the web view from loading the redirect address itself.
                return true;
            }
        });
        // The request token travels in the query, encoded, so Twitter shows the authorization for
        // this token.
        webView.loadUrl(BaseApplication.url(OAUTH_URL + "authenticate?oauth_token=" + Uri.encode(token)));
        dialog.show();
    }

    private void fail(Exception e) {
        activity.runOnUiThread(() -> onLoginCompleteListener.onError(ID, "login", e.toString(), null));
    }

    /** A signed OAuth POST (all parameters in the Authorization header); the form answer as a map. */
    private Map<String, String> post(String step, String token, String tokenSecret, String name, String value) throws Exception {
        String url = BaseApplication.url(OAUTH_URL + step);
        // A TreeMap keeps the parameters sorted by name, which the signature base string needs.
        // The header reuses the same order.
        TreeMap<String, String> p = new TreeMap<>();
        p.put("oauth_consumer_key", key);
        // A fresh 32-character hex nonce per call: a random UUID with its four dashes removed.
        p.put("oauth_nonce", UUID.randomUUID().toString().replace("-", ""));
        p.put("oauth_signature_method", "HMAC-SHA1");
        // Whole seconds since the epoch; for example 1234567 ms gives "1234".
        p.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        p.put("oauth_version", "1.0");
        // The leg's one extra parameter (oauth_callback or oauth_verifier) is signed with the
        // rest. A null value here makes enc throw.
        p.put(name, value);
        // Only the access-token leg has a token; the request-token leg signs without one.
        if (token != null) p.put("oauth_token", token);
        StringBuilder params = new StringBuilder();
        // Builds the normalized parameter string: each key and value percent-encoded and joined as
        // k=v pairs with '&'. For example, a callback "a b" gives oauth_callback=a%20b.
        for (Map.Entry<String, String> e : p.entrySet())
            params.append(params.length() == 0 ? "" : "&").append(enc(e.getKey())).append('=').append(enc(e.getValue()));
        Mac mac = Mac.getInstance("HmacSHA1");
        // The key is the encoded consumer secret, '&', then the encoded token secret. With no
        // token secret the key simply ends in '&', as the first leg requires.
        mac.init(new SecretKeySpec((enc(secret) + "&" + enc(tokenSecret == null ? "" : tokenSecret)).getBytes("UTF-8"), "HmacSHA1"));
        // The joined parameters are encoded a second time here, so their '=' and '&' become %3D
        // and %26 inside the base string.
        String base = "POST&" + enc(url) + "&" + enc(params.toString());
        // The signature is added only after signing, so it never enters its own base string.
        // NO_WRAP keeps the Base64 on one line, which a header needs.
        p.put("oauth_signature", Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP));
        StringBuilder header = new StringBuilder("OAuth ");
        for (Map.Entry<String, String> e : p.entrySet())
            header.append(header.length() == 6 ? "" : ", ").append(enc(e.getKey())).append("=\"").append(enc(e.getValue())).append('"');

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Authorization", header.toString());
        conn.setDoOutput(true);
        // Every parameter is in the header, so the POST goes out with an empty body by opening and
        // closing the output stream.
        conn.getOutputStream().close();
        // Any status other than 200 becomes an exception naming the leg and the code. Both callers
        // route it to fail.
        if (conn.getResponseCode() != 200) throw new Exception("OAuth " + step + " answered " + conn.getResponseCode());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buf = new byte[1024];
            // read returns -1 at the end of the stream, which ends the copy.
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        }
        Map<String, String> answer = new HashMap<>();
        // The answer is form-encoded: pairs are split on '&' and values are URL-decoded. For
        // example, "oauth_token=a%2Bb&x" gives oauth_token=a+b and drops x, which has no '='. A
        // repeated key keeps its last value.
        for (String kv : body.toString("UTF-8").split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) answer.put(kv.substring(0, eq), Uri.decode(kv.substring(eq + 1)));
        }
        return answer;
    }

    private static String enc(String s) throws Exception {
        // Converts URLEncoder's form encoding into the percent-encoding OAuth signs. Space becomes
        // %20, '*' becomes %2A, and '~' stays literal; for example "a b*~" turns from a+b*%7E into
        // a%20b%2A~.
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    @Override
    public void logout() {
        // Only forgets the token locally; nothing is sent to Twitter.
        accessToken = null;
    }

    @Override
    public AccessToken getAccessToken() {
        return accessToken;
    }
}
