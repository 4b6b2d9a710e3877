/*
 * Starts one server with three instances: one preloading code and media, one with the user cache
 * turned off, and one given only a versioner source address. Each test changes the repository
 * through the instance's data connector or reads the server log, then checks what the instance
 * still serves or reports.
 */
package palio;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What an instance keeps in memory from its repository. */
class InstanceTest {

    @BeforeAll
    static void start() throws Exception {
        // Name and inner XML come in pairs; the sourced instance gets no repository connector,
        // only a source address with no instance name in it.
        TestServer.start("preloaded", TestServer.REPOSITORY + "<preload code='true' media='true'/>",
                "uncached", TestServer.REPOSITORY + "<cache user='false'/>",
                "sourced", "<versioner><source url='127.0.0.1'/></versioner>");
    }

    @Test
    void preloadedCodeAndMediaAreServedAfterTheRepositoryChanges() throws Exception {
        Instance instance = TestServer.instance("preloaded");
        instance.getDataConnector().write("update p_pages set body = 'changed'", null);
        instance.getDataConnector().write("delete from p_media", null);
        String page = TestServer.get("/run?_Instance=preloaded").body();
        assertTrue(page.contains("Instancja preloaded"), page);
        // (?s) lets .* cross line breaks, and the greedy leading .* makes this keep the value of
        // the last src attribute on the page.
        String image = page.replaceAll("(?s).*src=\"([^\"]+)\".*", "$1");
        // The image still loads after p_media was emptied, so it comes from what was preloaded.
        assertEquals(200, TestServer.get(image).statusCode());
    }

    @Test
    void anInstanceOpensWithAVersionSourceAddressWithoutAnInstanceName() throws Exception {
        assertTrue(TestServer.awaitLog("Instance sourced opened", 10000).contains("Instance sourced opened"));
    }

    @Test
    void usersAreReadAgainWithoutTheUserCache() throws Exception {
        Instance instance = TestServer.instance("uncached");
        assertFalse(instance.getUser("demo").isLocked());
        instance.getDataConnector().write("update p_users set status = 'L' where login = 'demo'", null);
        // The lock shows at once, without a restart, because this instance has the user cache off.
        assertTrue(instance.getUser("demo").isLocked());
    }
}
