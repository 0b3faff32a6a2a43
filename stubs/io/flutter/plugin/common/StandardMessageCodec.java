// Stand-in for Flutter's io.flutter.plugin.common.StandardMessageCodec (the Flutter embedding is
// not served by any registry). The stand-in messenger passes objects, so nothing is encoded.
package io.flutter.plugin.common;

/** The codec for Flutter's standard values (null, numbers, strings, bytes, lists and maps). */
public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
