package palio.pelements;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;

import palio.Instance;
import palio.PalioException;

/**
 * Sesja użytkownika instancji: identyfikator i losowy klucz (w adresach stron lub
 * w ciasteczku), użytkownik, adres klienta i czas ostatniego użycia.
 */
public class PSession {

    private static final SecureRandom random = new SecureRandom();

    private final Instance instance;
    private final Long id;
    private final String key;
    private final String clientIP;
    private PUser user;
    private long lastAccess = System.currentTimeMillis();

    /**
     * Otwiera nową sesję i zapisuje ją w repozytorium.
     * @param user użytkownik lub null (sesja anonimowa)
     * @param headers kolumny P_SESSIONS z wartościami nagłówków żądania lub null
     */
    public PSession(final Instance instance, final PUser user, final String clientIP, final HashMap headers)
            throws PalioException {
        this(instance, instance.getPalioConnector().getFreeSessionID(), new BigInteger(130, random).toString(32),
                null, clientIP);
        instance.getPalioConnector().addSession(id, key, user != null ? user.getID() : null, clientIP, headers);
        if (user != null) {
            this.user = user;
            user.setLastLogin(new Date());
        }
    }

    /** Sesja już otwarta (z repozytorium lub z innego serwera klastra). */
    public PSession(final Instance instance, final Long id, final String key, final PUser user, final String clientIP) {
        this.instance = instance;
        this.id = id;
        this.key = key;
        this.user = user;
        this.clientIP = clientIP;
        instance.addSession(this);
        if (user != null) {
            user.addSession(id);
        }
    }

    public Long getID() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getClientIP() {
        return clientIP;
    }

    public Long getUserID() {
        return user != null ? user.getID() : null;
    }

    public String getUserName() {
        return user != null ? user.getName() : null;
    }

    /** Przypisuje użytkownika sesji anonimowej. */
    public void setUser(final PUser user) throws PalioException {
        instance.getPalioConnector().updateSession(id, user.getID());
        this.user = user;
        user.setLastLogin(new Date());
    }

    /** Zapisuje użycie sesji; od niego liczy się czas wygaśnięcia. */
    public void touch() {
        lastAccess = System.currentTimeMillis();
    }

    /** Czy minął czas sesji użytkownika (w minutach) lub instancji (&lt;session timeout&gt;, w minutach). */
    public boolean isExpired() {
        final long timeout = user != null && user._getSessionTimeout() >= 0 ? user._getSessionTimeout()
                : instance.getSessionTimeout() * 60000;
        return timeout >= 0 && System.currentTimeMillis() - lastAccess > timeout;
    }

    /**
     * Zamyka sesję i usuwa ją z repozytorium.
     * @param removeFromUser czy usunąć ją też z listy sesji użytkownika
     */
    public void logout(final boolean removeFromUser) throws PalioException {
        instance.removeSession(id);
        instance.getPalioConnector().removeSession(id);
        if (removeFromUser && user != null) {
            user.removeSession(id);
        }
    }
}
