/*
 * Servlet filter that times every HTTP request through a per-thread ThreadEntry and starts a
 * TomcatMonitorServer that serves the collected status on its own port. init stores the single
 * instance, builds the shared TomcatStatus, reads the port and allow list, and starts the server.
 * doFilter then finds or creates the calling thread's entry, brackets the chain with startRequest
 * and finishRequest, and wraps the response. The static status methods reach the same thread-local
 * entry through the stored instance, so they only work after init.
 */
package daum.monitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Filter for javax.servlet to collect information from app.
 */

public class TomcatMonitorFilter implements Filter {

	private static Logger logger = Logger.getLogger(TomcatMonitorFilter.class.getSimpleName());

	public static String VERSION = "1.0.6";
	public static boolean DEBUG = false;

	public static TomcatMonitorFilter instance;

	private static final int DEFAULT_PORT = 7943;

	public static TomcatMonitorFilter getInstance() {
		return instance;
	}

	static void log(String message) {
		logger.info(message);
	}

	void debug(String message) {
		if (DEBUG)
			logger.info(message);
	}

	/**
	 * Returns "Z" when the thread has no entry yet, or when init has not run and instance is null,
	 * since the resulting exception is caught.
	 */
	public static String getStatus() {
		try {
			ThreadEntry threadEntry = instance.localThreadEntry.get();
			if (threadEntry == null) {
				return "Z";
			}
			return threadEntry.getStatus();
		} catch (Throwable t) {
			return "Z";
		}
	}

	/**
	 * Does nothing outside a monitored request thread; all errors are swallowed.
	 */
	public static void setStatus(String status, String message) {
		try {
			ThreadEntry threadEntry = instance.localThreadEntry.get();
			if (threadEntry == null) {
				return;
			}

			threadEntry.setStatus(status);
			threadEntry.setMessage(message);

		} catch (Throwable t) {
		}
	}

	public static void setStatus(String status) {
		setStatus(status, null);
	}

	private FilterConfig config;

	private TomcatMonitorServer monitorServer = null;
	protected ThreadEntrySetter threadEntrySetter = new ThreadEntrySetterDaum();

	/**
	 * One entry per worker thread, created on its first request and reused for all later ones.
	 */
	private ThreadLocal<ThreadEntry> localThreadEntry = new ThreadLocal<ThreadEntry>();
	protected boolean accessLog;

	static {
		String implementationVersion = TomcatMonitorFilter.class.getPackage().getImplementationVersion();
		if (implementationVersion != null) {
			// An implementation version such as "12:345M" matches and is reduced to "345"; one
			// that does not match is appended unchanged.
			Pattern p = Pattern.compile("^(\\d+:)?(\\d+)[MS]?$");
			Matcher m = p.matcher(implementationVersion);
			if (m.matches()) {
				implementationVersion = m.group(2);
			}
			VERSION += "." + implementationVersion;
		}
	}

	public ThreadEntrySetter getThreadEntrySetter() {
		return threadEntrySetter;
	}

	public void setThreadEntrySetter(ThreadEntrySetter threadEntrySetter) {
		this.threadEntrySetter = threadEntrySetter;
	}

	/**
	 * Needs init to have run, otherwise monitorServer is null.
	 */
	public String getHtmlReport() {
		return monitorServer.getTomcatStatus().getHtmlReport(false);
	}

	public String getHtmlThreadInfo(long id) {
		return monitorServer.getTomcatStatus().getHtmlThreadInfo(id);
	}

	public void destroy() {
		if (monitorServer != null) {
			monitorServer.shutdown();
		}
	}

	public void init(FilterConfig filterConfig) throws ServletException {

		instance = this;
		config = filterConfig;

		ServletContext sc = config.getServletContext();

		TomcatStatus status = new TomcatStatus();

		sc.setAttribute("tomcat-status", status);

		// A value or property that is missing, empty or not a number leaves the default port 7943.
		int port = DEFAULT_PORT;
		String configPort = config.getInitParameter("port");

		/*
		 * "ENV:<name>" reads the port from the named system property
		 */
		if (configPort != null && configPort.startsWith("ENV:")) {
			String envName = configPort.substring(4);
			String envPort = System.getProperty(envName);
			if (envPort != null && !envPort.equals("")) {
				try {
					port = Integer.parseInt(envPort);
				} catch (NumberFormatException e) {
					// ignore it.
				}
			}

		} else if (configPort != null && !configPort.equals("")) {
			try {
				port = Integer.parseInt(configPort);
			} catch (NumberFormatException e) {
				// ignore it.
			}
		}

		ArrayList<String> allows = new ArrayList<String>();
		String configAllows = config.getInitParameter("allows");
		if (configAllows != null && !configAllows.equals("")) {
			String[] strAllows = configAllows.split(",");
			for (int i = 0; i < strAllows.length; i++) {
				String value = strAllows[i].trim();
				// A trailing asterisk is dropped, so "ab*" is stored as "ab".
				if (value.endsWith("*")) {
					value = value.substring(0, value.length() - 1);
				}
				allows.add(value);
			}
		}

		monitorServer = new TomcatMonitorServer(status, port);
		monitorServer.setAllows(allows);
		monitorServer.start();

	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
			ServletException {

		if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {

			boolean success = false;
			ThreadEntry threadEntry = null;
			HttpServletRequest httpRequest = (HttpServletRequest) request;
			TomcatServletResponse httpResponse = null;

			// Any failure while setting up monitoring is swallowed so the request still runs;
			// httpResponse then stays null and finishRequest is skipped.
			try {
				if (DEBUG) {
					log("TomcatMonitorFilter: " + httpRequest.getRequestURI());
				}

				threadEntry = localThreadEntry.get();
				if (threadEntry == null) {
					threadEntry = monitorServer.getTomcatStatus().createThreadEntry(Thread.currentThread());
					localThreadEntry.set(threadEntry);
				}

				httpResponse = new TomcatServletResponse(threadEntry, (HttpServletResponse) response);

				threadEntry.startRequest(httpRequest);
				threadEntrySetter.set(threadEntry, httpRequest);

			} catch (Throwable t) {
			}

			try {
				// success becomes true only if the chain returns normally; an exception still
				// reaches finishRequest as a failed request before propagating.
				chain.doFilter(request, httpResponse != null ? httpResponse : response);

				success = true;

			} finally {
				try {
					if (httpResponse != null) {
						threadEntry.finishRequest(httpRequest, httpResponse, success);
						if (accessLog) {
							log(threadEntry.toString());
						}
					}

				} catch (Throwable t) {
				}
			}

		} else {
			// Non-HTTP requests pass through unmonitored.
			chain.doFilter(request, response);
		}
	}

	/**
	 * Returns the value of the first cookie with the given name, or null when there is none or the
	 * request has no cookies.
	 */
	protected String getCookie(HttpServletRequest req, String name) {
		Cookie[] cookies = req.getCookies();
		if (cookies != null)
			for (Cookie cookie : cookies) {
				if (name.equals(cookie.getName())) {
					return cookie.getValue();
				}
			}
		return null;
	}

}
