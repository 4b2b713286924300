/*
 * Receives a broadcast whose referrer extra carries a query string, logs every extra, and stores
 * the utm_source value in a private preferences file. getReferrer reads that value back, or null
 * if none was stored.
 */
package com.syvavex.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenberel.utils.Log;

import java.util.Iterator;

public class ReferrerReciever extends BroadcastReceiver {
   private static final String PREFERENCES_NAME = "referrer";
   private static final String REFERRER = "referrer";

   public static String getReferrer(Context context) {
      SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      return preferences.getString(REFERRER, null);
   }

   /**
    * An empty or null value removes the stored key instead of saving it; commit writes
    * synchronously.
    */
   public static void setReferrer(Context context, String referrer) {
      SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      if (TextUtils.isEmpty(referrer)) {
         preferences.edit().remove(REFERRER).commit();
      } else {
         preferences.edit().putString(REFERRER, referrer).commit();
      }

   }

   public void onReceive(Context context, Intent intent) {
      Log.d("Recieved install intent");
      if (intent != null) {
         Bundle bundle = intent.getExtras();
         if (bundle != null) {
            Iterator<String> keys = bundle.keySet().iterator();

            while(keys.hasNext()) {
               String key = keys.next();
               Log.d(key + " = " + bundle.getString(key));
            }

            String referrer = bundle.getString(REFERRER);
            if (!TextUtils.isEmpty(referrer)) {
               // Example: "utm_source=abc&utm_medium=x" yields two pairs and stores "abc". A pair
               // must split into exactly two non-empty parts, so "utm_source=a=b" and
               // "utm_source=" are skipped. The key is matched ignoring case, and a later
               // utm_source overwrites an earlier one.
               String[] params = referrer.split("&");

               for(int i = 0; i < params.length; ++i) {
                  String p = params[i];
                  if (!TextUtils.isEmpty(p)) {
                     String[] pieces = p.split("=");
                     if (pieces.length == 2 && !TextUtils.isEmpty(pieces[0]) && !TextUtils.isEmpty(pieces[1])) {
                        Log.d(pieces[0] + " = " + pieces[1]);
                        if (pieces[0].equalsIgnoreCase("utm_source")) {
                           setReferrer(context, pieces[1]);
                        }
                     }
                  }
               }
            }
         }
      }

   }
}
