/*
 * A plugin call that supplies its method, arguments, SQL command and transaction details and also
 * accepts its own result.
 */
package app.plugin;

public interface Call extends CallResult {
  Object getArgument(String key);

  boolean isNoResult();

  boolean hasArgument(String key);

  Integer getTransactionId();

  String getMethod();

  SqlCommand getSqlCommand();

  Boolean getContinueOnError();

  boolean isInTransaction();
}
