/*
 * Shows one tournament's details and lets the user sign up, withdraw, and enter or leave its room.
 * The tournament arrives in the intent as a serialized object, as an id, or as both, and is held
 * in the tournament field that every other method reads. A details request replaces that field,
 * and the bracket refresh started from onResume merges JSON into it; updateInterface then redraws
 * all views from it. Sign-up and withdraw go through launchToggleTask, which maps server result
 * codes to messages or dialogs and reloads on success. Two boolean flags keep a second refresh or
 * a second toggle from starting while one is still pending.
 */
package com.syvavex.base.tournament

import android.app.AlertDialog
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.data.model.tournament.TournamentRequest
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.TournamentsBracketsInteractor
import com.syvavex.base.data.network.interactors.TournamentsInteractor
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.mainhall.MainHallActivity
import com.syvavex.base.model.Tournament
import com.syvavex.base.purchaseTickets.TicketPurchase
import com.syvavex.base.ui.navigators.ActivityNavigator
import com.zenberel.utils.Log
import com.zenberel.utils.MessageBox

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel

import org.json.JSONObject

class TournamentDetailsActivity : BaseActivity() {
    /**
     * Views are looked up lazily on first access, so none may be touched before setContentView in
     * onCreate.
     */
    private val enterRoomButton by lazy { findViewById<View>(R.id.enterRoomButton) }
    private val exitRoomButton by lazy { findViewById<View>(R.id.exitRoomButton) }
    private val signupButton by lazy { findViewById<TextView>(R.id.signupButton) }
    private val startTimeView by lazy { findViewById<TextView>(R.id.startTimeView) }
    private val pairingView by lazy { findViewById<TextView>(R.id.pairingView) }
    private val timeControlView by lazy { findViewById<TextView>(R.id.timeControlView) }
    private val entryFeeView by lazy { findViewById<TextView>(R.id.entryFeeView) }
    private val descriptionView by lazy { findViewById<TextView>(R.id.descriptionView) }
    private val login by lazy { findViewById<TextView>(R.id.login) }
    private val avatarImage by lazy { findViewById<ImageView>(R.id.avatarImage) }
    private val participantsContainer by lazy { findViewById<ViewGroup>(R.id.participantsContainer) }
    private val tournamentTableViewContainer by lazy { findViewById<View>(R.id.tournamentTableViewContainer) }
    private val tournamentTableGraphView by lazy { findViewById<TournamentTableView>(R.id.tournamentTableGraphView) }
    private val winnersGraphView by lazy { findViewById<TournamentGridView>(R.id.winnersGraphView) }
    private val winnersGraphViewContainer by lazy { findViewById<View>(R.id.winnersGraphViewContainer) }
    private val winnersBracketTitle by lazy { findViewById<View>(R.id.winnersBracketTitle) }
    private val finalsGraphView by lazy { findViewById<TournamentGridView>(R.id.finalsGraphView) }
    private val finalsGraphViewContainer by lazy { findViewById<View>(R.id.finalsGraphViewContainer) }
    private val finalsBracketTitle by lazy { findViewById<View>(R.id.finalsBracketTitle) }
    private val losersGraphView by lazy { findViewById<TournamentGridView>(R.id.losersGraphView) }
    private val losersGraphViewContainer by lazy { findViewById<View>(R.id.losersGraphViewContainer) }
    private val losersBracketTitle by lazy { findViewById<View>(R.id.losersBracketTitle) }
    private val refreshButton by lazy { findViewById<View>(R.id.refreshButton) }
    private val refreshProgress by lazy { findViewById<View>(R.id.refreshProgress) }
    private val signupProgress by lazy { findViewById<View>(R.id.signupProgress) }
    /**
     * Set while a bracket refresh is pending; onRefreshClicked ignores calls until the callback
     * clears it, so only one refresh runs at a time.
     */
    private var updateInProgress = false
    /**
     * The same guard for sign-up and withdraw requests: while it is true, a tap on the sign-up
     * button does nothing.
     */
    private var toggleSignupInProgress = false
    /**
     * The tournament on screen. It is set from the intent, replaced by the details response, and
     * changed in place by updateWithJson during a refresh. It stays null only when the intent
     * carried neither extra.
     */
    private var tournament: Tournament? = null
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * One api instance serves both interactors. interactor handles details and sign-up toggles;
     * interactorBrackets handles the bracket refresh.
     */
    private val api = NetworkClient.getInstance().api
    private val interactor = TournamentsInteractor(api)
    private val interactorBrackets = TournamentsBracketsInteractor(api)

    override fun isAuthorizationRequires() = true

    companion object {
        /**
         * Intent keys: the first carries a serialized Tournament, the second an id string. Either
         * or both may be present.
         */
        const val INTENT_PARAM_TOURNAMENT = "tournament"
        const val INTENT_PARAM_TOURNAMENT_ID = "tournamentID"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tournament_details_activity)

        // Tints the room buttons' backgrounds with a multiply filter; the safe calls skip a button
        // or background that is absent.
        enterRoomButton?.background?.setColorFilter(0x33FF0000, PorterDuff.Mode.MULTIPLY)
        exitRoomButton?.background?.setColorFilter(0x33FF0000, PorterDuff.Mode.MULTIPLY)

        setOnClickListener()

        // A passed object is drawn at once, before any network data arrives.
        if (intent.getSerializableExtra(INTENT_PARAM_TOURNAMENT) != null) {
            tournament = intent.getSerializableExtra(INTENT_PARAM_TOURNAMENT) as Tournament
            updateInterface()
        }

        if (intent.getStringExtra(INTENT_PARAM_TOURNAMENT_ID) != null) {
            val tid = intent.getStringExtra(INTENT_PARAM_TOURNAMENT_ID).orEmpty()
            // Until the details arrive, the refresh loads this id's brackets and header.
            if (tournament == null) tournament = Tournament(tid.toLong())
            // A details response replaces the whole tournament object and redraws the screen. A
            // null body or an error is ignored, and the screen keeps what it had.
            interactor.getTournamentResponse(tid) { body, error ->
                if (body != null) {
                    tournament = body.tourney
                    updateInterface()
                }
            }
        }
    }

    private fun setOnClickListener() {
        // A tap toggles membership: a listed participant withdraws without force, and anyone else
        // signs up.
        signupButton.setOnClickListener {
            if (!toggleSignupInProgress) {
                if (imParticipating()) {
                    withdraw(false)
                } else {
                    signup()
                }
            }
        }
    }

    /**
     * Runs on every resume, including the first one right after onCreate, so the brackets load
     * without a tap.
     */
    override fun onResume() {
        super.onResume()
        onRefreshClicked(null)
    }

    /**
     * Rebuilds every view from the current tournament. It can be called repeatedly because it
     * resets visibilities and re-adds the participant cells each time.
     */
    private fun updateInterface() {
        startTimeView?.setText(tournament?.startTimeInString)
        // pairingView uses INVISIBLE rather than GONE, so it keeps its space in the layout.
        if (tournament?.pairingType == null) {
            pairingView?.visibility = View.INVISIBLE
        } else {
            pairingView?.visibility = View.VISIBLE
            pairingView?.setText(tournament?.pairingType?.title ?: 0)
        }

        timeControlView?.setText(tournament?.timeControl)
        entryFeeView?.setText(tournament?.entryFeeInString)
        descriptionView?.setText(tournament?.description)

        login?.setText(tournament?.tournamentDirectorName)
        // The avatar is looked up by the director id converted to a string.
        AvatarsLoader.getInstance().downloadImageToTheView(
            tournament?.tournamentDirectorId.toString(), avatarImage
        )

        val participants = tournament?.participants
        // Only a non-null empty list hides the section. A null list leaves it visible with just
        // the header, because the forEach below then adds nothing.
        if (participants != null && participants.size == 0) {
            participantsContainer?.visibility = View.GONE
        } else {
            participantsContainer?.visibility = View.VISIBLE
            // The first child is the header, keep it
            participantsContainer?.removeViews(1, participantsContainer?.childCount!! - 1)

            val inflater = LayoutInflater.from(this)

            // Each participant gets a freshly inflated cell. The cast requires the cell layout's
            // root view to be a ParticipantCell.
            tournament?.participants?.forEach { participant ->
                val participantContainer =
                    inflater.inflate(R.layout.tournament_participant_cell, participantsContainer, false) as ParticipantCell

                participantContainer.participant = participant
                participantsContainer?.addView(participantContainer)
            }
        }

        // The sign-up button appears only while the tournament is pending, and its label follows
        // membership: a user already listed sees withdraw.
        if (tournament?.status == Tournament.Status.PENDING) {
            signupButton?.visibility = View.VISIBLE
            if (imParticipating()) {
                signupButton?.setText(R.string.tournament_withdraw)
            } else {
                signupButton?.setText(R.string.tournament_signup)
            }
        } else {
            signupButton?.visibility = View.GONE
        }

        // Hides every bracket and table view first, so a change of grid type between refreshes
        // leaves no stale view showing.
        changeVisibilityView(View.GONE)
        tournamentTableViewContainer?.visibility = View.GONE
        tournamentTableGraphView?.visibility = View.GONE

        if (tournament?.grid != null) {
            // Any grid replaces the participant list.
            participantsContainer?.visibility = View.GONE

            val grid = tournament?.grid
            // Single elimination shows only the winners view and its container. Its title stays
            // hidden because changeVisibilityView(GONE) ran above.
            if (grid is Tournament.SingleElimGrid) {
                val grid1: Tournament.SingleElimGrid = grid
                winnersGraphView?.visibility = View.VISIBLE
                winnersGraphViewContainer?.visibility = View.VISIBLE
                winnersGraphView?.setGrid(grid1)
            } else if (grid is Tournament.DoubleElimGrid) {
                val grid2: Tournament.DoubleElimGrid = grid
                changeVisibilityView(View.VISIBLE)
                finalsGraphView?.setGrid(grid2.finalsBracket)
                winnersGraphView?.setGrid(grid2.winnersBracket)
                losersGraphView?.setGrid(grid2.losersBracket)

                // Marks the losers view so it is drawn as a losers bracket; the flag is set again,
                // after setGrid, on every redraw.
                losersGraphView?.isLosersBracket = true
            } else if (grid is Tournament.RoundRobinGrid) {
                // Round robin uses the table view instead of the bracket grids.
                tournamentTableViewContainer?.visibility = View.VISIBLE
                tournamentTableGraphView?.visibility = View.VISIBLE
                tournamentTableGraphView?.setGrid(tournament?.grid as Tournament.RoundRobinGrid)
            }
        }

        // The current player comes from the TCP client's data provider and is null when there is
        // no client or provider.
        val currentPlayer = connectManager.tcpClient?.dataProvider?.currentPlayer

        // Room buttons are shown only to active participants or admins
        if (!imParticipating() || tournament?.status == Tournament.Status.FINISHED) {
            // Non-participants, and everyone once the tournament is finished, get through only as
            // admins. Otherwise both buttons hide and the method returns early, skipping the room
            // check below.
            if (currentPlayer == null || !currentPlayer.isAdmin) {
                enterRoomButton?.visibility = View.GONE
                exitRoomButton?.visibility = View.GONE
                return
            }
        }

        // If the connection's current tournament has this id, the user is in its room, so exit is
        // offered; otherwise enter is. For example, being connected to tournament 5 while viewing
        // 7 shows enter.
        if (connectManager.tcpClient?.dataProvider?.tournament != null
            && connectManager.tcpClient?.dataProvider?.tournament?.tourneyId == tournament?.tourneyId
        ) {
            exitRoomButton?.visibility = View.VISIBLE
            enterRoomButton?.visibility = View.GONE
        } else {
            enterRoomButton?.visibility = View.VISIBLE
            exitRoomButton?.visibility = View.GONE
        }
    }

    /**
     * Applies one visibility to the title, graph view and container of all three
     * double-elimination brackets.
     */
    private fun changeVisibilityView(visibility: Int) {
        finalsBracketTitle?.setVisibility(visibility)
        finalsGraphView?.setVisibility(visibility)
        finalsGraphViewContainer?.setVisibility(visibility)
        winnersBracketTitle?.setVisibility(visibility)
        winnersGraphView?.setVisibility(visibility)
        winnersGraphViewContainer?.setVisibility(visibility)
        losersBracketTitle?.setVisibility(visibility)
        losersGraphView?.setVisibility(visibility)
        losersGraphViewContainer?.setVisibility(visibility)
    }

    /**
     * The View parameter is unused; code calls this with null from onResume and after a successful
     * toggle.
     */
    fun onRefreshClicked(v: View?) {
        if (!updateInProgress) {
            launchUpdateTask()
        }
    }

    /**
     * Swaps the refresh button for a spinner, then requests brackets for the current id. The
     * callback restores the button and clears the flag on both success and error.
     */
    private fun launchUpdateTask() {
        updateInProgress = true
        refreshButton?.visibility = View.INVISIBLE
        refreshProgress?.visibility = View.VISIBLE

        interactorBrackets.getTournamentBrackets(tournament?.tourneyId.toString()) { body, error ->
            updateInProgress = false
            refreshButton?.visibility = View.VISIBLE
            refreshProgress?.visibility = View.INVISIBLE
            // On error the failure is only logged: the old views stay and updateInterface is not
            // called.
            if (error != null) {
                if (Log.LOG_ENABLED) {
                    error.printStackTrace()
                }
            } else {
                try {
                    // Parses the raw body and merges it into the existing tournament object. A
                    // parse failure is caught and logged, and the screen is still redrawn from the
                    // unchanged data.
                    tournament?.updateWithJson(JSONObject(body?.string()))
                } catch (e: Exception) {
                    if (Log.LOG_ENABLED) {
                        com.zenberel.utils.Log.e("Cannot update tournament")
                        e.printStackTrace()
                    }
                }

                updateInterface()
            }
        }
    }

    /**
     * Compares the logged-in HTTP user id with each participant's userId in a linear scan; the
     * first match returns true.
     */
    private fun imParticipating(): Boolean {
        val userId = HTTPClient.getInstance().userId
        // Returns false if tournament or its participant list is null.
        val participants = tournament?.participants ?: return false
        for (participant in participants) {
            if (participant.userId == userId) {
                return true
            }
        }
        return false
    }

    private fun signup() {
        launchToggleTask("tourney_signup", false)
    }

    private fun withdraw(forced: Boolean) {
        launchToggleTask("tourney_withdraw", forced)
    }

    /**
     * Shared by signup and withdraw. method names the server action, and forced adds force "1"
     * (null otherwise). The button stays replaced by a spinner until the callback runs.
     */
    private fun launchToggleTask(method: String, forced: Boolean) {
        toggleSignupInProgress = true

        signupButton?.visibility = View.INVISIBLE
        signupProgress?.visibility = View.VISIBLE

        val request = TournamentRequest(
            method,
            tid = tournament?.tourneyId.toString(),
            force = if (forced) "1" else null
        )

        interactor.launchToggleTask(request) { response, error ->
            toggleSignupInProgress = false
            signupButton?.visibility = View.VISIBLE
            signupProgress?.visibility = View.INVISIBLE
            // A transport error always shows the generic unknown-error message, with no check of
            // which screen is in front.
            if (error != null) {
                MessageBox.show(this, R.string.error, R.string.tournament_error_unknown)
            } else {
                // The balance is refreshed on every response without a transport error, including
                // responses with failure codes.
                HTTPClient.getInstance().refreshBalance()

                // Code 0 means success. A missing code counts as failure and falls to the else
                // branch below, which shows the unknown-error message.
                if (response?.code == null || response.code != 0) {
                    val title = R.string.error
                    var msg = 0

                    // Server error codes; some open a dialog instead of a message
                    when (response?.code) {
                        59 -> msg = R.string.tournament_error_no_tourney_id
                        // Codes 60 and 65 open the ticket dialog and leave msg at 0, so no message
                        // box follows; 74 does the same with the withdraw warning.
                        60 -> proposeTickets()
                        61 -> msg = R.string.tournament_error_tourney_is_locked
                        62 -> msg = R.string.tournament_error_tourney_not_found
                        63 -> msg = R.string.tournament_error_tourney_not_pendinig
                        64 -> msg = R.string.tournament_error_already_signed_up
                        65 -> proposeTickets()
                        68 -> msg = R.string.tournament_error_already_started
                        69 -> msg = R.string.tournament_error_no_tourney_id
                        70 -> msg = R.string.tournament_error_incorrect_tourney_id
                        71 -> msg = R.string.tournament_error_tourney_not_pendinig
                        72 -> msg = R.string.tournament_error_not_signed_up
                        73 -> msg = R.string.tournament_error_already_started
                        74 -> showWidthdrawWarning()
                        90 -> msg = R.string.tournament_error_maximum_number
                        91 -> msg = R.string.tournament_error_confirmed_email_phone
                        else -> msg = R.string.tournament_error_unknown
                    }

                    // A message appears only when one was chosen and this activity is still
                    // current. For example, code 64 arriving after the user has left shows
                    // nothing.
                    if (msg != 0 && currentActivity == this) {
                        MessageBox.show(this, title, msg)
                    }
                } else {
                    // Success reloads the brackets so that the participant list and the button
                    // label reflect the change.
                    onRefreshClicked(null)
                }
            }
        }
    }

    /**
     * The dialog appears only if this activity is current; its positive button starts the ticket
     * purchase.
     */
    private fun proposeTickets() {
        if (currentActivity == this) {
            val alertBuilder = AlertDialog.Builder(this)
            alertBuilder.setTitle(R.string.warning)
            alertBuilder.setMessage(R.string.tournament_error_no_money)
            alertBuilder.setNegativeButton(R.string.cancel, null)
            alertBuilder.setPositiveButton(R.string.buy_tickets) { di, i -> buyTickets() }
            alertBuilder.create().show()
        }
    }

    /**
     * Starts the purchase flow from this activity and records two events through logEvent.
     */
    fun buyTickets() {
        TicketPurchase.getInstance().startBuyTickets(this)
        logEvent("buy_tickets_click")
        logEvent("buy_tickets_tournament")
    }

    /**
     * Confirming calls withdraw(true), which resends the withdraw request with force "1". Cancel
     * just closes the dialog.
     */
    private fun showWidthdrawWarning() {
        if (currentActivity == this) {
            val alertBuilder = AlertDialog.Builder(this)
            alertBuilder.setTitle(R.string.warning)
            alertBuilder.setMessage(R.string.tournament_error_loose_half)
            alertBuilder.setNegativeButton(R.string.cancel, null)
            alertBuilder.setPositiveButton(R.string.ok) { di, i -> withdraw(true) }
            alertBuilder.create().show()
        }
    }

    /**
     * Asks the TCP client to join this tournament, then brings MainHallActivity forward. CLEAR_TOP
     * with SINGLE_TOP reuses an instance already in the task instead of stacking a new one.
     */
    fun enterTournamentRoom(v: View?) {
        connectManager.tcpClient?.connectToTournament(tournament)

        val intent = Intent(this, MainHallActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

        startActivity(intent)
    }

    fun exitTournamentRoom(v: View?) {
        // Leaves the room over TCP before navigating to the main hall.
        connectManager.tcpClient?.leaveTournamentRoom()
        ActivityNavigator(this).startMainHallActivity(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling scope ends any coroutine launched in it together with the activity.
        scope.cancel()
    }
}
