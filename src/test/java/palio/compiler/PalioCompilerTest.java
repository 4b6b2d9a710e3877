/*
 * Runs short scripts through one shared instance and compares their printed output, the value
 * passed to $return, or the PalioException message. run gives the printed text, while returned
 * compiles a tag and executes it for its return value.
 */
package palio.compiler;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import palio.Instance;
import palio.PalioException;
import palio.TestServer;

/** The script language: literals, printing, overloads, arithmetic, blocks and its error paths. */
class PalioCompilerTest {

    static Instance instance;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start("lang", TestServer.REPOSITORY);
        instance = TestServer.instance("lang");
    }

    static String run(String script) throws PalioException {
        return TestServer.run(instance, script);
    }

    @Test
    void printsTextAndCallResultsAndPicksOverloadsByArgumentClasses() throws Exception {
        // Text outside calls prints as is, 1.50 keeps its scale and true prints as Y.
        assertEquals("a $ b {x} 12 -3 1.50 Y", run("a $ b {x} $toString(12) $toLong(-3) $toString(1.50) $toString(true)"));
        assertEquals("yes no", run("$if(true, {yes}, {$toString(\"x\")}) $if(false, \"x\", \"no\")"));
        // A name without an argument list prints literally, and a null parameter prints nothing.
        assertEquals("$notACall x", run("$notACall x$setParam(\"a\", null)$getParam(\"a\")"));
        assertEquals("1,b,3", run("$toString([1, \"b\", $toLong(\"3\")])"));
        // With true, whitespace runs collapse to one space, so " a \n\n  b " prints as " a b ".
        assertEquals("[ a b ]", run("[$executeToBuffer(\" a \\n\\n  b \", true)]"));
    }

    @Test
    void computesWithLongsAndBigDecimals() throws Exception {
        // Precedence gives 7 - 2 * 3 = 1, and 10 / 4 of two longs gives 2.50 rather than 2.
        assertEquals("1 14 -5 2.50 2.50 3.5 0.50", run("$toString(7 - 2 * 3) $toString((1 + 1) * 7) $toString(-5) $toString(10 / 4)"
                + " $toString(10.00 / 4) $toString(1.5 + 2) $toString(2 * 0.25)"));
        assertEquals(Long.class, returned("$return(2 + 3)").getClass());
    }

    private static Object returned(String script) throws PalioException {
        run(""); // sets the Current
        // Compiles with false, then executeWithReturn yields the $return value instead of printed
        // text.
        return PalioCompiler.executeWithReturn(PalioCompiler.compileTag(script, false));
    }

    @Test
    void reportsSyntaxErrorsUnknownFunctionsAndWrongArgumentTypes() {
        assertEquals("Syntax error at line 2: expected ')'",
                assertThrows(PalioException.class, () -> run("x\n$toString(1")).getMessage());
        assertEquals("Syntax error at line 1: unexpected '@'",
                assertThrows(PalioException.class, () -> run("$toString(@)")).getMessage());
        assertEquals("Unknown function: $palio.nope (line 1)",
                assertThrows(PalioException.class, () -> run("$nope()")).getMessage());
        assertEquals("Unknown module nope",
                assertThrows(PalioException.class, () -> run("$nope.x()")).getMessage());
        assertEquals("Wrong argument type.: $palio.toLong (line 1)",
                assertThrows(PalioException.class, () -> run("$toLong([1])")).getMessage());
        assertThrows(PalioException.class, () -> run("$toString(\"a\" * 2)"));
    }

    @Test
    void returnPassesThroughTryAndErrorsReachTheCatchBlock() throws Exception {
        // The result is 5, so $return left the try block without reaching its catch block.
        assertEquals(5L, returned("$try({$return(5)}, {caught}) after"));
        assertEquals("caught", run("$try({$toLong([1])}, {caught})"));
        // $lastError prints the caught message inside a pre tag.
        assertTrue(run("$try({$nope()}, {$lastError()})").startsWith("<pre>Unknown function: $palio.nope"));
        // The third block runs after the body.
        assertEquals("body finally", run("$try({body}, {caught}, { finally})"));
    }
}
