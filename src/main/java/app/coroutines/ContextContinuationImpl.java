/*
 * Continuation frame with its own coroutine context and a lazily cached intercepted continuation.
 * intercepted() asks the context's ContinuationInterceptor once and stores its wrapper.
 * releaseIntercepted, run by resumeWith when the frame finishes, hands that wrapper back to the
 * interceptor and marks the frame with CompletedContinuation.
 */
package app.coroutines;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;

import kotlin.jvm.internal.Intrinsics;

public abstract class ContextContinuationImpl extends BaseContinuationImpl {
    /**
     * Null when built from a null completion; getContext then fails its not-null check.
     */
    public final CoroutineContext _context;
    /**
     * Null until intercepted() first runs; transient, so it is not serialized.
     */
    public transient Continuation intercepted;

    public ContextContinuationImpl(Continuation completion, CoroutineContext context) {
        super(completion);
        this._context = context;
    }

    @Override
    public CoroutineContext getContext() {
        CoroutineContext context = this._context;
        Intrinsics.checkNotNull(context);
        return context;
    }

    @Override
    public void releaseIntercepted() {
        Continuation intercepted = this.intercepted;
        // Only a wrapper the interceptor produced is given back; if intercepted is this, no
        // interceptor wrapped the frame.
        if (intercepted != null && intercepted != this) {
            CoroutineContext.Element element = getContext().get(ContinuationInterceptor.Key);
            Intrinsics.checkNotNull(element);
            ((ContinuationInterceptor) element).releaseInterceptedContinuation(intercepted);
        }
        // Set even when nothing was intercepted, so any later intercepted() call returns this
        // marker instead of asking the interceptor again.
        this.intercepted = CompletedContinuation.INSTANCE;
    }

    public final Continuation intercepted() {
        Continuation continuation = this.intercepted;
        if (continuation == null) {
            ContinuationInterceptor interceptor = (ContinuationInterceptor) getContext().get(ContinuationInterceptor.Key);
            // With no interceptor in the context, or a null wrapper, the frame stands for itself.
            if (interceptor == null || (continuation = interceptor.interceptContinuation(this)) == null) {
                continuation = this;
            }
            this.intercepted = continuation;
        }
        return continuation;
    }

    public ContextContinuationImpl(Continuation completion) {
        // The context is taken from the completion, so a null completion leaves the context null.
        this(completion, completion != null ? completion.getContext() : null);
    }
}
