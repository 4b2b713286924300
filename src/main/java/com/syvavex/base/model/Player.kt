/*
 * Holds one player's id, name, rating, status bits, mute and ignore filter, table link and avatar
 * bitmaps, and derives roles, a betting limit, price options and a status text from them. Status
 * bits are masked with Flag values each time a role or limit is read, and the limit then caps
 * which ticket prices getAvailablePriceOptions offers. Seat and play state come from scanning the
 * linked table's seats for a player with the same pid. Ticket balance changes go to registered
 * listeners, while account and ladder info are mirrored into StateFlows for collectors.
 */
package com.syvavex.base.model

import android.content.Context
import android.graphics.Bitmap

import com.syvavex.base.BaseApplication
import com.syvavex.base.Mode
import com.syvavex.base.R
import com.syvavex.base.data.model.account.AccountInfo
import com.syvavex.base.domain.helpers.AvatarHelper
import com.syvavex.base.ladder.model.LadderPlayerInfo

import java.io.Serializable
import java.util.LinkedList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/*
 * This class contains information about player.
 */

class Player @JvmOverloads constructor(
    pid: Int,
    name: String?,
    rating: Int,
    status: Int,
    join: Boolean,
    away: Boolean,
    avatar: Int,
    gender: Byte = 0
) : Serializable {
    /**
     * One slot per AvatarSize, indexed by its value; a non-null slot makes isHaveAvatar true for
     * that size.
     */
    val avatarBitmaps: Array<Bitmap?>

    private val avatarHelper: AvatarHelper = AvatarHelper(this)

    var lag: Long = 0
    var pid: Int
        private set

    var rating: Int
        private set
    private val rawName: String?

    var advLevel = 0

    /**
     * Stays null until the first addOnAccountChangedListener call, so every reader uses a
     * null-safe call.
     */
    private var listeners: MutableList<OnAccountChangedListener>? = null
    var avatarListeners: MutableList<OnAvatarChangedListener>? = null
        private set
    private var avatarChanged: Long = 0
    val gender: Byte

    private var away: Boolean
    private var bot: Boolean = false

    // Mute / ignore bits, see Filter
    private var filter: Int = 0
    /**
     * Bit set of Flag values, replaced as a whole by setStatistics; every role and limit property
     * rereads it on each access.
     */
    private var status: Int
    private var join: Boolean
    var avatar: Int
    var countryCode: String? = null
    var country: String? = null
    var table: BaseTable? = null

    /**
     * Every assignment, even one repeating the current value, stores the value first and then
     * calls each account listener in the order they were added.
     */
    var ticketBalance: Float = 0f
        set(account) {
            field = account
            listeners?.let {
                for (listener in it) {
                    listener.onAccountChanged(account)
                }
            }
        }

    /**
     * Each set is also pushed into accountInfoObservable so collectors receive the new value.
     */
    var accountInfo: AccountInfo? = null
        set(value) {
            field = value
            accountInfoObservable.value = value
        }

    private var stat: Stat? = null

    val statistics: Stat?
        get() = stat

    /**
     * Each set is also pushed into ladderPlayerInfoObservable.
     */
    var ladderPlayerInfo: LadderPlayerInfo? = null
        set(value) {
            field = value
            ladderPlayerInfoObservable.value = value
        }

    /**
     * True only when both the bot and phantom bits are set; a player with only the BOT bit gives
     * false.
     */
    val isPhantomBot: Boolean
        get() = (this.status and Flag.BOT.value) > 0 && (this.status and Flag.PHANTOM.value) > 0

    val isAdmin: Boolean
        get() = this.status and Flag.ADM.value != 0

    /**
     * Bits of the status word; several may be set at once, and each is tested by masking status
     * with its value.
     */
    enum class Flag(val value: Int) {
        MUTE(0x00000001),
        ADM(0x00000002),
        TESTER(0x00000004),

        BADGUY(0x00000008),

        TD(0x00000010),

        RESERVED2(0x00000020),
        VIP(0x00000040),
        MONEY(0x00000080),


        PROMO(0x00000400),


        LIMIT(8192),

        LIMIT10(0x00004000),
        LIMIT25(0x00008000),
        LIMIT50(0x0000C000),      //LIMIT50 = LIMIT25 | LIMIT10
        CHEATER(65536),
        KID(524288),


        CLUB(8192),

        BOT(134217728),
        ANDRDEBUG(67108864),      // allows sending logs from Android
        PHANTOM(268435456)
    }

    private enum class Filter(val value: Int) {
        NONE(0x00),
        MUTE(0x01),
        IGNORE(0x02);
    }

    /**
     * Blocks the calling thread until the helper has produced the bitmap on the Default
     * dispatcher, then returns it, which may be null.
     */
    fun getAvatar(size: AvatarSize): Bitmap? {
        var bitmap: Bitmap? = null
        runBlocking {
            bitmap = withContext(Dispatchers.Default) {
                avatarHelper.getAvatar(size)
            }
        }
        return bitmap
    }

    fun isHaveAvatar(size: AvatarSize): Boolean =
        (this.avatar in 1..31)
                || this.isBotPlayer
                || (avatarBitmaps[size.value] != null)

    fun setAvatar(size: AvatarSize, avatarBitmap: Bitmap) =
        avatarHelper.setAvatar(size, avatarBitmap)

    fun setStandartAvatar(avatarId: Int) =
        avatarHelper.setStandartAvatar(avatarId)
    val name: String
        get() = rawName ?: "USER_LOGIN"

    val moneyUsername: String
        // Name to be displayed in player list. Prepend $ for money players in FULL mode.
        get() = if (this.status and Flag.MONEY.value > 0 && Mode.currentMode === Mode.FULL)
            "$" + name
        else
            name

    val isBotPlayer: Boolean
        get() = this.status and Flag.BOT.value != 0

    fun canSendLogs(): Boolean =
        this.status and Flag.ADM.value != 0 || this.status and Flag.ANDRDEBUG.value != 0

    val limit: Limit
        get() = if (this.status and Flag.LIMIT50.value == Flag.LIMIT50.value)
            Limit.LIMIT_50
        else if (this.status and Flag.LIMIT10.value == Flag.LIMIT10.value)
            Limit.LIMIT_10
        else if (this.status and Flag.LIMIT25.value == Flag.LIMIT25.value)
            Limit.LIMIT_25
        else
            Limit.LIMIT_NONE

    /**
     * Builds prices in ascending order; each option's number is twice the ticket count (1 for half
     * a ticket, 6 for three), and only the tournament list starts with a zero entry. From 5
     * tickets up, a price is kept only while it does not exceed limit.value: with LIMIT_25 the
     * list stops at 25 tickets (value 50), while LIMIT_NONE keeps every step up to 200.
     */
    fun getAvailablePriceOptions(isTournament: Boolean): List<PriceOption> {
        val context = BaseApplication.instance
        val limit = this.limit
        val items = ArrayList<PriceOption>()
        if (isTournament)
            items.add(PriceOption(0, "0 " + context.getString(R.string.tickets)))
        items.add(PriceOption(1, "1/2 " + context.getString(R.string.tickets)))
        items.add(PriceOption(2, "1 " + context.getString(R.string.ticket)))
        items.add(PriceOption(4, "2 " + context.getString(R.string.tickets)))
        items.add(PriceOption(6, "3 " + context.getString(R.string.tickets)))

        // Steps of 5 from 5 to 95, then steps of 10 from 100 to 140; the end bounds are exclusive
        // inside addOptions, so 100 and 150 are not listed twice.
        addOptions(items, 5, 100, 5, 2, context)
        addOptions(items, 100, 150, 10, 2, context)

        // Final band 150, 175 and 200 with an inclusive top, built inline with the same doubling.
        val range = IntProgression.fromClosedRange(150, 200, 25)
        val lowerLimit = range.first
        val upperLimit = range.last
        val step = range.step

        for (p in lowerLimit..upperLimit step step) {
            if (p <= limit.value) {
                items.add(
                    PriceOption(
                        p * 2,
                        "" + p.toString() + " " + context.getString(R.string.tickets)
                    )
                )
            }
        }
        return items

    }

    /**
     * Adds prices from startIndex up to but not including endIndex in step1 increments, storing p
     * * step2 as the option number; it rereads limit from status rather than taking the caller's
     * copy.
     */
    private fun addOptions(
        items: ArrayList<PriceOption>,
        startIndex: Int,
        endIndex: Int,
        step1: Int,
        step2: Int,
        context: Context
    ) {
        val ranges = IntProgression.fromClosedRange(startIndex, endIndex - 1, step1)
        val lowerLimit = ranges.first
        val upperLimit = ranges.last
        val step = ranges.step

        for (p in lowerLimit..upperLimit step step) {
            if (p <= limit.value) {
                items.add(
                    PriceOption(
                        p * step2,
                        ("" + p.toString() + " " + context.getString(R.string.tickets))
                    )
                )
            }
        }

    }

    fun setBot(bot: Boolean) {
        this.bot = bot
    }

    fun setAway(away: Boolean) {
        this.away = away
    }

    enum class AvatarSize(val value: Int) {
        SMALL(0),
        MEDIUM(1),
        BIG(2);

        companion object {
            /**
             * Returns the size with a matching value, or null for any value outside 0..2.
             */
            fun fromInt(value: Int): AvatarSize? {
                for (item in values())
                    if (item.value === value)
                        return item
                return null
            }
        }
    }

    interface OnAvatarChangedListener {
        fun onNewAvatarDownloaded()
    }

    /**
     * value is the highest ticket price getAvailablePriceOptions lists under this limit.
     */
    enum class Limit(val value: Int) {
        LIMIT_10(10),
        LIMIT_25(25),
        LIMIT_50(50),
        LIMIT_NONE(200)
    }

    interface OnAccountChangedListener {
        fun onAccountChanged(newValue: Float)
    }

    /**
     * Determines whether the given table is the table this player is at

     * @param table - table to check
     * *
     * @return true - the player is at this table
     */
    fun isMyTable(table: BaseTable?): Boolean =
        table != null && this.table != null && this.table?.tid == table.tid

    /**
     * Returns players's seat position

     * @param table - player table
     * *
     * @return seat position, or -1 if the player isn't seated at the table
     */
    fun getSeat(table: BaseTable?): Int {
        if (table == null)
            return -1

        var seat = -1
        // Seats 0..11 are scanned in order, empty seats are skipped, and the first seat whose
        // player has this pid is returned.
        for (i in 0..11) {
            val player = table.getPlayer(i)
            if (player != null && player.pid == this.pid) {
                seat = i
                break
            }
        }

        return seat
    }

    /**
     * Determines is the player is actively playing

     * @param table - player table
     * *
     * @return true - player playing now
     */
    fun isPlaying(table: BaseTable?): Boolean =
        table != null && this.getSeat(table) in 0..table.gamePlayers - 1

    /**
     * Determines is the player is NOT actively playing

     * @return true - player is not in game
     */
    fun isNotPlayer(): Boolean =
        this.table == null || !this.isPlaying(this.table) || this.table?.gameState?.isGameInProgress() == false


    val isIdle: Boolean
        get() = this.table == null

    var isMuted: Boolean
        get() = this.filter and Filter.MUTE.value != 0
        set(mute) {
            // Sets or clears only the mute bit; the ignore bit keeps its state, and isIgnored
            // works the same way on its own bit.
            this.filter = if (mute)
                this.filter or Filter.MUTE.value
            else
                this.filter and Filter.MUTE.value.inv()
        }

    var isIgnored: Boolean
        get() = this.filter and Filter.IGNORE.value != 0
        set(ignore) {
            this.filter = if (ignore)
                this.filter or Filter.IGNORE.value
            else
                this.filter and Filter.IGNORE.value.inv()
        }

    /**
     * False in ONLY_FREE mode even when the money bit is set.
     */
    val isMoneyPlayer: Boolean
        get() = Mode.currentMode !== Mode.ONLY_FREE && this.status and Flag.MONEY.value != 0

    val isVip: Boolean
        get() = this.status and Flag.VIP.value != 0

    val isTD: Boolean
        get() = this.status and Flag.TD.value != 0

    val isTester: Boolean
        get() = this.status and Flag.TESTER.value != 0

    /**
     * Status and rating are overwritten from the statistics, so flags, limit and price options
     * follow the latest statistics.
     */
    fun setStatistics(statistics: Stat) {
        this.stat = statistics
        status = statistics.status
        rating = statistics.rating
    }

    /**
     * Checks run in order: away wins over everything, then no table means idle. A seat at or past
     * gamePlayers means watching; otherwise the player is playing when the table reports all
     * playing, else waiting.
     */
    fun getStatus(): String {
        val context = BaseApplication.instance

        if (this.away) {
            return context.getString(R.string.player_status_away)
        }

        if (this.table == null)
            return context.getString(R.string.player_status_idle)

        val mySeat = this.getSeat(this.table)
        val numPlayers = this.table?.gamePlayers ?: 0

        if (mySeat >= numPlayers) {
            return context.getString(R.string.player_status_watching)
        } else if (this.table?.isAllPlaying ?: false) {
            return context.getString(R.string.player_status_playing)
        }

        return context.getString(R.string.player_status_waiting)
    }

    init {
        this.join = join
        this.pid = pid
        this.rating = rating
        this.away = away
        this.status = status
        this.rawName = name
        this.avatar = avatar
        this.bot = false
        this.gender = gender

        // Empty ignore list.
        this.filter = 0
        // Three slots, one per AvatarSize, all null until setAvatar fills them.
        avatarBitmaps = arrayOfNulls<Bitmap>(AvatarSize.values().size)
    }

    override fun toString(): String {
        return this.name
    }

    /**
     * The list is created lazily and a listener already in it is not added again, so each listener
     * is called once per balance change.
     */
    fun addOnAccountChangedListener(listener: OnAccountChangedListener) {
        if (this.listeners == null)
            this.listeners = LinkedList<OnAccountChangedListener>()

        if ((this.listeners?.contains(listener) ?: false) == false) {
            this.listeners?.add(listener)
        }
    }

    fun removeOnAccountChangedListener(listener: OnAccountChangedListener?) {
        this.listeners?.remove(listener)
    }

    /**
     * Same lazy creation and duplicate check as the account listeners.
     */
    fun addOnAvatarChangedListener(listener: OnAvatarChangedListener) {
        if (this.avatarListeners == null)
            this.avatarListeners = LinkedList<OnAvatarChangedListener>()

        if ((this.avatarListeners?.contains(listener) ?: false) == false) {
            this.avatarListeners?.add(listener)
        }
    }

    fun removeOnAvatarChangedListener(listener: OnAvatarChangedListener?) {
        this.avatarListeners?.remove(listener)
    }

    /**
     * Initialised after the other properties, so each flow starts with the value held at
     * construction, null here, and then follows the setters above.
     */
    val accountInfoObservable =
        MutableStateFlow<AccountInfo?>(accountInfo)
    val ladderPlayerInfoObservable =
        MutableStateFlow<LadderPlayerInfo?>(ladderPlayerInfo)

    companion object {

        // Matches on pid only; false whenever either side is null, including both.
        fun equal(player1: Player?, player2: Player?): Boolean {
            return player1 != null && player2 != null && player1.pid == player2.pid
        }
    }
}
