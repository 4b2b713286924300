package com.syvavex.base.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps a phone code of the country list ("+44"; "+1U" for the USA, "+1" for Canada) to the name of
 * its flag drawable, "flag_" plus the ISO country code, e.g. "flag_gb".
 */
public class CountriesFlagManager {
    private static final String CODES = "1U:us,1:ca,54:ar,61:au,43:at,32:be,55:br,86:cn,45:dk,358:fi,33:fr,"
            + "49:de,30:gr,91:in,353:ie,972:il,39:it,81:jp,52:mx,31:nl,64:nz,47:no,48:pl,351:pt,27:za,"
            + "34:es,46:se,41:ch,90:tr,380:ua,44:gb";
    private static final Map<String, String> flags = new HashMap<>();
    static {
        for (String pair : CODES.split(",")) {
            String[] p = pair.split(":");
            flags.put("+" + p[0], "flag_" + p[1]);
        }
    }

    /**
     * Returns null for a code that is not in the list.
     */
    public String getFlagCode(String code) {
        return flags.get(code);
    }
}
