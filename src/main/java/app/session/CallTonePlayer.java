/*
 * Plays call tones requested over a Flutter method channel: a looping ringtone for incoming calls
 * while the ringer stays audible, or a generated ringback tone on the voice-call stream. The
 * channel handler validates each request and drives startTone and stopTones, which share the
 * activeCallId, ringtone and toneGenerator fields. Both timed steps are posted to one main-looper
 * Handler, so stopTones cancels them together by clearing it. Only one call id is active at a
 * time, and starting another first stops the current tone.
 */
package app.session;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public final class CallTonePlayer {
	/**
	 * Id of the call whose tone is playing or scheduled, or null after stopTones; every stop
	 * request and the polling runnable compare against it.
	 */
	public String activeCallId;

	public Ringtone ringtone;

	public ToneGenerator toneGenerator;

	public final Context context;
	public final MethodChannel channel;
	public final Handler handler;
	public final AudioManager audioManager;

	public CallTonePlayer(Context context, BinaryMessenger messenger)
	{
		Intrinsics.checkNotNullParameter(context, "context");
		Intrinsics.checkNotNullParameter(messenger, "messenger");
		this.context = context.getApplicationContext();
		channel = new MethodChannel(messenger, "chat.dorbedex.com/call_tones");
		handler = new Handler(Looper.getMainLooper());
		audioManager = context.getSystemService(AudioManager.class);
		channel.setMethodCallHandler((call, result) -> handleCall(this, call, result));
	}

	/**
	 * A missing callId becomes an empty string, which start rejects and which never equals an
	 * active id, so a stop without an id does nothing. Any exception, including a failed start
	 * validation, stops whatever tone is playing and reports call_tone_failed.
	 */
	public static final void handleCall(CallTonePlayer player, MethodCall call, MethodChannel.Result result)
	{
		Intrinsics.checkNotNullParameter(call, "call");
		Intrinsics.checkNotNullParameter(result, "result");
		String callId = (String) call.argument("callId");
		if (callId == null) {
			callId = "";
		}
		try {
			String method = call.method;
			if (Intrinsics.areEqual(method, "start")) {
				String tone = (String) call.argument("tone");
				if (StringsKt.isBlank(callId) || !CollectionsKt.contains(ArraysKt.asList(new String[]{"incoming", "ringback"}), tone)) {
					throw new IllegalArgumentException("Failed requirement.");
				}
				player.startTone(callId, Intrinsics.areEqual(tone, "incoming"));
				result.success(null);
				return;
			}
			if (Intrinsics.areEqual(method, "stop")) {
				if (Intrinsics.areEqual(player.activeCallId, callId)) {
					player.stopTones();
				}
				result.success(null);
				return;
			}
			result.notImplemented();
		} catch (Exception e) {
			player.stopTones();
			result.error("call_tone_failed", "Call tone playback unavailable", null);
		}
	}

	public static final void stopIfCallId(CallTonePlayer player, String callId)
	{
		if (Intrinsics.areEqual(player.activeCallId, callId)) {
			player.stopTones();
		}
	}

	public final void release()
	{
		channel.setMethodCallHandler(null);
		stopTones();
	}

	public final boolean isRingerAudible()
	{
		// Audible means normal ringer mode and a nonzero ring volume. On API 26 and later, the
		// incoming_calls notification channel must also not be muted or soundless if it exists,
		// and a missing channel counts as audible.
		if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL && audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
			if (Build.VERSION.SDK_INT >= 26) {
				NotificationChannel notificationChannel = context.getSystemService(NotificationManager.class).getNotificationChannel("incoming_calls");
				if (notificationChannel != null && (notificationChannel.getImportance() == NotificationManager.IMPORTANCE_NONE || notificationChannel.getSound() == null)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public final void startTone(String callId, boolean incoming)
	{
		// A repeat start for the same id is ignored. The id is recorded before the audibility
		// checks, so a silent incoming call still matches later stop requests.
		if (Intrinsics.areEqual(activeCallId, callId)) {
			return;
		}
		stopTones();
		activeCallId = callId;
		if (incoming) {
			if (!isRingerAudible()) {
				return;
			}
			Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
			if (ringtoneUri == null) {
				return;
			}
			Ringtone newRingtone = RingtoneManager.getRingtone(context, ringtoneUri);
			ringtone = newRingtone;
			if (newRingtone != null) {
				newRingtone.setAudioAttributes(new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.build());
				if (Build.VERSION.SDK_INT >= 28) {
					newRingtone.setLooping(true);
				}
				newRingtone.play();
			}
			// Keep the ringtone going while the ringer stays audible
			handler.postDelayed(new Runnable() {
					@Override
					public void run()
					{
						if (!Intrinsics.areEqual(activeCallId, callId)) {
							return;
						}
						try {
							if (!isRingerAudible()) {
								stopTones();
								return;
							}
							if (Build.VERSION.SDK_INT < 28) {
								Ringtone current = ringtone;
								if (current != null && !current.isPlaying()) {
									Ringtone restarted = ringtone;
									if (restarted != null) {
										restarted.play();
									}
								}
							}
						} catch (Exception e) {
							stopTones();
							return;
						}
						handler.postDelayed(this, 500L);
					}
				}, 500L);
		}
		else {
			// Ringback plays on the voice-call stream at volume 70 on ToneGenerator's 0 to 100
			// scale. A refused start throws, so handleCall stops the tones and reports an error.
			ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70);
			toneGenerator = generator;
			Intrinsics.checkNotNull(generator);
			if (!generator.startTone(ToneGenerator.TONE_SUP_RINGTONE)) {
				throw new IllegalStateException("Check failed.");
			}
		}
		// Stops this call's tone after 90 000 ms unless another call took over or the tones were
		// already stopped, which also removes this post.
		handler.postDelayed(() -> stopIfCallId(this, callId), 90000L);
	}

	public final void stopTones()
	{
		activeCallId = null;
		// Clearing every callback cancels both the 500 ms poll and the 90 s timeout.
		handler.removeCallbacksAndMessages(null);
		try {
			final Ringtone currentRingtone = ringtone;
			if (currentRingtone != null) {
				currentRingtone.stop();
			}
		} catch (Exception e) {
			// best effort
		} finally {
			ringtone = null;
			// Nested finally blocks let each stop and release step run even when an earlier one
			// throws, and always leave both fields null.
			try {
				ToneGenerator generator = toneGenerator;
				if (generator != null) {
					generator.stopTone();
				}
			} catch (Exception e) {
				// best effort
			} finally {
				try {
					ToneGenerator generator = toneGenerator;
					if (generator != null) {
						generator.release();
					}
				} catch (Exception e) {
					// best effort
				}
				toneGenerator = null;
			}
		}
	}
}
