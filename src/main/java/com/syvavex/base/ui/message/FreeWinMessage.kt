/*
 * Messenger message tied to BaseGameActivity that, when shown, builds a ResultsActivity dialog
 * from the title, message and optional sharing object instead of an AlertDialog, widens it to full
 * width, and calls cancel once dismissed.
 */
package com.syvavex.base.ui.message

import android.app.AlertDialog
import android.content.Context
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.syvavex.base.Messenger
import com.syvavex.base.game.BaseGameActivity
import com.syvavex.base.game.ResultsActivity
import com.syvavex.base.utils.Sharing
import java.util.LinkedList

class FreeWinMessage(
	title: String?, message: String?,
	private val sharingObject: Sharing.SharingObject?,
	val cancel: (() -> Unit)? = null
) : Messenger.Message(
	BaseGameActivity::class.java,
	title,
	message,
	LinkedList(),
	null,
	null,
	null,
	true
) {
	override fun showDialog(context: Context?): AlertDialog? {
		ResultsActivity(
			context,
			title,
			message,
			sharingObject
		)
			.also {
				it.setOnDismissListener {
					cancel?.invoke()
				}
				it.window?.attributes?.width = ViewGroup.LayoutParams.MATCH_PARENT
				// Shown only while the host is alive; a non-null context must be an
				// AppCompatActivity or this cast throws.
				if (context != null && !(context as AppCompatActivity).isFinishing) {
					it.show()
				}
			}

		return null
	}
}
