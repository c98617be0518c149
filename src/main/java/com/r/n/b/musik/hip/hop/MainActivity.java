package com.r.n.b.musik.hip.hop;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The launcher, and the parent that R.array.activity_000_classes names for every screen: it lists
 * the player screens declared in the manifest (the activities that extend AndromoActivity) by
 * their labels, and a tap opens that screen.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private final List<String> screens = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.launcher_title);
        List<String> titles = new ArrayList<>();
        for (ActivityInfo info : findScreens(this)) {
            screens.add(info.name);
            titles.add(String.valueOf(info.loadLabel(getPackageManager())));
        }
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent().setClassName(this, screens.get(position)));
    }

    /** The screens: this app's activities that are AndromoActivity classes, ordered by class name. */
    static List<ActivityInfo> findScreens(android.content.Context context) {
        List<ActivityInfo> found = new ArrayList<>();
        try {
            ActivityInfo[] activities = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            for (int i = 0; activities != null && i < activities.length; i++) {
                try {
                    if (AndromoActivity.class.isAssignableFrom(Class.forName(activities[i].name))) {
                        found.add(activities[i]);
                    }
                }
                catch (ClassNotFoundException e) {
                    // declared but not built: not a screen
                }
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            // the app's own package is always there
        }
        Collections.sort(found, new Comparator<ActivityInfo>() {
            @Override
            public int compare(ActivityInfo a, ActivityInfo b) {
                return a.name.compareTo(b.name);
            }
        });
        return found;
    }
}
