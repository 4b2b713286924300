/*
 * Shows one ladder standings table, chosen by a type and a rank limit that are each picked from an
 * AlertDialog opened by one of two buttons. Every pick updates the button labels and calls
 * makeRequest, which asks StandingsInteractor for that type and rank, parses the body with Gson
 * into the response model matching the type and hands it to a new StandingsRecyclerAdapter. The
 * response's total then drives setCurrentListRank, which trims the rank names the next rank dialog
 * offers and hides the rank button when only one is left. The current type, current rank, total
 * and current rank list are the state these steps share.
 */
package com.syvavex.base.ladder.presentation.activities.standings

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.data.network.ApiService
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.StandingsInteractor
import com.syvavex.base.ladder.model.standings.RankEnum
import com.syvavex.base.ladder.model.standings.TypeStandingsEnum
import com.syvavex.base.ladder.model.standings.model.ResponseFormerNumberOnes
import com.syvavex.base.ladder.model.standings.model.ResponseLastMonthlyPrizeWinners
import com.syvavex.base.ladder.model.standings.model.ResponseMostGamesPlayed
import com.syvavex.base.ladder.model.standings.model.ResponseMostTourneyGamesWon
import com.syvavex.base.ladder.model.standings.model.ResponseMostTourneysWon
import com.syvavex.base.ladder.model.standings.model.ResponseMostWins
import com.syvavex.base.ladder.model.standings.model.ResponseTopRank
import com.syvavex.base.ladder.model.standings.model.ResponseTopWinsPercent
import com.syvavex.base.ui.dialogs.DialogHelper
import com.google.gson.Gson
import com.zenberel.utils.ButtonPlus
import org.json.JSONObject

class LadderStandingsActivity : BaseActivity() {

    private val api: ApiService = NetworkClient.getInstance().api
    private val standingsInteractor = StandingsInteractor(api)
    /**
     * Current standings type, changed only in showTypeStandingDialog; makeRequest reads it to pick
     * both the request value and the class to parse into.
     */
    private var currentTypeParameter: TypeStandingsEnum = TypeStandingsEnum.TOP_RANK
    /**
     * Current rank limit, reset to TOP_500 on every type change.
     */
    private var currentRankParameter: RankEnum = RankEnum.TOP_500
    /**
     * Size of the last loaded table as the server reports it; it starts at TOP_5000.valueRank and
     * is overwritten by each successful response.
     */
    private var total : Int = RankEnum.TOP_5000.valueRank
    /**
     * Parsed model for the current type, one of the eight Response classes; it is assigned only in
     * the success branch of makeRequest, before it is used.
     */
    private lateinit var responseStanding : Any
    private lateinit var linearLayoutManager : LinearLayoutManager


    /**
     * Labels for the type dialog in the order shown; showTypeStandingDialog maps a picked label
     * back to its enum by comparing names.
     */
    private val listTypeStandings: Array<String> = arrayOf(
            TypeStandingsEnum.TOP_RANK.nameTypeStandings,
            TypeStandingsEnum.MOST_WINS.nameTypeStandings,
            TypeStandingsEnum.TOP_WIN_PERCENT.nameTypeStandings,
            TypeStandingsEnum.MOST_GAMES_PLAYED.nameTypeStandings,
            TypeStandingsEnum.MOST_TOURNEY_GAMES_WON.nameTypeStandings,
            TypeStandingsEnum.MOST_TOURNEYS_WON.nameTypeStandings,
            TypeStandingsEnum.FORMER_NUMBER_ONES.nameTypeStandings,
            TypeStandingsEnum.LAST_MONTHLY_PRIZE_WINNERS.nameTypeStandings
    )

    /**
     * Full list of rank names in a fixed order; setCurrentListRank always takes a prefix of it, so
     * the entry order decides which limits survive trimming.
     */
    private val listRankStandings: Array<String> = arrayOf(
            RankEnum.TOP_500.nameRank,
            RankEnum.TOP_1000.nameRank,
            RankEnum.TOP_1500.nameRank,
            RankEnum.TOP_2000.nameRank,
            RankEnum.TOP_2500.nameRank,
            RankEnum.TOP_3000.nameRank,
            RankEnum.TOP_3500.nameRank,
            RankEnum.TOP_4000.nameRank,
            RankEnum.TOP_4500.nameRank,
            RankEnum.TOP_5000.nameRank
    )
    /**
     * Names the rank dialog actually offers; it starts as the full list and is replaced after each
     * response.
     */
    private var currentListRankStandings: Array<String> = arrayOf(
            RankEnum.TOP_500.nameRank,
            RankEnum.TOP_1000.nameRank,
            RankEnum.TOP_1500.nameRank,
            RankEnum.TOP_2000.nameRank,
            RankEnum.TOP_2500.nameRank,
            RankEnum.TOP_3000.nameRank,
            RankEnum.TOP_3500.nameRank,
            RankEnum.TOP_4000.nameRank,
            RankEnum.TOP_4500.nameRank,
            RankEnum.TOP_5000.nameRank
    )

    override fun isAuthorizationRequires(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ladder_standings_activity)
        // The request starts before the layout manager is attached, and the list gets an adapter
        // only inside the request callback.
        makeRequest()
        setOnClickListener()
        linearLayoutManager  = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.standingsRecycleView).apply {
            layoutManager = linearLayoutManager
        }
    }

    /**
     * Besides attaching the listeners, this sets the header image and labels both buttons from the
     * current type and rank.
     */
    private fun setOnClickListener() {
        (findViewById<View>(R.id.standingsImageView) as ImageView).setImageResource(R.drawable.ladder)
        (findViewById<View>(R.id.backStandingButton) as ButtonPlus).setOnClickListener {
            finish()
        }
        (findViewById<View>(R.id.typeStandingButton) as ButtonPlus).setText(currentTypeParameter.nameTypeStandings)
        (findViewById<View>(R.id.typeStandingButton) as ButtonPlus).setOnClickListener  {
            showTypeStandingDialog()
        }
        (findViewById<View>(R.id.topStandingButton) as ButtonPlus).setText(currentRankParameter.nameRank)
        (findViewById<View>(R.id.topStandingButton) as ButtonPlus).setOnClickListener  { showRankStandingDialog() }
    }

    override fun onResume() {
        super.onResume()
    }

    fun showTypeStandingDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(true)
        // Items are labels from listTypeStandings; the chain below turns the picked label into its
        // enum and falls back to TOP_RANK when no name matches.
        builder.setItems(listTypeStandings) { dialog, position ->
            val typeName = listTypeStandings[position]
            currentTypeParameter = if (typeName == TypeStandingsEnum.TOP_RANK.nameTypeStandings) {
                TypeStandingsEnum.TOP_RANK
            } else if (typeName == TypeStandingsEnum.MOST_WINS.nameTypeStandings) {
                TypeStandingsEnum.MOST_WINS
            } else if (typeName == TypeStandingsEnum.TOP_WIN_PERCENT.nameTypeStandings) {
                TypeStandingsEnum.TOP_WIN_PERCENT
            } else if (typeName == TypeStandingsEnum.MOST_GAMES_PLAYED.nameTypeStandings) {
                TypeStandingsEnum.MOST_GAMES_PLAYED
            } else if (typeName == TypeStandingsEnum.MOST_TOURNEY_GAMES_WON.nameTypeStandings) {
                TypeStandingsEnum.MOST_TOURNEY_GAMES_WON
            } else if (typeName == TypeStandingsEnum.MOST_TOURNEYS_WON.nameTypeStandings) {
                TypeStandingsEnum.MOST_TOURNEYS_WON
            } else if (typeName == TypeStandingsEnum.FORMER_NUMBER_ONES.nameTypeStandings) {
                TypeStandingsEnum.FORMER_NUMBER_ONES
            } else if (typeName == TypeStandingsEnum.LAST_MONTHLY_PRIZE_WINNERS.nameTypeStandings) {
                TypeStandingsEnum.LAST_MONTHLY_PRIZE_WINNERS
            } else {
                TypeStandingsEnum.TOP_RANK
            }

            // A new type starts from the first rank limit, because the rank names allowed for it
            // depend on the total that its own response will report.
            currentRankParameter = RankEnum.TOP_500

            (findViewById<View>(R.id.topStandingButton) as ButtonPlus).setText(currentRankParameter.nameRank)
            (findViewById<View>(R.id.typeStandingButton) as ButtonPlus).setText(currentTypeParameter.nameTypeStandings)

            makeRequest()
        }
        builder.show()
    }

    fun showRankStandingDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(true)
        // Only the names left by the last setCurrentListRank are offered, so a limit beyond the
        // last total cannot be picked.
        builder.setItems(currentListRankStandings) { dialog, position ->
            val rankName = currentListRankStandings[position]
            // Maps the picked name back to RankEnum; an unmatched name falls back to TOP_500.
            currentRankParameter = if (rankName == RankEnum.TOP_500.nameRank) {
                RankEnum.TOP_500
            } else if (rankName == RankEnum.TOP_1000.nameRank) {
                RankEnum.TOP_1000
            } else if (rankName == RankEnum.TOP_1500.nameRank) {
                RankEnum.TOP_1500
            } else if (rankName == RankEnum.TOP_2000.nameRank) {
                RankEnum.TOP_2000
            } else if (rankName == RankEnum.TOP_2500.nameRank) {
                RankEnum.TOP_2500
            } else if (rankName == RankEnum.TOP_3000.nameRank) {
                RankEnum.TOP_3000
            } else if (rankName == RankEnum.TOP_3500.nameRank) {
                RankEnum.TOP_3500
            } else if (rankName == RankEnum.TOP_4000.nameRank) {
                RankEnum.TOP_4000
            } else if (rankName == RankEnum.TOP_4500.nameRank) {
                RankEnum.TOP_4500
            } else if (rankName == RankEnum.TOP_5000.nameRank) {
                RankEnum.TOP_5000
            } else {
                RankEnum.TOP_500
            }

            (findViewById<View>(R.id.topStandingButton) as ButtonPlus).setText(currentRankParameter.nameRank)
            makeRequest()
        }
        builder.show()
    }

    private fun makeRequest() {
        // Shown before the request and hidden when the answer arrives.
        this.findViewById<View>(R.id.gcProgressBar).visibility = View.VISIBLE
            // Sends the current type's valueTypeStandings and the rank's valueRank; the lambda
            // receives either a body or an error t and hides the progress bar in both cases.
            standingsInteractor.getStandings(currentTypeParameter.valueTypeStandings
                    , currentRankParameter.valueRank
            ) { body, t ->
                this.findViewById<View>(R.id.gcProgressBar).visibility = View.GONE
                // On failure the table, total and rank list stay as they were, and only an error
                // dialog with t's message appears.
                if (t != null) {
                    DialogHelper(this).showErrorDialog(t.message)
                } else {
                    val response : String? = body?.string()
                    // The when has one branch for each TypeStandingsEnum entry, so every type has
                    // its own model class; the same body text is parsed again below to read total.
                    responseStanding = when(currentTypeParameter){
                        TypeStandingsEnum.TOP_RANK -> { Gson().fromJson(response, ResponseTopRank::class.java)}
                        TypeStandingsEnum.MOST_WINS -> { Gson().fromJson(response, ResponseMostWins::class.java)}
                        TypeStandingsEnum.TOP_WIN_PERCENT ->{ Gson().fromJson(response, ResponseTopWinsPercent::class.java)}
                        TypeStandingsEnum.MOST_GAMES_PLAYED -> { Gson().fromJson(response, ResponseMostGamesPlayed::class.java)}
                        TypeStandingsEnum.MOST_TOURNEY_GAMES_WON -> { Gson().fromJson(response, ResponseMostTourneyGamesWon::class.java)}
                        TypeStandingsEnum.MOST_TOURNEYS_WON -> { Gson().fromJson(response, ResponseMostTourneysWon::class.java)}
                        TypeStandingsEnum.FORMER_NUMBER_ONES ->{ Gson().fromJson(response, ResponseFormerNumberOnes::class.java)}
                        TypeStandingsEnum.LAST_MONTHLY_PRIZE_WINNERS -> { Gson().fromJson(response, ResponseLastMonthlyPrizeWinners::class.java)}
                    }
                    // Reads total straight from the JSON, so the body must hold a top-level
                    // integer total; JSONObject.get throws when the key is missing, and the cast
                    // throws for any other value type.
                    total = JSONObject(response).get("total") as Int
                    // The list is trimmed before the adapter is swapped, so the rank choices
                    // always match the table now shown.
                    setCurrentListRank()
                    // A fresh adapter replaces the previous one, so rows from the last type never
                    // mix with the new ones.
                    this.findViewById<RecyclerView>(R.id.standingsRecycleView)
                        .adapter = StandingsRecyclerAdapter(responseStanding)
                }
            }
    }

    /**
     * Decides how many rank names to keep from total, where each band from one limit up to just
     * below the next keeps the limits up to its lower end. Example: a total of at least
     * TOP_2500.valueRank but under TOP_3000.valueRank keeps five names, TOP_500 through TOP_2500.
     */
    private fun setCurrentListRank() {
        (findViewById<View>(R.id.topStandingButton) as ButtonPlus).visibility = View.VISIBLE
        // Below TOP_1000, or for monthly prize winners whatever the total, only TOP_500 remains
        // and the button is hidden; INVISIBLE keeps its layout space.
        if (total < RankEnum.TOP_1000.valueRank || currentTypeParameter == TypeStandingsEnum.LAST_MONTHLY_PRIZE_WINNERS ) {
            currentListRankStandings = listRankStandings.copyOfRange(0, 1)
            (findViewById<View>(R.id.topStandingButton) as ButtonPlus).visibility = View.INVISIBLE
        } else if (total in RankEnum.TOP_1000.valueRank..(RankEnum.TOP_1500.valueRank - 1)) {
            currentListRankStandings = listRankStandings.copyOfRange(0, 2)
        } else if (total >= RankEnum.TOP_1500.valueRank && total < RankEnum.TOP_2000.valueRank) {
            currentListRankStandings = listRankStandings.copyOfRange(0, 3)
        } else if (total >= RankEnum.TOP_2000.valueRank && total < RankEnum.TOP_2500.valueRank) {
            currentListRankStandings = listRankStandings.copyOfRange(0, 4)
        } else if (total >= RankEnum.TOP_2500.valueRank && total < RankEnum.TOP_3000.valueRank) {
            currentListRankStandings = listRankStandings.copyOfRange(0, 5)
        } else if (total >= RankEnum.TOP_3000.valueRank && total < RankEnum.TOP_3500.valueRank) {
            currentListRankStandings = listRankStandings.copyOfRange(0, 6)
        } else if (total >= RankEnum.TOP_3500.valueRank && total < RankEnum.TOP_4000.valueRank) {
            currentListRankStandings = listRankStandings.copyOfRange(0, 7)
        } else if (total >= RankEnum.TOP_4000.valueRank && total < RankEnum.TOP_4500.valueRank) {
            currentListRankStandings = listRankStandings.copyOfRange(0, 8)
        } else if (total >= RankEnum.TOP_4500.valueRank && total < RankEnum.TOP_5000.valueRank) {
            currentListRankStandings = listRankStandings.copyOfRange(0, 9)
        } else {
            // Anything no earlier branch caught, including totals of TOP_5000.valueRank or more,
            // keeps all ten names.
            currentListRankStandings = listRankStandings.copyOfRange(0, 10)
        }
    }
}
