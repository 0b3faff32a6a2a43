package app.plugin;

/**
 * Receives the outcome of one call.
 */
public interface CallResult {
  void success(Object result);

  void error(String code, String message, Object details);
}
