package app.plugin;

import G4.i_2;
import G4.j_2;

/**
 * Reads the arguments and method name from the wrapped call, and sends results straight to the
 * given target.
 */
public class ForwardingCall extends ResultForwarder {
  public final i_2 call;
  public final ResultAdapter result;

  public ForwardingCall(i_2 call, j_2.d_2 result) {
    this.call = call;
    this.result = new ResultAdapter(result);
  }

  /**
   * Wraps the target as a CallResult so ResultForwarder can pass calls through unchanged.
   */
  public static class ResultAdapter implements CallResult {
    public final j_2.d_2 target;

    public ResultAdapter(j_2.d_2 target) {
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
    return call.a(key);
  }

  @Override
  public boolean hasArgument(String key) {
    return call.c(key);
  }

  @Override
  public String getMethod() {
    return call.a;
  }

  @Override
  public CallResult getResult() {
    return result;
  }
}
