package app.tasks;

/**
 * The task the dispatchers look at once it has completed: its outcome, and its result or failure.
 */
public interface Task {

    boolean isSuccessful();

    boolean isCanceled();

    Exception getException();

    Object getResult();
}
