/*
 * Keeps live request statistics for the container: one ThreadEntry per worker thread, plus
 * request, error and processing-time totals fed by addRequest. createThreadEntry registers a
 * thread. getSnapshot counts busy and idle entries and builds a scoreboard with one status
 * character per entry, and the text, HTML and short thread reports render that data. flush, called
 * periodically by the monitor server, drops entries whose threads no longer exist in the JVM.
 * maxWorkers keeps the scoreboard at a stable width after threads go away.
 */
package daum.monitor;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

public class TomcatStatus {
  /**
   * High-water mark of the entry count, raised by getSnapshot and flush and never lowered. It
   * starts at 1, so an empty map still yields a one-slot scoreboard.
   */
  private int maxWorkers = 1;
  private String serverName;
  /**
   * Source of JVM start time and uptime for the HTML report.
   */
  private RuntimeMXBean runtimeMXBean;
  /**
   * Keyed by thread id. Insertion order gives each thread a fixed scoreboard position until flush
   * removes it. Loops go over a copy, which the synchronized map takes under its lock.
   */
  private Map<Long, ThreadEntry> threadEntryMap = Collections.synchronizedMap(new LinkedHashMap<Long, ThreadEntry>());

  /**
   * Running totals, updated together under this object's lock in addRequest.
   */
  private long totalRequests;
  private long totalProcessTime;
  private long totalErrors;

  public TomcatStatus() {
    this.runtimeMXBean = ManagementFactory.getRuntimeMXBean();

    try {
      // Resolved once at construction; falls back to localhost when the local host name cannot be
      // resolved.
      serverName = InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      serverName = "localhost";
    }
  }

  /**
   * Builds an HTML page with the stack of every JVM thread, or only of the thread whose id equals
   * the argument when it is positive. An id of 0 or below dumps all threads, and an unknown
   * positive id yields a page with just the heading.
   */
  public String getHtmlThreadInfo(long id){
  	StringBuilder builder = new StringBuilder();
  	builder.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 3.2 Final//EN\">\n");
    builder.append("<html>\n");
    builder.append("<head>\n");
    builder.append("<title>Tomcat Stacktrace</title>\n");
    builder.append("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\" />\n");
    builder.append("</head>\n");
    builder.append("<body>\n");
    builder.append("<h2>Full thread dump java VM</h2>\n");
	for (Map.Entry<Thread, StackTraceElement[]> th : Thread.getAllStackTraces().entrySet())
	{
		Thread thread = th.getKey();
		if ( (id > 0) && (id != thread.getId()) ) continue;
		builder.append("<a name=\"td" + thread.getId() + "\"><b>\"" + thread.getName() + "\"</b>(tid:"+thread.getId()+")</a><br>");
		builder.append("java.lang.Thread.State:" + thread.getState() +  "</br>");
		StackTraceElement[] ste =  th.getValue();
		for (StackTraceElement trace_element : ste)
		{
			builder.append(trace_element.getClassName()+"."+trace_element.getMethodName()+"("+trace_element.getFileName()+":"+trace_element.getLineNumber()+") <br>");
			
		}
		builder.append("<br><br>\n");
	}
    builder.append("</body>\n");
    builder.append("</html>\n");

  	return builder.toString();
  }
  
  /**
   * Plain-text status as key: value lines, led by a content-type header and a blank line. The
   * scoreboard is sent raw, so padding slots appear as Z rather than dots.
   */
  public String getTextReport() {
    TomcatStatusSnapshot status = getSnapshot(true);

    StringBuilder builder = new StringBuilder();

    builder.append("Content-type: text/plain\r\n\r\n");
    builder.append("Server: TomcatMonitor\n");
    builder.append("Version: "+TomcatMonitorFilter.VERSION+"\n");
    builder.append("BusyWorkers: "+status.getBusyWorkers()+"\n");
    builder.append("IdleWorkers: "+status.getIdleWorkers()+"\n");
    builder.append("TotalWorkers: "+status.getTotalWorkers()+"\n");
    builder.append("MaxWorkers: "+maxWorkers+"\n");
    builder.append("Total Accesses: "+status.getTotalAccesses()+"\n");
    builder.append("Scoreboard: "+status.getScoreboard()+"\n");
    return builder.toString();
  }

  /**
   * Splits milliseconds into days and zero-padded hours, minutes and seconds: 90061000 ms gives 1
   * day, 1 h, 1 min and 1 s and prints "1 01:01:01". Each field keeps only the remainder within
   * its unit, and leftover milliseconds are dropped.
   */
  public String getUptimeString(long uptime) {
    long[] result = new long[4];
    result[0] = uptime / (1000 * 60 * 60 * 24);
    result[1] = uptime / (1000 * 60 * 60) % 24;
    result[2] = uptime / (1000 * 60) % 60;
    result[3] = uptime / (1000) % 60;
    return (String.format("%d %02d:%02d:%02d", result[0], result[1], result[2], result[3]));
  }

  /**
   * Turns padding Z into the dot shown in the scoreboard key and cuts the string into
   * 100-character lines joined by newlines; 250 characters become lines of 100, 100 and 50. An
   * empty scoreboard gives one empty line.
   */
  public String getWrappedScoreboard(String scoreboard) {
    scoreboard = scoreboard.replace('Z', '.');
    ArrayList<String> lines = new ArrayList<String>();
    while (scoreboard.length() > 100) {
      lines.add(scoreboard.substring(0, 100));
      scoreboard = scoreboard.substring(100);
    }
    lines.add(scoreboard);
    StringBuilder sb = new StringBuilder();
    for (String line : lines) {
      if (sb.length() > 0) sb.append("\n");
      sb.append(line);
    }
    return sb.toString();
  }

  /**
   * Builds the full HTML status page from one snapshot: JVM and memory figures, the wrapped
   * scoreboard, memory pool and collector statistics, and one row per thread entry. With dump set,
   * the full thread dump is appended and each thread name links to its anchor on this page;
   * otherwise names link to the separate stack trace page for that id.
   */
  public String getHtmlReport(boolean dump) {
    TomcatStatusSnapshot status = getSnapshot(true);
    long startTime = runtimeMXBean.getStartTime();
    long uptime = runtimeMXBean.getUptime();

    StringBuilder builder = new StringBuilder();
    builder.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 3.2 Final//EN\">\n");
    builder.append("<html>\n");
    builder.append("<head>\n");
    builder.append("<title>Tomcat Stacktrace</title>\n");
    builder.append("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\" />\n");
    builder.append("</head>\n");
    builder.append("<body>\n");
    builder.append("<h1>Tomcat Status for " + serverName + "</h1>\n");
    builder.append("<dl>\n");
    builder.append("<dt>Server Version: TomcatMonitor/" + TomcatMonitorFilter.VERSION + "</dt>\n");
    builder.append("<dt><a href='tomcat-straces' target='_blank'><b>[Full Thread Dump]</b></a></dt>\n");
    builder.append("</dl><hr />\n");
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    builder.append("<dl>\n");
    builder.append("<dt>Start Time: "+format.format(new Date(startTime))+"</dt>\n");
    builder.append("<dt>Server Uptime: " + getUptimeString(uptime) + "</dt>\n");
    builder.append("<dt>Total accesses: " + status.getTotalAccesses() + "</dt>\n");
    long totalMemory = Runtime.getRuntime().totalMemory() / 1024;
    // Both terms are in KiB, because the division binds before the subtraction.
    long usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1024;
    builder.append("<dt>Memory Usage: " + usedMemory + "/" + totalMemory + " KiB</dt>\n");
    // Multiplying by 10000 before the long division keeps one decimal place: 12345 accesses over
    // 100000 ms gives 123450000 / 100000 = 1234, then 123.4 requests per second. Zero uptime
    // prints 0.
    float throughput = uptime > 0 ? 10 * 1000 * status.getTotalAccesses() / uptime / 10.0f : 0;
    builder.append("<dt>" + throughput + " requests/sec</dt>\n");
    builder.append("<dt>" + status.getBusyWorkers() + " requests currently being processed, " + status.getIdleWorkers() + " idle workers</dt>\n");
    ClassLoadingMXBean cl =  ManagementFactory.getClassLoadingMXBean();
    builder.append("<dt>Loaded Class Count: " + cl.getLoadedClassCount() + ", Unloaded Class Count: " + cl.getUnloadedClassCount() + ", Total Loaded Class Count: " + cl.getTotalLoadedClassCount()+ "</dt>\n");
    builder.append("</dl>\n");
    builder.append("<pre>" + getWrappedScoreboard(status.getScoreboard()) + "</pre>\n");
    builder.append("<p>Scoreboard Key:<br />\n");
    builder.append("\"<b><code>_</code></b>\" Waiting for Connection,\n");
    builder.append("\"<b><code>S</code></b>\" Starting up,\n");
    builder.append("\"<b><code>R</code></b>\" Reading or Processing Request,\n");
    builder.append("\"<b><code>W</code></b>\" Sending Reply\n");
    builder.append("\"<b><code>.</code></b>\" Open slot with no current process\n");
    builder.append("<p />\n");
    
    builder.append("<h3>Memory Pool Status</h3>\n");
    builder.append("<dl>");
    for (MemoryPoolMXBean mp : ManagementFactory.getMemoryPoolMXBeans()) {
      builder.append(String.format("<dt>%s - Used: %d/%d KiB (%.2f%%)</dt>\n", 
                        mp.getName(), mp.getUsage().getUsed() / 1024, mp.getUsage().getMax() / 1024, (100.0f * mp.getUsage().getUsed() / mp.getUsage().getMax()) ));
    }
    builder.append("</dl>");

    builder.append("<h3>Garbage Collector Status</h3>\n");
    builder.append("<dl>");
    for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
      // The average divides only when the collector has run, so a zero count shows 0.000 s instead
      // of dividing by zero.
      builder.append(String.format("<dt>%s - Count: %d, Time: %.3f s, Average Time: %.3f s</dt>\n", 
                        gc.getName(), gc.getCollectionCount(), (gc.getCollectionTime() / 1000.0f), 
                        (gc.getCollectionCount() > 0 ? gc.getCollectionTime() / 1000.0f / gc.getCollectionCount() : 0.0f) ));
    }
    builder.append("</dl>");

    builder.append("<h3>Request Status</h3>\n");
    builder.append("<table border='1'>\n");
    builder.append("<tr><td><b>Thread Name</b></td>");
    builder.append("<td align='center'><b>Created</b></td>");
    builder.append("<td align='center'><b>Status</b></td>");
    builder.append("<td align='center'><b>SC</b></td>");
    builder.append("<td align='center'><b>Last Requset</b></td>");
    builder.append("<td align='center'><b>Time(ms)</b></td>");
    builder.append("<td align='center'><b>Host</b></td>");
    builder.append("<td align='center'><b>Client</b></td>");
    builder.append("<td align='center'><b>User ID</b></td>");
    builder.append("<td><b>Request</b></td>");
    builder.append("</td><td><b>Message</b></td></tr>\n");
    // Rows follow map insertion order, the same order as the scoreboard characters.
    for (ThreadEntry entry : new ArrayList<ThreadEntry>(threadEntryMap.values())) {
      builder.append("<tr>");
      builder.append("<td nowrap='nowrap'>");
      if (dump) {
        builder.append("<a href='#td"+entry.getId()+"'>");
      } else {
    	builder.append("<a href='tomcat-straces?"+entry.getId()+"' target='_blank'>");
  	  }
      builder.append(entry.getThreadName());
      builder.append("</a>");
      builder.append("</td>");
      builder.append("<td nowrap='nowrap'>");
      builder.append(format.format(entry.getCreatedTime()));
      builder.append("</td>");
      builder.append("<td align='center'>");
      builder.append(entry.getStatus());
      builder.append("</td>");
      builder.append("<td align='center'>");
      builder.append(entry.getStatusCode());
      builder.append("</td>");
      builder.append("<td nowrap='nowrap'>");
      builder.append(format.format(entry.getLastRequestTime()));
      builder.append("</td>");
      builder.append("<td align='center'>");
      builder.append(entry.getLastProcessTime());
      builder.append("</td>");
      builder.append("<td>");
      // Each field that comes from a request goes through escapeHtml before it is written.
      builder.append(escapeHtml(entry.getHost()));
      builder.append("</td>");
      builder.append("<td>");
      builder.append(escapeHtml(entry.getClient()));
      builder.append("</td>");
      builder.append("<td>");
      builder.append(escapeHtml(entry.getUserId()));
      builder.append("</td>");
      builder.append("<td nowrap='nowrap'>");
      builder.append(escapeHtml(entry.getRequestMethod()));
      builder.append(" ");
      builder.append(escapeHtml(entry.getRequestName()));
      String queryString = entry.getQueryString();
      // The question mark is written only when the entry has a query string.
      if (queryString != null) {
        builder.append("?"); 
        builder.append(escapeHtml(queryString)); 
      }
      builder.append("</td>");
      builder.append("<td nowrap='nowrap'>");
      builder.append(escapeHtml(entry.getMessage()));
      builder.append("</td>");
      builder.append("</tr>\n");
    }
    builder.append("</table>\n");
    
    if (dump)
    {
    	builder.append("<br><hr />\n");
    	builder.append("<h3>Full thread dump java VM</h2>\n");
	    for (Map.Entry<Thread, StackTraceElement[]> th : Thread.getAllStackTraces().entrySet())
	    {
	    	Thread thread = th.getKey();
	    	builder.append("<a name=\"td" + thread.getId() + "\"><b>\"" + thread.getName() + "\"</b>(tid:"+thread.getId()+")</a><br>\n");
	    	builder.append("java.lang.Thread.State:" + thread.getState() +  "<br>\n");
	    	StackTraceElement[] ste =  th.getValue();
	    	for (StackTraceElement trace_element : ste)
	    	{
	    		builder.append(trace_element.getClassName()+"."+trace_element.getMethodName()+"("+trace_element.getFileName()+":"+trace_element.getLineNumber()+") <br>\n");
	    		
	    	}
	    	builder.append("<br>\n");
	    }
    }
    
    builder.append("</body>\n");
    builder.append("</html>\n");

    return builder.toString();
  }

  // Escapes request-derived text before it is written into the HTML report; null prints as "null".
  private static String escapeHtml(Object value) {
    // String.valueOf takes any object, so fields that are not strings can be passed directly.
    String text = String.valueOf(value);
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Returns one status character per thread entry, in map order, then a newline; unlike the
   * scoreboard, it has no padding up to maxWorkers.
   */
  public String getPizzaMonThreadReport() {
    StringBuilder builder = new StringBuilder();

    for (ThreadEntry e : new ArrayList<ThreadEntry>(threadEntryMap.values())) {
      builder.append(e.getStatus());
    }
    builder.append("\n");

    return builder.toString();
  }

  /**
   * Registers the thread under its id. A later call for the same id replaces the entry, but
   * LinkedHashMap keeps the key's original position in the scoreboard.
   */
  public ThreadEntry createThreadEntry(Thread thread) {
    ThreadEntry threadEntry = new ThreadEntry(thread.getId(), thread.getName(), this);
    threadEntryMap.put(thread.getId(), threadEntry);
    return threadEntry;
  }

  /**
   * Counts every entry as a worker, and every entry whose status is not _ as busy. With scoreboard
   * set, it appends each status and pads with Z up to maxWorkers: with maxWorkers 5 and statuses
   * _, R, W the string is _RWZZ. When the count exceeds maxWorkers, the mark is raised and no
   * padding is needed.
   */
  public TomcatStatusSnapshot getSnapshot(boolean scoreboard) {
    int busyWorkers = 0;
    int totalWorkers = 0;
    StringBuilder sb = scoreboard ? new StringBuilder() : null;
    for (ThreadEntry e : new ArrayList<ThreadEntry>(threadEntryMap.values())) {
      if (!"_".equals(e.getStatus())) {
        busyWorkers += 1;
      }
      totalWorkers += 1;
      if (sb != null) {
        sb.append(e.getStatus());
      }
    }
    if (totalWorkers > maxWorkers) maxWorkers = totalWorkers;
    else if (sb != null) {
      for (int i = maxWorkers - sb.length(); i > 0; i--) {
        sb.append("Z");
      }
    }

    TomcatStatusSnapshot result = new TomcatStatusSnapshot();
    result.setBusyWorkers(busyWorkers);
    result.setTotalWorkers(totalWorkers);
    // Totals are copied as they stand and never reset, so sub on two snapshots gives the change
    // between them.
    result.setTotalAccesses(totalRequests);
    result.setTotalErrors(totalErrors);
    result.setTotalProcessingTime(totalProcessTime);
    if (sb != null) {
      result.setScoreboard(sb.toString());
    }

    return result;
  }

  /**
   * Collects the ids of all tracked entries, removes every id the JVM still reports as live, and
   * deletes the entries left over. maxWorkers is raised first, so the peak that includes dead
   * threads is kept before they are pruned.
   */
  public void flush() {
    HashSet<Long> tids = new HashSet<Long>();
    int totalWorkers = 0;
    for (ThreadEntry e : new ArrayList<ThreadEntry>(threadEntryMap.values())) {
      totalWorkers += 1;
      tids.add(e.getId());
    }
    if (totalWorkers > maxWorkers) maxWorkers = totalWorkers;

    ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
    for (long tid : threadBean.getAllThreadIds()) {
      tids.remove(tid);
    }

    for(long tid : tids) {
      threadEntryMap.remove(tid);
    }
  }

  /**
   * Updates all three totals in one block under this object's lock, so concurrent callers do not
   * lose increments.
   */
  public void addRequest(int requestCount, int errorCount, long processTime) {
    synchronized(this) {
      totalRequests += requestCount;
      totalErrors += errorCount;
      totalProcessTime += processTime;
    }
  }

}
