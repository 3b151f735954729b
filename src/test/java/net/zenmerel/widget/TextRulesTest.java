/*
 * Each test calls static methods of WidgetRenderer or SyncClient directly with fixed inputs and
 * compares exact strings, resource ids or numbers. Together they pin down rounding, signs,
 * wrap-around, fallbacks and rejected input.
 */
package net.zenmerel.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.widget.SyncClient;
import app.widget.WidgetRenderer;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The formatting and parsing rules behind what the widgets and screens show. */
@RunWith(RobolectricTestRunner.class)
public class TextRulesTest {
    @Test
    public void widgetNumbersAndAges() throws Exception {
        // 0.004 rounds to 0.00 and gets no arrow, while -0.5 gets a down arrow.
        assertEquals("0.00%", WidgetRenderer.formatPercentChange(0.004));
        assertEquals("▼ 0.50%", WidgetRenderer.formatPercentChange(-0.5));
        // Without decimals 12345.678 rounds to a whole number with grouping, 12,346; with them it
        // keeps two places, 12,345.68.
        assertEquals("12,346", WidgetRenderer.formatPrice(12345.678, false));
        assertEquals("12,345.68", WidgetRenderer.formatPrice(12345.678, true));
        // 71.5 rounds up to 72.
        assertEquals("72°", WidgetRenderer.formatRoundedDegrees(71.5));
        long now = System.currentTimeMillis();
        // A time one minute ahead shows 1m, 90 minutes back shows 1h, and 3000 minutes (about 2.08
        // days) shows 2d; with no t only the source is shown.
        assertEquals("A · 1m", WidgetRenderer.sourceAge(new JSONObject().put("source", "A").put("t", now + 60000)));
        assertEquals("A · 1h", WidgetRenderer.sourceAge(new JSONObject().put("source", "A").put("t", now - 90 * 60000)));
        assertEquals("A · 2d", WidgetRenderer.sourceAge(new JSONObject().put("source", "A").put("t", now - 3000 * 60000L)));
        assertEquals("A", WidgetRenderer.sourceAge(new JSONObject().put("source", "A")));
    }

    @Test
    public void categoryStripWrapsAndWeatherCodesMap() throws Exception {
        ArrayList<JSONObject> cats = new ArrayList<>();
        for (String label : new String[]{"LOCAL · JACKSON", "NATIONAL", "WORLD", "TECH", "SPORTS"}) cats.add(new JSONObject().put("label", label));
        // From index 0 an offset of -2 wraps to (0-2) mod 5 = 3, TECH; from 4 an offset of 1 wraps
        // to 0, whose label is cut at the dot to LOCAL.
        assertEquals("TECH", WidgetRenderer.categoryLabel(cats, 0, 5, -2));
        assertEquals("LOCAL", WidgetRenderer.categoryLabel(cats, 4, 5, 1));
        // Code 52 has no condition text but still maps to the drizzle icon; -1 with the day flag
        // false gives the partly-cloudy night icon.
        assertEquals("", WidgetRenderer.conditionText(52));
        assertEquals(R.drawable.ic_drizzle, WidgetRenderer.weatherIcon(52, true));
        assertEquals(R.drawable.ic_partly_night, WidgetRenderer.weatherIcon(-1, false));
        // 80 is halfway between 60 and 100, and the result, 150, is halfway between 100 and 200.
        assertEquals(150f, WidgetRenderer.interpolateY(80, 60, 100, 200, 70), 0.001);
        assertEquals(150f, WidgetRenderer.interpolateY(70.2, 70, 100, 200, 70), 0.001);
    }

    @Test
    public void syncCodesDecodeCrockfordStyle() {
        byte[] code = SyncClient.decodeCode("7K3M9Q2W4E6R8T1Y5V0P3A6S9D2F4G7H");
        // 32 base-32 symbols of 5 bits each make 160 bits, which is 20 bytes.
        assertEquals(20, code.length);
        // Case, separators and the look-alikes I, L and O read the same.
        assertEquals(java.util.Arrays.toString(code), java.util.Arrays.toString(SyncClient.decodeCode("7k3m-9q2w-4e6r-8tiy-5vop-3a6s-9d2f-4g7h")));
        // A symbol outside the alphabet, here U, or a code of only 8 symbols gives null.
        assertNull(SyncClient.decodeCode("7K3M9Q2W4E6R8T1Y5V0P3A6S9D2F4G7U"));
        assertNull(SyncClient.decodeCode("7K3M9Q2W"));
    }
}
