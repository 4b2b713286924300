/*
 * Runs the main lobby screen: a header with the player's name, avatar, rating and ticket balance,
 * a right-hand navigation drawer, a tables/players list hosted by a navigation fragment, and an
 * area that holds a tournament banner, a buy-tickets banner and an ad banner. onCreate builds the
 * views and listeners once. onResume or onAfterConnect then calls showTables, which starts the
 * Handler timers, the player and invitation flow collectors and the stat listener; onPause tears
 * all of them down again through removeCallback. Account and tournament requests answer in
 * callbacks that update shared fields such as nextTournament and the tournament rule strings,
 * which the banner logic and table creation then read.
 */
package com.syvavex.base.mainhall

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.content.res.ResourcesCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentContainerView
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.ethanhua.skeleton.Skeleton
import com.ethanhua.skeleton.ViewSkeletonScreen
import com.syvavex.base.BaseActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.Game
import com.syvavex.base.Mode
import com.syvavex.base.R
import com.syvavex.base.ads.AdManager
import com.syvavex.base.authorization.activities.ChangeLoginActivity
import com.syvavex.base.data.model.tournament.TournamentRequest
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.AccountInteractor
import com.syvavex.base.data.network.interactors.TournamentsInteractor
import com.syvavex.base.domain.helpers.SendMessageHelper
import com.syvavex.base.domain.managers.GuestPlayerManager
import com.syvavex.base.domain.managers.RateManager
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.invites.InviteBlinkHelper
import com.syvavex.base.misc.DataProvider
import com.syvavex.base.model.Player
import com.syvavex.base.model.TableOptions
import com.syvavex.base.model.Tournament
import com.syvavex.base.model.TournamentType
import com.syvavex.base.purchaseTickets.TicketPurchase
import com.syvavex.base.tournament.TournamentCell
import com.syvavex.base.ui.dialogs.DialogHelper
import com.syvavex.base.ui.dialogs.TableJoinDialogHelper
import com.syvavex.base.utils.Sharing
import com.google.android.material.navigation.NavigationView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.amplitude.api.Amplitude
import com.amplitude.api.Identify
import com.ijsbrandslob.appirater.Appirater
import com.zenberel.utils.MessageBox
import com.zenberel.utils.SafeProgressDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * Reports that an authorised session is required, and uses the connectManager, navigator, logEvent
 * and login-switch members it inherits from BaseActivity throughout.
 */
class MainHallActivity : BaseActivity() {

    private var isEmailConfirmed = true
    /**
     * Created on the thread that constructs the activity, so every Runnable posted here runs on
     * the main thread and can touch views directly.
     */
    private val handler = Handler()

    /**
     * client, dataProvider and currentPlayer are read once, when the activity object is
     * constructed, and are never reassigned. A player object delivered later reaches
     * onCurrentPlayerChange only through its parameter, not through currentPlayer.
     */
    private val client = connectManager.tcpClient
    internal val dataProvider = client?.dataProvider
    private val currentPlayer = dataProvider?.currentPlayer
    private val rateManager = RateManager.getInstance()

    val guestPlayerManager = GuestPlayerManager(this)

    /**
     * Used only for the one-off account request in crashlyticsSetup, while observableScope holds
     * the long-running flow collectors. Both run on the main dispatcher and are cancelled in
     * onDestroy.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private val api = NetworkClient.getInstance().api
    internal val accountInteractor = AccountInteractor(api)
    private val tournamentsInteractor = TournamentsInteractor(api)

    private val observableScope = CoroutineScope(Dispatchers.Main)
    /**
     * Kept so that removeCallback can cancel the collectors on pause and a later showTables can
     * start fresh ones.
     */
    private var playerObservableJob: Job? = null
    private var inviteObservableJob: Job? = null

    /**
     * True from the end of showTables' setup until removeCallback runs. onResume and
     * onAfterConnect check it so the timers, collectors and listener are not started twice.
     */
    var isAlreadyShowingTables: Boolean = false
    /**
     * Tournament rules filled by loadTournamentParameter and forwarded by createTable to the
     * table-creation screen. All three are reset to null when no tournament is active.
     */
    private var ruleGameType: String? = null
    private var rulePoints: String? = null
    private var ruleTime: String? = null

    /**
     * Set in showTables; checkPossibilityToStartGame measures its 15-second window from this
     * timestamp.
     */
    private var timeOfOpening: Long = 0
    private var tableJoinDialogHelper: TableJoinDialogHelper? = null
    /**
     * Registered in addObservable and removed in removeCallback. Each stat change re-runs the
     * guest check, which may send the user to login.
     */
    private val currentPlayerChangeStatListener =
        object : DataProvider.OnCurrentPlayerStatChangeListener {
            override fun onCurrentPlayerStatChange() {
                guestPlayerManager.checkGuestPlayer { switchToLogin() }
            }
        }

    private var actionBarDrawer: ActionBarDrawerToggle? = null
    /**
     * Which list the hosted fragment shows; setView passes its ordinal under the key "fragment" on
     * every navigation.
     */
    private var currentFragment = MHFragmentClassification.TABLES
    internal val inviteBlinkHelper = InviteBlinkHelper()

    //for nav_controller
    private var navController: NavController? = null

    //bannerTournament
    private var nextTournament: Tournament? = null
    /**
     * Assigned in initControls. Its tournament property is what showAppropriateBanner checks,
     * while nextTournament is the value the timers maintain and the click handler opens.
     */
    private var tournamentBanner: TournamentCell? = null

    private var skeletonScreen: ViewSkeletonScreen? = null

    /**
     * The ad service is initialised before the layout is inflated. initControls runs before
     * setOnClickListener because it assigns tournamentBanner; if the order were reversed, that
     * banner's click listener would be skipped while the field is still null. Mode.onChange is
     * hooked last, once everything modeChange touches exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AdManager.getAdMobService().init(this)
        setContentView(R.layout.main_hall_layout)

        initControls()
        setOnClickListener()
        setAnotherListener()
        crashlyticsSetup()
        Mode.onChange = modeChange
    }

    /** A mode that arrives after the hall was built rebuilds the drawer and the banners (the lists follow it by themselves). */
    private val modeChange = Runnable {
        createMenuDrawer()
        showAppropriateBanner()
    }

    override fun isAuthorizationRequires(): Boolean {
        return true
    }

    /**
     * Sets up the drawer first, then navigates the host fragment and covers it with the skeleton
     * placeholder until hideSkeleton is called. Both banners start hidden, and only
     * showAppropriateBanner makes one visible; the ad container is also hidden before setAdBanner
     * fills it.
     */
    private fun initControls() {
        setNavigationView()
        getNavController()
        showSkeleton()
        tournamentBanner = findViewById<View>(R.id.tournamentBanner) as TournamentCell
        findViewById<ImageButton>(R.id.imageButton)
            ?.setBackground(resources.getDrawable(R.drawable.ic_invite_light))
        findViewById<TextView>(R.id.ticketsTitle).setTextColor(resources.getColor(R.color.white))
        findViewById<TextView>(R.id.ratingTitle).setTextColor(resources.getColor(R.color.white))
        setImageUserAvatar(currentPlayer)
        findViewById<SyvaVexBanner>(R.id.syvaVexBanner)?.visibility = View.GONE
        findViewById<LinearLayout>(R.id.ads_banner).visibility = View.GONE
        setAdBanner()
        tournamentBanner?.visibility = View.GONE
        tournamentBanner?.setSingleLine(true)
    }

    /**
     * The toggle is built with 0 for both accessibility string resources and then synced so its
     * icon matches the drawer's current state. Clearing itemIconTintList keeps each menu icon in
     * its own colours instead of the theme tint.
     */
    private fun setNavigationView() {
        actionBarDrawer = ActionBarDrawerToggle(this, findViewById<DrawerLayout>(R.id.drawerLayout), 0, 0)

        findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(actionBarDrawer!!)
        actionBarDrawer?.syncState()

        findViewById<NavigationView>(R.id.navigationView).itemIconTintList = null

        createMenuDrawer()
        setMenuClickListener()
    }

    /**
     * Items are matched by their order value, which addMenuItem sets from the MENU_ constants, not
     * by item id. Every branch ends by closing the drawer on the right edge and returning true so
     * the selection counts as handled.
     */
    private fun setMenuClickListener() {
        findViewById<NavigationView>(R.id.navigationView).setNavigationItemSelectedListener {
            when (it.order) {
                MENU_TABLE -> {
                    createTable()
                }
                MENU_PREFERENCES -> {
                    navigator.startPreferencesActivity()
                }
                MENU_TICKET -> {
                    buyTickets()
                    logEvent("buy_tickets_click")
                    logEvent("buy_tickets_menu")
                }
                MENU_TOURNAMENT -> {
                    // Outside a tournament the list screen opens: filtered to the CRIBBAGE_REGULAR
                    // type when the game id is 4, unfiltered otherwise. Inside one, the current
                    // tournament's details open instead.
                    if (dataProvider?.tournament == null) {
                        when (Game.getInstance().gameId) {
                            4 -> {
                                navigator.startTournamentsListActivity(TournamentType.CRIBBAGE_REGULAR)
                            }
                            else -> {
                                navigator.startTournamentsListActivity(null)
                            }
                        }
                    } else
                        navigator.startTournamentDetailsActivity(dataProvider.tournament)
                }
                MENU_ACCOUNT -> {
                    // Only VIP accounts reach account management, and that click is logged;
                    // everyone else is sent to VIP signup.
                    if (HTTPClient.getInstance().isVIP) {
                        logEvent("click_button_manage_account")
                        navigator.startManageAccountActivity()
                    } else {
                        navigator.startVipSignupActivity()
                    }
                }
                MENU_INVITE_FRIENDS -> {
                    Sharing.inviteFacebookFriends()
                }
                MENU_REFERRAL -> {
                    navigator.startReferralActivity()
                }
                MENU_CONTACT_US -> {
                    navigator.startContactUsActivity()
                }

                MENU_HELP -> navigator.startHelpActivity()

                MENU_LADDER -> {
                    navigator.startLadderHallActivity()
                }

                MENU_FORUM -> navigator.startTopicListActivity()
                MENU_EXIT -> onBackPressed()
                MENU_COUNT_GAME ->
                    showTostClickMenu()
            }

            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.RIGHT)
            return@setNavigationItemSelectedListener true
        }

    }

    private fun showTostClickMenu() {
        val countOfGame = currentPlayer?.statistics?.nGames
        Toast.makeText(this, "You play $countOfGame game", Toast.LENGTH_SHORT).show()
    }

    /**
     * Lets the drawer toggle consume the item first; anything it does not handle goes to the
     * default processing.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (actionBarDrawer?.onOptionsItemSelected(item) == true) {
            true
        } else
            super.onOptionsItemSelected(item)
    }

    /**
     * Writes the ticket balance and the rating into the header, with a star in front of the
     * rating.
     */
    private fun updateRatingAndBalance(player: Player) {
        findViewById<TextView>(R.id.ticketsTextView)?.text =
            player.ticketBalance.toString()
        findViewById<TextView>(R.id.ratingTextView)?.text = "★ " + player.rating.toString()
    }

    /**
     * Falls back to the outline person drawable when there is no player or getAvatar returns null,
     * so the image is replaced in both cases.
     */
    private fun setImageUserAvatar(player: Player?) {
        val avatar = player?.getAvatar(Player.AvatarSize.BIG)
        if (avatar != null) {
            findViewById<ImageView>(R.id.playerAvatar)
                ?.setImageDrawable(BitmapDrawable(resources, avatar))
        } else {
            findViewById<ImageView>(R.id.playerAvatar)
                ?.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.ic_baseline_person_outline_24,
                        null
                    )
                )
        }
    }

    /**
     * Requires the layout's nav_host_fragment to be a NavHostFragment, since the cast throws
     * otherwise. Navigates at once so the hall fragment shows the current list.
     */
    private fun getNavController() {
        val navHost =
            supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        navController = navHost.navController
        setView()
    }

    /**
     * Each call pushes the hall fragment again with the chosen list. For example, checking the
     * players button sends PLAYERS.ordinal under "fragment".
     */
    private fun setView() {
        val bundle = Bundle().apply {
            putInt("fragment", currentFragment.ordinal)
        }
        navController?.navigate(R.id.mainHallFragment, bundle)
    }

    /**
     * Called for every value the player flow emits. A name beginning with "*" opens
     * ChangeLoginActivity and returns before the header is touched; the result comes back to
     * onActivityResult as RC_CHANGE_LOGIN. Otherwise the name, avatar, rating and balance are
     * refreshed, then the banners and the rating prompt are re-evaluated. A null player clears the
     * name and shows the default avatar but leaves rating and balance as they were.
     */
    internal fun onCurrentPlayerChange(currentPlayer: Player?) {
        if (currentPlayer != null) {
            if (currentPlayer.name?.startsWith("*") == true) {
                val intent = Intent(this, ChangeLoginActivity::class.java)
                intent.putExtra("EXTRA_LOGIN", currentPlayer.name)
                startActivityForResult(intent, RC_CHANGE_LOGIN)
                return
            }
        }
        findViewById<TextView>(R.id.playerName)?.text = currentPlayer?.name
        setImageUserAvatar(currentPlayer)
        if (currentPlayer != null) {
            updateRatingAndBalance(currentPlayer)
        }
        showAppropriateBanner()
        showRate()
    }

    /**
     * Clears the drawer and rebuilds it from scratch, so it can run again when the mode changes.
     * Ticket and tournament entries appear only in FULL mode, contact us only for game id 9, and
     * the game-count entry only in debug builds.
     */
    private fun createMenuDrawer() {
        findViewById<NavigationView>(R.id.navigationView).menu.clear()
        addMenuItem(MENU_TABLE, R.string.menu_create_table, R.drawable.menu_create_table)
        addMenuItem(
            MENU_PREFERENCES,
            R.string.menu_preferences,
            R.drawable.ic_menu_preferences
        )
            if (Mode.getCurrentMode() == Mode.FULL) {
                addMenuItem(MENU_TICKET, R.string.menu_buy_tickets, R.drawable.menu_buy_tickets)
                addMenuItem(MENU_TOURNAMENT, R.string.tournaments, R.drawable.tournament_icon)
            }
            addMenuItem(
                MENU_ACCOUNT,
                R.string.menu_manage_account,
                R.drawable.menu_manage_account
            )

        if (Game.getInstance().gameId == 9)
            addMenuItem(MENU_CONTACT_US, R.string.menu_contact_us, R.drawable.combined_shape)
        addMenuItem(MENU_REFERRAL, R.string.referral, R.drawable.menu_share)
        addMenuItem(MENU_LADDER, R.string.MB_LADDER, R.drawable.ladder_icon)
        addMenuItem(MENU_FORUM, R.string.MB_FORUM, R.drawable.forum_icon)

        if (BaseApplication.getInstance().isDebugBuild) {
            addMenuItem(MENU_COUNT_GAME, R.string.menu_count_game, R.drawable.menu_manage_account)
        }

        addMenuItem(MENU_HELP, R.string.help, R.drawable.menu_help)
        addMenuItem(MENU_EXIT, R.string.exit, R.drawable.menu_exit_app)
    }

    /**
     * menu.add takes the item id second and the order third, and the order is what
     * setMenuClickListener switches on. Because a menu sorts its items by order, the entries
     * appear in MENU_ constant order whatever the call sequence.
     */
    private fun addMenuItem(menuHelp: Int, menuHelpText: Int, menuId: Int) {
        val menu = findViewById<NavigationView>(R.id.navigationView).menu
        menu.add(Menu.NONE, menu.size() - 1, menuHelp, menuHelpText)
        menu.getItem(menu.size() - 1).setIcon(menuId)
    }

    /**
     * Changing the radio selection rebuilds the hall fragment: the tables button selects TABLES,
     * and any other checked id selects PLAYERS.
     */
    private fun setAnotherListener() {
        findViewById<RadioGroup>(R.id.radioGroup)?.setOnCheckedChangeListener { _, checkedId ->
            currentFragment = if (checkedId == R.id.tableButton) {
                MHFragmentClassification.TABLES
            } else {
                MHFragmentClassification.PLAYERS
            }

            setView()
        }
    }

    private fun setOnClickListener() {
        findViewById<View>(R.id.inviteButton)?.setOnClickListener {
            navigator.startInvitesActivity()
        }

        findViewById<TextView>(R.id.playerName)?.setOnClickListener {
            openPlayerInfo()
        }

        findViewById<LinearLayout>(R.id.playerAvatarLayout)?.setOnClickListener {
            openPlayerInfo()
        }

        findViewById<LinearLayout>(R.id.ratingLayout)?.setOnClickListener {
            openPlayerInfo()
        }

        // Guests are stopped by launchCheckGuestAndBlockAction before the block runs. Registered
        // users reach the balance screen only with a confirmed e-mail and completed registration;
        // otherwise a dialog asks them to finish registering.
        findViewById<LinearLayout>(R.id.ticketLayout)?.setOnClickListener {
            guestPlayerManager.launchCheckGuestAndBlockAction(0, "TICKET") {
                if (HTTPClient.getInstance().isEmailConfirmed && HTTPClient.getInstance().isRegistrationComplete) {
                    navigator.startBalanceActivity()
                } else {
                    DialogHelper(this).showFullRegistrationRequaredDialog()
                }
            }
        }

        findViewById<TextView>(R.id.adsText).setOnClickListener {
            buyTickets()
        }
        // Opens whatever nextTournament holds at the moment of the click.
        tournamentBanner?.setOnClickListener {
            navigator.startTournamentDetailsActivity(nextTournament)
        }
        findViewById<ImageButton>(R.id.menuButton).setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(Gravity.RIGHT)
        }
    }

    private fun openPlayerInfo() {
        if (HTTPClient.getInstance().isVIP) {
            logEvent("click_icon_manage_account")
            navigator.startPlayerInformationActivity()
        } else {
            navigator.startVipSignupActivity()
        }
    }

    /**
     * An inactive session switches to login but does not return, so the remaining checks still
     * run. When the client is disconnected, the method starts a reconnection and returns early;
     * onAfterConnect then makes the same guarded showTables call. The guest check runs last on
     * every resume that gets that far.
     */
    override fun onResume() {
        super.onResume()
        if (client != null && !client.isSessionActive) {
            switchToLogin()
        }

        if (client != null && !client.isConnected()) {
            FirebaseCrashlytics.getInstance().log("MainHallActivity launchReconnection")
            launchReconnection()
            return
        }
        if (!isAlreadyShowingTables) {
            showTables()
        }

        showRate()

        guestPlayerManager.checkGuestPlayer { switchToLogin() }
    }

    /**
     * Shows the rating prompt only when a player exists and is not seated at a table. The flag is
     * stored per player name (an empty name when the name is null) and cleared right after
     * showing, so the same name is not prompted again until the manager sets the flag back.
     */
    private fun showRate() {
        val table = dataProvider?.myTable
        val player = currentPlayer
        if (player != null) {
            val name: String = player.name ?: ""
            if (rateManager.isNeedShowRate(name) && table == null) {
                rateManager.showRate(this@MainHallActivity)
                rateManager.setIsNeedShowRate(false, name)
            }
        }
    }

    override fun onAfterConnect() {
        super.onAfterConnect()
        if (!isAlreadyShowingTables) {
            showTables()
        }
    }

    /**
     * A player already seated at a table is taken straight to the game screen, and the method
     * returns before any timer or collector starts, leaving isAlreadyShowingTables false.
     * Otherwise it starts, in order: the 15-second check, the observers, the tournament fetch
     * (now, then every three minutes), and the per-second countdown. It then starts the banner
     * animation and picks a banner. Tournament rules are fetched only when a tournament is active.
     */
    private fun showTables() {
        com.zenberel.utils.Log.d(
            "MainHallActivity.onResume. User = " + currentPlayer +
                    if (currentPlayer != null) "; userTable=" + currentPlayer.table else "; no user"
        )

        if (currentPlayer?.table != null) {
            com.zenberel.utils.Log.d(
                javaClass.simpleName,
                "Launching game activity from MainHallActivity, onResume"
            )
            navigator.startGameActivity()
            return
        }

        timeOfOpening = System.currentTimeMillis()
        handler.post(checkPossibilityToStartGame)
        addObservable()

        if (!isEmailConfirmed) {
            DialogHelper(this).showDialogEmailNotConfirmed()
            isEmailConfirmed = true
        }

        handler.post(refreshTournamentBanner)
        handler.postDelayed(refreshTournamentTime, 1000)

        Appirater(this).appEnteredForeground(true)

        findViewById<SyvaVexBanner>(R.id.syvaVexBanner)?.startAnimating()

        showAppropriateBanner()

        if (dataProvider?.tournament != null)
            loadTournamentParameter()

        isAlreadyShowingTables = true
    }

    /**
     * Both collectors run as children of one launch in observableScope. They keep running until
     * removeCallback cancels their jobs or onDestroy cancels the scope. With no dataProvider the
     * collectors end at once and no listener is registered. Invitation list updates go to
     * inviteBlinkHelper together with the badge view it updates.
     */
    private fun addObservable() {
        observableScope.launch {
            playerObservableJob = Job()
            playerObservableJob = launch {
                dataProvider?.playerObservable?.collect {
                    onCurrentPlayerChange(it)
                }
            }

            inviteObservableJob = Job()

            inviteObservableJob = launch {
                dataProvider?.inviteModule?.invitationsObserver?.collect {
                    inviteBlinkHelper.onInvitationsListChanged(
                        it,
                        findViewById<TextView>(R.id.invitationsCountBadge)
                    )
                }
            }
        }
        dataProvider?.addOnCurrentPlayerStatChangeListener(currentPlayerChangeStatListener)
    }

    override fun onPause() {
        super.onPause()
        removeCallback()
    }

    /**
     * Undoes everything showTables started: the Handler runnables, including the buy-tickets tick,
     * both flow jobs, the stat listener and the banner animation. Resetting isAlreadyShowingTables
     * lets the next onResume or onAfterConnect set them up again.
     */
    private fun removeCallback() {
        handler.removeCallbacks(checkPossibilityToStartGame)
        playerObservableJob?.cancel()
        playerObservableJob = null
        inviteObservableJob?.cancel()
        inviteObservableJob = null
        dataProvider?.removeOnCurrentPlayerStatChangeListener(currentPlayerChangeStatListener)
        handler.removeCallbacks(refreshTournamentBanner)
        handler.removeCallbacks(refreshTournamentTime)
        handler.removeCallbacks(checkBuyTicketsBanner)
        findViewById<SyvaVexBanner>(R.id.syvaVexBanner)?.stopAnimating()
        isAlreadyShowingTables = false
    }

    /**
     * RC_CHANGE_LOGIN is handled whatever the result code: a progress dialog covers a fresh
     * account fetch, then the account is stored on the current player or an error box is shown. A
     * table-creation result with RESULT_OK has its TableOptions sent through SendMessageHelper as
     * a new table, with -1 as the first argument.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RC_CHANGE_LOGIN) {
            val progressDialog = SafeProgressDialog.show(
                this@MainHallActivity, getString(R.string.loading),
                getString(R.string.wait)
            )
            accountInteractor.getAccount { account, error ->
                if (progressDialog.isShowing) {
                    progressDialog.dismiss()
                }

                if (error != null) {
                    MessageBox.show(
                        this@MainHallActivity,
                        R.string.error,
                        R.string.try_again
                    )
                } else if (account != null) {
                    currentPlayer?.accountInfo = account
                }
            }
        } else if (requestCode == MAIN_HALL_INVOKED && resultCode == Activity.RESULT_OK) {
            val tableOptions: TableOptions =
                data?.getSerializableExtra(INTENT_EXTRA_TABLE_OPTIONS) as TableOptions
            if (client != null && tableOptions != null) {
                SendMessageHelper.getInstance(client).sendTable(-1, tableOptions)
            }
        }
    }

    /**
     * Asks the ad service to fill the ads_banner container; that container's visibility is managed
     * elsewhere in this class.
     */
    private fun setAdBanner() {
        val adMobService = AdManager.getAdMobService()
        val bannerLayout: LinearLayout = findViewById(R.id.ads_banner)
        adMobService.getBannerWith(bannerLayout, 1)
    }

    /**
     * Inside a tournament, the rule strings loaded by loadTournamentParameter go out as the
     * RULE_GAMETYPE, RULE_POINTS and RULE_TIME extras; outside one, they are reset to null. The
     * target screen class comes from BaseApplication, and its result returns as MAIN_HALL_INVOKED.
     */
    private fun createTable() {
        val intent =
            Intent(this, BaseApplication.getInstance().createTableActivity)
        if (dataProvider != null) {
            if (dataProvider.tournament == null) {
                ruleGameType = null
                rulePoints = null
                ruleTime = null
            } else if (dataProvider.tournament != null) {
                intent.putExtra("RULE_GAMETYPE", ruleGameType)
                intent.putExtra("RULE_POINTS", rulePoints)
                intent.putExtra("RULE_TIME", ruleTime)
            }
        }
        startActivityForResult(intent, MAIN_HALL_INVOKED)
    }

    /**
     * Back never finishes the activity directly. Outside a tournament it asks to log out; inside
     * one it offers to leave the tournament room or to log out.
     */
    override fun onBackPressed() {
        if (dataProvider?.tournament == null)
            showLogOutDialog()
        else
            showLeaveRoomDialog()
    }

    /**
     * Logging out disconnects the client, clears the HTTP session and user, and opens login. It
     * then broadcasts ACTION_CLEAR_SESSION, which reaches only receivers holding the given
     * permission; a failing broadcast is only logged. finish runs last so this screen leaves the
     * back stack.
     */
    private fun showLogOutDialog() {
        val dialog =
            AlertDialog.Builder(this)
        dialog.setMessage(R.string.logout_message)
        dialog.setPositiveButton(R.string.logout) { dialog, which ->
            client?.disconnect()
            HTTPClient.getInstance().session = null
            HTTPClient.getInstance().user = null
            navigator.startLoginActivity()
            // Force logout in other activities
            try {
                val intent = Intent(ACTION_CLEAR_SESSION)
                BaseApplication.getInstance()
                    .sendBroadcast(intent, "com.lirina.gamesuite.SINGLE_SIGN_ON")
            } catch (e: Exception) {
                com.zenberel.utils.Log.w("Cannot clear single sign-on notification", e)
            }

            finish()
        }
        dialog.setNegativeButton(R.string.cancel, null)
        dialog.create().show()
    }

    /**
     * Positive leaves the tournament room but keeps this screen; neutral logs out and switches to
     * the login screen; negative just closes the dialog.
     */
    private fun showLeaveRoomDialog() {
        val dialog = AlertDialog.Builder(this)
        dialog.setMessage(R.string.tournament_exit_promt)
        dialog.setPositiveButton(R.string.tournament_return) { dialog, which ->
            client?.leaveTournamentRoom()
        }
        dialog.setNeutralButton(R.string.tournament_exit) { dialog, which ->
            client?.logout()
            switchToLoginScreen()
        }
        dialog.setNegativeButton(R.string.cancel, null)
        dialog.create().show()
    }

    /**
     * Queries the tourneys list for the current game id, passing language "0" only for game id 4.
     * Entries with a missing or empty status are skipped, and the rest are kept when their first
     * status character maps to PENDING. The list is sorted by Tournament's own ordering, and only
     * its first entry is considered. On error the field is cleared but the banner is not touched.
     */
    private fun getNextTournamentTask() {
        val currentLanguage: String? =
            if (Game.getInstance().gameId == 4) "0" else null
        val game =
            Game.getInstance().gameId.toString()
        val request = TournamentRequest("tourneys", game, currentLanguage)
        tournamentsInteractor.getTourneys(request) { tournamentResponse, e ->
            if (e != null) {
                if (com.zenberel.utils.Log.LOG_ENABLED) {
                    e.printStackTrace()
                }
                nextTournament = null
            } else {
                val nextTournaments = arrayListOf<Tournament>()
                tournamentResponse?.p?.forEach { tournamentData ->
                    val statusChar = tournamentData.status?.firstOrNull() ?: return@forEach
                    val tournament_status =
                        Tournament.Status.fromServerVal(statusChar)
                    if (tournament_status == Tournament.Status.PENDING) {
                        nextTournaments.add(Tournament(tournamentData))
                    }
                }
                nextTournaments.sort()
                nextTournament = null
                if (nextTournaments.isNotEmpty()) {
                    val entry = nextTournaments[0]
                    val secondsToStart = entry.secondsUntilStart
                    // only tournaments starting within the next 15 minutes get the banner
                    if (secondsToStart in 1 until 900) {
                        nextTournament = entry
                    }
                }
                // The banner always receives the result, null included, so a tournament that is
                // too far off or already started removes it.
                tournamentBanner?.tournament = nextTournament
                showAppropriateBanner()
            }
        }
    }

    /**
     * True outside ONLY_FREE mode until the banner has been visible for 20 seconds in total. That
     * total is never reset in this class, so once it is reached the banner stays off for the life
     * of this activity instance.
     */
    private fun shouldDisplayBuyTicketsBanner(): Boolean {
        return (Mode.getCurrentMode() != Mode.ONLY_FREE
                && buyTicketsBannerVisibleDuration < BUU_TICKETS_BANNER_MAX_VISIBLE_DURATION)
    }

    /**
     * Hides both banners, then chooses again. In FULL mode the tournament banner wins. Without
     * one, a non-money player gets the buy-tickets banner while its 20-second budget lasts; the
     * tick restarts with a zero timestamp, so time spent hidden is not counted. Money players, and
     * any mode other than FULL, get neither banner.
     */
    private fun showAppropriateBanner() {
        tournamentBanner?.visibility = View.GONE
        findViewById<SyvaVexBanner>(R.id.syvaVexBanner)?.visibility = View.GONE
        if (Mode.getCurrentMode() == Mode.FULL) {
            if (tournamentBanner?.tournament != null) {
                tournamentBanner?.visibility = View.VISIBLE
            } else if (currentPlayer != null && !currentPlayer.isMoneyPlayer) {
                if (shouldDisplayBuyTicketsBanner()) {
                    findViewById<SyvaVexBanner>(R.id.syvaVexBanner)?.visibility = View.VISIBLE
                    lastBuyTicektsBannerCheck = 0L
                    handler.post(checkBuyTicketsBanner)
                } else if (findViewById<SyvaVexBanner>(R.id.syvaVexBanner)?.visibility == View.VISIBLE) {
                    findViewById<SyvaVexBanner>(R.id.syvaVexBanner)?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Reposts itself every second until more than 15 seconds have passed since timeOfOpening, then
     * runs once more and stops. It only writes log lines and changes no state.
     */
    private val checkPossibilityToStartGame: Runnable = object : Runnable {
        override fun run() {
            val timelapsed = System.currentTimeMillis() - timeOfOpening
            Log.e("checkPossibility", "unknown state")
            if (timelapsed > TIME_TO_CHECK) {
                Log.e("checkPossibility", "player is known")
                if (currentPlayer?.table != null) {
                    Log.e("checkPossibility", "evrth is bad. very bad")
                }
            } else {
                handler.postDelayed(this, 1000)
            }
        }
    }

    /**
     * Fetches the next tournament now, then again every 3 × 60 × 1000 = 180000 ms, until
     * removeCallback removes it.
     */
    private var refreshTournamentBanner = object : Runnable {
        override fun run() {
            getNextTournamentTask()
            handler.postDelayed(this, 3 * 60 * 1000)
        }
    }

    /**
     * Every second, drops the tournament once secondsUntilStart goes below zero and picks a banner
     * again; a value of exactly 0 is kept for one more tick. While a tournament is held, the
     * banner's countdown text is refreshed.
     */
    private var refreshTournamentTime = object : Runnable {
        override fun run() {
            if (nextTournament != null) {
                if ((nextTournament?.secondsUntilStart ?: 0) < 0) {
                    nextTournament = null
                    tournamentBanner?.tournament = nextTournament
                    showAppropriateBanner()
                }
                tournamentBanner?.refreshTime()
            }
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * Timestamp of the previous buy-tickets tick, with 0 meaning there is none yet;
     * buyTicketsBannerVisibleDuration accumulates visible milliseconds across ticks.
     */
    private var lastBuyTicektsBannerCheck: Long = 0
    private var buyTicketsBannerVisibleDuration: Long = 0

    /**
     * Adds the time since the previous tick only when a previous tick exists, so the first tick
     * adds nothing. Example: with ticks 1000 ms apart, the total reaches 20000 on about the 21st
     * tick. showAppropriateBanner then finds the budget spent and hides the banner, and no further
     * tick is posted. When the banner is not visible, the chain stops and the timestamp resets.
     */
    private var checkBuyTicketsBanner = object : Runnable{
        override fun run(){
            val gcBanner =  findViewById<SyvaVexBanner>(R.id.syvaVexBanner)
            if(gcBanner != null && gcBanner.visibility == View.VISIBLE){
                if(lastBuyTicektsBannerCheck != 0L){
                    buyTicketsBannerVisibleDuration +=
                        (System.currentTimeMillis()  - lastBuyTicektsBannerCheck)
                }
                if(buyTicketsBannerVisibleDuration >= BUU_TICKETS_BANNER_MAX_VISIBLE_DURATION){
                    showAppropriateBanner()
                }
                else{
                    handler.postDelayed(this, 1000)
                }
                lastBuyTicektsBannerCheck = System.currentTimeMillis()
            }
            else{
                lastBuyTicektsBannerCheck = 0L;
            }
        }
    }

    /**
     * Fetches the account once. On a response with code 0 it tags crash reports with the user id
     * and account fields, sets the Firebase and Amplitude user ids, and sends an Amplitude
     * identity. It then compares the account's ad level (null counts as 0) with the stored ad
     * status. On a difference it stores the new level and recreates the activity, so the screen is
     * rebuilt under that level.
     */
    private fun crashlyticsSetup() {
        scope.launch {
            accountInteractor.getAccount { account, error ->
                if (error == null && account != null) {
                    if (account.code == 0) {
                        val crashlytics = FirebaseCrashlytics.getInstance()
                        val mixPanel = HTTPClient.getInstance()

                        val analyticsManager =
                            BaseActivity.analyticsManager
                        //Firebase
                        crashlytics.setUserId(account.userId ?: "")
                        crashlytics.log("Addres:" + account.address + "; Tickets: " + account.acctValue)
                        crashlytics.setCustomKey("Address", "${account.address}")
                        crashlytics.setCustomKey("Tickets", "${account.acctValue}")
                        crashlytics.setCustomKey("USER_ID", "${account.userId}")
                        crashlytics.setCustomKey("Login", "${account.loginName}")
                        crashlytics.setCustomKey("E-mail", "${account.email}")
                        analyticsManager?.setUserIdFirebase(account.userId ?: "")

                        //Amplitude
                        Amplitude.getInstance().setUserId(account.userId)


                            val identity: Identify = Identify()
                            identity.set("User Name", account.loginName)
                            identity.set("User ID", account.userId)
                            identity.set("E-mail", account.emailNew)
                            identity.set("yob", account.yob)
                            identity.set(
                                "Tickets Balance",
                                "${mixPanel.currentUserInfo?.accountBalance}"
                            )

                            when (mixPanel.isEmailConfirmed) {
                                true -> identity.set("E-mail Verified", "Verified")
                                false -> identity.set("E-mail Verified", "Unverified")
                            }

                            when {
                                mixPanel.isVIP && mixPanel.currentUserInfo?.isMoneyPlayer == false -> {
                                    identity.set("Player Type", "Player VIP")
                                }
                                mixPanel.currentUserInfo?.isMoneyPlayer == true -> {
                                    identity.set("Player Type", "Player Tickets")
                                }
                                !mixPanel.isVIP && mixPanel.currentUserInfo?.isMoneyPlayer == false -> {
                                    identity.set("Player Type", "Player Only Registered")
                                }
                                else -> identity.set("Player Type", "Player Unknown")

                            }

                        Amplitude.getInstance().identify(identity)

                        val status = AdManager.getAdUserStatus()

                        val newAdvLevel = account.advLevel ?: 0

                        if (newAdvLevel != status) {
                            AdManager.setAdUserStatus(newAdvLevel)
                            recreate()
                            findViewById<LinearLayout>(R.id.ads_banner)?.visibility = View.GONE
                        }
                    }
                }
            }
        }
    }

    /**
     * Requests the time-control data for the active tournament's id. On success, acc is parsed as
     * a boolean (anything but "true", ignoring case, gives false) and stored on the application.
     * tc must hold at least three entries: index 0 becomes points, 1 time and 2 game type.
     */
    private fun loadTournamentParameter() {
        tournamentsInteractor.getTimeControl(
            dataProvider?.tournament?.tourneyId.toString()
        ) { timeControlResponse, error ->
            if (error != null) {
                error.printStackTrace()
            } else if (timeControlResponse != null) {
                val codes = timeControlResponse.tc
                if (codes != null) {
                    val acc = java.lang.Boolean.parseBoolean(timeControlResponse.acc)
                    BaseApplication.getInstance().setAccTournament(acc)
                    rulePoints = codes[0]
                    ruleTime = codes[1]
                    ruleGameType = codes[2]
                }
            }
        }
    }

    private fun buyTickets() {
        TicketPurchase.getInstance().startBuyTickets(this)
    }

    private fun dismissDialog() {
        tableJoinDialogHelper?.hideDialog()
    }

    /**
     * Hides any earlier skeleton before binding a new one over skeletonView, and hides the nav
     * host until hideSkeleton reverses both.
     */
    fun showSkeleton() {
        skeletonScreen?.hide()
        findViewById<FragmentContainerView>(R.id.nav_host_fragment).visibility = View.GONE
        skeletonScreen = Skeleton.bind(findViewById<View>(R.id.skeletonView))
            .load(R.layout.view_skeleton_main_hall_fragment)
            .show()
    }

    fun hideSkeleton() {
        findViewById<View>(R.id.skeletonView).visibility = View.GONE
        findViewById<FragmentContainerView>(R.id.nav_host_fragment).visibility = View.VISIBLE

        skeletonScreen?.hide()
    }

    /**
     * Cancels both coroutine scopes and any open join dialog. Mode.onChange is cleared only if it
     * still holds this instance's runnable, so a hook set by another instance stays in place.
     */
    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
        observableScope.cancel()
        dismissDialog()
        if (Mode.onChange === modeChange) Mode.onChange = null
    }

    /**
     * Request codes, intent keys and timing limits in milliseconds. The MENU_ values are menu item
     * orders, shared by addMenuItem and setMenuClickListener.
     */
    companion object {

        /**
         * A 15000 ms window for checkPossibilityToStartGame, and below it a 20000 ms cumulative
         * visibility budget for the buy-tickets banner.
         */
        private const val TIME_TO_CHECK = 15 * 1000
        private const val BUU_TICKETS_BANNER_MAX_VISIBLE_DURATION = 20 * 1000L
        private const val RC_CHANGE_LOGIN = 42
        private const val MAIN_HALL_INVOKED = 1
        private const val INTENT_EXTRA_TABLE_OPTIONS = "TABLE_OPTIONS"
        private const val ACTION_CLEAR_SESSION = "com.lirina.gamesuite.CLEAR_SESSION"
        private const val MENU_TABLE = 0
        private const val MENU_PREFERENCES = 1
        private const val MENU_TICKET = 2
        private const val MENU_TOURNAMENT = 3
        private const val MENU_ACCOUNT = 4
        private const val MENU_INVITE_FRIENDS = 5
        private const val MENU_CONTACT_US = 6
        private const val MENU_REFERRAL = 7
        private const val MENU_LADDER = 8
        private const val MENU_FORUM = 9
        private const val MENU_COUNT_GAME = 10
        private const val MENU_HELP = 11
        private const val MENU_EXIT = 12
    }
}
