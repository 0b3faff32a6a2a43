/*
 * Base for suspend-function frames: each frame holds the continuation it completes, and resumeWith
 * runs the frame's invokeSuspend, turns the returned value or thrown exception into a result, and
 * passes that outward to the completion. Frames linked through completion form a chain that is
 * walked in a loop. Subclasses supply invokeSuspend and may override create and
 * releaseIntercepted. toString and getStackTraceElement rely on DebugMetadataUtils for the source
 * position.
 */
package app.coroutines;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.CoroutineStackFrame;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import java.io.Serializable;

import result.Result;
import kotlin.ResultKt;

import kotlin.jvm.internal.Intrinsics;

public abstract class BaseContinuationImpl implements Continuation, CoroutineStackFrame, Serializable {
    /**
     * The continuation that receives this frame's outcome. resumeWith requires it to be non-null,
     * and getCallerFrame also uses it as the caller frame.
     */
    public final Continuation completion;

    public BaseContinuationImpl(Continuation completion) {
        this.completion = completion;
    }

    @Override
    public CoroutineStackFrame getCallerFrame() {
        Continuation completion = this.completion;
        // Only a completion that is itself a stack frame counts as a caller, so a plain completion
        // at the end of the chain yields null.
        if (completion instanceof CoroutineStackFrame) {
            return (CoroutineStackFrame) completion;
        }
        return null;
    }

    public Continuation create(Object value, Continuation completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        // Only the not-null check runs before this default throws, so calling create on a subclass
        // that does not override it always fails.
        throw new UnsupportedOperationException("create(Any?;Continuation) has not been overridden");
    }

    public StackTraceElement getStackTraceElement() {
        return DebugMetadataUtils.createStackTraceElement(this);
    }

    public final Continuation getCompletion() {
        return this.completion;
    }

    /**
     * Hook run once a frame has produced an outcome and before that outcome moves outward; it does
     * nothing here.
     */
    public void releaseIntercepted() {
    }

    @Override
    public final void resumeWith(Object result) {
        Object outcome;
        Continuation current = this;
        // Unrolls the chain of completions iteratively instead of recursing into each frame.
        while (true) {
            CoroutineUtils.validateFrame(current);
            // The cast holds because the loop continues only with a completion that passed the
            // instanceof check below, and the first pass uses this.
            BaseContinuationImpl baseContinuationImpl = (BaseContinuationImpl) current;
            Continuation completion = baseContinuationImpl.completion;
            Intrinsics.checkNotNull(completion);
            try {
                Object invokeResult = baseContinuationImpl.invokeSuspend(result);
                // A suspended frame will be resumed later through its own resumeWith, so the chain
                // is left as it is and nothing moves outward yet.
                if (invokeResult == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    return;
                }
                outcome = Result.wrap(invokeResult);
            } catch (Throwable exception) {
                // Exceptions become failure results, so the outer frame receives them as its input
                // result rather than as a throw.
                outcome = Result.wrap(ResultKt.createFailure(exception));
            }
            baseContinuationImpl.releaseIntercepted();
            // A completion that is not a frame ends the loop; e.g. for A completing B completing
            // C, where C is not a frame, A's outcome becomes B's input, and B's outcome goes to
            // C.resumeWith.
            if (!(completion instanceof BaseContinuationImpl)) {
                completion.resumeWith(outcome);
                return;
            } else {
                current = completion;
                result = outcome;
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder().append("Continuation at ");
        Object stackTraceElement = getStackTraceElement();
        if (stackTraceElement == null) {
            // Without debug metadata, the class name is shown instead.
            stackTraceElement = getClass().getName();
        }
        builder.append(stackTraceElement);
        return builder.toString();
    }

    public abstract Object invokeSuspend(Object result);
}
