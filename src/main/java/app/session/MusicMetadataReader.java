/*
 * Serves a Flutter method channel that reads audio metadata from files in the app's files
 * directory. A "read" call passes its path argument to a single-thread executor, so reads run one
 * at a time off the calling thread. readInBackground checks the path and size, then readMetadata
 * gathers title, artist, duration and a downscaled JPEG of the embedded artwork into a map. The
 * map is posted to the main looper and handed to result.success there. Any failure during checking
 * or reading delivers an empty map instead of an error.
 */
package app.session;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

public final class MusicMetadataReader {

    /**
     * Registered under the ru.selnedor.dorbedex/music_metadata name, which the Dart side must use
     * as well.
     */
    public final MethodChannel channel;

    /**
     * Main-looper handler that carries each result back from the worker thread.
     */
    public final Handler mainHandler;

    /**
     * Single worker thread: read requests queue up and run one at a time, in the order they
     * arrive.
     */
    public final ExecutorService executor;

    /**
     * Kept in canonical form so the prefix check in readInBackground compares it against canonical
     * request paths like with like.
     */
    public final File filesDir;

    public MusicMetadataReader(Context context, BinaryMessenger messenger) {
        try {
            this.channel = new MethodChannel(messenger, "ru.selnedor.dorbedex/music_metadata");
            this.mainHandler = new Handler(Looper.getMainLooper());
            this.executor = Executors.newSingleThreadExecutor();
            this.filesDir = context.getFilesDir().getCanonicalFile();
            this.channel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
                @Override
                public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
                    MusicMetadataReader.onMethodCall(MusicMetadataReader.this, call, result);
                }
            });
        } catch (IOException e) {
            // An IOException from getCanonicalFile leaves the constructor undeclared.
            throw rethrowUnchecked(e);
        }
    }

    public static final void deliverResult(MethodChannel.Result result, Map map) {
        result.success(map);
    }

    public final void dispose() {
        // Detaching stops new calls from arriving. shutdown still lets reads already queued finish
        // and post their results, but accepts no new tasks.
        this.channel.setMethodCallHandler(null);
        this.executor.shutdown();
    }

    public final Map readMetadata(File file) throws IOException {
        // Released in finally on every path out of the method, including when a failure is thrown.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            Map<String, Object> metadata = new LinkedHashMap<>();
            String rawTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            if (rawTitle != null) {
                // Title and artist are cut to 300 characters and dropped when blank, so the map
                // only holds keys for present, non-blank values.
                String shortTitle = StringsKt.take(rawTitle, 300);
                String title = shortTitle != null ? StringsKt.isBlank(shortTitle) ? null : shortTitle : null;
                if (title != null) {
                    metadata.put("title", title);
                }
            }
            String rawArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            if (rawArtist != null) {
                String shortArtist = StringsKt.take(rawArtist, 300);
                String artist = shortArtist != null ? StringsKt.isBlank(shortArtist) ? null : shortArtist : null;
                if (artist != null) {
                    metadata.put("artist", artist);
                }
            }
            String rawDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (rawDuration != null) {
                // durationMs is set only for a positive number of milliseconds; "0", negative or
                // non-numeric strings leave the key out.
                Long parsedDuration = StringsKt.toLongOrNull(rawDuration);
                if (parsedDuration != null) {
                    long durationValue = parsedDuration.longValue();
                    Long duration = durationValue > 0 ? parsedDuration : null;
                    if (duration != null) {
                        metadata.put("durationMs", Long.valueOf(duration.longValue()));
                    }
                }
            }
            byte[] embeddedPicture = retriever.getEmbeddedPicture();
            if (embeddedPicture != null) {
                // Artwork larger than 8 MiB (8388608 bytes) is skipped without decoding.
                if (embeddedPicture.length > 8388608) {
                    embeddedPicture = null;
                }
                if (embeddedPicture != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // This bounds-only pass reads the width and height without allocating pixels.
                    // Data it cannot read leaves them non-positive, and then the artwork is
                    // skipped.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(embeddedPicture, 0, embeddedPicture.length, options);
                    int width = options.outWidth;
                    if (width > 0 && options.outHeight > 0) {
                        // Downsample so the longest side is at most 512 px.
                        int longestSide = Math.max(width, options.outHeight);
                        int sampleSize = 1;
                        // Doubles until the longest side divided by the sample size is at most
                        // 512. Example: 3000x2000 goes 3000, 1500, 750, 375, which gives sample
                        // size 8. A longest side of 1024 stops at 2, since 512 is not greater than
                        // 512.
                        while (longestSide / sampleSize > 512) {
                            sampleSize *= 2;
                        }
                        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                        decodeOptions.inSampleSize = sampleSize;
                        Bitmap artwork = BitmapFactory.decodeByteArray(embeddedPicture, 0, embeddedPicture.length, decodeOptions);
                        if (artwork != null) {
                            try {
                                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                                // JPEG at quality 85; output above 1 MiB is dropped, and the map
                                // then has no artwork key.
                                artwork.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
                                if (jpeg.size() <= 1048576) {
                                    metadata.put("artwork", jpeg.toByteArray());
                                }
                            } finally {
                                // Frees the bitmap's pixels even if compression throws.
                                artwork.recycle();
                            }
                        }
                    }
                }
            }
            return metadata;
        } finally {
            retriever.release();
        }
    }

    // Runs on the worker thread; any failure yields an empty map.
    public static void readInBackground(String path, MusicMetadataReader reader, MethodChannel.Result result) {
        Map metadata;
        try {
            // A missing path argument is thrown here and caught below like any other failure,
            // which yields an empty map.
            if (path == null) {
                throw new IllegalArgumentException("Required value was null.");
            }
            // Canonicalizing resolves ".." and symbolic links before the check, so a path that
            // leads outside filesDir fails even when its text begins inside it.
            File canonicalFile = new File(path).getCanonicalFile();
            // Example: with filesDir /x/files the required prefix is /x/files/, so both /x/files
            // itself and a sibling such as /x/files2/a fail.
            String canonicalPath = canonicalFile.getPath();
            // Only regular files inside the app's files directory are read.
            if (!StringsKt.startsWith(canonicalPath, reader.filesDir.getPath() + File.separator, false) || !canonicalFile.isFile()) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            long length = canonicalFile.length();
            // The size must be between 1 and 536870912 bytes (512 MiB), inclusive; empty files are
            // refused.
            if (1L > length || length >= 536870913L) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            metadata = reader.readMetadata(canonicalFile);
        } catch (Exception e) {
            metadata = MapsKt.emptyMap();
        }
        // A separate final copy is needed because metadata is assigned in both branches, and the
        // lambda can only capture effectively final locals.
        final Map finalMetadata = metadata;
        reader.mainHandler.post(() -> deliverResult(result, finalMetadata));
    }

    public static final void onMethodCall(MusicMetadataReader reader, MethodCall call, final MethodChannel.Result result) {
        // Any method other than "read" gets notImplemented.
        if ("read".equals(call.method)) {
            // The argument is read on the calling thread; resolving and checking the path happen
            // on the worker.
            final String path = (String) call.argument("path");
            reader.executor.execute(new Runnable() {
                @Override // java.lang.Runnable
                public final void run() {
                    MusicMetadataReader.readInBackground(path, reader, result);
                }
            });
        } else {
            result.notImplemented();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
