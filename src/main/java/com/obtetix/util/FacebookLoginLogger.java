/*
 * Static entry points for logging each step of a Facebook login flow. Each takes a Context, and
 * some also take an error or a failure description. logSDKVersion reads the SDK version and
 * logEvent reads TomoService.isProduction.
 */
package com.obtetix.util;

import android.content.Context;

import com.facebook.FacebookSdk;

public class FacebookLoginLogger {
	
	/**
	 * Reads the SDK version from FacebookSdk without keeping it.
	 */
	public static void logSDKVersion(Context context) {
		FacebookSdk.getSdkVersion();
	}
	
	private static void logEvent(Context context, String event) {
		boolean isProduction = TomoService.isProduction;
	}
	
	public static void logClickedFacebook(Context context) {
	}
	
	public static void logLookUpUserViaEmail(Context context) {
	}
	
	public static void logLookedUpUserViaEmail(Context context) {
	}
	
	public static void logLoginAttempt(Context context) {
	}
	
	public static void logLoginSuccessful(Context context) {
	}

    public static void logLoginError(Context context, String error) {
    }
	
	/**
	 *
	 * @param context context
	 *
	 * Use this event to track failed account creation attempts, or login attempts.
	 */
	public static void logLoginFailed(Context context, String failedParams) {
	}
	
	private static void logLoginEvent(Context context) {
	}
}
