/*
 * Sends success and error to whatever CallResult the subclass returns from getResult.
 */
package app.plugin;

public abstract class ResultForwarder extends BaseResult {
  public abstract CallResult getResult();

  @Override
  public void error(String code, String message, Object details) {
    getResult().error(code, message, details);
  }

  @Override
  public void success(Object result) {
    getResult().success(result);
  }
}
