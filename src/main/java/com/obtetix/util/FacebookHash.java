/*
 * Computes the Base64 encoding of a SHA digest of this app's first signing signature. It logs the
 * result and shows it in a long toast, then returns it.
 */
package com.obtetix.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.obtetix.BuildConfig;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FacebookHash {

    public static String getFacebookHash(Context context) {
        // Stays empty if the package or the digest algorithm isn't found, because both exceptions
        // are swallowed; callers then get "".
        String key = "";
        
        try {
            // Print out the key hash
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    BuildConfig.APPLICATION_ID,
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // In the standard Java providers, "SHA" names SHA-1.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64.DEFAULT adds line breaks, so the returned string ends with a newline.
                key = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Log.i("MY KEY HASH:", key); // android.util.Log
                if (key != null && key.length() > 0) {
                    Toast.makeText(context, key, Toast.LENGTH_LONG).show();
                }

                // only the first signature is used
                break;
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchAlgorithmException e) {
        }

        return key;
    }
}
