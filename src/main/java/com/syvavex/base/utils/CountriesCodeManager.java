/*
 * Loads two parallel string-array resources, phone codes and country names, once at class
 * initialisation into a list of name/code pairs. It then answers lookups in either direction by
 * linear search. Loading needs the BaseApplication instance to be available, and a length mismatch
 * makes class initialisation fail.
 */
package com.syvavex.base.utils;

import android.content.Context;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for controlling country and phone code
 */
public class CountriesCodeManager {
    /**
     * Pairs a display name with its phone code. The ordering puts the entry named exactly "USA
     * (+1)" before every other entry and sorts the rest by name, ignoring case.
     */
    public static class CountryCodeNumber implements Comparable<CountryCodeNumber> {
        private final String name;
        private final String code;

        public CountryCodeNumber(final String name, final String code) {
            this.name = name;
            this.code = code;
        }

        public int compareTo(CountryCodeNumber other) {
            if (name.equals("USA (+1)") && other.name.equals("USA (+1)"))
                return 0;
            else if (name.equals("USA (+1)"))
                return -1;
            else if (other.name.equals("USA (+1)"))
                return 1;
            else
                return name.compareToIgnoreCase(other.name);
        }
    }

    private static ArrayList<CountryCodeNumber> countryCodeNumbers;
    static {
        Context context = BaseApplication.getInstance();
        String[] codes = context.getResources().getStringArray(R.array.codePhone);
        String[] names = context.getResources().getStringArray(R.array.countryWithPhone);
        // Names and codes are paired by index, so their lengths must match; throwing inside the
        // static block makes the class unusable from its first use.
        if (codes.length != names.length) {
            throw new RuntimeException("Number of country codes must match number of countries, codes: " + codes.length + ", names: " + names.length);
        }
        countryCodeNumbers = new ArrayList<CountryCodeNumber>();
        for (int i = 0; i < codes.length; i++) {
            countryCodeNumbers.add(new CountryCodeNumber(names[i], codes[i]));
        }
    }

    /**
     * Method for getting country by code. Look through array, like a bosses,
     * check all cases
     *
     * @param code
     * @return String country
     */
    public static String getCountry(String code) {
        // The code comparison ignores case. When codes repeat, the first entry in resource order
        // wins, and null is returned when nothing matches.
        for (CountryCodeNumber countryCodeNumber : countryCodeNumbers) {
            if (countryCodeNumber.code.equalsIgnoreCase(code)) {
                return countryCodeNumber.name;
            }
        }
        return null;
    }


    /**
     * Method for getting code by country. Look through array, like a bosses,
     * check all cases
     *
     * @param country
     * @return String phone code
     */
    public static String getCode(String country) {
        // The name comparison ignores case. The first match in resource order wins, and null is
        // returned when nothing matches.
        for (CountryCodeNumber countryCodeNumber : countryCodeNumbers) {
            if (countryCodeNumber.name.equalsIgnoreCase(country)) {
                return countryCodeNumber.code;
            }
        }
        return null;
    }

    /**
     * Returns the names in resource order, in a new list on each call.
     */
    public static List<String> countryList() {
        List<String> retval = new ArrayList<String>();

        for (CountryCodeNumber countryCodeNumber : countryCodeNumbers) {
            retval.add(countryCodeNumber.name);
        }

        return retval;
    }
}
