/*
 * Each test starts and stops its own Tomcat, to check how the filter picks its monitor port, that
 * destroying the server releases that port, and the access log that a subclass turns on.
 * assertServesOn is the shared probe. It boots with one port setting and asks for the plain status
 * from an allowed address. It always stops and destroys the server in finally, so the next start
 * can bind the same port.
 */
package daum.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

/**
 * Each test starts and stops its own Tomcat: the monitor port it opens, and the access log.
 */
public class MonitorLifeTest {

	/** Starts Tomcat with this port setting and asks the monitor on the port it should take. */
	private static void assertServesOn(String setting, int expected) throws Exception {
		Tomcat tomcat = MonitorFixture.start(TomcatMonitorFilter.class, setting, "127.0.0.1");
		try {
			String text = MonitorFixture.monitor(expected, "127.0.0.1", "GET /tomcat-status?auto HTTP/1.0\r\n\r\n");
			assertTrue(setting + ": " + text, text.startsWith("HTTP/1.0 200 OK\r\n"));
		} finally {
			tomcat.stop();
			tomcat.destroy();
		}
	}

	@Test
	public void initStartsTheMonitorOnThePortAndDestroyStopsIt() throws Exception {
		int port = MonitorFixture.freePort();
		assertServesOn(String.valueOf(port), port);
		try {
			// assertServesOn has already destroyed Tomcat, so a plain connect must now be refused.
			new Socket("127.0.0.1", port).close();
			fail("monitor still listens after destroy");
		} catch (ConnectException e) {
		}
	}

	@Test
	public void portComesFromASystemPropertyOrFallsBackTo7943() throws Exception {
		int port = MonitorFixture.freePort();
		// An "ENV:" setting names a system property holding the port; it is cleared in finally so
		// later calls see it missing.
		System.setProperty("monitor.test.port", String.valueOf(port));
		try {
			assertServesOn("ENV:monitor.test.port", port);
		} finally {
			System.clearProperty("monitor.test.port");
		}
		// With the property gone, and for null, empty and non-numeric settings, the test expects
		// port 7943, so that port must be free on the build machine.
		assertServesOn("ENV:monitor.test.port", 7943);
		assertServesOn(null, 7943);
		assertServesOn("", 7943);
		assertServesOn("79x", 7943);
	}

	public static class AccessLogFilter extends TomcatMonitorFilter {
		public AccessLogFilter() {
			// The protected accessLog field is set in the constructor, so it is already true when
			// Tomcat calls init.
			accessLog = true;
		}
	}

	@Test
	public void subclassWithAccessLogLogsEachFinishedRequest() throws Exception {
		final List<String> logged = new ArrayList<String>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		};
		// The handler catches records on the "TomcatMonitorFilter" logger and is removed in
		// finally, so it collects nothing from other tests.
		Logger logger = Logger.getLogger("TomcatMonitorFilter");
		logger.addHandler(handler);
		Tomcat tomcat = MonitorFixture.start(AccessLogFilter.class, String.valueOf(MonitorFixture.freePort()), "127.0.0.1");
		try {
			MonitorFixture.get(tomcat, "/logged?code=201", "userid=bob");
			// Only the last record is checked because earlier messages may also be logged; the
			// expected line ends with a space after the request path.
			assertTrue(logged.toString(), logged.get(logged.size() - 1)
					.matches("client=127.0.0.1 userId=bob status=201 time=\\d+ method=GET request=/logged "));
		} finally {
			logger.removeHandler(handler);
			tomcat.stop();
			tomcat.destroy();
		}
	}
}
