/*
 * Seeds pages into the repository of one running instance, then requests them over HTTP to check
 * the page module. It covers building addresses that the front then answers, redirects, request
 * and response headers, cookies, binary output, protection flags, multipart detection, and
 * fetching a URL with Basic authorization. @BeforeAll inserts every page once, so all tests share
 * them and rely on their IDs.
 */
package palio.modules;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import palio.Instance;
import palio.TestServer;
import palio.connectors.SQLPalioConnector;

/** The functions of the page module, in pages requested from the running HTTP front. */
class PageTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start("web", TestServer.REPOSITORY);
        Instance instance = TestServer.instance("web");
        SQLPalioConnector repository = instance.getDataConnector();
        // Code and body pairs, where pair k gets page ID k+2: links is 2, target 3, protected 4,
        // headers 5, binary 6, redirect 7, meta 8 and fetch 9.
        String[] pages = {"links", "$page.pageURL(\"https\", 3, 7, \"&a=b\")|$page.url(\"target\", \"&a=c\")|$page.mediaURL(1)"
                + "|$page.mediaURL(1, 4, 4, null, null)|$page.jsURL(\"test.js\")|$page.resourceURL(\"smedia/logo16x16.gif\")"
                + "|$page.bufURL(\"r1\")|$page.jPalioLogo()",
                "target", "row=$getParam(\"_RowID\") a=$getParam(\"a\")",
                "protected", "$toString($page.isProtected(4)) $toString($page.isProtected(2)) $toString($page.isUploadRequest())",
                "headers", "$page.setHeader(\"X-Out\", $page.getHeader(\"X-In\"))$page.addCookie(\"c\", \"v\")$page.getCookie(\"in\")",
                "binary", "$page.setHeader(\"Content-Type\", \"application/octet-stream\")$page.writeBinary($toBytes(\"bin\"))$page.flush()",
                "redirect", "$page.redirectHeader($page.pageURL(3))",
                "meta", "$page.redirect(\"http://example.org/\", \"Moved\")",
                "fetch", "$page.urlContent($getParam(\"u\"), \"user\", $getParam(\"p\"))"};
        for (int i = 0; i < pages.length; i += 2) {
            // i/2+2 turns the array index into the page ID; i == 4 is the third pair, so only page
            // 4 is stored with is_protected Y.
            repository.write("insert into p_pages (id, code, is_protected, body) values (?, ?, ?, ?)",
                    new Object[]{Long.valueOf(i / 2 + 2), pages[i], i == 4 ? "Y" : "N", pages[i + 1]});
        }
        // The buffer row r1 that bufURL("r1") on page 2 points at; its bytes come back as that
        // address's body.
        repository.write("insert into p_imgbuff values ('r1', 'text/plain', ?)", new Object[]{"buffered".getBytes()});
    }

    /**
     * Extra headers are given as name, value pairs and passed on to TestServer.get.
     */
    static HttpResponse<String> page(long id, String... headers) throws Exception {
        return TestServer.get("/run?_Instance=web&_PageID=" + id, headers);
    }

    @Test
    void buildsAddressesThatTheFrontAnswers() throws Exception {
        // The links page prints eight addresses joined by '|'; each is then requested to prove the
        // front answers it.
        String[] urls = page(2).body().split("\\|");
        assertEquals(8, urls.length);
        assertTrue(urls[0].startsWith("https://127.0.0.1:"), urls[0]);
        // Only the path from /run? on is requested, because the built address carries the https
        // scheme passed to pageURL.
        String path = urls[0].substring(urls[0].indexOf("/run?"));
        // pageURL puts page 3, row 7 and the extra &a=b before a checksum; the target page then
        // echoes row 7 and a=b.
        assertTrue(path.startsWith("/run?_Instance=web&_PageID=3&_RowID=7&a=b&_CheckSum="), path);
        assertEquals("row=7 a=b", TestServer.get(path).body());
        // url("target", ...) adds no row ID, so the row part comes back empty.
        assertEquals("row= a=c", TestServer.get(urls[1]).body());
        assertEquals("image/gif", TestServer.get(urls[2]).headers().firstValue("Content-Type").get());
        assertEquals("image/jpeg", TestServer.get(urls[3]).headers().firstValue("Content-Type").get());
        assertEquals("var palio = 1;\n", TestServer.get(urls[4]).body());
        assertEquals("image/gif", TestServer.get(urls[5]).headers().firstValue("Content-Type").get());
        assertEquals("buffered", TestServer.get(urls[6]).body());
        assertEquals(200, TestServer.get(urls[7]).statusCode());
        // An unknown instance answers 404, and the media address with ID 2 in place of 1 answers
        // 500.
        assertEquals(404, TestServer.get(urls[4].replace("_Instance=web", "_Instance=none")).statusCode());
        assertEquals(500, TestServer.get(urls[2].replace("_ID=1", "_ID=2")).statusCode());
    }

    @Test
    void redirectsByHeaderAndByPage() throws Exception {
        HttpResponse<String> redirect = page(7);
        // redirectHeader answers 302 with the built page address in Location.
        assertEquals(302, redirect.statusCode());
        assertTrue(redirect.headers().firstValue("Location").get().contains("/run?_Instance=web&_PageID=3&_CheckSum="));
        // redirect(url, title) does not set a status; it writes a page with a refresh meta tag and
        // the title.
        assertEquals("<html><head><title>Moved</title><meta http-equiv=\"refresh\" content=\"0; url=http://example.org/\"/>"
                + "</head></html>", page(8).body());
    }

    @Test
    void readsAndSetsHeadersAndCookiesAndWritesBinary() throws Exception {
        // Sends X-In and the cookie in=yum; the headers page copies X-In into X-Out, sets cookie c
        // and prints the in cookie.
        HttpResponse<String> response = page(5, "X-In", "hi", "Cookie", "in=yum");
        assertEquals("yum", response.body());
        assertEquals("hi", response.headers().firstValue("X-Out").get());
        assertTrue(response.headers().firstValue("Set-Cookie").get().startsWith("c=v"));
        HttpResponse<String> binary = page(6);
        assertEquals("bin", binary.body());
        assertEquals("application/octet-stream", binary.headers().firstValue("Content-Type").get());
        // Page 4 is protected (Y), page 2 is not (N), and a plain GET is not an upload (N); the
        // multipart POST below turns the third value into Y.
        assertEquals("Y N N", page(4).body());
        assertEquals("Y N Y", TestServer.send(HttpRequest.newBuilder(TestServer.uri("/run?_Instance=web&_PageID=4"))
                .header("Content-Type", "multipart/form-data; boundary=b")
                .POST(HttpRequest.BodyPublishers.ofString("--b\r\nContent-Disposition: form-data; name=\"f\"\r\n\r\nx\r\n--b--\r\n"))).body());
    }

    @Test
    void fetchesAUrlWithBasicAuthorization() throws Exception {
        // A stub server on an ephemeral port that answers 200 only when one fixed Authorization
        // value arrives, and 401 otherwise.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean allowed = "Basic dXNlcjpwdw==".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = (allowed ? "secret\r\nline\n" : "denied").getBytes();
            exchange.sendResponseHeaders(allowed ? 200 : 401, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The address travels as a query parameter, so it is URL-encoded.
            String url = URLEncoder.encode("http://127.0.0.1:" + server.getAddress().getPort() + "/", StandardCharsets.UTF_8);
            // With p=pw the request is accepted, and urlContent returns the body as is, mixed line
            // breaks included.
            assertEquals("secret\r\nline\n", TestServer.get("/run?_Instance=web&_PageID=9&p=pw&u=" + url).body());
            HttpResponse<String> refused = TestServer.get("/run?_Instance=web&_PageID=9&p=bad&u=" + url);
            // With p=bad the stub answers 401, which the page turns into a 500 whose body names
            // the 401.
            assertEquals(500, refused.statusCode());
            assertTrue(refused.body().contains("401"), refused.body());
        } finally {
            // Stopped in finally so the stub's port is freed even when an assertion fails.
            server.stop(0);
        }
    }
}
