/*
 * Base screen that shows a list under an optional action button. onCreate inflates the shared
 * layout and asks the getActionButtonTitle hook for the button text. It then seeds the ListView
 * with a HeaderListAdapter that holds one ProgressListItem. Subclasses override the title hook and
 * performListActivityAction, and reach the list through getListView.
 */
package com.obtetix;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public abstract class ListActionBarActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_action_bar_activity);

        Button actionButton = (Button)findViewById(R.id.list_action_bar_activity_action_button);
        actionButton.setText(getActionButtonTitle());
        // A null title, which is the default, hides the button entirely; any string shows it.
        actionButton.setVisibility(getActionButtonTitle() == null ? View.GONE : View.VISIBLE);

        ListView listView = (ListView)findViewById(R.id.list_action_bar_activity_listview);

        List<HeaderListAdapter.Item> items = new ArrayList<>();
        items.add(new ProgressListItem(listView));

        HeaderListAdapter adapter = new HeaderListAdapter(getApplicationContext(), 0, items);
        listView.setAdapter(adapter);
    }

    /**
     * Looks the list up again on every call rather than keeping a reference.
     */
    public ListView getListView() {
        return (ListView)findViewById(R.id.list_action_bar_activity_listview);
    }

    protected String getActionButtonTitle() {
        return null;
    }

    public void performListActivityAction(View view) {
    }
}
