/*
 * Turns the call's SQL command into a map with "sql" and "arguments" keys, or returns null when
 * the call has no command.
 */
package app.plugin;

import java.util.HashMap;
import java.util.Map;

public abstract class SqlMaps {
  public static Map toSqlMap(Call call) {
    Map map = null;
    SqlCommand command = call.getSqlCommand();
    if (command != null) {
      map = new HashMap();
      map.put("sql", command.getSql());
      map.put("arguments", command.getArguments());
    }
    return map;
  }
}
