/*
 * Shows a grid of share channels that send the user's invite link, built from the service base URL
 * and the stored invite token. Each grid cell calls handleShare with its label, which opens the
 * Facebook share dialog or an Android intent for Twitter, email or text message. Intents are
 * started for a result with an enum ordinal as the request code. On return, every result goes
 * first to the Facebook callback manager, and results from the three intent channels then go to a
 * tracking step that only logs.
 */
package com.obtetix.account;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Pair;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.obtetix.BaseFragment;
import com.obtetix.R;
import com.obtetix.model.AccountDetails;
import com.obtetix.util.SharedPreferencesUtils;
import com.obtetix.util.TomoService;

import java.util.ArrayList;
import java.util.List;

public class AccountShareFragment extends BaseFragment {

    /**
     * Created in onActivityCreated and given every activity result, so results of the Facebook
     * dialog reach the callback registered in shareFacebook.
     */
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;

    private static final String FACEBOOK = "Facebook";
    private static final String TWITTER = "Twitter";
    private static final String EMAIL = "Email";
    private static final String MESSAGE = "Message";
    /**
     * Shared text for every channel; the invite URL is appended right after the trailing space.
     */
    private static final String SHARE_MESSAGE = "Check out Touch of Modern! " +
            "If you use my invite, you'll get $10 off your first purchase: ";

    /**
     * Set once in onActivityCreated before the grid gets its adapter, so every share click sees
     * it.
     */
    private String shareUrl;

    /**
     * Grid adapter that draws each channel as an icon and label and starts the share for that
     * channel on click.
     */
    class ShareAdapter extends ArrayAdapter<Pair<String, Integer>> {
        public ShareAdapter(Context context, int textViewResourceId, List<Pair<String, Integer>> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.account_share_row, parent, false);
            }

            // Reads from channels, the same list handed to the adapter at creation, so the
            // position indexes it directly.
            final Pair<String, Integer> channel = channels.get(position);

            ((ImageView)convertView.findViewById(R.id.account_share_imageview)).setImageDrawable(getResources().getDrawable(channel.second));
            ((TextView)convertView.findViewById(R.id.account_share_textview)).setText(channel.first);

            // The listener is set again on every bind, so a recycled cell always shares through
            // the channel it shows now.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleShare(channel.first);
                }
            });

            return convertView;
        }
    }

    /**
     * Ordinals double as request codes: Facebook 0, Twitter 1, Email 2, Message 3. Reordering the
     * constants changes the codes and what handleTracking maps them to.
     */
    public enum REQUEST_CODE {
        Facebook,
        Twitter,
        Email,
        Message
    }

    /**
     * Display order of the grid; each pair holds the label, which also selects the share action,
     * and the icon drawable.
     */
    private final List<Pair<String, Integer>> channels = new ArrayList<Pair<String, Integer>>();

    public AccountShareFragment() {
        channels.add(new Pair<String, Integer>(FACEBOOK, R.drawable.share_icon_facebook));
        channels.add(new Pair<String, Integer>(TWITTER, R.drawable.share_icon_twitter));
        channels.add(new Pair<String, Integer>(EMAIL, R.drawable.share_icon_email));
        channels.add(new Pair<String, Integer>(MESSAGE, R.drawable.share_icon_message));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.account_share, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);

        AccountDetails accountDetails = SharedPreferencesUtils.getAccountDetails(getActivity());
        // Needs account details saved in shared preferences; the link is the base URL, then i/,
        // then the invite token.
        shareUrl = TomoService.getInstance().getBaseUrl() + "i/" + accountDetails.invite_token;

        GridView gridView = (GridView)getView().findViewById(R.id.account_share_grid_view);
        ListAdapter adapter = new ShareAdapter(getActivity(), 0, channels);
        gridView.setAdapter(adapter);
    }

    /**
     * Matches on the label strings from the channels list; a label that matches none of the four
     * does nothing.
     */
    private void handleShare(String channelName) {
        if (channelName.equals(EMAIL)) {
            shareEmail();
        } else if (channelName.equals(MESSAGE)) {
            shareMessage();
        } else if (channelName.equals(FACEBOOK)) {
            shareFacebook();
        } else if (channelName.equals(TWITTER)) {
            shareTwitter();
        }
    }

    private void shareMessage() {
        Intent smsIntent = new Intent(Intent.ACTION_SEND);
        smsIntent.setType("text/plain");
        smsIntent.putExtra(Intent.EXTRA_TEXT, SHARE_MESSAGE + shareUrl);
        // A plain-text send lets the user pick any app that takes text; the Message ordinal tags
        // the result for tracking.
        startActivityForResult(smsIntent, REQUEST_CODE.Message.ordinal());
    }

    private void shareEmail() {
        Intent i = new Intent(Intent.ACTION_SENDTO);
        // An empty mailto URI with ACTION_SENDTO limits the chooser to apps that handle email.
        i.setData(Uri.parse("mailto:"));
        i.putExtra(Intent.EXTRA_SUBJECT, "Check out Touch of Modern");
        i.putExtra(Intent.EXTRA_EMAIL, SHARE_MESSAGE + shareUrl);
        i.putExtra(Intent.EXTRA_TEXT, SHARE_MESSAGE + shareUrl);
        startActivityForResult(Intent.createChooser(i, "Send email..."), REQUEST_CODE.Email.ordinal());
    }

    private void shareTwitter() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, SHARE_MESSAGE + shareUrl);
        shareIntent.setType("text/plain");

        PackageManager pm = getContext().getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0x10000);
        boolean foundTwitter = false;
        // Any activity whose package starts with com.twitter.android is targeted directly; if
        // several match, the last one in the list wins.
        for (final ResolveInfo app : activityList) {
            if ((app.activityInfo.packageName).startsWith("com.twitter.android")) {
                final ActivityInfo activity = app.activityInfo;
                foundTwitter = true;
                shareIntent.setClassName(activity.packageName, activity.name);
            }
        }

        // Without that app, a tweet-compose web page is opened with the message and link in its
        // text parameter.
        if (!foundTwitter) {
            shareIntent = new Intent();
            shareIntent.putExtra(Intent.EXTRA_TEXT, SHARE_MESSAGE);
            shareIntent.setAction(Intent.ACTION_VIEW);
            shareIntent.setData(Uri.parse("https://twitter.com/intent/tweet?text=" + SHARE_MESSAGE + shareUrl));
        }

        startActivityForResult(shareIntent, REQUEST_CODE.Twitter.ordinal());
    }

    private void shareFacebook() {
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(shareUrl))
                .setQuote(SHARE_MESSAGE)
                .build();

        ShareDialog shareDialog = new ShareDialog(this);
        // Results of this dialog arrive through onActivityResult and callbackManager; success
        // shows nothing, while cancel and error each show a short toast.
        shareDialog.registerCallback(callbackManager,
                new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                    }
                    @Override
                    public void onCancel() {
                        Toast.makeText(getContext(), "Publish cancelled", Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void onError(FacebookException error) {
                        Toast.makeText(getContext(), "Error posting story", Toast.LENGTH_SHORT).show();
                    }
                });
        // When the dialog cannot show link content, nothing happens and the user gets no message.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            shareDialog.show(content);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result passes through the callback manager first; only the three intent channels
        // are tracked after that, so handleTracking never receives the Facebook code.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE.Twitter.ordinal() ||
            requestCode == REQUEST_CODE.Email.ordinal() ||
            requestCode == REQUEST_CODE.Message.ordinal()) {

            handleTracking(requestCode);
        }
    }

    private void handleTracking(int requestCode) {
        String event = null;
        // requestCode is always the Twitter, Email or Message ordinal here, so the lookup stays in
        // range; for example, code 2 maps to Email and logs "email".
        REQUEST_CODE code = REQUEST_CODE.values()[requestCode];

        switch (code) {
            case Twitter:
                event = "twitter";
                break;
            case Email:
                event = "email";
                break;
            case Message:
                event = "message";
                break;
            default:
                break;
        }

        if (event != null) {
            // Tracking is only a log line with the tag Tracked and the channel name.
            Log.i("Tracked", event);
        }
    }

    /**
     * These lifecycle overrides only call the superclass.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
