/*
 * Tests DDJFinder end to end through an in-process proxy on port 9711. Before each test a finder
 * thread starts and a "tester" peer listens on the same propagate pipe; the test waits until the
 * finder logs "Ready." to stderr. It then sends chat lines and reads the replies. As tested,
 * "name+" tracks a user, "name-" untracks one, "name?" reports when the user was last seen, and
 * text ending in "xxx" stops the finder.
 */
import static org.junit.Assert.*;

import java.io.*;

import net.jxta.j2me.*;
import org.junit.*;

public class DDJFinderTest {
    private static final String PROXY_URL = "http://localhost:9711";
    private static final String PIPE_ID = "urn:jxta:uuid-59616261646162614E50472050325033D1D1D1D1D1D1D1D1D1D1D1D1D1D1D1D104";

    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private PeerNetwork peer = PeerNetwork.createInstance("tester");
    private Thread finder;

    @BeforeClass
    public static void startProxy() throws Exception {
        // Runs once for the whole class, because a second server bound to the same port would
        // fail.
        JxtaProxy.main(new String[] {"9711"});
    }

    @Before
    public void startFinder() throws Exception {
        // Standard error goes into log so that the wait below can see the finder's "Ready.";
        // autoflush pushes each println through at once.
        System.setErr(new PrintStream(log, true));
        DDJFinder ddj = new DDJFinder(PROXY_URL);
        ddj.init();
        finder = new Thread(ddj::processMessages);
        finder.start();
        peer.connect(PROXY_URL, null);
        peer.listen("test", PIPE_ID, "JxtaPropagate");
        // Without this wait, the first command could be sent before the finder listens, and the
        // finder would never hear it.
        while (!log.toString().contains("Ready.")) { // it hears only what comes after its listen
            Thread.sleep(10);
        }
    }

    @After
    public void stopFinder() throws Exception {
        // "byexxx" ends in "xxx", so it stops the finder. The bounded join keeps a stuck finder
        // from hanging the suite.
        say("tester", "byexxx");
        finder.join(5000);
    }

    private void say(String sender, String text) throws Exception {
        peer.send("test", PIPE_ID, "JxtaPropagate", new Message(new Element[] {
            new Element("JxtaTalkSenderName", sender.getBytes(), null, null),
            new Element("JxtaTalkSenderMessage", text.getBytes(), null, null)}));
    }

    private String ask(String command) throws Exception {
        say("tester", command);
        Message reply;
        long end = System.currentTimeMillis() + 5000;
        // Retries every 10 ms for up to 5 s, since poll(0) returns null while nothing is queued.
        while ((reply = peer.poll(0)) == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertNotNull("no reply to " + command, reply);
        // A reply carries the "ddj.simple.presence" marker as the data of its first element and
        // the answer text in its second.
        assertEquals("ddj.simple.presence", new String(reply.getElement(0).getData()));
        return new String(reply.getElement(1).getData());
    }

    @Test
    public void tracksAUserOnce() throws Exception {
        assertEquals("alice is now tracked", ask("alice+"));
        assertEquals("alice is already being tracked", ask("alice+"));
    }

    @Test
    public void saysWhenATrackedUserWasLastSeen() throws Exception {
        assertEquals("Sorry bob is not tracked.", ask("bob?"));
        ask("alice+");
        // The expected text is exact, including the doubled spaces around "never".
        assertEquals("alice was last seen at  never ", ask("alice?"));
        say("alice", "hello");
        String seen = ask("alice?");
        assertTrue(seen, seen.startsWith("alice was last seen at ") && !seen.contains(" never "));
    }

    @Test
    public void untracksAUserOnce() throws Exception {
        ask("alice+");
        assertEquals("alice is no longer tracked", ask("alice-"));
        assertEquals("alice is not currently tracked", ask("alice-"));
    }

    @Test
    public void stopsOnAMessageEndingInXxx() throws Exception {
        say("tester", "time to stopxxx");
        finder.join(5000);
        assertFalse(finder.isAlive());
        // A stopped finder sends no reply.
        assertNull(peer.poll(0));
    }
}
