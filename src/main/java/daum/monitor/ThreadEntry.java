/*
 * Tracks what one worker thread is doing and has done. startRequest records the request details
 * and the thread's CPU time; finishRequest measures wall and CPU time, updates this entry's totals
 * and reports the request to the shared TomcatStatus. Status is "S" until the first request, "R"
 * while one runs and "_" after it ends. Both calls must run on the same thread, since CPU time is
 * read for the current thread.
 */
package daum.monitor;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

import javax.servlet.http.HttpServletRequest;

public class ThreadEntry {

	private long id;
	private String threadName;

	private String requestName;
	private String host;
	private long requestCount;
	private long errorCount;
	private long processTime;
	private long lastProcessTime; // ms
	private String status = "S";
	private String message;

	private String client;

	/**
	 * Creation time and start of the latest request, both in epoch ms.
	 */
	private long createdTime;
	private long lastRequestTime;

	private String queryString;
	private String userId;
	private String requestMethod;

	private int statusCode;

	private long startCpuTime;
	private long lastCpuUsage; // percent of wall time

	private TomcatStatus tomcatStatus;

	public ThreadEntry(long id, String threadName, TomcatStatus tomcatStatus) {
		this.id = id;
		this.threadName = threadName;
		this.tomcatStatus = tomcatStatus;
		this.createdTime = System.currentTimeMillis();
	}

	public long getId() {
		return id;
	}

	public String getRequestMethod() {
		return requestMethod;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getQueryString() {
		return queryString;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public long getRequestCount() {
		return requestCount;
	}

	public long getErrorCount() {
		return errorCount;
	}

	public long getProcessTime() {
		return processTime;
	}

	public long getLastProcessTime() {
		return lastProcessTime;
	}

	public long getLastCpuUsage() {
		return lastCpuUsage;
	}

	public void startRequest(HttpServletRequest request) {
		ThreadMXBean tmb = ManagementFactory.getThreadMXBean();
		startCpuTime = tmb.getCurrentThreadCpuTime();

		lastRequestTime = System.currentTimeMillis();
		requestName = request.getRequestURI();
		queryString = request.getQueryString();
		requestMethod = request.getMethod();
		client = request.getRemoteAddr();
		host = request.getServerName();
		status = "R";
		// Clears values left by the previous request on this reused entry, so status code, message
		// and user id start empty.
		statusCode = 0;
		message = null;
		userId = null;
	}

	public String getRequestName() {
		return requestName;
	}

	public void finishRequest(HttpServletRequest request, TomcatServletResponse response, boolean success) {
		ThreadMXBean tmb = ManagementFactory.getThreadMXBean();

		lastProcessTime = System.currentTimeMillis() - lastRequestTime;
		// Nanoseconds of CPU divided by elapsed ms and then by 10000 give a whole percent:
		// 25,000,000 ns over 50 ms gives 500000, then 50. Zero elapsed ms yields 0 to avoid
		// dividing by zero.
		lastCpuUsage = lastProcessTime > 0 ? (tmb.getCurrentThreadCpuTime() - startCpuTime) / lastProcessTime / 10000 : 0;
		status = "_";
		statusCode = response.getStatus();

		// A request counts as an error if the chain did not complete or the response status is 400
		// or higher.
		int error = (!success) ? 1 : (statusCode >= 400 ? 1 : 0);
		requestCount++;
		errorCount += error;
		processTime += lastProcessTime;
		// Passes one request, its 0 or 1 error flag and the elapsed ms to the shared totals.
		tomcatStatus.addRequest(1, error, lastProcessTime);
	}

	public Object getHost() {
		return host;
	}

	public Object getClient() {
		return client;
	}

	public String getThreadName() {
		return threadName;
	}

	public long getLastRequestTime() {
		return lastRequestTime;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	/**
	 * Builds the one-line access log text; null fields print as "null".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("client=");
		sb.append(client);
		sb.append(" userId=");
		sb.append(userId);
		sb.append(" status=");
		sb.append(statusCode);
		sb.append(" time=");
		sb.append(lastProcessTime);
		sb.append(" method=");
		sb.append(requestMethod);
		sb.append(" request=");
		sb.append(requestName);
		sb.append(" ");
		return sb.toString();
	}
}
