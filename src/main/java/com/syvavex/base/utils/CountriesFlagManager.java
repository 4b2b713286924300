package com.syvavex.base.utils;

import com.syvavex.base.manageaccount.CountriesManager;

import java.util.Locale;

/**
 * Maps a phone code of the country list ("+44"; "+1U" for the USA, "+1" for Canada) to the name of
 * its flag drawable, "flag_" plus the ISO country code, e.g. "flag_gb".
 */
public class CountriesFlagManager {
    /**
     * Returns null for a code that is not in the list.
     */
    public String getFlagCode(String code) {
        String iso = CountriesManager.getCodeOfPhone(code);
        return iso == null ? null : "flag_" + iso.toLowerCase(Locale.US);
    }
}
