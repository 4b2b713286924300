/*
 * Shows a player's ladder profile: name, country flag and avatar, plus a 30-span grid of
 * statistics and recent games. Started with a uid extra, it loads that player's data, then asks
 * whether a challenge can be created and wires the challenge button to that answer. Started
 * without one, it loads through the no-argument call and hides the button. init builds the fixed
 * 20-entry item list and the grid before any request, so fillUSerData can write values into known
 * positions and append one five-cell row per recent game after them.
 */
package com.syvavex.base.ladder.presentation.activities.playerInfo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.BaseActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.data.model.challenge.ChallengeCanCreate
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.LadderPlayerInfoInteractor
import com.syvavex.base.data.network.interactors.PlayerInfoInteractor
import com.syvavex.base.ladder.model.LadderPlayerInfo
import com.syvavex.base.ladder.presentation.activities.challengeCreate.LadderChallengeCreateActivity
import com.syvavex.base.ladder.presentation.activities.ladderPoints.LadderPointsActivity
import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.LadderPlayerInfoAdapter
import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.model.Header
import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.model.Item
import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.model.LastResultItem
import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.model.StatisticsItem
import com.syvavex.base.manageaccount.CountriesManager
import com.zenberel.utils.ButtonPlus
import com.zenberel.utils.MessageBox
import com.squareup.picasso.Picasso

class LadderPlayerInfoActivity : BaseActivity() {

    /**
     * One API instance from the NetworkClient singleton backs both interactors.
     */
    private val api = NetworkClient.getInstance().api
    private val ladderPlayerInfoInteractor = LadderPlayerInfoInteractor(api)
    val playerInfoInteractor = PlayerInfoInteractor(api)
    /**
     * Both fields start null, so the challenge button does nothing until canPlayerCreateChallenge
     * supplies a result.
     */
    var canChallengeCanCreate = ChallengeCanCreate(null,null)
    /**
     * Null until getRecyclerDataList runs; its first 20 entries form the fixed layout that
     * setRecycler's span rules and the positions in fillUSerData rely on.
     */
    private var recyclerDataList: MutableList<Item>? = null
    private val adapter = LadderPlayerInfoAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ladder_player_info)
        findViewById<ButtonPlus>(R.id.backButton).setOnClickListener{
            onBackPressed()
        }

        // The click handler below reads canChallengeCanCreate when tapped, so it sees whatever the
        // later challenge check stored.
        init()
        if (intent.hasExtra(UID_ARG_PARAM)) {
            findViewById<ButtonPlus>(R.id.challengeButton).setOnClickListener {
                // Any non-null canchallenge opens the create screen; otherwise a non-null message
                // is shown, and with both still null the tap is ignored.
                if(canChallengeCanCreate.canchallenge != null) {
                    LadderChallengeCreateActivity.newInstance(
                        this,
                        intent.getLongExtra(UID_ARG_PARAM, -1)
                    )
                }else if(canChallengeCanCreate.message != null){
                    MessageBox.show("Error",canChallengeCanCreate.message)
                }
            }
        }else{
            // Without a uid no challenge check is made, so the button is hidden; INVISIBLE keeps
            // its space in the layout.
            findViewById<ButtonPlus>(R.id.challengeButton).visibility = View.INVISIBLE
        }
    }

    private fun init() {
        // The list must exist before setRecycler, which dereferences it with !!.
        getRecyclerDataList()
        setRecycler()
        if (intent.hasExtra(UID_ARG_PARAM)) {
            ladderPlayerInfoInteractor.getLadderPlayerInfo(intent.getLongExtra(UID_ARG_PARAM, -1).toString()) { ladderPlayerInfo, throwable ->
                if (throwable != null) {
                    // No return follows, so after requesting the main hall the callback still
                    // checks ladderPlayerInfo below.
                    navigator.startMainHallActivity(true)
                }

                if (ladderPlayerInfo != null) {
                    fillUSerData(ladderPlayerInfo)
                    // The challenge check runs only after player info arrives non-null; a null
                    // canCreate leaves canChallengeCanCreate unchanged.
                    playerInfoInteractor.canPlayerCreateChallenge(intent.getLongExtra(UID_ARG_PARAM, -1)) { canCreate, throwable ->
                        if(canCreate != null){
                            canChallengeCanCreate = canCreate
                        }
                    }
                }
            }
        } else {
            // Without a uid the interactor is called with no id, and no challenge check follows.
            ladderPlayerInfoInteractor.getLadderPlayerInfo { ladderPlayerInfo, throwable ->
                if (throwable != null) {
                    navigator.startMainHallActivity(true)
                }

                if (ladderPlayerInfo != null) {
                    fillUSerData(ladderPlayerInfo)
                }
            }
        }
    }

    private fun setRecycler() {
        findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        // 30 spans let a row split into 3, 2 or 5 equal cells: 30/10, 30/15 and 30/6.
        val layoutManager = GridLayoutManager(this, 30)

        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Positions follow getRecyclerDataList. Positions 0-8 are nine stats in rows of
                // three. Positions 9-10 and 12-13 are two per row. Positions 11 and 14 are
                // full-width headers. From 15 on, the column titles and every game row are five
                // per row. Reordering the list needs matching changes here.
                return when (position) {
                    in 0..8 -> {
                        10
                    }

                    in 9..10 -> {
                        15
                    }

                    11 -> {
                        30
                    }

                    in 12..13 -> {
                        15
                    }

                    14 -> {
                        30
                    }

                    else -> {
                        6
                    }
                }
            }
        }

        findViewById<RecyclerView>(R.id.recycler).layoutManager = layoutManager
        // Non-null here because init calls getRecyclerDataList first.
        adapter.items = recyclerDataList!!
    }

    private fun getRecyclerDataList() {
        // Values start null and are filled by fillUSerData through fixed indices; only ladder
        // points is clickable, and entries 15-19 are the column titles of the last-games table.
        recyclerDataList = mutableListOf(
            StatisticsItem("rank", null),
            StatisticsItem("ladder points", null, true) {
                // Passes the uid extra, or -1 when the activity has none, and the clicked item's
                // value, falling back to a fixed string while it is null.
                LadderPointsActivity.newInstance(
                    this,
                    intent.getLongExtra(UID_ARG_PARAM, -1),
                    it.value ?: "08 ",
                )
            },
            StatisticsItem("games", null),
            StatisticsItem("games won", null),
            StatisticsItem("win %", null),
            StatisticsItem("streak", null),
            StatisticsItem("best streak", null),
            StatisticsItem("best rank", null),
            StatisticsItem("idle days", null),
            StatisticsItem("week won/lost", null),
            StatisticsItem("month won/lost", null),
            Header("ladder tourneys"),
            StatisticsItem("tourneys/won", null),
            StatisticsItem("tourneys games/won", null),
            Header("last games"),

            LastResultItem("date", null, true),
            LastResultItem("opponent", null, true),
            LastResultItem("result", null, true),
            LastResultItem("my rank", null, true),
            LastResultItem("their rank", null, true),
        )
    }

    fun fillUSerData(playerInfo: LadderPlayerInfo) {

        // With no list yet, init rebuilds it and refetches instead of filling, and this playerInfo
        // is not used.
        if (recyclerDataList == null) {
            init()
        }else {

            // A null ladderPlayer selects the not-on-ladder view, where only region, flag,
            // nickname and avatar are set.
            if (playerInfo.ladderPlayer != null) {
                findViewById<RecyclerView>(R.id.recycler).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.notLadderPlayer).visibility = View.GONE
                findViewById<TextView>(R.id.region).text = playerInfo.country
                val flag: Int = CountriesManager.getCountryFlag(playerInfo.ccode)
                // getCountryFlag returns -1 when there is no flag, and the region drawable is then
                // left unchanged.
                if (flag != -1) {
                    findViewById<TextView>(R.id.region).setCompoundDrawablesWithIntrinsicBounds(
                        resources.getDrawable(flag),
                        null,
                        null,
                        null
                    )
                }

                findViewById<TextView>(R.id.nickname).text = playerInfo.name
                if (playerInfo.userID != null) {
                    // The userID is appended to the avatar base URL; without a userID no image is
                    // requested.
                    Picasso.get()
                        .load(BaseApplication.url("https://avatars.example/cgi-bin/get_avatar.plx?size=6&uid=") + playerInfo.userID)
                        .into(findViewById<ImageView>(R.id.userAVatar))
                }
                // Indices match getRecyclerDataList. Index 11 is skipped because it holds a
                // Header, where applyPlayerStat's StatisticsItem cast would fail.
                applyPlayerStat(0, playerInfo.rank.toString())
                applyPlayerStat(1, playerInfo.lPoints.toString())
                applyPlayerStat(2, playerInfo.nGames.toString())
                applyPlayerStat(3, playerInfo.nWon.toString())
                applyPlayerStat(4, playerInfo.winPercent.toString())
                applyPlayerStat(5, playerInfo.streak.toString())
                applyPlayerStat(6, playerInfo.bestStreak.toString())
                applyPlayerStat(7, playerInfo.bestRank.toString())
                applyPlayerStat(8, playerInfo.idle.toString())
                // Null counts show as 0, so weekWon 3 with weekLost null gives "3 / 0".
                applyPlayerStat(9, "${playerInfo.weekWon ?: 0} / ${playerInfo.weekLost ?: 0}")
                applyPlayerStat(10, "${playerInfo.monthWon ?: 0} / ${playerInfo.monthLost ?: 0}")
                applyPlayerStat(12, "${playerInfo.nTourneys ?: 0} / ${playerInfo.nTourneysWon ?: 0}")
                applyPlayerStat(13, "${playerInfo.nTrnGames ?: 0} / ${playerInfo.nTrnGamesWon ?: 0}")

                // Each game appends five cells in column order, then its opponent cell is replaced
                // by one carrying oppID.
                for ((index, it) in playerInfo.weekgames.withIndex()) {
                    applyLastResultItem(it.reportTime, null)
                    applyLastResultItem(it.opponent, null)
                    applyLastResultItem(it.myResult, null)
                    applyLastResultItem(it.myRank, null)
                    applyLastResultItem(it.theirRank.toString(), null)
                    // With 20 fixed entries ahead, game index 2 has its opponent cell at 20 + 1 +
                    // 2*5 = 31; this holds only when no game rows were appended earlier.
                    val position = 20/*firstGameRow*/ + 1/*opponentColumn*/ + index * 5/*columnsPerRow*/
                    applyLastResultItem(it.opponent, it.oppID, position)
                    adapter.notifyItemChanged(position)
                }

                // Hands the edited list to the adapter once all values and rows are in place.
                adapter.items = recyclerDataList!!

            } else {
                // The grid is hidden and the not-on-ladder panel shown, and the header fields are
                // filled as in the ladder branch.
                findViewById<RecyclerView>(R.id.recycler).visibility = View.GONE
                findViewById<LinearLayout>(R.id.notLadderPlayer).visibility = View.VISIBLE
                findViewById<TextView>(R.id.region).text = playerInfo.country
                val flag: Int = CountriesManager.getCountryFlag(playerInfo.ccode)
                if (flag != -1) {
                    findViewById<TextView>(R.id.region).setCompoundDrawablesWithIntrinsicBounds(
                        resources.getDrawable(flag),
                        null,
                        null,
                        null
                    )
                }

                findViewById<TextView>(R.id.nickname).text = playerInfo.name
                if (playerInfo.userID != null) {
                    Picasso.get()
                        .load(BaseApplication.url("https://avatars.example/cgi-bin/get_avatar.plx?size=6&uid=") + playerInfo.userID)
                        .into(findViewById<ImageView>(R.id.userAVatar))
                }
            }
        }
    }

    /**
     * Overwrites the value of an existing entry; the position must hold a StatisticsItem or the
     * cast throws ClassCastException.
     */
    private fun applyPlayerStat(position: Int, value: String) {
        (recyclerDataList!![position] as StatisticsItem).value = value
    }

    /**
     * With no position the cell is appended at the end; with one it replaces the entry there, so
     * the position must already exist.
     */
    private fun applyLastResultItem(value: String?, oppId: String?, position: Int? = null) {
        if (position == null) {
            recyclerDataList!!.add(LastResultItem(value, oppId))
        } else {
            recyclerDataList!![position] = LastResultItem(value, oppId)
        }
    }

    /**
     * Reports that this screen requires an authorized user.
     */
    override fun isAuthorizationRequires(): Boolean {
        return true
    }

    companion object {
        /**
         * Extra key for the player id; whether it is present decides which path onCreate and init
         * take.
         */
        private const val UID_ARG_PARAM = "uid"

        /**
         * Starts without a uid, so the challenge button is hidden and info loads through the
         * no-argument call.
         */
        fun newInstance(context: Context) {
            context.startActivity(Intent(context, LadderPlayerInfoActivity::class.java))
        }

        /**
         * Starts for the given uid, which enables the challenge check and button.
         */
        fun newInstance(context: Context, uid: Long) {
            val intent = Intent(context, LadderPlayerInfoActivity::class.java).apply {
                putExtra(UID_ARG_PARAM, uid)
            }
            context.startActivity(intent)
        }
    }
}
