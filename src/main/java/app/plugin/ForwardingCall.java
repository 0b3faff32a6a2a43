/*
 * Adapts a Flutter MethodCall and its MethodChannel.Result: arguments and the method name are read
 * from the call, and success or error goes through ResultForwarder to the ResultAdapter, which
 * passes it straight to the channel result.
 */
package app.plugin;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class ForwardingCall extends ResultForwarder {
  public final MethodCall call;
  public final ResultAdapter result;

  public ForwardingCall(MethodCall call, MethodChannel.Result result) {
    this.call = call;
    this.result = new ResultAdapter(result);
  }

  /**
   * Wraps the channel result so it can serve as the CallResult that getResult returns.
   */
  public static class ResultAdapter implements CallResult {
    public final MethodChannel.Result target;

    public ResultAdapter(MethodChannel.Result target) {
      this.target = target;
    }

    @Override
    public void error(String code, String message, Object details) {
      target.error(code, message, details);
    }

    @Override
    public void success(Object result) {
      target.success(result);
    }
  }

  @Override
  public Object getArgument(String key) {
    return call.argument(key);
  }

  @Override
  public boolean hasArgument(String key) {
    return call.hasArgument(key);
  }

  @Override
  public String getMethod() {
    return call.method;
  }

  @Override
  public CallResult getResult() {
    return result;
  }
}
