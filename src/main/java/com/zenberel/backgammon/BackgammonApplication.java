package com.zenberel.backgammon;

import android.app.Activity;

import com.gccolony.backgammon.R;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.mainhall.setting.PreferencesActivity;
import com.syvavex.base.model.AbstractModelFactory;
import com.syvavex.base.support.HelpActivity;
import com.zenberel.backgammon.game.GameFactory;
import com.zenberel.backgammon.mainhall.CreateTableActivity;
import com.zenberel.backgammon.model.ModelFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * The backgammon application: hands the base its game, factories and screens, and keeps each
 * table's move history text while its game screen is away.
 */
public class BackgammonApplication extends BaseApplication {
    private final Map<Integer, String> historyMap = new HashMap<>();

    public static BackgammonApplication getBackInstance() {
        return (BackgammonApplication) getInstance();
    }

    public Map<Integer, String> getHistoryMap() {
        return historyMap;
    }

    @Override
    public Class<? extends Game> getGameClass() {
        return Backgammon.class;
    }

    @Override
    public Class<? extends AbstractModelFactory> getModelFactoryClass() {
        return ModelFactory.class;
    }

    @Override
    public Class<? extends AbstractGameFactory> getGameFactoryClass() {
        return GameFactory.class;
    }

    @Override
    public Class<? extends Activity> getCreateTableActivity() {
        return CreateTableActivity.class;
    }

    @Override
    public Class<? extends Activity> getHelpActivityClass() {
        return HelpActivity.class;
    }

    @Override
    public Class<? extends Activity> getPreferencesActivityClass() {
        return PreferencesActivity.class;
    }

    @Override
    public int getLoginLogoDrawable() {
        return R.drawable.ic_launcher;
    }

    // the project's keys for these services are not part of the sources
    @Override
    public String getVideoAdUnitId() {
        return "YOUR_VIDEO_AD_UNIT_ID";
    }

    @Override
    public String getBannerAdUnitId() {
        return "YOUR_BANNER_AD_UNIT_ID";
    }

    @Override
    public String getAmplitudeKey() {
        return "YOUR_AMPLITUDE_KEY";
    }

    @Override
    public String getTwitterKey() {
        return "YOUR_TWITTER_KEY";
    }

    @Override
    public String getTwitterSecretKey() {
        return "YOUR_TWITTER_SECRET_KEY";
    }

    @Override
    public String getTwitterRedirectURI() {
        return "YOUR_TWITTER_REDIRECT_URI";
    }
}
