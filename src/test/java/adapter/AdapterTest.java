/*
 * Tests the adapter by launching it as a separate JVM, writing one JSON event per line to its
 * standard input and reducing each JSON line it prints to a short string for comparison. Each test
 * gets a fresh process from start(), and stop() destroys it afterwards. The startup line is read
 * before any test sends an event.
 */
package adapter;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

// Starts the program in its own process, as main does, and talks to it over its standard input and output.
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class AdapterTest {
	private static final String READ = "{\"method\":\"Read\",\"component\":\"r\"}";
	private Process adapter;
	private PrintStream in;
	private BufferedReader out;
	private String first;

	@BeforeEach
	void start() throws Exception {
		// Uses the running JVM's own java binary and class path, so the child process loads the
		// same classes as the test.
		adapter = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "adapter.Adapter").start();
		in = new PrintStream(adapter.getOutputStream(), true);
		out = new BufferedReader(new InputStreamReader(adapter.getInputStream()));
		// Consuming the startup line here means every later read returns a reply or a
		// notification.
		first = out.readLine();
	}

	@AfterEach
	void stop() {
		adapter.destroy();
	}

	private static String write(String component, int value) {
		return "{\"method\":\"Write\",\"component\":\"" + component + "\",\"parameters\":[{\"type\":\"int\",\"value\":" + value + "}]}";
	}

	private String send(String event) throws Exception {
		in.println(event);
		// Assumes the event produces one output line; if it produces none, readLine blocks until
		// the timeout fails the test.
		return next();
	}

	// The next line out as its kind, method, component and its parameters' types and values.
	private String next() throws Exception {
		// For example, a Read reply whose parameters hold one int of value 0 becomes "Reply Read r
		// int 0". A line without parameters throws here.
		JsonObject line = JsonParser.parseString(out.readLine()).getAsJsonObject();
		String text = line.get("kind").getAsString() + " " + line.get("method").getAsString() + " " + line.get("component").getAsString();
		for (JsonElement parameter : line.getAsJsonArray("parameters")) {
			text += " " + parameter.getAsJsonObject().get("type").getAsString() + " " + parameter.getAsJsonObject().get("value");
		}
		return text;
	}

	@Test
	void startsAndReadsEventsUntilInputEnds() throws Exception {
		assertEquals("{\"kind\":\"Adapter\", \"type\":\"started\"}", first);
		assertEquals("Reply Read r int 0", send(READ));
		// Closing standard input ends the event stream, and the process is then expected to exit
		// within ten seconds.
		in.close();
		assertTrue(adapter.waitFor(10, TimeUnit.SECONDS));
	}

	@Test
	void writeWithNonePendingIsAccepted() throws Exception {
		assertEquals("Reply Write a bool true", send(write("a", 5)));
	}

	@Test
	void thirdWriteWhilePendingCommits() throws Exception {
		send(write("a", 5));
		assertEquals("Reply Write b bool false", send(write("b", 6)));
		send(write("c", 7));
		assertEquals("Reply Write b bool false", send(write("b", 8)));
		// This notification is only read after the reply to the fourth write.
		assertEquals("Notification WriteReady a", next());
		assertEquals("Reply Read r int 5", send(READ));
		assertEquals("Reply Write c bool true", send(write("c", 9)));
	}

	@Test
	void readSeesOnlyCommittedValues() throws Exception {
		send(write("a", 5));
		assertEquals("Reply Read r int 0", send(READ));
	}

	@Test
	void otherMethodGetsNoReply() throws Exception {
		// No reply is read here, so the next line must already be the Read reply.
		in.println("{\"method\":\"Close\",\"component\":\"a\"}");
		assertEquals("Reply Read r int 0", send(READ));
	}

	@Test
	void writesSentTogetherAcceptTheFirst() throws Exception {
		for (int round = 0; round < 20; round++) {
			// The four events reach the process in a single flush, and each round checks that the
			// replies still come back in order.
			in.print(write("a", 1) + "\n" + write("b", 1) + "\n" + write("c", 1) + "\n" + write("d", 1) + "\n");
			in.flush();
			assertEquals("Reply Write a bool true", next());
			assertEquals("Reply Write b bool false", next());
			assertEquals("Reply Write c bool false", next());
			assertEquals("Reply Write d bool false", next());
			assertEquals("Notification WriteReady a", next());
		}
	}
}
