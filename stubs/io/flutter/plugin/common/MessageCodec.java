// Stand-in for Flutter's io.flutter.plugin.common.MessageCodec (the Flutter embedding is not served
// by any registry). This project only hands a codec on; it never encodes with one.
package io.flutter.plugin.common;

/** Marks how a channel's arguments are encoded. */
public interface MessageCodec<T> {
}
