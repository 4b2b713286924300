/*
 * Shows a full-screen page built from an HTML wrapper asset with caller-supplied HTML spliced in,
 * and turns link clicks in it into app actions. onCreate reads the wrapper, substitutes the
 * content and loads the result into a WebView with JavaScript enabled. The WebViewClient then
 * intercepts each navigation and maps it to opening the ladder rules in a browser, closing the
 * screen, or starting a ticket purchase. With back ignored, the page's close link is how the user
 * leaves.
 */
package com.syvavex.base.authorization.activities;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.purchaseTickets.TicketPurchase;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DisturbActivity extends AppCompatActivity {

    public static final String INTENT_PARAM_DISTURB_HTML = "INTENT_PARAM_DISTURB_HTML";

    private WebView webView;





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);

        setContentView(R.layout.disturb_activity);

        webView=(WebView)findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);

        String htmlToShow = getIntent().getStringExtra(INTENT_PARAM_DISTURB_HTML);

        // The intent extra is required, since String.replace throws on a null replacement; every
        // %%CONTENT%% marker in the wrapper is replaced.
        String html = loadWrapper().replace("%%CONTENT%%",htmlToShow);

        webView.loadDataWithBaseURL(BaseApplication.url("https://boardgames.example/"), html, null, "UTF-8", null);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url.contains("ladder")) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(BaseApplication.url("https://www.boardgames.example/ladder_rules.shtml")));
                    startActivity(browserIntent);
                } else if(url.contains("close")) {
                    finish();
                } else if(url.contains("buy")) {
                    buyTickets();
                }
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url)
            {
            }
        });
    }


    public void buyTickets() {
        // Both analytics events are skipped when no manager is set; the purchase starts either
        // way.
        if (BaseActivity.getAnalyticsManager() != null) {
            BaseActivity.getAnalyticsManager().logEvent("buy_tickets_click");
            BaseActivity.getAnalyticsManager().logEvent("buy_tickets_disturb_screen");
        }

        TicketPurchase.Companion.getInstance().startBuyTickets(this, null);

    }
    /**
     * readLine strips line breaks, so the wrapper comes back with its lines joined directly; any
     * read failure becomes a RuntimeException that aborts onCreate.
     */
    private String loadWrapper() {
        StringBuilder buf=new StringBuilder();
        InputStream json = null;
        try{
            json = getAssets().open("ad/disturb.html");
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(json, "UTF-8"));
            String str;
            while ((str = in.readLine()) != null) {
                buf.append(str);
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // Close errors are ignored, including the NullPointerException when open itself failed
            // and json is still null.
            try {
                json.close();
            } catch (Exception e) {

            }
        }
        return buf.toString();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Intentionally left empty so back can't be pressed
    }
}
