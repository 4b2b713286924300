/*
 * Runs one social-network login and hands the result to its caller through setResult. onCreate
 * reads the network id from the intent and builds a SocialManager. When the manager reports its
 * networks initialized, auth runs, with isAlreadyInited keeping repeat callbacks from starting it
 * again. Success returns the token, token secret and network id with RESULT_OK; failure returns
 * RESULT_CANCELED with an empty intent; both finish the activity.
 */
package com.syvavex.base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zenberel.utils.Log;
import com.zenberel.utils.social.SocialManager;

public class SocialAuthActivity extends AppCompatActivity {
   public static final String PARAM_SOCIAL_ID = "soc_id";
   public static final String PARAM_TOKEN = "token";
   public static final String PARAM_TOKEN_SECRET = "secret";
   private SocialManager socialManager;
   private int socialNetworkId;
   private boolean isAlreadyInited = false;
   private static final int RC_PERMISSION_ACCOUNTS = 3;

   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.getWindow().getDecorView().setBackgroundColor(this.getResources().getColor(R.color.main_back));
      Intent intent = this.getIntent();
      // Defaults to 0 when the extra is absent, an id that auth does not act on.
      this.socialNetworkId = intent.getIntExtra(PARAM_SOCIAL_ID, 0);
      this.socialManager = new SocialManager(this, new SocialManager.SocialManagerOnCompleteListener() {
         public void onNetworksInitialized() {
            if (!SocialAuthActivity.this.isAlreadyInited) {
               SocialAuthActivity.this.isAlreadyInited = true;
               SocialAuthActivity.this.auth(SocialAuthActivity.this.socialNetworkId);
            }

         }

         public void onLoginSuccess(int socialNetworkId, String token, String tokenSecret) {
            Log.d("LoginActivity", "login success");
            Intent i = new Intent();
            i.putExtra(PARAM_TOKEN, token);
            i.putExtra(PARAM_TOKEN_SECRET, tokenSecret);
            i.putExtra(PARAM_SOCIAL_ID, socialNetworkId);
            SocialAuthActivity.this.setResult(Activity.RESULT_OK, i);
            SocialAuthActivity.this.finish();
         }

         public void onLoginError() {
            Intent i = new Intent();
            SocialAuthActivity.this.setResult(Activity.RESULT_CANCELED, i);
            SocialAuthActivity.this.finish();
         }
      });
   }

   /**
    * Only ids 4 and 1 are handled, each by logging out first and then starting a fresh login. Any
    * other id starts nothing, so no result is set from here.
    */
   private void auth(int socialNetworkId) {
      if (socialNetworkId == 4) {
         this.socialManager.logoutFromNetwork(4);
         this.socialManager.authViaNetwork(4);
      } else if (socialNetworkId == 1) {
         this.socialManager.logoutFromNetwork(1);
         this.socialManager.authViaNetwork(1);
      }

   }

   /**
    * A granted result for request code RC_PERMISSION_ACCOUNTS starts login for network 3.
    */
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      // Only the first result is checked.
      if (requestCode == RC_PERMISSION_ACCOUNTS && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
         this.socialManager.authViaNetwork(3);
      }

   }

   /**
    * On API 15 or later, forwards every activity result to the fragment tagged soc_network_tag, if
    * that fragment exists.
    */
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
         Fragment fragment = this.getSupportFragmentManager().findFragmentByTag("soc_network_tag");
         if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
         }
      }

   }
}
