package app.coroutines;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Debug information on a continuation class, read by DebugMetadataUtils to build its stack trace
 * element. lineNumbers is indexed by the frame's label minus one.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DebugMetadata {
    int version() default 1;

    int[] lineNumbers() default {};

    String className() default "";

    String methodName() default "";

    String fileName() default "";
}
