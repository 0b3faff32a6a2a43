package tracing;

/** Trace sections in the system trace, over {@link android.os.Trace}. */
public final class Trace {
  private Trace() {}

  /** Opens a section under name; end() on the same thread closes it. */
  public static void begin(String name) {
    android.os.Trace.beginSection(name);
  }

  /** Closes the section the latest begin() opened on this thread. */
  public static void end() {
    android.os.Trace.endSection();
  }
}
