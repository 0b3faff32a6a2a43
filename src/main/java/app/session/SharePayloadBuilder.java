/*
 * Turns an incoming share intent into a map of the trimmed shared text plus up to four
 * attachments, each copied into the given directory. collectUris and addUri gather and validate
 * content URIs. buildPayload then resolves each attachment's name and MIME type through the
 * content resolver and copies its stream with FileDownloader.downloadTo. Failures surface as
 * IOExceptions whose messages are short codes, and a failure while copying deletes copied files
 * before rethrowing.
 */
package app.session;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import kotlin.TuplesKt;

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

public final class SharePayloadBuilder {
	public static final SharePayloadBuilder instance = new SharePayloadBuilder();
	public SharePayloadBuilder() {}

	public static final long usableSpaceOf(File file) {
		return file.getUsableSpace();
	}

	/**
	 * When bit 8 of mask is set, availableBytes is replaced by a supplier of the directory's
	 * usable space. Other mask bits and the last parameter are ignored.
	 */
	public static Map buildPayloadWithDefaults(SharePayloadBuilder builder, ContentResolver resolver, Intent intent, File directory, Function0 availableBytes, int mask, Object unused) throws IOException {
		if ((mask & 8) != 0) availableBytes = () -> usableSpaceOf(directory);
		return builder.buildPayload(resolver, intent, directory, availableBytes);
	}

	public final Map buildPayload(ContentResolver resolver, Intent intent, File directory, Function0 availableBytes) throws IOException {
		Intrinsics.checkNotNullParameter(resolver, "resolver");
		Intrinsics.checkNotNullParameter(intent, "intent");
		Intrinsics.checkNotNullParameter(directory, "directory");
		Intrinsics.checkNotNullParameter(availableBytes, "availableBytes");
		List uris = collectUris(intent);
		CharSequence extraText = intent.getCharSequenceExtra("android.intent.extra.TEXT");
		String sharedText;
		if (extraText == null || (sharedText = extraText.toString()) == null) {
			// Fall back to the text of a single clip item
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
		String trimmedText = sharedText != null ? StringsKt.trim(sharedText).toString() : null;
		if (trimmedText == null) trimmedText = "";
		// Text limits are checked before any copy starts, so an oversized or empty share writes no
		// files.
		if (trimmedText.length() > 32768) {
			throw new IOException("share_text_too_large");
		}
		if (uris.isEmpty() && trimmedText.length() == 0) {
			throw new IOException("share_empty");
		}
		List attachments = new ArrayList();
		try {
			int index = 0;
			for (Object item : uris) {
				// number is 1-based and used in fallback names, while index is 0-based and names
				// the target file. So the first attachment is written to 0.bin and may be named
				// shared-1.
				int number = index + 1;
				Uri uri = (Uri) item;
				Long knownSize = null;
				Cursor cursor = resolver.query(uri, new String[]{"_display_name", "_size"}, null, null, null);
				String displayName;
				if (cursor == null) {
					displayName = null;
				} else {
					try {
						if (cursor.moveToFirst()) {
							int nameColumn = cursor.getColumnIndex("_display_name");
							int sizeColumn = cursor.getColumnIndex("_size");
							displayName = nameColumn >= 0 && !cursor.isNull(nameColumn) ? cursor.getString(nameColumn) : null;
							if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) {
								Long reportedSize = cursor.getLong(sizeColumn);
								// A negative reported size is treated as unknown. The cursor is
								// closed whether or not reading it throws.
								if (reportedSize.longValue() < 0L) reportedSize = null;
								knownSize = reportedSize;
							}
						} else displayName = null;
					} catch (Throwable t) {
						CloseableKt.closeFinally(cursor, t);
						throw t;
					}
					CloseableKt.closeFinally(cursor, null);
				}
				String name = null;
				if (displayName != null) {
					name = StringsKt.take(new Regex("[\\p{Cntrl}/\\\\]").replace(displayName, "_"), 255);
					if (StringsKt.isBlank(name)) name = null;
				}
				if (name == null) name = "shared-" + number;
				String type = resolver.getType(uri);
				if (type != null && (!StringsKt.contains(type, '/', false) || StringsKt.contains(type, '*', false))) {
					type = null;
				}
				if (type == null) {
					String extension = StringsKt.substringAfterLast(name, '.', "").toLowerCase(Locale.ROOT);
					Intrinsics.checkNotNullExpressionValue(extension, "toLowerCase(...)");
					type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
					if (type == null) {
						type = intent.getType();
						if (type == null || !StringsKt.contains(type, '/', false) || StringsKt.contains(type, '*', false)) {
							type = null;
						}
						if (type == null) {
							type = "application/octet-stream";
						}
					}
				}
				File target = new File(directory, index + ".bin");
				InputStream input = resolver.openInputStream(uri);
				if (input == null) {
					throw new IOException("share_unreadable");
				}
				long size;
				try {
					// The known size and the available-bytes supplier are passed on, and the
					// returned byte count is recorded as the attachment size.
					size = FileDownloader.INSTANCE.downloadTo(input, target, knownSize, availableBytes);
				} catch (Throwable t) {
					CloseableKt.closeFinally(input, t);
					throw t;
				}
				CloseableKt.closeFinally(input, null);
				// Each attachment map holds path, name, mimeType and size, and the list keeps the
				// URI order from collectUris.
				attachments.add(MapsKt.mapOf(TuplesKt.to("path", target.getAbsolutePath()), TuplesKt.to("name", name), TuplesKt.to("mimeType", type), TuplesKt.to("size", Long.valueOf(size))));
				index = number;
			}
			return MapsKt.mapOf(TuplesKt.to("text", trimmedText), TuplesKt.to("attachments", attachments));
		} catch (Exception e) {
			// Remove partially copied attachments before rethrowing
			File[] files = directory.listFiles();
			if (files != null) {
				List staleFiles = new ArrayList();
				// Every .bin or .part file in the directory is deleted, not only those this call
				// wrote. Throwables that are not Exceptions skip this cleanup.
				for (File file : files) {
					String fileName = file.getName();
					Intrinsics.checkNotNullExpressionValue(fileName, "getName(...)");
					if (!StringsKt.endsWith(fileName, ".bin", false)) {
						if (!StringsKt.endsWith(fileName, ".part", false)) {
							continue;
						}
					}
					staleFiles.add(file);
				}
				for (Object staleFile : staleFiles) {
					((File) staleFile).delete();
				}
			}
			throw e;
		}
	}

	public final List collectUris(Intent intent) throws IOException {
		Intrinsics.checkNotNullParameter(intent, "intent");
		// The insertion-ordered set drops repeated URIs, so a URI given both as a stream extra and
		// as clip data counts once.
		LinkedHashSet uris = new LinkedHashSet();
		if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.SEND_MULTIPLE")) {
			ArrayList streams = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
			if (streams != null) {
				for (Object stream : streams) {
					addUri(uris, (Uri) stream);
				}
			}
		} else {
			Uri uri = (Uri) intent.getParcelableExtra("android.intent.extra.STREAM");
			if (uri != null) addUri(uris, uri);
		}
		ClipData clipData = intent.getClipData();
		if (clipData != null) {
			// More than four clip items fail at once, before their URIs are checked. Items without
			// a URI are skipped.
			if (clipData.getItemCount() > 4) {
				throw new IOException("share_too_many");
			}
			for (int i = 0; i < clipData.getItemCount(); i++) {
				Uri clipUri = clipData.getItemAt(i).getUri();
				if (clipUri != null) addUri(uris, clipUri);
			}
		}
		return CollectionsKt.toList(uris);
	}

	public static final void addUri(LinkedHashSet uris, Uri uri) throws IOException {
		if (!Intrinsics.areEqual(uri.getScheme(), "content")) {
			throw new IOException("share_invalid_uri");
		}
		// The limit is checked after adding, so the fifth distinct URI throws while duplicates
		// never count toward it.
		uris.add(uri);
		if (uris.size() > 4) {
			throw new IOException("share_too_many");
		}
	}
}
