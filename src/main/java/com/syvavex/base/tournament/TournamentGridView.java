/*
 * Draws a single-elimination tournament bracket as columns of rounds, one column per grid level,
 * with each player slot shown as a horizontal line and a name above it. Level 0 slots are stacked
 * at fixed heights. Each later slot is placed at the midpoint of the two slots of the match that
 * feeds it, so every vertical position is computed recursively down to level 0. The losers flag
 * switches to a layout keyed by the match objects, where a round may have as many matches as the
 * round before it and empty slots are drawn as "bye". onMeasure sizes the view from the same
 * offsets that onDraw draws with.
 */
package com.syvavex.base.tournament;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.syvavex.base.model.Tournament;
import com.zenberel.utils.DIPConvertor;

import java.util.List;
import java.util.Objects;

@SuppressWarnings("all")
public class TournamentGridView extends View {
    /**
     * Height of one first-round match in dp; its slots sit 20dp and 52dp into the row, 32dp apart.
     */
    private static final int VERTICAL_SIZE_DP = 72;
    /**
     * Width of one round column in dp; the slot line spans the whole column and the next round
     * starts where it ends.
     */
    private static final int HORIZONTAL_SIZE_DP = 150;
    private TextPaint textPaint;
    private Tournament.SingleElimGrid grid;
    private Paint linePaint;

    private boolean losersBracket;

    public TournamentGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setBackgroundColor(Color.RED);
        linePaint = new Paint();
        linePaint.setColor(getResources().getColor(android.R.color.black));
        linePaint.setStrokeWidth(DIPConvertor.dptopx(2));
        linePaint.setStrokeJoin(Paint.Join.ROUND);

        textPaint = new TextPaint();
        textPaint.setTextSize(DIPConvertor.dptopx(14));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setColor(getResources().getColor(android.R.color.black));
        textPaint.setAntiAlias(true);
        setDrawingCacheBackgroundColor(Color.WHITE);
        setDrawingCacheEnabled(true);
    }

    /**
     * Winners layout, by position only. Level 0 match 1 has its top slot at 72+20=92dp and its
     * bottom at 124dp. Level 1 match 0 has its bottom slot at the middle of level 0 match 1, which
     * is (92+124)/2=108dp, using integer pixel division.
     */
    private int getYOffset(int level, int matchId, boolean top) {
        if (level == 0) {
            return matchId * DIPConvertor.dptopx(VERTICAL_SIZE_DP) + DIPConvertor.dptopx(top ? 20 : 52);
        } else {
            int top1, top2;
            if (top) {
                // The top slot follows feeding match 2*matchId and the bottom slot follows
                // 2*matchId+1.
                top1 = getYOffset(level - 1, 2 * matchId, true);
                top2 = getYOffset(level - 1, 2 * matchId, false);
            } else {
                top1 = getYOffset(level - 1, 2 * matchId + 1, true);
                top2 = getYOffset(level - 1, 2 * matchId + 1, false);
            }
            return (top1 + top2) / 2;
        }
    }

    /**
     * The line is drawn at y and the text box is moved up 20dp so the name sits above the line.
     */
    private void drawParticipant(Canvas canvas, String name, int x, int y) {
        canvas.drawLine(x, y, x + DIPConvertor.dptopx(HORIZONTAL_SIZE_DP), y, linePaint);

        StaticLayout layout = new StaticLayout(name, 0, name.length(), textPaint, DIPConvertor.dptopx(HORIZONTAL_SIZE_DP - 8), Layout.Alignment.ALIGN_CENTER, 1, 1, false, TextUtils.TruncateAt.END, DIPConvertor.dptopx(HORIZONTAL_SIZE_DP - 8));
        // A name that wraps is cut to the first line's visible end minus one character, then "..."
        // is added, so one line is drawn.
        if (layout.getLineCount() > 1) {
            name = String.format("%s...", name.substring(0, layout.getLineVisibleEnd(0) - 1));
            layout = new StaticLayout(name, 0, name.length(), textPaint, DIPConvertor.dptopx(HORIZONTAL_SIZE_DP), Layout.Alignment.ALIGN_CENTER, 1, 1, false, TextUtils.TruncateAt.END, DIPConvertor.dptopx(HORIZONTAL_SIZE_DP));
        }

        canvas.save();
        // A 4dp inset, which matches the 8dp narrower text width.
        x += DIPConvertor.dptopx(4);
        y -= DIPConvertor.dptopx(20);

        canvas.translate(x, y);
        layout.draw(canvas);
        canvas.restore();
    }

    private void drawMatch(Canvas canvas, int level, int matchId, Tournament.Match match) {
        // Each level's column starts at level times the column width.
        int x = DIPConvertor.dptopx(HORIZONTAL_SIZE_DP) * level;

        String name0 = "";
        if (match.getParticipant(0) != null) {
            name0 = match.getParticipant(0).getName();
        }
        String name1 = "";
        if (match.getParticipant(1) != null) {
            name1 = match.getParticipant(1).getName();
        }

        drawParticipant(canvas, name0, x, getYOffset(level, matchId, true));
        drawParticipant(canvas, name1, x, getYOffset(level, matchId, false));

        // Vertical connectors sit on this column's left edge, which is where the feeding slots'
        // lines end. Each runs 1dp past both feeding slots so it meets the thick strokes.
        if (level != 0) {
            int offset = DIPConvertor.dptopx(1);
            canvas.drawLine(x, getYOffset(level - 1, 2 * matchId, true) - offset, x, getYOffset(level - 1, 2 * matchId, false) + offset, linePaint);
            canvas.drawLine(x, getYOffset(level - 1, 2 * matchId + 1, true) - offset, x, getYOffset(level - 1, 2 * matchId + 1, false) + offset, linePaint);
        }
    }

    /**
     * Losers-capable layout. A match's index is found with indexOf in its level's list, so the
     * view must be given the same match objects the grid holds.
     */
    private int getYOffset(int level, Tournament.Match match, boolean top) {
        if (level == 0) {
            return grid.getMatches(level).indexOf(match) * DIPConvertor.dptopx(VERTICAL_SIZE_DP) + DIPConvertor.dptopx(top ? 20 : 52);
        } else {
            int matchId = grid.getMatches(level).indexOf(match);
            Tournament.Match m1 = null, m2 = null;
            if (!losersBracket) {
                m1 = grid.getMatches(level - 1).get(matchId * 2);
                m2 = grid.getMatches(level - 1).get(matchId * 2 + 1);
            } else {
                // In a losers round with as many matches as the round before, each match has one
                // feeder at the same index. A round half that size has two feeders, as in the
                // winners layout.
                if (grid.getMatches(level).size() == grid.getMatches(level - 1).size()) {
                    m1 = grid.getMatches(level - 1).get(matchId);
                } else if (grid.getMatches(level).size() == grid.getMatches(level - 1).size() / 2) {
                    m1 = grid.getMatches(level - 1).get(matchId * 2);
                    m2 = grid.getMatches(level - 1).get(matchId * 2 + 1);
                }
            }

            // Throws when the level sizes fit neither rule, because no feeder was picked.
            Objects.requireNonNull(m1);

            int top1, top2;
            if (!top && m2 != null) {
                top1 = getYOffset(level - 1, m2, true);
                top2 = getYOffset(level - 1, m2, false);
            } else if (top) {
                top1 = getYOffset(level - 1, m1, true);
                top2 = getYOffset(level - 1, m1, false);
            } else {
                // Single feeding match: place the bottom slot one slot-height below its center
                top1 = getYOffset(level - 1, m1, true);
                top2 = getYOffset(level - 1, m1, false);
                // With a feeder at 20dp and 52dp, the top slot is at 36dp and this bottom slot is
                // at 36+32=68dp.
                return (top1 + top2) / 2 + Math.abs(top2 - top1);
            }
            return (top1 + top2) / 2;
        }
    }

    /**
     * Draws the slot lines and the connector on the right edge, unlike drawMatch, which draws
     * connectors on the left.
     */
    private void drawLoosersMatch(Canvas canvas, int level, int matchId, Tournament.Match match) {
        int x = DIPConvertor.dptopx(HORIZONTAL_SIZE_DP) * level;

        String name0 = "";

        if (match.getParticipant(0) != null) {
            name0 = match.getParticipant(0).getName();
        }

        String name1 = "";
        if (match.getParticipant(1) != null) {
            name1 = match.getParticipant(1).getName();
        }

        int lastLevel = grid.getLevelsCount() - 1;

        // Below the last level an empty slot shows "bye", so both slots are drawn and both offsets
        // are computed.
        if (TextUtils.isEmpty(name0) && level != lastLevel) {
            name0 = "bye";
        }
        if (TextUtils.isEmpty(name1) && level != lastLevel) {
            name1 = "bye";
        }

        // At the last level an empty slot is skipped and its offset stays 0.
        int yOffset1 = 0, yOffset2 = 0;
        if (!TextUtils.isEmpty(name0)) {
            yOffset1 = getYOffset(level, match, true);
            drawParticipant(canvas, name0, x, yOffset1);
        }

        if (!TextUtils.isEmpty(name1)) {
            yOffset2 = getYOffset(level, match, false);
            drawParticipant(canvas, name1, x, yOffset2);
        }


        // Joins this match's two slots at the column's right edge, 1dp past each, for the next
        // round to pick up.
        if (level != grid.getLevelsCount() - 1) {
            int offset = DIPConvertor.dptopx(1);
            canvas.drawLine(x + DIPConvertor.dptopx(HORIZONTAL_SIZE_DP), yOffset1 - offset, x + DIPConvertor.dptopx(HORIZONTAL_SIZE_DP), yOffset2 + offset, linePaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Fills the whole view white under the bracket, covering the red background set in the
        // constructor.
        canvas.drawRGB(255, 255, 255);
        if (grid != null) {
            Tournament.SingleElimGrid grid = getGrid();
            for (int level = 0; level < grid.getLevelsCount(); level++) {
                List<Tournament.Match> matches = grid.getMatches(level);
                for (int i = 0; i < matches.size(); i++) {
                    Tournament.Match match = matches.get(i);
                    if (losersBracket) {
                        drawLoosersMatch(canvas, level, i, match);
                    } else {
                        drawMatch(canvas, level, i, match);
                    }
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reports a size computed from the grid rather than from the parent's specs, because the
        // bracket needs all its columns and rows.
        if (grid != null) {
            int firstRoundSize = getGrid().getMatches(0).size();
            int width = getGrid().getLevelsCount() * DIPConvertor.dptopx(HORIZONTAL_SIZE_DP);
            int height;
            if (losersBracket) {
                int maxY = 0;
                // The height is the lowest bottom slot of the last match on each level except the
                // last, plus a 10dp margin.
                for (int level = 0; level < grid.getLevelsCount() - 1; level++) {
                    List<Tournament.Match> matches = grid.getMatches(level);
                    maxY = Math.max(maxY, getYOffset(level, matches.get(matches.size() - 1), false));
                }
                height = maxY + DIPConvertor.dptopx(10);
            } else {
                // The last bottom slot is at (n-1)*72+52dp, so the height leaves 10dp below it.
                // With 4 matches that is 268dp, inside 278dp.
                height = firstRoundSize * DIPConvertor.dptopx(VERTICAL_SIZE_DP) - DIPConvertor.dptopx(10);
            }

            setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public Tournament.SingleElimGrid getGrid() {
        return grid;
    }

    public void setGrid(Tournament.SingleElimGrid grid) {
        // The measured size depends on the grid, so a new layout pass is requested as well as a
        // redraw.
        this.grid = grid;
        requestLayout();
        invalidate();
    }

    public boolean isLosersBracket() {
        return losersBracket;
    }

    public void setLosersBracket(boolean losersBracket) {
        // The flag changes both the offsets and the measured height, so layout and drawing are
        // both redone.
        this.losersBracket = losersBracket;
        requestLayout();
        invalidate();
    }
}
