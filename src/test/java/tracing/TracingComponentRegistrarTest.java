/*
 * Checks that TracingComponentRegistrar keeps components in their order, passes an unnamed
 * component through as the same instance, and wraps each named factory so that it runs inside a
 * trace section carrying the component's name. The section is closed even when the factory throws,
 * as ShadowTrace's current and previous sections show.
 */
package tracing;

import static org.junit.Assert.*;

import com.google.firebase.components.Component;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrace;

@RunWith(RobolectricTestRunner.class)
public class TracingComponentRegistrarTest {
    @Test
    public void wrapsNamedFactoriesInTraceSectionKeepingOrder() {
        List<Object> seen = new ArrayList<>();
        Component<String> unnamed = Component.builder(String.class).factory(c -> "plain").build();
        Component<String> named = Component.builder(String.class).name("fire-x")
                .factory(c -> { seen.add(new ArrayList<>(ShadowTrace.getCurrentSections())); return "made"; }).build();
        Component<String> failing = Component.builder(String.class).name("fire-y")
                .factory(c -> { throw new IllegalStateException(); }).build();

        List<Component<?>> out = new TracingComponentRegistrar().processRegistrar(() -> List.of(unnamed, named, failing));
        assertEquals(3, out.size());
        assertSame(unnamed, out.get(0));
        assertEquals("fire-x", out.get(1).getName());
        assertEquals("made", out.get(1).getFactory().create(null));
        assertEquals(List.of(List.of("fire-x")), seen);
        assertThrows(IllegalStateException.class, () -> out.get(2).getFactory().create(null));
        assertTrue(ShadowTrace.getCurrentSections().isEmpty());
        // Both named factories ran once, each left a finished section, and no section stays open.
        assertEquals(List.of("fire-x", "fire-y"), new ArrayList<>(ShadowTrace.getPreviousSections()));
    }
}
