package mellevex.jsputil;

/**
 * The device a redirect goes to, and its URL.
 */
public class RedirectInfo {

  private final String m_server;
  private final String m_url;

  public RedirectInfo(String server, String url) {
    m_server = server;
    m_url = url;
  }

  public String getUrl() {
    return m_url;
  }
}
