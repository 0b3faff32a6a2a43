/*
 * Finds the Java module name of a frame's class by reflection, without a compile-time reference to
 * java.lang.Module. Class.getModule, Module.getDescriptor and ModuleDescriptor.name are looked up
 * once and stored in a static field. If that lookup fails, the NO_METHODS marker is stored, and
 * getModuleName returns null from then on. DebugMetadataUtils uses the name to prefix stack trace
 * class names.
 */
package app.coroutines;

import java.lang.reflect.Method;

import kotlin.jvm.internal.Intrinsics;

public final class ModuleNameLookup {

    public static final ModuleNameLookup INSTANCE = new ModuleNameLookup();

    /**
     * A marker for failed lookup, compared by identity in getModuleName.
     */
    public static final ReflectedMethods NO_METHODS = new ReflectedMethods(null, null, null);

    /**
     * Null until the first lookup. There is no locking, so concurrent first calls may each run the
     * lookup and overwrite the field.
     */
    public static ReflectedMethods cachedMethods;

    public static final class ReflectedMethods {

        public final Method getDescriptorMethod;

        public final Method getModuleMethod;

        public final Method getNameMethod;

        public ReflectedMethods(Method getModuleMethod, Method getDescriptorMethod, Method getNameMethod) {
            this.getModuleMethod = getModuleMethod;
            this.getDescriptorMethod = getDescriptorMethod;
            this.getNameMethod = getNameMethod;
        }
    }

    public final ReflectedMethods loadReflectiveMethods(BaseContinuationImpl continuation) {
        ReflectedMethods reflectedMethods;
        try {
            // The classes are loaded through the frame's class loader. Any failure here, such as a
            // runtime lacking these classes, stores NO_METHODS instead of the methods.
            Method declaredMethod = Class.class.getDeclaredMethod("getModule", new Class[0]);
            Class<?> moduleClass = continuation.getClass().getClassLoader().loadClass("java.lang.Module");
            Class<?> descriptorClass = continuation.getClass().getClassLoader().loadClass("java.lang.module.ModuleDescriptor");
            reflectedMethods = new ReflectedMethods(declaredMethod, moduleClass.getDeclaredMethod("getDescriptor", new Class[0]), descriptorClass.getDeclaredMethod("name", new Class[0]));
        } catch (Exception unused) {
            reflectedMethods = NO_METHODS;
        }
        cachedMethods = reflectedMethods;
        return reflectedMethods;
    }

    public final String getModuleName(BaseContinuationImpl continuation) {
        try {
            Intrinsics.checkNotNullParameter(continuation, "continuation");
            ReflectedMethods reflectedMethods = cachedMethods;
            if (reflectedMethods == null) {
                reflectedMethods = loadReflectiveMethods(continuation);
            }
            if (reflectedMethods == NO_METHODS) {
                return null;
            }
            Method getModule = reflectedMethods.getModuleMethod;
            String moduleName = null;
            // Walks class to module to descriptor to name; a null at any step, e.g. an unnamed
            // module, which has no descriptor, leaves the name null.
            Object invoked = getModule != null ? getModule.invoke(continuation.getClass(), new Object[0]) : null;
            if (invoked != null) {
                Method getDescriptor = reflectedMethods.getDescriptorMethod;
                invoked = getDescriptor != null ? getDescriptor.invoke(invoked, new Object[0]) : null;
                if (invoked != null) {
                    Method getName = reflectedMethods.getNameMethod;
                    invoked = getName != null ? getName.invoke(invoked, new Object[0]) : null;
                }
            }
            // Only a String result counts as a name; anything else gives null.
            if (invoked instanceof String) {
                moduleName = (String) invoked;
            }
            return moduleName;
        } catch (Throwable throwable) {
            // Reflection failures here, such as an InvocationTargetException, are rethrown
            // unchanged rather than turned into a null name.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked reflection exceptions unchanged without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
