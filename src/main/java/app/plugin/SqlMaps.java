package app.plugin;

import java.util.HashMap;
import java.util.Map;

import k4.E_2;

public abstract class SqlMaps {
  /**
   * Returns null when the call carries no SQL command.
   */
  public static Map toSqlMap(Call call) {
    Map map = null;
    E_2 command = call.getSqlCommand();
    if (command != null) {
      map = new HashMap();
      map.put("sql", command.c());
      map.put("arguments", command.b());
    }
    return map;
  }
}
