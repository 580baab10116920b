package android.support.v7.preference;

import android.view.View;

/**
 * Stand-in for the support library's PreferenceViewHolder (preference-v7 is served by no
 * registry here): the views of a bound preference.
 */
public class PreferenceViewHolder {
    private final View itemView;

    public PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
