/*
 * Holds one cached media item (path, name, Uri, size and bytes), built through a fluent Builder
 * and turned into a string-keyed HashMap by toMap.
 */
package app.media;

import kotlin.collections.MapsKt;

import android.net.Uri;

import java.util.HashMap;

import kotlin.Pair;

import kotlin.jvm.internal.Intrinsics;

public final class CacheEntry {
    public final byte[] bytes;

    public final Uri identifier;

    public final String name;

    public final String path;
    public final long size;

    /**
     * build does not validate, so unset fields reach the entry as null, or 0 for size. Only
     * setBytes rejects null.
     */
    public static final class Builder {
        public byte[] bytes;

        public Uri identifier;

        public String name;

        public String path;
        public long size;

        public final Builder setBytes(byte[] bytes) {
            Intrinsics.checkNotNullParameter(bytes, "bytes");
            this.bytes = bytes;
            return this;
        }

        public final Builder setName(String name) {
            this.name = name;
            return this;
        }

        public final Builder setPath(String path) {
            this.path = path;
            return this;
        }

        public final Builder setSize(long size) {
            this.size = size;
            return this;
        }

        public final Builder setUri(Uri uri) {
            this.identifier = uri;
            return this;
        }

        public final CacheEntry build() {
            return new CacheEntry(this.path, this.name, this.identifier, this.size, this.bytes);
        }
    }

    public CacheEntry(String path, String name, Uri identifier, long size, byte[] bytes) {
        this.path = path;
        this.name = name;
        this.identifier = identifier;
        this.size = size;
        this.bytes = bytes;
    }

    public final HashMap toMap() {
        // String.valueOf turns a null Uri into the text "null" rather than a null map value; the
        // other fields are stored as they are.
        return MapsKt.hashMapOf(new Pair("path", this.path), new Pair("name", this.name), new Pair("size", Long.valueOf(this.size)), new Pair("bytes", this.bytes), new Pair("identifier", String.valueOf(this.identifier)));
    }
}
