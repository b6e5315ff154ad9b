/*
 * Reads string settings through a static cache placed in front of an app-private SharedPreferences
 * file, falling back to built-in defaults for the known names, and refreshes both from the server.
 * updateAndStash passes settingNameHashes to the settings request and writes each returned name
 * and value to the preferences and the cache. getString, getBoolean and getDouble go through the
 * single instance to getValue, which checks the cache, then the preferences, then the defaults.
 * Because the cache is filled on first read, a value later written to the preferences by other
 * means is seen only while its name is absent from the cache.
 */
package com.obtetix.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obtetix.util.Responder;
import com.obtetix.util.TomoService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Settings {

    /**
     * Setting names used as keys in defaults, settingNameHashes, the cache and the preferences
     * file.
     */
    public static final String SAMSUNG_REWARD_COPY = "samsung_reward_copy";
    public static final String SAMSUNG_REWARD_AMOUNT = "samsung_reward_amount";
    public static final String SAMSUNG_REWARD_ACTIVE = "samsung_reward_active";

    public static final String SAMSUNG_PAY_ENABLED = "tomo_flavor_spay_enabled";
    public static final String ANDROID_PAY_ENABLED = "tomo_flavor_android_pay_enabled";

    /**
     * Name of the app-private preferences file that holds stashed settings.
     */
    private final String PREFS_NAME = "OBTETIX_SETTINGS";

    /**
     * Pairs each known setting name with the string sent in the settings request; the entries are
     * fixed in the static block.
     */
    private static final HashMap<String, String> settingNameHashes;
    /**
     * Fallback values for getValue when neither the cache nor the preferences have the name; every
     * value is a string that the typed getters parse.
     */
    private static final HashMap<String, String> defaults;
    /**
     * Public and static, so every caller shares it; it stays null until cache() first runs.
     */
    public static HashMap<String, String> cache;
    private static Settings INSTANCE;

    static {
        settingNameHashes = new HashMap<>();
        settingNameHashes.put(SAMSUNG_REWARD_COPY, "77af3c3e63d496c19197040b7c72f361");
        settingNameHashes.put(SAMSUNG_REWARD_AMOUNT, "713198fee739b26eda82b598081f0f97");
        settingNameHashes.put(SAMSUNG_REWARD_ACTIVE, "ea98829e7f4ee50e7a8b20641016af76");

        settingNameHashes.put(SAMSUNG_PAY_ENABLED, "91a9e8f23a7f38fa5ccb307b0224dc9e");

        settingNameHashes.put(ANDROID_PAY_ENABLED, "27f5755aa8d15a644ceffb545735f3c7");

        defaults = new HashMap<>();
        defaults.put(SAMSUNG_REWARD_COPY, "<p>Earn 10% Reward Dollars on every purchase from Touch of Modern. Reward Dollars are <b>free</b> and automatic. There's no additional signup required. Reward Dollars can be applied toward any future purchase on the site with no product restrictions.  <b>The more you shop, the more you earn, simple as that.</b></p><p>Reward Dollars will become available to spend starting one month after purchase, or when the order is completely shipped, whichever is sooner. You can apply Reward Dollars at checkout just like any other type of credit. Reward Dollars expire three years after the date they become available.</p>");
        defaults.put(SAMSUNG_REWARD_AMOUNT, "0.1");
        defaults.put(SAMSUNG_REWARD_ACTIVE, "true");

        defaults.put(SAMSUNG_PAY_ENABLED, "true");

        defaults.put(ANDROID_PAY_ENABLED, "true");
    }

    /**
     * Creates the shared map on first use; code here reaches the cache only through this method,
     * so it never reads the field while it is null.
     */
    private static HashMap cache() {
        if (cache == null) {
            cache = new HashMap();
        }
        return cache;
    }

    private Settings() {

    }

    /**
     * Creates the single instance on the first call and returns that same one afterwards; the
     * instance holds no state of its own beyond the preferences file name.
     */
    public static Settings getInstance() {
        if (Settings.INSTANCE == null) {
            Settings.INSTANCE = new Settings();
        }
        return Settings.INSTANCE;
    }

    public static String getString(String settingName, Context context) {
        return Settings.getInstance()._getString(settingName, context);
    }

    public static Boolean getBoolean(String settingName, Context context) {
        return Settings.getInstance()._getBoolean(settingName, context);
    }

    public static Double getDouble(String settingName, Context context) {
        return Settings.getInstance()._getDouble(settingName, context);
    }

    /**
     * Runs the settings request through TomoService with settingNameHashes; on success each
     * returned pair goes to the preferences editor and the cache, and the editor is committed once
     * after the loop.
     */
    public void updateAndStash(final Activity activity) {
        TomoService.getInstance().getSettings(new Responder<HashMap<String, String>>(activity) {

            @Override
            public void success(HashMap<String, String> response) {
                try {
                    // Names are stored exactly as the response gives them, so getValue finds a
                    // stashed value only when the response uses the same names as the constants
                    // above.
                    Iterator<Map.Entry<String, String>> it = response.entrySet().iterator();
                    SharedPreferences.Editor editor = editor(activity.getApplicationContext());
                    while (it.hasNext()) {
                        Map.Entry entry = it.next();
                        String name = (String) entry.getKey();
                        // A null value is stored as null, which removes the stored key.
                        String value = (String) entry.getValue();
                        editor.putString(name, value);
                        // A null cached value reads as a miss, so getValue falls back to the
                        // preferences and then the defaults.
                        cache().put(name, value);
                        // Each entry is removed from the response map once stashed, so a full pass
                        // leaves the map empty.
                        it.remove();
                    }
                    // commit writes synchronously on the calling thread.
                    editor.commit();
                } catch (Error e) {
                    Log.d("Tomo", "Settings#updateAndStash failed: " + e.getMessage());
                }
            }

        }, settingNameHashes);
    }

    public String _getString(String settingName, Context context) {
        return getValue(settingName, context);
    }

    public Boolean _getBoolean(String settingName, Context context) {
        // parseBoolean returns true only for "true" in any letter case, so a null or unknown value
        // reads as false.
        return Boolean.parseBoolean(this.getValue(settingName, context));
    }

    public Double _getDouble(String settingName, Context context) {
        // parseDouble throws NumberFormatException for text that is not a number and
        // NullPointerException when getValue returns null, as it does for a name with no default
        // and nothing stored. The default "0.1" parses to 0.1.
        return Double.parseDouble(this.getValue(settingName, context));
    }

    /**
     * Looks in the cache, then in the preferences file with the built-in default as fallback, and
     * caches whatever it finds. For a name with no default and nothing stored, null is cached and
     * returned, and the next call reads the preferences again.
     */
    private String getValue(String settingName, Context context) {
        String result = (String) cache().get(settingName);
        if (result == null) {
            String defaultValue = defaults.get(settingName);
            SharedPreferences settings = this.preferences(context);
            result = settings.getString(settingName, defaultValue);
            cache().put(settingName, result);
        }
        return result;
    }

    private SharedPreferences.Editor editor(Context context) {
        return preferences(context).edit();
    }

    private SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
