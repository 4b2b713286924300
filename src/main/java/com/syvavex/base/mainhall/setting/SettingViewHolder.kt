/*
 * Binds one settings row in a RecyclerView: a titled row gets a switch backed by
 * SettingPreferences, while an untitled row shows blank text and no switch. The fingerprint row,
 * recognized by its resolved title text, reads useFingerprint and passes clicks to a callback
 * instead of saving them.
 */
package com.syvavex.base.mainhall.setting

import android.view.View
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R
import com.syvavex.base.data.preferences.SettingPreferences

class SettingViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

    /**
     * Resolved once per holder so bind can compare titles by text rather than by resource id.
     */
    private val resTitleFingerPrint = itemView.resources.getString(R.string.preferences_fingerprint)

    fun bind (item: SettingItemModel, isNeedShowFingerPrintCheckBox: Boolean, biometricCallback: ((Switch) -> Unit)) {
        // Reset on every bind, since a reused holder may have been hidden as the fingerprint row.
        itemView.visibility = View.VISIBLE

        item.title?.let { title ->
            itemView.findViewById<Switch>(R.id.checkbox).visibility = View.VISIBLE

            // The title holds a string resource id written as "@<id>"
            val resTitleId = title.removePrefix("@").toInt()
            val preferencesTitle = itemView.resources.getString(resTitleId)

            itemView.findViewById<TextView>(R.id.textPreferences).text = preferencesTitle


            if(preferencesTitle == resTitleFingerPrint){
                showItemBiometric(isNeedShowFingerPrintCheckBox, biometricCallback)
            } else {
                // Titled non-fingerprint items must have a non-null key and defaultBoolean, or
                // this throws.
                itemView.findViewById<Switch>(R.id.checkbox).isChecked =
                    SettingPreferences.getInstance().getBoolean(item.key!!, item.defaultBoolean!!)

                // The listener is replaced on each bind, so a reused holder writes only to the
                // current item's key.
                itemView.findViewById<Switch>(R.id.checkbox).setOnClickListener {
                    SettingPreferences.getInstance().saveBoolean(item.key!!, it.findViewById<Switch>(R.id.checkbox).isChecked)
                }
            }
        } ?: run {
            itemView.findViewById<TextView>(R.id.textPreferences).text = ""
            itemView.findViewById<Switch>(R.id.checkbox).visibility = View.GONE
        }

    }

    private fun showItemBiometric(isNeedShowFingerPrintCheckBox : Boolean, biometricCallback: (Switch) -> Unit){
        // Hidden here; bind makes the row visible again each time a holder is reused.
        if (!isNeedShowFingerPrintCheckBox) {
            itemView.visibility = View.GONE
        }
        itemView.findViewById<Switch>(R.id.checkbox).isChecked =
            SettingPreferences.getInstance().useFingerprint

        // Clicks are not saved here; the callback gets the switch to act on.
        itemView.findViewById<Switch>(R.id.checkbox).setOnClickListener {
            biometricCallback(it.findViewById(R.id.checkbox))
        }
    }
}
