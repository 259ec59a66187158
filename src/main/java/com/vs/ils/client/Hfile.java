package com.vs.ils.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The hidden clock file, which records when the client last ran, so
 * that a clock turned back or a restored copy of an older file shows.
 * Timestamps are in milliseconds, tolerances in seconds.
 */
public class Hfile {
  /**
   * Name of the default hidden file in the user's home directory.
   */
  private static final String DEFAULT_HFILE_NAME = ".ilsclock";

  /**
   * Return the hidden file.
   * @param hfileName the hidden file name, or null for the default.
   */
  private static File hfile(String hfileName) {
    return hfileName != null ? new File(hfileName) :
        new File(System.getProperty("user.home"), DEFAULT_HFILE_NAME);
  }

  /**
   * Record a timestamp in the hidden file.
   * @param ts the timestamp, in milliseconds.
   * @param hfileName an optional hidden file name.
   * @return true if the file was written.
   */
  public static boolean updateHfile(long ts, String hfileName) {
    try {
      OutputStream os = new FileOutputStream(hfile(hfileName));
      try {
        os.write(Long.toString(ts).getBytes("UTF-8"));
      } finally {
        os.close();
      }
      return true;
    } catch (Throwable e) {
      Util.Trace(3, "updateHfile", new String[] {"cannot write hidden file: " + e}, true, e);
      return false;
    }
  }

  /**
   * Read the timestamp recorded in the hidden file.
   * @param checkClock if true, a recorded time later than curTs by more
   *                   than the tolerance is an error.
   * @param curTs the current time, in milliseconds.
   * @param tolerance the tolerance, in seconds.
   * @param hfileName an optional hidden file name.
   * @return the recorded timestamp, 0 if there is no hidden file, or a
   *         negative value on error.
   */
  public static long getHfileTs(boolean checkClock, long curTs, int tolerance,
                                String hfileName) {
    File file = hfile(hfileName);
    if (!file.exists())
      return 0;
    long ts;
    try {
      InputStream is = new FileInputStream(file);
      try {
        byte[] buf = new byte[64];
        int len = is.read(buf);
        ts = Long.parseLong(new String(buf, 0, Math.max(len, 0), "UTF-8").trim());
      } finally {
        is.close();
      }
    } catch (Throwable e) {
      Util.Trace(3, "getHfileTs", new String[] {"cannot read hidden file: " + e}, true, e);
      return -1;
    }
    if (checkClock && olderThan(curTs, ts, tolerance)) {
      Util.Trace(3, "getHfileTs", "hidden file time " + ts + " is later than " + curTs);
      return -1;
    }
    return ts;
  }

  /**
   * Compare two timestamps.
   * @param ts a timestamp, in milliseconds.
   * @param refTs the reference timestamp, in milliseconds.
   * @param tolerance the tolerance, in seconds.
   * @return true if ts lies before refTs by more than the tolerance.
   */
  public static boolean olderThan(long ts, long refTs, int tolerance) {
    return refTs - ts > tolerance * 1000L;
  }

  /**
   * Delete the hidden file.
   * @param hfileName an optional hidden file name.
   * @return true if the file was deleted.
   */
  public static boolean dropHfile(String hfileName) {
    return hfile(hfileName).delete();
  }
}
