/*
 * Connects a Flutter method channel to an activity's share handling. The channel is first handed
 * to ShareHandler. Its handler then passes release and takePending, with their result, on to
 * ShareHandler, and handles share itself by opening the system chooser. handleIntent forwards
 * incoming intents to ShareHandler.handleIncomingIntent.
 */
package app.session;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.app.Activity;
import android.content.Intent;

public final class SharedTextChannel {
	public final Activity activity;
	public final MethodChannel channel;

	public SharedTextChannel(Activity activity, BinaryMessenger messenger)
	{
		Intrinsics.checkNotNullParameter(activity, "activity");
		Intrinsics.checkNotNullParameter(messenger, "messenger");
		this.activity = activity;
		channel = new MethodChannel(messenger, "ru.selnedor.dorbedex/shared_text");
		ShareHandler.INSTANCE.setChannel(channel);
		channel.setMethodCallHandler((call, result) -> handleCall(this, call, result));
	}

	public static final void handleCall(SharedTextChannel sharedTextChannel, MethodCall call, MethodChannel.Result result) {
		Intrinsics.checkNotNullParameter(call, "call");
		Intrinsics.checkNotNullParameter(result, "result");
		String method = call.method;
		if (method != null) {
			// Switches on the method name's hash, then confirms with equals. Unknown or null
			// methods fall through to notImplemented.
			switch (method.hashCode()) {
				case 1090594823:
					if (method.equals("release")) {
						String id = (String) call.argument("id");
						// A missing id is passed on as an empty string.
						ShareHandler.INSTANCE.removeShare(sharedTextChannel.activity, id == null ? "" : id, result);
						return;
					}
					break;
				case 913250064:
					if (method.equals("takePending")) {
						ShareHandler.INSTANCE.takeSharedFiles(sharedTextChannel.activity, result);
						return;
					}
					break;
				case 109400031:
					if (method.equals("share")) {
						String text = (String) call.argument("text");
						// Text must be non-blank and at most 32 768 characters. A RuntimeException
						// from startActivity, such as having no activity to handle the chooser,
						// becomes share_unavailable.
						if (text != null && !StringsKt.isBlank(text) && text.length() <= 32768) {
							try {
								Intent intent = new Intent("android.intent.action.SEND").setType("text/plain").putExtra("android.intent.extra.TEXT", text);
								Intrinsics.checkNotNullExpressionValue(intent, "putExtra(...)");
								sharedTextChannel.activity.startActivity(Intent.createChooser(intent, null));
								result.success(null);
								return;
							} catch (RuntimeException e) {
								result.error("share_unavailable", "Sharing is unavailable", null);
								return;
							}
						}
						result.error("invalid_text", "Cannot share this text", null);
						return;
					}
					break;
			}
		}
		result.notImplemented();
	}

	public final void handleIntent(Intent intent) {
		// SEND and SEND_MULTIPLE intents are forwarded even without text. Other actions are
		// forwarded only when IntentTextExtractor finds text in them.
		if (intent == null || !CollectionsKt.contains(ArraysKt.asList(new String[]{"android.intent.action.SEND", "android.intent.action.SEND_MULTIPLE"}), intent.getAction()) && IntentTextExtractor.instance.textOrNull(intent) == null) {
			return;
		}
		ShareHandler.INSTANCE.handleIncomingIntent(activity, intent);
	}
}
