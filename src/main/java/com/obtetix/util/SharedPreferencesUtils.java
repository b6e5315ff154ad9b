/*
 * Persists the app's small per-install state in a single private SharedPreferences file. This
 * covers the account email and details, messaging and advertising ids, onboarding and prompt
 * flags, recent searches, cached sales and a per-user notification-inbox marker. Every accessor
 * goes through preferences() and editor(), so all keys share one namespace and every write ends
 * with a synchronous commit. Simple values are stored directly; lists and model objects become
 * JSON through Gson and are parsed back on read. Most readers fall back to an empty or default
 * value when the entry is missing or unreadable.
 */
package com.obtetix.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obtetix.SalesFragment;
import com.obtetix.model.AccountDetails;
import com.obtetix.model.Sale;
import com.obtetix.model.Sales;
import com.obtetix.notifications.Model.NotificationInbox;
import com.obtetix.util.onboarding.OnboardingKey;
import com.obtetix.util.riskified.RiskifiedUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * All members are static and the class keeps no fields besides key names, so the preference file
 * is the only state shared between callers.
 */
public class SharedPreferencesUtils {

    /**
     * Key strings are the names written to disk, so changing one leaves any value already saved
     * under the old name unreachable.
     */
    private static final String EMAIL = "EMAIL";
    private static final String INVITE_TOKEN = "INVITE_TOKEN";
    private static final String AVAILABLE_CREDITS = "AVAILABLE_CREDITS";
    private static final String CLOUD_MESSAGING_REGISTRATION_ID = "CLOUD_MESSAGING_REGISTRATION_ID";
    private static final String ADVERTISING_ID = "ADVERTISING_ID";
    private static final String CUSTOM_UNIQUE_IDENTIFIER = "CUSTOM_UNIQUE_IDENTIFIER";
    private static final String SKIP_SIGNUP_KEY = "SKIP_SIGNUP_KEY";
    private static final String FAVORITES_ONBOARDED_KEY = "FAVORITES_ONBOARDED_KEY";
    private static final String RECENTLY_VIEWED_ONBOARDED_KEY = "RECENTLY_VIEWED_ONBOARDED_KEY";
    /**
     * Only a prefix: the full key appends the upper-cased saved email, giving one inbox entry per
     * account, and emails differing only in case share an entry.
     */
    private static final String NOTIFICATION_INBOX = "NOTIFICATION_INBOX_";
    private static final String USER_PREFERENCES = "USER_PREFERENCES";
    private static final String DEVICE_ID_CART_TOKEN = "DEVICE_ID_CART_TOKEN";
    private static final String RECENT_SEARCH = "RECENT_SEARCH";
    private static final String POPULAR_RIGHT_NOW_SALES = "POPULAR_RIGHT_NOW_SALES";
    private static final String SALES = "SALES";
    private static final String LAST_FETCH_POPULAR_RIGHT_NOW = "LAST_FETCH_POPULAR_RIGHT_NOW";
    private static final String STEP_RESULT = "STEP_RESULT";
    private static final String REPEAT_CUSTOMER = "REPEAT_CUSTOMER";
    private static final String RELOAD_STATE = "RELOAD_STATE";
    private static final String FACET_FILTER = "FACET_FILTER";
    private static final String PRIVACY_POLICY_PROMPTED = "PRIVACY_POLICY_PROMPTED";
    private static final String BRAINTREE_TOKEN_KEY = "BRAINTREE_TOKEN_KEY";
    private static final String HIDE_FACEBOOK_LOGIN = "HIDE_FACEBOOK_LOGIN";

    /**
     * Returns null when no email is saved, which is also the state right after logout().
     */
    public static String getEmail(Context context) {
        SharedPreferences sharedPreferences = preferences(context);
        return sharedPreferences.getString(EMAIL, null);
    }

    public static void saveEmail(String email, Context context) {
        SharedPreferences.Editor editor = editor(context);
        editor.putString(EMAIL, email);
        editor.commit();
        // Runs only after the commit has finished, so the new email is already stored when it is
        // called.
        RiskifiedUtils.logSensitiveDeviceInfo();
    }

    public static void setEmailForFacebookId(String facebookId, String emailAddress, Context context) {
        SharedPreferences.Editor editor = editor(context);
        // Each Facebook id gets its own entry through this prefix; getEmailForFacebookId builds
        // the same key, so a lookup with the same id returns this email.
        String facebookIdPref = "FacebookId:" + facebookId;
        editor.putString(facebookIdPref, emailAddress);
        editor.commit();
    }

    /**
     * The parameter is used as the Facebook id and must match the value given to
     * setEmailForFacebookId; null is returned when nothing was stored for it.
     */
    public static String getEmailForFacebookId(String email, Context context) {
        SharedPreferences sharedPreferences = preferences(context);
        String facebookIdPref = "FacebookId:" + email;
        return sharedPreferences.getString(facebookIdPref, null);
    }

    public static void logout(Context context) {
        SharedPreferences.Editor editor = editor(context);
        // Only these three keys are cleared; Facebook-id mappings, device and messaging ids,
        // flags, recent searches, caches and inbox markers all survive logout.
        String[] preferences = new String[]{EMAIL, INVITE_TOKEN, AVAILABLE_CREDITS};
        for (final String preference : preferences) {
            editor.remove(preference);
        }
        editor.commit();
    }

    public static void saveAccountDetails(AccountDetails accountDetails, Context context) {
        SharedPreferences.Editor editor = editor(context);
        editor.putString(INVITE_TOKEN, accountDetails.invite_token);
        editor.putString(AVAILABLE_CREDITS, accountDetails.available_credits);
        editor.commit();
    }

    /**
     * Missing values come back as empty strings rather than null, so the returned object is filled
     * even before saveAccountDetails has ever run.
     */
    public static AccountDetails getAccountDetails(Context context) {
        SharedPreferences sharedPreferences = preferences(context);

        AccountDetails accountDetails = new AccountDetails();
        accountDetails.invite_token = sharedPreferences.getString(INVITE_TOKEN, "");
        accountDetails.available_credits = sharedPreferences.getString(AVAILABLE_CREDITS, "");

        return accountDetails;
    }

    public static void addCloudMessagingRegistrationId(String registrationId, Context context) {
        SharedPreferences.Editor editor = editor(context);
        editor.putString(CLOUD_MESSAGING_REGISTRATION_ID, registrationId);
        editor.commit();
    }

    /**
     * Returns null until addCloudMessagingRegistrationId has stored a value.
     */
    public static String getCloudMessagingRegistrationId(Context context) {
        SharedPreferences sharedPreferences = preferences(context);
        return sharedPreferences.getString(CLOUD_MESSAGING_REGISTRATION_ID, null);
    }

    public static void saveAdvertisingId(String googleAdId, Context context) {
        SharedPreferences.Editor editor = editor(context);
        editor.putString(ADVERTISING_ID, googleAdId);
        editor.commit();
    }

    public static String getAdvertisingId(Context context) {
        SharedPreferences sharedPreferences = preferences(context);
        return sharedPreferences.getString(ADVERTISING_ID, null);
    }

    /**
     * Creates a random UUID on the first call and persists it, so later calls return the same
     * value; logout() does not remove it.
     */
    public static String getUniqueIdentifier(Context context) {
        SharedPreferences sharedPreferences = preferences(context);
        String customUniqueIdentifier = sharedPreferences.getString(CUSTOM_UNIQUE_IDENTIFIER, null);

        if (customUniqueIdentifier == null) {
            customUniqueIdentifier = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(CUSTOM_UNIQUE_IDENTIFIER, customUniqueIdentifier);
            editor.commit();
        }

        return customUniqueIdentifier;
    }

    /**
     * Boxed result with three states: null when the flag was never set, otherwise the stored true
     * or false, letting callers tell "not decided" from false.
     */
    public static Boolean getSkipSignupWallFlag(Context context) {
        SharedPreferences sharedPreferences = preferences(context);
        if (sharedPreferences.contains(SKIP_SIGNUP_KEY)) {
            return sharedPreferences.getBoolean(SKIP_SIGNUP_KEY, false);
        }

        return null;
    }

    public static void setSkipSignupWallFlag(boolean flag, Context context) {
        SharedPreferences.Editor editor = editor(context);
        editor.putBoolean(SKIP_SIGNUP_KEY, flag);
        editor.commit();
    }

    /**
     * Defaults to false when never set, unlike getSkipSignupWallFlag, which reports that case as
     * null.
     */
    public static Boolean getPrivacyPolicyPrompted(Context context) {
        SharedPreferences sharedPreferences = preferences(context);
        return sharedPreferences.getBoolean(PRIVACY_POLICY_PROMPTED, false);
    }

    public static void setPrivacyPolicyPrompted(boolean flag, Context context) {
        SharedPreferences.Editor editor = editor(context);
        editor.putBoolean(PRIVACY_POLICY_PROMPTED, flag);
        editor.commit();
    }

    public static boolean getFavoritesOnboardedFlag(Context context) {
        SharedPreferences sharedPreferences = preferences(context);
        return sharedPreferences.getBoolean(FAVORITES_ONBOARDED_KEY, false);
    }

    public static void setFavoritesOnboardedFlag(boolean flag, Context context) {
        SharedPreferences.Editor editor = editor(context);
        editor.putBoolean(FAVORITES_ONBOARDED_KEY, flag);
        editor.commit();
    }

    /**
     * The key's toString() text is the preference name, so it shares the namespace with the fixed
     * keys above; keys never set read as false.
     */
    public static boolean getOnboardingKey(Context context, OnboardingKey key) {
        SharedPreferences sharedPreferences = preferences(context);
        return sharedPreferences.getBoolean(key.toString(), false);
    }

    public static void setOnboardedForKey(Context context, OnboardingKey key, boolean value) {
        SharedPreferences.Editor editor = editor(context);
        editor.putBoolean(key.toString(), value);
        editor.commit();
    }

    public static boolean getRecentlyViewedOnboardedFlag(Context context) {
        SharedPreferences sharedPreferences = preferences(context);
        return sharedPreferences.getBoolean(RECENTLY_VIEWED_ONBOARDED_KEY, false);
    }

    public static void setRecentlyViewedOnboardedFlag(boolean flag, Context context) {
        SharedPreferences.Editor editor = editor(context);
        editor.putBoolean(RECENTLY_VIEWED_ONBOARDED_KEY, flag);
        editor.commit();
    }

    /**
     * If no email is saved, getEmail returns null and toUpperCase throws. The exception is then
     * logged and nothing is written.
     */
    public static void setLastNotificationInboxRead(NotificationInbox notificationInbox, Context context) {
        try {
            Gson gson = new Gson();
            String json = gson.toJson(notificationInbox);

            SharedPreferences.Editor editor = editor(context);
            editor.putString(NOTIFICATION_INBOX + getEmail(context).toUpperCase(), json);
            editor.commit();
        } catch (Exception e) {
            TomoExceptionLogger.INSTANCE.logException(e);
        }
    }

    /**
     * Every fallback is dated Long.MIN_VALUE milliseconds, earlier than any real timestamp, so any
     * real date compares as later than it.
     */
    public static NotificationInbox getLastNotificationInboxRead(Context context) {

        Date minDate = new Date(Long.MIN_VALUE);
        // Without a context nothing can be read, so the fallback carries an empty user string.
        if (context == null) return new NotificationInbox(minDate, "");

        NotificationInbox notificationInbox = null;
        String logged = "";
        try {
            SharedPreferences sharedPreferences = preferences(context);
            String user = getEmail(context);
            // logged is assigned before toUpperCase runs, so when no email is saved the fallback
            // from the catch carries null rather than an empty string.
            logged = user;
            String notificationInboxReadJson = sharedPreferences.getString(NOTIFICATION_INBOX + user.toUpperCase(), null);
            Gson gson = new Gson();
            // Gson returns null for a null JSON string, which happens when this account has no
            // saved marker; the return below turns that into the fallback.
            notificationInbox = gson.fromJson(notificationInboxReadJson, NotificationInbox.class);
        } catch (Exception e) {
            return new NotificationInbox(minDate, logged);
        }
        return notificationInbox != null ? notificationInbox : new NotificationInbox(minDate, logged);
    }

    public static void saveRepeatCustomer(Boolean repeatCustomer, Context context) {
        SharedPreferences.Editor editor = editor(context);
        // String.valueOf stores "true", "false" or, for a null argument, "null", so
        // getRepeatCustomer returns null only when nothing was ever saved.
        editor.putString(REPEAT_CUSTOMER, String.valueOf(repeatCustomer));
        editor.commit();
    }

    public static String getRepeatCustomer(Context context) {
        SharedPreferences sharedPreferences = preferences(context);
        return sharedPreferences.getString(REPEAT_CUSTOMER, null);
    }

    /**
     * Returns a SharedPreferences.Editor for user preferences
     */
    public static SharedPreferences.Editor editor(Context context) {
        // A fresh editor per call; each writer here commits its own editor, so separate setters
        // are never batched into one write.
        return preferences(context).edit();
    }

    /**
     * Returns SharedPreferences for user preferences
     */
    public static SharedPreferences preferences(Context context) {
        // The one private preference file that every key in this class is read from and written
        // to.
        return context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String getDeviceIDCartToken(Context context) {
        SharedPreferences sharedPreferences = preferences(context);
        return sharedPreferences.getString(DEVICE_ID_CART_TOKEN, null);
    }

    public static void setDeviceIDCartToken(String cartToken, Context context) {
        SharedPreferences.Editor editor = editor(context);
        editor.putString(DEVICE_ID_CART_TOKEN, cartToken);
        editor.commit();
    }

    /**
     * Parsed with the raw ArrayList class, so Gson fills it with whatever JSON values are stored;
     * entries written by saveRecentSearches are strings. Missing data and parse errors both give
     * an empty list.
     */
    public static ArrayList<String> getRecentSearches(Context context) {
        try {
            SharedPreferences.Editor editor = editor(context);
            SharedPreferences sharedPreferences = preferences(context);
            String recentSearchesJSON = sharedPreferences.getString(RECENT_SEARCH, null);
            Gson gson = new Gson();
            ArrayList<String> recentSearchesParsed = gson.fromJson(recentSearchesJSON, ArrayList.class);
            return recentSearchesParsed != null ? recentSearchesParsed : new ArrayList<>();
        } catch (Exception e) {
            TomoExceptionLogger.INSTANCE.logException(e);
            return new ArrayList<>();
        }

    }

    public static void saveRecentSearches(String search, Context context) {
        try {

            // The length check runs before trimming: "ab" is dropped, but "  a" (length 3) passes
            // and is saved as "a". A null search passes this check, then fails at trim(), and that
            // exception is caught and logged.
            if (search != null && search.length() < 3) {
                return;
            }

            SharedPreferences.Editor editor = editor(context);
            SharedPreferences sharedPreferences = preferences(context);
            String recentSearchesJSON = sharedPreferences.getString(RECENT_SEARCH, null);
            Gson gson = new Gson();
            ArrayList<String> recentSearchesParsed = gson.fromJson(recentSearchesJSON, ArrayList.class);

            if (recentSearchesParsed == null) {
                recentSearchesParsed = new ArrayList<>();
            }
            String trimmedSearch = search.trim();

            // New searches go to the front, newest first; a repeat stays where it is and is not
            // moved, and the list has no size cap. Example: ["shoes"] plus "bags" gives ["bags",
            // "shoes"], and "shoes" again leaves it unchanged.
            if (!recentSearchesParsed.contains(trimmedSearch)) {
                recentSearchesParsed.add(0, trimmedSearch);
            }

            String json = gson.toJson(recentSearchesParsed);
            editor.putString(RECENT_SEARCH, json);
            editor.commit();

        } catch (Exception e) {
            TomoExceptionLogger.INSTANCE.logException(e);
        }
    }

    /**
     * The list and the fetch time are saved in two separate commits, the time only after the list.
     * If serialization throws, neither is written.
     */
    public static void savePopularRightNow(List<Sale> sales, Context context) {
        try {
            SharedPreferences.Editor editor = editor(context);
            Gson gson = new Gson();
            String json = gson.toJson(sales);
            editor.putString(POPULAR_RIGHT_NOW_SALES, json);
            editor.commit();
            // The time is stored as Date.toString() text, not milliseconds, so readers of
            // getLastFetchPopularRightNow must parse that format.
            setLastFetchPopularRightNow(new Date().toString(), context);
        } catch (Exception e) {
            TomoExceptionLogger.INSTANCE.logException(e);
        }

    }

    public static List<Sale> getPopularRightNowSales(Context context) {
        try {
            // The TypeToken keeps the generic element type, so Gson builds Sale objects instead of
            // generic maps.
            Type type = new TypeToken<List<Sale>>() {
            }.getType();
            SharedPreferences sharedPreferences = preferences(context);
            String sales = sharedPreferences.getString(POPULAR_RIGHT_NOW_SALES, null);
            Gson gson = new Gson();
            List<Sale> list = gson.fromJson(sales, type);
            return list != null ? list : new ArrayList<>();
        } catch (Exception e) {
            TomoExceptionLogger.INSTANCE.logException(e);
            return new ArrayList<>();
        }
    }

    /**
     * Returns the text written by savePopularRightNow, or null if that has never succeeded.
     */
    public static String getLastFetchPopularRightNow(Context context) {
        SharedPreferences sharedPreferences = preferences(context);
        return sharedPreferences.getString(LAST_FETCH_POPULAR_RIGHT_NOW, null);
    }

    public static void setLastFetchPopularRightNow(String lastFetchPopularRightNow, Context context) {
        SharedPreferences.Editor editor = editor(context);
        editor.putString(LAST_FETCH_POPULAR_RIGHT_NOW, lastFetchPopularRightNow);
        editor.commit();
    }

    /**
     * Writes an empty JSON array instead of removing the key; getRecentSearches yields an empty
     * list in either case.
     */
    public static void clearRecentSearches(Context context) {
        try {
            SharedPreferences.Editor editor = editor(context);
            ArrayList<String> recentSearchesParsed = new ArrayList<>();
            Gson gson = new Gson();
            String json = gson.toJson(recentSearchesParsed);
            editor.putString(RECENT_SEARCH, json);
            editor.commit();
        } catch (Exception e) {
            TomoExceptionLogger.INSTANCE.logException(e);
        }
    }

    public static void setStepResult(Context context, SalesFragment.StepResult stepResult) {
        try {
            SharedPreferences.Editor editor = editor(context);
            Gson gson = new Gson();
            // Serialized from its toString() text, so the entry is a quoted JSON string, and
            // getStepResult relies on Gson mapping that text back to a StepResult.
            String json = gson.toJson(stepResult.toString());
            editor.putString(STEP_RESULT, json);
            editor.commit();
        } catch (Exception e) {
            TomoExceptionLogger.INSTANCE.logException(e);
        }
    }

    public static SalesFragment.StepResult getStepResult(Context context) {
        try {
            Type type = new TypeToken<SalesFragment.StepResult>() {
            }.getType();
            SharedPreferences sharedPreferences = preferences(context);
            String stepResult = sharedPreferences.getString(STEP_RESULT, null);
            Gson gson = new Gson();
            SalesFragment.StepResult result = gson.fromJson(stepResult, type);
            // Missing data gives null from Gson, and both that and a parse error default to FIRST.
            return result != null ? result : SalesFragment.StepResult.FIRST;
        } catch (Exception e) {
            TomoExceptionLogger.INSTANCE.logException(e);
            return SalesFragment.StepResult.FIRST;
        }
    }

    public static void setFacetFilter(Context context, String filter) {
        try {
            SharedPreferences.Editor editor = editor(context);
            editor.putString(FACET_FILTER, filter);
            editor.commit();
        } catch (Exception e) {
            TomoExceptionLogger.INSTANCE.logException(e);
        }
    }

    public static String getFacetFilter(Context context) {
        try {
            SharedPreferences sharedPreferences = preferences(context);
            // A missing key gives an empty string, the same value returned after a read error.
            return sharedPreferences.getString(FACET_FILTER, "");
        } catch (Exception e) {
            TomoExceptionLogger.INSTANCE.logException(e);
            return "";
        }
    }

    /**
     * Unlike the other JSON readers, a missing entry yields null here, because Gson returns null
     * for a null string; only a thrown exception produces an empty Sales.
     */
    public static Sales getSales(Context ctx) {
        try {
            SharedPreferences sharedPreferences = preferences(ctx);
            String stepResult = sharedPreferences.getString(SALES, null);
            Gson gson = new Gson();
            return gson.fromJson(stepResult, Sales.class);
        } catch (Exception e) {
            TomoExceptionLogger.INSTANCE.logException(e);
            return new Sales();
        }
    }

    public static void saveSales(Sales sales, Context ctx) {
        try {
            SharedPreferences.Editor editor = editor(ctx);
            Gson gson = new Gson();
            editor.putString(SALES, gson.toJson(sales));
            editor.commit();
        } catch (Exception e) {
            TomoExceptionLogger.INSTANCE.logException(e);
        }
    }

    /**
     * Defaults to false when the flag was never set.
     */
    public static Boolean shouldReloadState(Context context) {
        SharedPreferences sharedPreferences = preferences(context);
        return sharedPreferences.getBoolean(RELOAD_STATE, false);
    }

    public static void setShouldReloadState(boolean value, Context context) {
        SharedPreferences.Editor editor = editor(context);
        editor.putBoolean(RELOAD_STATE, value);
        editor.commit();
    }
}
