/*
 * Binds a LastResultItem row. The text goes into the text view at once. The opponent's avatar is
 * then loaded by id through AvatarsLoader, in a coroutine on the main dispatcher. The public
 * setData casts the item and forwards it to the private overload, which calls setImage last.
 */
package com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.viewHolders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.syvavex.base.R
import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.model.Item
import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.model.LastResultItem
import com.syvavex.base.tournament.AvatarsLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PlayerLastGameViewHolder(view: View) : LadderPlayerInfoViewHolder(view) {

    override fun setData(item: Item) {
        // Any item that is not a LastResultItem throws on this cast.
        val it = item as LastResultItem
        setData(it)

    }

    private fun setData(lastResultItem: LastResultItem) {
        val caption = view.findViewById<TextView>(R.id.text)
        caption.text = lastResultItem.text
        setImage(lastResultItem.oppId)

    }

    /**
     * oppId may be null; it is passed to the loader unchanged.
     */
    private fun setImage(oppId: String?){
        CoroutineScope(Dispatchers.Main).launch {
            // Clear the previous avatar before loading the new one
            view?.findViewById<ImageView>(R.id.image)?.setImageBitmap(null)
            AvatarsLoader.getInstance().downloadImageToTheView(oppId, view.findViewById<ImageView>(R.id.image))
        }
    }


}
