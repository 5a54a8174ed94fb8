package mellevex.imsession;

/**
 * Identifies a session towards the program's other processes.
 */
public class RmiSessionInfo {

  public final String m_sessionId;

  public RmiSessionInfo(String sessionId) {
    m_sessionId = sessionId;
  }
}
