/*
 * A thread that runs one Function0 callback and drops its result.
 */
package tasks;

import kotlin.jvm.functions.Function0;

public final class BackgroundTask extends Thread {
    public final Function0 task;

    public BackgroundTask(Function0 task) {
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.invoke();
    }
}
