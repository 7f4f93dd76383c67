/*
 * Runs a background thread that listens on a TCP port for monitoring clients and keeps the shared
 * TomcatStatus pruned. run binds the socket and then loops. On each pass it may call
 * TomcatStatus.flush, and it hands each accepted connection, together with this server, to a
 * TomcatMonitorHandler on its own thread. Handlers can reach isAllow and getTomcatStatus through
 * the server reference. shutdown can be called from another thread: it sets the stop flag and
 * closes the socket so the loop ends.
 */
package daum.monitor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;

public class TomcatMonitorServer extends Thread {
  private int port;
  /**
   * Volatile so that a shutdown from another thread is seen by the accept loop.
   */
  private volatile boolean stopped;
  private boolean extended;
  private TomcatStatus tomcatStatus;

  private ArrayList<String> allows;
  /**
   * Set by run once the socket is bound and cleared by shutdown; both touch it under this object's
   * lock.
   */
  private ServerSocket serverSocket;
  private long flushedAt;
  private long startedAt;

  public TomcatMonitorServer(TomcatStatus tomcatStatus, int port) {
    this.tomcatStatus = tomcatStatus;
    this.port = port;
    setName("Tomcat Monitor Server Thread");
  }

  /**
   * Returns true when any allow-list entry matches the address by containsAddress's rule; with no
   * list set, every address is refused.
   */
  public boolean isAllow(String address) {
    boolean ret = false;
    if (allows==null) return ret;
    Iterator<String> it = allows.iterator();
    while (it.hasNext()) {
      String ip = it.next();
      if (containsAddress(address, ip)) {
        ret = true;
        break;
      }
    }
    return ret;
  }

  private static boolean containsAddress(String address, String ip) {
    // Handles an empty entry before charAt(0), which would throw on it.
    if (ip.length() == 0) return address.indexOf(ip) > -1;
    boolean checkBefore = isAddressChar(ip.charAt(0));
    boolean checkAfter = isAddressChar(ip.charAt(ip.length() - 1));
    int from = 0;
    int idx;
    while ((idx = address.indexOf(ip, from)) > -1) {
      int end = idx + ip.length();
      boolean beforeOk = !checkBefore || idx == 0 || !isAddressChar(address.charAt(idx - 1));
      boolean afterOk = !checkAfter || end >= address.length() || !isAddressChar(address.charAt(end));
      if (beforeOk && afterOk) return true;
      from = idx + 1;
    }
    return false;
  }

  private static boolean isAddressChar(char c) {
    // Hex digits count, so the letters a-f extend a token as well as 0-9.
    return Character.digit(c, 16) >= 0;
  }

  public boolean isExtended() {
    return extended;
  }

  @Override
  public void run() {
    ServerSocket serverSocket = null;
    try {
      serverSocket = new ServerSocket();
      // Reuse lets a restart bind the port again while old connections linger in TIME_WAIT.
      serverSocket.setReuseAddress(true);
      serverSocket.bind(new InetSocketAddress(port));
    } catch (IOException e) {
      // A bind failure closes the socket and ends this thread before the accept loop starts.
      try {
        if (serverSocket != null) serverSocket.close();
      } catch (IOException ee) {
        ee.printStackTrace();
      }
      throw new RuntimeException("binding failed");
    }

    synchronized (this) {
      this.serverSocket = serverSocket;
    }
    startedAt = System.currentTimeMillis();
    TomcatMonitorFilter.log("TomcatMonitorFilter (version="+TomcatMonitorFilter.VERSION+", port=" + port + ", startedAt="+startedAt+") started");
    flushedAt = System.currentTimeMillis();
    while (!stopped) {
      // The check runs once per pass, and a pass can wait up to the ten-second accept timeout, so
      // flushes come about every ten to twenty seconds.
      if (flushedAt + 10 * 1000 < System.currentTimeMillis()) {
        flushedAt = System.currentTimeMillis();
        tomcatStatus.flush();
      }

      Socket socket = null;
      try {
        // The timeout makes accept return regularly, so the stop flag and flush check are
        // revisited even with no clients.
        serverSocket.setSoTimeout(10000);
        if ((socket = serverSocket.accept()) != null) {
          Thread client = new Thread(new TomcatMonitorHandler(this, socket));
          client.setName("Tomcat Monitor Connection Thread");
          client.start();
        }
      } catch (SocketTimeoutException e) {
        // ignored
      } catch (IOException e) {
        // Closing the socket from shutdown surfaces here as an IOException; the loop then sees
        // stopped and exits.
        e.printStackTrace();
      }
    }
    // Closes the socket if shutdown has not done so already; otherwise the field is null and
    // nothing happens.
    shutdown();
    TomcatMonitorFilter.log("TomcatMonitorFilter (version="+TomcatMonitorFilter.VERSION+", port=" + port + ", startedAt="+startedAt+") stopped");
  }

  public void shutdown() {
    // The flag is set before the lock is taken, so the loop stops even if the close fails.
    stopped = true;
    synchronized (this) {
      if (serverSocket != null) {
        try {
          serverSocket.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
        serverSocket = null;
      }
    }
  }

  public TomcatStatus getTomcatStatus() {
    return tomcatStatus;
  }

  public boolean isRunning() {
    return !stopped;
  }

  public void setAllows(ArrayList<String> allows) {
    this.allows = allows;
  }

}
