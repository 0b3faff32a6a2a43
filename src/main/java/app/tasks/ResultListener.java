package app.tasks;

/**
 * Hears of every completion through CompletionDispatcher, and receives the task itself.
 */
public interface ResultListener {

    void onComplete(Task task);
}
