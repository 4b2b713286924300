/*
 * Serves country names, ISO codes and US state codes from fixed lists, and finds a flag drawable
 * by ISO code. Lookups scan the parsed country list in order and return the first exact match.
 */
package com.syvavex.base.manageaccount

import com.syvavex.base.BaseApplication

/**
 * The countries of the pickers with their ISO codes, the US states, and the country flags
 * (drawables named "flag_" and the lower-case ISO code).
 */
object CountriesManager {
    /** Name, ISO code and the phone code of the phone list ("+1U" for the USA, "+1" for Canada). */
    private val countries = ("USA:US:1U,Argentina:AR:54,Australia:AU:61,Austria:AT:43,Belgium:BE:32,Brazil:BR:55," +
            "Canada:CA:1,China:CN:86,Denmark:DK:45,Finland:FI:358,France:FR:33,Germany:DE:49,Greece:GR:30,India:IN:91," +
            "Ireland:IE:353,Israel:IL:972,Italy:IT:39,Japan:JP:81,Mexico:MX:52,Netherlands:NL:31,New Zealand:NZ:64," +
            "Norway:NO:47,Poland:PL:48,Portugal:PT:351,South Africa:ZA:27,Spain:ES:34,Sweden:SE:46,Switzerland:CH:41," +
            "Turkey:TR:90,Ukraine:UA:380,United Kingdom:GB:44").split(",").map { it.split(":") }

    /**
     * Names come in list order, with the USA first.
     */
    fun countryList(): List<String> = countries.map { it[0] }

    /** The ISO code of a country name of the list, or null. */
    fun getCode(name: String?): String? = countries.firstOrNull { it[0] == name }?.get(1)

    /** The ISO code of a phone code of the list ("+44"), or null. */
    @JvmStatic
    fun getCodeOfPhone(phone: String?): String? = countries.firstOrNull { "+" + it[2] == phone }?.get(1)

    /**
     * The string is split anew on every call, so each caller gets its own list; DC is included.
     */
    fun USAStates(): List<String> = ("AL,AK,AZ,AR,CA,CO,CT,DE,DC,FL,GA,HI,ID,IL,IN,IA,KS,KY,LA,ME,MD,MA,MI,MN,MS,MO," +
            "MT,NE,NV,NH,NJ,NM,NY,NC,ND,OH,OK,OR,PA,RI,SC,SD,TN,TX,UT,VT,VA,WA,WV,WI,WY").split(",")

    /** The flag drawable of an ISO country code, or -1 when there is none. */
    fun getCountryFlag(ccode: String?): Int {
        val context = BaseApplication.getInstance()
        // A null or empty code skips the lookup, and getIdentifier also returns 0 when no drawable
        // has that name. For example, GB looks up flag_gb.
        val id = if (ccode.isNullOrEmpty()) 0
        else context.resources.getIdentifier("flag_" + ccode.lowercase(), "drawable", context.packageName)
        // Zero becomes -1, so callers test for -1, not 0.
        return if (id == 0) -1 else id
    }
}
