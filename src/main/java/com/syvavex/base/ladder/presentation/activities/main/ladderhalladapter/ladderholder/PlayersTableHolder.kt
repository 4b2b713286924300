/*
 * Binds one row of the top-players table, with four players side by side. The rank, name and
 * avatar views of all four columns are looked up once, when the holder is built. bind fills those
 * views and starts Picasso loads of the avatars. It also makes each name clickable, so the name
 * opens that player's details through showPlayerInfo.
 */
package com.syvavex.base.ladder.presentation.activities.main.ladderhalladapter.ladderholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R
import com.syvavex.base.ladder.model.Player
import com.syvavex.base.ladder.presentation.activities.playerInfo.LadderPlayerInfoActivity
import com.squareup.picasso.Picasso

class PlayersTableHolder(private val view: View) : RecyclerView.ViewHolder(view) {

    var rangColumn1: TextView? = view.findViewById(R.id.rangColumn1)
    var rangColumn2: TextView? = view.findViewById(R.id.rangColumn2)
    var rangColumn3: TextView? = view.findViewById(R.id.rangColumn3)
    var rangColumn4: TextView? = view.findViewById(R.id.rangColumn4)
    var userNameCol1: TextView? = view.findViewById(R.id.userNameCol1)
    var userNameCol2: TextView? = view.findViewById(R.id.userNameCol2)
    var userNameCol3: TextView? = view.findViewById(R.id.userNameCol3)
    var userNameCol4: TextView? = view.findViewById(R.id.userNameCol4)
    var userAvatarCol1: ImageView? = view.findViewById(R.id.userAvatarCol1)
    var userAvatarCol2: ImageView? = view.findViewById(R.id.userAvatarCol2)
    var userAvatarCol3: ImageView? = view.findViewById(R.id.userAvatarCol3)
    var userAvatarCol4: ImageView? = view.findViewById(R.id.userAvatarCol4)

    /**
     * Every view is force-unwrapped, so the row layout must contain all twelve ids. Click
     * listeners are replaced on each bind, so a recycled holder opens the players it now shows,
     * not the ones it showed before.
     */
    fun bind(playersCol1: Player, playersCol2: Player, playersCol3: Player, playersCol4: Player) {
        this.rangColumn1!!.text = playersCol1.rank.toString()
        this.rangColumn2!!.text = playersCol2.rank.toString()
        this.rangColumn3!!.text = playersCol3.rank.toString()
        this.rangColumn4!!.text = playersCol4.rank.toString()
        this.userNameCol1!!.text = playersCol1.usr
        this.userNameCol2!!.text = playersCol2.usr
        this.userNameCol3!!.text = playersCol3.usr
        this.userNameCol4!!.text = playersCol4.usr
        // Picasso loads each avatar asynchronously and puts it into the image view once it is
        // ready.
        Picasso.get().load(playersCol1.avatar).into(this.userAvatarCol1)
        Picasso.get().load(playersCol2.avatar).into(this.userAvatarCol2)
        Picasso.get().load(playersCol3.avatar).into(this.userAvatarCol3)
        Picasso.get().load(playersCol4.avatar).into(this.userAvatarCol4)

        this.userNameCol1!!.setOnClickListener {
            showPlayerInfo(playersCol1)
        }
        this.userNameCol2!!.setOnClickListener {
            showPlayerInfo(playersCol2)
        }
        this.userNameCol3!!.setOnClickListener {
            showPlayerInfo(playersCol3)
        }
        this.userNameCol4!!.setOnClickListener {
            showPlayerInfo(playersCol4)
        }
    }

    /**
     * Passes this row view's context and the player's userID, converted to Long, to
     * LadderPlayerInfoActivity.newInstance.
     */
    fun showPlayerInfo(user: Player) {
        LadderPlayerInfoActivity.newInstance(view.context, user.userID.toLong())
    }
}
