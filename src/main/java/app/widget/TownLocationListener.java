/*
 * Bridges platform location updates to the town screen: each fix that reaches onLocationChanged is
 * handed unchanged to the activity's lookupTown, with no filtering, throttling or null check.
 */
package app.widget;

import android.location.Location;
import android.location.LocationListener;

import net.zenmerel.widget.TownActivity;

// Looks up the nearest town from a fresh location fix.
public final class TownLocationListener implements LocationListener {
    public final TownActivity activity;

    public TownLocationListener(TownActivity townActivity) {
        this.activity = townActivity;
    }

    @Override
    public final void onLocationChanged(Location location) {
        this.activity.lookupTown(location);
    }
}
