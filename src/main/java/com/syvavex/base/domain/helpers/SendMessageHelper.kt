/*
 * Builds binary request frames for a game server and hands them to the client's socket loop
 * handler. Each send method writes a one-byte opcode and then its fields, big-endian, through a
 * DataOutputStream over a ByteArrayOutputStream. The resulting byte array is posted as the obj of
 * an Android Message whose what is 2, except in sendQuit, which uses 4. The handler is reached
 * through client, socketThread and loopHandler with safe calls, so when any of them is null the
 * frame is built but never posted. Exceptions raised while building or posting are caught inside
 * each method; only sendPlay's GET_DICE check escapes to the caller.
 */
package com.syvavex.base.domain.helpers

import android.os.Message
import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.data.network.LagMode
import com.syvavex.base.data.network.PlayCommand
import com.syvavex.base.data.network.TCPClient
import com.syvavex.base.data.network.TableOpMode
import com.syvavex.base.model.InviteType
import com.syvavex.base.model.TableOptions
import com.syvavex.base.utils.SingletonHolderUtils
import com.zenberel.utils.Log
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/**
 * Holds the client whose socket thread receives every frame; the reference is nullable and is
 * re-read on each send.
 */
class SendMessageHelper(private var client: TCPClient?) {

    /**
     * Codes written as the one-byte type field of sendService.
     */
    enum class ServiceType(val value: Int) {

        EMAIL(1),
        R_TIMO(2),
        R_WAIT(3),
        PM_WAIT(4),
        AVATAR(5),
        ALERT(6),
        AVATAR_IMG(7)
    }

    /**
     * Codes written as the last byte of sendJoinTable; negative values go out as two's-complement
     * bytes, for example LEAVE_S(-3) becomes 0xFD.
     */
    enum class JoinMode(val value: Int) {
        LEAVE_S(-3),
        LEAVE(-2),
        PLAY(0),
        WATCH(1),
        INVITED(2),
        WPLAY(3),
        RE_PLAY(4)
    }

    /**
     * Three-byte frame: opcode 20, then the table id as a 16-bit short; tid 300 gives 0x14 0x01
     * 0x2C.
     */
    fun sendGetGameProgress(tid: Int) {
        try {
            val baos = ByteArrayOutputStream()
            val dos = DataOutputStream(baos)
            dos.writeByte(20)
            dos.writeShort(tid)
            // toByteArray returns a copy, so closing the stream afterwards leaves the posted frame
            // intact.
            val msg = Message.obtain(client?.socketThread?.loopHandler, 2, baos.toByteArray())
            client?.socketThread?.loopHandler?.sendMessage(msg)
            dos.close()
        } catch (e: Exception) {
        }
    }
    /**
     * Six bytes: opcode 4, the GET_DICE command value, then pid and tid as shorts; pid 5 and tid
     * 300 give 04 xx 00 05 01 2C, where xx is the command value.
     */
    fun sendDice(pid: Int, tid: Int) {
        try {
            val baos = ByteArrayOutputStream()
            val dos = DataOutputStream(baos)
            dos.writeByte(0x4)
            dos.writeByte(PlayCommand.GET_DICE.value)
            dos.writeShort(pid)
            dos.writeShort(tid)
            val msg = Message.obtain(client?.socketThread?.loopHandler, 2, baos.toByteArray())
            client?.socketThread?.loopHandler?.sendMessage(msg)
            dos.close()
        } catch (e: Exception) {
        }
    }

    /**
     * Frame: opcode 0x10, then pid, tid and cmd as shorts, then a one-byte length followed by the
     * bytes of command in UTF-8, Kotlin's default charset for toByteArray.
     */
    fun sendCommand(pid: Int, tid: Int, cmd: Int, command: String) {
        try {
            val baos = ByteArrayOutputStream()
            val dos = DataOutputStream(baos)
            dos.writeByte(0x10)
            dos.writeShort(pid)
            dos.writeShort(tid)
            dos.writeShort(cmd)
            dos.writeByte(command.toByteArray().size)
            dos.write(command.toByteArray())
            val msg = Message.obtain(client?.socketThread?.loopHandler, 2, baos.toByteArray())
            client?.socketThread?.loopHandler?.sendMessage(msg)
            dos.close()
        } catch (e: Exception) {}
    }

    /**
     * Uses the same layout as sendDice but rejects GET_DICE with a RuntimeException. That check
     * sits before the try, so this error reaches the caller instead of being swallowed.
     */
    fun sendPlay(command: PlayCommand, pid: Int, tid: Int) {
        run {
            if (command === PlayCommand.GET_DICE)
                throw RuntimeException("Use sendDice method to send GET_DICE command.")
        }
        try {
            val baos = ByteArrayOutputStream()
            val dos = DataOutputStream(baos)
            dos.writeByte(0x4)
            dos.writeByte(command.value)
            dos.writeShort(pid)
            dos.writeShort(tid)
            val msg = Message.obtain(client?.socketThread?.loopHandler, 2, baos.toByteArray())
            client?.socketThread?.loopHandler?.sendMessage(msg)
            dos.close()
        } catch (e: Exception) {
        }
    }

    /**
     * One-byte frame with opcode 5; it is the only frame posted with what 4 instead of 2.
     */
    fun sendQuit() {
        try {
            val baos = ByteArrayOutputStream()
            val dos = DataOutputStream(baos)
            dos.writeByte(0x5)
            val msg = Message.obtain(client?.socketThread?.loopHandler, 4, baos.toByteArray())
            client?.socketThread?.loopHandler?.sendMessage(msg)
            dos.close()
        } catch (e: Exception) {
        }
    }

    /**
     * Two bytes: opcode 0xE and mode; toInt keeps the sign and writeByte keeps the low eight bits,
     * so the byte value goes out unchanged.
     */
    fun sendAlive(mode: Byte) {
        try {
            val baos = ByteArrayOutputStream()
            val dos = DataOutputStream(baos)
            dos.writeByte(0xE)
            dos.writeByte(mode.toInt())
            val msg = Message.obtain(client?.socketThread?.loopHandler, 2, baos.toByteArray())
            client?.socketThread?.loopHandler?.sendMessage(msg)
            dos.close()
        } catch (ex: Exception) {
        }
    }

    /**
     * Both branches start with opcode 0xD, tid as a short and time as a 4-byte int; they differ
     * only in how the move text follows.
     */
    fun sendMove(move: String, tid: Int, time: Int) {
        try {
            Log.d("Sending move to server: " + move + ", tid = " + tid + ", time = " + time)

            val baos = ByteArrayOutputStream()
            val dos = DataOutputStream(baos)
            // Without the extended flag, the move goes out as a one-byte count of its characters
            // followed by the bytes from the client's decoder. If that chain yields null, write
            // throws and the catch drops the move.
            if (!BaseApplication.instance.isExtendedMoveCommand) {
                dos.writeByte(0xd)
                dos.writeShort(tid)
                dos.writeInt(time)
                dos.writeByte(move.length)
                dos.write(client?.dataProvider?.decoder?.encode(move))
            } else {
                // With the extended flag, writeUTF puts a 2-byte length prefix before the modified
                // UTF-8 bytes of the move.
                dos.writeByte(0xd)
                dos.writeShort(tid)
                dos.writeInt(time)
                dos.writeUTF(move)
            }
            val msg = Message.obtain(client?.socketThread?.loopHandler, 2, baos.toByteArray())
            client?.socketThread?.loopHandler?.sendMessage(msg)
            dos.close()

        } catch (e: Exception) {
        }
    }

    /**
     * Opcode 3 and tid come before whatever TableOptions.writeToStream appends; the debug log runs
     * only after the frame has been posted.
     */
    fun sendTable(tid: Int, tblOptions: TableOptions) {
        try {
            val baos = ByteArrayOutputStream()
            val os = DataOutputStream(baos)
            os.writeByte(3)
            os.writeShort(tid)
            tblOptions.writeToStream(os)
            val msg = Message.obtain(client?.socketThread?.loopHandler, 2, baos.toByteArray())
            client?.socketThread?.loopHandler?.sendMessage(msg)
            os.close()
            Log.d("TCPClient.sendTable; tid = $tid")
        } catch (ex: Exception) {
        }
    }

    /**
     * Six bytes: opcode 0xF and the mode byte, then tid before pid, the reverse of the
     * pid-then-tid order in sendDice and sendPlay.
     */
    fun sendTableOp(pid: Int, tid: Int, mode: TableOpMode) {
        try {
            val baos = ByteArrayOutputStream()
            val os = DataOutputStream(baos)
            os.writeByte(0xF)
            os.writeByte(mode.value)
            os.writeShort(tid)
            os.writeShort(pid)
            val msg = Message.obtain(client?.socketThread?.loopHandler, 2, baos.toByteArray())
            client?.socketThread?.loopHandler?.sendMessage(msg)
            os.close()
        } catch (ex: Exception) {
        }

    }

    /**
     * Three bytes: opcode 9 and the pid as a short.
     */
    fun sendFingerPid(pid: Int) {
        try {
            val baos = ByteArrayOutputStream()
            val os = DataOutputStream(baos)
            os.writeByte(0x9)
            os.writeShort(pid)
            val msg = Message.obtain(client?.socketThread?.loopHandler, 2, baos.toByteArray())
            client?.socketThread?.loopHandler?.sendMessage(msg)
            os.close()
        } catch (ex: Exception) {
        }

    }

    /**
     * Fourteen bytes: opcode 7, the LagMode byte, pid and tid as shorts, and time as an 8-byte
     * long. Unlike the other senders, a failure here is logged.
     */
    fun sendLagMode(lagReq: LagMode, pid: Int, tid: Int, time: Long) {
        try {
            val baos = ByteArrayOutputStream()
            val os = DataOutputStream(baos)
            os.writeByte(0x7)
            os.writeByte(lagReq.value)
            os.writeShort(pid)
            os.writeShort(tid)
            os.writeLong(time)
            val msg = Message.obtain(client?.socketThread?.loopHandler, 2, baos.toByteArray())
            client?.socketThread?.loopHandler?.sendMessage(msg)
            os.close()
        } catch (ex: Exception) {
            Log.e("Cannot send lag")
        }

    }

    /**
     * For a positive mode, the text is first recorded through addOutgoingMessages, with null
     * stored as empty, whether or not the send below succeeds.
     */
    fun sendMessage(pid: Int, text: String?, mode: Int) {
        if (mode > 0)
            client?.addOutgoingMessages(mode, text?:"")
        try {
            val baos = ByteArrayOutputStream()
            val os = DataOutputStream(baos)
            os.writeByte(0x1)
            os.writeShort(mode)
            os.writeShort(pid)
            // A null text makes the non-null assertion throw, so no frame is posted. Otherwise
            // writeUTF prefixes the text with its 2-byte encoded length and throws for texts over
            // 65535 encoded bytes.
            os.writeUTF(text!!)
            val msg = Message.obtain(client?.socketThread?.loopHandler, 2, baos.toByteArray())
            client?.socketThread?.loopHandler?.sendMessage(msg)
            os.close()
        } catch (ex: Exception) {
        }

    }

    /**
     * Six bytes: opcode 0xC and the invite type byte, then pid before tid.
     */
    fun sendInvite(pid: Int, tid: Int, type: InviteType) {
        try {
            val baos = ByteArrayOutputStream()
            val os = DataOutputStream(baos)
            os.writeByte(0xC)
            os.writeByte(type.value)
            os.writeShort(pid)
            os.writeShort(tid)
            val msg = Message.obtain(client?.socketThread?.loopHandler, 2, baos.toByteArray())
            client?.socketThread?.loopHandler?.sendMessage(msg)
            os.close()
        } catch (ex: Exception) {
        }

    }

    /**
     * Six bytes: opcode 0xA and the service type byte, then tid before pid.
     */
    fun sendService(type: ServiceType, pid: Int, tid: Int) {
        try {
            val baos = ByteArrayOutputStream()
            val os = DataOutputStream(baos)
            os.writeByte(0xA)
            os.writeByte(type.value)
            os.writeShort(tid)
            os.writeShort(pid)
            val msg = Message.obtain(client?.socketThread?.loopHandler, 2, baos.toByteArray())
            client?.socketThread?.loopHandler?.sendMessage(msg)
            os.close()
        } catch (ex: Exception) {
        }

    }

    /**
     * Four bytes: opcode 2, tid as a short, then the join mode byte.
     */
    fun sendJoinTable(tid: Int, joinMode: JoinMode) {
        try {
            val baos = ByteArrayOutputStream()
            val os = DataOutputStream(baos)
            os.writeByte(0x2)
            os.writeShort(tid)
            os.writeByte(joinMode.value)
            val msg = Message.obtain(client?.socketThread?.loopHandler, 2, baos.toByteArray())
            client?.socketThread?.loopHandler?.sendMessage(msg)
            os.close()
        } catch (ex: Exception) {
        }
    }

    /**
     * Sends the app's locale string resource after opcode 0x13. The configuration locale is read
     * only for the log line, so the server gets the resource value, not the device language.
     */
    fun sendLocale() {
        try {
            val application = BaseApplication.instance

            val baos = ByteArrayOutputStream()
            val os = DataOutputStream(baos)
            os.writeByte(0x13)

            val configuration = application.resources.configuration
            val currentLocale = configuration.locale
            os.writeUTF(application.getString(R.string.locale))
            Log.d("Sending locale: " + currentLocale.language)

            val msg = Message.obtain(client?.socketThread?.loopHandler, 2, baos.toByteArray())
            client?.socketThread?.loopHandler?.sendMessage(msg)
            os.close()
        } catch (ex: Exception) {
        }
    }

    /**
     * Opcode 0x7F and a zero byte, then user and session as writeUTF strings; a null for either
     * goes out as an empty string, which is only a 2-byte zero length.
     */
    fun sendLogin(usr: String?, session: String?) {
        try {
            val baos = ByteArrayOutputStream()
            val os = DataOutputStream(baos)
            os.writeByte(0x7f)
            os.writeByte(0x0)
            os.writeUTF((usr ?: ""))
            os.writeUTF((session) ?: "")
            Log.d("Sending login: " + usr)
            val msg = Message.obtain(client?.socketThread?.loopHandler, 2, baos.toByteArray())
            client?.socketThread?.loopHandler?.sendMessage(msg)
            os.close()
        } catch (ex: Exception) {
        }
    }

    /**
     * Opcode 0x12 and a zero byte, then "android " plus the package version name; a failed package
     * lookup ends in the catch with nothing sent.
     */
    fun sendIdentification() {
        try {
            val baos = ByteArrayOutputStream()
            val os = DataOutputStream(baos)
            os.writeByte(0x12)
            os.writeByte(0x0)
            val appContext = BaseApplication.instance
            val version = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
            os.writeUTF("android " + version.versionName)
            val msg = Message.obtain(client?.socketThread?.loopHandler, 2, baos.toByteArray())
            client?.socketThread?.loopHandler?.sendMessage(msg)
            os.close()
        } catch (ex: Exception) {
        }
    }

    /**
     * Hands the constructor to SingletonHolderUtils as a factory that takes a TCPClient.
     */
    companion object : SingletonHolderUtils<SendMessageHelper, TCPClient>(::SendMessageHelper)
}
