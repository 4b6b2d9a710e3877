/*
 * Boots the server from the shipped example properties file and checks, end to end, that the
 * example instance opens from its XML file and that its repository connector hands out IDs. It
 * then checks that its pages, links, media and error replies come back over HTTP. The log is
 * captured before main runs so that the opening message can be found afterwards. Every later
 * request goes to the server that main left running.
 */
package palio.connectors;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import palio.Instance;
import palio.PalioServer;
import palio.TestServer;

/** The README's start: the shipped example configuration, its repository and its default page. */
class ExampleInstanceTest {

    @Test
    void startsTheExampleInstanceAndServesItsDefaultPage() throws Exception {
        // This call must come before main, or the "opened from" line written during startup would
        // be missing from the captured text.
        TestServer.log(); // captures the server log from its start
        PalioServer.main(new String[]{"001_solvitix/config/palio.properties"});
        Instance example = TestServer.instance("example");
        assertNotNull(example);
        assertTrue(TestServer.log().contains("Instance example opened from "
                + new File("001_solvitix/config/instances/example.xml").getAbsolutePath()));

        HSQLDBConnector palio = (HSQLDBConnector) example.getConnector("palio");
        long user = palio.getFreeUserID().longValue();
        // Consecutive free user IDs differ by one: if the first call returns n, the next returns n
        // + 1.
        assertEquals(user + 1, palio.getFreeUserID().longValue());
        assertNotNull(palio.getFreeSessionID());

        HttpResponse<String> page = TestServer.get("/run?_Instance=example");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("<h1>Instancja example, strona 1</h1>"), page.body());
        assertTrue(page.body().contains("<p>2 + 3 * 4 = 14</p>"), page.body());

        // The first href is a link whose parameters the server checks, so swapping the name in it
        // turns the answer into a 500 "Wrong address".
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page.body());
        assertTrue(link.find());
        assertTrue(TestServer.get(link.group(1)).body().contains("<p>Witaj, Jan!</p>"));
        HttpResponse<String> altered = TestServer.get(link.group(1).replace("Jan", "Ewa"));
        assertEquals(500, altered.statusCode());
        assertTrue(altered.body().contains("Wrong address"), altered.body());

        Matcher image = Pattern.compile("src=\"([^\"]+)\"").matcher(page.body());
        assertTrue(image.find());
        HttpResponse<String> media = TestServer.get(image.group(1));
        assertEquals("image/gif", media.headers().firstValue("Content-Type").get());

        // A page ID missing from the repository comes back as a 500 that names the missing
        // element.
        HttpResponse<String> unknown = TestServer.get("/run?_Instance=example&_PageID=99");
        assertEquals(500, unknown.statusCode());
        assertTrue(unknown.body().contains("No element 99 in p_pages"), unknown.body());
    }
}
