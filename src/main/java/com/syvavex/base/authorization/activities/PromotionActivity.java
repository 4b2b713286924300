/*
 * Builds a promotion screen from HTML string resources, with an end date from the intent spliced
 * into the subtitle, and routes its clicks to help pages, a ticket purchase or closing. The promo
 * button and the banner both lead to buyTickets, which logs analytics events and starts the
 * purchase flow. Links inside the second description open in WebViewActivity through MyURLSpan.
 * The banner animates only between onResume and onPause, and since back is ignored the close
 * button ends the screen.
 */
package com.syvavex.base.authorization.activities;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.mainhall.SyvaVexBanner;
import com.syvavex.base.purchaseTickets.TicketPurchase;
import com.syvavex.base.support.WebViewActivity;
import com.zenberel.utils.Log;

public class PromotionActivity extends AppCompatActivity {
    public static final String INTENT_PARAM_END_DATE = "end_date";


    private TextView title;
    private TextView subtitle;
    private TextView description1;
    private TextView description2;
    private SyvaVexBanner syvaVexBanner;
    private TextView details;
    private Button noThanks;
    private ImageButton promoButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);

        setContentView(R.layout.promotion_activity);
        title=(TextView)findViewById(R.id.title);
        subtitle=(TextView)findViewById(R.id.subtitle);
        description1=(TextView)findViewById(R.id.description1);
        description2=(TextView)findViewById(R.id.description2);
        syvaVexBanner=(SyvaVexBanner)findViewById(R.id.syvaVexBanner);
        promoButton=(ImageButton)findViewById(R.id.promoBanner);
        details=(TextView)findViewById(R.id.details);
        noThanks=(Button)findViewById(R.id.close);

        Spanned s0 = Html.fromHtml(getString(R.string.promo_title));
        title.setText(s0);

        String str = getString(R.string.promo_subtitle);
        // Without the extra the ##DATE## placeholder stays in the text; with an extra of "next
        // week", "until ##DATE##" becomes "until next week".
        if(getIntent().getStringExtra(INTENT_PARAM_END_DATE)!=null) {
            str=str.replace("##DATE##",getIntent().getStringExtra(INTENT_PARAM_END_DATE));
        }

        Spanned s1 = Html.fromHtml(str);
        subtitle.setText(s1);

        Spanned s2 = Html.fromHtml(getString(R.string.promo_description_1));
        description1.setText(s2);
        description1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PromotionActivity.this, WebViewActivity.class);
                intent.putExtra("file:///android_asset/help/{lang}/ontickets.html", true);
                startActivity(intent);
            }
        });

        resetDescriptionText();

        Spanned s3= Html.fromHtml(getString(R.string.promo_details));
        details.setText(s3);
        details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        promoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyTickets();
            }
        });
        // With back ignored, this button is what finishes the screen.
        noThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        syvaVexBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyTickets();
            }
        });


    }

    private void logEvent(String eventName) {
        // Analytics are optional: with no manager the event is dropped silently.
        if(BaseActivity.getAnalyticsManager()!=null) {
            BaseActivity.getAnalyticsManager().logEvent(eventName);
        }
    }


    public void buyTickets() {
        // Two events are logged before the purchase starts, each through the null-checked
        // logEvent.
        logEvent("buy_tickets_click");
        logEvent("buy_tickets_promotion_screen");
        TicketPurchase.Companion.getInstance().startBuyTickets(this, null);
    }

    /**
     * Replaces URLSpan so that tapping a link opens its URL inside WebViewActivity, passed as the
     * "url" extra, instead of using the default URLSpan handling.
     */
    private class MyURLSpan extends ClickableSpan {
        private String url;

        public MyURLSpan(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            Log.d("on click MyURLSpan");
            Intent intent = new Intent(PromotionActivity.this, WebViewActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }
    }

    private void resetDescriptionText() {
        Spanned text = Html.fromHtml(getString(R.string.promo_description_2));
        // toString drops every span and leaves plain text; the loop copies each span back at its
        // original start, end and flags, swapping URLSpan for MyURLSpan. E.g. <a
        // href="x">terms</a> yields a URLSpan over "terms" that becomes MyURLSpan("x") over the
        // same range.
        SpannableStringBuilder builder = new SpannableStringBuilder(text.toString());
        CharacterStyle spans[] = text.getSpans(0, text.length(), CharacterStyle.class);
        for(int i = 0; i < spans.length; i++){
            CharacterStyle span = spans[i];
            CharacterStyle replacement = span;
            if(span instanceof URLSpan)
                replacement = new MyURLSpan(((URLSpan)span).getURL());
            builder.setSpan(replacement, text.getSpanStart(span), text.getSpanEnd(span), text.getSpanFlags(span));
        }

        description2.setText(builder);
        // Without LinkMovementMethod the TextView would not pass taps on to ClickableSpan.onClick.
        description2.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with startAnimating in onResume, so the banner animates only while the screen is
        // in front.
        syvaVexBanner.stopAnimating();
    }

    @Override
    protected void onResume() {
        super.onResume();
        syvaVexBanner.startAnimating();
        // The description is rebuilt on every resume as well as in onCreate, each time with fresh
        // MyURLSpan objects.
        resetDescriptionText();
    }

    @Override
    public void onBackPressed() {
        // Intentionally left empty so back can't be pressed
    }
}
