/*
 * Starts an instance with a currency format of space thousands, comma decimals and scale 2, stores
 * four script objects in the repository, and runs scripts through TestServer.run. The scripts
 * check the module's functions: request and local params, conversions, loops, code given at run
 * time, stored objects with arguments, locks and background threads. The instance and its folder
 * are static state set once in @BeforeAll and shared by every test.
 */
package palio.modules;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import palio.Instance;
import palio.PalioException;
import palio.TestServer;
import palio.compiler.PalioCompiler;
import palio.connectors.SQLPalioConnector;

/** The functions of the palio module, run in scripts as the front runs a page, with objects from the repository. */
class PalioTest {

    static File dir;
    static Instance instance;

    @BeforeAll
    static void start() throws Exception {
        dir = TestServer.start("mod", TestServer.REPOSITORY + "<currency thousand=' ' decimal=',' scale='2'/>"
                + "<locale timezone='Pacific/Kiritimati'/>");
        instance = TestServer.instance("mod");
        SQLPalioConnector repository = instance.getDataConnector();
        // Each row is ID, code and body; the scope object sets the local @v, and "inner outer"
        // below shows that its local does not reach the caller.
        String[][] objects = {{"2", "scope", "$setParam(\"@v\", \"inner\")$getParam(\"@v\")"},
                {"3", "add", "$return($getObjectParam(0) + $getObjectParam(1))"},
                {"4", "count", "$toString($getObjectParamsCount()) $toString($currentObject())"},
                {"5", "sync", "$executeSynchronized({locked})$executeSynchronized(\"key\", {keyed})"}};
        for (String[] object : objects) {
            repository.write("insert into p_objects (id, code, body) values (?, ?, ?)", new Object[]{Long.valueOf(object[0]), object[1], object[2]});
        }
    }

    static String run(String script) throws PalioException {
        return TestServer.run(instance, script);
    }

    @Test
    void setsAndReadsParamsAndLocalParams() throws Exception {
        // Trace: a becomes the table 1,2 and index 1 reads 2; b and @c get x and y; putIntoParam
        // fills one map in the local @m and one in m; setLocalParam("v") is then read back as @v.
        assertEquals("1,2 2 xy {k=v}{k=w} 3", run("$setParam(\"a\", \"1\")$addParam(\"a\", \"2\")$toString($getParamTable(\"a\"))"
                + " $getParam(\"a\", 1) $setParam([\"b\", \"@c\"], [\"x\", \"y\"])$getParam(\"b\")$getParam(\"@c\")"
                + " $putIntoParam(\"@m\", \"k\", \"v\")$putIntoParam(\"m\", \"k\", \"w\")$getParam(\"@m\")$getParam(\"m\")"
                + " $setLocalParam(\"v\", 3)$getParam(\"@v\")"));
        assertEquals("inner outer", run("$setParam(\"@v\", \"outer\")$object(\"scope\") $getParam(\"@v\")"));
    }

    @Test
    void convertsDatesNumbersAndTexts() throws Exception {
        // The currency element supplies the separators: 1234567.891 prints as 1 234 567,89 and
        // $toCurrency(12.345) as 12,34 at scale 2. $toDate(date, 4) leaves 13:00:00 of 13:45:30,
        // and $toLong("12x") prints as empty.
        assertEquals("2026-12-10 13:45:30|13:00:00|10-12-2026|1 234 567,89|12,50|1234.5|12,34||Y|abc",
                run("$setParam(\"@d\", $toDate(\"10-12-2026 13:45:30\"))$toString($getParam(\"@d\"), \"yyyy-MM-dd HH:mm:ss\")"
                        + "|$toString($toDate($getParam(\"@d\"), 4), \"HH:mm:ss\")|$toString($toDate(\"2026/12/10\", \"yyyy/MM/dd\"))"
                        + "|$toString(1234567.891, \" \", \",\", 2)|$toString(12.5, \" \", \",\", 2, false)|$toString($toBigDecimal(\"1 234,5\", \" \", \",\"))"
                        + "|$toCurrency(12.345)|$toLong(\"12x\")|$toString($toBoolean(\"Y\"))|$toString($toBytes(\"abc\"), \"UTF-8\")"));
        assertThrows(PalioException.class, () -> run("$toDate($toDate(\"10-12-2026\"), 7)"));
        // The to...Params functions convert the named params in place: n "42" becomes a number, so
        // n + 1 gives 43, and p "1,5" read with a comma decimal prints as 1.5.
        assertEquals("43 2026 1.5 YYN", run("$setParam(\"n\", \"42\")$setParam(\"@d\", \"10-12-2026\")$setParam(\"p\", \"1,5\")"
                + "$toLongParams([\"n\"])$toDateParams([\"@d\"])$toBigDecimalParams([\"p\"], null, \",\")"
                + "$toString($getParam(\"n\") + 1) $toString($getParam(\"@d\"), \"yyyy\") $toString($getParam(\"p\"))"
                + " $toString($isNull(\"\"))$toString($isNotNull([null, \"x\"]))$toString($isNotNullParams([\"n\", \"none\"]))"));
    }

    @Test
    void runsLoopsConditionsAndCodeGivenAtRunTime() throws Exception {
        // $forRev walks the list backwards; $loop given a param name repeats while it is true, so
        // clearing it in the body runs the body once.
        assertEquals("123 321 xx once n", run("$for(\"@i\", [1, 2, 3], {$getParam(\"@i\")}) $forRev(\"@i\", [1, 2, 3], {$getParam(\"@i\")})"
                + " $loop(2, {x}) $setParam(\"@go\", true)$loop(\"@go\", {$setParam(\"@go\", false)once}) $ifNull(null, {n}, {nn})"));
        // $execute takes code either as a string or as compiled by $compile; the compiled code
        // reads @x, which is set after compiling. $execute(true, ...) yields the $return value 7
        // without the text hidden.
        assertEquals("2 [a] 7 ABC", run("$execute(\"$toString(1 + 1)\") $setParam(\"@code\", $compile(\"[$getParam(\\\"@x\\\")]\"))"
                + "$setParam(\"@x\", \"a\")$execute($getParam(\"@code\")) $toString($execute(true, {hidden$return(7)}))"
                + " $invoke(\"abc\", \"toUpperCase\", null, null)"));
        // a list walked while a local condition holds, the loop param being a request param
        run("");
        Instance.getCurrent().setLocalParam("list", new LinkedList<>(List.of(1L, 2L, 3L)));
        // The condition @go turns false in the first pass, so the walk stops after element 1, and
        // both @last and the return value are 1.
        assertEquals(1L, PalioCompiler.executeWithReturn(PalioCompiler.compileTag("$setParam(\"@go\", true)"
                + "$for(\"i\", $getParam(\"@list\"), \"@go\", {$setParam(\"@go\", false)$setParam(\"@last\", $getParam(\"i\"))})"
                + "$return($getParam(\"@last\"))", false)));
    }

    @Test
    void runsStoredObjectsWithParamsLocksAndThreads() throws Exception {
        // add sums its two arguments whether called by code or by ID 3; count prints its argument
        // count and its own ID 4; the default page ID prints 1 and the current instance prints its
        // name mod.
        assertEquals("5 2 3 4 lockedkeyed 1 mod", run("$toString($object(\"add\", [2, 3])) $toString($object(3, [1, 1]))"
                + " $object(\"count\", [1, 2, 3]) $object(\"sync\") $toString($defaultPageID()) $currentInstance()"));
        assertEquals("No element nope in p_objects", assertThrows(PalioException.class, () -> run("$object(\"nope\")")).getMessage());

        run("$executeThread(\"bg\", {in background})");
        File log = new File(dir, "logs/mod/bg.log");
        // Polls the thread's own log file every 50 ms for up to five seconds, since the thread
        // runs in the background.
        for (long end = System.currentTimeMillis() + 5000; !TestServer.read(log).contains("in background")
                && System.currentTimeMillis() < end; Thread.sleep(50)) {
        }
        assertTrue(TestServer.read(log).contains("in background"));

        // a failing thread without a log channel goes to the instance log alone
        run("$executeThread({$nope()})");
        // Waits for the instance log to mention executeThread, then pauses briefly before checking
        // that no file was made for a channel named null.
        TestServer.awaitLog("executeThread", 5000);
        Thread.sleep(500);
        assertFalse(new File(dir, "logs/mod/null.error.log").exists());
    }
}
