/*
 * Runs on the dispatcher's executor and, while holding the dispatcher's lock, calls onSuccess with
 * the task's result if the listener is still set.
 */
package app.tasks;

import java.util.Objects;

public final class SuccessNotifier implements Runnable {

    public final SuccessDispatcher dispatcher;

    public final Task task;

    public SuccessNotifier(SuccessDispatcher dispatcher, Task task) {
        this.task = task;
        Objects.requireNonNull(dispatcher);
        this.dispatcher = dispatcher;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SuccessDispatcher dispatcher = this.dispatcher;
        // Checked again here because the dispatcher checked only before scheduling.
        synchronized (dispatcher.getLock()) {
            if (dispatcher.getListener() != null) {
                dispatcher.getListener().onSuccess(this.task.getResult());
            }
        }
    }
}
