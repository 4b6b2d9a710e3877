/*
 * Starts an instance whose XML declares a listener class that records what it receives, a listener
 * whose class does not exist, and a second designer service. It then checks that the recorder got
 * the instance and its property, that the bad listener only produced a log line, and that the
 * instance still serves pages.
 */
package palio.listeners;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import palio.Instance;
import palio.TestServer;

/** The listeners of an instance's XML, started when the instance opens. */
class ListenersTest {

    @Test
    void listenersStartWithTheInstanceAndABadOneIsLogged() throws Exception {
        // A free port for the second designer service, so its log line can be matched by number.
        int other = TestServer.freePort();
        TestServer.start("listening", TestServer.REPOSITORY + "<listener name='recorder' class='" + Recorder.class.getName() + "'>"
                + "<property name='greeting' value='hej'/></listener><listener name='bad' class='no.Such'/>"
                + "<designer name='second' port='" + other + "'/>");
        Instance listening = TestServer.instance("listening");
        assertEquals("hej", Recorder.started.getProperty("greeting"));
        assertSame(listening, Recorder.instance);
        assertTrue(TestServer.log().contains("Cannot start listener bad"), TestServer.log());
        assertTrue(TestServer.log().contains("listening on port " + other), TestServer.log());
        assertTrue(TestServer.get("/run?_Instance=listening").body().contains("Instancja listening"));
    }

    /** A listener of the instance's XML, as a user writes one. */
    public static class Recorder {

        /**
         * Static so the test can read what the constructor received; each construction overwrites
         * both fields.
         */
        static Properties started;
        static Instance instance;

        public Recorder(Instance instance, Properties properties) {
            Recorder.instance = instance;
            started = properties;
        }
    }
}
