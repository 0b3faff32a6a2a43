/*
 * Imports content shared into the app on a background thread and stores each import as a directory
 * under the cache's incoming-shares folder, holding a share.json manifest. A Flutter MethodChannel
 * side lists these imports, removes them, and hears about them through a changed call.
 * handleIncomingIntent queues processShareIntent on the single worker thread, and takeSharedFiles
 * and removeShare queue their work there too, so disk work never overlaps. Results are posted back
 * to the main looper. A share dropped by the limit of 8 in-flight imports, or refused by the limit
 * of 8 stored directories, surfaces as an overflow.json entry with error share_queue_full.
 */
package app.session;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;
import kotlin.ranges.RangesKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ShareHandler {
    public static final ShareHandler INSTANCE;
    /**
     * One worker thread, so imports, reads and removals run one after another in the order they
     * were submitted.
     */
    public static final ExecutorService executor;
    public static final Handler mainHandler;
    /**
     * Counts imports accepted but not yet finished; it is raised in handleIncomingIntent and
     * lowered in the finally block of processShareIntent.
     */
    public static final AtomicInteger activeCount;
    /**
     * Holds the last order value handed out; see nextOrder.
     */
    public static final AtomicLong orderCounter;
    /**
     * Held weakly so this singleton does not keep a discarded channel alive; once the reference is
     * cleared, notifyChanged does nothing.
     */
    public static WeakReference channelRef;
    /**
     * Records a dropped or failed import until takeSharedFiles consumes it and turns it into
     * overflow.json.
     */
    public static boolean queueFull;

    /**
     * Runs on the main looper through scheduleChangeNotify, where the channel call is made.
     */
    public static final void notifyChanged() {
        MethodChannel channel = (MethodChannel) channelRef.get();
        if (channel != null) {
            channel.invokeMethod("changed", null);
        }

    }

    public final void setChannel(MethodChannel channel) {
        channelRef = new WeakReference(channel);
    }

    /**
     * Returns the result of Handler.post, which is false when the main looper is quitting.
     */
    public final boolean scheduleChangeNotify() {
        return mainHandler.post(() -> notifyChanged());
    }

    public final void handleIncomingIntent(Context context, Intent source) {
        // Work on a copy and strip the shared data from the launch intent so it is not handled twice.
        final Intent requestIntent = new Intent(source);
        source.setAction("android.intent.action.MAIN");
        source.removeExtra("android.intent.extra.TEXT");
        source.removeExtra("android.intent.extra.STREAM");
        source.setClipData(null);
        source.setData(null);
        // Example: with 8 imports pending, a ninth raises the count to 9; it is rolled back to 8,
        // the share is dropped, and the Flutter side is told the list changed.
        if (activeCount.incrementAndGet() > 8) {
            activeCount.decrementAndGet();
            queueFull = true;
            this.scheduleChangeNotify();
        } else {
            // Uses the application context so the queued task does not keep the Activity alive.
            final Context appContext = context.getApplicationContext();
            executor.execute(() -> processShareIntent(appContext, requestIntent));
        }

    }

    public static final void processShareIntent(Context context, Intent intent) {
        try {
            File shareDir = INSTANCE.getShareDir(context);
            File[] files = shareDir.listFiles();
            int shareDirCount = 0;
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        shareDirCount++;
                    }
                }
            }

            // Only directories count, one per import already on disk. At 8 the share is refused
            // and overflow.json is written instead, while the finally block still frees the slot
            // and sends a notification.
            if (shareDirCount >= 8) {
                INSTANCE.writeJsonAtomically(new File(shareDir, "overflow.json"), MapsKt.mapOf(TuplesKt.to("id", "overflow"), TuplesKt.to("error", "share_queue_full")));
                return;
            }

            String id = UUID.randomUUID().toString();
            // The order comes from nextOrder, so manifests sort by arrival even if the clock steps
            // back.
            long order = orderCounter.updateAndGet(ShareHandler::nextOrder);
            File tempDir = new File(shareDir, id);
            tempDir.mkdirs();
            File manifest = new File(tempDir, "share.json");
            // Placeholder so an import that dies midway still shows up as interrupted.
            INSTANCE.writeJsonAtomically(manifest, MapsKt.mapOf(new Pair[]{TuplesKt.to("id", id), TuplesKt.to("order", order), TuplesKt.to("error", "share_interrupted")}));

            Map payload;
            try {
                String text;
                // Only VIEW intents try text extraction. When it yields null, or for any other
                // action, SharePayloadBuilder handles the intent with tempDir as its destination.
                if (Objects.equals(intent.getAction(), "android.intent.action.VIEW")) {
                    text = IntentTextExtractor.instance.textOrNull(intent);
                } else {
                    text = null;
                }

                if (text != null) {
                    payload = MapsKt.mapOf(TuplesKt.to("text", text), TuplesKt.to("attachments", CollectionsKt.emptyList()));
                } else {
                    ContentResolver contentResolver = context.getContentResolver();
                    payload = SharePayloadBuilder.buildPayloadWithDefaults(SharePayloadBuilder.instance, contentResolver, intent, tempDir, null, 8, null);
                }
            } catch (Exception e) {
                String message = e.getMessage();
                // Keeps messages that start with share_ and insufficient_storage for the Flutter
                // side; any other message, or a null one, becomes share_unreadable.
                if (message == null || !(StringsKt.startsWith(message, "share_", false) || Objects.equals(message, "insufficient_storage"))) {
                    message = "share_unreadable";
                }

                payload = MapsKt.mapOf(TuplesKt.to("error", message));
            }

            // Overwrites the placeholder manifest; id and order are added last, so they win over
            // keys of the same name in the payload.
            INSTANCE.writeJsonAtomically(manifest, MapsKt.plus(payload, MapsKt.mapOf(TuplesKt.to("id", id), TuplesKt.to("order", order))));
        } catch (Exception e) {
            // When setting up or writing a manifest fails, the share is lost. The overflow flag is
            // raised on the main thread, so the next takeSharedFiles reports share_queue_full.
            mainHandler.post(() -> markQueueFull());
        } finally {
            // Frees the slot taken in handleIncomingIntent and prompts a refresh, whichever way
            // the import ended.
            activeCount.decrementAndGet();
            INSTANCE.scheduleChangeNotify();
        }
    }

    // Strictly increasing order that never falls behind the clock.
    public static final long nextOrder(long current) {
        // Example: with current 1000 and the clock at 900 the result is 1001; with current 1000
        // and the clock at 5000 it is 5000.
        return Math.max(current + 1L, System.currentTimeMillis());
    }

    public static final void markQueueFull() {
        queueFull = true;
    }

    public final void takeSharedFiles(Context context, final MethodChannel.Result result) {
        final Context appContext = context.getApplicationContext();
        // The flag is read and cleared before queuing, so a drop flagged after this point is kept
        // for the next call.
        final boolean hadOverflow = queueFull;
        queueFull = false;
        executor.execute(() -> readSharedFiles(appContext, hadOverflow, result));
    }

    public static final void readSharedFiles(Context context, boolean hadOverflow, MethodChannel.Result result) {
        try {
            File shareDir = INSTANCE.getShareDir(context);
            if (hadOverflow) {
                INSTANCE.writeJsonAtomically(new File(shareDir, "overflow.json"), MapsKt.mapOf(TuplesKt.to("id", "overflow"), TuplesKt.to("error", "share_queue_full")));
            }

            File[] files = shareDir.listFiles();
            if (files == null) {
                files = new File[0];
            }

            ArrayList manifests = new ArrayList();
            // Each directory adds its share.json path, whether or not that file exists yet, and
            // overflow.json is added as is. Other loose files, such as .tmp leftovers, are
            // skipped.
            for (File file : files) {
                Iterable candidates;
                if (file.isDirectory()) {
                    candidates = CollectionsKt.listOf(new File(file, "share.json"));
                } else if (Objects.equals(file.getName(), "overflow.json")) {
                    candidates = CollectionsKt.listOf(file);
                } else {
                    candidates = CollectionsKt.emptyList();
                }

                CollectionsKt.addAll(manifests, candidates);
            }

            // The first sort is by file time; a missing file reads as time 0 and sorts first.
            Iterable sortedFiles = CollectionsKt.sortedWith(manifests, new FileTimeComparator());
            Collection entries = new ArrayList(CollectionsKt.collectionSizeOrDefault(sortedFiles, 10));
            for (File file : (Iterable<File>) sortedFiles) {
                Object entry;
                try {
                    String text = FilesKt.readText(file, StandardCharsets.UTF_8);
                    entry = INSTANCE.toMap(new JSONObject(text));
                } catch (Exception e) {
                    // A manifest that cannot be read or parsed is reported under its parent
                    // directory's name as interrupted.
                    Pair[] pairs = new Pair[]{TuplesKt.to("id", file.getParentFile().getName()), TuplesKt.to("error", "share_interrupted")};
                    entry = MapsKt.mapOf(pairs);
                }

                entries.add(entry);
            }

            // The final order comes from the order field. The sort is stable, so entries without
            // one, like overflow, stay last in file-time order.
            List sorted = CollectionsKt.sortedWith(entries, new ShareOrderComparator());
            // The Flutter result is answered on the main thread.
            mainHandler.post(() -> deliverSharedFiles(result, sorted));
        } catch (Exception e) {
            mainHandler.post(() -> deliverReadError(result));
        }

    }

    public static final void deliverSharedFiles(MethodChannel.Result result, List sorted) {
        result.success(sorted);
    }

    public static final void deliverReadError(MethodChannel.Result result) {
        result.error("share_cache_failed", "Cannot read shared files", null);
    }

    public final void removeShare(Context context, final String id, final MethodChannel.Result result) {
        // Accepts only overflow or a 36-character string of hex digits and dashes, the shape
        // UUID.toString produces. Such an id cannot contain separators or dots that would reach
        // outside shareDir.
        if (Objects.equals(id, "overflow") || (new Regex("^[a-f0-9-]{36}$")).matches(id)) {
            final Context appContext = context.getApplicationContext();
            executor.execute(() -> removeSharedFile(appContext, id, result));
        } else {
            result.error("invalid_id", "Invalid share ID", null);
        }

    }

    public static final void removeSharedFile(Context context, String id, MethodChannel.Result result) {
        File shareDir = INSTANCE.getShareDir(context);
        File shareFile = new File(shareDir, Objects.equals(id, "overflow") ? "overflow.json" : id);
        // Deleting something that is already gone counts as success.
        boolean successful = FilesKt.deleteRecursively(shareFile) || !shareFile.exists();
        mainHandler.post(() -> deliverRemoveResult(successful, result));
    }

    public static final void deliverRemoveResult(boolean successful, MethodChannel.Result result) {
        if (successful) {
            result.success(null);
            return;
        }
        result.error("share_cache_failed", "Cannot remove shared files", null);
    }

    public final File getShareDir(Context context) {
        // The folder is created on every call, so callers can list and write without checking
        // first.
        File shareDir = new File(context.getCacheDir(), "incoming-shares");
        shareDir.mkdirs();
        return shareDir;
    }

    // Converts a JSON object into nested maps; arrays are read as arrays of objects.
    public final Map toMap(JSONObject json) throws JSONException {
        Iterator<String> keys = json.keys();
        Sequence keySequence = SequencesKt.asSequence(keys);
        Map values = new LinkedHashMap();
        for (Iterator iterator = keySequence.iterator(); iterator.hasNext();) {
            Object key = iterator.next();
            Object value = json.get((String) key);
            if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            } else if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                Iterable indices = RangesKt.until(0, array.length());
                Collection items = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
                Iterator indexIterator = indices.iterator();
                while (indexIterator.hasNext()) {
                    int index = ((IntIterator) indexIterator).nextInt();
                    // A non-object array element makes getJSONObject throw, which fails the whole
                    // conversion; readSharedFiles then reports that share as interrupted.
                    JSONObject item = array.getJSONObject(index);
                    items.add(toMap(item));
                }
                value = items;
            } else if (Objects.equals(value, JSONObject.NULL)) {
                value = null;
            }
            values.put(key, value);
        }

        return values;
    }

    public final void writeJsonAtomically(File file, Map values) throws IOException {
        // Writes beside the target and then renames it into place, so readers never see a
        // partially written manifest.
        File temp = new File(file.getPath() + ".tmp");
        String json = (new JSONObject(values)).toString();
        FilesKt.writeText(temp, json, StandardCharsets.UTF_8);
        // A failed rename throws IllegalStateException, which the callers' generic Exception
        // handlers catch.
        if (!temp.renameTo(file)) {
            throw new IllegalStateException("Check failed.");
        }
    }

    static {
        INSTANCE = new ShareHandler();
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
        activeCount = new AtomicInteger();
        orderCounter = new AtomicLong();
        channelRef = new WeakReference(null);
    }
}
