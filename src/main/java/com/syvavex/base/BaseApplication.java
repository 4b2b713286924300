/*
 * Holds the one application object that each game's subclass extends. At start it records itself
 * in a static field, reads the optional server setting that url and host apply to the code's
 * addresses, and makes sure a Firebase app exists. It then starts the Facebook SDK and the network
 * client, and builds the ConnectManager, whose messages go to Messenger. The subclass answers the
 * abstract getters with its game, factories, screens and keys, and may override the boolean
 * getters that fix protocol choices. The static helpers read the instance, so they need onCreate
 * to have run.
 */
package com.syvavex.base;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.syvavex.base.data.network.NetworkClient;
import com.syvavex.base.domain.managers.ConnectManager;
import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.model.AbstractModelFactory;
import com.syvavex.base.model.TableOptions;

import kotlin.Unit;

/**
 * The application shared by the games built on this base: it sets up the network side at start and
 * names, through the game's subclass, the game, its factories and its screens.
 */
public abstract class BaseApplication extends Application {
    /**
     * Set first thing in onCreate and null until then, so getInstance, Companion and isLargeScreen
     * all depend on the application having been created.
     */
    public static BaseApplication instance;
    public static final Companion Companion = new Companion();

    /** "host:port" of this machine's server from the system property server.address; null = the code's own addresses. */
    private static String serverAddress;

    private ConnectManager connectManager;
    private boolean accTournament;

    public static BaseApplication getInstance() {
        return instance;
    }

    /** codeUrl with its scheme and host[:port] pointed at the server setting, when it is set. */
    public static String url(String codeUrl) {
        // The pattern takes the scheme, "://" and everything up to the first slash, so the path
        // and query stay and the scheme always becomes http. With the setting s:8080, an https
        // address on host h with path /p comes back as http on s:8080 with path /p. A codeUrl with
        // no scheme is returned unchanged.
        return serverAddress == null ? codeUrl : codeUrl.replaceFirst("^[a-zA-Z]+://[^/]*", "http://" + serverAddress);
    }

    /** The server setting's host, when it is set; else codeHost. */
    public static String host(String codeHost) {
        // Drops a trailing colon and its digits, so s:8080 gives s; a setting with no port is
        // returned whole.
        return serverAddress == null ? codeHost : serverAddress.replaceFirst(":[0-9]*$", "");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Read again on every start; when the property is absent, url and host return their
        // arguments untouched.
        serverAddress = System.getProperty("server.address");
        // Skipped when a Firebase app already exists, so one set up before this point is kept.
        if (FirebaseApp.getApps(this).isEmpty()) {
            // no google-services config here: the options name no project outside this machine
            FirebaseApp.initializeApp(this, new FirebaseOptions.Builder().setApplicationId("1:0:android:0")
                    .setProjectId("local").setApiKey("A00000000000000000000000000000000000000").build());
        }
        // the Facebook SDK must be set up before its login button is inflated; the manifest keeps its auto-init off
        FacebookSdk.sdkInitialize(this);
        NetworkClient.Companion.getInstance().create();
        // created after instance is set: DataProvider reads the app's strings while it is built
        connectManager = new ConnectManager((title, message) -> {
            // Every connection message becomes a Messenger post; Unit is returned because the
            // lambda fills a Kotlin function type.
            Messenger.getInstance().postMessage(title, message);
            return Unit.INSTANCE;
        });
    }

    public ConnectManager getConnectManager() {
        return connectManager;
    }

    public static boolean isLargeScreen() {
        // Compares only the size bits of screenLayout, so large and xlarge screens both count as
        // large.
        return (instance.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public boolean isDebugBuild() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Empty string, not null, when the own package cannot be looked up.
            return "";
        }
    }

    public String getApplicationId() {
        return getPackageName();
    }

    /** The client's packets carry a length prefix. */
    public boolean isNeedAddSizeInfoToTCPMessage() {
        return true;
    }

    public boolean isNeedSendLocaleToSerever() {
        return true;
    }

    /** Moves travel as UTF text instead of XOR-coded bytes. */
    public boolean isExtendedMoveCommand() {
        return true;
    }

    /** A port that replaces the one the login answer names; 0 keeps the server's. */
    public int getTestGamePort() {
        return 0;
    }

    /**
     * Not read anywhere in this class; it only holds what set last stored, false until then.
     */
    public boolean getAccTournament() {
        return accTournament;
    }

    public void setAccTournament(boolean accTournament) {
        this.accTournament = accTournament;
    }

    /**
     * The base TableOptions, unless a game's subclass overrides it with its own options class.
     */
    public Class<? extends TableOptions> getTableOptionsClass() {
        return TableOptions.class;
    }

    /**
     * The class needs a public no-argument constructor, because Game.getInstance builds it with
     * newInstance.
     */
    public abstract Class<? extends Game> getGameClass();

    public abstract Class<? extends AbstractModelFactory> getModelFactoryClass();

    public abstract Class<? extends AbstractGameFactory> getGameFactoryClass();

    public abstract Class<? extends Activity> getCreateTableActivity();

    public abstract Class<? extends Activity> getHelpActivityClass();

    public abstract Class<? extends Activity> getPreferencesActivityClass();

    public abstract int getLoginLogoDrawable();

    public abstract String getVideoAdUnitId();

    public abstract String getBannerAdUnitId();

    public abstract String getAmplitudeKey();

    public abstract String getTwitterKey();

    public abstract String getTwitterSecretKey();

    public abstract String getTwitterRedirectURI();

    public static final class Companion {
        public BaseApplication getInstance() {
            return instance;
        }
    }
}
