// Stand-in for Flutter's io.flutter.plugin.common.MethodCall (the Flutter embedding is not served
// by any registry).
package io.flutter.plugin.common;

import java.util.Map;

/** One method invocation: its name and its arguments (null, or a map of named arguments). */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        if (method == null) {
            throw new IllegalArgumentException("method must not be null");
        }
        this.method = method;
        this.arguments = arguments;
    }

    /** The named argument, or null; arguments that are not a map throw ClassCastException. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        }
        return (T) ((Map<?, ?>) arguments).get(key);
    }

    public boolean hasArgument(String key) {
        return arguments != null && ((Map<?, ?>) arguments).containsKey(key);
    }
}
