/*
 * Picker callback for SetupActivity that stores the chosen string, then runs callback.invoke(). Mode 0
 * writes it to prefs "hn" as "tickerShows"; any other mode passes it to QuoteLists.saveKind under
 * "tickerList".
 */
package app.widget;

import android.content.Context;

import net.zenmerel.widget.SetupActivity;

import kotlin.jvm.functions.Function1;

public final class TickerSaveCallback implements Function1 {
    public final int mode;
    public final SetupActivity activity;
    public final SetupCallback callback;


    public TickerSaveCallback(SetupActivity setupActivity, SetupCallback callback, int i) {
        this.mode = i;
        this.activity = setupActivity;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object obj) {
        kotlin.Unit result = kotlin.Unit.INSTANCE;
        SetupCallback callback = this.callback;
        Context activityRef = this.activity;
        int mode = this.mode;
        String selected = (String) obj;
        switch (mode) {
            case 0:
                // commit() writes synchronously, so the value is stored before callback.invoke() runs.
                activityRef.getSharedPreferences("hn", 0).edit().putString("tickerShows", selected).commit();
                callback.invoke();
                break;
            default:
                QuoteLists.saveKind(activityRef, selected, "tickerList");
                callback.invoke();
                break;
        }
        return result;
    }
}
