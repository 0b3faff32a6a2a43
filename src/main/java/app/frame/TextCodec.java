/*
 * Turns a string into its UTF-8 bytes; a null string throws NullPointerException.
 */
package app.frame;

import java.nio.charset.StandardCharsets;

public final class TextCodec {

    private TextCodec() {
    }

    /**
     * The text's UTF-8 bytes.
     */
    public static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
