/*
 * Reads Linux /proc files to get process and system figures. readFileAll loads a whole file as
 * text, and the other helpers tokenize that text or list a directory, each turning any failure
 * into zero instead of throwing.
 */
package daum.monitor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.StringTokenizer;

public class MiscUtils {

	/**
	 * Copies the file in 1024-byte chunks into memory and decodes it with the platform default
	 * charset. Returns null on any IOException; the finally block closes the stream only if the
	 * normal path did not already do so.
	 */
	public static String readFileAll(String fname) {
		FileInputStream is = null;
		try {
			byte[] buffer = new byte[1024];
			is = new FileInputStream(fname);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			int length = -1;
			while ((length = is.read(buffer, 0, buffer.length)) > 0) {
				os.write(buffer, 0, length);
			}
			is.close();
			is = null;
			return os.toString();

		} catch (IOException e) {
			return null;

		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

	}

	public static float getSystemLoadAverage() {
		try {
			String line = readFileAll("/proc/loadavg");
			// A null from readFileAll makes the tokenizer throw, which the catch turns into 0.0.
			StringTokenizer st = new StringTokenizer(line);
			for (int i = 0; i < 1; i++) {
				if (st.hasMoreTokens()) {
					String value = st.nextToken();
					if (i == 0) {
						return Float.parseFloat(value);
					}
				} else {
					return 0.0f;
				}
			}

		} catch (Exception e) {
			return 0.0f;
		}

		return 0.0f;
	}

	public static long getJiff(long pid, long nid) {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("/proc/");
			sb.append(pid);
			// A nonzero nid reads one thread's stat under task/ instead of the whole process.
			if (nid != 0) {
				sb.append("/task/");
				sb.append(nid);
			}
			sb.append("/stat");

			String line = readFileAll(sb.toString());
			StringTokenizer st = new StringTokenizer(line);

			// zero-based fields 13 and 14 of the stat line are utime and stime
			long jiff = 0;
			for (int i = 0; i < 15; i++) {
				if (st.hasMoreTokens()) {
					String value = st.nextToken();
					if (i == 13 || i == 14) {
						jiff += Long.parseLong(value);
					}
				} else {
					break;
				}
			}

			return jiff;

		} catch (Exception e) {
			return 0;
		}
	}

	public static int getOpenFiles() {
		File fdDir = new File("/proc/self/fd");
		String[] files = fdDir.list();
		if (files == null) {
			return 0;
		}
		return files.length - 1;
	}

}
