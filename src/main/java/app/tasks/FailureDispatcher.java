/*
 * Passes a task's failure to a FailureListener. onComplete ignores tasks that succeeded or were
 * canceled; otherwise, if a listener is set, it runs a FailureNotifier on the executor, which
 * takes the same lock through getLock.
 */
package app.tasks;

import java.util.concurrent.Executor;

public final class FailureDispatcher implements CompleteListener {

    public final Executor executor;
    /**
     * Shared with FailureNotifier.run, which checks the listener again under it.
     */
    public final Object lock = new Object();

    public FailureListener listener;

    public FailureDispatcher(Executor executor, FailureListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    public final Object getLock() {
        return this.lock;
    }

    @Override // app.tasks.CompleteListener
    public final void onComplete(Task task) {
        if (task.isSuccessful() || task.isCanceled()) {
            return;
        }
        synchronized (this.lock) {
            if (this.listener == null) {
                return;
            }
        }
        this.executor.execute(new FailureNotifier(this, task));
    }

    public final FailureListener getListener() {
        return this.listener;
    }
}
