package mellevex.util;

/**
 * A problem report that a script may give back.
 */
public class DrWatson {

  private final String m_message;

  public DrWatson(String message) {
    m_message = message;
  }

  /**
   * Writes the report to the error log when it holds a message.
   */
  public void CheckAndSend() {
    if (m_message != null && !m_message.isEmpty()) {
      Helper.ERRORLOG("DrWatson", m_message);
    }
  }
}
