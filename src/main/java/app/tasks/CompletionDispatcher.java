/*
 * Schedules a ResultNotifier on the given executor for every completed task, whatever its outcome,
 * provided a ResultListener is still set when completion arrives.
 */
package app.tasks;

import java.util.concurrent.Executor;

public final class CompletionDispatcher implements CompleteListener {

    public final Executor executor;
    /**
     * Monitor for the listener check; getLock hands out the same object.
     */
    public final Object lock = new Object();

    public ResultListener listener;

    public CompletionDispatcher(Executor executor, ResultListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    public final Object getLock() {
        return this.lock;
    }

    @Override // app.tasks.CompleteListener
    public final void onComplete(Task task) {
        synchronized (this.lock) {
            // A null listener at completion time means nothing is scheduled.
            if (this.listener == null) {
                return;
            }
        }
        // The listener runs on the executor, outside the lock.
        this.executor.execute(new ResultNotifier(this, task));
    }

    public final ResultListener getListener() {
        return this.listener;
    }
}
