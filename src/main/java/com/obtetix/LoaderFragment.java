/*
 * Fragment that only shows the loader layout, inflated against its container without attaching it,
 * since the fragment manager adds the view itself.
 */
package com.obtetix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class LoaderFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.loader, container, false);
    }
}
