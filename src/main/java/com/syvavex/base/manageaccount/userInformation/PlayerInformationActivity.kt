/*
 * Shows a player's information in three tabs that all go to one navigation destination, with the
 * selected tab's ordinal passed in a bundle. On first creation it asks the account and ladder
 * interactors for data and stores each successful result on currentPlayer. While the activity is
 * resumed, it collects that player's two observables and navigates again on each emission. The
 * selected tab survives recreation through the "fragment" key in the saved state. Collector jobs
 * are cancelled in onStop, and the whole scope is cancelled in onDestroy.
 */
package com.syvavex.base.manageaccount.userInformation

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.TCPClient
import com.syvavex.base.data.network.interactors.AccountInteractor
import com.syvavex.base.data.network.interactors.LadderPlayerInfoInteractor
import com.syvavex.base.invites.InviteBlinkHelper
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * An activity class that displays information about a player.
 */
class PlayerInformationActivity : BaseActivity() {

    //region Declarations
    private val api = NetworkClient.instance.api
    private val accountInteractor = AccountInteractor(api)
    private val ladderPlayerInfoInteractor = LadderPlayerInfoInteractor(api)
    private val client = connectManager.tcpClient
    private var navController: NavController? = null
    /**
     * Read once when the activity is constructed. It is null when the client or its data provider
     * is absent, and then fetched results are dropped and nothing is collected.
     */
    private val currentPlayer = client?.dataProvider?.currentPlayer
    val inviteBlinkHelper = InviteBlinkHelper()
    private var accountInfoObservableJob: Job? = null
    private var ladderPlayerInfoObservableJob: Job? = null
    /**
     * The Main dispatcher keeps the setView navigation triggered by collectors on the UI thread.
     */
    private val observableScope = CoroutineScope(Dispatchers.Main)
    /**
     * The ordinal is used both as the tab position and as the bundle value, so the enum order must
     * match the tab order.
     */
    private var currentFragment : PIFragmentClassification = PIFragmentClassification.PLAYER_INFO
    //endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.player_account_information)
        // Runs before the tab is selected, so a recreated activity reopens the tab it was on.
        getSaveInstance(savedInstanceState)
        // Must run before any setView call, because navigate is skipped while navController is
        // null.
        getNavController()

        // Set the header title.
        findViewById<TextView>(R.id.headerTitle).text = getString(R.string.player_information)

        setOnClickListener()

        // Data is requested only on a fresh start; a recreated activity does not request it again.
        if (savedInstanceState == null){
            getAccount()
            getLadderPlayerInfo()
        }

        findViewById<TabLayout>(R.id.tabLayout).apply {
            getTabAt(currentFragment.ordinal)?.select()
        }

        setView()
    }

    override fun onResume() {
        super.onResume()
        // The "== false" check means a null client does not redirect; only an existing client with
        // an inactive session does.
        if (client?.isSessionActive == false) {
            switchToLogin()
        }

        observableScope.launch {
            accountInfoObservableJob = Job()

            // Runs as a child of the outer coroutine in observableScope, and each emission re-runs
            // setView.
            accountInfoObservableJob = launch {
                currentPlayer?.accountInfoObservable?.collect {
                    setView()
                }
            }

            ladderPlayerInfoObservableJob = Job()

            ladderPlayerInfoObservableJob = launch {
                currentPlayer?.ladderPlayerInfoObservable?.collect {
                    setView()
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()

        // Stops both collectors while the activity is not visible; onResume launches them again.
        accountInfoObservableJob?.cancel()
        accountInfoObservableJob = null
        ladderPlayerInfoObservableJob?.cancel()
        ladderPlayerInfoObservableJob = null
    }

    private fun getNavController() {
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        navController = navHostFragment.navController
    }

    private fun getSaveInstance(savedInstanceState: Bundle?) {
        // A saved ordinal of 2 gives LADDER_STATISTIC, and a null bundle gives 0, which is
        // PLAYER_INFO.
        currentFragment = PIFragmentClassification.values()[savedInstanceState?.getInt("fragment") ?: 0]
    }

    private fun setOnClickListener(){
        // Set the back button click listener.
        findViewById<LinearLayout>(R.id.buttonBack).setOnClickListener {
            finish()
        }

        findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // A null tab falls back to position 0, which is PLAYER_INFO.
                currentFragment = PIFragmentClassification.values()[tab?.position ?: 0]
                setView()
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("fragment", currentFragment.ordinal)
    }

    private fun getAccount(){
        accountInteractor.getAccount { accountInfo, error ->
            if (error == null) {
                // On error the callback leaves currentPlayer unchanged.
                currentPlayer?.accountInfo = accountInfo
            }
        }
    }

    private fun getLadderPlayerInfo(){
        ladderPlayerInfoInteractor.getLadderPlayerInfo{ ladderPlayerInfo, error ->
            if (error == null){
                currentPlayer?.ladderPlayerInfo = ladderPlayerInfo
            }
        }
    }

    /**
     * Navigates to the PlayerInformationFragment.
     */
    fun setView(){
        val bundle = Bundle()
        bundle.putInt("fragment", currentFragment.ordinal)
        // Each call navigates again, passing the ordinal under the same "fragment" key used for
        // the saved state.
        navController?.navigate(R.id.playerInformationFragment, bundle)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any collectors still running, since onStop may not have cleared them.
        observableScope.cancel()
    }

    override fun isAuthorizationRequires() = false

    /**
     * The declaration order sets the ordinals 0, 1 and 2 that the tab positions and saved state
     * rely on.
     */
    enum class PIFragmentClassification {
        PLAYER_INFO, GAME_STATISTIC, LADDER_STATISTIC
    }

}
