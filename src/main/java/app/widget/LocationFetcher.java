/*
 * Wraps the platform's one-shot location request for callers.
 */
package app.widget;

import android.location.LocationManager;

import java.util.concurrent.Executor;

// Static helpers that request a single fresh location fix.
public abstract class LocationFetcher {

    // Requests one fresh location fix from the network provider.
    public static void requestCurrentLocation(LocationManager lm, Executor executor,
                                              LocationConsumer consumer) {
        // The null cancellation signal means the request cannot be cancelled; consumer receives
        // the fix, or null if none is found, on executor.
        lm.getCurrentLocation(LocationManager.NETWORK_PROVIDER, null, executor, consumer);
    }
}
