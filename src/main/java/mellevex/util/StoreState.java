/*
 * Reads one study's key/value attributes from a properties file named by the study UID under the
 * DICOM_VAR storestate directory. load must run before the getters, which otherwise see an empty
 * set. A missing or unreadable file only writes a debug line and leaves no attributes.
 */
package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A study's store state, the properties file DICOM_VAR/storestate/<studyUID>. No file: no
 * attributes.
 */
public class StoreState {

  private final String m_studyUID;
  private final Properties m_attributes = new Properties();

  public StoreState(String studyUID) {
    m_studyUID = studyUID;
  }

  public void load() {
    // Cleared first, so a reload whose file has vanished does not keep values from an earlier
    // load.
    m_attributes.clear();
    try (InputStream in = new FileInputStream(IMEnvBase.getEnv("DICOM_VAR") + "/storestate/" + m_studyUID)) {
      m_attributes.load(in);
    } catch (IOException e) {
      Helper.DEBUG("StoreState.load", "no store state for " + m_studyUID);
    }
  }

  public String getAttribute(String name) {
    return m_attributes.getProperty(name);
  }

  public String getAttribute(String name, String defValue) {
    return m_attributes.getProperty(name, defValue);
  }

  public String getOwnerDevice() {
    return getAttribute("OwnerDevice");
  }
}
