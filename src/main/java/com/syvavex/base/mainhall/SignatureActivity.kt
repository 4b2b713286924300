/*
 * Captures a hand-drawn signature, uploads it as an image, and then sends the user on to ticket
 * purchase. onCreate puts a PaintView into the paintContainer layout. The view keeps its own
 * offscreen bitmap: touch strokes draw into it and onDraw copies it to the screen. The clear and
 * submit handlers act only on that view. Submit renders the view over white into a fresh bitmap
 * and sends it through UploadImageInteractor. On a zero result it clears the HTTPClient signature
 * flag and posts a message whose closing calls buyTickets.
 */
package com.syvavex.base.mainhall

import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.syvavex.base.BaseActivity
import com.syvavex.base.Messenger
import com.syvavex.base.R
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.UploadImageInteractor
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.purchaseTickets.TicketPurchase
import com.zenberel.utils.DIPConvertor
import com.zenberel.utils.Log
import com.zenberel.utils.MessageBox
import com.zenberel.utils.SafeProgressDialog

class SignatureActivity : BaseActivity() {

    private var mView: PaintView? = null
    private val api = NetworkClient.getInstance().api
    private val interactor = UploadImageInteractor(api)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.signature_activity)

        // The view is created in code rather than in the layout and fills the container;
        // requestFocus can succeed because PaintView marks itself focusable in its init block.
        mView = PaintView(this)
        val container = findViewById<View>(R.id.paintContainer) as FrameLayout
        container.addView(mView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        mView?.requestFocus()
    }

    fun clearButtonClick(v: View) {
        mView?.clear()
    }

    fun sumbitButtonClick(v: View) {
        // The snapshot matches the view's current size, not the offscreen bitmap, which may be
        // larger after a shrink, so strokes beyond the view's bounds are cut off.
        val bitmap = Bitmap.createBitmap(mView?.width ?: 0, mView?.height ?: 0, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // White goes down first so that unpainted, transparent parts of the stroke bitmap come out
        // white in the uploaded image.
        canvas.drawColor(Color.WHITE)
        // draw runs onDraw, which copies the stroke bitmap on top of the white background.
        mView?.draw(canvas)
        val progress = SafeProgressDialog.show(this, null, getString(R.string.please_wait))
        // Success needs both no throwable and a result of 0. Any other result, or any throwable,
        // shows the same error box. The progress dialog is dismissed in every case.
        interactor.uploadImage("set_sign", "sign", bitmap) { result, throwable ->
            progress?.dismiss()
            if (throwable == null) {
                if (result == 0) {
                    HTTPClient.getInstance().setNeedsSignature(false)
                    val builder = Messenger.MessageBuilder()
                    builder.setTitle(getString(R.string.success))
                    builder.setMessage(getString(R.string.signature_sent))
                    // Both cancelling and pressing OK call buyTickets, so the user reaches
                    // purchase however the message is closed.
                    builder.setCancelListener(DialogInterface.OnCancelListener { buyTickets() })
                    builder.addOption(getString(R.string.ok), DialogInterface.OnClickListener { _, _ -> buyTickets() })
                    Messenger.getInstance().postMessage(builder.create())
                } else {
                    MessageBox.show(this, R.string.error, R.string.signature_not_sent)
                }
            } else {
                if (Log.LOG_ENABLED) {
                    Log.w("Cannot upload signture!")
                    throwable.printStackTrace()
                }
                MessageBox.show(this, R.string.error, R.string.signature_not_sent)
            }
        }
    }

    fun buyTickets() {
        TicketPurchase.getInstance().startBuyTickets(this, null)
    }

    /**
     * Returns true, whereas PreferencesActivity returns false for the same check.
     */
    override fun isAuthorizationRequires(): Boolean {
        return true
    }

    /**
     * Strokes are kept in mBitmap and drawn through mCanvas. Each touch segment is drawn there and
     * followed by invalidate, and onDraw copies the bitmap to the screen at the origin.
     * previousCoordinates maps each pointer id to its last drawn position, so each finger draws
     * its own line.
     */
    inner class PaintView(c: Context) : View(c) {

        private var mBitmap: Bitmap? = null
        private var mCanvas: Canvas? = null
        private val previousCoordinates = HashMap<Int, PointF>()

        /**
         * Paint's default colour is black, so strokes are black even before clear has run; round
         * caps hide the joints between the many short segments.
         */
        private val mPaint: Paint = Paint().apply {
            isAntiAlias = true
            strokeWidth = DIPConvertor.dptopx(2).toFloat()
            strokeCap = Paint.Cap.ROUND
        }

        init {
            isFocusable = true
        }

        fun clear() {
            if (mCanvas != null) {
                // drawPaint floods the whole bitmap with white, and the colour is then set back to
                // black for later strokes. Before the first onSizeChanged there is no canvas, so
                // nothing happens.
                mPaint.color = Color.WHITE
                mCanvas?.drawPaint(mPaint)
                mPaint.color = Color.BLACK
                invalidate()
            }
        }

        /**
         * The bitmap only ever grows: each side becomes the larger of old and new, and the old
         * drawing is copied at the origin. For example, 300x200 resized to 400x150 gives a 400x200
         * bitmap with the drawing kept, while a resize to 250x180 returns early and keeps the same
         * bitmap.
         */
        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            var curW: Int? = mBitmap?.width ?: 0
            var curH: Int? = mBitmap?.height ?: 0
            if (curW != null && curH != null && curW >= w && curH >= h) {
                return
            }
            if (curW != null && curW < w) {
                curW = w
            }
            if (curH != null && curH < h) {
                curH = h
            }
            val newBitmap = Bitmap.createBitmap(curW ?: 0, curH ?: 0, Bitmap.Config.ARGB_8888)
            val newCanvas = Canvas()
            newCanvas.setBitmap(newBitmap)
            mBitmap?.let { newCanvas.drawBitmap(it, 0f, 0f, null) }
            mBitmap = newBitmap
            mCanvas = newCanvas
        }

        override fun onDraw(canvas: Canvas) {
            mBitmap?.let {
                canvas.drawBitmap(it, 0f, 0f, null)
            }
        }

        /**
         * Only ACTION_DOWN and ACTION_MOVE draw, and only ACTION_UP and ACTION_CANCEL end strokes;
         * any other action leaves previousCoordinates unchanged.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            val action = event.action
            val historySize = event.historySize
            val pointerCount = event.pointerCount

            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                for (pointerIndex in 0 until pointerCount) {
                    // No stored point means no stroke is in progress for this pointer id yet, such
                    // as on the first ACTION_DOWN.
                    var previousPoint = previousCoordinates[event.getPointerId(pointerIndex)]

                    // Segments are drawn through every batched sample in order. With a stored
                    // point (10,10), history (12,14) and current (15,18), the lines drawn are
                    // (12,14)-(10,10) and (15,18)-(12,14).
                    for (historyIndex in 0 until historySize) {
                        if (previousPoint != null) {
                            val x1 = event.getHistoricalX(pointerIndex, historyIndex)
                            val y1 = event.getHistoricalY(pointerIndex, historyIndex)

                            paintLine(x1, y1, previousPoint.x, previousPoint.y)
                            previousPoint.set(
                                    event.getHistoricalX(pointerIndex, historyIndex),
                                    event.getHistoricalY(pointerIndex, historyIndex)
                            )
                        } else {
                            // Without a stored point, the first sample only becomes the local
                            // start point and draws nothing; it is not saved into the map.
                            previousPoint = PointF(
                                    event.getHistoricalX(pointerIndex, historyIndex),
                                    event.getHistoricalY(pointerIndex, historyIndex)
                            )
                        }
                    }

                    if (previousPoint != null) {
                        paintLine(event.getX(pointerIndex), event.getY(pointerIndex), previousPoint.x, previousPoint.y)
                    }

                    // The current position replaces the stored one, so the next move event
                    // continues from here.
                    previousCoordinates.remove(event.getPointerId(pointerIndex))
                    previousCoordinates.put(event.getPointerId(pointerIndex), PointF(event.getX(pointerIndex), event.getY(pointerIndex)))
                }
            }

            // Forgetting the points here keeps the next touch-down from joining the previous
            // stroke.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                for (pointerIndex in 0 until pointerCount) {
                    previousCoordinates.remove(event.getPointerId(pointerIndex))
                }
            }

            // Returning true keeps this view receiving the rest of the gesture's events.
            return true
        }

        private fun paintLine(x1: Float, y1: Float, x2: Float, y2: Float) {
            // Before the first sizing there is no bitmap, so the segment is dropped, though
            // invalidate still runs.
            if (mBitmap != null) {
                mCanvas?.drawLine(x1, y1, x2, y2, mPaint)
            }
            invalidate()
        }
    }
}
