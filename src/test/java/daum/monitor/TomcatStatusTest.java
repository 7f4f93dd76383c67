/*
 * Checks, without a server, the rules the reports rely on: how flush treats dead threads,
 * scoreboard padding and wrapping, snapshot arithmetic, and the process figures MiscUtils and
 * SystemStatus read from /proc and the memory beans. Each test builds its own objects, so nothing
 * is shared between tests.
 */
package daum.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;

import org.junit.Test;

/**
 * The rules under the reports: scoreboard padding and wrapping, snapshot arithmetic, flushing of
 * dead threads, and the process figures of the monitor line.
 */
public class TomcatStatusTest {

	@Test
	public void flushDropsDeadThreadsWhileMaxWorkersAndPaddingStay() throws Exception {
		TomcatStatus status = new TomcatStatus();
		Thread dead = new Thread();
		dead.start();
		dead.join();
		status.createThreadEntry(dead);
		status.createThreadEntry(Thread.currentThread()).setStatus("_");
		// After flush the dead thread's entry is gone, so TotalWorkers drops to 1. MaxWorkers
		// stays at 2, and the freed slot shows as padding "Z" after the live thread's "_".
		status.flush();
		assertTrue(status.getTextReport().endsWith("TotalWorkers: 1\nMaxWorkers: 2\nTotal Accesses: 0\nScoreboard: _Z\n"));
	}

	@Test
	public void wrappedScoreboardShowsPaddingAsDotsInLinesOf100() {
		StringBuilder scoreboard = new StringBuilder();
		// 240 underscores followed by 10 Z's wrap into lines of 100, 100 and 50. From index 30 the
		// last line holds the final 10 underscores, then the Z padding shown as dots.
		for (int i = 0; i < 250; i++)
			scoreboard.append(i < 240 ? '_' : 'Z');
		String[] lines = new TomcatStatus().getWrappedScoreboard(scoreboard.toString()).split("\n");
		assertEquals(3, lines.length);
		assertEquals(100, lines[1].length());
		assertEquals("__________..........", lines[2].substring(30));
		assertEquals("", new TomcatStatus().getWrappedScoreboard(""));
	}

	@Test
	public void snapshotSubAndAddWorkFieldByField() {
		TomcatStatusSnapshot now = snapshot(5, 8, 1500, 900, 7);
		TomcatStatusSnapshot base = snapshot(2, 6, 1200, 400, 3);
		now.setScoreboard("RW__");
		TomcatStatusSnapshot diff = now.sub(base);
		// Subtraction field by field: 5-2=3, 8-6=2, 1500-1200=300, 900-400=500, 7-3=4.
		assertEquals("3 2 300 500 4 ", fields(diff));
		assertEquals(fields(now), fields(base.add(diff)));
		// add carries only the numbers, so the scoreboard set on now does not come back.
		assertEquals("", base.add(diff).getScoreboard());
	}

	private static TomcatStatusSnapshot snapshot(int busy, int total, long accesses, long time, long errors) {
		TomcatStatusSnapshot s = new TomcatStatusSnapshot();
		s.setBusyWorkers(busy);
		s.setTotalWorkers(total);
		s.setTotalAccesses(accesses);
		s.setTotalProcessingTime(time);
		s.setTotalErrors(errors);
		return s;
	}

	private static String fields(TomcatStatusSnapshot s) {
		return s.getBusyWorkers() + " " + s.getTotalWorkers() + " " + s.getTotalAccesses() + " "
				+ s.getTotalProcessingTime() + " " + s.getTotalErrors() + " ";
	}

	@Test
	public void processFiguresComeFromProcAndTheCollectors() throws Exception {
		File file = File.createTempFile("misc", ".txt");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		byte[] text = new byte[3000];
		java.util.Arrays.fill(text, (byte) 'x');
		out.write(text);
		out.close();
		assertEquals(new String(text), MiscUtils.readFileAll(file.getPath()));
		assertNull(MiscUtils.readFileAll(file.getPath() + ".missing"));

		// Reads /proc directly, so this test needs Linux.
		String load = MiscUtils.readFileAll("/proc/loadavg").split(" ")[0];
		assertEquals(Float.parseFloat(load), MiscUtils.getSystemLoadAverage(), 0.0f);

		long pid = Long.parseLong(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
		String[] stat = MiscUtils.readFileAll("/proc/" + pid + "/stat").split(" ");
		long jiff = MiscUtils.getJiff(pid, 0);
		// Fields 13 and 14 of /proc/<pid>/stat are user and system time in clock ticks; getJiff is
		// read later, so it can only be equal or larger.
		assertTrue(jiff > 0 && jiff >= Long.parseLong(stat[13]) + Long.parseLong(stat[14]));
		assertEquals(0, MiscUtils.getJiff(pid, -1));

		// A running JVM holds more than the three standard descriptors.
		assertTrue(MiscUtils.getOpenFiles() > 2);

		// the build runs the tests under the serial collector, whose old pool is "Tenured Gen"
		System.gc();
		SystemStatus system = new SystemStatus();
		assertTrue(system.getOldUsage() > 0);
		assertTrue(system.getOldUsageRatio() > 0 && system.getOldUsageRatio() <= 1);
		assertTrue(system.getFgc() > 0);
	}
}
