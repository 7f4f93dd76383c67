/*
 * Wraps the servlet request without adding behaviour; every call passes straight to the wrapped
 * request.
 */
package daum.monitor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class TomcatServletRequest extends HttpServletRequestWrapper {
  public TomcatServletRequest(HttpServletRequest request) {
    super(request);
  }
}
