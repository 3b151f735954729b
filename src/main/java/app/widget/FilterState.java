/*
 * Immutable pair whose values come from bits of mask.
 */
package app.widget;

// An enabled flag and an optional name, set from a mask of defaulted arguments.
public final class FilterState {

    public final boolean enabled;
    public final String name;

    public FilterState(String name, int mask) {
        // Bit 1 of mask clears enabled and bit 2 drops name: mask 0 keeps both, mask 3 gives false
        // and null.
        this.enabled = (mask & 1) == 0;
        this.name = (mask & 2) != 0 ? null : name;
    }


}
