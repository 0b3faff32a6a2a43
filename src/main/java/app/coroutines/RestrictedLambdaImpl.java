/*
 * Restricted-context counterpart of ContextLambdaImpl: a function object with a fixed arity, whose
 * context is always EmptyCoroutineContext.
 */
package app.coroutines;

import kotlin.coroutines.Continuation;

import kotlin.jvm.internal.FunctionBase;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

public abstract class RestrictedLambdaImpl extends RestrictedContinuationImpl implements FunctionBase {
    public final int arity;

    public RestrictedLambdaImpl(int arity, Continuation completion) {
        super(completion);
        this.arity = arity;
    }

    @Override
    public int getArity() {
        return this.arity;
    }

    @Override
    public String toString() {
        // A null completion marks the lambda object itself, so it is rendered as a lambda rather
        // than as a suspended frame.
        if (getCompletion() == null) {
            String rendered = Reflection.renderLambdaToString(this);
            Intrinsics.checkNotNullExpressionValue(rendered, "renderLambdaToString(...)");
            return rendered;
        }
        return super.toString();
    }
}
