/*
 * One page of a sliding onboarding and sign-in flow. init stores the page position in the
 * arguments, onCreate reads it back, and onCreateView picks a layout from it. Positions 0 and 1
 * show onboarding layouts; any other position shows the login layout, whose buttons and signup
 * copy the hosting activity sets up through EventListener, captured in onAttach.
 */
package com.obtetix;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.obtetix.util.TomoService;

/**
 * A simple {@link Fragment} subclass.
 */
public class ScreenSlidePageFragment extends Fragment {
    private int position;
    private EventListener listener;

    public ScreenSlidePageFragment() {
        ;
    }

    /**
     * Creating pages through this factory keeps the position in the arguments.
     */
    public static ScreenSlidePageFragment init(int position) {
        ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener stays null unless the activity implements EventListener; login pages call
        // it unguarded.
        if (activity instanceof EventListener) {
            listener = (EventListener)activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fragment defaults to the second onboarding page.
        this.position = (getArguments() != null) ? getArguments().getInt("position") : 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId;
        boolean showOnboarding = false;
        switch (this.position) {
            case 0: layoutId = R.layout.onboarding_page_1; showOnboarding = true; break;
            case 1: layoutId = R.layout.onboarding_page_2; showOnboarding = true; break;
            default: layoutId = R.layout.login; break;
        }
        ViewGroup v = (ViewGroup)inflater.inflate(layoutId, container, false);
        if (!showOnboarding) {
            listener.setupFacebookLoginButton(v);
            listener.setupAppleLoginButton(v);
            // TomoService.isSamsung chooses which of the two provider buttons this login page sets
            // up.
            if (TomoService.isSamsung()) {
                listener.setupSamsungLoginButton(v);
            } else {
                listener.setupGoogleLoginButton(v);
            }
            listener.setupSignupCopy(v);
        }
        return v;
    }


    public interface EventListener {
        public void setupFacebookLoginButton(ViewGroup itemView);
        public void setupAppleLoginButton(ViewGroup itemView);
        public void setupGoogleLoginButton(ViewGroup itemView);
        public void setupSamsungLoginButton(ViewGroup itemView);
        public void setupSignupCopy(ViewGroup itemView);
    }
}
