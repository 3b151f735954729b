/*
 * Picker callback for SetupActivity that stores the chosen string, then runs callback.a(). Mode 0
 * writes it to prefs "hn" as "tickerShows"; any other mode passes it to QuoteLists.saveKind under
 * "tickerList".
 */
package app.widget;

import android.content.Context;

import java.util.List;

import net.zenmerel.widget.SetupActivity;

import h.l_2;

public final class TickerSaveCallback implements l_2 {
    public final int mode;
    public final SetupActivity activity;
    public final SetupCallback callback;


    public TickerSaveCallback(SetupActivity setupActivity, SetupCallback callback, int i) {
        this.mode = i;
        this.activity = setupActivity;
        this.callback = callback;
    }

    @Override
    public final Object b(Object obj) {
        a.e_2 result = a.e_2.a;
        SetupCallback callback = this.callback;
        Context activityRef = this.activity;
        int mode = this.mode;
        String selected = (String) obj;
        switch (mode) {
            case 0:
                int unset = SetupActivity.defaultMode;
                // commit() writes synchronously, so the value is stored before callback.a() runs.
                activityRef.getSharedPreferences("hn", 0).edit().putString("tickerShows", selected).commit();
                callback.a();
                break;
            default:
                int i = SetupActivity.defaultMode;
                List presets = QuoteLists.presets;
                QuoteLists.saveKind(activityRef, selected, "tickerList");
                callback.a();
                break;
        }
        return result;
    }
}
