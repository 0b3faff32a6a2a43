/*
 * Supplies a fresh Person.Builder, used for the caller in call-style notifications.
 */
package app.session;

import android.app.Person;

public abstract class PersonBuilderFactory {
    public static Person.Builder newPersonBuilder() {
        return new Person.Builder();
    }
}
