package mellevex.dotcom;

/**
 * One device of the hierarchy in dotcom.conf.
 */
public class DotcomDevice {

  private final String m_id;
  private final DotcomConfig m_config;

  DotcomDevice(String id, DotcomConfig config) {
    m_id = id;
    m_config = config;
  }

  public boolean isDbOnly() {
    return "true".equals(m_config.getSetting(m_id, "dbOnly"));
  }

  public boolean hasScheduler() {
    return "true".equals(m_config.getSetting(m_id, "scheduler"));
  }

  /**
   * True when id's parent is this device.
   */
  public boolean isChild(String id) {
    return m_id.equals(m_config.getSetting(id, "parent"));
  }

  /**
   * True when id is this device's parent.
   */
  public boolean isParent(String id) {
    return id != null && id.equals(m_config.getSetting(m_id, "parent"));
  }
}
