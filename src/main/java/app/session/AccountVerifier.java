package app.session;

import android.content.Context;

import java.util.Objects;

import kotlin.jvm.functions.Function1;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AccountVerifier {
    // Runs operation with the stored account id only while the stored account still matches credential.
    public static final Object verifyAccount(Context context, final String credential, final Function1 operation) throws JSONException {
        // The account check runs in the callback given to SessionStorage.readSession, on the
        // account object that callback receives.
        return SessionStorage.Companion.readSession(context, account -> checkAccount(credential, operation, account));
    }

    /**
     * Requires a non-blank credential equal to the stored accessToken and an id of exactly 24
     * lowercase hex characters. A null account yields an empty id and throws.
     */
    public static final Object checkAccount(String credential, Function1 operation, JSONObject account) {
        String accountId = account != null ? account.optString("id") : null;
        if (accountId == null) {
            accountId = "";
        }
        String accessToken = account != null ? account.optString("accessToken") : null;
        if (!StringsKt.isBlank(credential) && Objects.equals(accessToken, credential) && (new Regex("[0-9a-f]{24}")).matches(accountId)) {
            return operation.invoke(accountId);
        } else {
            throw new IllegalStateException("Account changed");
        }
    }
}
