/*
 * Tests the continuation base classes: how a chain of continuations passes results and failures
 * outward, how interception is cached and released, and how debug metadata turns into stack frames
 * and toString text. Done ends each chain and records whatever result reaches it. Step builds
 * links whose invokeSuspend runs a given function. Interceptor records the wrappers it makes and
 * the continuations it releases. Lambda carries a DebugMetadata annotation that the rendering
 * checks read. One test also swaps the static module-name cache and restores it afterwards.
 */
package app.coroutines;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kotlin.ResultKt;
import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoroutineFramesTest {
    /**
     * The end of a chain; outcome starts as "none" so a chain that never resumes it can be
     * detected.
     */
    static class Done implements Continuation<Object> {
        final CoroutineContext context;
        Object outcome = "none";
        Done(CoroutineContext context) { this.context = context; }
        @Override public CoroutineContext getContext() { return context; }
        @Override public void resumeWith(Object result) { outcome = result; }
    }

    /**
     * Its invokeSuspend result is passed on to the completion given to the constructor, as the
     * first test shows.
     */
    static class Step extends ContextContinuationImpl {
        final Function<Object, Object> body;
        Step(Continuation c, Function<Object, Object> body) { super(c); this.body = body; }
        @Override public Object invokeSuspend(Object r) { return body.apply(r); }
    }

    /**
     * Every wrapper it hands out is a Done with a null context, recorded in made; each
     * continuation passed back for release is recorded in released.
     */
    static class Interceptor extends AbstractCoroutineContextElement implements ContinuationInterceptor {
        final List<Object> made = new ArrayList<>(), released = new ArrayList<>();
        Interceptor() { super(ContinuationInterceptor.Key); }
        @Override public Continuation interceptContinuation(Continuation c) { Done w = new Done(null); made.add(w); return w; }
        @Override public void releaseInterceptedContinuation(Continuation c) { released.add(c); }
    }

    @DebugMetadata(lineNumbers = {10, 20}, className = "a.B", methodName = "m", fileName = "B.kt")
    static class Lambda extends ContextLambdaImpl implements Function1 {
        int label = 2;
        Lambda(Continuation c) { super(1, c); }
        @Override public Object invokeSuspend(Object r) { return r; }
        @Override public Object invoke(Object o) { return o; }
    }

    @Test
    public void chainResumesIterativelyToPlainCompletion() {
        Done done = new Done(EmptyCoroutineContext.INSTANCE);
        Function<Object, Object> outer = r -> { ResultKt.throwOnFailure(r); return r + "!"; };
        // The inner step turns "x" into "got x", and the outer step appends "!", so "got x!"
        // reaches done.
        new Step(new Step(done, outer), r -> "got " + r).resumeWith("x");
        assertEquals("got x!", done.outcome);

        // The thrown exception travels outward as a failed result, and the outer step's
        // throwOnFailure rethrows it, so done receives a failure.
        new Step(new Step(done, outer), r -> { throw new IllegalStateException("bad"); }).resumeWith("x");
        assertEquals("bad", assertThrows(IllegalStateException.class, () -> ResultKt.throwOnFailure(done.outcome)).getMessage());

        // The marker is reset so the next check can tell that done was never resumed.
        done.outcome = "none";
        // The suspend marker stops the chain, so nothing reaches done.
        new Step(new Step(done, outer), r -> IntrinsicsKt.getCOROUTINE_SUSPENDED()).resumeWith("x");
        assertEquals("none", done.outcome);
    }

    @Test
    public void interceptsOnceReleasesWrapperAndRestrictsContext() {
        Interceptor interceptor = new Interceptor();
        Done done = new Done(interceptor);
        Step step = new Step(done, r -> r);
        Continuation wrapper = step.intercepted();
        // The intercepted wrapper is cached, so the interceptor is asked only once.
        assertSame(wrapper, step.intercepted());
        assertEquals(1, interceptor.made.size());
        // Completion releases the cached wrapper and puts CompletedContinuation in its place.
        step.resumeWith("v");
        assertEquals(List.of(wrapper), interceptor.released);
        assertSame(CompletedContinuation.INSTANCE, step.intercepted());
        assertEquals("v", done.outcome);

        // The completion's context holds an interceptor, and a restricted continuation rejects any
        // context that is not empty.
        assertThrows(IllegalArgumentException.class, () -> new RestrictedContinuationImpl(done) {
            @Override public Object invokeSuspend(Object r) { return r; }
        });
    }

    @Test
    public void debugMetadataAndLambdaRendering() {
        Lambda running = new Lambda(new Done(EmptyCoroutineContext.INSTANCE));
        assertEquals(new StackTraceElement("a.B", "m", "B.kt", 20), running.getStackTraceElement());
        assertEquals("Continuation at a.B.m(B.kt:20)", running.toString());
        // With no completion there is no frame, so toString falls back to text ending in the
        // implemented interface's name.
        assertTrue(new Lambda(null).toString().endsWith("kotlin.jvm.functions.Function1"));

        // A module name, where one is found, prefixes the class name.
        try {
            // With these three methods the lookup yields "lambda", the lowercased simple name of
            // Lambda.
            ModuleNameLookup.cachedMethods = new ModuleNameLookup.ReflectedMethods(
                    Class.class.getMethod("getSimpleName"), String.class.getMethod("trim"), String.class.getMethod("toLowerCase"));
            assertEquals("lambda/a.B", running.getStackTraceElement().getClassName());
        } catch (NoSuchMethodException e) {
            throw new AssertionError(e);
        } finally {
            // Cleared in finally so the injected cache cannot leak into other tests.
            ModuleNameLookup.cachedMethods = null;
        }
    }
}
