/*
 * Shows a list of challenges that is fetched again each time the screen resumes, so it reflects
 * the latest server response. onCreate connects the RecyclerView to a single adapter that lives as
 * long as the activity. onResume asks the interactor for the list and passes any non-null
 * challenges to that adapter, which then redraws.
 */
package com.syvavex.base.ladder.presentation.activities.challengeList

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.data.network.ApiService
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.ChallengeListInteractor
import com.syvavex.base.ladder.presentation.activities.challengeList.recycler.ChallengeListAdapter
import com.zenberel.utils.ButtonPlus

class LadderChallengeListActivity : BaseActivity() {
    /**
     * Built once per activity instance and reused across resumes, so each fetch replaces its rows
     * rather than creating a new adapter.
     */
    private var adapter: ChallengeListAdapter = ChallengeListAdapter(this)
    private val api: ApiService = NetworkClient.getInstance().api
    private val challengeListInteractor = ChallengeListInteractor(api)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ladder_chalenge_list)
        val recyclerView = findViewById<RecyclerView>(R.id.content)
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter
        findViewById<ButtonPlus>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one after onCreate. A failed call, or a
        // response with null challenges, leaves the adapter's current rows untouched.
        challengeListInteractor.getChallengeList { response, error ->
            if (error == null && response != null) {
                val challengeList = response.challenges
                if (challengeList != null) {
                    // Copies the challenges into a new mutable list; the adapter's setter itself
                    // calls notifyDataSetChanged when assigned.
                    adapter.challengeList = challengeList.toMutableList()
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Returns true so that BaseActivity treats this screen as requiring authorization.
     */
    override fun isAuthorizationRequires() = true

    companion object {
        /**
         * Starts this screen without any extras.
         */
        fun newInstance(context: Context): Unit =
            context.startActivity(Intent(context, LadderChallengeListActivity::class.java))
    }
}
