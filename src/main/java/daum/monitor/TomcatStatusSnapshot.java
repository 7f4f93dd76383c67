/*
 * Holds one reading of TomcatStatus: worker counts, request, error and processing-time totals, and
 * the scoreboard string. Idle workers are derived as total minus busy rather than stored. sub and
 * add combine two readings field by field into a new object and leave both operands unchanged.
 */
package daum.monitor;

public class TomcatStatusSnapshot {
  private int busyWorkers;
  private int totalWorkers;
  private long totalAccesses;
  private long totalProcessingTime;
  private long totalErrors;
  /**
   * Starts empty and stays empty in the results of sub and add, which do not carry the scoreboard
   * over.
   */
  private String scoreboard = "";

  public int getBusyWorkers() {
    return busyWorkers;
  }

  public void setBusyWorkers(int busyWorkers) {
    this.busyWorkers = busyWorkers;
  }

  public int getTotalWorkers() {
    return totalWorkers;
  }

  public void setTotalWorkers(int totalWorkers) {
    this.totalWorkers = totalWorkers;
  }

  public int getIdleWorkers() {
    // With 8 total and 3 busy workers this returns 5.
    return totalWorkers - busyWorkers;
  }

  public long getTotalAccesses() {
    return totalAccesses;
  }

  public void setTotalAccesses(long totalAccesses) {
    this.totalAccesses = totalAccesses;
  }

  public long getTotalProcessingTime() {
    return totalProcessingTime;
  }

  public void setTotalProcessingTime(long totalProcessingTime) {
    this.totalProcessingTime = totalProcessingTime;
  }

  public long getTotalErrors() {
    return totalErrors;
  }

  public void setTotalErrors(long totalErrors) {
    this.totalErrors = totalErrors;
  }

  public String getScoreboard() {
    return scoreboard;
  }

  public void setScoreboard(String scoreboard) {
    this.scoreboard = scoreboard;
  }

  /**
   * Subtracts op from this field by field; with 150 accesses here and 100 in op the result holds
   * 50. Worker counts are subtracted too, so they can go negative.
   */
  public TomcatStatusSnapshot sub(TomcatStatusSnapshot op) {
    TomcatStatusSnapshot result = new TomcatStatusSnapshot();
    result.setBusyWorkers(busyWorkers - op.busyWorkers);
    result.setTotalWorkers(totalWorkers - op.totalWorkers);
    result.setTotalAccesses(totalAccesses - op.totalAccesses);
    result.setTotalProcessingTime(totalProcessingTime - op.totalProcessingTime);
    result.setTotalErrors(totalErrors - op.totalErrors);
    return result;
  }

  /**
   * Sums the two readings field by field into a new snapshot.
   */
  public TomcatStatusSnapshot add(TomcatStatusSnapshot op) {
    TomcatStatusSnapshot result = new TomcatStatusSnapshot();
    result.setBusyWorkers(busyWorkers + op.busyWorkers);
    result.setTotalWorkers(totalWorkers + op.totalWorkers);
    result.setTotalAccesses(totalAccesses + op.totalAccesses);
    result.setTotalProcessingTime(totalProcessingTime + op.totalProcessingTime);
    result.setTotalErrors(totalErrors + op.totalErrors);
    return result;
  }

}
