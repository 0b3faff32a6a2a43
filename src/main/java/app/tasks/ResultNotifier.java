package app.tasks;

import java.util.Objects;

/**
 * Runs on the dispatcher's executor and hands over the completed task, whatever its outcome.
 */
public final class ResultNotifier implements Runnable {

    public final CompletionDispatcher dispatcher;

    public final Task task;

    public ResultNotifier(CompletionDispatcher dispatcher, Task task) {
        this.task = task;
        Objects.requireNonNull(dispatcher);
        this.dispatcher = dispatcher;
    }

    @Override // java.lang.Runnable
    public final void run() {
        CompletionDispatcher dispatcher = this.dispatcher;
        // The listener is read again under the lock in case it became null after scheduling. It is
        // called while that lock is held.
        synchronized (dispatcher.getLock()) {
            if (dispatcher.getListener() != null) {
                dispatcher.getListener().onComplete(this.task);
            }
        }
    }
}
