/*
 * Shows one of two main-hall tabs, a table list or a player list, chosen from the "fragment"
 * argument, together with a mini chat and a message box. While the fragment is resumed, two
 * runnables on one handler repost themselves every second. The first reloads tables and players
 * from the data provider when its version counters change; the second redraws the online count and
 * the last join or leave line. Loaded lists are filtered, sorted with the last chosen comparator
 * and direction, and handed to recycler adapters. Header taps change the comparator and flip the
 * direction, and onPause removes every pending callback.
 */
package com.syvavex.base.mainhall

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.BaseApplication
import com.syvavex.base.Mode
import com.syvavex.base.R
import com.syvavex.base.chat.MiniChatView
import com.syvavex.base.chat.SendMessageView
import com.syvavex.base.domain.managers.GuestPlayerManager
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.misc.DataProvider
import com.syvavex.base.model.BaseTable
import com.syvavex.base.model.Player
import com.syvavex.base.ui.dialogs.TableJoinDialogHelper
import com.syvavex.base.ui.navigators.ActivityNavigator
import com.syvavex.base.utils.ComparatorFields
import com.zenberel.utils.ReverseComparator
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import kotlin.math.abs

class MainHallFragment : Fragment() {

    /**
     * Which tab this instance renders. It is overwritten in onCreate from the arguments and picks
     * both the layout and the recycler setup.
     */
    var fragment = MHFragmentClassification.TABLES

    /**
     * One handler is shared by the two refresh loops and the current-user retry, so onPause can
     * cancel all three by reference.
     */
    private val handler = Handler()

    private var tableJoinDialogHelper: TableJoinDialogHelper? = null
    private var activityNavigator: ActivityNavigator? = null

    /**
     * Captured once when the fragment is constructed. If the TCP client is null, dataProvider is
     * null too, and every refresh step falls back to its null handling instead of loading data.
     */
    private val client = BaseApplication.getInstance().connectManager.tcpClient
    private val dataProvider = client?.dataProvider
    /**
     * Starts at -1, so the first tick differs from the provider's version and loads tables;
     * playersVersion starts the same way.
     */
    private var tableVersion = -1
    private var tablesMode: Mode? = null // the mode the tables list was filtered in
    private var playersVersion = -1
    /**
     * Stops onResume from posting the loops a second time while they are already scheduled;
     * onPause clears it.
     */
    private var isAlreadyShowingTables: Boolean = false

    /**
     * sortAndUpdateTableList stores the column chosen last here, so periodic reloads keep the
     * user's order; it starts as ticket order.
     */
    private var defaultComparatorTable: Comparator<BaseTable> = ComparatorFields().comparatorTicket
    private var defaultComparatorPlayer: Comparator<Player> = ComparatorFields().comparatorPlayerName
    /**
     * Direction flags, applied by wrapping the comparator in ReverseComparator. Every header tap
     * flips the flag, even when the column changes, so tapping ticket and then points gives
     * reversed ticket order, then normal points order.
     */
    private var reverseTable = false
    private var reversePlayer = false

    private var tablesList: MutableList<BaseTable> = ArrayList()
    private var playersList: MutableList<Player> = ArrayList()

    /**
     * The players adapter calls this with the chosen recipient; null means everyone and shows "to:
     * everyone". The player list is then redrawn so its rows can reflect the new selection.
     */
    private val setReceiverPlayerListener: (Player?) -> Unit = { player: Player? ->

        requireView().findViewById<SendMessageView>(R.id.sendMessageView).selectedPlayer = player
        requireView().findViewById<TextView>(R.id.receiverPlayer)?.let { it.text = "to: ${player?.name ?: "everyone"}" }
        requireView().findViewById<RecyclerView>(R.id.playersRecycler)?.adapter?.notifyDataSetChanged()
    }

    private val refreshTablesList = object : Runnable {
        override fun run() {
            // With a null provider this version is null and never equals tableVersion, so tables
            // reload on every tick and tableVersion becomes 0.
            val tablesListVersion = dataProvider?.tablesListVersion
            // Same version and mode: keep reloading only while the current player is not known yet
            if (tableVersion == tablesListVersion && tablesMode == Mode.getCurrentMode()) {
                if (dataProvider?.currentPlayer == null) {
                    replaceTables()
                    tableVersion = tablesListVersion ?: 0
                }
            }else{
                replaceTables()
                tableVersion = tablesListVersion ?: 0
            }

            val playersListVersion = dataProvider?.playersListVersion
            // Players reload when the provider's version moves or is unknown. For example, stored
            // 4 and provider 5 reloads and stores 5, while stored 5 and provider 5 skips.
            if (playersVersion != playersListVersion || playersListVersion == null) {
                replacePlayers()
                playersVersion = playersListVersion ?: 0
            }

            // Reschedules itself one second later; the loop ends only when onPause removes it.
            handler.postDelayed(this, 1000)
        }
    }

    private val refreshStatusLine = object : Runnable {
        override fun run() {

            // Counts the REAL_PLAYER list held here, not the provider's unfiltered list.
            requireView().findViewById<TextView>(R.id.countPlayers)?.let { it.text = getString(R.string.online, playersList.size) }

            val playerActivity = dataProvider?.lastActivity
            if (playerActivity == null || playerActivity == DataProvider.PlayerListActivity.UNKNOWN) {
                requireView().findViewById<TextView>(R.id.inOut)?.let { it.text = "" }
            } else {
                // A null playerActivity (no dataProvider) is handled above, so the resource id
                // here always comes from a known activity.
                requireView().findViewById<TextView>(R.id.inOut)?.let { it.text = getString(playerActivity.textResId) + "${dataProvider?.lastActivityPlayer?.name}" }
            }

            // Only a leave event selects the "out" drawable; joins, UNKNOWN and a null provider
            // all show the "in" drawable.
            if (playerActivity == DataProvider.PlayerListActivity.PLAYER_LEFT) {
                requireView().findViewById<ImageView>(R.id.lightImageView).background = resources.getDrawable(R.drawable.blinking_line_out)
            } else {
                requireView().findViewById<ImageView>(R.id.lightImageView).background = resources.getDrawable(R.drawable.blinking_line_in)
            }
            // Runs on its own one-second cycle, separate from refreshTablesList.
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * Rebuilds playersList in place. If the provider returns null, the list stays empty and the
     * adapter is not notified.
     */
    private fun replacePlayers() {
        playersList.clear()
        dataProvider?.getPlayersList(DataProvider.PlayerFilter.REAL_PLAYER)?.let {
            playersList.addAll(it)
            sortAndUpdatePlayersList(defaultComparatorPlayer)
        }
    }

    /**
     * Rebuilds tablesList in place. It records the mode used for the version check, keeps only
     * tables with players, drops paid tables in ONLY_FREE mode, then updates the skeleton and
     * re-sorts.
     */
    private fun replaceTables() {
        tablesMode = Mode.getCurrentMode()
        tablesList.clear()
        // A null provider or a null table list returns here with tablesList already cleared, which
        // skips the skeleton check and the sort and notify. Null tables and tables without players
        // are dropped.
        val list = dataProvider?.getTables()?.filter { it?.hasPlayers() == true } ?: return
        tablesList.addAll(list)


        if (Mode.getCurrentMode() == Mode.ONLY_FREE) {
            // A missing opt or cost counts as 0, so such tables stay in the free list; a cost of 5
            // would remove the table.
            tablesList.removeAll { (it?.opt?.cost ?: 0) > 0 }
        }
        // Runs on every table reload, so the skeleton follows whether the current player is known.
        checkCurrentUser()
        sortAndUpdateTableList(defaultComparatorTable)
    }

    /**
     * Hides the skeleton once the current player is known; otherwise shows it and checks again
     * in 2 seconds (one pending retry at a time, removed in onPause).
     */
    private val checkCurrentUserRetry = Runnable { checkCurrentUser() }

    private fun checkCurrentUser() {
        if (dataProvider?.currentPlayer != null) {
            (activity as MainHallActivity?)?.hideSkeleton()
        } else {
            (activity as MainHallActivity?)?.showSkeleton()
            // Removing before posting keeps at most one retry queued, even though reloads can call
            // this every second.
            handler.removeCallbacks(checkCurrentUserRetry)
            handler.postDelayed(checkCurrentUserRetry, 2000)
        }
    }

    /**
     * The unreversed comparator is stored as the default, so only the flag decides the direction.
     * Exceptions from sorting or from requireView after the view is gone are caught and ignored.
     */
    private fun sortAndUpdateTableList(comparator: Comparator<BaseTable>) {
        try {
            defaultComparatorTable = comparator
            val finalComparator = if (reverseTable) ReverseComparator(comparator) else comparator
            Collections.sort(tablesList, finalComparator)
            requireView().findViewById<RecyclerView>(R.id.tablesRecycler)?.adapter?.notifyDataSetChanged()
        } catch (e: Exception){

        }
    }

    /**
     * Same pattern as the table sort, using reversePlayer and defaultComparatorPlayer.
     */
    private fun sortAndUpdatePlayersList(comparator: Comparator<Player>) {
        try {
            defaultComparatorPlayer = comparator
            val finalComparator = if (reversePlayer) ReverseComparator(comparator) else comparator
            Collections.sort(playersList, finalComparator)
            requireView().findViewById<RecyclerView>(R.id.playersRecycler)?.adapter?.notifyDataSetChanged()
        } catch (e: Exception){

        }
    }

    override fun onResume() {
        super.onResume()
        if(!isAlreadyShowingTables) {
            // Posted without delay, so the first load happens as soon as the fragment resumes.
            handler.post(refreshTablesList)
            handler.post(refreshStatusLine)
        }

        isAlreadyShowingTables = true
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(refreshTablesList)
        handler.removeCallbacks(refreshStatusLine)
        handler.removeCallbacks(checkCurrentUserRetry)
        // Lets the next onResume restart both loops.
        isAlreadyShowingTables = false
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The "fragment" argument is an ordinal of MHFragmentClassification. Missing arguments or
        // a missing key give 0, the first value, and a value outside the enum's range throws.
        fragment = MHFragmentClassification.values()[arguments?.getInt("fragment") ?: 0]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Both layouts must contain miniChat and sendMessageView, because onViewCreated uses them
        // without null checks.
        return when (fragment) {
            MHFragmentClassification.TABLES -> {
                inflater.inflate(R.layout.main_hall_fragment_tables, container, false)
            }
            MHFragmentClassification.PLAYERS -> {
                inflater.inflate(R.layout.main_hall_fragment_players, container, false)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Guest players get no chat sender initialised.
        if (!HTTPClient.getInstance().isGuestPlayer) {
            requireView().findViewById<SendMessageView>(R.id.sendMessageView).initChatSender()
        }

        when (fragment) {
            MHFragmentClassification.TABLES -> {
                requireView().findViewById<MiniChatView>(R.id.miniChat).initMessage(false)
                requireView().findViewById<SendMessageView>(R.id.sendMessageView).hideSmile()
                requireView().findViewById<SendMessageView>(R.id.sendMessageView).changeHint("Message...")

            }
            else -> {
                requireView().findViewById<MiniChatView>(R.id.miniChat).initMessage(true)
            }
        }
        // Both helpers need the host activity, which is cast to MainHallActivity. Without an
        // activity they stay null, and table and player clicks then do nothing.
        if (activity != null) {
            tableJoinDialogHelper = TableJoinDialogHelper(requireActivity())
            activityNavigator = ActivityNavigator(activity as MainHallActivity)
        }

        setRecyclerView()
        setOnClickListener()
    }

    private fun setOnClickListener() {

        // A touch counts as a tap only if the finger moves under 10 pixels on each axis and lifts
        // within 500 ms. Down at (100, 200) and up at (106, 203) after 300 ms triggers the guest
        // check, while a 12-pixel drag does not. Returning false leaves the event to the chat
        // view's own handling.
        requireView().findViewById<MiniChatView>(R.id.miniChat).setOnTouchListener(object : View.OnTouchListener {
            var startTime: Long = 0
            var startX = 0f
            var startY = 0f
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    startX = event.x
                    startY = event.y
                    startTime = System.currentTimeMillis()
                } else if (event.action == MotionEvent.ACTION_UP) {
                    if (abs(event.x - startX) < 10f && abs(event.y - startY) < 10f && System.currentTimeMillis() - startTime < 500) {
                        GuestPlayerManager(activity as MainHallActivity).launchCheckGuestAndBlockAction(-1,"CHAT")
                    }
                }
                return false
            }
        })

        // Headers missing from this tab's layout are null, so only the headers present get
        // listeners.
        requireView().findViewById<TextView>(R.id.tableFieldHeader)?.setOnClickListener{
            reverseTable = !reverseTable
            sortAndUpdateTableList(ComparatorFields().comparatorTableId)
        }

        requireView().findViewById<TextView>(R.id.playerFieldHeader)?.setOnClickListener{
            reverseTable = !reverseTable
            sortAndUpdateTableList(ComparatorFields().comparatorNameWhitePlayer)
        }
        requireView().findViewById<TextView>(R.id.playerFieldHeader2)?.setOnClickListener{
            reverseTable = !reverseTable
            sortAndUpdateTableList(ComparatorFields().comparatorNameBlackPlayer)
        }

        requireView().findViewById<TextView>(R.id.pointsFieldHeader)?.setOnClickListener{
            reverseTable = !reverseTable
            sortAndUpdateTableList(ComparatorFields().comparatorPoint)
        }

        requireView().findViewById<TextView>(R.id.ticketFieldHeader)?.setOnClickListener{
            reverseTable = !reverseTable
            sortAndUpdateTableList(ComparatorFields().comparatorTicket)
        }

        // Player headers flip only reversePlayer and leave the table direction alone.
        requireView().findViewById<TextView>(R.id.statusFieldHeader)?.setOnClickListener{
            reversePlayer = !reversePlayer
            sortAndUpdatePlayersList(ComparatorFields().comparatorStatus)
        }

        requireView().findViewById<TextView>(R.id.ratingFieldHeader)?.setOnClickListener{
            reversePlayer = !reversePlayer
            sortAndUpdatePlayersList(ComparatorFields().comparatorRating)
        }

        requireView().findViewById<TextView>(R.id.playerNameFiledHeader)?.setOnClickListener{
            reversePlayer = !reversePlayer
            sortAndUpdatePlayersList(ComparatorFields().comparatorPlayerName)
        }

    }

    private fun setRecyclerView() {
        when (fragment) {
            MHFragmentClassification.TABLES -> {
                requireView().findViewById<RecyclerView>(R.id.tablesRecycler)?.layoutManager = LinearLayoutManager(activity)
                // One specific application id gets the extended tables adapter; every other build
                // uses the standard one, with the same click handling.
                if (BaseApplication.getInstance().applicationId == "com.gameclubusa.redmahjonggc"){
                    requireView().findViewById<RecyclerView>(R.id.tablesRecycler)?.adapter = MainHallTablesRecyclerAdapterExtended(
                        tablesList,
                        { table ->
                            tableJoinDialogHelper?.hideDialog()
                            // Closes any open join dialog before opening one for the tapped table.
                            tableJoinDialogHelper?.showTableJoinDialog(table)
                        })
                }else {
                    // The list handed over is the same tablesList object that replaceTables
                    // clears, refills and sorts in place before notifying this adapter.
                    requireView().findViewById<RecyclerView>(R.id.tablesRecycler)?.adapter = MainHallTablesRecyclerAdapter(
                        tablesList,
                        { table ->
                            tableJoinDialogHelper?.hideDialog()
                            tableJoinDialogHelper?.showTableJoinDialog(table)
                        })
                }
            }
            MHFragmentClassification.PLAYERS -> {
                requireView().findViewById<RecyclerView>(R.id.playersRecycler)?.layoutManager = LinearLayoutManager(activity)
                // Besides the list, the adapter gets the message view and the receiver listener,
                // plus a callback that opens the player's info screen through activityNavigator.
                requireView().findViewById<RecyclerView>(R.id.playersRecycler)?.adapter = MainHallPlayersRecyclerAdapter(
                    playersList,
                    requireView().findViewById<SendMessageView>(R.id.sendMessageView),
                    setReceiverPlayerListener,
                    { player ->
                        activityNavigator?.startChatPlayerInfoActivity(player)
                    })
            }
        }
    }
}
