/*
 * Fragment version of the list screen, using the same layout. Once the activity exists, it sets
 * the action button from getActionButtonTitle and seeds the ListView with a HeaderListAdapter that
 * holds one ProgressListItem. Setup waits for onActivityCreated because it reads views through
 * getView(), which is only set after onCreateView returns.
 */
package com.obtetix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public abstract class ListActionBarFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so the container's layout params are not applied to the
        // layout's root view.
        return inflater.inflate(R.layout.list_action_bar_activity, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Button actionButton = (Button)getView().findViewById(R.id.list_action_bar_activity_action_button);
        actionButton.setText(getActionButtonTitle());
        // A null title, which is the default, hides the button; subclasses return a string to show
        // it.
        actionButton.setVisibility(getActionButtonTitle() == null ? View.GONE : View.VISIBLE);

        ListView listView = (ListView)getView().findViewById(R.id.list_action_bar_activity_listview);

        List<HeaderListAdapter.Item> items = new ArrayList<>();
        items.add(new ProgressListItem(listView));

        HeaderListAdapter adapter = new HeaderListAdapter(getContext(), 0, items);
        listView.setAdapter(adapter);
    }

    /**
     * Searches whatever view is passed in, not getView(), on every call.
     */
    public ListView getListView(View currentView) {
        return (ListView)currentView.findViewById(R.id.list_action_bar_activity_listview);
    }

    protected String getActionButtonTitle() {
        return null;
    }

    public void performListActivityAction(View view) {
    }
}
