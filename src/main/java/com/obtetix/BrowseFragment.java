/*
 * Shows either a browse menu or a holiday store page in one child frame, chosen by a flag pushed
 * by the app-wide HolidayMenuUpdater observable. On first creation it builds both children, shows
 * the browse menu because the flag starts false, and subscribes to updates. Each update swaps in
 * the wanted child with a replace transaction unless that child is already first. When activated,
 * it forces the action bar visible and sets a white status bar.
 */
package com.obtetix;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obtetix.model.HolidayMenu;
import com.obtetix.util.HolidayMenuUpdater;
import com.obtetix.util.TomoExceptionLogger;

import java.util.Observable;
import java.util.Observer;

public class BrowseFragment extends BaseFragment implements Observer {
	public static final String STORE_URL_EXTRA_KEY = "STORE_URL_EXTRA_KEY";
	private BrowseMenuFragment browseMenuFragment;
	private StoreFragment holidayFragment;
	private boolean holidayFlag;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Lets this fragment add items to the options menu.
    	setHasOptionsMenu(true);

    	return inflater.inflate(R.layout.browse, container, false);
    }
	
	@Override
	public void activateFragment() {
		super.activateFragment();
		forceHideActionBar(false);
	}
	
	/**
	 * Any failure, such as a host that is not an AppCompatActivity or a detached fragment, is
	 * logged instead of thrown.
	 */
	private void forceHideActionBar(boolean shouldHide) {
		try {
			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			if (actionBar != null) {
				if (shouldHide) {
					actionBar.hide();
				} else {
					actionBar.show();
				}
			}

			Window window = getActivity().getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.WHITE);
		} catch (Exception e) {
			TomoExceptionLogger.INSTANCE.logException(e);
		}
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		
		final FragmentManager fragmentManager = getChildFragmentManager();
        
		
		// Children are created only when the child manager holds none, so a restored set of
		// children is not duplicated.
		if (fragmentManager.getFragments().size() == 0) {
	        browseMenuFragment = new BrowseMenuFragment();
	        holidayFragment = new StoreFragment();
	        
	        // The browse menu gets this fragment's arguments, or an empty bundle when there are
	        // none.
	        Bundle browseMenuArgs = getArguments() != null ? getArguments() : new Bundle();
	        browseMenuFragment.setArguments(browseMenuArgs);
	        FragmentTransaction transaction = fragmentManager.beginTransaction();
	        transaction.add(R.id.browse_content_frame, browseMenuFragment);
	        transaction.commitAllowingStateLoss();
	        
	        Bundle holidayArguments = new Bundle();
	        // Marks this StoreFragment as the holiday variant.
	        holidayArguments.putBoolean(StoreFragment.STORE_HOLIDAY_FLAG_EXTRA_KEY, true);
	        holidayFragment.setArguments(holidayArguments);
	        
	        HolidayMenuUpdater.INSTANCE.addObserver(this);
	        
	        setContentFragment(holidayFlag);
		}
    }
	
	@Override
	public void onDestroy() {
		// The app-wide updater would otherwise keep this fragment and its views alive.
		HolidayMenuUpdater.INSTANCE.deleteObserver(this);
		super.onDestroy();
	}

	public void setHolidayStatus(HolidayMenu holidayMenu) {
    	holidayFlag = holidayMenu.getHolidayFlag();
    	// The flag is kept even with no activity; only the swap of the child is skipped.
    	if (getActivity() == null) { return; }
    	setContentFragment(holidayFlag);
    }
	
	private void showHolidayFragment() {
    	final FragmentManager fragmentManager = getChildFragmentManager();
    	// The replace is skipped when the holiday page is already the first child, so repeated
    	// updates with the same flag cause no transaction.
    	if (fragmentManager.getFragments().size() == 0
    			|| fragmentManager.getFragments().get(0) != holidayFragment) {
    		FragmentTransaction transaction = fragmentManager.beginTransaction();
        	transaction.replace(R.id.browse_content_frame, holidayFragment);
        	transaction.commitAllowingStateLoss();
    	}
	}
    
    private void showBrowseMenuFragment() {
    	final FragmentManager fragmentManager = getChildFragmentManager();
    	if (fragmentManager.getFragments().size() == 0
    			|| fragmentManager.getFragments().get(0) != browseMenuFragment) {
    		FragmentTransaction transaction = fragmentManager.beginTransaction();
        	transaction.replace(R.id.browse_content_frame, browseMenuFragment);
        	transaction.commitAllowingStateLoss();
    	}
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// Only notifications from HolidayMenuUpdater are handled, and their data must be a
		// HolidayMenu.
		if (observable == HolidayMenuUpdater.INSTANCE) {
			setHolidayStatus((HolidayMenu) data);
		}
	}
	
	private void setContentFragment(boolean showHolidayFragment) {
		if (showHolidayFragment) {
			showHolidayFragment();
		} else {
			showBrowseMenuFragment();
		}
	}
}
