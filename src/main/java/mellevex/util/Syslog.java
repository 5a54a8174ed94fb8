package mellevex.util;

import java.util.logging.Logger;

/**
 * A named debug log, written through java.util.logging at FINE.
 */
public class Syslog {

  private final Logger m_logger;

  public Syslog(String name, int level, String facility) {
    m_logger = Logger.getLogger(name);
  }

  public void debug(String msg) {
    m_logger.fine(msg);
  }

  public static void debugLog(String where, String msg) {
    Logger.getLogger(where).fine(msg);
  }
}
