/*
 * Shows the list of stations and opens the one tapped. onCreate turns the title resource in column
 * 1 of each STATIONS row into a string, puts those strings in a ListView through an ArrayAdapter
 * and makes that list the whole screen. onItemClick then opens the activity class in column 0 of
 * the row with the same index. The rows of the list keep the order of STATIONS, so one position
 * indexes both.
 */
package com.renmelin.maneledemanele;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the stations by title and opens the one chosen. The stations name this
 * screen as their parent (R.array.activity_000_classes).
 */
public class StationListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{
    /** The stations that the launcher lists, each with its title. */
    static final Object[][] STATIONS = {
        {Radio164297.class, R.string.Radio164297_activity_title},
        {Radio164298.class, R.string.Radio164298_activity_title},
        {Radio164300.class, R.string.Radio164300_activity_title},
        {Radio164302.class, R.string.Radio164302_activity_title},
        {Radio164303.class, R.string.Radio164303_activity_title},
        {Radio164304.class, R.string.Radio164304_activity_title},
        {Radio164305.class, R.string.Radio164305_activity_title},
        {Radio164306.class, R.string.Radio164306_activity_title},
        {Radio164307.class, R.string.Radio164307_activity_title},
        {Radio164308.class, R.string.Radio164308_activity_title},
        {Radio164309.class, R.string.Radio164309_activity_title},
        {Radio164310.class, R.string.Radio164310_activity_title},
        {Radio203373.class, R.string.Radio203373_activity_title},
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // titles[i] comes from STATIONS[i][1], so row i of the list is station i; for example, a
        // tap on row 2 opens Radio164300.
        String[] titles = new String[STATIONS.length];
        for (int i = 0; i < titles.length; i++)
            titles[i] = getString((Integer) STATIONS[i][1]);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The cast holds because column 0 of each STATIONS row is a Class.
        startActivity(new Intent(this, (Class<?>) STATIONS[position][0]));
    }
}
