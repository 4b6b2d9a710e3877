package palio;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Page addresses signed with the instance's SID and checked when they come back. */
class UtilsTest {

    static Instance instance;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start("shop", "<secure sid='s3cret'/>");
        instance = TestServer.instance("shop");
    }

    @Test
    void signedQueryIsAcceptedAndTamperedQueryRefused() throws Exception {
        StringBuilder url = new StringBuilder("/palio/run?_Instance=shop&_PageID=7&name=a b#top");
        // The offset after '?' makes the sum cover only the query, not the path.
        Utils.HTTPaddCheckSum(instance, url, url.indexOf("?") + 1);
        // The sum goes before the anchor, so the anchor stays at the end.
        assertTrue(url.toString().endsWith("#top"), url.toString());
        // the browser sends the space as %20 and never sends the anchor
        String query = url.substring(url.indexOf("?") + 1, url.indexOf("#")).replace(" ", "%20");

        Utils.HTTPverifyCheckSum(instance, query);
        // An anchor after the query does not stop the check.
        Utils.HTTPverifyCheckSum(instance, query + "#top");
        // Any parameter added after signing is refused.
        assertThrows(PalioException.class, () -> Utils.HTTPverifyCheckSum(instance, query + "&x=1"));
        PalioException tampered = assertThrows(PalioException.class,
                () -> Utils.HTTPverifyCheckSum(instance, query.replace("_PageID=7", "_PageID=8")));
        // The refusal carries the translated label, not its key.
        assertEquals(Messages.getLabel("Error.WrongAddress"), tampered.getMessage());
        assertNotEquals("Error.WrongAddress", tampered.getMessage());
        // A query without a sum is refused.
        assertThrows(PalioException.class, () -> Utils.HTTPverifyCheckSum(instance, "_Instance=shop&_PageID=7"));
        // "Aa" and "BB" have the same String hash, the sum must tell them apart
        StringBuilder named = new StringBuilder("_Instance=shop&name=Aa");
        // Offset 0 signs the whole string as a query.
        Utils.HTTPaddCheckSum(instance, named, 0);
        assertThrows(PalioException.class, () -> Utils.HTTPverifyCheckSum(instance, named.toString().replace("Aa", "BB")));
    }
}
