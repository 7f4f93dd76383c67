/*
 * Fills extra ThreadEntry fields from the request, after startRequest has run.
 */
package daum.monitor;

import javax.servlet.http.HttpServletRequest;

public interface ThreadEntrySetter {

	void set(ThreadEntry threadEntry, HttpServletRequest httpRequest);

}
