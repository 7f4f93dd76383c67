/*
 * Samples JVM memory and garbage collector counters once, in the constructor, so each new instance
 * is a fresh reading. The getters expose old generation usage and young and full GC counts with
 * average pause times, and the setters just overwrite them.
 */
package daum.monitor;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;

public class SystemStatus {

	private long oldUsage = 0; // bytes used in the old generation pool
	private float oldUsageRatio = 0; // used/committed ratio of the old generation pool
	private long ygc = 0, ygct = 0, fgc = 0, fgct = 0;
	private String misc = "";

	public SystemStatus() {
		// Only a pool named exactly "Tenured Gen" is read; with any other pool naming, the usage
		// and ratio stay zero.
		for (MemoryPoolMXBean mpBean : ManagementFactory.getMemoryPoolMXBeans()) {
			/* Old generation memory pool. */
			if ("Tenured Gen".equals(mpBean.getName())) {
				oldUsage = mpBean.getUsage().getUsed();
				oldUsageRatio = (float) mpBean.getUsage().getUsed() / mpBean.getUsage().getCommitted();
			}
		}

		// Collectors whose names are in the young list add to the young totals; every other
		// collector counts as full GC.
		for (GarbageCollectorMXBean gcBean : ManagementFactory.getGarbageCollectorMXBeans()) {
			/* Trace young GC data */
			if ("Copy".equals(gcBean.getName()) || "PS Scavenge".equals(gcBean.getName())
					|| "ParNew".equals(gcBean.getName())) {
				ygc += gcBean.getCollectionCount();
				ygct += gcBean.getCollectionTime();
			}
			/* Trace full GC data */
			else {
				fgc += gcBean.getCollectionCount();
				fgct += gcBean.getCollectionTime();
			}
		}

		// Calculate avg.
		if (ygc > 0) {
			// Turns the summed collection time in ms into an average per collection, e.g. 4
			// collections totalling 100 ms give 25.
			ygct /= ygc;
		}
		if (fgct > 0) {
			fgct /= fgc;
		}
	}

	public long getOldUsage() {
		return oldUsage;
	}

	public void setOldUsage(long oldUsage) {
		this.oldUsage = oldUsage;
	}

	public float getOldUsageRatio() {
		return oldUsageRatio;
	}

	public void setOldUsageRatio(float oldUsageRatio) {
		this.oldUsageRatio = oldUsageRatio;
	}

	public long getYgc() {
		return ygc;
	}

	public void setYgc(long ygc) {
		this.ygc = ygc;
	}

	public long getFgc() {
		return fgc;
	}

	public void setFgc(long fgc) {
		this.fgc = fgc;
	}

	public long getYgct() {
		return ygct;
	}

	public void setYgct(long ygct) {
		this.ygct = ygct;
	}

	public long getFgct() {
		return fgct;
	}

	public void setFgct(long fgct) {
		this.fgct = fgct;
	}

	public String getMisc() {
		return misc;
	}

	public void setMisc(String misc) {
		this.misc = misc;
	}

}
