/*
 * Offers a fixed set of codes and maps each one to a readable label that begins with the code
 * itself.
 */
package mellevex.types.enumeration;

import java.util.Properties;

public class IMTypeCVTP extends IMTypeEnum {

  /**
   * Sets the order in which enumValues returns the codes, which is not the insertion order of
   * CVTP_DB.
   */
  private static String[] ORDERED_VALUES = {
    "DI",
    "DF",
    "DRW",
    "DV",
    "SI",
    "SD",
    "SYN",
    "WSD"
  };

  private static Properties CVTP_DB = new Properties();

  static {
    CVTP_DB.setProperty("DV", "DV - Digitized Video");
    CVTP_DB.setProperty("DI", "DI - Digital Interface");
    CVTP_DB.setProperty("DF", "DF - Digitized Film");
    CVTP_DB.setProperty("WSD", "WSD - Workstation");
    CVTP_DB.setProperty("SD", "SD - Scanned Document");
    CVTP_DB.setProperty("SI", "SI - Scanned Image");
    CVTP_DB.setProperty("DRW", "DRW - Drawing");
    CVTP_DB.setProperty("SYN", "SYN - Synthetic Image");
  }

  @Override
  public String[] enumValues() {
    return ORDERED_VALUES;
  }

  /**
   * Returns "" for a null value or for a code without a label.
   */
  public String displayText(String dbData) {
    return dbData == null ? "" : CVTP_DB.getProperty(dbData, "");
  }
  
}
