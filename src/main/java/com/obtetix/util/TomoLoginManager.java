/*
 * Signs a user in through Apple (via a Firebase OAuth provider) or through a Facebook LoginButton,
 * then sends the resulting identity as JSON to TomoService and reports the outcome through the
 * Callback. On the Apple path, a click shows the blocking loader and waits 1500 ms. It then runs
 * the Firebase provider flow and posts uid, id token and email to loginWithApple. On the Facebook
 * path, a Graph "me" request fills a FacebookUser, and loginWithFacebook posts it. Server errors
 * naming required fields open email or password dialogs that retry the same login with the typed
 * values. The typed email is kept in currentEmail, so the password retry and the success handler
 * can reuse it.
 */
package com.obtetix.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.OAuthCredential;
import com.google.firebase.auth.OAuthProvider;
import com.obtetix.login.LoginActivity;
import com.obtetix.model.UserSession;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class TomoLoginManager {

    private final Activity activity;
    /**
     * Assigned only in setupAppleSignInButton, so that method must run before the Apple button can
     * be clicked.
     */
    private FirebaseAuth mAuth;
    /**
     * Set only when the email dialog accepts an address. The password dialog resends it, and
     * handleSuccess falls back to it; it stays null if the email dialog never ran.
     */
    private String currentEmail;

    /**
     * Receives the final outcome of either flow. Apple provider errors are reported through
     * loginCanceled, not loginFailed.
     */
    public interface Callback {
        void loginSucceeded(String email);
        void loginFailed(String error);
        void loginCanceled(String error);
    }

    private Callback callback;

    public TomoLoginManager(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Wires the click handler only; nothing contacts Apple until the button is pressed. The
     * activity must be a LoginActivity, because the click handler casts it to show the loader.
     */
    public void setupAppleSignInButton(final Button appleButton) {
        final OAuthProvider.Builder provider = OAuthProvider.newBuilder("apple.com");

        mAuth = FirebaseAuth.getInstance();

        // Asks the provider for the email and name scopes. handleSuccessAppleSignIn reads only the
        // email from the returned profile.
        provider.setScopes(new ArrayList<String>(){{
            add("email");
            add("name");
        }});

        appleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((LoginActivity)activity).showBlockingProgressLoader();
                // The Handler is created inside a click listener, so the delayed Runnable runs on
                // the main thread, 1500 ms after the loader is shown.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A new provider is built from the shared builder on every click, and each
                        // result is delivered to one of the two listeners below.
                        mAuth.startActivityForSignInWithProvider(activity, provider.build())
                                .addOnSuccessListener(
                                        new OnSuccessListener<AuthResult>() {
                                            @Override
                                            public void onSuccess(AuthResult authResult) {
                                                handleSuccessAppleSignIn(authResult);
                                            }
                                        })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        String errorMessage = e.getMessage();
                                        // The provider's message is appended directly after the
                                        // colon.
                                        callback.loginCanceled("There was an issue signing you into your Apple Account:" + errorMessage);
                                    }
                                });
                    }
                }, 1500);
            }
        });
    }

    /**
     * Pulls the email from the provider profile, the Firebase uid and the Apple id token, then
     * nests them as {"uid", "extra":{"id_token"}, "info":{"email","first_name":"","last_name":""},
     * "source":"tomo"}. The name fields are always sent blank.
     */
    public void handleSuccessAppleSignIn(AuthResult authResult){
        String email = authResult.getAdditionalUserInfo().getProfile().get("email").toString();
        String uid = authResult.getUser().getUid();
        OAuthCredential credential = (OAuthCredential)authResult.getCredential();
        String id_token = credential.getIdToken();


        try{
            JSONObject extra = new JSONObject();
            extra.put("id_token", id_token);

            JSONObject info = new JSONObject();
            info.put("email", email);
            info.put("first_name", "");
            info.put("last_name", "");

            JSONObject params = new JSONObject();

            params.put("uid", uid);
            params.put("extra", extra);
            params.put("info", info);
            params.put("source", "tomo");

            // The returned UserSession is not read. Success reports the Apple profile email to the
            // callback.
            TomoService.getInstance().loginWithApple(params, new Responder<UserSession>(activity) {
                @Override
                public void success(UserSession data) {
                    callback.loginSucceeded(email);
                }

                @Override
                public void failure(String errorMessage) {
                    // No separator is inserted, so "...Account" runs straight into the server
                    // message.
                    errorMessage = "There was an issue signing you into your Apple Account" + errorMessage;
                    callback.loginFailed(errorMessage);
                }
            });



        }catch (JSONException exception) {
            // A JSON error is only logged here; no callback method is called, so the caller hears
            // nothing.
            TomoExceptionLogger.INSTANCE.logException(exception);
            Log.e("AppleParamsFailed", exception.getMessage());
        }




    }


    /**
     * Login results reach the registered callback through callbackManager. Each outcome funnels
     * into fetchFacebookUser, handleCancel or the generic handleFailure.
     */
    public void setupFacebookLoginButton(LoginButton facebookLoginButton, CallbackManager callbackManager) {
        facebookLoginButton.setReadPermissions(Arrays.asList(
                "email", "user_location", "public_profile"));

        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                fetchFacebookUser(loginResult);
            }

            @Override
            public void onCancel() {
                handleCancel();
            }

            @Override
            public void onError(FacebookException e) {
                // The error is logged three ways, then the generic message is reported. That
                // message lacks "Required Fields", so the session is logged out and loginFailed
                // fires.
                FacebookLoginLogger.logLoginError(activity.getApplicationContext(), e.getMessage());
                e.printStackTrace();
                TomoExceptionLogger.INSTANCE.logException(e);
                handleFailure();
            }
        });
    }

    private void fetchFacebookUser(LoginResult loginResult) {
        // Asks the Graph API for the signed-in user with the new token; a null user object counts
        // as a failure.
        final GraphRequest request = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject user, GraphResponse response) {
                        if (user == null) {
                            FacebookLoginLogger.logLoginFailed(activity.getApplicationContext(), "user null");
                            handleFailure();
                        } else {
                            processFacebookUserJSON(user);
                        }
                    }
                });

        // These fields match the FacebookUser members. "location" arrives as an object, whose
        // "name" is read later.
        Bundle parameters = new Bundle();
        parameters.putString(
                "fields",
                "id,first_name,last_name,email,gender,birthday,location"
        );
        request.setParameters(parameters);
        // Returns at once; onCompleted runs when the Graph response arrives.
        request.executeAsync();
    }

    private void processFacebookUserJSON(JSONObject user) {
        FacebookUser fbUser = new FacebookUser(user);

        if (fbUser.userID == null) {
            FacebookLoginLogger.logLoginFailed(activity.getApplicationContext(), "user id null");
            handleFailure();
        } else {
            // The first attempt sends no typed email or password, so user_session goes out as an
            // empty object.
            loginWithFacebook(fbUser, null, null);
        }
    }

    /**
     * The Submit handler validates the address. An invalid entry opens a fresh dialog with a new
     * message instead of keeping this one, and a valid entry is stored in currentEmail before the
     * login is retried.
     */
    private void requestEmailForFacebookUser(String message, final FacebookUser fbUser) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Facebook login");
        builder.setMessage(message);

        final EditText userInput = new EditText(activity);
        userInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        builder.setView(userInput);

        builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String enteredEmail = userInput.getText().toString();
                if (!Utils.isValidEmailAddress(enteredEmail)) {
                    requestEmailForFacebookUser("Please enter a valid email address", fbUser);
                } else {
                    currentEmail = enteredEmail;
                    loginWithFacebook(fbUser, currentEmail, null);
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                handleCancel();
            }
        });

        builder.create().show();
    }

    /**
     * The password is sent as typed with no checks, together with currentEmail. An empty entry
     * still adds a "password" key, because the string is non-null.
     */
    private void requestPasswordForFacebookUser(String message, final FacebookUser fbUser) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Facebook login");
        builder.setMessage(message);

        final EditText userInput = new EditText(activity);
        // The password variation masks the typed characters.
        userInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(userInput);

        builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String enteredPassword = userInput.getText().toString();
                loginWithFacebook(fbUser, currentEmail, enteredPassword);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                handleCancel();
            }
        });

        builder.create().show();
    }

    /**
     * Logs an attempt on every call, including dialog retries. When parameter building returns
     * null, no request is made and no callback fires.
     */
    private void loginWithFacebook(final FacebookUser fbUser, final String email, final String password) {
        FacebookLoginLogger.logLoginAttempt(activity);

        String fbParameters = facebookLoginParameters(fbUser, email, password);
        if (fbParameters != null) {
            TomoService.getInstance().loginWithFacebookUser(
                    new Responder(activity) {
                        @Override
                        public void success(Object data) {
                            handleSuccess(fbUser);
                        }

                        @Override
                        public void failure(String errorMessage) {
                            handleFailure(errorMessage, fbUser);
                        }

                        @Override
                        public void unauthorized() {
                            // This message lacks "Required Fields", so it takes the
                            // logout-and-fail branch.
                            handleFailure("Could not log in through Facebook with that email address.", fbUser);
                        }
                    }, fbParameters
            );
        }
    }

    private void handleSuccess(FacebookUser fbUser) {
        // Stores the Graph email against the Facebook id, or the typed one when Facebook gave
        // none. The callback receives the same address.
        String email = fbUser.email == null || fbUser.email.isEmpty() ? currentEmail : fbUser.email;
        SharedPreferencesUtils.setEmailForFacebookId(
                fbUser.userID,
                email,
                activity.getApplicationContext()
        );

        FacebookLoginLogger.logLoginSuccessful(activity);
        callback.loginSucceeded(email);
    }

    private void handleFailure() {
        handleFailure("We're unable to reach Facebook at this time", null);
    }

    /**
     * Routes on substrings of the server message. "Required Fields ... user_session[password]"
     * opens the password dialog, and "Required Fields ... user_session[email]" opens the email
     * dialog. Password is checked first, so a message naming both asks for the password. A
     * "Required Fields" message naming neither does nothing, and any other message logs out and
     * reports loginFailed.
     */
    private void handleFailure(String message, FacebookUser fbUser) {
        if (message.contains("Required Fields")) {
            if(message.contains("user_session[password]")) {
                requestPasswordForFacebookUser(
                        "Please provide the password for the Touch of Modern account associated with that email address",
                        fbUser
                );
            } else if (message.contains("user_session[email]")) {
                requestEmailForFacebookUser("An email address is required to complete log in", fbUser);
            }
        } else {
            LoginManager.getInstance().logOut();
            callback.loginFailed(message);
        }
    }

    /**
     * Logging out of Facebook clears the SDK session before cancellation is reported.
     */
    private void handleCancel() {
        LoginManager.getInstance().logOut();
        callback.loginCanceled("Cancelled Facebook Login");
    }

    /**
     * Produces the request body as a string, or null on a JSON error. With org.json, putting a
     * null value removes the key, so a user without location sends "info" without it. Missing
     * gender is written as "".
     */
    private String facebookLoginParameters(FacebookUser fbUser, String enteredEmail, String enteredPassword) {
        try {
            JSONObject params = new JSONObject();
            params.put("first_name", fbUser.firstName);
            params.put("last_name", fbUser.lastName);
            params.put("uid", fbUser.userID);
            params.put("source", "tomo");

            JSONObject info = new JSONObject();
            info.put("email", fbUser.email);
            info.put("location", fbUser.location);
            params.put("info", info);

            JSONObject extra = new JSONObject();

            JSONObject credentials = new JSONObject();
            // Reads the SDK's current access token rather than the LoginResult token. A call with
            // no current token throws here, before the JSON catch.
            credentials.put("token", AccessToken.getCurrentAccessToken().getToken());
            params.put("credentials", credentials);

            JSONObject rawInfo = new JSONObject();
            String gender = fbUser.gender;
            rawInfo.put("gender", gender != null ? gender : "");
            rawInfo.put("birthday", fbUser.birthday);
            extra.put("raw_info", rawInfo);

            params.put("extra", extra);

            JSONObject userSession = new JSONObject();
            if (enteredEmail != null) {
                userSession.put("email", enteredEmail);
            }
            if (enteredPassword != null) {
                userSession.put("password", enteredPassword);
            }
            params.put("user_session", userSession);


            return params.toString();
        } catch (JSONException e) {
            TomoExceptionLogger.INSTANCE.logException(e);
            Log.e("getFacebookParameters", e.getMessage());
            return null;
        }
    }

    /**
     * Holds the Graph fields as strings. optString yields "" for a missing key, so a user with no
     * email gets "", which handleSuccess replaces with currentEmail.
     */
    class FacebookUser {
        public String firstName, lastName, userID, email, location, gender, birthday;

        public FacebookUser(JSONObject fbUser) {
            this.firstName = fbUser.optString("first_name");
            this.lastName = fbUser.optString("last_name");
            this.userID = fbUser.optString("id");
            this.email = fbUser.optString("email");
            this.location = locationFromFacebookJSON(fbUser);
            this.gender = fbUser.optString("gender");
            this.birthday = fbUser.optString("birthday");
        }

        /**
         * Returns null when "location" is absent or has no "name". That null then drops the key
         * from the "info" object.
         */
        private String locationFromFacebookJSON(JSONObject user) {
            try {
                return user.getJSONObject("location").getString("name");
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

}
