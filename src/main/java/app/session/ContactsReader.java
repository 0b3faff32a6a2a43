/*
 * Reads phone entries from the contacts provider into a list of maps with id, name and phone,
 * ordered by display name.
 */
package app.session;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.List;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ContactsReader {
    public final Context context;

    public ContactsReader(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    /*
     Reads every phone entry from the contacts provider; the query runs synchronously on the calling thread.
*/
    @SuppressWarnings("unchecked")
    public final List readContacts() throws InterruptedException {
        // Without the contacts permission it throws SecurityException before querying.
        if (context.checkSelfPermission("android.permission.READ_CONTACTS") != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Contacts permission required");
        } else {
            ContentResolver resolver = context.getContentResolver();

            Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

            String[] projection = new String[]{"contact_id", "display_name", "data1"};

            // Reads the contact id, display name and number columns, sorted by name with the
            // device locale's collation; a contact with several numbers yields one entry per
            // number.
            Cursor cursor = resolver.query(
                    uri,
                    projection,
                    null,
                    null,
                    "display_name COLLATE LOCALIZED ASC"
            );

            // A null cursor means the provider could not be reached, and is reported as
            // IllegalStateException.
            if (cursor == null) {
                throw new IllegalStateException("Contacts provider unavailable");
            } else {
                List contacts;
                Throwable closeCause = null;
                try {
                    List builder = CollectionsKt.createListBuilder();

                    while (cursor.moveToNext()) {
                        // Interruption is checked on each row; the thrown exception still closes
                        // the cursor through closeFinally.
                        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();

                        String phone = cursor.getString(2);
                        if (phone == null)
                            phone = "";
                        // Blank numbers are skipped. A null name becomes empty, but the id is
                        // passed through as read and may be null.
                        if (StringsKt.isBlank(phone)) {
                            continue;
                        } else {
                            String id = cursor.getString(0);
                            String name = cursor.getString(1);
                            if (name == null)
                                name = "";
                            Map<String, String> contact = MapsKt.mapOf(
                                    TuplesKt.to("id", id),
                                    TuplesKt.to("name", name),
                                    TuplesKt.to("phone", phone)
                            );
                            builder.add(contact);
                        }
                    }

                    // The built list is read-only.
                    contacts = CollectionsKt.build(builder);
                } catch (Throwable t) {
                    // The cause is kept so closeFinally can attach any close error to it before
                    // rethrowing.
                    closeCause = t;
                    throw t;
                } finally {
                    CloseableKt.closeFinally(cursor, closeCause);
                }
                return contacts;
            }
        }
    }
}
