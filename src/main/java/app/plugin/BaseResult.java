package app.plugin;

import java.util.List;

/**
 * Reads the SQL command and the call's flags from its arguments; subclasses supply the arguments
 * and the result.
 */
public abstract class BaseResult implements Call {
  /**
   * No "sql" argument, no command.
   */
  @Override
  public SqlCommand getSqlCommand() {
    String sql = (String) getArgument("sql");
    return sql == null ? null : new SqlCommand(sql, (List) getArgument("arguments"));
  }

  @Override
  public boolean isNoResult() {
    return Boolean.TRUE.equals(getArgument("noResult"));
  }

  @Override
  public Boolean getContinueOnError() {
    return (Boolean) getArgument("continueOnError");
  }

  @Override
  public boolean isInTransaction() {
    return Boolean.TRUE.equals(getArgument("inTransaction"));
  }

  /**
   * The "transactionId" argument, or null.
   */
  @Override
  public Integer getTransactionId() {
    return (Integer) getArgument("transactionId");
  }
}
