/*
 * Base type for a designer connection user that holds only the login, which also serves as its
 * string form.
 */
package palio.services.users;

import java.io.Serializable;

/** Użytkownik połączenia projektanta (usługa palio.listeners.DesignerService); wysyłany do klienta. */
public abstract class PalioUser implements Serializable {

    private final String login;

    protected PalioUser(final String login) {
        this.login = login;
    }

    public String getLogin() {
        return login;
    }

    public String toString() {
        return login;
    }
}
