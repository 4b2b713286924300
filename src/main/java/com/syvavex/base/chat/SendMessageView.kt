package com.syvavex.base.chat

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import com.syvavex.base.BaseApplication
import com.syvavex.base.Messenger
import com.syvavex.base.R
import com.syvavex.base.domain.helpers.SendMessageHelper
import com.syvavex.base.game.BuyTicketsBanner
import com.syvavex.base.misc.DataProvider
import com.syvavex.base.model.Player

import android.widget.Button
import android.widget.EditText

class SendMessageView : LinearLayout {
    private val messageText by lazy { findViewById<EditText>(R.id.messageText) }
    private val addSmileyButton by lazy { findViewById<Button>(R.id.addSmileyButton) }
    private val sendMessageButton by lazy { findViewById<Button>(R.id.sendMessageButton) }

    /**
     * Simple constructor to use when creating a view from code.
     *
     * @param context The Context the view is running in, through which it can
     * access the current theme, resources, etc.
     */
    constructor(context: Context?) : super(context)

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
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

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
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    // Decides whether a send to everyone is allowed; its limits are set per player in
    // updatePressingTrackerRules.
    private val tracker = PressingTracker()

    // When set, the message text goes to this player's pid instead of the table or all chat.
    var selectedPlayer: Player? = null

    private val tcpClient = BaseApplication.instance.connectManager.tcpClient

    private val sendMessageHelper = SendMessageHelper.getInstance(tcpClient!!)

    // The layout is inflated here, not in the constructors, so this must run before any button or
    // text field is used.
    fun initChatSender() {
        View.inflate(context, R.layout.send_message_view_layout, this)
        addSmileyButton?.text = "☺"
        setOnClickListener()
    }

    private fun setOnClickListener() {
        addSmileyButton?.setOnClickListener { addSmiley() }
        sendMessageButton.setOnClickListener { sendMessage() }
    }

    // Time of the last accepted send, in seconds.
    private var sendMessageLastUse = 0.0
    private var sendMessageUseCount = 0

    private fun sendMessage() {
        val t = tcpClient?.dataProvider?.tournament
        val isTournament = t != null
        // A press within half a second of the last accepted send is dropped, and it does not count
        // toward the limit.
        if (System.currentTimeMillis() / 1000 - sendMessageLastUse <= 0.5f) {
            return
        }
        // After more than DEFAULT_DELAY / 2 = 5 seconds without a send, the burst count starts
        // again.
        if (System.currentTimeMillis() / 1000 - sendMessageLastUse > DEFAULT_DELAY / 2.toFloat()) {
            sendMessageUseCount = 0
        }
        // Outside a tournament, the post-increment allows counts 0, 1 and 2, so three sends per
        // burst pass and the fourth is dropped.
        if (!isTournament && sendMessageUseCount++ >= 3) {
            return
        }
        sendMessageLastUse = System.currentTimeMillis().toDouble() / 1000

        val chatTableId = tcpClient?.dataProvider?.chatTableId ?: 0

        if (messageText?.text?.length == 0) {
            return
        }

        var s = messageText?.text.toString()
        messageText?.setText("")
        // Smileys shown on screen are turned into their coded form before sending.
        Smiley.values().forEach { smiley ->
            s = s.replace(smiley.displayedString, smiley.codedString)
        }

        // The text is cut after smiley coding, so the sent string never exceeds MAX_CHAT_STR_LEN
        // (1000) characters.
        if (s.length > MAX_CHAT_STR_LEN) {
            s = s.substring(0, MAX_CHAT_STR_LEN)
        }

        when {
            // A lone "/" is not a command. "/err", "/ver" and "/dbg" are dropped without being
            // sent.
            s.startsWith("/") && s.length > 1 -> {
                if (s != "/err" && s != "/ver" && s != "/dbg") {
                    sendMessageHelper.sendMessage(chatTableId, s, DataProvider.MessageType.COMMAND.value)
                }
            }
            // If a player's name is selected, the action is applied to that player.
            selectedPlayer != null -> { //если выделено имя игрока, выполняем это действие над игроком
                //no self message
                if (selectedPlayer !== tcpClient?.dataProvider?.currentPlayer) {
                    if (possibleTo(selectedPlayer?.pid ?: 0)) {
                        sendMessageHelper.sendMessage(chatTableId, s, selectedPlayer?.pid ?: 0)
                    } else {
                        val message = Messenger.MessageBuilder()
                        message.setTitle(context.getString(R.string.MB_WARNING))
                        message.setMessage(context.getString(R.string.VARI_FOR_VIP_ONLY))
                        message.addOption(context.getString(R.string.ok), null)
                        Messenger.getInstance().postMessage(message.create())
                    }
                }
            }
            // A negative chat table id means a message to all. The elvis binds before the
            // comparison, so a null id counts as 0, which routes to table chat.
            tcpClient?.dataProvider?.chatTableId ?: 0 < 0 -> {
                updatePressingTrackerRules()

                // Tournament messages skip the tracker check.
                if (isTournament || tracker.pressedOk()) {
                    sendMessageHelper.sendMessage(chatTableId, s, DataProvider.MessageType.ALL.value)
                } else {
                    val p = tcpClient?.dataProvider?.currentPlayer

                    // A money player who hits the limit gets a warning; anyone else gets the
                    // ticket purchase banner.
                    if (p != null && p.isMoneyPlayer) {
                        val message = Messenger.MessageBuilder()
                        message.setTitle(context.getString(R.string.MB_WARNING))
                        message.setMessage((if (p.isMoneyPlayer)
                            context.getString(R.string.VARI_TO_ALL_FREQUENT)
                        else
                            context.getString(R.string.VARI_NOT_VIP)) + context.getString(R.string.VARI_SEND_DIRECT))
                        Messenger.getInstance().postMessage(message.create())
                    } else {
                        BuyTicketsBanner.show(context)
                    }
                }
            }
            else -> sendMessageHelper.sendMessage(chatTableId, s, DataProvider.MessageType.TABLE.value)
        }
    }

    // Returns false only when a current player who is not a money player targets a money player
    // who is neither playing at the current player's table nor idle.
    private fun possibleTo(pid: Int): Boolean {
        val curP = tcpClient?.dataProvider?.currentPlayer
        // If the current player is not VIP and my message is meant to kick, or do something like
        // that, to another player.
        if (curP != null && !curP.isMoneyPlayer) { //если текущий не вип и моим сообщением хотят вызвать выгнать или сделать что-то такое
            val p = tcpClient?.dataProvider?.getPlayer(pid)

            if (p != null && p.isMoneyPlayer) {
                val table = tcpClient?.dataProvider?.currentPlayer?.table
                return p.isPlaying(table) || p.isIdle
            }
        }

        return true
    }

    private fun addSmiley() {
        messageText ?: return

        val smileSelect = Messenger.ChatObjectSelectionMessage(object : Messenger.OnChatObjectSelectedListener {
            override fun onChatObjectSelected(`object`: ChatObject) {
                // Selection indices can be -1 when there is no cursor, so they are clamped to 0
                // and ordered before the replace.
                val startSelection: Int = messageText.selectionStart.coerceAtLeast(0)
                val endSelection: Int = messageText.selectionEnd.coerceAtLeast(0)

                messageText.text.replace(startSelection.coerceAtMost(endSelection), startSelection.coerceAtLeast(endSelection),
                        `object`.displayedString, 0, `object`.displayedString.length)
            }
        })
        Messenger.getInstance().postMessage(smileSelect)
    }

    // Non-money players get tracker arguments 2 and 50,000 ms, money players 2 and 10,000 ms.
    // Staff are checked afterwards, so their arguments 2 and 10,000 ms with false override the
    // first ones.
    private fun updatePressingTrackerRules() {
        val pl = tcpClient?.dataProvider?.currentPlayer ?: return

        if (!pl.isMoneyPlayer) { //non-VIP player
            tracker.setParams(2, 100 / 2 * 1000.toLong())
        } else {
            tracker.setParams(2, DEFAULT_DELAY * 1000L)
        }

        if (pl.isAdmin || pl.isTD || pl.isTester) { //staff accounts
            tracker.setParams(2, 20 / 2 * 1000L, false)
        }
    }

    fun hideSmile() {
        addSmileyButton?.visibility = View.GONE
    }

    fun changeHint(s: String) {
        messageText?.hint = s
    }

    companion object {
        const val DEFAULT_DELAY = 10
        const val NON_VIP_MULTIPLIER = 5
        const val MAX_CHAT_STR_LEN = 1000
    }
}
