/*
 * Decodes binary server packets into client state changes. launchReceiver picks a handler from the
 * packet type, and each handler reads that packet's fields in wire order with big-endian
 * DataInputStream reads. The handler then passes the values to the shared DataProvider, to
 * GotWinnerHelper or back to the owning TCPClient. The Receiver shares TCPClient's outgoing
 * message list, its server timeout timer and its progress dialog. A handler that reads more or
 * fewer fields than the packet holds leaves the stream misaligned for whatever reads next.
 */
package com.syvavex.base.data.network

import com.syvavex.base.BaseApplication
import com.syvavex.base.Game
import com.syvavex.base.R
import com.syvavex.base.domain.helpers.GotWinnerHelper
import com.syvavex.base.domain.managers.ConnectManager
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.misc.DataProvider
import com.syvavex.base.model.InviteType
import com.syvavex.base.model.Player
import com.syvavex.base.model.Stat
import com.syvavex.base.model.TableOptions
import com.syvavex.base.utils.SingletonHolderUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.zenberel.utils.Log
import java.io.DataInputStream
import java.io.IOException
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.util.Timer
import java.util.TimerTask

/**
 * Holds no parsing state of its own, so handlers depend only on the stream position and on state
 * kept by TCPClient and DataProvider.
 */
class Receiver(private val tcpClient: TCPClient) {

    /**
     * Read once at construction, so this keeps the provider TCPClient had at that moment even if
     * TCPClient later holds a different one.
     */
    private val dataProvider: DataProvider = tcpClient.dataProvider

    /**
     * Expects the type byte to be already consumed and the stream to sit at the packet body.
     * IOExceptions from handlers are not caught here and propagate to the caller.
     */
    fun launchReceiver(typeByte: Int, distream: DataInputStream) {
        // The type is narrowed to a signed byte before matching, so only its low 8 bits count: 383
        // becomes 127 and goes to onRecieveYouAre, while 130 becomes -126 and falls to the else
        // branch, which logs the original value.
        when (typeByte.toByte().toInt()) {
            127 -> onRecieveYouAre(distream)
            2 -> onRecieveJoin(distream)
            3 -> onRecieveLeave(distream)
            4 -> onRecieveTableOpt(distream)
            5 -> onRecieveTablePlayer(distream)
            6 -> onRecieveMessage(distream)
            9 -> onRecieveStat(distream)
            7 -> onRecieveGame(distream)
            23 -> onRecieveInvite(distream)
            21 -> onRecieveFinger(distream)
            25 -> onRecieveTableOwn(distream)
            24 -> onRecieveGameProgress(distream)
            10 -> onRecieveLag(distream)
            30 -> onRecieveScore(distream)
            29 -> onRecieveDeal(distream)
            28 -> onRecieveCommand(distream)
            34 -> onRecieveStringCommand(distream)
            22 -> onRecieveProtocolVersion(distream)
            26 -> onRecieveSwap(distream)
            32 -> onRecieveAvatar(distream)

            8 -> onRecieveMove(distream)

            31 -> onMoneyRecieved(distream)
            11 -> onRecieveTableLeave(distream)
            15 -> onRecieveWin(distream)
            35 -> onRecieveWin2(distream)

            1 -> onRecieveError(distream)
            27 -> onRecieveAlive(distream)
            36 -> onReceiveTimeout(distream)
            else -> Log.w("Recieved unknown packet with type: $typeByte")
        }
    }

    @Throws(IOException::class)
    private fun onRecieveProtocolVersion(istream: DataInputStream) {
        // Only logs; no bytes are read from the stream for this type.
        Log.d("Protocol version message recieved")
    }

    @Throws(IOException::class)
    private fun onRecieveYouAre(istream: DataInputStream) {
        val pid = istream.readUnsignedShort()
        val code = istream.readInt()
        // The balance-changed flag is cleared before the identity is stored, so the new session
        // starts with no pending balance change.
        HTTPClient.instance.setBalanceDidChange(false)
        dataProvider.setIAm(pid, code)
    }

    @Throws(IOException::class)
    private fun onRecieveJoin(istream: DataInputStream) {
        val pid = istream.readUnsignedShort()
        val name = istream.readUTF()
        val level = istream.readUnsignedShort()
        val money = istream.readInt()
        val vip = istream.readBoolean()
        val blocked = istream.readBoolean()
        val avatarType = istream.readUnsignedShort()

        var player: Player
        // Only when the running game's id equals 9 does the packet carry one more unsigned byte
        // after avatarType; other games build the Player without it.
        if (Game.getInstance().gameId == 9)
        {
            // The unsigned byte is narrowed back to a signed Byte, so 200 is stored as -56.
            val bgRating = istream.readUnsignedByte().toByte()
            player = Player(
                pid, name, level, money, vip, blocked, avatarType, bgRating
            )
        } else {
            player = Player(pid, name, level, money, vip, blocked, avatarType)
        }

        dataProvider.joinPlayer(player)
    }

    @Throws(IOException::class)
    private fun onRecieveLeave(istream: DataInputStream) {
        // The pid is read unsigned here, as in onRecieveJoin, so a pid above 32767 matches the
        // stored player, for example 40000 stays 40000.
        val pid = istream.readUnsignedShort()
        // The reason is unsigned, 0 to 255, and is passed on without interpretation.
        val reason = istream.readUnsignedByte()
        dataProvider.leavePlayer(pid, reason)
        Log.d("TCPClient.onRecieveLeave; leavePlayer")
    }

    @Throws(IOException::class)
    private fun onRecieveAvatar(istream: DataInputStream) {
        // This pid is a signed short and is widened with toInt below, so values above 32767 arrive
        // negative.
        val dataPid = istream.readShort()
        val avatarType = istream.readUnsignedByte()
        // The length is unsigned, so an image is at most 65535 bytes; a length of 0 gives an empty
        // array and reads nothing.
        val imageLength = istream.readUnsignedShort()
        val imageData = ByteArray(imageLength)
        // readFully blocks until every byte has arrived or throws EOFException, so a partial image
        // never reaches updatePlayerAvatar.
        istream.readFully(imageData, 0, imageLength)
        dataProvider.updatePlayerAvatar(dataPid.toInt(), avatarType, imageData)
    }

    @Throws(IOException::class)
    private fun onRecieveTableOpt(istream: DataInputStream) {
        val tid = istream.readShort()
        var options: TableOptions? = null
        // The options class is configured on the application and must declare a public constructor
        // taking a DataInputStream; that constructor reads the rest of this packet itself.
        try {
            val ctor: Constructor<*>? =
                BaseApplication.instance.tableOptionsClass.getConstructor(
                    DataInputStream::class.java
                )
            if (ctor != null) {
                options = ctor.newInstance(istream) as TableOptions
            }
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: InstantiationException) {
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            // InvocationTargetException wraps anything the constructor throws, including a read
            // IOException, so a failed read lands here too.
            e.printStackTrace()
        }

        // joinTable runs even when reflection failed, and in that case it receives null options.
        dataProvider.joinTable(tid.toInt(), options)
        Log.d("TCPClient.onRecieveTableOpt; joinTable")
    }



    @Throws(IOException::class)
    private fun onRecieveTablePlayer(istream: DataInputStream) {
        val tid = istream.readShort()
        val slot = istream.readUnsignedByte()
        val pid = istream.readShort()
        // The callback only calls canCloseProgressDialog; when it runs is up to tablePlayerJoined.
        dataProvider.tablePlayerJoined(tid.toInt(), pid.toInt(), slot) { tcpClient.canCloseProgressDialog() }

    }

    @Throws(IOException::class)
    private fun onRecieveTableLeave(istream: DataInputStream) {
        val tid = istream.readShort()
        val slot = istream.readUnsignedByte()
        val pid = istream.readShort()
        // Same wire layout as a table join (tid, slot, pid); the trailing false is passed to
        // tablePlayerLeft unchanged.
        dataProvider.tablePlayerLeft(tid.toInt(), pid.toInt(), slot, false)
    }

    @Throws(IOException::class)
    private fun onRecieveTableOwn(istream: DataInputStream) {
        val tid = istream.readShort()
        // Unlike tid, the new owner's pid is read unsigned, so it covers 0 to 65535.
        val pid = istream.readUnsignedShort()
        dataProvider.tableOwnerChanged(tid.toInt(), pid)
    }

    @Throws(IOException::class)
    private fun onRecieveMessage(istream: DataInputStream) {
        val chat = istream.readByte()
        val pfrom = istream.readShort()
        val tid = istream.readShort()
        val msg = istream.readUTF()
        val color = istream.readUTF()

        Log.d("Message: " + msg + " color: " + color + " type: " + chat.toInt())

        var pto = -1 // can be -1
        // The recipient is recovered only for echoes of the current player's own messages; chat
        // from others keeps pto at -1.
        if (dataProvider.currentPlayer != null) {
            if (pfrom.toInt() == dataProvider.currentPlayer?.pid) {
                var message: OutgoingMessage? = null
                // Matching is by text, ignoring case, and the first match wins: after sending "Hi"
                // to pid 12, an echo "hi" gives pto 12. Matched entries stay in the list.
                for (outMessage in tcpClient.outgoingMessages) {
                    if (outMessage.text.equals(msg, ignoreCase = true)) {
                        message = outMessage
                        break
                    }
                }
                if (message != null) {
                    pto = message.recieverPid
                }
            }
        }

        dataProvider.gotChatMessage(chat, pfrom.toInt(), pto, tid.toInt(), msg, color)
    }

    @Throws(IOException::class)
    private fun onRecieveStat(istream: DataInputStream) {
        val pid = istream.readShort()
        // Stat reads its own fields from the stream, so the layout after the pid is defined by
        // Stat's constructor.
        val stat = Stat(istream)
        dataProvider.updatePlayerStat(pid.toInt(), stat)
    }

    @Throws(IOException::class)
    private fun onRecieveAlive(istream: DataInputStream) {
        val mode = istream.readByte()
        val pid = istream.readShort()
        dataProvider.gotAliveMode(pid.toInt(), mode)
    }

    @Throws(IOException::class)
    private fun onRecieveInvite(istream: DataInputStream) {
        val mode = istream.readUnsignedByte()
        val tid = istream.readShort()

        // The raw mode byte (0 to 255) is turned into an InviteType here before the invite module
        // sees it.
        dataProvider.inviteModule.gotInvite(tid.toInt(), InviteType.fromVal(mode))
    }

    @Throws(IOException::class)
    private fun onRecieveWin(istream: DataInputStream) {
        val reason = istream.readByte()
        val tid = istream.readShort()
        val pid = istream.readShort()
        val score = istream.readShort()
        // The wire order is reason, tid, pid, score, but gotWin takes pid first; the raw Short and
        // Byte values are passed unwidened.
        GotWinnerHelper.instance.gotWin(pid, tid, reason, score)
    }

    @Throws(IOException::class)
    private fun onRecieveWin2(istream: DataInputStream) {
        val reason = istream.readByte()
        // The count is a signed byte, so one packet lists at most 127 pids. With num 2, four bytes
        // of pids are read, followed by tid and score.
        val num = istream.readByte()
        val pids = ShortArray(num.toInt())
        for (i in 0 until num) pids[i] = istream.readShort()
        val tid = istream.readShort()
        val score = istream.readShort()
        // The pids array keeps the wire order of the packet.
        GotWinnerHelper.instance.gotWin2(tid, reason, pids, score)
    }


    @Throws(IOException::class)
    private fun onRecieveGame(istream: DataInputStream) {
        val pid = istream.readShort()
        val tid = istream.readShort()
        val command = istream.readShort()
        // The payload length is a signed byte, so a game payload holds at most 127 bytes.
        val count = istream.readByte()
        val buf = ByteArray(count.toInt())
        istream.readFully(buf, 0, buf.size)

        dataProvider.gotGame(pid.toInt(), tid.toInt(), command.toInt(), buf)
    }

    @Throws(IOException::class)
    private fun onRecieveMove(istream: DataInputStream) {
        // The extended format carries the move as a UTF string instead of a length-prefixed byte
        // block. In that branch, moveNo is read only to advance the stream past it.
        if (!BaseApplication.instance.isExtendedMoveCommand) {
            val pid = istream.readShort()
            val tid = istream.readShort()
            val moveNo = istream.readInt()

            // In this branch the move length is a signed short, so the byte block holds at most
            // 32767 bytes.
            val count = istream.readShort().toInt()
            val buf = ByteArray(count)
            istream.readFully(buf)
            dataProvider.gotMove(pid.toInt(), tid.toInt(), moveNo, buf)
        } else {
            val pid = istream.readShort()
            val tid = istream.readShort()
            val moveNo = istream.readInt()
            val move = istream.readUTF()
            // This gotMove overload takes tid first and pid last, unlike the byte-block call
            // above.
            dataProvider.gotMove(tid.toInt(), move, pid.toInt())
        }
    }

    @Throws(IOException::class)
    private fun onRecieveGameProgress(istream: DataInputStream) {
        val mode = istream.readByte()
        val tid = istream.readShort()
        val color = istream.readByte()
        // The point count is unsigned, 0 to 255, and each point takes four bytes, so 3 points
        // consume 12 bytes before the moves string.
        val count = istream.readUnsignedByte()
        val points = IntArray(count)
        for (i in 0 until count) {
            points[i] = istream.readInt()
        }
        val moves = istream.readUTF()
        dataProvider.gotGameProgress(mode, tid.toInt(), color, points, moves)
    }

    @Throws(IOException::class)
    private fun onRecieveFinger(istream: DataInputStream) {
        val pid = istream.readShort()
        // The country code comes before the country name on the wire, but the call below passes
        // them in the opposite order.
        val countryCode = istream.readUTF()
        val country = istream.readUTF()
        dataProvider.goFingerPlayer(pid.toInt(), country, countryCode)
    }

    @Throws(IOException::class)
    private fun onRecieveLag(istream: DataInputStream) {
        val mode = istream.readByte()
        val pid = istream.readShort()
        val tid = istream.readShort()
        // The lag value is an 8-byte long and is forwarded unchanged.
        val lag = istream.readLong()
        dataProvider.gotLagMode(mode, pid.toInt(), tid.toInt(), lag)
    }

    @Throws(IOException::class)
    private fun onRecieveScore(istream: DataInputStream) {
        val type = istream.readShort()
        val tid = istream.readShort()

        // The score count is a signed byte; each score is read as a 2-byte short and widened to
        // Int.
        val count = istream.readByte()
        val scores = IntArray(count.toInt())
        for (i in 0 until count) {
            scores[i] = istream.readShort().toInt()
        }

        dataProvider.gotScore(type.toInt(), tid.toInt(), scores)
    }

    @Throws(IOException::class)
    private fun onRecieveDeal(istream: DataInputStream) {
        val type = istream.readShort()
        val tid = istream.readShort()
        val data = istream.readUTF()
        dataProvider.gotDeal(type.toInt(), tid.toInt(), data)
    }

    @Throws(IOException::class)
    private fun onReceiveTimeout(istream: DataInputStream) {
        // Every timeout packet first cancels any pending timer and reports no delay for the table,
        // so only the latest packet's timer can fire.
        val tid = istream.readShort()
        var timeout = istream.readInt()
        if (tcpClient.serverTimeoutTimer != null) {
            tcpClient.serverTimeoutTimer?.cancel()
            tcpClient.serverTimeoutTimer = null
        }
        dataProvider.gotNetDelay(tid.toInt(), false)
        // A timeout of 0 or less only clears the state. A positive value is taken as milliseconds
        // and gets a 3000 ms grace period: 10000 schedules the report after 13000 ms.
        if (timeout > 0) {
            timeout += 3 * 1000

            tcpClient.serverTimeoutTimer = Timer()
            // Although scheduled at a fixed rate, the task cancels and clears the timer on its
            // first run, so it reports the delay once. That report runs on the Timer thread, not
            // on the thread that read the packet.
            tcpClient.serverTimeoutTimer?.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    if (tcpClient.serverTimeoutTimer != null) {
                        tcpClient.serverTimeoutTimer?.cancel()
                        tcpClient.serverTimeoutTimer = null
                    }
                    dataProvider.gotNetDelay(tid.toInt(), true)
                }
            }, timeout.toLong(), timeout.toLong())
        }
    }

    @Throws(IOException::class)
    private fun onRecieveCommand(istream: DataInputStream) {
        val type = istream.readByte()
        val pid = istream.readShort()
        val tid = istream.readShort()
        // The value is a 4-byte int, forwarded with the type, pid and tid without interpretation.
        val value = istream.readInt()
        dataProvider.gotCommand(type.toInt(), pid.toInt(), tid.toInt(), value)
    }

    @Throws(IOException::class)
    private fun onRecieveStringCommand(istream: DataInputStream) {
        val action = istream.readByte()
        // The action byte only selects how gotStringCommand treats the UTF payload.
        val data = istream.readUTF()
        dataProvider.gotStringCommand(action.toInt(), data)
    }

    @Throws(IOException::class)
    private fun onMoneyRecieved(istream: DataInputStream) {
        val pid = istream.readShort()
        // The amount arrives as a 4-byte float, between the pid and the kind.
        val amount = istream.readFloat()
        val kind = istream.readShort()
        // The amount is passed first, ahead of pid and kind, in a different order from the wire.
        dataProvider.gotMoney(amount, pid.toInt(), kind.toInt())
    }

    @Throws(IOException::class)
    private fun onRecieveError(istream: DataInputStream) {
        // Both category and number are unsigned bytes. Any pair not listed below leaves every
        // message null, so only the progress dialog is released at the end.
        val cat = istream.readUnsignedByte()
        val no = istream.readUnsignedByte()
        var clientMessage: String? = null
        // shown as a plain message instead of an error
        var infoMessage: String? = null
        var errorMessage: String? = null
        Log.d("TCPClient.onRecieveError; category = $cat ; number = $no")
        FirebaseCrashlytics.getInstance()
            .log("TCPClient.onRecieveError; category = $cat ; number = $no")
        // categories: 0 login, 1 table, 3 play, 4 command, 6 variant, 7 tournament
        when (cat) {
            0 -> {
                when (no) {
                    // Login success only releases the progress dialog; the final call after the
                    // when releases it a second time.
                    1 -> tcpClient.canCloseProgressDialog()
                    2 -> clientMessage = getString(R.string.LOGIN_TWICE)
                    3 -> clientMessage = getString(R.string.LOGIN_BADPASS)
                    4 -> clientMessage = getString(R.string.LOGIN_EXIST)
                    5 -> {
                        clientMessage = getString(R.string.LOGIN_NONEXIST)
                        // A bad-login reply is the only case here that tears the connection down:
                        // it shuts the connection, hides the notification and reports
                        // INCORRECT_LOGIN_PARAMETERS. The message is still shown below.
                        errorMessage =
                            "onRecieveError; Incorrect login parameters, please relogin, shutdown connection"
                        FirebaseCrashlytics.getInstance().log(errorMessage)
                        tcpClient.connectionModule.shutdownConnection()
                        tcpClient.hideNotification()
                        tcpClient.serverErrorOccurred(ConnectManager.NetworkError.INCORRECT_LOGIN_PARAMETERS)
                    }
                    6 -> clientMessage = getString(R.string.LOGIN_BANNED)
                    7 -> clientMessage = getString(R.string.LOGIN_SERVER_FULL)
                    8 -> clientMessage = getString(R.string.LOGIN_PLEASE)
                    9 -> clientMessage = getString(R.string.LOGIN_SERVER_DOWN)
                    10 -> clientMessage = getString(R.string.LOGIN_SERVER_SHUTDOWN_PROGRESS)
                    11 -> clientMessage = getString(R.string.LOGIN_MONEY)
                    12 -> clientMessage = getString(R.string.LOGIN_WRONG_PROTOCOL)
                    13 -> clientMessage = getString(R.string.LOGIN_ENTER_ROOM)
                    14 -> clientMessage = getString(R.string.LOGIN_RESERVED2)
                    15 -> clientMessage = getString(R.string.LOGIN_NOT_PASSED)
                    16 -> clientMessage = getString(R.string.LOGIN_CHECKING)
                    17 -> clientMessage = getString(R.string.LOGIN_CONNECTED)
                    18 -> clientMessage = getString(R.string.LOGIN_HOST_NOTFOUND)
                    19 -> clientMessage = getString(R.string.LOGIN_CHECKING_PASSWORD)
                    20 -> clientMessage = getString(R.string.LOGIN_RECONNECT)
                    21 -> clientMessage = getString(R.string.LOGIN_RC_FORCE)
                }
            }
            3 -> {
                when (no) {
                    0 -> clientMessage = getString(R.string.PLAY_OK)
                    1 -> clientMessage = getString(R.string.PLAY_NO_START)
                    2 -> clientMessage = getString(R.string.PLAY_NO_TURN)
                    3 -> clientMessage = getString(R.string.PLAY_ILLEGAL)
                    4 -> clientMessage = getString(R.string.PLAY_WAIT_START)
                    11 -> clientMessage = getString(R.string.PLAY_WAIT_CONFIRM)
                    12 -> clientMessage = getString(R.string.PLAY_REFUSED)
                    14 -> clientMessage = getString(R.string.PLAY_RESERVED1)
                    20 -> clientMessage = getString(R.string.PLAY_REVIEW)
                }
            }
            6 -> {
                when (no) {
                    0 -> clientMessage = getString(R.string.NOT_IMPLEMENTED)
                    1 -> clientMessage = getString(R.string.TOO_MANY_OFFERS)
                    2 -> clientMessage = getString(R.string.VARI_TO_ALL_FREQUENT)
                    3 -> clientMessage = getString(R.string.VARI_PLEASE_WAIT)
                    4 -> clientMessage = getString(R.string.VARI_INCORRECT_TIME)
                    5 -> clientMessage = getString(R.string.VARI_HELP_NOT_FOUND)
                    6 -> clientMessage = getString(R.string.VARI_NOT_VIP)
                    7 -> clientMessage = ""
                    8 -> clientMessage = getString(R.string.VARI_SEND_DIRECT)
                    9 -> clientMessage = getString(R.string.VARI_RC_OPPCONN)
                    10 -> clientMessage = getString(R.string.VARI_TPM_EXP)
                    11 -> clientMessage = getString(R.string.VARI_FOR_VIP_ONLY)
                    12 -> clientMessage = getString(R.string.VARI_1_MINUTE)
                }
            }
            4 -> {
                when (no) {
                    0 -> clientMessage = getString(R.string.COMMAND_OK)
                    1 -> clientMessage = getString(R.string.COMMAND_UNKNOWN)
                    2 -> clientMessage = getString(R.string.COMMAND_FORMAT)
                    4 -> clientMessage = getString(R.string.COMMAND_NO_PLAYER)
                }
            }
            1 -> {
                when (no) {
                    0 -> clientMessage = getString(R.string.TABLE_OK)
                    1 -> {
                        errorMessage = getString(R.string.TABLE_ALREADY_ON)
                        clientMessage = errorMessage
                        Log.d("TCPClient.onRecieveError = $errorMessage")
                    }
                    3 -> clientMessage = getString(R.string.TABLE_UNINVITED)
                    4 -> clientMessage = getString(R.string.TABLE_REOPTION)
                    5 -> clientMessage = getString(R.string.TABLE_NOT_CREATOR)
                    6 -> clientMessage = getString(R.string.TABLE_FULL)
                    7 -> clientMessage = getString(R.string.TABLE_SERVER_FULL)
                    8 -> {
                        errorMessage =
                            "onRecieveError. Category == 1, number == 8. There was an error while interacting with server."
                        FirebaseCrashlytics.getInstance().log(errorMessage)
                        clientMessage = getString(R.string.TABLE_NOT_PLAYER)
                        // This case also starts a reconnect through the connection module after
                        // logging to Crashlytics.
                        tcpClient.connectionModule.reconnect()
                    }
                    9 -> clientMessage = getString(R.string.TABLE_NONEXIST)
                    10 -> clientMessage = getString(R.string.TABLE_NO_INVITEE)
                    11 -> clientMessage = getString(R.string.TABLE_INVITE_DECL)
                    12 -> clientMessage = getString(R.string.TABLE_OPPONENT_LEFT)
                    13 -> clientMessage = getString(R.string.TABLE_ASK_CLOSE)
                    14 -> clientMessage = getString(R.string.TABLE_WAIT_OPPONENT)
                    15 -> clientMessage = getString(R.string.TABLE_INVITATION_SENT)
                    16 -> clientMessage = getString(R.string.TABLE_U_A_INVITED)
                    17 -> clientMessage = getString(R.string.TABLE_TOO_MANY)
                    18 -> clientMessage = getString(R.string.TABLE_YOU_LEFT)
                    19 -> clientMessage = getString(R.string.TABLE_JOINED)
                    // This is the only case routed to infoMessage, so it is shown under the plain
                    // "Message" title rather than the error title.
                    20 -> infoMessage = getString(R.string.TABLE_BANNED)
                }
            }
            7 -> {
                when (no) {
                    0 -> clientMessage = getString(R.string.TOUR_ENTER)
                    1 -> {
                        clientMessage = getString(R.string.TOUR_CANT_START)
                        // The tournament failure cases release the progress dialog right away, and
                        // again after the when.
                        tcpClient.canCloseProgressDialog()
                    }
                    2 -> {
                        clientMessage = getString(R.string.TOUR_NO_ACCOUNT)
                        tcpClient.canCloseProgressDialog()
                    }
                    3 -> {
                        clientMessage = getString(R.string.TOUR_CANT_WATCH)
                        tcpClient.canCloseProgressDialog()
                    }
                    4 -> {
                        clientMessage = getString(R.string.TOUR_DIF_OPPONENT)
                        tcpClient.canCloseProgressDialog()
                    }
                }
            }
        }
        // Each shown message is also logged and recorded in Crashlytics as a non-fatal Throwable.
        // For example, category 1 with number 6 shows the TABLE_FULL text under the error title.
        if (clientMessage != null) {
            errorMessage =
                String.format("Tcp client error message:\n\tcategory = %d\n\tnumber = %d\n\tdescription = %s", cat, no, clientMessage)
            Log.e(errorMessage)
            FirebaseCrashlytics.getInstance().log(errorMessage)
            FirebaseCrashlytics.getInstance().recordException(Throwable(errorMessage))
            tcpClient.showClientMessage(getString(R.string.error), clientMessage)
        }
        if (infoMessage != null) {
            errorMessage =
                String.format("Tcp client message:\n\tcategory = %d\n\tnumber = %d\n\tdescription = %s", cat, no, infoMessage)
            Log.e(errorMessage)
            FirebaseCrashlytics.getInstance().log(errorMessage)
            FirebaseCrashlytics.getInstance().recordException(Throwable(errorMessage))
            tcpClient.showClientMessage("Message", infoMessage)
        }
        // Runs for every error packet, mapped or not, so no error leaves the progress dialog
        // blocked.
        tcpClient.canCloseProgressDialog()
    }

    /**
     * Resolves strings through the application instance, so it needs BaseApplication.instance to
     * be set before any error packet arrives.
     */
    private fun getString(res : Int ) = BaseApplication.instance.getString(res)

    @Throws(IOException::class)
    private fun onRecieveSwap(istream: DataInputStream) {
        val tid = istream.readShort()
        // The seat count is a signed byte, and unlike other pids in this protocol, seat pids are
        // 4-byte ints.
        val num = istream.readByte()
        val seatsPids = IntArray(num.toInt())
        for (i in 0 until num) {
            seatsPids[i] = istream.readInt()
        }
        dataProvider.gotPlayersSwap(tid.toInt(), seatsPids)
    }

    /**
     * The companion object is a SingletonHolderUtils built from the Receiver constructor
     * reference, whose argument type is TCPClient.
     */
    companion object : SingletonHolderUtils<Receiver, TCPClient>(::Receiver)

}
