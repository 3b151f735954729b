/*
 * Receives a location result for TownActivity. A location starts the town lookup, while null shows
 * a message that suggests searching for the town by hand.
 */
package app.widget;

import android.location.Location;
import android.widget.TextView;

import java.util.function.Consumer;

import net.zenmerel.widget.TownActivity;

public final class LocationConsumer implements Consumer {
    public final TownActivity activity;

    public LocationConsumer(TownActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void accept(Object obj) {
        Location location = (Location) obj;
        TownActivity activity = this.activity;
        if (location != null) {
            activity.lookupTown(location);
            return;
        }
        TextView statusView = activity.statusView;
        statusView.setText("Couldn't get a location. Is it turned on? You can search for your town instead.");
    }
}
