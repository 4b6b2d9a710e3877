/*
 * Starts three instances on one repository: a and b name each other's cluster port with the same
 * password, while c names b with a different one. Changes to a user made through a are checked
 * from b by logging in over HTTP or reading b's user, and a session opened on a is reused on b. A
 * lock sent from c must leave b untouched and be logged as a wrong password.
 */
package palio.cluster;

import static org.junit.jupiter.api.Assertions.*;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import palio.Instance;
import palio.TestServer;

/** Two instances on one repository, each with a &lt;cluster&gt; naming the other's port. */
class ClusterTest {

    static String cluster(int port, int other, String password) {
        // Builds the configuration fragment appended to the repository for each instance.
        return "<secure sid='example' algorithm='SHA-256'/><cluster port='" + port + "' password='" + password + "'><server host='127.0.0.1' port='" + other
                + "'/></cluster>";
    }

    static HttpResponse<String> login(String instance, String password) throws Exception {
        // Page 2's body is the URL to post the login form to, so the credentials go where the
        // login page points.
        String url = TestServer.get("/run?_Instance=" + instance + "&_PageID=2").body();
        return TestServer.post(url, "_Login=demo&_Password=" + password);
    }

    @Test
    void aUserChangedOnOneServerIsChangedOnTheOther() throws Exception {
        int a = TestServer.freePort(), b = TestServer.freePort(), c = TestServer.freePort();
        TestServer.start("a", TestServer.REPOSITORY + cluster(a, b, "klaster"), "b", TestServer.REPOSITORY
                + cluster(b, a, "klaster"), "c", TestServer.REPOSITORY + cluster(c, b, "obcy"));
        Instance one = TestServer.instance("a"), two = TestServer.instance("b"), other = TestServer.instance("c");
        // Page 2 prints the login target and page 3 prints its own URL, so a successful login
        // answers with page 3's URL.
        one.getDataConnector().write("insert into p_pages (id, code, body) values (2, 'login', ?), (3, 'account', ?)",
                new Object[]{"$page.login(3)", "$page.pageURL(3)"});
        assertEquals(200, login("b", "demo").statusCode());

        one.getUser("demo").lockUser();
        assertTrue(login("b", "demo").body().contains("Locked"));
        one.getUser("demo").unlockUser();
        one.getUser("demo").changePassword("nowe");
        assertTrue(login("b", "demo").body().contains("BadLogin"));
        one.getUser("demo").addRole(4L, 2L);
        assertTrue(two.getUser("demo").hasRole(4L, 2L));

        String url = login("a", "nowe").body();
        String id = url.replaceAll(".*_SessionID=(\\d+).*", "$1");
        // The same URL on b, with the checksum dropped, must still carry a's session id in its
        // page.
        String page = TestServer.get(url.replace("_Instance=a", "_Instance=b").replaceAll("&_CheckSum=.*", "")).body();
        assertTrue(page.contains("_SessionID=" + id + "&"), page);

        other.getUser("demo").lockUser();
        assertFalse(two.getUser("demo").isLocked());
        assertTrue(TestServer.log().contains("Cluster message with a wrong password"));
    }
}
