package com.syvavex.base.manageaccount

import com.syvavex.base.BaseApplication

/**
 * The countries of the pickers with their ISO codes, the US states, and the country flags
 * (drawables named "flag_" and the lower-case ISO code).
 */
object CountriesManager {
    private val countries = ("USA:US,Argentina:AR,Australia:AU,Austria:AT,Belgium:BE,Brazil:BR,Canada:CA,China:CN," +
            "Denmark:DK,Finland:FI,France:FR,Germany:DE,Greece:GR,India:IN,Ireland:IE,Israel:IL,Italy:IT,Japan:JP," +
            "Mexico:MX,Netherlands:NL,New Zealand:NZ,Norway:NO,Poland:PL,Portugal:PT,South Africa:ZA,Spain:ES," +
            "Sweden:SE,Switzerland:CH,Turkey:TR,Ukraine:UA,United Kingdom:GB").split(",").map { it.split(":") }

    fun countryList(): List<String> = countries.map { it[0] }

    /** The ISO code of a country name of the list, or null. */
    fun getCode(name: String?): String? = countries.firstOrNull { it[0] == name }?.get(1)

    fun USAStates(): List<String> = ("AL,AK,AZ,AR,CA,CO,CT,DE,DC,FL,GA,HI,ID,IL,IN,IA,KS,KY,LA,ME,MD,MA,MI,MN,MS,MO," +
            "MT,NE,NV,NH,NJ,NM,NY,NC,ND,OH,OK,OR,PA,RI,SC,SD,TN,TX,UT,VT,VA,WA,WV,WI,WY").split(",")

    /** The flag drawable of an ISO country code, or -1 when there is none. */
    fun getCountryFlag(ccode: String?): Int {
        val context = BaseApplication.getInstance()
        val id = if (ccode.isNullOrEmpty()) 0
        else context.resources.getIdentifier("flag_" + ccode.lowercase(), "drawable", context.packageName)
        return if (id == 0) -1 else id
    }
}
