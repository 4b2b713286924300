package com.syvavex.base.mainhall.setting

/**
 * One entry of R.xml.preferences: title is "@<string resource id>", key and defaultBoolean name the
 * saved switch. All null for a spacer row.
 */
data class SettingItemModel(val title: String?, val key: String?, val defaultBoolean: Boolean?)
