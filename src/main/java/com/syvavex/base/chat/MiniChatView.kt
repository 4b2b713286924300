package com.syvavex.base.chat

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout

import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.model.ChatLineModel
import com.zenberel.utils.Log

import androidx.recyclerview.widget.RecyclerView

import java.util.regex.Pattern

class MiniChatView : LinearLayout {
    private val messagesListRecyclerView by lazy { findViewById<RecyclerView>(R.id.messagesListRecyclerView) }
    /**
     * Starts at -1 so the first poll always refreshes, whatever version the provider reports.
     */
    private var messageVersion = -1
    /**
     * Stays null until initMessage runs; the adapter holds this same list, so it is cleared and
     * refilled in place rather than replaced.
     */
    private var listMessages: MutableList<ChatLineModel>? = null
    private val handlerRequest = Handler()
    private val dataProvider = BaseApplication.instance.connectManager.tcpClient?.dataProvider

    /**
     * Polls the data provider every second and refreshes the list when the messages version changes.
     */
    private val updateMessages = object : Runnable {
        override fun run() {
            // The list is rebuilt only when the provider's version counter differs from the last
            // one applied, so an unchanged version costs nothing.
            if (dataProvider != null && messageVersion != dataProvider.messagesListVersion) {
                listMessages?.clear()
                listMessages?.addAll(dataProvider.messages)
                messagesListRecyclerView.adapter?.notifyDataSetChanged()
                // Scrolls to the end so the newest message stays in view after each refresh.
                messagesListRecyclerView.smoothScrollToPosition(listMessages?.size ?: 0)
                messageVersion = dataProvider.messagesListVersion
            }
            // Re-posts itself every 1000 ms, so polling goes on until the callback is removed.
            handler?.postDelayed(this, 1000)
        }
    }

    /**
     * Simple constructor to use when creating a view from code.
     *
     * @param context The Context the view is running in, through which it can
     * access the current theme, resources, etc.
     */
    constructor(context: Context?) : super(context) {
        View.inflate(context, R.layout.mini_chat_layout, this)
    }

    /**
     * Constructor that is called when inflating a view from XML. This is called
     * when a view is being constructed from an XML file, supplying attributes
     * that were specified in the XML file. This version uses a default style of
     * 0, so the only attribute values applied are those in the Context's Theme
     * and the given AttributeSet.
     *
     *
     *
     * The method onFinishInflate() will be called after all children have been
     * added.
     *
     * @param context The Context the view is running in, through which it can
     * access the current theme, resources, etc.
     *
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        View.inflate(context, R.layout.mini_chat_layout, this)
    }

    /**
     * Perform inflation from XML and apply a class-specific base style from a
     * theme attribute. This constructor of View allows subclasses to use their
     * own base style when they are inflating. For example, a Button class's
     * constructor would call this version of the super class constructor and
     * supply `R.attr.buttonStyle` for `defStyleAttr`; this allows
     * the theme's button style to modify all of the base view attributes (in
     * particular its background) as well as the Button class's attributes.
     *
     * @param context The Context the view is running in, through which it can
     * access the current theme, resources, etc.
     *
     * @param attrs The attributes of the XML tag that is inflating the view.
     *
     * @param defStyleAttr An attribute in the current theme that contains a
     * reference to a style resource that supplies default values for
     * the view. Can be 0 to not look for defaults.
     */
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        View.inflate(context, R.layout.mini_chat_layout, this)
    }

    /**
     * Must be called before the view is attached, because the polling runnable reads listMessages
     * and the adapter that are set up here.
     */
    fun initMessage(isShort: Boolean, finishCallback: (() -> Unit)? = null) {
        setListMessage(isShort, finishCallback)
    }


    private fun setListMessage(isShort: Boolean, finishCallback: (() -> Unit)? = null) {
        messagesListRecyclerView.layoutManager = LinearLayoutManagerWrapper(context, LinearLayout.VERTICAL, false)
        listMessages = ArrayList()
        if (dataProvider != null) {
            listMessages?.clear()
            listMessages?.addAll(dataProvider.messages)
        }

        // A tap on a message containing "Please join table <N>" accepts an invite for table N
        // minus one, so "<12>" gives table id 11. finishCallback runs only if acceptInvite returns
        // true; any parse or accept exception is swallowed.
        val messageRecyclerAdapter = MessageRecyclerAdapter(listMessages!!, isShort, { message ->
            try {
                val pattern = Pattern.compile("Please join table <(\\d+)>")
                val m = pattern.matcher(message)
                if (m.find()) {
                    val s = m.group(1)
                    val tableId = Integer.parseInt(s) - 1
                    val invM = dataProvider?.inviteModule
                    if (invM != null && invM.acceptInvite(context, tableId, false)) {
                        finishCallback?.invoke()
                    }
                }
            } catch (ignored: Exception) {
            }
        })

        messagesListRecyclerView.adapter = messageRecyclerAdapter
        messagesListRecyclerView.smoothScrollToPosition(listMessages?.size ?: 0)
    }

    /** The hall's touch listener watches every touch on the mini chat; the message list under it still takes the touch. */
    private var touchListener: OnTouchListener? = null

    override fun setOnTouchListener(l: OnTouchListener?) {
        touchListener = l
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean =
        touchListener?.onTouch(this, ev) == true || super.dispatchTouchEvent(ev)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Polling starts on attach and is cancelled on detach, keeping the one-second loop tied to
        // the window lifetime.
        handlerRequest.post(updateMessages)
        Log.d("on attach mini view")
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        handlerRequest.removeCallbacks(updateMessages)
        Log.d("on dettach mini view")
    }
}
