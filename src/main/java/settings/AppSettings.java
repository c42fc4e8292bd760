package settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.blankj.utilcode.util.Utils;

import app.config.AppConstants;

/**
 * The app's saved settings, kept in its SharedPreferences so that they outlive this object.
 */
public class AppSettings {
    public static final String PREFS_NAME = "app_settings";
    public static final String KEY_ENV_NAME = "env_name";
    public static final String KEY_BASE_DOMAIN = "base_domain";

    private static final AppSettings instance = new AppSettings();

    public static AppSettings getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        return Utils.getApp().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * An empty name selects the default host prefixes.
     */
    public String getEnvName() {
        return prefs().getString(KEY_ENV_NAME, "");
    }

    public void setEnvName(String envName) {
        prefs().edit().putString(KEY_ENV_NAME, envName).apply();
    }

    /**
     * The saved domain, or the built-in one when none is saved.
     */
    public String getBaseDomain() {
        return prefs().getString(KEY_BASE_DOMAIN, AppConstants.DOMAIN);
    }
}
