/*
 * Value type for a place whose label() builds one display string from the title and a second part.
 */
package app.widget;

import java.util.ArrayList;

// A place: title, subtitle, fallback title, and coordinates.
public final class PlaceLabel {
    public final String title;
    public final String subtitle;
    public final String fallbackTitle;
    public final double latitude;
    public final double longitude;

    public PlaceLabel(String title, String subtitle, String fallbackTitle, double latitude, double longitude) {
        this.title = title;
        this.subtitle = subtitle;
        this.fallbackTitle = fallbackTitle;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    // Joins the title and the subtitle (or the fallback when it is empty), skipping empty parts.
    public final String label() {
        String string;
        string = subtitle;
        // Only an empty subtitle is replaced; a non-empty one always wins over fallbackTitle.
        if (string.length() == 0) {
            string = fallbackTitle;
        }
        Iterable parts = kotlin.collections.CollectionsKt.listOf(new String[]{title, string});
        ArrayList list = new ArrayList<>();
        for (Object part : parts) {
            if (((String) part).length() > 0) {
                // Example: title "Springfield", subtitle "" and fallback "North" keep both parts,
                // while an empty title keeps only the second part.
                list.add(part);
            }
        }
        return kotlin.collections.CollectionsKt.joinToString(list, ", ", "", "", -1, "...", null);
    }
}
