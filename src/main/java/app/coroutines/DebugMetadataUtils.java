/*
 * Builds a StackTraceElement for a suspended frame from the DebugMetadata annotation on its class
 * and from the private label field the frame keeps.
 */
package app.coroutines;

import java.lang.reflect.Field;

import kotlin.jvm.internal.Intrinsics;

public abstract class DebugMetadataUtils {
    public static final DebugMetadata getDebugMetadata(BaseContinuationImpl baseContinuationImpl) {
        return (DebugMetadata) baseContinuationImpl.getClass().getAnnotation(DebugMetadata.class);
    }

    public static final int getLabel(BaseContinuationImpl baseContinuationImpl) {
        try {
            Field declaredField = baseContinuationImpl.getClass().getDeclaredField("label");
            declaredField.setAccessible(true);
            Object value = declaredField.get(baseContinuationImpl);
            Integer label = value instanceof Integer ? (Integer) value : null;
            // The stored label is one past the index into lineNumbers, so label 3 selects index 2.
            // A missing or non-Integer value counts as 0 and gives -1.
            return (label != null ? label.intValue() : 0) - 1;
        } catch (Exception unused) {
            // A class without a label field gives -1, meaning the line is unknown.
            return -1;
        }
    }

    public static final StackTraceElement createStackTraceElement(BaseContinuationImpl baseContinuationImpl) {
        Intrinsics.checkNotNullParameter(baseContinuationImpl, "<this>");
        DebugMetadata debugMetadata = getDebugMetadata(baseContinuationImpl);
        // Without the annotation, or with a version below 1, null is returned and toString falls
        // back to the class name.
        if (debugMetadata == null || debugMetadata.version() < 1) {
            return null;
        }
        int label = getLabel(baseContinuationImpl);
        // For a negative label, -1 is used, which StackTraceElement treats as an unknown line.
        int lineNumber = label < 0 ? -1 : debugMetadata.lineNumbers()[label];
        String moduleName = ModuleNameLookup.INSTANCE.getModuleName(baseContinuationImpl);
        // When a module name is found, it is put before the class name with a slash between them.
        return new StackTraceElement(moduleName == null ? debugMetadata.className() : moduleName + '/' + debugMetadata.className(), debugMetadata.methodName(), debugMetadata.fileName(), lineNumber);
    }
}
