/*
 * Rewrites a registrar's component list so each named component's factory runs inside a trace
 * section labelled with that name. Components without a name pass through untouched, and the
 * output keeps the registrar's order.
 */
package tracing;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;

import java.util.ArrayList;
import java.util.List;

public class TracingComponentRegistrar implements ComponentRegistrarProcessor {
  @Override
  public List<Component<?>> processRegistrar(ComponentRegistrar registrar) {
    List<Component<?>> mapped = new ArrayList<>();
    for (Component component : registrar.getComponents()) {
      String traceName = component.getName();
      if (traceName != null) {
        // The factory lambda needs a stable reference to the unwrapped component.
        Component original = component;
        component = component.withFactory(container -> {
          try
          {
            Trace.begin(traceName);
            // The finally block ends the section even when the factory throws, so begin and end
            // stay paired.
            return original.getFactory().create(container);
          }
          finally
          {
            Trace.end();
          }
        });
      }
      mapped.add(component);
    }
    return mapped;
  }
}
