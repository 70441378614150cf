/*
 * Keeps the selected station in LiveData; setSelectedStation uses setValue, so it must be called
 * on the main thread.
 */
package shared.terminal.app.viewmodels;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import shared.terminal.app.models.Station;

/** The station selected in the list, shared through the activity. */
public class MapViewModel extends ViewModel {
    private final MutableLiveData<Station> selected = new MutableLiveData<>();

    public void setSelectedStation(Station station) {
        selected.setValue(station);
    }
}
