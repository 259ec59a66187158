package com.vs.ils.client;

/**
 * Tracing and string escaping helpers of the Ils client.
 */
public class Util {
  /**
   * Escape character of TranslateString.
   */
  private static final char ESCAPE = '\\';

  /**
   * Write a trace line to System.err if the trace level allows it.
   * The trace level is taken from the system property ils.trace
   * (default 0: no trace).
   * @param level the level of the line: 3 for errors, 7 for details,
   *              10 for each request and response.
   * @param where the tag of the line (usually the calling method).
   * @param msg the message.
   */
  public static void Trace(int level, String where, String msg) {
    Trace(level, where, new String[] { msg }, false, null);
  }

  /**
   * Write trace lines to System.err if the trace level allows it.
   * @param level the level of the lines.
   * @param where the tag of the lines.
   * @param lines the messages, one per line.
   * @param withStack if true and e is given, its stack trace follows.
   * @param e an optional exception.
   */
  public static void Trace(int level, String where, String[] lines,
                           boolean withStack, Throwable e) {
    if (level > Integer.getInteger("ils.trace", 0))
      return;
    for (int i = 0; i < lines.length; i++)
      System.err.println("[ils " + level + "] " + where + ": " + lines[i]);
    if (withStack && (e != null))
      e.printStackTrace();
  }

  /**
   * Escape a value so that it holds no ';' and may stand in a saved
   * checkout state.
   * @param str the value.
   * @return the escaped value.
   */
  public static String TranslateString(String str) {
    StringBuilder res = new StringBuilder();
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      if (c == ';')
        res.append(ESCAPE).append('s');
      else if (c == ESCAPE)
        res.append(ESCAPE).append(ESCAPE);
      else
        res.append(c);
    }
    return res.toString();
  }

  /**
   * Undo TranslateString.
   * @param str the escaped value.
   * @return the original value.
   */
  public static String ReverseTranslateString(String str) {
    StringBuilder res = new StringBuilder();
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      if ((c == ESCAPE) && (i + 1 < str.length()))
        c = str.charAt(++i) == 's' ? ';' : str.charAt(i);
      res.append(c);
    }
    return res.toString();
  }
}
