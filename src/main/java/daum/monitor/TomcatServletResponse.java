/*
 * Wraps a servlet response so that the request's ThreadEntry status changes once output begins: W
 * when a stream or writer is obtained, F when the buffer is flushed.
 */
package daum.monitor;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class TomcatServletResponse extends HttpServletResponseWrapper {
  private ThreadEntry threadEntry;

  public TomcatServletResponse(ThreadEntry threadEntry, HttpServletResponse response) {
    super(response);
    this.threadEntry = threadEntry;
  }

  @Override
  public ServletOutputStream getOutputStream() throws IOException {
    threadEntry.setStatus("W");
    return super.getOutputStream();
  }

  @Override
  public PrintWriter getWriter() throws IOException {
    threadEntry.setStatus("W");
    return super.getWriter();
  }

  @Override
  public void flushBuffer() throws IOException {
    // The status is set before delegating, so it changes even if the flush throws.
    threadEntry.setStatus("F");
    super.flushBuffer();
  }

}
