package app.plugin;

import java.util.List;

/**
 * One SQL statement and its arguments, as the call carried them.
 */
public final class SqlCommand {
  private final String sql;
  private final List arguments;

  public SqlCommand(String sql, List arguments) {
    this.sql = sql;
    this.arguments = arguments;
  }

  public String getSql() {
    return sql;
  }

  public List getArguments() {
    return arguments;
  }
}
