/*
 * Callback base for requests: subclasses implement success, while failure and unauthorized share
 * handling tied to the Activity passed in. failure logs every error, and when there is an activity
 * it toasts readable messages and hides the blocking loader. unauthorized sends the user to
 * LoginActivity unless that activity is already on top.
 */
package com.obtetix.util;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.obtetix.BaseActionBarActivity;
import com.obtetix.login.LoginActivity;

public abstract class Responder<T> {

    private final Activity activity;

    public Responder(Activity activity) {
        this.activity = activity;
    }

    public abstract void success(T result);


    public void failure(String errorMessage) {
        // Log failed requests
        TomoExceptionLogger.INSTANCE.logException(new Exception("Failed Request: " + errorMessage));

        // The exception is logged before this check, so failures are recorded even without an
        // activity.
        if (activity == null) {
            return;
        }

        // Null, empty and JSON-conversion messages are only logged, never toasted; String.valueOf
        // turns null into "null" for the log.
        if (errorMessage == null || errorMessage.contains("cannot be converted to JSONObject") || errorMessage.length() <= 0) {
            Log.e("obtetix", String.valueOf(errorMessage));

        } else {
            Toast toast = Toast.makeText(activity.getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
            toast.show();
        }
	    if(activity instanceof BaseActionBarActivity) {
		    ((BaseActionBarActivity) activity).hideBlockingProgressLoader();
		}
    }

    public void unauthorized() {
        if (activity == null) {
            return;
        }

        // Skips the redirect when LoginActivity is already the top activity, so a second login
        // screen isn't stacked on it.
        if (((TomoApplication) activity.getApplication()).getTopActivity().getClass().equals(LoginActivity.class)) {
            return;
        }

        Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK drops the existing back stack, so login starts in a
        // fresh task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("ATTEMPTING_LOGOUT", true);
        // Skip the onboarding splash video when following this branch
        intent.putExtra("SKIP_ONBOARDING_EXTRA", true);

        activity.startActivity(intent);
    }

    public Activity getActivity() {
        return activity;
    }
}
