/*
 * Bundles pager messages and challenges, both nullable, into one Serializable value.
 */
package com.syvavex.base.pager

import java.io.Serializable

data class Pager(
	val messages: List<PagerMessage>? = null,
	val challenges: List<Challenge>? = null
) : Serializable
