/*
 * Runs on the dispatcher's executor to deliver one failure. Holding the dispatcher's lock, it
 * checks the listener again and calls onFailure with the task's exception after TaskHelper.unwrap.
 */
package app.tasks;

import java.util.Objects;

import app.common.TaskHelper;

public final class FailureNotifier implements Runnable {

    public final FailureDispatcher dispatcher;

    public final Task task;

    public FailureNotifier(FailureDispatcher dispatcher, Task task) {
        this.task = task;
        Objects.requireNonNull(dispatcher);
        this.dispatcher = dispatcher;
    }

    @Override // java.lang.Runnable
    public final void run() {
        FailureDispatcher dispatcher = this.dispatcher;
        // The listener is public and mutable, so it is checked again here; the dispatcher checked
        // it only before scheduling.
        synchronized (dispatcher.getLock()) {
            if (dispatcher.getListener() != null) {
                dispatcher.getListener().onFailure((Exception) TaskHelper.unwrap(this.task.getException()));
            }
        }
    }
}
