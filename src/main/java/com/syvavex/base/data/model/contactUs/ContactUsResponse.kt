package com.syvavex.base.data.model.contactUs

/**
 * categories maps each topic's id (sent back as "category") to the text shown in the picker.
 */
data class ContactUsResponse(
    val code: Int? = null,
    val key: String? = null,
    val categories: Map<String?, String?>? = null
)
