/*
 * One listener class for many buttons: modes 0 to 3 all run the stored Function0 callback's invoke(), while
 * any other mode treats target as a ViewFactory and finishes its activity.
 */
package app.widget;

import android.view.View;

// Click listener that runs a stored action, or closes the column's activity.
public final class ClickRouter implements View.OnClickListener {
    public final int mode;
    public final Object target;

    public ClickRouter(int i, Object obj) {
        this.mode = i;
        this.target = obj;
    }

    @Override
    public final void onClick(View view) {
        int i = this.mode;
        Object obj = this.target;
        switch (i) {
            case 0:
                ((kotlin.jvm.functions.Function0) obj).invoke();
                break;
            case 1:
                ((kotlin.jvm.functions.Function0) obj).invoke();
                break;
            case 2:
                ((kotlin.jvm.functions.Function0) obj).invoke();
                break;
            case 3:
                ((kotlin.jvm.functions.Function0) obj).invoke();
                break;
            default:
                ((ViewFactory) obj).activity.finish();
                break;
        }
    }
}
