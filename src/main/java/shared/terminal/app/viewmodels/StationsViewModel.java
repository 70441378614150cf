/*
 * Holds station list state in LiveData fields that are set with setValue, so every setter must run
 * on the main thread. loaded starts false, and the station and displayed lists start unset.
 */
package shared.terminal.app.viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;

import shared.terminal.app.models.Station;

/** Station list state shared through the activity: loaded flag, stations, displayed stations, news event (main thread). */
public class StationsViewModel extends ViewModel {
    private final MutableLiveData<Boolean> loaded = new MutableLiveData<>(false);
    private final MutableLiveData<ArrayList<Station>> stations = new MutableLiveData<>();
    private final MutableLiveData<ArrayList<Station>> displayed = new MutableLiveData<>();
    private final MutableLiveData<Boolean> news = new MutableLiveData<>();

    public boolean isLoaded() {
        // A null value counts as not loaded.
        return Boolean.TRUE.equals(loaded.getValue());
    }

    public void setLoaded(boolean value) {
        loaded.setValue(value);
    }

    public ArrayList<Station> getStations() {
        return stations.getValue();
    }

    public void setStations(ArrayList<Station> list) {
        stations.setValue(list);
    }

    public void setDisplayedStations(ArrayList<Station> list) {
        displayed.setValue(list);
    }

    public LiveData<Boolean> getNewsEvent() {
        return news;
    }

    public void fireNewsEvent() {
        // Every call sets true again, and LiveData notifies active observers of each setValue, so
        // the flag works as a repeatable signal.
        news.setValue(true);
    }
}
