/*
 * Removes every header row before a sort and afterwards inserts a single favourites header before
 * the first favourite. Calling prepare first keeps repeated updates from stacking headers.
 */
package shared.terminal.app.utils;

import android.content.Context;

import com.liquind.smartfuelling.R;

import java.util.List;

import shared.terminal.app.models.Station;

/** Header rows of the station list: taken out before the sort, one put back above the favourites after it. */
public final class StationListHelper {
    private StationListHelper() {
    }

    public static void prepare(List<Station> list) {
        list.removeIf(Station::isHeader);
    }

    public static void update(Context context, List<Station> list) {
        for (int i = 0; i < list.size(); i++) {
            // With no favourite in the list, nothing is inserted.
            if (list.get(i).isFavorite()) {
                list.add(i, Station.header(context.getString(R.string.favorite_stations_header)));
                return;
            }
        }
    }
}
