/*
 * Draws a round-robin tournament as a table of fixed-size cells: a header row of participant
 * names, a left column of the same names, one cell per pairing showing the result text, hatched
 * diagonal cells, and a final Score column. Once a grid is set, the view sizes itself to
 * (participants + 2) columns by (participants + 1) rows. setGrid triggers a new layout pass and a
 * redraw. onDraw reuses one scratch Rect for every cell, and each pass sets only the edges that
 * change, so the order of the assignments matters.
 */
package com.syvavex.base.tournament;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.syvavex.base.model.Tournament;
import com.zenberel.utils.DIPConvertor;

public class TournamentTableView extends View {
    /**
     * Cell sizes in pixels, fixed when the class loads; every coordinate in onDraw is a multiple
     * of these.
     */
    private static final int CELL_WIDTH = DIPConvertor.dptopx(64);
    private static final int CELL_HEIGHT = DIPConvertor.dptopx(32);

    private Tournament.RoundRobinGrid grid;
    /**
     * Scratch rectangle shared by every drawing step in onDraw; later steps rely on edges left
     * over from earlier ones.
     */
    private Rect r = new Rect();
    private Paint linePaint = new Paint();
    private TextPaint textPaint;
    private Paint backgroundPaint;

    public TournamentTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(getResources().getColor(android.R.color.black));
        linePaint.setStrokeWidth(DIPConvertor.dptopx(2));
        linePaint.setStrokeJoin(Paint.Join.ROUND);

        textPaint = new TextPaint();
        textPaint.setTextSize(DIPConvertor.dptopx(12));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setColor(getResources().getColor(android.R.color.black));
        textPaint.setAntiAlias(true);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(0xffeeeeee);

        setDrawingCacheBackgroundColor(Color.WHITE);
        setDrawingCacheEnabled(true);
    }

    public Tournament.RoundRobinGrid getGrid() {
        return grid;
    }

    /**
     * Size depends on the participant count, so layout is requested as well as a redraw; a null
     * grid falls back to the default measuring.
     */
    public void setGrid(Tournament.RoundRobinGrid grid) {
        this.grid = grid;
        requestLayout();
        invalidate();
    }

    /**
     * One name column, one column per participant and the Score column; for example, 4
     * participants give 6 * 64dp.
     */
    private int getContentWidth() {
        return CELL_WIDTH * (grid.getParticipants().size() + 2);
    }

    /**
     * One header row plus one row per participant.
     */
    private int getContentHeight() {
        return CELL_HEIGHT * (grid.getParticipants().size() + 1);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // With a grid present, the parent's width and height specs are not consulted; the size
        // comes only from the participant count.
        if (grid != null) {
            this.setMeasuredDimension(
                    MeasureSpec.makeMeasureSpec(getContentWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getContentHeight(), MeasureSpec.EXACTLY));
        }
        else
            super.onMeasure(widthSpec, heightSpec);
    }

    /**
     * Wraps the text to r's width with horizontal centering and an ellipsis at the end, then
     * shifts the block down by half the spare height; for example, a 30px cell with 14px of text
     * is offset by 8px.
     */
    private void drawText(Canvas canvas, String text, Rect r) {
        StaticLayout label = new StaticLayout(text, 0, text.length(), textPaint, r.width(),
                Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false, TextUtils.TruncateAt.END, r.width());

        canvas.save();
        canvas.translate(r.left, r.top + (r.height() - label.getHeight()) / 2);
        label.draw(canvas);
        canvas.restore();
    }

    private void strokeRect(Canvas canvas, Rect r) {
        canvas.save();
        canvas.clipRect(r);
        int off = DIPConvertor.dptopx(10);
        for (int x = off; x <= CELL_WIDTH + CELL_HEIGHT; x += off)
            canvas.drawLine(r.left + x, r.top, r.left + x - CELL_HEIGHT, r.bottom, linePaint);
        canvas.restore();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Fills the whole canvas white before drawing, so nothing from an earlier frame shows
        // through.
        canvas.drawRGB(255, 255, 255);

        // A 1dp inset keeps the grey header fills from covering the grid lines.
        int p = DIPConvertor.dptopx(1);

        if (grid != null) {
            int contentWidth = getContentWidth();
            int contentHeight = getContentHeight();

            // The top-left corner cell gets a grey fill and no text.
            r.top = 0;
            r.left = 0;
            r.right = CELL_WIDTH;
            r.bottom = CELL_HEIGHT;
            canvas.drawRect(r, backgroundPaint);

            // Vertical lines sit on every column boundary, including both outer edges; n
            // participants give n + 3 lines.
            for (int x = 0; x <= contentWidth; x += CELL_WIDTH)
                canvas.drawLine(x, 0, x, contentHeight, linePaint);

            for (int y = 0; y <= contentHeight; y += CELL_HEIGHT)
                canvas.drawLine(0, y, contentWidth, y, linePaint);

            // A diagonal cell pairs a participant with themself, so it is hatched instead of
            // holding a result.
            for (int i = 0; i < grid.getParticipants().size(); i++) {
                r.left = CELL_WIDTH * (i + 1);
                r.right = CELL_WIDTH * (i + 2);
                r.top = CELL_HEIGHT * (i + 1);
                r.bottom = CELL_HEIGHT * (i + 2);

                strokeRect(canvas, r);
            }

            // The header-row top and bottom stay fixed while the loop below moves left and right
            // across the columns.
            r.top = p;
            r.bottom = CELL_HEIGHT - p;

            for (int i = 0; i < grid.getParticipants().size(); i++) {
                Tournament.Participant participant = grid.getParticipants().get(i);

                // Draw column headers
                r.left = CELL_WIDTH * (i + 1) + p;
                r.right = CELL_WIDTH * (i + 2) - p;
                canvas.drawRect(r, backgroundPaint);
                drawText(canvas, participant.getName(), r);
            }

            // The name-column left and right stay fixed while the loop below moves top and bottom
            // down the rows.
            r.left = p;
            r.right = CELL_WIDTH - p;

            for(int i = 0; i < grid.getParticipants().size(); i++) {
                Tournament.Participant participant = grid.getParticipants().get(i);

                // Draw players
                r.top = CELL_HEIGHT * (i + 1) + p;
                r.bottom = CELL_HEIGHT * (i + 2) - p;
                canvas.drawRect(r, backgroundPaint);
                drawText(canvas, participant.getName(), r);
            }

            // getGrid() is indexed [row][column]; null entries leave the cell empty.
            for(int x = 0; x < grid.getParticipants().size(); x++)
                for(int y = 0; y < grid.getParticipants().size(); y++)
                    if (grid.getGrid()[y][x] != null) {
                        // Grid entry [y][x] maps to the cell one column right and one row down,
                        // past the headers; result cells are drawn without the inset or a
                        // background.
                        r.left = CELL_WIDTH * (x + 1);
                        r.right = CELL_WIDTH * (x + 2);
                        r.top = CELL_HEIGHT * (y + 1);
                        r.bottom = CELL_HEIGHT * (y + 2);
                        drawText(canvas, grid.getGrid()[y][x].toString(), r);
                    }

            // The Score column is the last column; its header sits in the top row.
            r.left = contentWidth - CELL_WIDTH + p;
            r.right = contentWidth - p;
            r.top = p;
            r.bottom = CELL_HEIGHT - p;
            canvas.drawRect(r, backgroundPaint);
            drawText(canvas, "Score", r);

            // The left and right edges are still the Score column's from above. Each row's
            // background is filled even when its score is null, so empty scores show as grey
            // cells.
            for(int i = 0; i < grid.getParticipants().size(); i++) {
                r.top = CELL_HEIGHT * (i + 1) + p;
                r.bottom = CELL_HEIGHT * (i + 2) - p;
                canvas.drawRect(r, backgroundPaint);
                if (grid.getScores()[i] != null)
                    drawText(canvas, grid.getScores()[i].toString(), r);
            }
        }
    }
}
