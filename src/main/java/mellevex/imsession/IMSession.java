package mellevex.imsession;

import mellevex.jsputil.RedirectToolbox;

import javax.servlet.http.HttpServletRequest;

/**
 * A user's session; the newest one made on a thread is that thread's session.
 */
public class IMSession {

  public static final RmiSessionInfo SYSTEM_SESSION = new RmiSessionInfo("system");

  private static final ThreadLocal<IMSession> s_current = new ThreadLocal<IMSession>();

  public String _sid;
  public HttpServletRequest request;
  public IMRequest imRequest;
  /** scheme://host[:port] that the request came in on */
  public String httpx_host;
  /** this server's https base URL */
  public String https_host;
  /** the client's address */
  public String regIP;

  private final String m_user;
  private RmiSessionInfo m_rmiSessionInfo;

  public IMSession(String user) {
    m_user = user;
    s_current.set(this);
  }

  public static IMSession getSession() {
    return s_current.get();
  }

  public void setRmiSessionInfo(RmiSessionInfo info) {
    m_rmiSessionInfo = info;
  }

  /**
   * True when the request carries a parent session, that is, it was redirected here by another
   * device.
   */
  public boolean isSessionRemote() {
    for (String name : RedirectToolbox.getParentSessionParamNames()) {
      if (imRequest != null && imRequest.getVal(name) != null) {
        return true;
      }
    }
    return false;
  }
}
