package com.zenrolia.util;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListActivity with an action bar: the list is the content view's android.R.id.list, or a
 * plain ListView that becomes the content view where the screen sets none.
 */
public abstract class ActionBarListActivity extends AppCompatActivity {
    private ListView listView;

    public ListView getListView() {
        if (listView == null) {
            listView = (ListView) findViewById(android.R.id.list);
            if (listView == null) {
                listView = new ListView(this);
                listView.setId(android.R.id.list);
                setContentView(listView);
            }
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onListItemClick((ListView) parent, view, position, id);
                }
            });
        }
        return listView;
    }

    public void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
    }
}
