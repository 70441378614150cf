/*
 * Holds the full station list and a filtered view of it, and the RecyclerView methods read only
 * the filtered one. setStations replaces both and drops any query, while filter rebuilds the view
 * from the full list. Header rows show no address, cannot be tapped and are dropped by any
 * non-empty query.
 */
package shared.terminal.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.liquind.smartfuelling.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import shared.terminal.app.models.Station;

/** Rows of the station list (name and address; header rows show only their title), filterable by a query. */
public class StationsAdapter extends RecyclerView.Adapter<StationsAdapter.Row> {
    /** Receives taps on station rows and the outcome of each filter. */
    public interface Listener {
        void stationSelected(Station station);

        void noStationsFound(boolean nothingMatched, String query);
    }

    private final LayoutInflater inflater;
    private final Listener listener;
    private ArrayList<Station> stations = new ArrayList<>();
    /**
     * Starts as the same object as stations, not a copy, and stays so whenever no query is active.
     */
    private List<Station> filtered = stations;

    public StationsAdapter(Context context, Listener listener) {
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /** Shows a copy of the list (null: none), unfiltered; refresh redraws the rows. */
    public void setStations(ArrayList<Station> list, boolean refresh) {
        // Copying keeps later changes to the caller's list from altering the rows. An earlier
        // query is not reapplied.
        stations = list == null ? new ArrayList<>() : new ArrayList<>(list);
        filtered = stations;
        if (refresh) {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    public ArrayList<Station> getStations() {
        return stations;
    }

    public List<Station> getFilteredStations() {
        return filtered;
    }

    /** Keeps the stations whose name or address holds the query (any case); "" shows all rows. */
    public void filter(String query) {
        // Locale.ROOT keeps lowercasing the same in every device locale. For example, the query Ma
        // becomes ma and matches a station named Main St.
        String q = query == null ? "" : query.toLowerCase(Locale.ROOT);
        if (q.isEmpty()) {
            filtered = stations;
        } else {
            filtered = new ArrayList<>();
            for (Station s : stations) {
                // Header rows are skipped while filtering, and a null name or address simply fails
                // holds.
                if (!s.isHeader() && (holds(s.getName(), q) || holds(s.getAddress(), q))) {
                    filtered.add(s);
                }
            }
        }
        notifyDataSetChanged();
        // Nothing to filter: the caller's own empty-list text stays as it is.
        if (!stations.isEmpty()) {
            // Reports the query as given, not lowercased. nothingMatched is true only when a
            // non-empty list left no match.
            listener.noStationsFound(filtered.isEmpty(), query);
        }
    }

    private static boolean holds(String text, String q) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(q);
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Row(inflater.inflate(R.layout.item_station, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        Station s = filtered.get(position);
        row.name.setText(s.getName());
        // Header rows have a null address, so it is blanked and hidden.
        row.address.setText(s.isHeader() ? "" : s.getAddress());
        row.address.setVisibility(s.isHeader() ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return filtered.size();
    }

    class Row extends RecyclerView.ViewHolder {
        final TextView name, address;

        Row(View view) {
            super(view);
            name = view.findViewById(R.id.station_name_tv);
            address = view.findViewById(R.id.station_address_tv);
            view.setOnClickListener(v -> {
                // The position can be NO_POSITION while the list changes, and the size check
                // covers a filter that shrank the list before the tap arrived.
                int p = getBindingAdapterPosition();
                if (p != RecyclerView.NO_POSITION && p < filtered.size() && !filtered.get(p).isHeader()) {
                    listener.stationSelected(filtered.get(p));
                }
            });
        }
    }
}
