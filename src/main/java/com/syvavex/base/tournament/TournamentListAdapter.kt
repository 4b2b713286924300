/*
 * Sorts tournaments into pending, started and finished lists and shows them as one flat list, with
 * each non-empty section opened by a header row. getItem walks the sections in that order and
 * returns null for header positions. getItemViewType, isEnabled and getView all branch on that
 * null, and setTournaments refills the lists and refreshes the list view.
 */
package com.syvavex.base.tournament

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.appcompat.app.AppCompatActivity
import com.syvavex.base.R
import com.syvavex.base.model.Tournament

class TournamentListAdapter(val context: AppCompatActivity) : BaseAdapter()  {

    var pendingTournaments =  ArrayList<Tournament>()
    var startedTournaments =  ArrayList<Tournament>()
    var finishedTournaments =  ArrayList<Tournament>()


    fun setTournaments(tournaments: List<Tournament>){
        pendingTournaments.clear()
        startedTournaments.clear()
        finishedTournaments.clear()
        for (t in tournaments) {
            // Tournaments with a null status are skipped, and each section keeps the input order.
            when(t.status ?: continue) {
                Tournament.Status.PENDING -> pendingTournaments.add(t)
                Tournament.Status.STARTED -> startedTournaments.add(t)
                Tournament.Status.FINISHED -> finishedTournaments.add(t)
            }
        }
        notifyDataSetChanged()
    }


    /**
     * Called only for header rows. With 2 pending and 3 started, the headers at 0 and 3 give
     * PENDING and STARTED, and the finished header at 7 falls through to FINISHED.
     */
    fun getStatusForPosition(position: Int): Tournament.Status {
        return when {
            pendingTournaments.count() > 0 && position <= pendingTournaments.count() -> Tournament.Status.PENDING
            startedTournaments.count() > 0 && position <= pendingTournaments.count()+startedTournaments.count() -> Tournament.Status.STARTED
            else -> Tournament.Status.FINISHED
        }
    }

    /**
     * Type 1 marks a header and 0 a tournament, which matches the two types from getViewTypeCount.
     */
    override fun getItemViewType(position: Int) =
        if (getItem(position) == null) 1 else 0

    // Each non-empty section starts with a header row, for which null is returned
    override fun getItem(position: Int): Any? {
        // Example with 2 pending and 3 started: position 4 drops to 3 after the pending header,
        // then to 1 after the two pending items, then to 0 after the started header, giving the
        // first started tournament.
        var pos = position

        when{
            pos == 0 -> return null

            // An empty section changes nothing, so the next section's header takes pos 0.
            pendingTournaments.count() > 0 -> {
                pos--
                if(pos < pendingTournaments.count()) {
                    return pendingTournaments[pos]
                }
                pos -= pendingTournaments.count()
            }
        }

        when{
            pos == 0 -> return null

            startedTournaments.count() > 0 -> {
                pos--
                if(pos < startedTournaments.count()) {
                    return startedTournaments[pos]
                }
                pos -= startedTournaments.count()
            }
        }

        when{
            pos == 0 -> return null

            finishedTournaments.count() > 0 -> {
                pos--
                if(pos < finishedTournaments.count()) {
                    return finishedTournaments[pos]
                }
                pos -= finishedTournaments.count()
            }
        }

        // Reached only for positions at or beyond getCount.
        return null
    }

    // Every non-empty section counts its items plus one header row
    override fun getCount(): Int {
        var length = 0

        if(pendingTournaments.count() > 0) {
            length += pendingTournaments.count() + 1
        }

        if(startedTournaments.count() > 0) {
            length += startedTournaments.count() + 1
        }

        if(finishedTournaments.count() > 0) {
            length += finishedTournaments.count() + 1
        }
        return length
    }

    override fun areAllItemsEnabled() = false

    override fun isEnabled(position: Int) =
        getItem(position) is Tournament

    override fun getViewTypeCount() = 2

    /**
     * Every row reports id 0, so rows cannot be told apart by id.
     */
    override fun getItemId(position: Int) = 0L

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val t = getItem(position)

        return if(t == null) {
            // A recycled view is cast without a check; the list reuses views only within the same
            // view type, so it is a header here.
            val view: TournamentHeader = convertView as TournamentHeader?
                    ?: context.layoutInflater.inflate(R.layout.tournament_header, parent, false) as TournamentHeader
            view.setStatus(getStatusForPosition(position))
            view
        } else {
            val view: TournamentCell = convertView as TournamentCell?
                    ?: context.layoutInflater.inflate(R.layout.tournament_cell, parent, false) as TournamentCell
            view.tournament = t as Tournament?
            view
        }
    }
}
