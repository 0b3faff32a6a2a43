/*
 * Continuation frame for coroutines with restricted suspension. Its context is always
 * EmptyCoroutineContext, and the constructor rejects a completion that carries any other context.
 */
package app.coroutines;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

public abstract class RestrictedContinuationImpl extends BaseContinuationImpl {
    public RestrictedContinuationImpl(Continuation completion) {
        super(completion);
        // A null completion is accepted and skips the check, as for a lambda object that is not
        // yet running.
        if (completion != null) {
            if (completion.getContext() != EmptyCoroutineContext.INSTANCE) {
                throw new IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext");
            }
        }
    }

    @Override
    public CoroutineContext getContext() {
        return EmptyCoroutineContext.INSTANCE;
    }
}
