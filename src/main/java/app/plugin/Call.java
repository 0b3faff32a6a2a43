package app.plugin;

import k4.E_2;

/**
 * A call both exposes its arguments and receives its own result.
 */
public interface Call extends CallResult {
  Object getArgument(String key);

  boolean isNoResult();

  boolean hasArgument(String key);

  Integer getInsertId();

  String getMethod();

  E_2 getSqlCommand();

  Boolean getContinueOnError();

  boolean isInTransaction();
}
