/*
 * Shows screen titles from one string array and, on a tap, starts the activity named at the same
 * index of a second array, so both arrays must list the screens in the same order.
 */
package com.callelor.music;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the music screens by title and opens the one tapped. */
public class Dashboard extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Fully qualified activity class names, filled in onCreate.
     */
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classNames = getResources().getStringArray(R.array.dashboard_classes);

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.dashboard_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A position past the end of classNames throws, so the class array must be at least as
        // long as the titles array.
        startActivity(new Intent().setClassName(this, classNames[position]));
    }
}
