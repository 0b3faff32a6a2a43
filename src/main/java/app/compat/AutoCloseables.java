package app.compat;

public final class AutoCloseables {

    private AutoCloseables() {
    }

    /**
     * Closes the resource. Whatever close throws, checked or not, reaches the caller unchanged.
     */
    public static void close(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception e) {
            AutoCloseables.<RuntimeException>rethrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
