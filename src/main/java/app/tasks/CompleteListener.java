package app.tasks;

/**
 * Told of every completed task; each dispatcher decides whether its listener hears of it.
 */
public interface CompleteListener {

    void onComplete(Task task);
}
