/*
 * Loads the signed-in player's game statistics and shows a calculator that projects their rating
 * or ladder rank after a win or a loss. onCreate first fetches the calculator data and copies the
 * first entry's game counts and average opponent rating into the x-prefixed fields. It then
 * fetches the ladder data and calls initCalcs, which fills the form and wires the radio group and
 * the single result button. Rating projections read those stored fields through projectRaiting, so
 * they must be set before initCalcs runs. Rank projections use only the two numbers typed into the
 * form.
 */
package com.syvavex.base.ladder.presentation.activities.calc

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.CalculatorPlayerInfoInteractor
import com.syvavex.base.data.network.interactors.LadderPlayerInfoInteractor
import com.syvavex.base.httpserver.HTTPClient
import com.zenberel.utils.ButtonPlus
import com.zenberel.utils.SafeProgressDialog
import kotlin.math.floor

class LadderCalcActivity : BaseActivity() {

    /**
     * One API instance is created when the activity is constructed and shared by both interactors.
     */
    private val api = NetworkClient.instance.getApi()
    val ladderPlayerInfoInteractor = LadderPlayerInfoInteractor(api)
    private val calculatorPlayerInfoInteractor = CalculatorPlayerInfoInteractor(api)

    /**
     * These hold zero until the calculator request succeeds; projectRaiting reads them on every
     * rating calculation.
     */
    var xNGames = 0.0
    var xNWins = 0.0
    var xNLost = 0.0
    var xAvgOppRating = 0
    var xNDraw = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ladder_calculators)

        val dialog = SafeProgressDialog.show(this, getString(R.string.loading), getString(R.string.wait))
        dialog.show()


        // When no data arrives, initCalcs is never called, so the form keeps its layout defaults
        // and the button gets no click listener.
        calculatorPlayerInfoInteractor.getCalculatorPlayerInfo { data, error ->
            if (data == null) {
                dialog.dismiss()
                Toast.makeText(this@LadderCalcActivity, "Could not load calculator data", Toast.LENGTH_LONG).show()
                return@getCalculatorPlayerInfo
            }
            data?.let {
                xNGames = data.data[0].nGames
                xNWins = data.data[0].nWon
                xNLost = data.data[0].nLost
                xAvgOppRating = data.data[0].avgOppRating
                xNDraw = data.data[0].nDraw

                // initCalcs runs even when the ladder request fails. A null ladderInfo then
                // disables the rank option, because only a value of 1 enables it. The dialog is
                // dismissed here once the ladder request returns.
                ladderPlayerInfoInteractor.getLadderPlayerInfo(HTTPClient.getInstance().userId.toString()) { ladderInfo, err ->
                    initCalcs(data.rank, data.data[0].rating, ladderInfo?.ladderPlayer)
                    dialog.dismiss()
                }
            }
        }

        findViewById<ButtonPlus>(R.id.backButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                onBackPressed()
            }

        })
    }

    /**
     * rank and raiting come from the calculator response; only an isLadderPlayer of exactly 1
     * leaves the rank option usable, so null, 0 and any other value disable it.
     */
    fun initCalcs(rank: Int, raiting: Int, isLadderPlayer: Int? = 0) {
        findViewById<EditText>(R.id.myRating).setText(raiting.toString())
        // The rating option is checked before the change listener below is attached, so that
        // listener does not fire for it; the click listener set next supplies the initial rating
        // behaviour instead.
        findViewById<RadioGroup>(R.id.calcGroup).check(R.id.ratingRadioBtn)

        if (isLadderPlayer != 1) {
            findViewById<RadioButton>(R.id.rankRadioBtn).apply {
                isEnabled = false
                text = "Rank (only Ladder Players)"
            }
        }

        findViewById<Button>(R.id.makeCalcBtn).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val valueWon = getWinRatingValue(findViewById<EditText>(R.id.myRating).text.toString(), findViewById<EditText>(R.id.theirRating).text.toString())
                val valueLost = getLoseRatingValue(findViewById<EditText>(R.id.myRating).text.toString(), findViewById<EditText>(R.id.theirRating).text.toString())

                findViewById<TextView>(R.id.winResult).text = "if you WIN your rating will be: " + valueWon
                findViewById<TextView>(R.id.loseResult).text = "if you LOSE your rating will be: " + valueLost

            }

        } )

        // Each switch replaces the button's click listener, so one button serves both modes, and
        // it clears the earlier results.
        findViewById<RadioGroup>(R.id.calcGroup).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener{
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                when (checkedId) {
                    R.id.ratingRadioBtn -> {
                        findViewById<LinearLayout>(R.id.ratingCalc).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.rankCalc).visibility = View.GONE
                        // Switching back to rating puts the loaded rating back in the field,
                        // replacing anything the user typed; the opponent field is left as it was.
                        findViewById<EditText>(R.id.myRating).setText(raiting.toString())

                        findViewById<TextView>(R.id.winResult).text = "if you WIN your rating will be:"
                        findViewById<TextView>(R.id.loseResult).text = "if you LOSE your rating will be:"

                        findViewById<Button>(R.id.makeCalcBtn).setOnClickListener(object : View.OnClickListener{
                            override fun onClick(v: View?) {
                                val valueWon = getWinRatingValue(findViewById<EditText>(R.id.myRating).text.toString(), findViewById<EditText>(R.id.theirRating).text.toString())
                                val valueLost = getLoseRatingValue(findViewById<EditText>(R.id.myRating).text.toString(), findViewById<EditText>(R.id.theirRating).text.toString())

                                findViewById<TextView>(R.id.winResult).text = "if you WIN your rating will be: " + valueWon
                                findViewById<TextView>(R.id.loseResult).text = "if you LOSE your rating will be: " + valueLost

                            }

                        } )

                    }

                    R.id.rankRadioBtn -> {
                        findViewById<LinearLayout>(R.id.ratingCalc).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.rankCalc).visibility = View.VISIBLE
                        findViewById<EditText>(R.id.myRank).setText(rank.toString())

                        findViewById<TextView>(R.id.winResult).text = "if you WIN your rank will be:"
                        findViewById<TextView>(R.id.loseResult).text = "if you LOSE your rank will be:"

                        findViewById<Button>(R.id.makeCalcBtn).setOnClickListener(object : View.OnClickListener{
                            override fun onClick(v: View?) {
                                val valueWon = getWinRankValue(findViewById<EditText>(R.id.myRank).text.toString(), findViewById<EditText>(R.id.theirRank).text.toString())
                                val valueLost = getLoseRankValue(findViewById<EditText>(R.id.myRank).text.toString(), findViewById<EditText>(R.id.theirRank).text.toString())

                                findViewById<TextView>(R.id.winResult).text = "if you WIN your rank will be: " + valueWon
                                findViewById<TextView>(R.id.loseResult).text = "if you LOSE your rank will be: " + valueLost

                            }

                        } )

                    }
                }
            }

        })
    }
    override fun isAuthorizationRequires(): Boolean {
        return true
    }

    /**
     * An empty or non-integer field throws NumberFormatException, which returns the "All fields
     * must be filled" text; ratings are checked before any projection.
     */
    fun getWinRatingValue(myValue: String, theirValue: String) : String {
        var value = "All fields must be filled"

        try {
            var xRaiting = myValue.toInt()
            var theirRaiting = theirValue.toInt()

            if (!checkRaitValueValidity(xRaiting, theirRaiting)) {
                return "Rating must be > 1000"
            }

            value = projectRaiting("W", xRaiting, theirRaiting).toString()
        } catch (e: NumberFormatException) {
            return value
        }

        return value
    }

    /**
     * Same parsing and checks as the win case, but the projection counts the game as a loss.
     */
    fun getLoseRatingValue(myValue: String, theirValue: String) : String {
        var value = "All fields must be filled"

        try {
            var xRaiting = myValue.toInt()
            var theirRaiting = theirValue.toInt()

            if (!checkRaitValueValidity(xRaiting, theirRaiting)) {
                return "Rating must be > 1000"
            }

            value = projectRaiting("L", xRaiting, theirRaiting).toString()
        } catch (e: NumberFormatException) {
            return value
        }

        return value
    }

    /**
     * The rank number is lowered by a win and raised by a loss, so a loss can only hand your place
     * to someone ranked just below you.
     */
    fun getLoseRankValue(myValue: String, theirValue: String) : String {
        var value = "All fields must be filled"

        try {
            var xRank = myValue.toInt()
            var theirRank = theirValue.toInt()

            if(!checkRankValueEqualValidity(xRank, theirRank)) {
                return "Ranks cannot be equal"
            }

            if (!checkRankValuePositiveValidity(xRank, theirRank)) {
                return "Rank must be positive number"
            }

            // Example: rank 5 losing to rank 6 gives 6. Losing to rank 11 gives floor((11 + 5) /
            // 2) = 8. Losing to anyone ranked above you (a smaller number) keeps 5. The last
            // branch always holds when reached, so every valid pair sets a value.
            if (xRank + 1 == theirRank) {
                value = theirRank.toString()
            } else if (theirRank <= xRank + 1) {
                value = xRank.toString()
            } else if (theirRank > xRank + 1) {
                value = (floor((theirRank + xRank).toDouble() / 2)).toInt().toString()
            }
        } catch (e: NumberFormatException) {
            return value
        }

        return value
    }

    /**
     * Mirrors the loss case: a win only moves you up when the opponent holds a smaller rank number
     * than yours.
     */
    fun getWinRankValue(myValue: String, theirValue: String) : String {
        var value = "All fields must be filled"

        try {
            var xRank = myValue.toInt()
            var theirRank = theirValue.toInt()

            if(!checkRankValueEqualValidity(xRank, theirRank)) {
                return "Ranks cannot be equal"
            }

            if (!checkRankValuePositiveValidity(xRank, theirRank)) {
                return "Rank must be positive number"
            }

            // Example: rank 7 beating rank 6 takes 6, and rank 10 beating rank 3 gives floor(13 /
            // 2) = 6. Beating anyone with a larger rank number keeps your own rank.
            if (xRank == theirRank + 1) {
                value = theirRank.toString()
            } else if (xRank <= theirRank + 1) {
                value = xRank.toString()
            } else if (xRank > theirRank + 1) {
                value = (floor((xRank + theirRank).toDouble() / 2)).toInt().toString()
            }
        } catch (e: NumberFormatException) {
            return value
        }

        return value
    }


    /**
     * Projects the rating after one more game: a provisional formula while the player has fewer
     * than 20 games including this one, standard Elo otherwise, then a 50-point limit either way.
     */
    private fun projectRaiting(matchResult: String, xRaiting: Int, theirRaiting: Int): Int {
        // Average opponent rating with this opponent included. Example: an average of 1500 over 10
        // games plus an opponent at 1600 gives (15000 + 1600) / 11, about 1509.09, rounded to
        // 1509.
        var proposedRaiting: Int =
            Math.round((xAvgOppRating * xNGames + theirRaiting) / (xNGames + 1)).toInt()
        // The projected game is counted here, so the provisional branch covers up to 18 stored
        // games.
        val nGames = xNGames + 1
        var nWins = xNWins
        var nLost = xNLost

        var newRating: Long = 0
        when (matchResult) {
            "W" -> nWins += 1.0
            "D" -> { } // a draw leaves wins and losses unchanged
            else -> nLost += 1.0
        }
        if (nGames < 20) {
            // Example: 1509 + 400 * (7 - 4) / 11 is about 1618.09, rounded to 1618. The 50-point
            // limit below then cuts this to xRaiting + 50 when xRaiting is below 1568.
            newRating = Math.round(
                    proposedRaiting + 400 * (nWins - nLost) / nGames)
            if (newRating < 0) newRating = 0 // negative rating is invalid
            // These keep a win from lowering and a loss from raising the provisional result.
            if (matchResult == "W" && newRating < xRaiting) newRating = xRaiting.toLong()
            if (matchResult == "L" && newRating > xRaiting) newRating = xRaiting.toLong()
        } else {
            // rating < 2100: 32, rating < 2400: 24, otherwise 16
            val kFactor: Int
            kFactor = if (xRaiting < 2100) 32 else if (xRaiting < 2400) 24 else 16

            // build new rating
            val expectedScore =
                1.0 / (1.0 + Math.pow(10.0, (theirRaiting - xRaiting) / 400.0))
            // Stays 0.0 for "L" and for any result string other than "W" or "D".
            var actualResult = 0.0
            when (matchResult) {
                "W" -> actualResult = 1.0

                "D" -> actualResult = 0.5
            }
            newRating = Math.round(
                    xRaiting + kFactor * (actualResult - expectedScore))
        }

        // limit to +/-50 points and cast back to an integer
        if (newRating - xRaiting.toLong() > 50) {
            newRating = (xRaiting + 50).toLong()
        } else if (xRaiting - newRating > 50) {
            newRating = (xRaiting - 50).toLong()
        }

        return newRating.toInt()
    }

    /**
     * 1000 itself passes, as it is the lowest allowed value.
     */
    private fun checkRaitValueValidity(myValue: Int, theirValue: Int): Boolean {
        return myValue >= 1000 && theirValue >= 1000
    }

    private fun checkRankValueEqualValidity(myValue: Int, theirValue: Int): Boolean {
        return myValue != theirValue
    }

    /**
     * Rank 1 is the lowest number accepted; zero and negatives are rejected.
     */
    private fun checkRankValuePositiveValidity(myValue: Int, theirValue: Int): Boolean {
        return myValue >= 1 && theirValue >= 1
    }

    companion object {

        /**
         * Starts this screen from the given context without passing any extras.
         */
        fun newInstance(context: Context) {
            context.startActivity(Intent(context, LadderCalcActivity::class.java))
        }
    }

}
