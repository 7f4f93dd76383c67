package daum.monitor;

import javax.servlet.http.HttpServletRequest;

/**
 * Default setter. Takes the user id from the request's "userid" cookie; without that cookie the
 * user id stays null.
 */
public class ThreadEntrySetterDaum implements ThreadEntrySetter {

	public void set(ThreadEntry threadEntry, HttpServletRequest httpRequest) {
		threadEntry.setUserId(TomcatMonitorFilter.getInstance().getCookie(httpRequest, "userid"));
	}

}
