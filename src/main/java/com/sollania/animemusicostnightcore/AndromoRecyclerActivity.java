/*
 * Shows the app's navigation entries as a two-column grid and opens the entry that is tapped.
 * Titles come from the nav_titles resource and are read once in onCreate. On each tap, the class
 * name at the same position is taken from getNavClassNames, which subclasses may override, and is
 * loaded relative to the app's package. The two arrays are matched only by position, so they must
 * list the entries in the same order, and the names array needs at least as many entries as there
 * are titles.
 */
package com.sollania.animemusicostnightcore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A screen that lists the app's navigation entries in a grid and opens the tapped one.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {
    /**
     * Column count handed to ColumnGridLayoutManager.
     */
    private static final int COLUMNS = 2;

    /** The entries' classes, by name relative to the app's package. */
    protected String[] getNavClassNames() {
        // Called anew on every tap rather than cached, and indexed by the same position as
        // nav_titles.
        return getResources().getStringArray(R.array.nav_class_names);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);
        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
        // Fixes both the number of grid cells and their text; later changes to the resource are
        // not seen until the activity is recreated.
        String[] titles = getResources().getStringArray(R.array.nav_titles);
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // ViewHolder is abstract, hence the empty anonymous subclass; onBindViewHolder
                // casts itemView to TextView, which holds because simple_list_item_1's root is a
                // TextView.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_1, parent, false)) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(titles[position]);
                // The position is read when the tap happens, not when the row was bound, so a
                // recycled holder opens the entry it shows at that moment.
                holder.itemView.setOnClickListener(view -> open(getNavClassNames()[holder.getAdapterPosition()]));
            }

            @Override
            public int getItemCount() {
                // The grid has exactly one cell per title.
                return titles.length;
            }
        });
    }

    private void open(String navClassName) {
        try {
            // For example, the name Audioplayer_1596186849_3d43111022 resolves to that class
            // inside the app's package, because a dot is put between the package name and the
            // entry's name.
            Class<?> navClass = Class.forName(getPackageName() + "." + navClassName);
            // Any Activity subclass is started with an explicit Intent. A class that is neither an
            // activity nor Googleplay_1596186850_aa91fc49c7 is loaded but nothing happens.
            if (Activity.class.isAssignableFrom(navClass)) {
                startActivity(new Intent(this, navClass));
            } else if (navClass == Googleplay_1596186850_aa91fc49c7.class) {
                new Googleplay_1596186850_aa91fc49c7().runIntent(this);
            }
        } catch (ClassNotFoundException e) {
            // An entry whose class is absent is turned into an unchecked exception naming it, so
            // the tap fails loudly instead of being ignored.
            throw new IllegalStateException("No such navigation entry: " + navClassName, e);
        }
    }
}
