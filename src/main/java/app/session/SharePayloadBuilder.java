package app.session;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import kotlin.TuplesKt;
import kotlin.Unit;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Turns a share intent into a map with the trimmed "text" and an "attachments" list. Each
 * attachment is a map of path, name, mimeType and size, and each stream is copied into the given
 * directory.
 */
public final class SharePayloadBuilder {
	public static final SharePayloadBuilder instance = new SharePayloadBuilder();
	public SharePayloadBuilder() {}

	public static final long usableSpaceOf$lambda$0(File file) {
		return file.getUsableSpace();
	}

	/**
	 * Default-argument bridge. Bit 8 of the mask means availableBytes was omitted, so the
	 * directory's usable space is read each time it is asked.
	 */
	public static Map buildPayload$default(SharePayloadBuilder sharePayloadBuilder, ContentResolver contentResolver, Intent intent, File file, Function0 availableBytes, int i, Object obj) throws IOException {
		if ((i & 8) != 0) availableBytes = () -> usableSpaceOf$lambda$0(file);
		return sharePayloadBuilder.buildPayload(contentResolver, intent, file, availableBytes);
	}

	/**
	 * Fails with IOException codes share_text_too_large, share_empty, share_unreadable or those
	 * from collectUris. Any exception also deletes every .bin and .part file in the directory.
	 */
	public final Map buildPayload(ContentResolver resolver, Intent intent, File directory, Function0 availableBytes) throws IOException {
		Intrinsics.checkNotNullParameter(resolver, "resolver");
		Intrinsics.checkNotNullParameter(intent, "intent");
		Intrinsics.checkNotNullParameter(directory, "directory");
		Intrinsics.checkNotNullParameter(availableBytes, "availableBytes");
		List uris = collectUris(intent);
		CharSequence charSequenceExtra = intent.getCharSequenceExtra("android.intent.extra.TEXT");
		String sharedText;
		// EXTRA_TEXT wins. Clip text is used only when the clip holds exactly one item.
		if (charSequenceExtra == null || (sharedText = charSequenceExtra.toString()) == null) {
			// Fall back to the text of a single clip item
			ClipData clipData = intent.getClipData();
			if (clipData != null) {
				if (clipData.getItemCount() != 1) clipData = null;
				if (clipData != null) {
					ClipData.Item itemAt = clipData.getItemAt(0);
					if (itemAt != null) {
						CharSequence text = itemAt.getText();
						if (text != null) sharedText = text.toString();
						else sharedText = null;
					} else sharedText = null;
				} else sharedText = null;
			} else sharedText = null;
		}
		String trimmedText = sharedText != null ? StringsKt.trim(sharedText).toString() : null;
		if (trimmedText == null) trimmedText = "";
		// The 32768-character limit applies after trimming, so surrounding whitespace does not
		// count.
		if (trimmedText.length() > 32768) {
			throw new IOException("share_text_too_large");
		}
		// This check also follows the trim, so whitespace-only text with no URIs is rejected.
		if (uris.isEmpty() && trimmedText.length() == 0) {
			throw new IOException("share_empty");
		}
		List attachments = new ArrayList();
		try {
			int index = 0;
			for (Object item : uris) {
				int number = index + 1;
				Uri uri = (Uri) item;
				ObjectRef sizeRef = new ObjectRef();
				// Provider metadata is optional. A null cursor, an empty cursor or missing columns
				// leave the name and size null.
				Cursor query = resolver.query(uri, new String[]{"_display_name", "_size"}, null, null, null);
				String displayName;
				if (query == null) {
					displayName = null;
				} else {
					try {
						if (query.moveToFirst()) {
							int columnIndex = query.getColumnIndex("_display_name");
							int columnIndex2 = query.getColumnIndex("_size");
							displayName = columnIndex >= 0 && !query.isNull(columnIndex) ? query.getString(columnIndex) : null;
							if (columnIndex2 >= 0 && !query.isNull(columnIndex2)) {
								Long reportedSize = query.getLong(columnIndex2);
								// A negative reported size counts as unknown and reaches
								// downloadTo as null.
								if (reportedSize.longValue() < 0L) reportedSize = null;
								sizeRef.element = reportedSize;
							}
						} else displayName = null;
						Unit unit = Unit.INSTANCE;
					} catch (Throwable th) {
						CloseableKt.closeFinally(query, th);
						throw th;
					}
					CloseableKt.closeFinally(query, null);
				}
				String name = null;
				if (displayName != null) {
					// Control characters, '/' and '\' become '_', and the result is cut to 255
					// characters. For example, "a/b.txt" becomes "a_b.txt", and a blank result
					// falls back below.
					name = StringsKt.take(new Regex("[\\p{Cntrl}/\\\\]").replace(displayName, "_"), 255);
					if (StringsKt.isBlank(name)) name = null;
				}
				// Fallback names are 1-based, so the first URI becomes "shared-1".
				if (name == null) name = "shared-" + number;
				String type = resolver.getType(uri);
				if (type != null && (!StringsKt.contains((CharSequence) type, '/', false) || StringsKt.contains((CharSequence) type, '*', false))) {
					type = null;
				}
				if (type == null) {
					// Next comes the extension lookup: "Photo.JPG" gives "jpg", and a name without
					// '.' gives "".
					String extension = StringsKt.substringAfterLast(name, '.', "").toLowerCase(Locale.ROOT);
					Intrinsics.checkNotNullExpressionValue(extension, "toLowerCase(...)");
					type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
					if (type == null) {
						// The intent's own type is tried under the same rule, and
						// application/octet-stream is the last resort.
						type = intent.getType();
						if (type == null || !StringsKt.contains((CharSequence) type, '/', false) || StringsKt.contains((CharSequence) type, '*', false)) {
							type = null;
						}
						if (type == null) {
							type = "application/octet-stream";
						}
					}
				}
				// Stored files are 0-based ("0.bin", "1.bin") and never use the display name.
				File target = new File(directory, index + ".bin");
				InputStream openInputStream = resolver.openInputStream(uri);
				if (openInputStream == null) {
					throw new IOException("share_unreadable");
				}
				long size;
				try {
					// The input stream is closed on both the success and failure paths.
					size = FileDownloader.INSTANCE.downloadTo(openInputStream, target, (Long) sizeRef.element, availableBytes);
				} catch (Throwable th) {
					CloseableKt.closeFinally(openInputStream, th);
					throw th;
				}
				CloseableKt.closeFinally(openInputStream, null);
				attachments.add(MapsKt.mapOf(TuplesKt.to("path", target.getAbsolutePath()), TuplesKt.to("name", name), TuplesKt.to("mimeType", type), TuplesKt.to("size", Long.valueOf(size))));
				index = number;
			}
			return MapsKt.mapOf(TuplesKt.to("text", trimmedText), TuplesKt.to("attachments", attachments));
		} catch (Exception e) {
			// Remove partially copied attachments before rethrowing
			File[] listFiles = directory.listFiles();
			if (listFiles != null) {
				List newList = new ArrayList();
				for (File file3 : listFiles) {
					String fileName = file3.getName();
					Intrinsics.checkNotNullExpressionValue(fileName, "getName(...)");
					if (!StringsKt.endsWith(fileName, ".bin", false)) {
						String fileName2 = file3.getName();
						Intrinsics.checkNotNullExpressionValue(fileName2, "getName(...)");
						if (!StringsKt.endsWith(fileName2, ".part", false)) {
							continue;
						}
					}
					newList.add(file3);
				}
				for (Object file5 : newList) {
					((File) file5).delete();
				}
			}
			throw e;
		}
	}

	/**
	 * Returns at most 4 distinct content URIs in first-seen order. The same URI from the stream
	 * extra and the clip counts once.
	 */
	public final List collectUris(Intent intent) throws IOException {
		Intrinsics.checkNotNullParameter(intent, "intent");
		LinkedHashSet linkedHashSet = new LinkedHashSet();
		// SEND_MULTIPLE reads a list. Any other action reads a single STREAM extra.
		if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.SEND_MULTIPLE")) {
			ArrayList streams = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
			if (streams != null) {
				for (Object stream : streams) {
					addUri(linkedHashSet, (Uri) stream);
				}
			}
		} else {
			Uri uri = (Uri) intent.getParcelableExtra("android.intent.extra.STREAM");
			if (uri != null) addUri(linkedHashSet, uri);
		}
		ClipData clipData = intent.getClipData();
		if (clipData != null) {
			// The clip size is checked before its URIs are added, so 5 clip items fail even if
			// they repeat the stream URIs.
			if (clipData.getItemCount() > 4) {
				throw new IOException("share_too_many");
			}
			for (int i3 = 0; i3 < clipData.getItemCount(); i3++) {
				Uri uri2 = clipData.getItemAt(i3).getUri();
				if (uri2 != null) addUri(linkedHashSet, uri2);
			}
		}
		return CollectionsKt.toList(linkedHashSet);
	}

	/**
	 * A non-content scheme rejects the whole share. The limit is checked after the add, so a
	 * duplicate never trips it.
	 */
	public static final void addUri(LinkedHashSet linkedHashSet, Uri uri) throws IOException {
		if (!Intrinsics.areEqual(uri.getScheme(), "content")) {
			throw new IOException("share_invalid_uri");
		}
		linkedHashSet.add(uri);
		if (linkedHashSet.size() > 4) {
			throw new IOException("share_too_many");
		}
	}
}
