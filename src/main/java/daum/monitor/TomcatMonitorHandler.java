package daum.monitor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Serves one monitor connection. Each line is split on single spaces, and the first token selects
 * either a streaming line protocol or an HTTP GET page.
 */
public class TomcatMonitorHandler implements Runnable {
	
	private final BufferedReader reader;
	private final InputStream input;
	private final PrintWriter output;

	private final Socket socket;
	
	
	private static final String REQUEST_MONITOR = "$System:Monitor";
	private static final String REQUEST_THREAD_MONITOR = "$System:ThreadMonitor";
	
	
	private static final String REQUEST_GET = "GET";
	private static final String TOMCAT_STATUS = "/tomcat-status";
	private static final String TOMCAT_DEBUG = "/tomcat-debug";
	private static final String TOMCAT_STRACE = "/tomcat-straces";
	
	private static final String HTTP_BAD_REQUEST = "HTTP/1.0 400 Bad Request\r\n";
	private static final String HTTP_FORBIDDEN = "HTTP/1.0 403 Forbidden\r\n";
	private static final String HTTP_OK = "HTTP/1.0 200 OK\r\n";
	
	private static final String BAD_REQUEST = "400 Bad Request\n";
	private static final String FORBIDDEN = "403 Forbidden\n";
	private static final String OK = "200 OK\n";
	
	private TomcatMonitorServer tomcatMonitorServer = null;

	public TomcatMonitorHandler(TomcatMonitorServer tomcatMonitorServer, Socket clientSocket) throws IOException {
		this.tomcatMonitorServer = tomcatMonitorServer;
		this.socket = clientSocket;
		this.output = new PrintWriter(clientSocket.getOutputStream());
		this.input = clientSocket.getInputStream();
		this.reader =  new BufferedReader(new InputStreamReader(input));
		
	}
	
	public void run() {
		try{
			/** Read and split tokens from request*/
			String line = null;
			while ((line = reader.readLine()) != null) {
				
				String[] tokens = line.split(" ");
				
				/** If not support this request return bad request. */
				if (tokens.length > 1) {

					/** Pizza mon format or thread monitor format. */
					if (tokens[0] != null && 
							( tokens[0].equalsIgnoreCase(REQUEST_MONITOR) || tokens[0].equalsIgnoreCase(REQUEST_THREAD_MONITOR))) {
						
						/** If not allow this request return forbidden request. */
						if (tomcatMonitorServer.isAllow(this.socket.getRemoteSocketAddress().toString())) {
							
							// The interval is "5" for seconds or "500ms" for milliseconds, so "5"
							// becomes 5000 ms. An unparsable value keeps 1000 ms. "ms" with no
							// digits before it takes the seconds branch and also keeps 1000.
							if (tokens[1] != null) {
								int elapse = 1000;
								try {
									/** 1s or 1000ms */
									int msIdx = tokens[1].indexOf("ms");
									if (msIdx > 0) {
										elapse = Integer.parseInt(tokens[1].substring(0, msIdx));
									} else {
										elapse = Integer.parseInt(tokens[1]);
										elapse *= 1000;
									}
								} catch (NumberFormatException ne) {
									//Just ignore it.
								}
								// OK is sent once before streaming starts. The stream runs until
								// the server stops or a write to the client fails, and the break
								// then ends the connection.
								this.output.write(OK);

								/** Return Thread dump information. */
								if (tokens[0].equalsIgnoreCase(REQUEST_THREAD_MONITOR)) {
									while (tomcatMonitorServer.isRunning() && !this.output.checkError()) {
										this.output.write( tomcatMonitorServer.getTomcatStatus().getPizzaMonThreadReport() );
										this.output.flush();
										try {
											Thread.sleep(elapse);
										} catch (InterruptedException ie) {
											ie.printStackTrace();
										}
									}
									
								/** Return tomcat information. */
								} else {
									pizzaMonReport(elapse);										
								}
								break;
								
							/** If not support this request return bad request. */
							} else {
								this.output.write(BAD_REQUEST);
								this.output.flush();
								break;
							}

							
						} else {
							this.output.write(FORBIDDEN);
							this.output.flush();
							break;
						}
						

					/** HTTP format. */
					} else if (tokens[0] != null && tokens[0].equalsIgnoreCase(REQUEST_GET)) {
						
						/** If not allow this request return forbidden request. */
						if ( tomcatMonitorServer.isAllow(this.socket.getRemoteSocketAddress().toString()) ) {
							// tokens[1] always exists here, because more than one token was
							// required.
							String uri = tokens[1];
							String qs = "";

							int i = uri.indexOf('?');
							if (i >= 0) {
								// The query is URL-decoded as UTF-8. "auto" selects the text
								// report and "dump" selects the HTML report with dump enabled.
								qs = URLDecoder.decode(uri.substring(i + 1), "UTF-8");
								uri = uri.substring(0, i);
							}
							
							/** status page */
							if( TOMCAT_STATUS.equals(uri) ) {
								this.output.write(HTTP_OK);
								if("auto".equals(qs)) {
									this.output.write(tomcatMonitorServer.getTomcatStatus().getTextReport());
									
								} else {
									this.output.write("Content-type: text/html\r\n\r\n");
									this.output.write(tomcatMonitorServer.getTomcatStatus().getHtmlReport( "dump".equals(qs) ));
								}
								this.output.flush();
								break;
								
							/** stack trace page */	
							} else if( TOMCAT_STRACE.equals(uri)) {
								long tid;
								try {
									// A missing or non-numeric thread id becomes 0.
									tid = Long.parseLong(qs);
								} catch ( NumberFormatException e ) {
									tid = 0L;
								}
								
								this.output.write(HTTP_OK);
								this.output.write("Content-type: text/html\r\n\r\n");
								this.output.write(tomcatMonitorServer.getTomcatStatus().getHtmlThreadInfo(tid));
								this.output.flush();
								break;
							
							} else if(TOMCAT_DEBUG.equals(uri)) {
								// Flips the process-wide debug flag on each request.
								TomcatMonitorFilter.DEBUG = !TomcatMonitorFilter.DEBUG;
								this.output.write(HTTP_OK);
								this.output.write("DEBUG: " + TomcatMonitorFilter.DEBUG);
								this.output.flush();
								break;
							
							/** If not support this request return bad request. */
							} else {
								this.output.write(HTTP_BAD_REQUEST);
								this.output.flush();
								break;
							}
							
						/** If not allow this request return forbidden request. */
						} else {
							this.output.write(HTTP_FORBIDDEN);
							this.output.flush();
							break;
						}
						
					/** If not support this request return bad request. */
					} else {
						this.output.write(BAD_REQUEST);
						this.output.flush();
						break;
					}
					
				} else {
					this.output.write(BAD_REQUEST);
					this.output.flush();
					break;
				}
			}
			
		} catch (IOException e) {
			System.out.println("Requset Error");
		
		} finally {
			// Closes the socket on every outcome, including errors and streams ended by server
			// shutdown.
			try {
				this.socket.close();
			} catch (IOException ee) {
				ee.printStackTrace();
			}				
		}
	}
	

	/**
	 * Writes one pizza mon format status line every elapse ms while the server
	 * runs: workers, requests, average time, old gen usage, young and full GC,
	 * open files and load average. A header is repeated every 20 lines. A failed
	 * write to the client ends the report.
	 * 
	 * @param elapse
	 */
	private void pizzaMonReport(int elapse) {
		int count = 0;
		TomcatStatus status = tomcatMonitorServer.getTomcatStatus();
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
		// base holds the totals already reported, so each line shows only what changed since the
		// previous line.
		TomcatStatusSnapshot base = status.getSnapshot(false);
		// Deadlines grow from the previous deadline, not the current time, to keep a fixed rate.
		// With elapse 1000 and a report that takes 200 ms, the sleep is 800 ms.
		long nextTick = System.currentTimeMillis() + elapse;

		while (tomcatMonitorServer.isRunning() && !this.output.checkError()) {
			if (count % 20 == 0) {
				this.output.print("         " + 
						"|    WORKER |  REQUEST | TIME | OLD GEN |  YOUNG GC |   FULL GC |  FD | LOAD |\n");
				this.output.print("         " + 
						"|  BSY/ TOT |  ACC/ERR |   ms |  MiB/ % |  CNT/TIME |  CNT/TIME |     |      |\n");
				this.output.flush();
				count = 0;
			}

			String nowstr = format.format(new Date());
			TomcatStatusSnapshot now = status.getSnapshot(false);
			TomcatStatusSnapshot diff = now.sub(base);

			SystemStatus system = new SystemStatus();

			// Average time is interval processing time over interval accesses, or 0 when there
			// were none. Old gen bytes divided by 1048576 give MiB, and the ratio times 100 gives
			// percent.
			this.output.printf(
					"%s | %4d/%4d | %4d/%3d | %4d | %4d/%2.0f | %4d/%4d | %4d/%4d | %3d | %4.1f | %s\n", nowstr,
					now.getBusyWorkers(), now.getTotalWorkers(), diff.getTotalAccesses(), diff.getTotalErrors(),
					diff.getTotalAccesses() > 0 ? diff.getTotalProcessingTime() / diff.getTotalAccesses() : 0,
					system.getOldUsage() / (1024 * 1024), 100 * system.getOldUsageRatio(), system.getYgc(),
					system.getYgct(), system.getFgc(), system.getFgct(), MiscUtils.getOpenFiles(),
					MiscUtils.getSystemLoadAverage(), system.getMisc());
			this.output.flush();

			// Moves base up to now, since base plus (now minus base) equals now.
			base = base.add(diff);
			count++;

			// sleep until next period
			long tick = System.currentTimeMillis();
			// Sleeps until nextTick and retries after an interrupt, at most 5 times. A report that
			// ran past nextTick skips sleeping.
			for (int i = 0; tick < nextTick && i < 5; tick = System.currentTimeMillis(), i++) {
				try {
					Thread.sleep(nextTick - tick);

				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}

			// update next period
			nextTick += elapse;
		}
	}
}
