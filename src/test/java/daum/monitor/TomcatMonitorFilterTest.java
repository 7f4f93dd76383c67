package daum.monitor;

import static daum.monitor.MonitorFixture.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of one running filter: recording, the monitor pages and line commands, refusals and
 * the calls an application makes while serving a request.
 */
public class TomcatMonitorFilterTest {

	private static Tomcat tomcat;
	private static int port;

	@BeforeClass
	public static void startTomcat() throws Exception {
		port = MonitorFixture.freePort();
		// The allow list mixes a whole address with a star prefix; the allow-list test relies on
		// both.
		tomcat = MonitorFixture.start(TomcatMonitorFilter.class, String.valueOf(port), "127.0.0.1, 127.1.*");
	}

	@AfterClass
	public static void stopTomcat() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	private static String monitor(String text) throws Exception {
		return MonitorFixture.monitor(port, "127.0.0.1", text);
	}

	private static TomcatStatus status() {
		// The filter's TomcatStatus is reached through the "tomcat-status" attribute of the root
		// context's servlet context.
		return (TomcatStatus) ((org.apache.catalina.Context) tomcat.getHost().findChild("")).getServletContext().getAttribute("tomcat-status");
	}

	private static void assertRow(String page, String row) {
		// find rather than matches, because a row may sit anywhere in a long page.
		assertTrue(page, Pattern.compile(row).matcher(page).find());
	}

	@Test
	public void recordsEachRequestAndAddsToTheTotals() throws Exception {
		// Subtracting a snapshot taken before leaves only these three requests: 3 accesses, 2
		// errors (the 404 and the thrown failure) and at least 30 ms from the sleep.
		TomcatStatusSnapshot before = status().getSnapshot(false);
		get(tomcat, "/missing?code=404", null);
		get(tomcat, "/broken?fail=1", null);
		get(tomcat, "/slow?sleep=30", null);
		TomcatStatusSnapshot after = status().getSnapshot(false).sub(before);
		assertEquals(3, after.getTotalAccesses());
		assertEquals(2, after.getTotalErrors());
		assertTrue(after.getTotalProcessingTime() >= 30);

		get(tomcat, "/missing?code=404", null);
		assertRow(monitor("GET /tomcat-status HTTP/1.0\r\n\r\n"), "<td align='center'>_</td><td align='center'>404</td>"
				+ "<td nowrap='nowrap'>[-0-9 :]+</td><td align='center'>\\d+</td><td>127.0.0.1</td><td>127.0.0.1</td>"
				+ "<td>null</td><td nowrap='nowrap'>GET /missing\\?code=404</td>");
	}

	@Test
	public void statusPageShowsServerMemoryScoreboardAndWorkers() throws Exception {
		get(tomcat, "/", null);
		String page = monitor("GET /tomcat-status HTTP/1.0\r\n\r\n");
		assertTrue(page, page.startsWith("HTTP/1.0 200 OK\r\nContent-type: text/html\r\n\r\n"));
		assertTrue(page.contains("<h1>Tomcat Status for "));
		assertTrue(page.contains("requests/sec"));
		// The scoreboard inside pre holds only state letters, dots and line breaks.
		assertRow(page, "<pre>[_SRWF.\n]+</pre>");
		assertTrue(page.contains("<h3>Memory Pool Status</h3>"));
		assertTrue(page.contains("<h3>Garbage Collector Status</h3>"));
		// Without dump, each worker name links to tomcat-straces with its thread id, and no thread
		// dump is added.
		assertRow(page, "<a href='tomcat-straces\\?\\d+' target='_blank'>http-nio-");
		assertFalse(page.contains("Full thread dump"));
	}

	@Test
	public void autoAnswersThePlainTextReport() throws Exception {
		get(tomcat, "/", null);
		String text = monitor("GET /tomcat-status?auto HTTP/1.0\r\n\r\n");
		assertTrue(text, text.startsWith("HTTP/1.0 200 OK\r\nContent-type: text/plain\r\n\r\nServer: TomcatMonitor\n"));
		// The access total in the text must equal the one the shared status object reports.
		assertRow(text, "\nTotal Accesses: " + status().getSnapshot(false).getTotalAccesses() + "\n");
		// The preceding get guarantees at least one idle worker and a non-zero total.
		assertRow(text, "\nBusyWorkers: \\d+\nIdleWorkers: [1-9]\\d*\nTotalWorkers: [1-9]\\d*\nMaxWorkers: ");
		assertRow(text, "\nScoreboard: [_SRWFZ]+\n$");
	}

	@Test
	public void dumpAppendsTheThreadDumpWithInPageLinks() throws Exception {
		get(tomcat, "/", null);
		String page = monitor("GET /tomcat-status?dump HTTP/1.0\r\n\r\n");
		// With dump, worker links point to in-page anchors named td plus the thread id, and the
		// dump lists the monitor's own server thread.
		assertRow(page, "<a href='#td(\\d+)'>http-nio-");
		assertTrue(page.contains("<h3>Full thread dump java VM"));
		assertTrue(page.contains("<b>\"Tomcat Monitor Server Thread\"</b>"));
		assertFalse(page.contains("<a href='tomcat-straces?"));
	}

	@Test
	public void stracesAnswersOneThreadOrAll() throws Exception {
		// The id of the JUnit thread itself, not a Tomcat worker: straces answers for any thread
		// of the JVM.
		long id = Thread.currentThread().getId();
		String one = monitor("GET /tomcat-straces?" + id + " HTTP/1.0\r\n\r\n");
		assertTrue(one, one.startsWith("HTTP/1.0 200 OK\r\nContent-type: text/html\r\n\r\n"));
		assertTrue(one.contains("(tid:" + id + ")"));
		assertTrue(one.contains("stracesAnswersOneThreadOrAll"));
		// split gives one more part than there are anchors, so this asserts exactly one thread in
		// the answer.
		assertEquals(1, one.split("<a name=").length - 1);

		String all = monitor("GET /tomcat-straces HTTP/1.0\r\n\r\n");
		assertTrue(all.contains("(tid:" + id + ")"));
		assertTrue(all.contains("\"Tomcat Monitor Server Thread\""));
	}

	@Test
	public void debugFlipsTheFlagAndAnswersOnce() throws Exception {
		// DEBUG is global, so its old value is saved here and put back in finally.
		boolean was = TomcatMonitorFilter.DEBUG;
		try {
			String answer = monitor("GET /tomcat-debug HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n");
			// Exact equality: the answer is only the status line and the flipped value, with no
			// trailing line break.
			assertEquals("HTTP/1.0 200 OK\r\nDEBUG: " + !was, answer);
			assertEquals(!was, TomcatMonitorFilter.DEBUG);
		} finally {
			TomcatMonitorFilter.DEBUG = was;
		}
	}

	/** Sends a line command and reads past its 200 OK. */
	private static BufferedReader command(Socket s, String line) throws Exception {
		// Line commands end with a bare newline, unlike the CRLF-terminated HTTP-style requests.
		s.getOutputStream().write((line + "\n").getBytes());
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
		assertEquals("200 OK", in.readLine());
		return in;
	}

	private static Set<Thread> connectionThreads() {
		// Connection threads are found by name; the difference between two sets isolates the
		// thread serving one socket.
		Set<Thread> threads = new HashSet<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("Tomcat Monitor Connection Thread"))
				threads.add(t);
		return threads;
	}

	/** Closes a stream's socket: the connection thread serving it must end while the server runs. */
	private static void assertEndsWhenClosed(Socket s, Set<Thread> before) throws Exception {
		Set<Thread> serving = connectionThreads();
		serving.removeAll(before);
		// Exactly one new connection thread must have started for the socket just opened.
		assertEquals(1, serving.size());
		s.close();
		Thread thread = serving.iterator().next();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void monitorStreamsOneLinePerIntervalWithAHeaderEvery20() throws Exception {
		Set<Thread> before = connectionThreads();
		Socket s = MonitorFixture.connect(port, "127.0.0.1");
		try {
			// The stream begins with two header lines; after that, one line is sent for each 50 ms
			// interval.
			BufferedReader in = command(s, "$System:Monitor 50ms");
			assertTrue(in.readLine().contains("|    WORKER |  REQUEST | TIME | OLD GEN |"));
			assertTrue(in.readLine().contains("|  BSY/ TOT |  ACC/ERR |"));
			String first = in.readLine();
			// The first data line shows 0 accesses and 0 errors, so the figures cover one interval
			// and are not totals.
			assertRow(first, "^\\d\\d:\\d\\d:\\d\\d \\|\\s+\\d+/\\s+\\d+ \\|\\s+0/  0 \\|\\s+0 \\|");
			get(tomcat, "/missing?code=404", null);
			boolean seen = false;
			int lines = 1;
			// lines counts data lines, starting at 1 for the one already read, until the header
			// comes back; 20 data lines come between headers.
			for (String line; !(line = in.readLine()).contains("WORKER"); lines++) {
				// The 404 request shows up in some interval as 1 access and 1 error.
				seen |= Pattern.compile("^\\S+ \\|\\s+\\d+/\\s+\\d+ \\|\\s+1/  1 \\|").matcher(line).find();
			}
			assertTrue(seen);
			assertEquals(20, lines);
			assertEndsWhenClosed(s, before);
		} finally {
			s.close();
		}
	}

	@Test
	public void threadMonitorStreamsTheScoreboard() throws Exception {
		get(tomcat, "/", null);
		Set<Thread> before = connectionThreads();
		Socket s = MonitorFixture.connect(port, "127.0.0.1");
		try {
			BufferedReader in = command(s, "$System:ThreadMonitor 100ms");
			// Between requests every worker is idle, so each scoreboard line holds only
			// underscores.
			assertTrue(in.readLine().matches("_+"));
			assertTrue(in.readLine().matches("_+"));
			assertEndsWhenClosed(s, before);
		} finally {
			s.close();
		}
	}

	/** Milliseconds between the first two lines of a thread monitor stream. */
	private static long interval(String value) throws Exception {
		Socket s = MonitorFixture.connect(port, "127.0.0.1");
		try {
			BufferedReader in = command(s, "$System:ThreadMonitor " + value);
			// The first line is dropped and the clock starts after it, so the measured gap is
			// about one interval.
			in.readLine();
			long start = System.currentTimeMillis();
			in.readLine();
			return System.currentTimeMillis() - start;
		} finally {
			s.close();
		}
	}

	@Test
	public void intervalIsSecondsOrMillisecondsAndOneSecondWhenUnparsable() throws Exception {
		// "1" means one second, "200ms" means milliseconds and "soon" falls back to one second;
		// the ranges leave slack for scheduling.
		long seconds = interval("1");
		assertTrue(seconds + " ms", seconds >= 900 && seconds < 1500);
		long millis = interval("200ms");
		assertTrue(millis + " ms", millis >= 150 && millis < 600);
		long unparsable = interval("soon");
		assertTrue(unparsable + " ms", unparsable >= 900 && unparsable < 1500);
	}

	@Test
	public void refusesOtherClientsAndUnknownRequests() throws Exception {
		assertEquals("HTTP/1.0 403 Forbidden\r\n",
				MonitorFixture.monitor(port, "127.0.0.10", "GET /tomcat-status HTTP/1.0\r\n\r\n"));
		assertEquals("403 Forbidden\n", MonitorFixture.monitor(port, "127.0.0.2", "$System:Monitor 1\n"));
		assertEquals("HTTP/1.0 400 Bad Request\r\n", monitor("GET /tomcat-other HTTP/1.0\r\n\r\n"));
		assertEquals("400 Bad Request\n", monitor("$System:Other 1\n"));
		assertEquals("400 Bad Request\n", monitor("GET\r\n"));
	}

	@Test
	public void allowsMatchWholeAddressesOrATrailingStarPrefix() throws Exception {
		String prefixed = MonitorFixture.monitor(port, "127.1.3.4", "GET /tomcat-status?auto HTTP/1.0\r\n\r\n");
		assertTrue(prefixed, prefixed.startsWith("HTTP/1.0 200 OK"));

		// A second server object built just to call isAllow, which takes an address in the
		// "/ip:port" form.
		TomcatMonitorServer server = new TomcatMonitorServer(status(), 0);
		java.util.ArrayList<String> allows = new java.util.ArrayList<String>();
		// With no allow list set, every address is refused.
		assertFalse(server.isAllow("/127.0.0.1:4000"));
		// Entries added after setAllows are expected to count, so the list passed in is the one
		// consulted.
		server.setAllows(allows);
		allows.add("127.0.0.1");
		allows.add("10.0.");
		assertFalse(server.isAllow("/227.0.0.1:4000"));
		assertTrue(server.isAllow("/10.0.3.4:4000"));
		assertFalse(server.isAllow("/110.0.3.4:4000"));
	}

	@Test
	public void applicationSetsStatusAndMessageOfItsRequest() throws Exception {
		// Outside a request, the status read on the test thread is "Z".
		assertEquals("Z", TomcatMonitorFilter.getStatus());
		// msg decodes to "a<b"; the page must escape it to "a&lt;b" and the request line's & to
		// "&amp;".
		String answer = get(tomcat, "/busy?status=K&msg=a%3Cb", null);
		assertTrue(answer, answer.startsWith("K<!DOCTYPE"));
		assertRow(answer, "<pre>[_.\n]*K[_.\n]*</pre>");
		assertRow(answer, "<td align='center'>K</td>.*GET /busy\\?status=K&amp;msg=a%3Cb</td><td nowrap='nowrap'>a&lt;b</td>");
	}

	@Test
	public void responseHandedDownShowsWritingAndFlushing() throws Exception {
		// "W" is the status taken before flushBuffer and "F" the one taken after it.
		assertEquals("WF", get(tomcat, "/phase?phase=1", null));
	}

	@Test
	public void userIdComesFromTheCookieOrTheReplacedSetter() throws Exception {
		String row = "<td>%s</td><td nowrap='nowrap'>GET %s</td>";
		get(tomcat, "/who", "userid=alice; other=x");
		assertRow(monitor("GET /tomcat-status HTTP/1.0\r\n\r\n"), String.format(row, "alice", "/who"));
		get(tomcat, "/anonymous", "other=x");
		assertRow(monitor("GET /tomcat-status HTTP/1.0\r\n\r\n"), String.format(row, "null", "/anonymous"));

		TomcatMonitorFilter filter = TomcatMonitorFilter.getInstance();
		ThreadEntrySetter setter = filter.getThreadEntrySetter();
		// The replacement upper-cases the whole Cookie header; the original setter is put back in
		// finally.
		filter.setThreadEntrySetter((entry, request) -> entry.setUserId(request.getHeader("Cookie").toUpperCase()));
		try {
			get(tomcat, "/replaced", "userid=alice");
			assertRow(monitor("GET /tomcat-status HTTP/1.0\r\n\r\n"), String.format(row, "USERID=ALICE", "/replaced"));
		} finally {
			filter.setThreadEntrySetter(setter);
		}
	}

	@Test
	public void applicationReadsThreadInfoAndTheSharedStatus() throws Exception {
		String answer = get(tomcat, "/threads?threads=1", null);
		// The info covers only the requesting thread, so exactly one anchor appears and its stack
		// includes AppServlet.doGet.
		assertEquals(answer, 1, answer.split("<a name=").length - 1);
		assertTrue(answer.contains("AppServlet.doGet"));
		assertTrue(answer.endsWith("</html>\ntrue"));
	}
}
