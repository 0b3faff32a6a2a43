/*
 * Wraps a Flutter MethodChannel.Result so that success, error and notImplemented may be called
 * from any thread; each call is posted to a Handler on the main looper and forwarded to the
 * delegate there.
 */
package app.media;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;

public final class MainThreadResult implements MethodChannel.Result {
    public final MethodChannel.Result delegate;
    public final Handler handler;

    public MainThreadResult(MethodChannel.Result methodResult) {
        Intrinsics.checkNotNullParameter(methodResult, "methodResult");
        this.delegate = methodResult;
        // Bound to the main looper at construction. Posted calls run later, so each method returns
        // before the delegate is invoked.
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        Intrinsics.checkNotNullParameter(errorCode, "errorCode");
        // Only errorCode must be non-null; the message and details are forwarded even when null.
        this.handler.post(() -> this.delegate.error(errorCode, errorMessage, errorDetails));
    }

    @Override
    public void notImplemented() {
        this.handler.post(() -> this.delegate.notImplemented());
    }

    @Override
    public void success(Object result) {
        this.handler.post(() -> this.delegate.success(result));
    }
}
