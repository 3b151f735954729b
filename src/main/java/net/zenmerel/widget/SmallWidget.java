/*
 * Small widget provider; all behaviour comes from BaseWidgetProvider.
 */
package net.zenmerel.widget;

import app.widget.BaseWidgetProvider;

public final class SmallWidget extends BaseWidgetProvider {
}
