/*
 * Builds the town settings screen and finds the user's town from a phone location or a typed
 * search. useCurrentLocation prefers a recent last-known fix and otherwise asks the system for a
 * fresh one. A fix found directly goes to lookupTown, and the location callbacks and input
 * handlers receive this activity. savePlace reports in the same status line and hands the chosen
 * town to a MarketLoadTask. onCreate must run first, since it creates the page, status line and
 * suggestions list the other methods use. The permission result either retries useCurrentLocation
 * or explains the denial.
 */
package net.zenmerel.widget;

import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.widget.ButtonStyle;
import app.widget.FeedStore;
import app.widget.LocationConsumer;
import app.widget.LocationFetcher;
import app.widget.MarketLoadTask;
import app.widget.PlaceLabel;
import app.widget.SetupBaseActivity;
import app.widget.TownInputHandler;
import app.widget.TownLocationListener;
import app.widget.ViewFactory;

import kotlin.Result;
import kotlin.Pair;

import kotlin.collections.ArraysKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import tasks.BackgroundTask;

import text.ActionRunnable;

public final class TownActivity extends SetupBaseActivity {
    /**
     * Starts as the "Now:" line and is reused for every progress and error message; methods throw
     * if it is still unset.
     */
    public TextView statusView;

    /**
     * The screen's ViewFactory, stored at the top of onCreate.
     */
    public ViewFactory page;

    /**
     * Vertical container added under the search field in onCreate.
     */
    public LinearLayout suggestionsLayout;

    public String pendingUnit;

    /**
     * Hands the fix and this activity to a background task, so the work after a fix stays off the
     * calling thread.
     */
    public final void lookupTown(Location location) {
        new BackgroundTask(new ActionRunnable(this, location, 11)).start();
    }

    /**
     * The status text is set before the MarketLoadTask starts, so the town name shows at once.
     */
    public final void savePlace(PlaceLabel town) {
        TextView textView = this.statusView;
        if (textView != null) {
            textView.setText("Saving " + town.label() + "…");
            new BackgroundTask(new MarketLoadTask(this, town, 0)).start();
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("status");
        throw null;
    }

    public final void useCurrentLocation() {
        TextView textView = this.statusView;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("status");
            throw null;
        }
        textView.setText("Finding you…");
        // Every enabled provider is asked for its last known fix before any new request is made.
        LocationManager locationManager = getSystemService(LocationManager.class);
        Iterable providers = locationManager.getProviders(true);
        Intrinsics.checkNotNullExpressionValue(providers, "getProviders(...)");
        ArrayList locations = new ArrayList();
        // A provider that throws, for example without location permission, becomes a Failure and
        // then null. It is skipped instead of ending the search.
        for (String provider : (Iterable<String>) providers) {
            Object lastKnown;
            try {
                lastKnown = locationManager.getLastKnownLocation(provider);
            } catch (Throwable e) {
                lastKnown = new Result.Failure(e);
            }
            if (lastKnown instanceof Result.Failure) {
                lastKnown = null;
            }
            Location location = (Location) lastKnown;
            if (location != null) {
                locations.add(location);
            }
        }
        // only fixes from the last 30 minutes count
        ArrayList recent = new ArrayList();
        for (Object candidate : locations) {
            // The clock is read again for each fix. A fix stamped in the future has a negative age
            // and passes.
            if (System.currentTimeMillis() - ((Location) candidate).getTime() < 1800000L) {
                recent.add(candidate);
            }
        }
        // newest of the recent fixes
        Iterator iterator = recent.iterator();
        Object newest;
        if (!iterator.hasNext()) {
            newest = null;
        } else {
            newest = iterator.next();
            if (iterator.hasNext()) {
                // On equal times the earlier fix in provider order stays, because only a strictly
                // later time replaces it. Example: fixes 25 and 10 minutes old leave the 10-minute
                // one.
                long time = ((Location) newest).getTime();
                do {
                    Object next = iterator.next();
                    long nextTime = ((Location) next).getTime();
                    if (time < nextTime) {
                        newest = next;
                        time = nextTime;
                    }
                } while (iterator.hasNext());
            }
        }
        Location location = (Location) newest;
        if (location != null) {
            lookupTown(location);
        } else if (Build.VERSION.SDK_INT >= 30 && locationManager.isProviderEnabled("network")) {
            // On API 30 and later with the network provider on, a one-off current fix is
            // requested. It uses the main executor and a LocationConsumer holding this activity.
            LocationFetcher.requestCurrentLocation(locationManager, getMainExecutor(), new LocationConsumer(this));
        } else {
            List allProviders = locationManager.getProviders(true);
            Intrinsics.checkNotNullExpressionValue(allProviders, "getProviders(...)");
            // Otherwise the first enabled provider gets a one-time update request, delivered on
            // the main looper to a TownLocationListener.
            String provider = (String) (allProviders.isEmpty() ? null : allProviders.get(0));
            if (provider != null) {
                locationManager.requestSingleUpdate(provider, new TownLocationListener(this), getMainLooper());
            } else {
                // No enabled provider at all ends with advice to search instead.
                TextView statusText = this.statusView;
                if (statusText == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("status");
                    throw null;
                }
                statusText.setText("Couldn't get a location. Is it turned on? You can search for your town instead.");
            }
        }
    }

    @Override // android.app.Activity
    public final void onCreate(Bundle bundle) {
        boolean hasLocal;
        super.onCreate(bundle);
        ViewFactory viewFactory = new ViewFactory(this);
        // Stored first so the rest of onCreate and the later methods reach the same factory.
        this.page = viewFactory;
        viewFactory.addHeader("Town", true);
        JSONObject configJson = FeedStore.getConfig(this);
        ViewFactory viewFactory2 = this.page;
        if (viewFactory2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("column");
            throw null;
        }
        LinearLayout locationCard = viewFactory2.addCard(viewFactory2.rootLayout);
        ViewFactory viewFactory3 = this.page;
        if (viewFactory3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("column");
            throw null;
        }
        String place = configJson.optString("place");
        // An empty place, which optString also returns for a missing key, shows as "not set".
        this.statusView = viewFactory3.addParagraph("Now: " + String.valueOf(place.length() == 0 ? "not set" : place), locationCard, 15.0f, R.color.text);
        ViewFactory viewFactory4 = this.page;
        if (viewFactory4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("column");
            throw null;
        }
        // TownInputHandler codes 0, 1 and 2 tie the location button, the search field and the unit
        // control to this activity.
        viewFactory4.addButton("Use my location", ButtonStyle.PRIMARY, locationCard, new TownInputHandler(this, 0));
        ViewFactory viewFactory5 = this.page;
        if (viewFactory5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("column");
            throw null;
        }
        ViewFactory.addBodyText(viewFactory5, "Asks the phone once, then remembers the town. Only the widget uses it: it goes to Open-Meteo for the forecast and to BigDataCloud to name the town.", locationCard, 12);
        ViewFactory viewFactory6 = this.page;
        if (viewFactory6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("column");
            throw null;
        }
        viewFactory6.addSectionHeader("Or search");
        ViewFactory viewFactory7 = this.page;
        if (viewFactory7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("column");
            throw null;
        }
        LinearLayout searchCard = viewFactory7.addCard(viewFactory7.rootLayout);
        ViewFactory viewFactory8 = this.page;
        if (viewFactory8 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("column");
            throw null;
        }
        ViewFactory.addTextField(viewFactory8, "ZIP code or town, e.g. 49201 or Jackson MI", "Find", searchCard, new TownInputHandler(this, 1));
        ViewFactory viewFactory9 = this.page;
        if (viewFactory9 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("column");
            throw null;
        }
        // Full width and wrap height, placed straight under the search field inside the same card.
        LinearLayout suggestions = new LinearLayout(viewFactory9.activity);
        suggestions.setOrientation(LinearLayout.VERTICAL);
        searchCard.addView(suggestions, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.suggestionsLayout = suggestions;
        ViewFactory viewFactory10 = this.page;
        if (viewFactory10 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("column");
            throw null;
        }
        viewFactory10.addSectionHeader("Temperatures in");
        ViewFactory viewFactory11 = this.page;
        if (viewFactory11 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("column");
            throw null;
        }
        List units = ArraysKt.asList(new Pair[]{new Pair("fahrenheit", "°F"), new Pair("celsius", "°C")});
        // A missing tempUnit is passed as fahrenheit, matching the first pair's key.
        String tempUnit = configJson.optString("tempUnit", "fahrenheit");
        Intrinsics.checkNotNullExpressionValue(tempUnit, "optString(...)");
        viewFactory11.addSegmentedControl(units, tempUnit, viewFactory11.rootLayout, new TownInputHandler(this, 2));
        ViewFactory viewFactory12 = this.page;
        if (viewFactory12 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("column");
            throw null;
        }
        viewFactory12.addSectionHeader("Local news");
        ArrayList categories = FeedStore.getCategories(this);
        // the site covers the town when a "local" category is present
        hasLocal = false;
        if (!categories.isEmpty()) {
            Iterator iterator = categories.iterator();
            while (iterator.hasNext()) {
                if (Intrinsics.areEqual(((JSONObject) iterator.next()).optString("id"), "local")) {
                    hasLocal = true;
                    break;
                }
            }
        }
        ViewFactory viewFactory13 = this.page;
        if (viewFactory13 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("column");
            throw null;
        }
        String placeName = configJson.optString("place");
        Intrinsics.checkNotNullExpressionValue(placeName, "optString(...)");
        // Three texts: no place set; place set with a local category; place set without one.
        // Example: place "Jackson MI" with no local category gives the "doesn't have local news"
        // text.
        ViewFactory.addBodyText(viewFactory13, placeName.length() == 0 ? "Pick a town and, where the site covers it, its local stations and papers and its state's news are added for you." : hasLocal ? "The site covers " + configJson.optString("place") + ": its local news and state news are on the widget. Turn them off under News." : "The site doesn't have local news for " + configJson.optString("place") + " yet. National, world and your topics still show.", null, 2);
        ViewFactory viewFactory14 = this.page;
        if (viewFactory14 != null) {
            viewFactory14.show();
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("column");
            throw null;
        }
    }

    @Override // android.app.Activity
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "results");
        // Only the first result is read. An empty array, as when the request is cancelled, counts
        // as a denial like any non-zero value, since 0 is PERMISSION_GRANTED. The request code is
        // not checked.
        Integer firstResult = grantResults.length == 0 ? null : Integer.valueOf(grantResults[0]);
        if (firstResult == null || firstResult.intValue() != PackageManager.PERMISSION_GRANTED) {
            TextView textView = this.statusView;
            if (textView != null) {
                textView.setText("No location permission: search for your town instead.");
                return;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("status");
                throw null;
            }
        }
        // Granted, so the location search starts again from the top.
        useCurrentLocation();
    }
}
