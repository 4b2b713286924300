/*
 * Shows a user's ladder points statement as a list. onCreate sets the layout and the back button.
 * Each onResume shows the loader, hides the empty-list message and asks PointsInteractor for
 * ladder points, using the user id and pts strings that newInstance put into the intent. The
 * callback hides the loader, builds a LadderPointsAdapter from the result, and shows the empty
 * message only when the statement has no entries. isAuthorizationRequires returns true.
 */
package com.syvavex.base.ladder.presentation.activities.ladderPoints

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.data.network.ApiService
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.PointsInteractor
import com.syvavex.base.ladder.presentation.activities.ladderPoints.recycler.LadderPointsAdapter
import com.zenberel.utils.ButtonPlus

class LadderPointsActivity : BaseActivity() {
    /**
     * The api is taken from the NetworkClient instance when the activity is constructed, and the
     * interactor below wraps it.
     */
    private val api: ApiService = NetworkClient.getInstance().api
    private var pointsInteractor: PointsInteractor = PointsInteractor(api)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ladder_points)

        findViewById<ButtonPlus>(R.id.backButton).setOnClickListener { onBackPressed() }
    }

    override fun onResume() {
        super.onResume()
            // This runs on every resume, so returning to the screen reloads the data; the loader
            // stays visible until the callback fires.
            val progressBar: View = this.findViewById(R.id.loading_progress)
            progressBar.visibility = View.VISIBLE
            findViewById<TextView>(R.id.noPointsTV).visibility = View.GONE
            // A missing extra becomes an empty string rather than null, and the callback's second
            // argument is ignored.
            pointsInteractor.getLadderPoints(intent.getStringExtra(USER_ID_ARG) ?: "", intent.getStringExtra(PTS_ARG)
                    ?: "") { points, _ ->
                findViewById<View>(R.id.loading_progress).visibility = View.GONE
                // When points is null, only the loader is hidden; the list and the empty message
                // are left as they were.
                points?.let {
                    with(findViewById<RecyclerView>(R.id.content_recycler)) {
                        adapter = LadderPointsAdapter(it, this@LadderPointsActivity)
                        layoutManager = LinearLayoutManager(this@LadderPointsActivity, LinearLayoutManager.VERTICAL, false)
                        // For example, zero statement entries make the message visible, while the
                        // adapter still shows its two leading rows.
                        this@LadderPointsActivity.findViewById<TextView>(R.id.noPointsTV).visibility =
                                if (it.statement.size > 0) View.GONE else View.VISIBLE
                    }
                }
            }
    }

    override fun isAuthorizationRequires(): Boolean {
        return true
    }

    companion object {
        private const val USER_ID_ARG = "uid"
        private const val PTS_ARG = "pts"
        /**
         * Starts the activity directly and returns nothing; userId is sent as text, so 42L becomes
         * "42", which onResume reads back.
         */
        fun newInstance(context: Context, userId: Long, pts: String) {
            val detailsIntent = Intent(context, LadderPointsActivity::class.java)
            detailsIntent.putExtra(USER_ID_ARG, userId.toString())
            detailsIntent.putExtra(PTS_ARG, pts)
            context.startActivity(detailsIntent)
        }
    }
}
