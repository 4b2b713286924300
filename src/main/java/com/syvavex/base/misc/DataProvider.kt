/*
 * Keeps the client-side model of the lobby: players keyed by pid, tables keyed by tid, the lobby
 * chat, and the table the current player sits at (myTable). Server events arrive through the open
 * got*, join* and leave* methods. These check the ids, update the maps, raise version counters
 * that list screens compare to notice changes, and pass game events on to myTable's game state.
 * Requests back to the server go through the TCPClientActionProvider, and user-facing reactions go
 * through Messenger, MessageBox, SoundEngine and ActivityNavigator. setIAm has to run before the
 * current player's joinPlayer so that currentPlayer can be recognised, and resetState clears the
 * maps, counters and current-player state for a new session.
 */
package com.syvavex.base.misc

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.DisplayMetrics
import androidx.appcompat.app.AppCompatActivity
import com.syvavex.base.BaseActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.Game
import com.syvavex.base.Messenger
import com.syvavex.base.R
import com.syvavex.base.SoundEngine
import com.syvavex.base.data.network.LagMode
import com.syvavex.base.data.network.TCPClient
import com.syvavex.base.data.preferences.SettingPreferences
import com.syvavex.base.domain.helpers.SendMessageHelper.JoinMode
import com.syvavex.base.game.model.BaseGameState
import com.syvavex.base.game.model.NotificationService
import com.syvavex.base.game.model.ReconnectionTimer
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.invites.InviteModule
import com.syvavex.base.listeners.TCPClientActionProvider
import com.syvavex.base.model.AbstractModelFactory
import com.syvavex.base.model.BaseTable
import com.syvavex.base.model.ChatDataSource
import com.syvavex.base.model.ChatLineModel
import com.syvavex.base.model.Decoder
import com.syvavex.base.model.Player
import com.syvavex.base.model.Stat
import com.syvavex.base.model.TableListDataSource
import com.syvavex.base.model.TableOptions
import com.syvavex.base.model.Tournament
import com.syvavex.base.ui.interfaces.DataProviderListener
import com.syvavex.base.ui.navigators.ActivityNavigator
import com.zenberel.utils.Log
import com.zenberel.utils.MessageBox
import java.io.UnsupportedEncodingException
import java.util.LinkedList
import java.util.regex.Pattern
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Serves as both the chat source and the table-list source; every list getter returns a fresh
 * copy. The TCPClient is used here only to change the ping interval. Every request to the server
 * goes through the action provider, which is also handed to the InviteModule.
 */
class DataProvider(
    private val tcpClient: TCPClient,
    actionProvider: TCPClientActionProvider
) : ChatDataSource, TableListDataSource {

    /**
     * Set only by setIAm, and reset to 0 by resetState. joinPlayer compares each incoming pid
     * against this value to find the current player, so it must be known before that player's join
     * event arrives.
     */
    var currentPlayerPid: Int = 0
        private set

    /**
     * The setter mirrors every assignment into playerObservable, so collectors see joins and
     * resets. A StateFlow skips a value equal to its current one.
     */
    var currentPlayer: Player? = null
        set(player) {
            field = player
            playerObservable.value = player
        }

    /**
     * Initialised from currentPlayer, which is still null at construction, so collectors start
     * with null.
     */
    val playerObservable: MutableStateFlow<Player?> = MutableStateFlow(currentPlayer)

    /**
     * The table the current player has joined. It is assigned in tablePlayerJoined and cleared by
     * removeTable and resetState. gotGameProgress, gotMove, gotScore and gotDeal reject events for
     * any other table, and gotGame does nothing while this is null.
     */
    var myTable: BaseTable? = null
        private set

    /**
     * Turns the binary move payloads of gotMove into strings. gotGame sets its string base from
     * the TRNID payload and sets it to "-1" on END or BREAK, so moves are decoded against the
     * current base.
     */
    val decoder: Decoder

    /**
     * Known players by pid. Entries are added by joinPlayer and removed by leavePlayer, and most
     * handlers drop events whose pid is missing here.
     */
    private val players: MutableMap<Int, Player>
    /**
     * Lobby chat only; table chat lines are kept by each table. It grows by append and is emptied
     * only by resetState.
     */
    private val lobbyChatLines: MutableList<ChatLineModel>
    /**
     * Known tables by tid. Entries are created by joinTable(tid, opts) and removed when a table
     * has no players left.
     */
    private val tables: MutableMap<Int, BaseTable>
    private var bTickAllow: Boolean = false

    /**
     * Records what the most recent joinPlayer or leavePlayer did, together with
     * lastActivityPlayer. The enum's textResId gives the string resource to show for it.
     */
    var lastActivity: PlayerListActivity = PlayerListActivity.UNKNOWN
        private set

    var lastActivityPlayer: Player? = null
        private set

    /**
     * Country listeners are notified after goFingerPlayer updates a player's country. Adding a
     * listener that is already present has no effect.
     */
    private val countryListeners: MutableList<CountryListener>

    /**
     * Lag listeners are notified when gotLagMode stores a lag value. Adding a listener that is
     * already present has no effect.
     */
    private val lagListeners: MutableList<LagListener>

    /**
     * Notified after every accepted updatePlayerStat, whichever player it concerns. Unlike the
     * other listener lists, this one does not skip duplicates.
     */
    private val currentPlayerStatListeners: MutableList<OnCurrentPlayerStatChangeListener>
    /**
     * Invites for a table are removed when its game seats fill up or it is deleted. All invites
     * are cleared whenever doNotDisturb is assigned.
     */
    val inviteModule: InviteModule

    private val tcpClientActionProvider: TCPClientActionProvider

    /**
     * -1 means no table is being observed. showServiceNotification compares this table with
     * myTable and then sets it back to -1.
     */
    var observationTableID: Int = -1

    /**
     * True when the app's locale string resource is anything but "en". It is fixed at
     * construction, and localizeChatText returns chat text unchanged while it is false.
     */
    private val shouldAttemptToLocalize: Boolean

    /**
     * When non-null, the chat title switches to the tournament title. An ALL message from a TD
     * player is then repeated to every known table.
     */
    var tournament: Tournament? = null

    /**
     * Remaining reconnections as given by setIAm; resetState sets it back to zero.
     */
    private var rcLeft: Int = 0
    private var rcTimeLeft: Int = 0

    /**
     * The id parsed from the last TRNID game action. It is -1 after END or BREAK and 0 after
     * resetState.
     */
    private var trid: Long = 0
    /**
     * The three version counters go up by one on each change to their list. Consumers compare them
     * with the last value they saw, and only resetState sets them back to 0.
     */
    private var playersListVersion: Int = 0
    private var messagesListVersion: Int = 0
    private var tablesListVersion: Int = 0

    /**
     * Every assignment clears all pending invites, including setting it to false, which resetState
     * relies on.
     */
    var doNotDisturb: Boolean = false
        set(doNotDiturb) {
            field = doNotDiturb
            inviteModule.clearInvites()
        }

    init {
        this.decoder = Decoder()

        this.players = HashMap()
        this.lobbyChatLines = LinkedList()
        this.tables = HashMap()

        this.countryListeners = ArrayList()
        this.lagListeners = ArrayList()
        this.currentPlayerStatListeners = ArrayList()

        this.tcpClientActionProvider = actionProvider
        this.inviteModule = InviteModule(this, actionProvider)

        this.observationTableID = -1


        // Reads the locale resource once through the application context, which must already exist
        // when the provider is built.
        shouldAttemptToLocalize = BaseApplication.instance.getString(R.string.locale) != "en"
    }

    /**
     * Resolves strings through the application context, so it works without an activity.
     */
    private fun getString(resId: Int): String {
        return BaseApplication.instance.getString(resId)
    }

    /**
     * Returns the provider to its post-login-free state between sessions. Clearing currentPlayer
     * also pushes null into playerObservable. The notification service is stopped before myTable
     * is dropped. tournament, observationTableID, the listeners and the decoder base are left as
     * they are.
     */
    open fun resetState() {
        currentPlayerPid = 0
        currentPlayer = null
        hideServiceNotification()
        // The game state is reset before the reference is dropped, so the state behind the old
        // table is torn down and not just abandoned.
        if (myTable != null) {
            myTable?.resetGameState()
            myTable = null
        }
        bTickAllow = false
        rcLeft = 0
        rcTimeLeft = 0
        trid = 0
        players.clear()
        lobbyChatLines.clear()
        tables.clear()

        playersListVersion = 0
        messagesListVersion = 0
        tablesListVersion = 0

        lastActivity = PlayerListActivity.UNKNOWN
        lastActivityPlayer = null

        // the setter also clears the invites
        doNotDisturb = false
    }

    /**
     * Only stores the pid and reconnection count; currentPlayer is resolved later, when joinPlayer
     * sees a player with this pid.
     */
    open fun setIAm(myPid: Int, rcLeft: Int) {
        Log.d("I am recieved, my pid = $myPid")
        currentPlayerPid = myPid
        this.rcLeft = rcLeft
    }

    /**
     * A null player is ignored. A pid already in the map is replaced and still raises the version.
     * Example: with currentPlayerPid 5, joining a player with pid 5 also sets currentPlayer and
     * updates playerObservable.
     */
    open fun joinPlayer(player: Player?) {
        if (player == null) return
        if (player.pid == currentPlayerPid) {
            currentPlayer = player
        }
        players[player.pid] = player
        ++playersListVersion
        lastActivity = PlayerListActivity.PLAYER_JOINED
        lastActivityPlayer = player
    }

    /**
     * An unknown pid is a no-op. Only the map, the version and the activity record change, while
     * currentPlayer and any table seat stay as they are.
     */
    open fun leavePlayer(pid: Int, reason: Int) {
        val player = players[pid]
        if (player != null) {
            players.remove(pid)
            ++playersListVersion
            lastActivity = PlayerListActivity.PLAYER_LEFT
            lastActivityPlayer = player
        }
    }

    /**
     * Unknown tids get a new table from the model factory; known tids only get their options
     * replaced. The table-list version is raised in both cases.
     */
    open fun joinTable(tid: Int, opts: TableOptions?) {
        var table = tables[tid]
        Log.d("DataProvider.joinTable")
        if (table == null) {
            table = AbstractModelFactory.getInstance().createTable(tid, opts)
            tables[tid] = table
        } else table.setOpt(opts)

        // The options-changed warning is posted only when the current player is at this table,
        // every seat is taken, and the current player holds a playing seat.
        if (currentPlayer != null && table != null) if (currentPlayer?.isMyTable(table)!!) if (table.isAllPlaying()) {
            if (currentPlayer!!.isPlaying(table)) {
                val builder = Messenger.MessageBuilder()
                builder.setTitle(getString(R.string.MB_WARNING))
                builder.setMessage(getString(R.string.TABLE_OPTIONS_CHANGED))
                Messenger.getInstance().postMessage(builder.create(), false)
            }
        }

        tablesListVersion++
    }

    /**
     * Both the table and the player must already be known. Otherwise the change is logged and
     * dropped without raising the version.
     */
    open fun tableOwnerChanged(tid: Int, pid: Int) {
        if (tid < 0 || pid < 0) {
            Log.w("Error on tableOwnerChanged: invalid params: $tid, $pid")
            return
        }

        val table = tables[tid]
        if (table == null) {
            Log.w("Error on tableOwnerChanged: table doesn't exist: $tid, $pid")
            return
        }

        val player = players[pid]
        if (player == null) {
            Log.w("Error on tableOwnerChanged: player doesn't exist: $tid, $pid")
            return
        }

        table.setOwner(pid)

        tablesListVersion++
    }

    /**
     * Seats a player at a table and, for the current player, opens the game screen. The player
     * must already be in the players map and the table in the tables map.
     */
    open fun tablePlayerJoined(tid: Int, pid: Int, seat: Int, callback: (() -> Unit)?) {
        if (tid < 0 || pid < 0) {
            Log.w("Error on tablePlayerJoined: invalid params: $tid, $pid")
            return
        }

        val table = tables[tid]
        if (table == null) {
            Log.w("Error on tablePlayerJoined: table doesn't exist: $tid, $pid")
            return
        }

        val player = players[pid]
        if (player == null) {
            Log.w("Error on tablePlayerJoined: player doesn't exist: $tid, $pid")
            return
        }

        var tableDeleted = false
        var playerBecomeWatcher = false

        // Scans seats 0..11 for an earlier seat of the same player. If that seat is a game seat
        // (index below getGamePlayers), the seat is kept and tableDeleted is set. Otherwise the
        // seat is cleared and playerBecomeWatcher is set. Example: with 4 game players and the
        // player at seat 6, seat 6 is cleared and playerBecomeWatcher becomes true.
        for (i in 0 until 12) if (table.getPlayer(i) == player) {
            if (i < table.getGamePlayers()) {
                playerBecomeWatcher = false
                tableDeleted = true
                break
            }
            table.setPlayer(i, null)
            playerBecomeWatcher = true
            break
        }
        // The player's table reference changes only when isMyTable reports a different table; the
        // new seat is set in either case.
        if (!player.isMyTable(table)) player.table = table
        table.setPlayer(seat, player)

        // Once a game seat is filled and every seat is playing, the table no longer needs an
        // invite.
        if ((seat >= 0) && (seat < table.getGamePlayers()) && table.isAllPlaying()) {
            inviteModule.removeInvite(table)
        }

        // For the current player's own join, myTable is set first so that the later game-state
        // calls and the chat routing by tid reach this table.
        if (player == currentPlayer) {
            Log.d("I'm joining table: " + table.getTid())
            myTable = table
            val messageText = String.format(
                "%s <%s>.",
                BaseApplication.instance.getString(R.string.TABLE_JOINED),
                table.getTableNumber()
            )
            // Routing by the table's tid sends this line through the per-table branch of
            // showMessage, which honours the disallow-chat preference.
            showMessage(messageText, table.getTid(), 0)
            // The game state is told about the join and the game activity is launched only when
            // the player had no earlier seat found by the scan above, i.e. a fresh arrival.
            if (!playerBecomeWatcher && !tableDeleted) {
                Log.d(
                    javaClass.simpleName, "Launching game activity from DataProvider, tablePlayerJoined"
                )
                myTable?.getGameState()?.onPlayerJoined(currentPlayer)
                myTable?.getGameState()?.onStartOpenGame()

                // The activity on top must be an AppCompatActivity, or the cast throws.
                ActivityNavigator(BaseActivity.getCurrentActivity() as AppCompatActivity).startGameActivity()
            }
            // The callback runs only when the joining player is the current player.
            callback?.invoke()
        }

        // A bell sounds when someone else joins a table where the current player holds a playing
        // seat.
        if (currentPlayer != null) {
            if (currentPlayer!!.isMyTable(table)) {
                if (currentPlayer!!.isPlaying(table)) {
                    if (player !== currentPlayer) {
                        SoundEngine.getInstance().playSound(SoundEngine.Sound.BELL, SoundEngine.Category.JOIN_TABLE)
                    }
                }
            }
        }


        tablesListVersion++
    }

    /**
     * Starts the notification service with the table number while the player has a table. It is
     * skipped when the observed table is myTable or notifications are off in settings.
     * observationTableID is reset afterwards, except on the early return when there is no table.
     */
    open fun showServiceNotification() {
        if (myTable == null) return
        val appContext = BaseApplication.instance.applicationContext
        val observeTable = tables[observationTableID]

        val showNotification = SettingPreferences.getInstance().showNotification

        if (observeTable != myTable && showNotification) {
            val intent = Intent(appContext, NotificationService::class.java)
            intent.putExtra("table_num", myTable?.tableNumber)
            appContext.startService(intent)
        }
        observationTableID = -1
    }

    /**
     * Stops the notification service unconditionally; resetState and leaveTable both call it.
     */
    open fun hideServiceNotification() {
        val appContext = BaseApplication.instance.applicationContext
        appContext.stopService(Intent(appContext, NotificationService::class.java))
    }

    /**
     * Removes a player from a seat. When seat is 0..11, the occupant of that seat is the one
     * treated as leaving, not necessarily players[pid]. Otherwise the seat is looked up from the
     * player.
     */
    open fun tablePlayerLeft(tid: Int, pid: Int, seat: Int, forced: Boolean) {
        var iseat = seat
        if (tid < 0 || pid < 0) {
            Log.w("Error on tablePlayerLeft: invalid params: $tid, $pid")
            return
        }

        val table = tables[tid]
        if (table == null) {
            Log.w("Error on tablePlayerLeft: table doesn't exist: $tid, $pid")
            return
        }

        var player = players[pid]
        if (player == null) {
            Log.w("Error on tablePlayerLeft: player doesn't exist: $tid, $pid")
            return
        }

        // Example: seat -1 makes iseat equal to player.getSeat(table), while seat 3 takes whoever
        // sits at seat 3.
        if (iseat in 0..11) player = table.getPlayer(iseat) else iseat = player.getSeat(table)
        if (player == null) {
            Log.w("Error on tablePlayerLeft: cannot find the player who left the table: $tid, $pid")
            return
        }

        // The current player leaving their own table is handled in full here: a leave message,
        // removeTable, then the main hall. The shared cleanup below is skipped. Nothing happens if
        // myTable is already null.
        if (player === currentPlayer && currentPlayer!!.isMyTable(table)) {
            if (myTable == null) return
            Log.d("DataProvider.tablePlayerLeft; myTable and me leaving")
            stopNotification(BaseApplication.instance)

            removeTable()

            ActivityNavigator(BaseActivity.getCurrentActivity() as AppCompatActivity).startMainHallActivity(true)
            return
        }

        // For others leaving the current player's table, human players produce a chat notice and
        // tell the game state. A phantom bot leaving without force returns early, so its seat,
        // table link and the version all stay unchanged.
        if (player !== currentPlayer && currentPlayer != null) if (currentPlayer!!.isMyTable(table)) {
            if (!player.isBotPlayer) {
                var msgbegin = BaseApplication.instance.getString(R.string.MB_WATCHER)
                val msgbegin_player = BaseApplication.instance.getString(R.string.MB_PLAYER)
                // The label is MB_PLAYER when the seat was a game seat (below getGamePlayers) and
                // MB_WATCHER otherwise.
                if ((iseat >= 0) && (iseat < table.getGamePlayers())) msgbegin = msgbegin_player
                val msgEnd = BaseApplication.instance.getString(R.string.MB_LEFTBOARD)
                val msgLeft = String.format("%s%s (%s) %s", "> ", player.name, msgbegin, msgEnd)

                showMessage(msgLeft, table.getTid(), 0)

                myTable?.getGameState()?.opponentLeftTable()
            } else {
                if (player.isPhantomBot && !forced) {
                    return
                }
            }
        }

        player.table = null
        if (iseat in 0..11) table.setPlayer(iseat, null)


        // A table left with no players is deleted from the map and its invite withdrawn.
        if (!table.hasPlayers()) {
            inviteModule.removeInvite(table)
            tables.remove(tid)
        }

        tablesListVersion++
    }

    /**
     * Detaches the current player from myTable and drops the table if it is empty or a phantom
     * table. The seat falls back to 0 when currentPlayer is null. The game state is reset and
     * myTable cleared whether or not the table stays in the map.
     */
    private fun removeTable() {
        val seat = if (currentPlayer != null) currentPlayer!!.getSeat(myTable) else 0
        if (currentPlayer != null) currentPlayer!!.table = null
        if ((seat in 0..11)) if (myTable != null) myTable?.setPlayer(seat, null)

        if (myTable != null && (!myTable!!.hasPlayers() || myTable!!.isPhantomTable)) {
            inviteModule.removeInvite(myTable!!)
            if (myTable != null) tables.remove(myTable!!.tid)
        }
        if (myTable != null) myTable!!.resetGameState()
        myTable = null
        tablesListVersion++
    }

    /**
     * Appends to the lobby chat and raises its version so chat views reload.
     */
    private fun chatLineRecieved(line: ChatLineModel) {
        lobbyChatLines.add(line)
        messagesListVersion++
    }

    /**
     * Both public overloads pass -1 as sender and receiver pids.
     */
    fun showMessage(text: String?, inWhich: Int, textColor: Int) {
        showMessage(-1, -1, null, 0, text, inWhich, textColor)
    }

    fun showMessage(name: String?, nameColor: Int, text: String?, inWhich: Int, textColor: Int) {
        showMessage(-1, -1, name, nameColor, text, inWhich, textColor)
    }

    /**
     * Builds one chat line and routes it by inWhich. IN_ALL (-4) goes to the lobby only. IN_BOTH
     * (-3) goes to the current player's table, if any, and to the lobby. IN_TBL (-2) goes to that
     * table only. Any other value is taken as a tid: for example 7 goes to tables[7], and the line
     * is dropped if that table is unknown.
     */
    private fun showMessage(
        senderPid: Int,
        recieverPid: Int,
        name: String?,
        nameColor: Int,
        text: String?,
        inWhich: Int,
        textColor: Int
    ) {
        val line = ChatLineModel(senderPid, recieverPid, name, nameColor, text, textColor)

        if (inWhich == IN_ALL) {
            chatLineRecieved(line)
        } else if (inWhich == IN_BOTH) {
            val player = currentPlayer
            if (player != null) {
                val table = player.table
                if (table != null) {
                    table.chatLineRecieved(line)
                }
            }
            // we need to add the message to lobby chat
            chatLineRecieved(line)
        } else if (inWhich == IN_TBL) {
            val player = currentPlayer
            if (player != null) {
                val table = player.table
                if (table != null) {
                    table.chatLineRecieved(line)
                }
            }
        } else {
            val table = tables[inWhich]
            if (table != null) {
                // the chat preference is only checked when the current player is not marked as a non-player
                if ((currentPlayer == null) || !currentPlayer!!.isNotPlayer()) {
                    if (SettingPreferences.getInstance().disallowChatMessagesPref) {
                        return
                    }
                }

                table.chatLineRecieved(line)
            }
        }

    }

    /**
     * Returns the text unchanged when gameId is 9 or the locale is English. Otherwise the first
     * LocalizableMessage whose regex matches the whole text fills in its string resource. If
     * localize throws, the loop goes on to the remaining patterns, and the original text is
     * returned when none succeed.
     */
    private fun localizeChatText(text: String): String {
        if (Game.getInstance().gameId == 9) {
            return text
        }
        if (!shouldAttemptToLocalize) {
            return text
        }
        Log.d("Trying to localize chat message: $text")
        for (m in LocalizableMessage.values()) {
            if (m.matches(text)) {
                try {
                    return m.localize(text)
                } catch (e: Exception) {
                    if (Log.LOG_ENABLED) {
                        Log.e("Cannot localize $text")
                        e.printStackTrace()
                    }
                }

            }
        }
        Log.w("Cannot localize chat message: $text")
        return text
    }

    /**
     * Turns a raw chat packet into chat lines. The type byte picks the MessageType and unknown
     * types are dropped, while the color string becomes an opaque ARGB value through parseColor.
     */
    open fun gotChatMessage(type: Byte, senderPid: Int, recieverPid: Int, tid: Int, txt: String, color: String) {
        var text = txt

        Log.d("Recieved chat messag of type " + MessageType.fromByte(type) + ": " + text)

        val cColor = parseColor(color)
        val mtype = MessageType.fromByte(type)
        if (mtype == null) return
        when (mtype) {
            // Unknown or muted senders are dropped. Money players' names are blue, all others
            // black, and the text is not localized.
            DataProvider.MessageType.ALL     // chat to all
            -> {
                val p = players[senderPid]
                if (p != null) if (!p.isMuted) {
                    val name = p.name
                    val nameColor = if (p.isMoneyPlayer) Color.BLUE else Color.BLACK
                    val msgBegin = BaseApplication.instance.getString(R.string.chat_target_all)
                    val message = String.format("%s%s: %s", "> ", msgBegin, text)
                    showMessage(name, nameColor, message, DataProvider.IN_ALL, cColor)

                    // In a tournament, a TD's lobby message is also replayed as a TABLE message to
                    // every known table. The raw txt is passed on so each copy is formatted once.
                    // Iteration runs over a copy of the table values.
                    if (tournament != null && p.isTD) {
                        for (t in ArrayList(tables.values)) {
                            gotChatMessage(
                                MessageType.TABLE.value.toByte(),
                                senderPid,
                                recieverPid,
                                t?.tid ?: 0,
                                txt,
                                color
                            )
                        }
                    }
                }
            }
            // Table chat from known, unmuted senders is localized and routed by tid, so the
            // per-table branch and its chat preference apply.
            DataProvider.MessageType.TABLE // chat to table
            -> {
                val player = players[senderPid]
                if (player != null) if (!player.isMuted) {
                    val name = player.name
                    val nameColor = if (player.isMoneyPlayer) Color.BLUE else Color.BLACK
                    val message = String.format("%s %s", "> ", localizeChatText(text))
                    showMessage(
                        senderPid, recieverPid, name, nameColor, message, tid,
                        cColor
                    )
                }
            }
            // Server information goes to the current player's table only, localized.
            DataProvider.MessageType.INFO -> {
                val message = localizeChatText(text)
                showMessage(
                    message,
                    DataProvider.IN_TBL,
                    cColor
                )
            }
            // Unless gameId is 9, only messages starting with "Hi ", "Reconnection " or "You" are
            // shown and the rest are dropped. Accepted ones go to both the table and the lobby.
            DataProvider.MessageType.GOD -> {
                if (Game.getInstance().gameId != 9 && !(text.startsWith("Hi ") || text.startsWith("Reconnection ") || text.startsWith(
                        "You"
                    ))
                ) return
                if (Game.getInstance().gameId != 9) {
                    // endMsg - 1 also removes the character just before the marker; a text that
                    // starts with the marker becomes empty.
                    val endMsg = text.indexOf("TIP OF THE DAY:")
                    if (endMsg != -1) text = text.substring(0, maxOf(endMsg - 1, 0))
                }
                val message = "> " + localizeChatText(text)
                showMessage(message, DataProvider.IN_BOTH, cColor)
            }
            // Private messages record the current player as receiver and show in both the table
            // and the lobby.
            DataProvider.MessageType.INDIV // individual chat
            -> {
                val player = players[senderPid]

                if (player != null && !player.isMuted) {
                    val name = player.name
                    val nameColor = if (player.isMoneyPlayer) Color.BLUE else Color.BLACK
                    val message = String.format(": %s", text)
                    showMessage(
                        senderPid,
                        currentPlayerPid,
                        name,
                        nameColor,
                        message,
                        DataProvider.IN_BOTH,
                        cColor
                    )
                }
            }

            // Echo of the current player's own message. It goes to the tid if that is
            // non-negative, to both the table and the lobby when a receiver is given, and to the
            // lobby otherwise. Example: tid -1 with receiver 12 routes to IN_BOTH.
            DataProvider.MessageType.YOU -> {

                val toWhere =
                    if (tid >= 0) tid else if (recieverPid != -1) DataProvider.IN_BOTH else DataProvider.IN_ALL

                val name = if (currentPlayer != null) currentPlayer!!.name else null
                val nameColor = if (currentPlayer != null && currentPlayer!!.isMoneyPlayer)
                    Color.BLUE
                else
                    Color.BLACK
                val message = String.format(": %s", text)
                showMessage(currentPlayerPid, recieverPid, name, nameColor, message, toWhere, cColor)
            }

            else -> return
        }
    }

    /**
     * The stat is stored only for a known, non-negative pid. The listeners then fire even when
     * stat is null.
     */
    open fun updatePlayerStat(pid: Int, stat: Stat?) {
        if (pid < 0) {
            Log.e("Cannot update stat: invalid player $pid")
            return
        }

        val player = players[pid]
        if (player == null) {
            Log.e("Cannot update stat: player does not exist $pid")
            return
        }

        if (stat != null) player.setStatistics(stat)
        for (l in currentPlayerStatListeners) l.onCurrentPlayerStatChange()
    }

    /**
     * Decodes avatar bytes into a bitmap. A failed or null decode leaves the old avatar in place.
     */
    open fun updatePlayerAvatar(pid: Int, type: Int, data: ByteArray) {
        val player = players[pid]
        if (player == null) {
            Log.w("Cannot update avatar: cannot find player $pid")
            return
        }


        var avatarBitmap: Bitmap?
        try {
            avatarBitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
            // Marking the bitmap as DENSITY_DEFAULT (160 dpi) makes Android scale it as a
            // baseline-density image on the device.
            avatarBitmap?.density = DisplayMetrics.DENSITY_DEFAULT
        } catch (e: Exception) {
            if (Log.LOG_ENABLED) {
                Log.w("Cannot update avatar: cannot decode avatar for player $pid")
                e.printStackTrace()
            }
            return
        }
        if (avatarBitmap == null) {
            Log.w("Cannot update avatar: cannot decode avatar for player $pid")
            return
        }

        // Unknown size codes fall back to MEDIUM. The players version is raised so lists redraw
        // the picture.
        var avatarType = Player.AvatarSize.fromInt(type)

        if (avatarType == null) avatarType = Player.AvatarSize.MEDIUM
        player.setAvatar(avatarType, avatarBitmap)
        playersListVersion++
    }

    /**
     * Unknown players or modes are ignored. NORMAL is a server alive check and is answered with
     * the same byte only for the current player. SLEEP and WAKEUP set or clear the away flag and
     * raise the players version. BOT marks the player as a bot without a version change.
     */
    open fun gotAliveMode(pid: Int, mode: Byte) {
        val player = players[pid]
        if (player != null) {
            val aliveMode = AliveMode.fromByte(mode)

            if (aliveMode != null) when (aliveMode) {
                DataProvider.AliveMode.NORMAL ->
                    // alive request from server
                    if (pid == currentPlayerPid) tcpClientActionProvider.sendAlive(mode)

                DataProvider.AliveMode.SLEEP, DataProvider.AliveMode.WAKEUP -> {
                    player.setAway(aliveMode == DataProvider.AliveMode.SLEEP)
                    playersListVersion++
                }

                DataProvider.AliveMode.BOT -> player.setBot(true)
            }
        }
    }

    /**
     * Stores the country fields for a known player, then notifies every country listener.
     */
    open fun goFingerPlayer(pid: Int, country: String?, countryCode: String?) {
        if (pid < 0) {
            Log.w("stat for player $pid")
            return
        }

        val player = getPlayer(pid)
        if (player == null) {
            Log.w("player doesn't exist, pid=$pid")
            return
        }
        player.country = country
        player.countryCode = countryCode
        for (l in countryListeners) l.countryChange()
    }

    /**
     * A lag request is answered at once with LAG_RES carrying the same pid and time, with tid -1.
     * Any other mode stores the lag time only for a known player and only when tid is negative,
     * then notifies the lag listeners.
     */
    open fun gotLagMode(mode: Byte, pid: Int, tid: Int, time: Long) {
        if (mode.toInt() == LagMode.LAG_REQ.value) tcpClientActionProvider.sendLagMode(
            LagMode.LAG_RES, pid, -1,
            time
        )
        else {
            val player = players[pid]
            if (player != null) if (tid < 0) {
                player.lag = time
                for (l in lagListeners) l.lagChange()
            }
        }
    }

    /**
     * Passes a game action to myTable's game state. It requires an active table, a known tid and
     * action, and a player on that table. A pid of -1 or below stands for the current player.
     */
    open fun gotGame(pid: Int, tid: Int, command: Int, data: ByteArray?) {

        if (myTable == null) {
            Log.w("Got game, but no table is currently active: $tid, $pid, $command")
            return
        }

        if (tid < 0) {
            Log.w("Error on gotGame: invalid params: $tid, $pid, $command")
            return
        }

        val table = tables[tid]
        if (table == null) {
            Log.w("Error on gotGame: table doesn't exist: $tid, $pid, $command")
            return
        }

        val action = BaseGameState.Action.fromInt(command)
        if (action == null) {
            Log.w("Error on gotGame: unknown action: $tid, $pid, $command")
            return
        }

        val player = if (pid <= -1) currentPlayer else players[pid]
        if (player == null || !player.isMyTable(table)) {
            Log.w("Error on gotGame: player doesn't exist or is not playing on table: $tid, $pid, $command")
            return
        }


        // The decoder base changes before the game state sees the action. END and BREAK set trid
        // to -1 and the base to "-1". TRNID parses the ASCII payload as the new trid and uses the
        // same text as the base. A TRNID with null data leaves both unchanged.
        if (command == BaseGameState.Action.END.value || command == BaseGameState.Action.BREAK.value) {
            trid = -1
            decoder.setStringBase(String.format("%d", trid))
        } else if (command == BaseGameState.Action.TRNID.value) {
            if (data != null) try {
                val base = String(data, Charsets.US_ASCII)
                trid = base.toLong()
                decoder.setStringBase(base)
            } catch (ex: UnsupportedEncodingException) {
                throw RuntimeException()
            }
        }

        myTable?.getGameState()?.onActionRecieved(player, action, data)

    }

    /**
     * Sent to restore a game in progress: the status, turn, times and the moves string are loaded
     * into the game state of myTable only.
     */
    open fun gotGameProgress(status: Byte, tid: Int, turn: Byte, times: IntArray?, moves: String) {
        if (tid < 0) {
            Log.w("Error on gotGameProgress: invalid params: $tid")
            return
        }

        val table = tables[tid]
        if (table == null) {
            Log.w("Error on gotGameProgress: table doesn't exist: $tid")
            return
        }

        if (table !== myTable) {
            Log.w("Error on gotGameProgress: i'm not playing on table: $tid")
            return
        }

        if (Log.LOG_ENABLED) Log.d("Game progress recieved: $moves")
        myTable?.getGameState()?.loadGame(status, turn, times, moves)
    }

    /**
     * The move is decoded before any check, so the decoder runs even for rejected events. pid -3
     * is accepted and passed to the game state with a null player; other negative pids are
     * rejected.
     */
    open fun gotMove(pid: Int, tid: Int, time: Int, move: ByteArray?) {
        val m = decoder.decode(move)
        if ((pid < 0 && pid != -3) || tid < 0) {
            Log.w("Error on gotMove: invalid params: $tid, $pid")
            return
        }

        val table = tables[tid]
        if (table == null) {
            Log.w("Error on gotMove: table doesn't exist: $tid, $pid")
            return
        }

        if (table !== myTable) {
            Log.w("Error on gotMove: i'm not playing on this table: $tid, $pid")
            return
        }


        if (pid == -3) {
            myTable?.getGameState()?.onMoveRecieved(null, m)
            return
        }

        val player = players[pid]
        if (player == null) {
            Log.w("Error on gotMove: player doesn't exist: $tid, $pid")
            return
        }

        if (!player.isMyTable(table)) {
            Log.w("Error on gotMove: player is not playing on the table: $tid, $pid")
            return
        }
        myTable?.getGameState()?.onMoveRecieved(player, m)
    }

    /**
     * Scores are passed on only for myTable; unknown or other tables are logged and dropped.
     */
    open fun gotScore(type: Int, tid: Int, score: IntArray?) {
        if (tid < 0) {
            Log.w("Error on gotScore: invalid params: $tid")
            return
        }

        val table = tables[tid]
        if (table == null) {
            Log.w("Error on gotScore: table doesn't exist: $tid")
            return
        }

        if (table !== myTable) {
            Log.w("Error on gotScore: i'm not playing on this table: $tid")
            return
        }

        table.getGameState().onScoresRecieved(type, score)
    }

    /**
     * Deals follow the same table checks as gotScore before reaching the game state.
     */
    open fun gotDeal(type: Int, tid: Int, deal: String?) {
        if (tid < 0) {
            Log.w("Error on gotScore: invalid params: $tid")
            return
        }

        val table = tables[tid]
        if (table == null) {
            Log.w("Error on gotScore: table doesn't exist: $tid")
            return
        }

        if (table !== myTable) {
            Log.w("Error on gotScore: i'm not playing on this table: $tid")
            return
        }

        table.getGameState().onDealRecieved(type, deal)
    }

    /**
     * Unlike the other game handlers, this one does not require the table to be myTable; any known
     * table receives the delay flag.
     */
    fun gotNetDelay(tid: Int, hasDelay: Boolean) {
        if (tid < 0) {
            Log.w("Error on gotNetDelay: invalid params: $tid")
            return
        }

        val table = tables[tid]
        if (table == null) {
            Log.w("Error on gotNetDelay: table doesn't exist: $tid")
            return
        }

        table.getGameState().onGameDelayReceived(hasDelay)
    }

    /**
     * Handles a numeric command with an optional player, table and parameter. player and table are
     * looked up first and may be null, and each branch checks what it needs. Unknown command
     * values are logged and dropped.
     */
    open fun gotCommand(type: Int, pid: Int, tid: Int, par: Int) {
        val player = players[pid]
        val table = tables[tid]

        val command = GameCommand.fromValue(type)
        if (command == null) {
            Log.e("Unknown game command: $type")
            return
        }

        Log.d("Got game command: $command")
        when (command) {
            // A known player is muted and two lines are shown, the bare name and then the full
            // notice. Without a player, the notice names the room.
            DataProvider.GameCommand.MUTE -> if (player != null) {
                player.isMuted = true
                showMessage("> " + player.name, IN_BOTH, 0)
                val message = String.format(
                    "%s%s%s%s",
                    "> ",
                    player.name,
                    getString(R.string.MB_MUTE),
                    getString(R.string.COMMAND_ASK_HELP)
                )
                showMessage(
                    message,
                    IN_BOTH,
                    0
                )
            } else {
                val message = String.format(
                    "%sroom%s%s",
                    "> ",
                    getString(R.string.MB_MUTE),
                    getString(R.string.COMMAND_ASK_HELP)
                )
                showMessage(message, DataProvider.IN_BOTH, 0)
            }
            DataProvider.GameCommand.UNMUTE -> if (player != null) {
                player.isMuted = false
                val message = String.format(
                    "%s%s%s%s",
                    "> ",
                    player.name,
                    getString(R.string.MB_UNMUTE),
                    getString(R.string.COMMAND_ASK_HELP)
                )
                showMessage(message, DataProvider.IN_BOTH, 0)
            } else {
                val message = String.format(
                    "%sroom%s%s",
                    "> ",
                    getString(R.string.MB_UNMUTE),
                    getString(R.string.COMMAND_ASK_HELP)
                )
                showMessage(message, IN_BOTH, 0)
            }

            // Ignoring a player also mutes them, and unignoring unmutes them, so both flags change
            // together.
            DataProvider.GameCommand.IGNORE -> if (player != null) {
                player.isIgnored = true
                player.isMuted = true
                val message = String.format(
                    "%s%s%s%s",
                    "> ",
                    player.name,
                    getString(R.string.MB_IGNORE),
                    getString(R.string.COMMAND_ASK_HELP)
                )
                showMessage(message, IN_BOTH, 0)
            }

            DataProvider.GameCommand.UNIGNORE -> if (player != null) {
                player.isIgnored = false
                player.isMuted = false
                val message = String.format(
                    "%s%s%s%s",
                    "> ",
                    player.name,
                    getString(R.string.MB_UNIGNORE),
                    getString(R.string.COMMAND_ASK_HELP)
                )
                showMessage(message, IN_BOTH, 0)
            }

            // The TD help text is added only when the current player is an admin.
            DataProvider.GameCommand.HELP -> {
                showMessage("> " + getString(R.string.COMMAND_HELP), IN_BOTH, 0)
                if (currentPlayer != null && currentPlayer!!.isAdmin) showMessage(
                    "> " + getString(R.string.COMMAND_HELP_TD),
                    IN_BOTH,
                    0
                )
            }
            // The COLORED and UNCOLORED notices are routed by tid through showMessage.
            DataProvider.GameCommand.COLORED -> run {
                val messageText = String.format(
                    "%s%s%s",
                    "> ",
                    getString(R.string.MB_COLORED),
                    getString(R.string.COMMAND_ASK_HELP)
                )
                showMessage(messageText, tid, 0)
            }
            DataProvider.GameCommand.UNCOLORED -> run {
                val messageText = String.format(
                    "%s%s%s",
                    "> ",
                    getString(R.string.MB_UNCOLORED),
                    getString(R.string.COMMAND_ASK_HELP)
                )
                showMessage(messageText, tid, 0)
            }
            // Reconnection commands go to the table's game state. They are discarded when the
            // table is unknown, or when a current player exists who is not at that table. With no
            // current player they are forwarded.
            DataProvider.GameCommand.POSTPONE, GameCommand.R_ENABLE, GameCommand.R_STOP, GameCommand.R_WAIT, GameCommand.PM_REQ, GameCommand.PM_WAIT, GameCommand.PM_INFO -> {
                if (table == null || (currentPlayer != null && !currentPlayer!!.isMyTable(table))) {
                    Log.e("Discarding command: $command (wrong table$tid)")
                    return
                }

                table.getGameState().onReconnectionRecieved(command, player, par)

            }

            DataProvider.GameCommand.PM_URGE -> if (table == null || (currentPlayer != null && !currentPlayer!!.isMyTable(
                    table
                ))
            ) {
                Log.e("Discarding command: $command (wrong table$tid)")
                return
            } else {
                table.getGameState().onUrgeRecieved()
            }
            DataProvider.GameCommand.AVATAR -> {}
            DataProvider.GameCommand.ALERT -> SoundEngine.getInstance().playSound(SoundEngine.Sound.BEEP, SoundEngine.Category.GLOBAL)
            // par is in seconds: for example 30 becomes a 30000 ms default reconnection time.
            DataProvider.GameCommand.RECONNECTION_TIME -> {
                ReconnectionTimer.setDefaultReconnectionTime(1000L * par)
                Log.d("Reconnection time changed to $par")
            }
            // par is in seconds and becomes milliseconds for the TCP client's ping interval.
            DataProvider.GameCommand.PING_TIME -> {
                tcpClient.setPingInterval(1000L * par)
                Log.d("Ping time changed to $par")
            }

            // par 1 shows the start button; any other value hides it.
            GameCommand.START_BUTTON_VISIBLE -> {
                if (table != null) {
                    val state = table.getGameState()
                    state?.onStartButtonVisibility(par == 1)
                }
            }
        }
    }

    /**
     * Only SCORE acts, passing the raw string to myTable's game state; other known types are only
     * logged.
     */
    open fun gotStringCommand(type: Int, command: String) {
        val sCommand = GameStringCommand.fromValue(type)
        if (sCommand == null) {
            Log.e("Unknown game string command: $type")
            return
        }

        Log.d("Got game string command: $command")

        when (sCommand) {
            GameStringCommand.SCORE -> myTable?.getGameState()?.onScoresRecieved(command)

            else -> {
                Log.d("Recieved string command $sCommand: $command")
            }
        }

    }

    /**
     * Updates the current player's ticket balance and reports the change in chat. Unknown type
     * values count as OK. The message is built before ticketBalance is overwritten, because the
     * win, fee and refund amounts are differences from the old balance.
     */
    open fun gotMoney(newMoney: Float, pid: Int, typeValue: Int) {
        val player = players[pid]
        var moneyMessageType: MoneyMessageType? = MoneyMessageType.fromValue(typeValue)

        if (moneyMessageType == null) moneyMessageType = MoneyMessageType.OK

        if (player == null) {
            Log.w("Cannot parse money message for player: $pid reason: player not found")
            return
        }

        if (pid != currentPlayerPid) {
            Log.w("Recieved money for other player: $pid")
            return
        }

        // Rounds to cents: 7.125 becomes 712.5, which rounds to 713, giving 7.13.
        val roundedMoney = Math.round(newMoney * 100f) / 100f
        @SuppressLint("DefaultLocale") val newBalanceString = String.format("%.2f", roundedMoney)
        val message = StringBuilder()
        message.append("> ")
        if (moneyMessageType != null) when (moneyMessageType) {
            DataProvider.MoneyMessageType.WIN -> {
                @SuppressLint("DefaultLocale") val winAmountString =
                    String.format("%.2f", roundedMoney - player.ticketBalance)
                message.append(
                    String.format(
                        getString(R.string.chat_message_mini_tourney_win),
                        winAmountString
                    )
                )
            }

            // Example: old balance 10.00 and new 8.50 give a fee of "1.50". WIN and ABORT take new
            // minus old instead.
            DataProvider.MoneyMessageType.START -> {
                @SuppressLint("DefaultLocale") val feeAmountString =
                    String.format("%.2f", player.ticketBalance - roundedMoney)
                message.append(
                    String.format(
                        getString(R.string.chat_message_mini_tourney_fee),
                        feeAmountString
                    )
                )
            }

            DataProvider.MoneyMessageType.ABORT -> {
                @SuppressLint("DefaultLocale") val feeAmountString =
                    String.format("%.2f", roundedMoney - player.ticketBalance)
                message.append(
                    String.format(
                        getString(R.string.chat_message_mini_tourney_refunded),
                        feeAmountString
                    )
                )
            }

            else -> {
            }
        }
        // The new-balance line is appended for every type, including OK, which adds nothing before
        // it.
        message.append(String.format(getString(R.string.chat_message_balance), newBalanceString))

        player.ticketBalance = roundedMoney
        HTTPClient.getInstance().currentUserInfo?.setAccountBalance(roundedMoney)
        showMessage(message.toString(), IN_BOTH, 0)
    }

    /**
     * Swaps the players whose pids are at indexes 0 and 1 of the array; unknown tables are
     * ignored.
     */
    open fun gotPlayersSwap(tid: Int, playersIds: IntArray) {
        if (getTable(tid) != null) {
            getTable(tid)?.swapPlayers(getPlayer(playersIds[0]), getPlayer(playersIds[1]))
        }
    }


    override fun getPlayersListVersion(): Int {
        return playersListVersion
    }

    /**
     * A copy, so callers can iterate while server events change the map.
     */
    override fun getPlayersList(): List<Player> {
        return ArrayList(players.values)
    }

    /**
     * REAL_PLAYER leaves out bot players; null returns every player.
     */
    open fun getPlayersList(type: PlayerFilter?): List<Player> {
        if (type != null) {
            when (type) {
                DataProvider.PlayerFilter.REAL_PLAYER -> {
                    val users = mutableListOf<Player>()
                    for (p in players.values)
                        if (!p.isBotPlayer)
                            users.add(p)
                    return users
                }
                else -> {
                }
            }
        }
        return ArrayList(players.values)
    }

    override fun getMessagesListVersion(): Int {
        return messagesListVersion
    }

    override fun getMessages(): List<ChatLineModel> {
        return ArrayList(lobbyChatLines)
    }

    override fun getChatTitle(): String {
        return if (tournament != null) {
            BaseApplication.instance.getString(R.string.chat_title_tournament)
        } else BaseApplication.instance.getString(R.string.chat_title)
    }

    override fun getTablesListVersion(): Int {
        return tablesListVersion
    }

    fun getTable(tid: Int): BaseTable? {
        return tables[tid]
    }

    override fun getTables(): List<BaseTable> {
        return ArrayList(tables.values)
    }


    fun addOnCurrentPlayerStatChangeListener(listener: OnCurrentPlayerStatChangeListener) {
        currentPlayerStatListeners.add(listener)
    }

    fun removeOnCurrentPlayerStatChangeListener(listener: OnCurrentPlayerStatChangeListener?) {
        currentPlayerStatListeners.remove(listener)
    }

    /**
     * Two options: OK only closes the dialog, while the second opens ticket purchase.
     */
    private fun showInsufficientTicketsDialog(title: String) {
        val message = Messenger.MessageBuilder()
        message.setTitle(title)
        message.setMessage(getString(R.string.join_table_too_poor))
        message.addOption(getString(R.string.ok), DialogInterface.OnClickListener { _, _ -> })
        message.addOption(getString(R.string.buy_tickets), DialogInterface.OnClickListener { _, _ ->
            ActivityNavigator(BaseActivity.getCurrentActivity() as AppCompatActivity).startPurchaseTicketsActivity()
        })
        Messenger.getInstance().postMessage(message.create())
    }

    /**
     * Used before joining a paid table. A balance change reported by HTTPClient blocks the join
     * with the reconnection dialog. A non-money account gets a buy-tickets prompt. Otherwise the
     * balance must be at least half the table cost: for cost 10, 4.99 fails and 5.00 passes.
     */
    fun haveSufficientFunds(context: Context, table: BaseTable): Boolean {
        val server = HTTPClient.getInstance()
        if (server.didBalanceChange()) {
            HTTPClient.showReconnectionRequaredDialog()
            return false
        }
        val title =
            String.format(
                context.getString(R.string.join_table_error_1s_2s),
                context.getString(R.string.join_l),
                Integer.toString(table.tid + 1)
            )
        val player = server.currentUserInfo
        if (player != null && !player.isMoneyPlayer) {
            val message = Messenger.MessageBuilder()
            message.setTitle(title)
            message.setMessage(context.getString(R.string.join_table_not_money))
            message.addOption(context.getString(R.string.buy_tickets), DialogInterface.OnClickListener { _, _ ->
                ActivityNavigator(BaseActivity.getCurrentActivity() as AppCompatActivity).startPurchaseTicketsActivity()
            })
            Messenger.getInstance().postMessage(message.create())
            return false
        }
        val balance = if (player != null) player.getAccountBalance() else null
        if (balance!! < table.getOpt().cost / 2) {
            showInsufficientTicketsDialog(title)
            return false
        }


        return true
    }

    /**
     * Validates a join or watch request and only then sends it; true means the request went out,
     * not that the server accepted it. The checks run in order: table exists, mode rules, then
     * terms acceptance for paid tables. The callback runs right after sending.
     */
    fun joinTable(
        context: Context,
        tableId: Int,
        mode: JoinMode,
        eulaAccepted: Boolean,
        callback: (() -> Unit)?
    ): Boolean {
        val table = tables[tableId]

        android.util.Log.d("DataProvide", "DataProvide.joinTable; start; myTable= $myTable" + (if (myTable != null) " ; myTableNum=${myTable?.tableNumber}" else ""))
        Log.d("DataProvide.joinTable; start; myTable= $myTable" + (if (myTable != null) " ; myTableNum=${myTable?.tableNumber}" else ""))

        // Error titles use tableId + 1 as the table number shown to the user.
        if (table == null) {
            val title = String.format(
                context.getString(R.string.join_table_error_1s_2s),
                context.getString(if (mode === JoinMode.PLAY) R.string.join_l else R.string.watch_l),
                Integer.toString(tableId + 1)
            )
            MessageBox.show(context, title, R.string.join_table_not_found)
            return false
        }

        when (mode) {
            JoinMode.PLAY -> {
                val title = String.format(
                    context.getString(R.string.join_table_error_1s_2s),
                    context.getString(R.string.join_l),
                    table.tableNumber
                )
                // Playing is refused when every seat is taken or the table is invite-only. Paid
                // tables also need enough funds, and the dialogs for that come from
                // haveSufficientFunds.
                if (table.isAllPlaying()) {
                    MessageBox.show(context, title, R.string.join_table_too_full)
                    return false
                }
                if (table.getOpt().inviteOnly) {
                    MessageBox.show(context, title, R.string.join_table_invite_only)
                    return false
                }
                if (table.getOpt().cost > 0 && !haveSufficientFunds(context, table)) {
                    return false
                }
            }

            JoinMode.WATCH -> {
                val title = String.format(
                    context.getString(R.string.join_table_error_1s_2s),
                    context.getString(R.string.watch_l),
                    table.tableNumber
                )
                // Paid tables and tables that forbid watchers cannot be watched.
                if (table.getOpt().cost > 0) {
                    MessageBox.show(context, title, R.string.join_table_no_watch_ticket)
                    return false
                }
                if (table.getOpt().noWatchers) {
                    MessageBox.show(context, title, R.string.join_table_no_watch_allowed)
                    return false
                }
            }

            else -> {
            }
        }

        // For paid tables the terms screen opens with this tableId and the join stops here. The
        // caller repeats the join with eulaAccepted true. The context must be an
        // AppCompatActivity.
        if (table.getOpt().cost > 0 && !eulaAccepted) {
            ActivityNavigator(context as AppCompatActivity).startTermsActivity(tableId)
            return false
        }
        android.util.Log.d("DataProvide", "DataProvide.joinTable; sendJoinTable; myTable= $myTable" + (if (myTable != null) " ; myTableNum=${myTable?.tableNumber}" else ""))
        Log.d("DataProvide.joinTable; sendJoinTable; myTable= $myTable" + (if (myTable != null) " ; myTableNum=${myTable?.tableNumber}" else ""))
        tcpClientActionProvider.sendJoinTable(tableId, mode)
        callback?.invoke()

        return true
    }

    /**
     * Sends LEAVE for myTable, posts the leave message, then runs removeTable. The notification is
     * hidden even when there is no table. The main hall is started through DataProviderListener
     * only on request.
     */
    fun leaveTable(context: Context, needStartMainHallActivity: Boolean) {

        Log.d("DataProvide.leaveTable; start; myTable=$myTable")
        hideServiceNotification()

        if (myTable == null) return

        tcpClientActionProvider.sendJoinTable(myTable!!.tid, JoinMode.LEAVE)
        Log.d("DataProvide.leaveTable; sendLeave; myTable= " + myTable?.tableNumber)
        stopNotification(context)

        removeTable()
        if (needStartMainHallActivity) DataProviderListener.instance.startMainHallActivityWhenLeaveTable()
    }

    /**
     * Reads myTable's number for the lobby message, so callers run it before removeTable clears
     * myTable.
     */
    private fun stopNotification(context: Context) {
        val intent = Intent(context, NotificationService::class.java)
        context.stopService(intent)

        val msgLeaveTable = String.format(
            "%s <%s>.",
            context.getString(R.string.TABLE_YOU_LEFT),
            myTable?.getTableNumber()
        )
        showMessage(msgLeaveTable, IN_ALL, 0)
    }

    fun getPlayer(pid: Int): Player? {
        return this.players[pid]
    }

    fun addCountryListener(listener: CountryListener) {
        if (!countryListeners.contains(listener)) countryListeners.add(listener)
    }

    fun removeCountryListener(l: CountryListener?) {
        countryListeners.remove(l)
    }

    fun addLagListener(listener: LagListener) {
        if (!lagListeners.contains(listener)) lagListeners.add(listener)
    }

    fun removeLagListener(l: LagListener?) {
        lagListeners.remove(l)
    }

    /**
     * The string-move overload skips the myTable and player checks. An unknown pid reaches the
     * game state as a null player.
     */
    fun gotMove(tid: Int, move: String?, pid: Int) {
        val table = tables[tid]
        if (table != null) {
            table.getGameState()?.onMoveRecieved(players[pid], move)
        }
    }

    /**
     * -1 marks this provider as the lobby chat source, not a table chat.
     */
    override fun getChatTableId(): Int {
        return -1
    }


    /**
     * textResId is the string shown for the last activity; 0 for UNKNOWN is not a valid resource
     * id.
     */
    enum class PlayerListActivity(val textResId: Int) {
        UNKNOWN(0),
        PLAYER_JOINED(R.string.main_hall_player_in),
        PLAYER_LEFT(R.string.main_hall_player_out)
    }

    interface OnCurrentPlayerStatChangeListener {
        fun onCurrentPlayerStatChange()
    }

    /**
     * value is the signed type byte from the chat packet.
     */
    enum class MessageType(var value: Int) {
        ALL(-2),
        TABLE(-3),
        INDIV(-4),
        COMMAND(-5),
        YOU(-6),
        GOD(-7),
        INFO(-8);

        companion object {

            /**
             * Linear scan comparing each value with the byte widened to Int; for example byte -3
             * gives TABLE, and unmatched bytes give null.
             */
            fun fromByte(type: Byte): MessageType? {
                val count = MessageType.values().size

                for (i in 0 until count) if (MessageType.values().get(i).value == type.toInt()) return MessageType.values().get(
                    i
                )

                return null
            }
        }
    }

    /**
     * Pairs a translatable string resource with a regex for one fixed English server message.
     * matches() requires the whole text to match, and localize() fills the captured groups into
     * the resource's format arguments.
     */
    internal enum class LocalizableMessage(stringId: Int, regexText: String) {
        PRESSED_START(
            R.string.chat_message_pressed_start,
            "^Pressed 'Start'$"
        ),
        PRESSED_CONTINUE(
            R.string.chat_message_pressed_continue,
            "^Pressed 'Continue'$"
        ),
        I_RESIGN(
            R.string.chat_message_i_resign,
            "^I resign!$"
        ),
        PLEASE_MOVE(
            R.string.chat_message_please_move,
            "^Please move!$"
        ),
        I_RECONNECTED(
            R.string.chat_message_i_reconnected,
            "^Reconnection completed. (\\d+) reconnections left. Time remaining for reconnections (\\d+) min.(\\d+) sec.$"
        ),
        I_RECONNECTED_LAST(
            R.string.chat_message_i_reconnected_disallowed,
            "^Reconnection completed. Next reconnection disallowed. Reason: (.+)$"
        ),
        GREETINGS(
            R.string.chat_message_greetings,
            "^Hi ([^,]+), welcome to SyvaVex (\\w+)!$"
        ),
        RANDOM_DEALER(
            R.string.chat_message_random_dealer,
            "^Random selection of the dealer$"
        ),
        LADDER_GAME_STARTED(
            R.string.chat_message_ladder_game_started,
            "^Ladder game started$"
        ),
        LADDER_POSITION(
            R.string.chat_message_ladder_position,
            "^Your current Ladder ranking:(.+)$"
        ),
        LADDER_WINNER(
            R.string.chat_message_ladder_game_winner,
            "^(.+) won in ladder game$"
        ),
        OPPONENTS_USE_THE_SAME_COMPUTER(
            R.string.chat_message_opponents_use_the_same_computer,
            "^Opponents use the same computer. Game changed to non-rated.$"
        ),
        SCORE(
            R.string.chat_message_score,
            "^Score:\\s*(\\d+)\\s*-\\s*(\\d+)\\s*$"
        );

        private val stringId: Int
        private val regex: Pattern

        init {
            this.stringId = stringId
            regex = Pattern.compile(regexText)
        }

        /**
         * Resolved on each access, so it follows the current resources.
         */
        private val string: String
            get() = BaseApplication.instance.getString(stringId)

        fun matches(text: String): Boolean {
            return regex.matcher(text).matches()
        }

        /**
         * Called only after matches() succeeded, so find() on a fresh matcher locates the same
         * match and group() is valid. Messages without groups return the resource text as is.
         * Example: "Score: 3 - 1" gives groups "3" and "1" for the score resource.
         */
        fun localize(text: String): String {
            val matcher = regex.matcher(text)
            matcher.find()
            var localizedText = string
            when (this) {
                // The greeting keeps the captured name, but its second argument is the app_name
                // resource, not the captured word.
                GREETINGS -> localizedText =
                        String.format(localizedText, matcher.group(1), BaseApplication.instance.getString(R.string.app_name))

                I_RECONNECTED -> localizedText =
                        String.format(localizedText, matcher.group(1), matcher.group(2), matcher.group(3))

                I_RECONNECTED_LAST, LADDER_POSITION, LADDER_WINNER -> localizedText =
                        String.format(localizedText, matcher.group(1))

                SCORE -> localizedText = String.format(localizedText, matcher.group(1), matcher.group(2))

                else -> {
                }
            }
            return localizedText
        }
    }

    internal enum class AliveMode(var value: Byte) {
        NORMAL(1),
        SLEEP(2),
        WAKEUP(3),
        BOT(4);

        companion object {
            /**
             * Compares the byte directly; values outside 1..4 give null and are ignored by
             * gotAliveMode.
             */
            fun fromByte(b: Byte): AliveMode? {
                val count = AliveMode.values().size

                for (i in 0 until count) if (AliveMode.values().get(i).value == b) return AliveMode.values().get(i)

                return null
            }
        }
    }

    enum class WinAction(val value: Int) {
        WIN(6),
        LOST(14),
        DRAW_OK(10),
        LEAVE(20);

        companion object {
            /**
             * Linear lookup by value; unmatched values give null.
             */
            fun fromValue(value: Int): WinAction? {
                val count = WinAction.values().size

                for (i in 0 until count) if (WinAction.values().get(i).value == value) return WinAction.values().get(i)

                return null
            }
        }
    }

    enum class WinReason(val value: Int) {
        CHECK_TIME(13),
        CHECK_TIME_DR(26),
        LEAVE(20),
        STALEMATE(4),
        RESIGN(1);

        companion object {
            /**
             * Linear lookup by value; unmatched values give null.
             */
            fun fromValue(value: Int): WinReason? {
                val count = WinReason.values().size

                for (i in 0 until count) if (WinReason.values().get(i).value == value) return WinReason.values().get(i)

                return null
            }
        }
    }

    /**
     * Values leave gaps, for example 5, 6, 19, 20, 23 and 24. fromValue returns null for those,
     * and gotCommand logs and drops them.
     */
    enum class GameCommand(val value: Int) {

        MUTE(0),
        UNMUTE(1),
        IGNORE(2),
        UNIGNORE(3),
        HELP(4),
        POSTPONE(7),
        R_ENABLE(8),
        R_STOP(9),
        R_WAIT(10),
        PM_REQ(11),
        PM_WAIT(12),
        PM_URGE(13),
        AVATAR(14),
        COLORED(15),
        UNCOLORED(16),
        PM_INFO(17),
        ALERT(18),
        RECONNECTION_TIME(21),
        PING_TIME(22),
        START_BUTTON_VISIBLE(25);

        companion object {
            fun fromValue(value: Int): GameCommand? {
                val count = GameCommand.values().size

                for (i in 0 until count) if (GameCommand.values().get(i).value == value) return GameCommand.values().get(i)

                return null
            }
        }

    }

    /**
     * gotStringCommand acts only on SCORE; OS is only logged.
     */
    enum class GameStringCommand(val value: Int) {
        OS(1),
        SCORE(2);

        companion object {
            fun fromValue(value: Int): GameStringCommand? {
                val count = GameStringCommand.values().size

                for (i in 0 until count) if (GameStringCommand.values().get(i).value == value) return GameStringCommand.values().get(i)

                return null
            }
        }
    }

    /**
     * OK (0) is also the fallback gotMoney uses for unknown type values.
     */
    enum class MoneyMessageType(val value: Int) {
        WIN(6),
        START(9),
        ABORT(15),
        OK(0);

        companion object {
            fun fromValue(value: Int): MoneyMessageType? {
                val count = MoneyMessageType.values().size

                for (i in 0 until count) if (MoneyMessageType.values().get(i).value == value) return MoneyMessageType.values().get(i)

                return null
            }
        }
    }

    enum class PlayerFilter {
        REAL_PLAYER
    }

    /**
     * Fired from goFingerPlayer after a player's country fields change.
     */
    interface CountryListener {
        fun countryChange()
    }

    /**
     * Fired from gotLagMode after a player's lag time is stored.
     */
    interface LagListener {
        fun lagChange()
    }

    companion object {

        /**
         * Routing targets for showMessage. Any value other than these three is treated as a table
         * id.
         */
        const val IN_ALL: Int = -4
        const val IN_BOTH = -3
        const val IN_TBL = -2

        /**
         * Integer.decode accepts "0x", "#" or decimal forms, and OR-ing 0xff000000 forces full
         * alpha. Example: "#FF0000" decodes to 0x00FF0000 and becomes opaque red 0xFFFF0000.
         */
        private fun parseColor(color: String): Int {
            return Integer.decode(color) or 0xff000000.toInt()
        }
    }

}
