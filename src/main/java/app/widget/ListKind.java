/*
 * Immutable value describing a selectable quote list: an id, a display label and an optional
 * source URL, compared and hashed by all three.
 */
package app.widget;

import kotlin.jvm.internal.Intrinsics;

public final class ListKind {

    public final String id;
    public final String label;
    public final String url;

    public ListKind(String id, String label, String url) {
        this.id = id;
        this.label = label;
        this.url = url;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ListKind)) {
            return false;
        }
        ListKind listKind = (ListKind) obj;
        if (!Intrinsics.areEqual(this.id, listKind.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.label, listKind.label)) {
            return false;
        }
        return Intrinsics.areEqual(this.url, listKind.url);
    }

    @Override
    public final int hashCode() {
        // Combines id, label and url with multiplier 31, counting a null url as 0, so values that
        // equals treats as equal hash alike.
        int hashCode = (this.label.hashCode() + (this.id.hashCode() * 31)) * 31;
        String str = this.url;
        return hashCode + (str == null ? 0 : str.hashCode());
    }

    @Override
    public final String toString() {
        // Prints under the name Kind, not ListKind.
        return "Kind(id=" + this.id + ", label=" + this.label + ", url=" + this.url + ")";
    }
}
