/*
 * Builds a GoogleApiClient with only the Wallet API, set to the environment constant, which other
 * code can also read.
 */
package com.obtetix.util;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

/**
 * The Google API client for the Google Wallet screens, in the Wallet environment the app uses.
 */
public class GoogleApiManager {

    /**
     * Every client built below uses this environment, so changing it here changes all of them.
     */
    public static final int GOOGLE_WALLET_ENVIRONMENT = WalletConstants.ENVIRONMENT_PRODUCTION;

    public static GoogleApiClient buildGoogleApiClient(Context context) {
        return new GoogleApiClient.Builder(context)
                .addApi(Wallet.API, new Wallet.WalletOptions.Builder().setEnvironment(GOOGLE_WALLET_ENVIRONMENT).build())
                .build();
    }
}
