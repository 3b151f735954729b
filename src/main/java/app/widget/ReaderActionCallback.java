/*
 * Button callback for ReaderActivity: action 0 just finishes the reader, and any other action
 * opens SetupActivity and then finishes the reader.
 */
package app.widget;

import android.content.Intent;

import net.zenmerel.widget.ReaderActivity;
import net.zenmerel.widget.SetupActivity;

import kotlin.jvm.functions.Function0;

public final class ReaderActionCallback implements Function0 {
    public final int action;
    public final ReaderActivity activity;

    public ReaderActionCallback(ReaderActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        kotlin.Unit result = kotlin.Unit.INSTANCE;
        ReaderActivity readerActivity = this.activity;
        switch (this.action) {
            case 0:
                readerActivity.finish();
                break;
            default:
                // The setup screen is started before finish(), so the reader leaves as setup
                // opens.
                Intent intent = new Intent(readerActivity, SetupActivity.class);
                readerActivity.startActivity(intent);
                readerActivity.finish();
                break;
        }
        return result;
    }
}
