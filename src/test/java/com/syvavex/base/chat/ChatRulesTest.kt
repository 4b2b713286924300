/*
 * Tests chat handling without a server. Incoming lines are fed straight into the DataProvider of
 * the app's TCP client, and outgoing lines go through a SendMessageView whose frames
 * SentFrames.capture collects. dp and frames are lazy, so they are first read inside a test. Each
 * sending test clears frames first, so only its own lines are compared.
 */
package com.syvavex.base.chat

import androidx.appcompat.app.AppCompatActivity
import android.widget.Button
import android.widget.EditText
import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.SentFrames
import com.syvavex.base.misc.DataProvider.MessageType
import com.syvavex.base.model.Player
import com.syvavex.base.model.TableOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import com.gccolony.backgammon.AppTestRunner

/** Chat routing (lobby, table, private), the send rate limit and the empty line. */
@RunWith(AppTestRunner::class)
class ChatRulesTest {
    private val dp by lazy { BaseApplication.getInstance().connectManager.tcpClient!!.dataProvider }
    private val frames by lazy { SentFrames.capture() }

    /**
     * Each call builds a new SendMessageView on a fresh activity and initialises its sender, so
     * rate limiting on one view does not carry over to the next.
     */
    private fun sender(): SendMessageView {
        val view = SendMessageView(Robolectric.buildActivity(AppCompatActivity::class.java).setup().get())
        view.initChatSender()
        return view
    }

    private fun SendMessageView.send(text: String) {
        findViewById<EditText>(R.id.messageText).setText(text)
        findViewById<Button>(R.id.sendMessageButton).performClick()
    }

    @Test
    fun incomingLinesGoToLobbyTableOrBoth() {
        // The app is pid 1 and is seated at table 5, so lobby, table and private lines each have
        // somewhere to go.
        dp.setIAm(1, 0)
        dp.joinPlayer(Player(1, "me", 1500, 0, false, false, 0))
        dp.joinPlayer(Player(2, "bob", 1500, 0, false, false, 0))
        dp.joinTable(5, TableOptions.Builder().create())
        val table = dp.getTable(5)!!
        dp.currentPlayer!!.table = table
        // The expected routing: a lobby line goes only to dp.messages with a "To all" prefix, a
        // table line only to the table's messages, and a private line to both. In the private line
        // ":)" becomes U+263A, and its receiver pid is 1.
        dp.gotChatMessage(MessageType.ALL.value.toByte(), 2, -1, -1, "hi all", "0")
        dp.gotChatMessage(MessageType.TABLE.value.toByte(), 2, -1, 5, "hi table", "0")
        dp.gotChatMessage(MessageType.INDIV.value.toByte(), 2, 1, -1, "hi you :)", "0")
        assertEquals(listOf("> To all: hi all", ": hi you \u263A"), dp.messages.map { it.text })
        assertEquals(listOf(">  hi table", ": hi you \u263A"), table.messages.map { it.text })
        assertEquals(1, dp.messages.last().recieverPid)
    }

    @Test
    fun lobbyLineGoesToAllCommandsAndPrivateLinesToTheirTarget() {
        frames.clear()
        // Outgoing text is the reverse: U+263A is sent as ":)", a line starting with "/" goes as
        // COMMAND, and with a selected player the first field is that player's pid, 9, instead of
        // a type.
        sender().send("hello \u263A")
        sender().send("/who")
        sender().apply { selectedPlayer = Player(9, "bob", 1500, 0, false, false, 0) }.send("psst")
        assertEquals(listOf("${MessageType.ALL.value} -1 hello :)", "${MessageType.COMMAND.value} -1 /who", "9 -1 psst"),
            frames.map { SentFrames.chat(it) })
    }

    @Test
    fun sendsAreRateLimitedAndEmptyLinesNotSent() {
        frames.clear()
        // Empty text sends nothing. On the next view the second line, sent straight after the
        // first, is held back by the rate limit and stays in the field as typed.
        sender().send("")
        val view = sender()
        view.send("one")
        view.send("two")
        assertEquals(listOf("${MessageType.ALL.value} -1 one"), frames.map { SentFrames.chat(it) })
        assertTrue(view.findViewById<EditText>(R.id.messageText).text.toString() == "two")
    }
}
