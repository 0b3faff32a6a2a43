/*
 * Pulls one piece of text out of an Android intent: a call link opened with a VIEW action, or
 * plain text shared with SEND. textOrNull wraps extractText and turns any RuntimeException into
 * null. Both paths return null when the intent does not qualify.
 */
package app.session;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

public final class IntentTextExtractor {
	public static final IntentTextExtractor instance = new IntentTextExtractor();
	public IntentTextExtractor() {}

	public final String textOrNull(Intent intent) {
		try {
			return extractText(intent);
		} catch (RuntimeException e) {
			return null;
		}
	}

	public final String extractText(Intent intent) {
		if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "android.intent.action.VIEW")) {
			Uri data = intent.getData();
			if (data == null) return null;
			// Accept only call links whose fragment carries exactly one call id and one key
			if (Intrinsics.areEqual(data.getScheme(), "https") && Intrinsics.areEqual(data.getHost(), "chat.example") && ArraysKt.asList(new Integer[]{-1, 443}).contains(data.getPort()) && data.getUserInfo() == null && CollectionsKt.contains(ArraysKt.asList(new String[]{"", "/"}), data.getPath()) && data.getQuery() == null) {
				String encodedFragment = data.getEncodedFragment();
				if (encodedFragment == null) {
					return null;
				}
				// The fragment is reparsed as a query string, so a fragment call=X&key=Y yields
				// the parameters call and key. The name set must be exactly those two, each given
				// once, and each value must be exactly 48 lowercase hex characters, so uppercase
				// fails.
				Uri uri = Uri.parse("https://chat.example/?" + encodedFragment);
				List<String> callValues = uri.getQueryParameters("call");
				List<String> keyValues = uri.getQueryParameters("key");
				Regex hexToken = new Regex("^[a-f0-9]{48}$");
				if (Intrinsics.areEqual(uri.getQueryParameterNames(), SetsKt.setOf(new String[]{"call", "key"})) && callValues.size() == 1 && keyValues.size() == 1) {
					String callValue = callValues.get(0);
					Intrinsics.checkNotNullExpressionValue(callValue, "get(...)");
					if (hexToken.matches(callValue)) {
						String keyValue = keyValues.get(0);
						Intrinsics.checkNotNullExpressionValue(keyValue, "get(...)");
						if (hexToken.matches(keyValue)) {
							// Returns the original link rather than the reparsed one, provided it
							// is at most 32 768 characters.
							String link = data.toString();
							if (link.length() <= 32768) {
								return link;
							}
						}
					}
				}
			}
			return null;
		}
		if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "android.intent.action.SEND")
				&& Intrinsics.areEqual(intent.getType(), "text/plain")) {
			try {
				CharSequence extraText = intent.getCharSequenceExtra("android.intent.extra.TEXT");
				String sharedText;
				if (extraText == null || (sharedText = extraText.toString()) == null) {
					ClipData clipData = intent.getClipData();
					if (clipData != null) {
						if (clipData.getItemCount() != 1) clipData = null;
						if (clipData != null) {
							ClipData.Item firstItem = clipData.getItemAt(0);
							if (firstItem != null) {
								CharSequence text = firstItem.getText();
								if (text != null) sharedText = text.toString();
								else sharedText = null;
							} else sharedText = null;
						} else sharedText = null;
					} else sharedText = null;
				}
				if (sharedText != null) {
					String trimmed = StringsKt.trim(sharedText).toString();
					// Whitespace-only text trims to empty and is rejected, as is text longer than
					// 32 768 characters after trimming.
					if (trimmed != null && trimmed.length() > 0 && trimmed.length() <= 32768) {
						return trimmed;
					}
				}
			} catch (RuntimeException e) {
				// malformed extras yield no text
			}
		}
		return null;
	}
}
