/*
 * Boots an embedded Tomcat with the monitor filter mapped in front of one application servlet,
 * then talks to it both over HTTP and over raw sockets. start builds and runs the server. get
 * reaches the application on the port the connector actually bound. connect and monitor reach the
 * filter's own monitor port from a chosen local address, so tests can act as allowed or refused
 * clients. Both paths collect answers through read. AppServlet turns query parameters into the
 * behaviours the tests need, including calls back into the filter's static API.
 */
package daum.monitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;

/**
 * Embedded Tomcat with the filter declared as web.xml declares it, one application servlet
 * behind it, and plain sockets for the application and the monitor port.
 */
class MonitorFixture {

	/**
	 * The port init parameter is left out when port is null, so the filter falls back to its own
	 * default. allows is added as given.
	 */
	static Tomcat start(Class<?> filterClass, String port, String allows) throws Exception {
		Tomcat tomcat = new Tomcat();
		// createDirectories succeeds when the directory already exists, so repeated starts in one
		// build reuse target/tomcat.
		tomcat.setBaseDir(Files.createDirectories(Paths.get("target", "tomcat")).toString());
		// Port 0 lets the operating system choose the connector port; get reads it back with
		// getLocalPort, so servers started one after another never clash.
		tomcat.setPort(0);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		// Root context with no document base; the test class reaches it again with findChild("").
		Context context = tomcat.addContext("", null);

		FilterDef def = new FilterDef();
		def.setFilterName("monitor");
		def.setFilterClass(filterClass.getName());
		if (port != null)
			def.addInitParameter("port", port);
		def.addInitParameter("allows", allows);
		context.addFilterDef(def);
		FilterMap map = new FilterMap();
		map.setFilterName("monitor");
		// The filter maps to every path, so every request to the servlet passes through the
		// monitor first.
		map.addURLPattern("/*");
		context.addFilterMap(map);

		Tomcat.addServlet(context, "app", new AppServlet());
		context.addServletMappingDecoded("/*", "app");
		tomcat.start();
		return tomcat;
	}

	static int freePort() throws IOException {
		// Binds an ephemeral port and closes it at once, so the returned number is free but not
		// reserved for the filter.
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		s.close();
		return s.getLocalPort();
	}

	static String get(Tomcat tomcat, String path, String cookie) throws IOException {
		URL url = new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + path);
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		// HttpURLConnection throws from getInputStream on 4xx and 5xx codes, so the error stream
		// is read instead; it can be null when there is no body, which gives "".
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return in == null ? "" : read(in);
	}

	/** Connects to the monitor port from the given loopback address, waiting for it to bind. */
	static Socket connect(int port, String from) throws Exception {
		// Retries while the monitor thread has not bound yet: up to 51 attempts 100 ms apart,
		// about five seconds, then the last ConnectException is rethrown.
		for (int i = 0;; i++) {
			try {
				// The local side is bound to from with an ephemeral port, so the monitor sees from
				// as the client address; this is how tests act as refused clients.
				Socket s = new Socket(InetAddress.getByName("127.0.0.1"), port, InetAddress.getByName(from), 0);
				// A ten-second read timeout makes a silent monitor fail the test instead of
				// hanging it.
				s.setSoTimeout(10000);
				return s;
			} catch (ConnectException e) {
				if (i == 50)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	/** Sends the text and reads the answer until the monitor closes the connection. */
	static String monitor(int port, String from, String text) throws Exception {
		Socket s = connect(port, from);
		try {
			// The output is never shut down; the answer is read until the monitor itself closes
			// the connection.
			s.getOutputStream().write(text.getBytes("UTF-8"));
			return read(s.getInputStream());
		} finally {
			s.close();
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try {
			// Reads until end of stream; a read of 0 cannot occur with a non-empty buffer.
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
		} catch (SocketException e) {
			// the monitor closes without reading the rest of the request
		}
		in.close();
		return out.toString("UTF-8");
	}

	/** What the tests ask of an application: a status code, a failure, a status, a phase. */
	static class AppServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			// The checks run in order and can combine in one request; fail throws before any other
			// parameter is handled.
			if (req.getParameter("fail") != null)
				throw new ServletException("failed on purpose");
			if (req.getParameter("code") != null)
				resp.setStatus(Integer.parseInt(req.getParameter("code")));
			if (req.getParameter("sleep") != null) {
				try {
					// An interrupt is swallowed and just ends the delay early.
					Thread.sleep(Long.parseLong(req.getParameter("sleep")));
				} catch (InterruptedException e) {
				}
			}
			if (req.getParameter("status") != null) {
				// Sets the status and message of the current request, then reads the status back
				// and appends the HTML report, so one body shows both; the test expects it to
				// start with "K".
				TomcatMonitorFilter.setStatus(req.getParameter("status"), req.getParameter("msg"));
				String answer = TomcatMonitorFilter.getStatus() + TomcatMonitorFilter.getInstance().getHtmlReport();
				resp.getWriter().print(answer);
			}
			if (req.getParameter("phase") != null) {
				java.io.PrintWriter writer = resp.getWriter();
				// The status is taken after getWriter but before flushBuffer, then read again
				// after the flush; the test expects "W" and then "F".
				String taken = TomcatMonitorFilter.getStatus();
				resp.flushBuffer();
				writer.print(taken + TomcatMonitorFilter.getStatus());
			}
			if (req.getParameter("threads") != null) {
				// Prints the info for this thread only, then whether the servlet context attribute
				// "tomcat-status" holds a TomcatStatus; the test expects the text to end with
				// "true".
				resp.getWriter().print(TomcatMonitorFilter.getInstance().getHtmlThreadInfo(Thread.currentThread().getId())
						+ (getServletContext().getAttribute("tomcat-status") instanceof TomcatStatus));
			}
		}
	}
}
