/*
 * Holds one pager message's text and raw timestamp string, both mapped from JSON through Gson. It
 * can format that timestamp for display.
 */
package com.syvavex.base.pager

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class PagerMessage(
	@SerializedName("Message") val text: String? = null,
	@SerializedName("TimeStamp") val timeStamp: String? = null
) : Serializable {
	/**
	 * Parses the timestamp as "MMM dd yyyy h:mma" with US month names, then writes it back as "MMM
	 * dd h:mma", dropping the year. Both formats use the device's default time zone. A null or
	 * unparseable timestamp falls back to the current time, so this never throws ParseException.
	 */
	fun formatTimestamp(): String {
		val format = SimpleDateFormat("MMM dd h:mma", Locale("en"))
		format.timeZone = TimeZone.getDefault()
		val input = SimpleDateFormat("MMM dd yyyy h:mma", Locale.US)
		val date = try {
			timeStamp?.let { input.parse(it) } ?: Date()
		} catch (e: ParseException) {
			Date()
		}
		return format.format(date)
	}
}
