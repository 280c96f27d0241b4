/*
 * Offers autocomplete suggestions for a destination box, drawn only from the destination history
 * saved in Prefs as JSON. Each call to getFilter builds a fresh Filter. Its performFiltering reads
 * and parses the history on every keystroke, keeps the entries that contain the typed text, and
 * hands them to publishResults. publishResults then replaces the adapter's contents.
 */
package com.peltanor.dashboard.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.peltanor.dashboard.util.Prefs;
import com.peltanor.dashboard.util.Utils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggests destinations as the user types: the saved destination history whose description
 * contains the typed text, ignoring case. Places suggestions can't be had (no Places library), so
 * the client and bounds are kept and asked nothing.
 */
public class DestinationAdapter extends ArrayAdapter<DestinationAutoComplete> {
    private GoogleApiClient mGoogleApiClient;
    private final LatLngBounds mBounds;
    private final AutocompleteFilter mPlaceFilter;

    public DestinationAdapter(Context context, int resource, GoogleApiClient googleApiClient,
                              LatLngBounds bounds, AutocompleteFilter filter) {
        super(context, resource);
        mGoogleApiClient = googleApiClient;
        mBounds = bounds;
        mPlaceFilter = filter;
    }

    public void setProvider(GoogleApiClient googleApiClient) {
        mGoogleApiClient = googleApiClient;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<DestinationAutoComplete> matches = new ArrayList<>();
                List<DestinationAutoComplete> history = Utils.getGson().fromJson(
                        Prefs.getString(Prefs.DESTINATION_HISTORY),
                        new TypeToken<List<DestinationAutoComplete>>() {
                        }.getType());
                if (constraint != null && history != null) {
                    String typed = constraint.toString().toLowerCase();
                    for (DestinationAutoComplete destination : history) {
                        if (destination.description.toLowerCase().contains(typed)) {
                            matches.add(destination);
                        }
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                clear();
                addAll((List<DestinationAutoComplete>) results.values);
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((DestinationAutoComplete) resultValue).description;
            }
        };
    }
}
