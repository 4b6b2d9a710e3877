/*
 * Starts an instance with SHA-256 password hashing and cookie sessions that also store the
 * User-Agent header, plus a login page and an account page. Users are created directly through
 * PUser constructors, while logins and page requests go through the HTTP front. The tests check
 * refusal reasons, session limits, logout and timeout, and that changes and killed sessions hold
 * after a restart. The instance field is replaced after each TestServer.restart, so later calls
 * must use the returned instance.
 */
package palio.pelements;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.http.HttpResponse;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import palio.Instance;
import palio.TestServer;

/** Users created as a module creates them, logging in and out through the front, and their changes after a restart. */
class PUserTest {

    static File dir;
    static Instance instance;

    @BeforeAll
    static void start() throws Exception {
        dir = TestServer.start("users", TestServer.REPOSITORY + "<secure sid='s' algorithm='SHA-256'/>"
                + "<session cookies='true'><header name='User-Agent' column='USER_AGENT'/></session>");
        instance = TestServer.instance("users");
        // Page 2 prints the login address leading to page 3; page 3 prints a logout address and
        // its own address, which the tests split on '|'.
        instance.getDataConnector().write("insert into p_pages (id, code, body) values (2, 'login', ?), (3, 'account', ?)",
                new Object[]{"$page.login(3)", "$page.logout(3)|$page.pageURL(3)"});
        // Adds the column that the session element maps the User-Agent header into.
        instance.getDataConnector().execute("alter table p_sessions add column user_agent varchar(200)", null);
    }

    /** Logs in through the address Page.login builds, with the login form's fields. */
    static HttpResponse<String> login(String login, String password) throws Exception {
        // The login address is read again from page 2 for each login.
        String url = TestServer.get("/run?_Instance=users&_PageID=2").body();
        return TestServer.post(url, "_Login=" + login + "&_Password=" + password);
    }

    /** The session ID the page sees, from the address it builds, or null. */
    static String session(HttpResponse<String> page) {
        // The first number after _SessionID= in the body, or null when the page saw no session.
        Matcher id = Pattern.compile("_SessionID=(\\d+)").matcher(page.body());
        return id.find() ? id.group(1) : null;
    }

    static String refused(HttpResponse<String> page) {
        assertEquals(500, page.statusCode());
        // Keeps only the text between <p> and </p> of the error page, which is the refusal reason.
        return page.body().replaceAll(".*<p>(.*)</p>.*", "$1");
    }

    @Test
    void createdUsersAreStoredAndCheckedAtLogin() throws Exception {
        new PUser(instance, "ola", "tajne");
        new PUser(instance, "zamek", "x", "L");
        new PUser(instance, "usun", "x", "D");
        new PUser(instance, "stary", "x", new Date(System.currentTimeMillis() - 1000), null, null, null, "N");
        // The fifth argument counts logins left before expiry, so a value of 1 makes the second
        // login Expired. The sixth caps open sessions, so a cap of 1 makes the second login
        // MaxSessions; with both set, the cap refuses first while the count drops from 2 to 1.
        new PUser(instance, "raz", "x", null, 1L, null, null, "N");
        new PUser(instance, "jeden", "x", null, null, 1L, null, "N");
        new PUser(instance, "dwa", "x", null, 2L, 1L, null, "N");
        // Restarts so that the logins below see the users as read back from the repository.
        instance = TestServer.restart(dir, "users");

        HttpResponse<String> page = login("ola", "tajne");
        assertEquals(200, page.statusCode());
        assertNotNull(session(page), page.body());
        // A good login leaves last_wrong_login empty; the bad login just after sets it.
        assertNull(instance.getDataConnector().readLine("select last_wrong_login from p_users where login = 'ola'")[0]);
        assertNotNull(instance.getUser("ola").getLastLogin());
        assertEquals("BadLogin", refused(login("ola", "zle")));
        assertNotNull(instance.getDataConnector().readLine("select last_wrong_login from p_users where login = 'ola'")[0]);
        assertNotNull(instance.getUser("ola").getLastWrongLogin());
        assertEquals("BadLogin", refused(login("nikt", "x")));
        assertEquals("Locked", refused(login("zamek", "x")));
        assertEquals("Deleted", refused(login("usun", "x")));
        assertEquals("Expired", refused(login("stary", "x")));
        assertNotNull(session(login("raz", "x")));
        assertEquals("Expired", refused(login("raz", "x")));
        assertNotNull(session(login("jeden", "x")));
        assertEquals("MaxSessions", refused(login("jeden", "x")));
        assertNotNull(session(login("dwa", "x")));
        assertEquals("MaxSessions", refused(login("dwa", "x")));
        assertEquals(Long.valueOf(1), instance.getUser("dwa").getExpireSessions());
    }

    @Test
    void pagesSeeTheSessionUntilLogoutOrTimeout() throws Exception {
        new PUser(instance, "sesja", "x");
        HttpResponse<String> page = login("sesja", "x");
        String[] urls = page.body().split("\\|");
        // The logout address carries the ID of the session the login opened.
        assertTrue(urls[0].contains("_Action=Logout&_SessionID=" + session(page)), urls[0]);
        assertEquals(session(page), session(TestServer.get(urls[1])));
        // The test HTTP client's User-Agent was stored in the added column.
        assertTrue(((String) instance.getDataConnector().readLine("select user_agent from p_sessions where id = "
                + session(page))[0]).startsWith("Java-http-client"));
        String cookie = page.headers().firstValue("Set-Cookie").get().replaceAll(";.*", "");
        // The cookie name is the instance name followed by the session ID.
        assertEquals("users" + session(page), cookie.replaceAll("=.*", ""));
        assertEquals(session(page), session(TestServer.get("/run?_Instance=users&_PageID=3", "Cookie", cookie)));

        // Following the logout address ends the session: neither address nor cookie finds it
        // afterwards, and its row is deleted.
        assertNull(session(TestServer.get(urls[0])));
        assertNull(session(TestServer.get(urls[1])));
        assertNull(session(TestServer.get("/run?_Instance=users&_PageID=3", "Cookie", cookie)));
        assertNull(instance.getDataConnector().readLine("select id from p_sessions where id = " + session(page)));

        // A zero timeout makes the next session lapse at once; the 5 ms sleep lets it pass before
        // the account page is requested.
        instance.getUser("sesja").setSessionTimeout(0L);
        page = login("sesja", "x");
        Thread.sleep(5);
        assertNull(session(TestServer.get(page.body().split("\\|")[1])));
        assertNull(instance.getDataConnector().readLine("select id from p_sessions where id = " + session(page)));
        assertEquals(0, instance.getUser("sesja").getSessionsCount());
    }

    @Test
    void changesAndKilledSessionsHoldAfterRestart() throws Exception {
        PUser user = new PUser(instance, "zmiany", "a");
        Date expire = new Date(System.currentTimeMillis() + 3600000);
        user.changePassword("b");
        user.changeLogin("zmieniony");
        user.setExpireDate(expire);
        user.setExpireSessions(9L);
        user.setMaxSessions(3L);
        user.setSessionTimeout(30L);
        user.lockUser();
        user.unlockUser();
        user.addRole(7L, null);
        new PUser(instance, "blokada", "x").lockUser();
        new PUser(instance, "kasacja", "x").deleteUser();
        new PUser(instance, "status", "x").setStatus("W");
        String[] sessions = new String[3];
        // Three logins open three sessions; the second address of each page is the account address
        // bound to that session.
        for (int i = 0; i < 3; i++) {
            sessions[i] = login("zmieniony", "b").body().split("\\|")[1];
        }
        // Kills session 0, then every session but session 2, so only the last one stays open.
        user.killOldestSession();
        user.killOtherSessions(Long.valueOf(session(TestServer.get(sessions[2]))));
        assertNull(session(TestServer.get(sessions[0])));
        assertNull(session(TestServer.get(sessions[1])));

        instance = TestServer.restart(dir, "users");
        user = instance.getUser("zmieniony");
        // After changeLogin, the old login no longer finds the user.
        assertNull(instance.getUser("zmiany"));
        assertTrue(user.checkPassword("b"));
        assertEquals(expire, user.getExpireDate());
        // Nine logins were allowed and three were used, leaving six.
        assertEquals(Long.valueOf(6), user.getExpireSessions());
        assertEquals(Long.valueOf(3), user.getMaxSessions());
        assertEquals(Long.valueOf(30), user.getSessionTimeout());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(user);
        // A serialization round trip keeps the timeout of 30; _getSessionTimeout gives it in
        // milliseconds, 30 × 60000 = 1800000.
        PUser copy = (PUser) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(Long.valueOf(30), copy.getSessionTimeout());
        assertEquals(1800000, copy._getSessionTimeout());
        // lockUser followed by unlockUser leaves status N.
        assertEquals("N", user.getStatus());
        // The role added with null as its second argument matches a check with 12; role 8 was
        // never added.
        assertTrue(user.hasRole(7L, 12L));
        assertFalse(user.hasRole(8L, null));
        assertTrue(instance.getUser("blokada").isLocked());
        assertTrue(instance.getUser("kasacja").isDeleted());
        // An unknown status is refused with "Status: " and its value.
        assertEquals("Status: W", refused(login("status", "x")));

        // Only session 2 survived both the kills and the restart.
        assertEquals(1, user.getSessionsCount());
        assertNotNull(session(TestServer.get(sessions[2])));
        user.killAllSessions();
        assertNull(session(TestServer.get(sessions[2])));
        // Called with no sessions left; the restart after it shows the count stays at 0.
        user.killOldestSession();
        instance = TestServer.restart(dir, "users");
        assertEquals(0, instance.getUser("zmieniony").getSessionsCount());
    }
}
