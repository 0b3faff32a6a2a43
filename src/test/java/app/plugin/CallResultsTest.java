/*
 * Tests two adapters for SQL method calls. ForwardingCall exposes a MethodCall's arguments and
 * forwards answers to a wrapped Result. MapCallResult stores one answer and later adds it to a
 * batch list as a result or error map, unless it was created with noResult set. Reply records
 * every answer it gets, in order, so the assertions can check exactly what was forwarded.
 */
package app.plugin;

import static org.junit.Assert.*;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallResultsTest {
    static class Reply implements MethodChannel.Result {
        final List<Object> got = new ArrayList<>();
        public void success(Object r) { got.add(r); }
        /**
         * An error is recorded as a three-item list, so code, message and details can be compared
         * together.
         */
        public void error(String c, String m, Object d) { got.add(List.of(c, m, d)); }
        public void notImplemented() { got.add("notImplemented"); }
    }

    @Test
    public void forwardingCallReadsCallAndAnswersResult() {
        Reply reply = new Reply();
        ForwardingCall call = new ForwardingCall(new MethodCall("query",
                Map.of("sql", "SELECT ?", "arguments", List.of(1))), reply);
        // An argument that is absent reads as false.
        assertFalse(call.hasArgument("noResult"));
        assertEquals(Map.of("sql", "SELECT ?", "arguments", List.of(1)), SqlMaps.toSqlMap(call));
        call.success(7);
        call.error("E", "msg", 3);
        assertEquals(List.of(7, List.of("E", "msg", 3)), reply.got);
        // Without a "sql" argument toSqlMap returns null.
        assertNull(SqlMaps.toSqlMap(new ForwardingCall(new MethodCall("x", Map.of()), reply)));
    }

    @Test
    public void mapCallResultBuildsMapsAndHonoursNoResult() {
        MapCallResult op = new MapCallResult(Map.of("method", "insert"), false);
        List<Object> results = new ArrayList<>();
        op.success(5);
        // After success(5), the stored result is added as a map under "result".
        op.addResultTo(results);
        op.error("E", "msg", "d");
        // The stored error is added as a map holding code, message and data under "error".
        op.addErrorTo(results);
        assertEquals(List.of(Map.of("result", 5),
                Map.of("error", Map.of("code", "E", "message", "msg", "data", "d"))), results);
        Reply reply = new Reply();
        // The same stored error can also be sent straight to a Result.
        op.sendError(reply);
        assertEquals(List.of(List.of("E", "msg", "d")), reply.got);

        // With noResult set, neither add method adds anything, so the list keeps its two entries.
        MapCallResult silent = new MapCallResult(Map.of(), true);
        silent.success(1);
        silent.addResultTo(results);
        silent.addErrorTo(results);
        assertEquals(2, results.size());
    }
}
