package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;

import java.io.IOException;
import java.util.Properties;

/**
 * The device hierarchy, read from CONF_DIR/dotcom.conf: "self=<id>", and "<id>.parent",
 * "<id>.dbOnly", "<id>.scheduler" for each device. A device is every id that has such a key.
 */
public class DotcomConfig {

  private final Properties m_props;

  private DotcomConfig(Properties props) {
    m_props = props;
  }

  public static DotcomConfig getConfig() throws IMException {
    try {
      return new DotcomConfig(IMEnv.loadConfig("dotcom.conf"));
    } catch (IOException e) {
      throw new IMException("Cannot read the dotcom configuration: " + e);
    }
  }

  public static String selfId() throws IMException {
    return getConfig().m_props.getProperty("self");
  }

  /**
   * The current device, or null when the configuration does not name it.
   */
  public static DotcomDevice selfDevice() throws IMException {
    DotcomConfig config = getConfig();
    return config.getDevice(config.m_props.getProperty("self"));
  }

  public DotcomDevice getDevice(String id) {
    for (String key : m_props.stringPropertyNames()) {
      if (key.startsWith(id + ".")) {
        return new DotcomDevice(id, this);
      }
    }
    return null;
  }

  String getSetting(String id, String setting) {
    return m_props.getProperty(id + "." + setting);
  }

  /**
   * The child of this device on the way down to id when id is below it, else this device's
   * parent.
   */
  public String getServerNameTowards(String id) {
    String self = m_props.getProperty("self");
    for (String dev = id; dev != null; dev = getSetting(dev, "parent")) {
      if (self.equals(getSetting(dev, "parent"))) {
        return dev;
      }
    }
    return getSetting(self, "parent");
  }

  public boolean hasSchedulerAbove() {
    for (String dev = getSetting(m_props.getProperty("self"), "parent"); dev != null; dev = getSetting(dev, "parent")) {
      if ("true".equals(getSetting(dev, "scheduler"))) {
        return true;
      }
    }
    return false;
  }
}
