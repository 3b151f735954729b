/*
 * Plain enum with no fields or methods; ordinals run 0 to 2 in declared order.
 */
package app.widget;

// Button styles: filled primary, outlined, or destructive red.
public enum ButtonStyle {
    PRIMARY,
    OUTLINE,
    DANGER;
}
