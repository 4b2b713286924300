/*
 * Draws a promotional banner with a ticket image on the left and two text lines that take turns on
 * the right. The lines swap places every cycle by sliding up one view height. onSizeChanged builds
 * the background rectangle and text layouts that onDraw needs. While startAnimating is in effect,
 * each onDraw posts a redraw 10 ms later, and stopAnimating ends that chain.
 */
package com.syvavex.base.mainhall;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.syvavex.base.R;
import com.zenberel.utils.DIPConvertor;

public class SyvaVexBanner extends View {

    private static final long ANIMATION_DURATION = 600;
    /**
     * Cycle length 5600 ms: 5000 ms with a line at rest, then a 600 ms slide.
     */
    private static final long CYCLE_DURATION = 5600;

    /**
     * Static, so every banner instance posts its redraws to one shared main-thread handler.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    private boolean animating;
    private long animationStartTime;

    private Paint backgroundPaint;
    private Rect backgroundRect;

    private TextPaint textPaint;
    private String topLine;
    private String bottomLine;
    private StaticLayout topLayout;
    private StaticLayout bottomLayout;

    private Drawable ticket;

    public SyvaVexBanner(Context context) {
        this(context, null);
    }

    public SyvaVexBanner(final Context context, AttributeSet attrs) {
        super(context, attrs);

        ticket = getResources().getDrawable(R.drawable.banner_ticket);
        ticket.setBounds(0, 0, ticket.getIntrinsicWidth(), ticket.getIntrinsicHeight());

        backgroundPaint = new Paint();
        backgroundPaint.setColor(getResources().getColor(android.R.color.black));

        textPaint = new TextPaint();
        textPaint.setColor(getResources().getColor(android.R.color.white));
        textPaint.setTextSize(DIPConvertor.dptopx(18));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setAntiAlias(true);

        topLine = getResources().getString(R.string.buy_tickets_banner_first_line);
        bottomLine = getResources().getString(R.string.buy_tickets_banner_second_line);
    }

    private boolean isEven(long number) {
        return number % 2 == 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A zero size leaves the old layouts in place; onDraw skips drawing at that size as well.
        if (w == 0 || h == 0) {
            return;
        }

        // The text sits to the right of the ticket with a 16 dp total margin. A view narrower than
        // that gets a zero width, since StaticLayout rejects a negative one.
        int maxTextWidth = Math.max(0, w - ticket.getIntrinsicWidth() -  DIPConvertor.dptopx(16));

        backgroundRect = new Rect(0, 0, w, h);
        topLayout = new StaticLayout(topLine, textPaint, maxTextWidth, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
        bottomLayout = new StaticLayout(bottomLine, textPaint, maxTextWidth, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        if (width == 0 || height == 0) {
            return;
        }

        canvas.drawRect(backgroundRect, backgroundPaint);

        ticket.draw(canvas);

        long elapsed = System.currentTimeMillis() - animationStartTime;
        // Even cycles show the top line in view and park the bottom line one height below. Odd
        // cycles swap them.
        boolean even = isEven(elapsed / CYCLE_DURATION);
        long positiveAnimationTime = elapsed % CYCLE_DURATION;
        int topY = 0;
        if (positiveAnimationTime > CYCLE_DURATION - ANIMATION_DURATION) {
            // Linear slide in the last 600 ms. For example, 5300 ms into the cycle is 300 of 600,
            // so both lines sit half a height higher.
            topY = -Math.round(height * ((positiveAnimationTime - (CYCLE_DURATION - ANIMATION_DURATION))/(float)ANIMATION_DURATION));
        }

        canvas.save();
        // An 8 dp gap after the ticket, with the layout centred vertically. The even or odd offset
        // then puts the line in view or one height below.
        canvas.translate(ticket.getIntrinsicWidth() +  DIPConvertor.dptopx(8), (even ? 0 : height) + (height - topLayout.getHeight()) / 2 + topY);
        topLayout.draw(canvas);
        canvas.restore();

        canvas.save();
        canvas.translate(ticket.getIntrinsicWidth() +  DIPConvertor.dptopx(8), (even ? height : 0) + (height - bottomLayout.getHeight()) / 2 + topY);
        bottomLayout.draw(canvas);
        canvas.restore();

        // Перерисовываемся, если у нас включена анимация
        if (animating) {
            handler.postDelayed(tickRunnable, 10);
        }
    }

    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    /**
     * animationStartTime resets only here, so each start begins a fresh cycle with the top line
     * showing.
     */
    public void startAnimating() {
        if (!animating) {
            animating = true;
            animationStartTime = System.currentTimeMillis();
            handler.post(tickRunnable);
        }
    }

    public void stopAnimating() {
        if (animating) {
            animating = false;
            // Drops a redraw already queued; without it one more onDraw would run, though it would
            // not post again.
            handler.removeCallbacks(tickRunnable);
        }
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        // A 300 by 40 dp suggested minimum.
        return DIPConvertor.dptopx(300);
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        return DIPConvertor.dptopx(40);
    }
}
