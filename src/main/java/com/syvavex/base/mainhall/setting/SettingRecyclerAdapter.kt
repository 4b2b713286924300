/*
 * Shows the parsed setting items as rows inflated from layout_preferences_item. Each row's
 * SettingViewHolder gets its model, the fingerprint visibility flag and the switch callback.
 */
package com.syvavex.base.mainhall.setting

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Switch

import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R

class SettingRecyclerAdapter(
        private var itemList: List<SettingItemModel>?,
        private val isNeedShowFingerPrintCheckBox: Boolean,
        private val biometricCallback: (Switch) -> Unit
) : RecyclerView.Adapter<SettingViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingViewHolder {
        val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.layout_preferences_item, parent, false)
        return SettingViewHolder(view)
    }

    /**
     * A null list shows no rows.
     */
    override fun getItemCount() = itemList?.size ?: 0

    override fun onBindViewHolder(holder: SettingViewHolder, position: Int) {
        holder.bind(itemList!![position], isNeedShowFingerPrintCheckBox, biometricCallback)
    }
}
