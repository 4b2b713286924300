/*
 * Shows a web page in an embedded WebView, picking the address from the launching intent in a
 * fixed order: a custom-scheme data string, then an explicit "url" extra, then the first of
 * several boolean flags that select a help, terms or privacy page. Once the page is requested, a
 * WebViewClient intercepts taps on certain link names. Those taps open other activities, external
 * browser pages or a share intent, or load a replacement page in the same view. The back key walks
 * the WebView history before it closes the screen.
 */
package com.syvavex.base.support;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.HTTPClient;
import com.zenberel.utils.InputStreamUtils;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewActivity extends BaseActivity {

    /**
     * Help file for specific game
     */
    public static final String INTENT_PARAM_USE_HELP_URL = "file:///android_asset/help/{lang}/help.html";
    public static final String INTENT_PARAM_USE_HELP_SHORT_URL = "file:///android_asset/help/{lang}/help-short.html";
    public static final String INTENT_PARAM_USE_RULES_URL = "file:///android_asset/help/{lang}/rules.html";
    public static final String INTENT_PARAM_USE_STRATEGIES_URL = "file:///android_asset/help/{lang}/strategies.html";
    public static final String INTENT_PARAM_USE_TICKETS_URL = "file:///android_asset/help/{lang}/ontickets.html";
    public static final String INTENT_PARAM_USE_START_PLAY_URL = "file:///android_asset/help/{lang}/how_to_play.html";
    /**
     * The web templates carry a "%s" placeholder and the asset templates carry "{lang}"; both are
     * filled with the same locale string later.
     */
    public static final String INTENT_PARAM_USE_TERMS_URL = "https://boardplay.example/wp/terms.html?lang=%s";
    public static final String INTENT_PARAM_USE_PRIVACY_POLICY = "https://www.boardplay.example/privacy2.html?lang=%s";
    public static final String INTENT_PARAM_USE_PRIVACY_POLICY_2 = "https://www.tableapps.example/app_privacy_policy.html";
    /**
     * Unlike the constants above, this key names a string extra whose value is loaded unchanged.
     */
    public static final String INTENT_PARAM_EXTERNAL_URL = "url";

    /**
     * Assigned in onCreate and read again by the link handler and by onBackPressed.
     */
    private WebView webview;

    /**
     * Returns false, so this screen reports that it does not require authorization.
     */
    @Override
    public boolean isAuthorizationRequires() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);
        webview = (WebView)findViewById(R.id.webview);
        // JavaScript is turned on for every page shown here, whether it is a local asset or a
        // remote page.
        webview.getSettings().setJavaScriptEnabled(true);


        String start = getIntent().getDataString();
        Bundle extras = getIntent().getExtras();
        String url = null;
        if (!TextUtils.isEmpty(start)) {
            Pattern p = Pattern.compile("syvavex.showweb://(.+)");
            Matcher m = p.matcher(start);
            if (m.find()) {
                url = m.group(1);
            }
        }

        // The data-string address takes priority over the "url" extra, and both take priority over
        // the boolean flags.
        if (!TextUtils.isEmpty(url)) {
            Log.i("Opening external url: " + url);
            webview.loadUrl(url);
        } else if (extras.containsKey((INTENT_PARAM_EXTERNAL_URL))) {
            Log.i("Opening external url: " + extras.getString((INTENT_PARAM_EXTERNAL_URL)));
            webview.loadUrl(extras.getString((INTENT_PARAM_EXTERNAL_URL)));
        }
        else {
            // Only the first true flag in this order is used; the terms and privacy templates go
            // through BaseApplication.url, while the local asset templates are used unchanged.
            if (extras.getBoolean(INTENT_PARAM_USE_TERMS_URL, false)) {
                url = BaseApplication.url(INTENT_PARAM_USE_TERMS_URL);
            } else if (extras.getBoolean(INTENT_PARAM_USE_PRIVACY_POLICY, false)) {
                url = BaseApplication.url(INTENT_PARAM_USE_PRIVACY_POLICY);
            } else if (extras.getBoolean(INTENT_PARAM_USE_PRIVACY_POLICY_2, false)) {
                url = BaseApplication.url(INTENT_PARAM_USE_PRIVACY_POLICY_2);
            } else if (extras.getBoolean(INTENT_PARAM_USE_START_PLAY_URL, false)) {
                url = INTENT_PARAM_USE_START_PLAY_URL;
            } else if (extras.getBoolean(INTENT_PARAM_USE_RULES_URL, false)) {
                url = INTENT_PARAM_USE_RULES_URL;
            } else if (extras.getBoolean(INTENT_PARAM_USE_STRATEGIES_URL, false)) {
                url = INTENT_PARAM_USE_STRATEGIES_URL;
            } else if (extras.getBoolean(INTENT_PARAM_USE_HELP_URL, false)) {
                url = INTENT_PARAM_USE_HELP_URL;
            } else if (extras.getBoolean(INTENT_PARAM_USE_HELP_SHORT_URL, false)) {
                url = INTENT_PARAM_USE_HELP_SHORT_URL;
            } else if (extras.getBoolean(INTENT_PARAM_USE_TICKETS_URL, false)) {
                url = INTENT_PARAM_USE_TICKETS_URL;
            }
            // Both placeholder styles are replaced with the locale string, so with locale "de" the
            // rules template becomes help/de/rules.html under the asset root, and "%s" in a web
            // template becomes "de".
            url = url.replace("{lang}", getString(R.string.locale)).replace("%s", getString(R.string.locale));
            webview.loadUrl(url);
        }

        webview.setWebViewClient(new WebViewClient(){

            // Returning true consumes the navigation and keeps the WebView on the current page;
            // returning false lets the WebView load the link itself. The checks run top to bottom,
            // and the first substring match wins.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                
                if (url.contains("contact_us.html")) {
                    Intent intent = new Intent(WebViewActivity.this, ContactUsActivity.class);
                    startActivity(intent);
                    return true;
                }
                
                if (url.contains("ladder.html")) {
                    HTTPClient httpClient = HTTPClient.Companion.getInstance();
                    // The current game id, user name and session from the shared HTTPClient are
                    // written into the query, and the page opens in an external viewer rather than
                    // in this WebView.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(BaseApplication.url(String.format("https://www.tableplay.example/cgi-bin/ladder.plx?gid=%d&partner=AA&a_usr=%s&a_sid=%s", Game.getInstance().getGameId(), httpClient.getUser(), httpClient.getSession()))));
                    startActivity(intent);
                    return true;
                }
                
                if (url.contains("forum.html")) {
                    HTTPClient httpClient = HTTPClient.Companion.getInstance();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(BaseApplication.url(String.format("https://www.tableplay.example/cgi-bin/forum.plx?partner=AA&forum=%d&a_usr=%s&a_sid=%s", Game.getInstance().getGameId(), httpClient.getUser(), httpClient.getSession()))));
                    startActivity(intent);
                    return true;
                }
                
                // Unlike the other checks, this one uses endsWith, and it loads the terms page
                // inside this same WebView instead of starting another activity.
                if (url.endsWith("gtc99.html")) {
                    String newUrl = BaseApplication.url("https://www.tableplay.example/cgi-bin/termsandcond.plx?lang=" + WebViewActivity.this.getString(R.string.locale));
                    webview.loadUrl(newUrl);
                    return true;
                }
                
                if (url.contains("send_mail.html")) {
                    HTTPClient httpClient = HTTPClient.Companion.getInstance();
                    // With no logged-in user name there is nothing to put into the message, so
                    // only an error box is shown.
                    if (TextUtils.isEmpty(httpClient.getUser())) {
                        MessageBox.show(WebViewActivity.this, R.string.error, "You need to login before you can invite a friend.");
                    } else {
                        try {
                            // The message body is a per-locale text asset; its {user_login} token
                            // is replaced with the current user name, and the text is then passed
                            // through Html.fromHtml.
                            String body = InputStreamUtils.toString(getAssets().open("help/" + getString(R.string.locale) + "/refer_message.txt"));

                            body = body.replaceAll("\\{user_login\\}", httpClient.getUser());

                            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

                            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));

                            emailIntent.setType("text/html");
                            startActivity(emailIntent);

                        } catch (ActivityNotFoundException ex) {
                            MessageBox.show(WebViewActivity.this, R.string.error, "No mail application found.");

                        } catch (Exception ex) {
                            MessageBox.show(WebViewActivity.this, R.string.error, "Cannot send mail.");
                        }
                    }

                    // The link is consumed whether or not the share intent could be started.
                    return true;
                }
                
                if (url.contains("privacy_policy.html")) {
                    // The privacy template is filled through String.format with the locale and
                    // opened outside the app.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(BaseApplication.url(String.format(INTENT_PARAM_USE_PRIVACY_POLICY, WebViewActivity.this.getString(R.string.locale)))));
                    startActivity(intent);
                    return true;
                } 
                
                return false;
            }
        });
    }

    /**
     * Closes the screen; the View parameter gives it the shape of a click handler.
     */
    public void cancelButtonClick(View v) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Goes back one page in the WebView while history exists, and only closes the activity
        // once the history is used up.
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
