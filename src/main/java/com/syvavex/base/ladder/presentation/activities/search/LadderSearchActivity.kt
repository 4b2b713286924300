/*
 * Searches players as the user types. Each text change cancels the pending job and schedules a new
 * one that waits 600 ms. For non-empty text, that job then queries SearchPlayerInteractor with
 * spaces removed. The callback shows an error dialog on failure, or hands the player list to
 * onPlayersLoaded, which sets up the adapter on the first results and afterwards only swaps the
 * list.
 */
package com.syvavex.base.ladder.presentation.activities.search

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.data.model.search.SearchPlayer
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.SearchPlayerInteractor
import com.syvavex.base.ladder.presentation.activities.search.recycler.LadderSearchAdapter
import com.syvavex.base.ui.dialogs.DialogHelper
import com.zenberel.utils.ButtonPlus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

class LadderSearchActivity : BaseActivity() {

    private val api = NetworkClient.getInstance().api

    val interactor: SearchPlayerInteractor = SearchPlayerInteractor(api)

    private var searchAdapter: LadderSearchAdapter? = null

    /**
     * Holds the last scheduled search so the next keystroke can cancel it before its delay ends.
     */
    private var delaySearchJob: Deferred<Unit>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ladder_search)
        setOnClickListener()
    }

    private fun setOnClickListener() {
        findViewById<ButtonPlus>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }
        findViewById<EditText>(R.id.searchPlayerEditText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Reads the field itself rather than s; every keystroke restarts the debounce.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                delaySearch(findViewById<EditText>(R.id.searchPlayerEditText)!!.text.toString())
            }
        })
    }

    fun delaySearch(searchText: String){
        // Example: typing 'a' then 'b' 200 ms apart cancels the 'a' job mid-delay, so only 'ab' is
        // searched, 600 ms after the last key.
        delaySearchJob?.cancel()
        delaySearchJob = CoroutineScope(Dispatchers.Main).async {
            // Wait for typing to pause before searching
            delay(600)
            // Empty text sends no request and leaves the current results showing.
            if (searchText.length > 0) {
                // Spaces are stripped, so 'john smith' is sent as 'johnsmith'.
                interactor.searchPlayers(searchText.replace(" ", ""), { result, exception ->
                    when {
                        exception != null -> {
                            DialogHelper(this@LadderSearchActivity).showErrorDialog(exception?.message)
                        }
                        result != null -> {
                            onPlayersLoaded(result?.players)
                        }
                    }
                })
            }
        }
    }

    fun onPlayersLoaded(players: List<SearchPlayer>?) {
        // The first result creates the adapter and attaches a vertical LinearLayoutManager; later
        // results reuse both.
        if (searchAdapter == null) {
            searchAdapter = LadderSearchAdapter(this)
            findViewById<RecyclerView>(R.id.searchPlayersRecycler)!!.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            findViewById<RecyclerView>(R.id.searchPlayersRecycler)!!.adapter = searchAdapter
        }
        searchAdapter!!.players = players


    }

    override fun isAuthorizationRequires(): Boolean {
        return true
    }
}
