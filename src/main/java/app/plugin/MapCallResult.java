/*
 * A call built from a plain map, where the "method" key names the method. Success and error are
 * only recorded in the holder, not sent on. They can later be turned into {"result": value} or
 * {"error": {code, message, data}} maps, added to a list, or replayed to a channel.
 */
package app.plugin;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapCallResult extends ResultForwarder {
  public final Map arguments;
  public final boolean noResult;
  public final ResultHolder holder;

  public MapCallResult(Map arguments, boolean noResult) {
    holder = new ResultHolder();
    this.arguments = arguments;
    this.noResult = noResult;
  }

  @Override
  public Object getArgument(String key) {
    return arguments.get(key);
  }

  /**
   * Stores the last success value and error fields; neither call clears what the other set.
   */
  public class ResultHolder implements CallResult {
    public Object value;
    public String code;
    public String message;
    public Object details;

    @Override
    public void error(String code, String message, Object details) {
      this.code = code;
      this.message = message;
      this.details = details;
    }

    @Override
    public void success(Object value) {
      this.value = value;
    }
  }

  @Override
  public CallResult getResult() {
    return holder;
  }

  @Override
  public boolean isNoResult() {
    return noResult;
  }

  @Override
  public boolean hasArgument(String key) {
    return arguments.containsKey(key);
  }

  @Override
  public String getMethod() {
    return (String) arguments.get("method");
  }

  public Map buildErrorMap() {
    Map map = new HashMap();
    Map error = new HashMap();
    map.put("error", error);
    error.put("code", holder.code);
    error.put("message", holder.message);
    error.put("data", holder.details);
    return map;
  }

  public Map buildResultMap() {
    Map map = new HashMap();
    map.put("result", holder.value);
    return map;
  }

  /**
   * Replays the recorded error to a real channel result.
   */
  public void sendError(MethodChannel.Result result) {
    result.error(holder.code, holder.message, holder.details);
  }

  /**
   * Calls flagged noResult add nothing to the list, whether the outcome was an error or a success.
   */
  public void addErrorTo(List list) {
    if (!isNoResult()) {
      list.add(buildErrorMap());
    }
  }

  public void addResultTo(List list) {
    if (!isNoResult()) {
      list.add(buildResultMap());
    }
  }
}
