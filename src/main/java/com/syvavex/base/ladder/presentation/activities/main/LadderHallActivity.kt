/*
 * Shows the ladder hall screen. On create it binds the layout, wires the back, menu, balance and
 * rules buttons, and hands control to a LadderHallPresenter, which loads the ladder and calls back
 * through the LadderHallViewIface methods here to fill the list, set the clock text and show
 * progress or errors. A menu of six numbered buttons is built in onCreateMenu, and onMenuItemClick
 * maps the same numbers to the standings, search, reports, own-stats, calculator and challenge
 * screens. The presenter is created with the activity and is told to stop in onDestroy.
 */
package com.syvavex.base.ladder.presentation.activities.main

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.ladder.graphicalReport.GraphicalReportActivity
import com.syvavex.base.ladder.model.Ladder
import com.syvavex.base.ladder.presentation.activities.calc.LadderCalcActivity
import com.syvavex.base.ladder.presentation.activities.challengeList.LadderChallengeListActivity
import com.syvavex.base.ladder.presentation.activities.main.ladderhalladapter.LadderRecyclerAdapter
import com.syvavex.base.ladder.presentation.activities.playerInfo.LadderPlayerInfoActivity
import com.syvavex.base.ladder.presentation.activities.rules.LadderRulesActivity
import com.syvavex.base.ladder.presentation.activities.standings.LadderStandingsActivity
import com.syvavex.base.manageaccount.BalanceActivity
import com.syvavex.base.menu.BaseMenuActivity
import com.syvavex.base.ui.dialogs.DialogHelper
import com.syvavex.base.ui.navigators.ActivityNavigator

class LadderHallActivity : BaseMenuActivity(), LadderHallViewIface {
    /**
     * Each view is looked up on first access, so none of these may be read before setContentView
     * runs in onCreate.
     */
    private val ladderTimer by lazy { findViewById<TextView>(R.id.ladderTimer) }
    private val ladderRecycleView by lazy { findViewById<RecyclerView>(R.id.ladderRecycleView) }
    private val backButton by lazy { findViewById<View>(R.id.backButton) }
    private val menuButton by lazy { findViewById<View>(R.id.menuButton) }
    private val ticketsButton by lazy { findViewById<TextView>(R.id.ticketsButton) }
    private val rulesButton by lazy { findViewById<View>(R.id.rulesButton) }
    private val ladderRootElement by lazy { findViewById<ViewGroup>(R.id.ladderRootElement) }
    private val ladderImageView by lazy { findViewById<ImageView>(R.id.ladderImageView) }
    /**
     * Set from ladderRootElement in initControls and returned by getLayoutRootElement; reading it
     * before initControls runs throws, because it is lateinit.
     */
    private lateinit var rootElement: ViewGroup
    private lateinit var linearLayoutManager: LinearLayoutManager

    /**
     * Menu button ids: each value is passed to menu.addButton in onCreateMenu and compared in
     * onMenuItemClick, so every id must stay unique and match in both places.
     */
    private val STANDINGS = 1
    private val SEARCH = 2
    private val GRAPHICAL_REPORTS = 3
    private val MY_STATS = 4
    private val CALCULATORS = 5
    private val CHALLENGES = 6

    private val dialog = DialogHelper(this)

    /**
     * The presenter keeps this activity as its view and calls the interface methods below from its
     * main-thread coroutines.
     */
    private val presenter = LadderHallPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initControls and setOnClickListener look up the views,
        // and the presenter starts loading only after the views are bound.
        setContentView(R.layout.activity_ladder_hall)
        initControls()
        setOnClickListener()
        presenter.viewDidLoad()
    }

    public override fun isAuthorizationRequires(): Boolean {
        return true
    }

    /**
     * The presenter calls this only when the parsed ladder is not null.
     */
    override fun showLadderTable(ladder: Ladder) {
        setLinearRecyclerView(ladder)
    }

    override fun showLadderTime(ladderTime: String) {
        this.ladderTimer.text = ladderTime
    }

    /**
     * Each call builds a new layout manager and adapter, replacing any list already shown.
     */
    private fun setLinearRecyclerView(ladder: Ladder) {
        linearLayoutManager = LinearLayoutManager(this)
        ladderRecycleView.layoutManager = linearLayoutManager
        ladderRecycleView.adapter = LadderRecyclerAdapter(ladder)
    }

    override fun getLayoutRootElement(): View {
        return rootElement
    }

    /**
     * Any id other than the six constants does nothing.
     */
    override fun onMenuItemClick(buttonId: Int) {
        if (buttonId == STANDINGS) {
            startActivity(Intent(this, LadderStandingsActivity::class.java))
        } else if (buttonId == SEARCH) {
            ActivityNavigator(this).startLadderSearchActivity()
        } else if (buttonId == GRAPHICAL_REPORTS) {
            GraphicalReportActivity.newInstance(this)
        } else if (buttonId == MY_STATS) {
            // The stats screen needs the current user's uid. If user info is missing or the uid is
            // empty, the screen goes back instead. The uid is passed through toLong, so it must
            // hold a whole number in Long range.
            val uid: String? = HTTPClient.getInstance().currentUserInfo?.uid
            if (uid != null && uid.isNotEmpty()) {
                LadderPlayerInfoActivity.newInstance(this, uid.toLong())
            } else {
                onBackPressed()
            }
        } else if (buttonId == CALCULATORS) {
            LadderCalcActivity.newInstance(this)
        } else if (buttonId == CHALLENGES) {
            LadderChallengeListActivity.newInstance(this)
        }
    }

    private fun setOnClickListener() {
        backButton.setOnClickListener { finish() }
        menuButton.setOnClickListener { showMenu() }
        ticketsButton.setOnClickListener {
            openBalanceActivity()
        }
        rulesButton.setOnClickListener {
            LadderRulesActivity.newInstance(this)
        }
    }

    override fun getMenuColumnsCount(): Int {
        return 3
    }

    /**
     * The base class's menu setup runs first, then the six buttons are added in this order, each
     * tied to one id constant.
     */
    override fun onCreateMenu() {
        super.onCreateMenu()
        menu.addButton(STANDINGS, R.string.STANDINGS_ITEM, R.drawable.standings_icon)
        menu.addButton(SEARCH, R.string.SEARCH_ITEM, R.drawable.search_icon)
        menu.addButton(GRAPHICAL_REPORTS, R.string.GRAPHICAL_REPORTS_ITEM, R.drawable.graphical_reports_icon)
        menu.addButton(MY_STATS, R.string.MY_STATS_ITEM, R.drawable.my_stats_icon)
        menu.addButton(CALCULATORS, R.string.CALCULATORS_ITEM, R.drawable.calculators_icon)
        menu.addButton(CHALLENGES, R.string.CHALLENGES_ITEM, R.drawable.challenge_icon)
    }

    /**
     * Copies the lazily found root view into rootElement and sets the tickets label and ladder
     * image from resources.
     */
    fun initControls() {
        rootElement = ladderRootElement
        ticketsButton.text = getString(R.string.MB_TICKET)
        ladderImageView.setImageResource(R.drawable.ladder)
    }

    private fun openBalanceActivity() {
        intent = Intent(this, BalanceActivity::class.java)
        startActivity(intent)
    }

    override fun showError(message: String) {
        dialog.showErrorDialog(message)
    }

    /**
     * The presenter calls this with true before loading, and with false once the table and timer
     * have been handled.
     */
    override fun showProgressDialog(show: Boolean) {
        if (show) dialog.showProgressDialog()
        else dialog.hideDialog()
    }

    /**
     * After the base teardown, the presenter cancels its coroutines and timer, so no callbacks
     * reach this activity once it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }
}
