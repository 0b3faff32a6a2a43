/*
 * Passes a successful task's result to a SuccessListener. Tasks whose isSuccessful is false are
 * ignored; otherwise a SuccessNotifier runs on the executor, provided a listener is set.
 */
package app.tasks;

import java.util.concurrent.Executor;

public final class SuccessDispatcher implements CompleteListener {

    public final Executor executor;
    /**
     * Shared with SuccessNotifier.run through getLock.
     */
    public final Object lock = new Object();

    public SuccessListener listener;

    public SuccessDispatcher(Executor executor, SuccessListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    public final Object getLock() {
        return this.lock;
    }

    @Override // app.tasks.CompleteListener
    public final void onComplete(Task task) {
        if (task.isSuccessful()) {
            synchronized (this.lock) {
                if (this.listener == null) {
                    return;
                }
            }
            this.executor.execute(new SuccessNotifier(this, task));
        }
    }

    public final SuccessListener getListener() {
        return this.listener;
    }
}
