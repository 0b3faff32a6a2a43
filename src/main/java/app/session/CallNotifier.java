/*
 * Builds and tracks incoming-call notifications. showIncomingCall creates the channels, skips
 * calls already marked handled, and posts an ongoing full-screen notification. Its open and answer
 * actions start the main activity, and its decline action goes to a broadcast receiver.
 * parseCallIntent reads those activity intents back using the keys buildCallIntent writes.
 * markCallHandled stores a SHA-256 hash of the call id with a timestamp in shared preferences,
 * prunes old marks and cancels the notification; wasCallHandled reads the same store, so a call
 * handled within the last day is not shown again.
 */
package app.session;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import app.frame.ChannelFactory;

import ru.selnedor.dorbedex.CallActionReceiver;
import ru.selnedor.dorbedex.MainActivity;

public final class CallNotifier {
    /**
     * Single shared instance; its synchronized methods lock on it.
     */
    public static final CallNotifier INSTANCE = new CallNotifier();

    /**
     * Formats one byte as two lowercase hex digits; negative bytes appear unsigned, e.g. -1 gives
     * "ff" and 10 gives "0a".
     */
    public static final CharSequence formatByte(byte value) {
        String hex = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
        Intrinsics.checkNotNullExpressionValue(hex, "format(...)");
        return hex;
    }

    /**
     * Returns null for a null intent, any other action or a blank callId. Otherwise it maps the
     * action to "answer", "decline" or "open" and copies the four other extras, with missing ones
     * as empty strings.
     */
    public final Map parseCallIntent(Intent intent) {
        if (intent == null) return null;
        else {
            String action = intent.getAction();
            if (action == null) return null;
            else {
                if (Intrinsics.areEqual(action, "chat.dorbedex.com.action.OPEN_CALL")
                        || Intrinsics.areEqual(action, "chat.dorbedex.com.action.ANSWER_CALL")
                        || Intrinsics.areEqual(action, "chat.dorbedex.com.action.DECLINE_CALL")) {
                    String callId = intent.getStringExtra("callId");

                    if (callId == null)
                        callId = "";
                    if (StringsKt.isBlank(callId)) return null;
                    else {
                        String callAction;
                        if (Intrinsics.areEqual(action, "chat.dorbedex.com.action.ANSWER_CALL"))
                            callAction = "answer";
                        else
                            callAction = Intrinsics.areEqual(action, "chat.dorbedex.com.action.DECLINE_CALL") ? "decline" : "open";

                        String chatId = intent.getStringExtra("chatId");
                        if (chatId == null)
                            chatId = "";

                        String fromUserId = intent.getStringExtra("fromUserId");
                        if (fromUserId == null)
                            fromUserId = "";

                        String toUserId = intent.getStringExtra("toUserId");
                        if (toUserId == null)
                            toUserId = "";

                        String video = intent.getStringExtra("video");
                        if (video == null)
                            video = "";

                        return MapsKt.mapOf(
                                new Pair[]{
                                        TuplesKt.to("action", callAction),
                                        TuplesKt.to("callId", callId),
                                        TuplesKt.to("chatId", chatId),
                                        TuplesKt.to("fromUserId", fromUserId),
                                        TuplesKt.to("toUserId", toUserId),
                                        TuplesKt.to("video", video),
                                }
                        );
                    }
                } else
                    return null;
            }
        }
    }

    /**
     * Builds an activity intent carrying the five extras parseCallIntent reads; other keys in
     * data, such as the caller name, are not copied, and missing values become empty strings.
     */
    public final Intent buildCallIntent(Context context, String action, Map data) {
        Intent intent = new Intent(context, MainActivity.class);

        intent.setAction(action);

        // CLEAR_TOP with SINGLE_TOP brings an existing main activity forward and delivers the
        // intent to it instead of stacking a new one; NEW_TASK allows starting it from a
        // non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        String callId = (String) data.get("callId");
        if (callId == null)
            callId = "";
        intent.putExtra("callId", callId);

        String chatId = (String) data.get("chatId");
        if (chatId == null)
            chatId = "";
        intent.putExtra("chatId", chatId);

        String fromUserId = (String) data.get("fromUserId");
        if (fromUserId == null)
            fromUserId = "";
        intent.putExtra("fromUserId", fromUserId);

        String toUserId = (String) data.get("toUserId");
        if (toUserId == null)
            toUserId = "";
        intent.putExtra("toUserId", toUserId);

        String video = (String) data.get("video");
        if (video == null)
            video = "";
        intent.putExtra("video", video);

        return intent;
    }

    /**
     * Marks a call handled so later requests to show it are skipped, then removes its
     * notification. It locks the same instance as showIncomingCall, so a mark and a show do not
     * interleave.
     */
    @SuppressWarnings("unchecked")
    public final synchronized void markCallHandled(Context context, String callId) {
        {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(callId, "callId");
            if (StringsKt.isBlank(callId)) return;
            // Keys are SHA-256 hex strings of call ids and values are the times they were marked,
            // in milliseconds.
            SharedPreferences prefs = context.getSharedPreferences("handled_incoming_calls", Context.MODE_PRIVATE);

            long now = System.currentTimeMillis();
            SharedPreferences.Editor edit = prefs.edit();

            // Read before any removal; the editor changes nothing until commit.
            Iterable entries = prefs.getAll().entrySet();

            // Oldest marks first.
            Comparator comparator = new Comparator() {
                // Sorts ascending by mark time; a value that is not a Long sorts as time 0, i.e.
                // first, and is then dropped as older than a day.
                @Override
                public int compare(Object first, Object second) {
                    Object firstValue = ((Map.Entry<?, ?>) first).getValue();
                    Long firstAt;
                    if (firstValue instanceof Long) firstAt = (Long) firstValue;
                    else firstAt = null;

                    long firstTime = firstAt != null ? firstAt : 0L;

                    Object secondValue = ((Map.Entry<?, ?>) second).getValue();
                    Long secondAt;
                    if (secondValue instanceof Long) secondAt = (Long) secondValue;
                    else secondAt = null;

                    return ComparisonsKt.compareValues(firstTime, secondAt != null ? secondAt : 0L);
                }
            };

            Iterable sortedEntries = CollectionsKt.sortedWith(entries, comparator);
            Collection stale = new ArrayList();
            int nextIndex = 0;

            // Drop marks older than a day and everything beyond the newest 255.
            for (Object item : sortedEntries) {
                int index = nextIndex++;
                if (index < 0) CollectionsKt.throwIndexOverflow();
                Map.Entry entry = (Map.Entry) item;

                Object value = entry.getValue();
                Long markedAt;
                if (value instanceof Long) markedAt = (Long) value;
                else markedAt = null;

                long markedTime = markedAt != null ? markedAt : 0L;

                // An entry is kept only if it is at most a day old and among the newest 255; the
                // size is that of the unedited store. With 300 fresh marks, 300 - 255 = 45, so
                // indexes 0 to 44 are dropped, and the new mark brings the total to 256.
                if (now - markedTime <= 86400000L && index >= prefs.getAll().size() - 255) continue;
                else
                    stale.add(item);
            }

            Iterator staleIterator = stale.iterator();
            while (staleIterator.hasNext()) {
                Object element = staleIterator.next();
                Map.Entry entry = (Map.Entry) element;

                edit.remove((String) entry.getKey());
            }

            // commit writes synchronously, so a following wasCallHandled already sees the mark;
            // marking the same call again only refreshes its time.
            edit.putLong(hashCallId(callId), now).commit();

            NotificationManager nm = context.getSystemService(NotificationManager.class);

            // Uses the id showIncomingCall posted under, so this call's notification is removed.
            nm.cancel(notificationId(callId));
        }
    }

    /**
     * On Android 8 and later, creates the message, incoming-call and secret-activity channels, and
     * the call channel's sound and lock-screen visibility are set here rather than per
     * notification. Older versions return at once.
     */
    public final void createChannels(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (Build.VERSION.SDK_INT < 26) return;
        else {
            NotificationManager nm = context.getSystemService(NotificationManager.class);

            NotificationChannel chatChannel = ChannelFactory.createChannel("chat_messages", "Сообщения", NotificationManager.IMPORTANCE_HIGH);
            chatChannel.setDescription("Новые сообщения Velora Chat");

            NotificationChannel callChannel = ChannelFactory.createChannel("incoming_calls", "Звонки", NotificationManager.IMPORTANCE_HIGH);
            callChannel.setDescription("Входящие звонки Velora Chat");
            callChannel.enableVibration(true);
            callChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            callChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationChannel secretChannel = ChannelFactory.createChannel("secret_activity", "Секретные чаты", NotificationManager.IMPORTANCE_HIGH);
            // Private visibility hides this channel's notification content on a secure lock
            // screen.
            secretChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            nm.createNotificationChannels(CollectionsKt.listOf(new NotificationChannel[]{
                    chatChannel, callChannel, secretChannel
            }));
        }
    }

    /**
     * Returns the 64-character lowercase hex SHA-256 of the UTF-8 call id; it is used as the
     * preference key, so raw ids are not stored.
     */
    public final String hashCallId(String callId) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            byte[] input = callId.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(input, "getBytes(...)");
            byte[] bytes = digest.digest(input);
            Intrinsics.checkNotNullExpressionValue(bytes, "digest(...)");
            // Empty separator, prefix and postfix with no limit join the per-byte hex pairs into
            // one string.
            return ArraysKt.joinToString(bytes, "", "", "", -1, "...", value -> formatByte(value));
        } catch (Throwable thrown) {
            // Any exception, such as a missing digest algorithm, is rethrown unchanged without
            // being declared.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Android 8 and later need a channel, so the builder is tied to the incoming-call channel;
     * older versions build without one.
     */
    public final Notification.Builder createBuilder(Context context) {
        if (Build.VERSION.SDK_INT >= 26)
            return NotificationBuilders.createNotificationBuilder(context, "incoming_calls");
        else
            return new Notification.Builder(context);
    }

    /**
     * Derives a notification id from the absolute value of the string hash; a hash of 0 becomes 1,
     * and -5 becomes 5.
     */
    public final int notificationId(String callId) {
        int id = Math.abs(callId.hashCode());

        int result = id != 0 ? id : 1;
        return result;
    }

    /**
     * Appends the slot to the call id before hashing, e.g. "abc:2", so each slot of one call gets
     * its own request code.
     */
    public final int pendingRequestCode(String callId, int slot) {
        return notificationId(callId + ":" + slot);
    }

    /**
     * Posts the notification only when data has a call id that is not blank and was not marked
     * handled within a day.
     */
    public final synchronized void showIncomingCall(Context context, Map data) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(data, "data");
        // Channels are created on every call, so the notification never targets a channel that
        // does not exist yet.
        createChannels(context);

        String callId = (String) data.get("callId");
        if (callId == null) callId = "";
        else {
            if (StringsKt.isBlank(callId)) return;
            else if (wasCallHandled(context, callId)) return;
            else {
                // The display name falls back from callerName to fromUserName to a fixed default,
                // skipping blank values.
                String displayName = (String) data.get("callerName");
                if (displayName == null || StringsKt.isBlank(displayName))
                    displayName = null;
                if (displayName == null) {
                    displayName = (String) data.get("fromUserName");
                    if (displayName == null || StringsKt.isBlank(displayName))
                        displayName = null;
                }

                String notificationCallerName = displayName;
                if (notificationCallerName == null) notificationCallerName = "Velora";

                // Only the exact string "true" in video selects the video title.
                String visibleTitle = Intrinsics.areEqual(data.get("video"), "true")
                        ? "Видеозвонок"
                        : "Входящий звонок";

                String visibleText = notificationCallerName + " звонит";

                NotificationManager nm = context.getSystemService(NotificationManager.class);

                int notificationId = notificationId(callId);

                Intent callIntent = buildCallIntent(context, "chat.dorbedex.com.action.OPEN_CALL", data);

                Intent answerIntent = buildCallIntent(context, "chat.dorbedex.com.action.ANSWER_CALL", data);

                // Decline is handled by a broadcast receiver rather than the activity and carries
                // only the call id.
                Intent declineIntent = new Intent(context, CallActionReceiver.class);

                declineIntent.setAction("chat.dorbedex.com.action.DECLINE_CALL");

                declineIntent.putExtra("callId", callId);

                // Separate request codes keep the three pending intents distinct.
                PendingIntent callPendingIntent = PendingIntent.getActivity(
                        context,
                        pendingRequestCode(callId, 1),
                        callIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );

                // UPDATE_CURRENT replaces the extras of an existing pending intent with the same
                // request code, so a repeated push carries the latest data. A mutability flag is
                // required when targeting Android 12 and later.
                PendingIntent answerPendingIntent = PendingIntent.getActivity(
                        context,
                        pendingRequestCode(callId, 2),
                        answerIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
                PendingIntent declinePendingIntent =
                        PendingIntent.getBroadcast(
                                context,
                                pendingRequestCode(callId, 3),
                                declineIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        );

                Notification.Builder builder = createBuilder(context);
                builder.setSmallIcon(NotificationIcon.smallIconRes);
                builder.setContentTitle(visibleTitle);
                builder.setContentText(visibleText);
                builder.setCategory(Notification.CATEGORY_CALL);
                builder.setPriority(Notification.PRIORITY_MAX);
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);

                // Ongoing and not auto-cancelled, so tapping leaves it in place. It is removed by
                // markCallHandled's cancel or, on Android 8 and later, by the timeout.
                builder.setOngoing(true);
                builder.setAutoCancel(false);
                // Re-posting under the same id for the same call updates it without alerting
                // again.
                builder.setOnlyAlertOnce(true);
                builder.setContentIntent(callPendingIntent);

                // The full-screen intent reuses the open pending intent, so the call rings for a choice.
                builder.setFullScreenIntent(callPendingIntent, true);

                // Oreo and later dismiss the notification after 90 seconds; older versions play the ringtone on it.
                if (Build.VERSION.SDK_INT >= 26) {
                    builder.setTimeoutAfter(90000L);
                } else {
                    builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                }

                // On Android 12 and later the call style supplies its own decline and answer
                // buttons, with the caller as a Person.
                if (Build.VERSION.SDK_INT >= 31) {
                    Person caller = PersonBuilderFactory.newPersonBuilder()
                            .setName(notificationCallerName)
                            .build();
                    builder.setStyle(Notification.CallStyle.forIncomingCall(caller, declinePendingIntent, answerPendingIntent));
                } else {
                    // Pre-Android 12 fallback uses ordinary buttons because CallStyle is unavailable.
                    builder.addAction(new Notification.Action.Builder(NotificationIcon.smallIconRes, "Сбросить", declinePendingIntent).build());
                    builder.addAction(new Notification.Action.Builder(NotificationIcon.smallIconRes, "Ответить", answerPendingIntent).build());
                }

                try {
                    // Posting errors are logged, not thrown, so a failed notification does not
                    // break the caller.
                    nm.notify(notificationId, builder.build());
                    Log.d("VeloraCallNotifier", "Incoming call notification shown: callId=" + callId);
                } catch (Throwable error) {
                    Log.e("VeloraCallNotifier", "Incoming call notification failed: callId=" + callId, error);
                }
            }
        }
    }

    /**
     * True only when a mark exists and is less than a day old. A mark made 1000 ms ago gives true;
     * a mark made 86400000 ms ago, or no mark, gives false.
     */
    public final boolean wasCallHandled(Context context, String callId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(callId, "callId");
        SharedPreferences prefs = context.getSharedPreferences("handled_incoming_calls", Context.MODE_PRIVATE);
        long markedAt = prefs.getLong(hashCallId(callId), 0L);
        return markedAt > 0L && System.currentTimeMillis() - markedAt < 86400000L;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
