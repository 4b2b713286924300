/*
 * Builds a "won the game" message with a store link and offers it in a dialog listing every app
 * that accepts plain-text ACTION_SEND. Each row holds an intent aimed at that app's package. The
 * Facebook app's row instead shares through the Facebook SDK ShareDialog, using a per-game link
 * and preview image chosen by the running game's id. A separate entry point opens the Facebook
 * app-invite dialog. Each share path, and the invite flow, uses BaseActivity.getCurrentActivity()
 * and does nothing when it is null.
 */
package com.syvavex.base.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.R;
import com.syvavex.base.game.model.BaseGameState;
import com.zenberel.utils.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class Sharing {
    /**
     * Message and URL pair; its fields are read directly by the row classes below.
     */
    public static class SharingObject implements Serializable {
        private String message;
        private String url;

        public SharingObject(String message, String url) {
            this.message = message;
            this.url = url;
        }
    }

    /**
     * One dialog row: the label and icon come from the package manager, and the send intent is
     * built once in the constructor.
     */
    private static class AppInfo {
        protected String appName;
        protected Drawable appIcon;
        protected SharingObject sharingObject;
        protected Intent intent;

        public AppInfo(ResolveInfo resolveInfo, SharingObject sharing) {
            appName = resolveInfo.activityInfo.loadLabel(BaseApplication.getInstance().getPackageManager()).toString();
            appIcon = resolveInfo.activityInfo.loadIcon(BaseApplication.getInstance().getPackageManager());
            sharingObject = sharing;

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            // The shared text is the message, a newline, then the URL.
            String text = sharingObject.message + "\n" + sharingObject.url;

            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.putExtra(Intent.EXTRA_SUBJECT, BaseApplication.getInstance().getResources().getString(R.string.sharing_object_title));

            // Binding the intent to this package sends it straight to the chosen app, so no second
            // system chooser appears.
            intent.setPackage(resolveInfo.activityInfo.packageName);

            this.intent = intent;
        }

        public void share() {
            BaseActivity activity = BaseActivity.getCurrentActivity();
            if (activity == null)
                return;
            activity.startActivity(intent);
        }
    }

    private static class FacebookInfo extends AppInfo {
        public FacebookInfo(ResolveInfo resolveInfo, SharingObject sharing) {
            super(resolveInfo, sharing);
        }

        /**
         * Initialises the SDK only if needed, then finds the link by instantiating the
         * application's game class and matching its game id.
         */
        public void share() {
            final BaseActivity activity = BaseActivity.getCurrentActivity();
            if (activity == null)
                return;

            try {
                if (!FacebookSdk.isInitialized()) FacebookSdk.sdkInitialize(activity.getApplicationContext());
                Sharing.FacebookShortLink link = Sharing.FacebookShortLink.getForGame(BaseApplication.getInstance().getGameClass().newInstance());
                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(link.link))
                    .setContentTitle(activity.getString(R.string.app_name))
                    .setContentDescription(sharingObject.message)
                    .setImageUrl(Uri.parse(link.iconUrl))
                    .build();

                ShareDialog dialog = new ShareDialog(activity);
                dialog.show(linkContent);
            } catch (Exception e) {
                // Any failure, including an unknown game id or a failed game instantiation, is
                // only logged, so tapping the row then has no visible effect.
                Log.e("Failed to share to facebook", e);
            }
        }
    }

    /**
     * Per-game Facebook link and preview image, keyed by the numeric game id.
     */
    public enum FacebookShortLink {
        DOMINOES(6, "https://fb.me/DOMINOES_APP_LINK_ID", "https://www.games-site.example/images/facebook/dominoes/1200x627.png"),
        BACKGAMMON(5, "https://fb.me/BACKGAMMON_APP_LINK_ID", "https://www.games-site.example/images/facebook/backgammon/1200x627.png"),
        CRIBBAGE(4, "https://fb.me/CRIBBAGE_APP_LINK_ID", "https://www.games-site.example/images/facebook/cribbage/1200x627.png"),
        GINRUMMY(3, "https://fb.me/GINRUMMY_APP_LINK_ID", "https://www.games-site.example/images/facebook/ginrummy/1200x627.png");

        public final int gameId;
        public final String link;
        public final String iconUrl;

        FacebookShortLink(int gameId, String link, String iconUrl) {
            this.gameId = gameId;
            this.link = link;
            this.iconUrl = iconUrl;
        }

        /**
         * Linear search over the constants; an id with no matching constant, such as 7, throws a
         * RuntimeException.
         */
        public static FacebookShortLink getForGame(Game game) {
            for (int i = 0; i < values().length; i++) {
                FacebookShortLink linkObj = values()[i];

                if (linkObj.gameId == game.getGameId())
                    return linkObj;
            }

            throw new RuntimeException("Cannot find facebook link for game " + game.getGameId());
        }
    }

    /**
     * Joins the resource strings, the opponent's name and "(mine - theirs)"; scores of 5 and 3
     * give "(5 - 3)". Locale.US keeps the digits as ASCII.
     */
    public static SharingObject createSharingObject(BaseGameState gameState) {
        String youWonTheGame = BaseApplication.getInstance().getString(R.string.share_won_game);
        String gameName = BaseApplication.getInstance().getString(R.string.game_name);
        String vs = BaseApplication.getInstance().getString(R.string.share_won_game_vs);
        String opponentName = getPlayerName(gameState);
        String gameResult = String.format(Locale.US, "(%d - %d)", gameState.getScore(gameState.getMyColor()), gameState.getScore(gameState.getMyColor().reverse()));

        String message = youWonTheGame + gameName + vs + opponentName + gameResult;
        String url = "http://play.google.com/store/apps/details?id=" + BaseApplication.getInstance().getPackageName();

        return new SharingObject(message, url);
    }

    /**
     * The opponent holds the reversed colour; when no player holds it, the name is empty.
     */
    private static String getPlayerName(BaseGameState gameState) {
        return gameState.getPlayer(gameState.getMyColor().reverse()) != null ?
                    gameState.getPlayer(gameState.getMyColor().reverse()).getName() : "";
    }

    public static void shareGameResults(SharingObject sharingObject) {
        // A null sharing object fails here, before any activity lookup.
        Objects.requireNonNull(sharingObject, "Attempted to share game results without sharing object");
        BaseActivity activity = BaseActivity.getCurrentActivity();
        if (activity == null)
            return;
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        // Flags of 0 list every activity that can take a plain-text send.
        final List<ResolveInfo> activities = activity.getPackageManager().queryIntentActivities(sharingIntent, 0);

        final List<AppInfo> sharingApps = new ArrayList<AppInfo>();

        // When no app can take the intent, no dialog is shown.
        if (!activities.isEmpty()) {
            for (ResolveInfo activity1 : activities) {
                // Only the Facebook app's package gets the SDK-based row; every other app gets a
                // plain intent row.
                if (TextUtils.equals(activity1.activityInfo.packageName, "com.facebook.katana"))
                    sharingApps.add(new FacebookInfo(activity1, sharingObject));
                else
                    sharingApps.add(new AppInfo(activity1, sharingObject));
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.share_button_title));

            // Rows reuse convertView when the list offers one. Positions match sharingApps
            // indexes, which lets the click handler pick its entry by the same index.
            ArrayAdapter<AppInfo> adapter = new ArrayAdapter<AppInfo>(activity, R.layout.list_item_icon_label, sharingApps) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_icon_label, parent, false);
                    }

                    ImageView imageView = (ImageView)convertView.findViewById(R.id.icon);
                    TextView textView = (TextView)convertView.findViewById(R.id.label);

                    AppInfo appInfo = sharingApps.get(position);
                    imageView.setImageDrawable(appInfo.appIcon);
                    textView.setText(appInfo.appName);
                    return convertView;
                }
            };
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    sharingApps.get(item).share();
                }
            });
            builder.setCancelable(true);

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }


    /**
     * When AppInviteDialog.canShow() is false nothing happens. Unlike the share row, any failure
     * here is rethrown as a RuntimeException.
     */
    public static void inviteFacebookFriends() {
        BaseActivity activity = BaseActivity.getCurrentActivity();

        if (activity == null)
            return;

        if (!FacebookSdk.isInitialized()) FacebookSdk.sdkInitialize(activity.getApplicationContext());
        if (AppInviteDialog.canShow()) {
            try {
                Sharing.FacebookShortLink link = Sharing.FacebookShortLink.getForGame(BaseApplication.getInstance().getGameClass().newInstance());
                AppInviteContent content = new AppInviteContent.Builder()
                        .setApplinkUrl(link.link)
                        .setPreviewImageUrl(link.iconUrl)
                        .build();
                AppInviteDialog.show(activity, content);
            } catch (Exception e) {
                throw new RuntimeException("Cannot invite facebook friends", e);
            }
        }
    }
}
