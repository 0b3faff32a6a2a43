/*
 * Checks that SuccessDispatcher, FailureDispatcher and CompletionDispatcher post work to the
 * executor they were given instead of calling their listener directly. Each one reacts only to its
 * own outcome: success, failure, or any completion. A list of queued Runnables acts as the
 * executor, so listener calls become visible only after runQueue.
 */
package app.tasks;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskDispatchersTest {
    /**
     * Builds a Task with fixed answers for its status, exception and result.
     */
    static Task task(boolean ok, boolean canceled, Exception e, Object result) {
        return new Task() {
            public boolean isSuccessful() { return ok; }
            public boolean isCanceled() { return canceled; }
            public Exception getException() { return e; }
            public Object getResult() { return result; }
        };
    }

    final List<Runnable> queue = new ArrayList<>();
    final List<Object> heard = new ArrayList<>();

    private void runQueue() {
        queue.forEach(Runnable::run);
        queue.clear();
    }

    @Test
    public void dispatchersServeOnlyTheirOutcomes() {
        Exception boom = new Exception("boom");
        Task ok = task(true, false, null, "value");
        Task failed = task(false, false, boom, null);
        Task canceled = task(false, true, null, null);
        SuccessDispatcher success = new SuccessDispatcher(queue::add, heard::add);
        FailureDispatcher failure = new FailureDispatcher(queue::add, heard::add);
        CompletionDispatcher completion = new CompletionDispatcher(queue::add, heard::add);
        for (Task t : List.of(ok, failed, canceled)) {
            success.onComplete(t);
            failure.onComplete(t);
        }
        // Only the successful and the failed tasks are queued, one each. The canceled task is
        // neither a success nor a failure, and no listener has run before runQueue.
        assertEquals(2, queue.size());
        assertTrue(heard.isEmpty());
        runQueue();
        // The success listener receives the result, and the failure listener receives the
        // exception.
        assertEquals(List.of("value", boom), heard);

        completion.onComplete(canceled);
        runQueue();
        // The completion listener fires for a canceled task and receives the Task itself.
        assertSame(canceled, heard.get(2));
    }

    @Test
    public void nothingRunsWithoutListener() {
        SuccessDispatcher success = new SuccessDispatcher(queue::add, heard::add);
        success.onComplete(task(true, false, null, "v"));
        // The listener is cleared after posting but before the queue runs, and nothing is heard.
        // So the queued work reads the listener when it runs.
        success.listener = null;
        runQueue();
        success.onComplete(task(true, false, null, "v"));
        FailureDispatcher failure = new FailureDispatcher(queue::add, null);
        failure.onComplete(task(false, false, new Exception(), null));
        new CompletionDispatcher(queue::add, null).onComplete(task(true, false, null, "v"));
        // With a null listener, no dispatcher queues anything at all.
        assertTrue(queue.isEmpty());
        assertTrue(heard.isEmpty());
    }
}
