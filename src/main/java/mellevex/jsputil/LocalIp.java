package mellevex.jsputil;

import java.util.StringTokenizer;

public class LocalIp {

  /**
   * True when ip is one of the addresses in the device file's text, or starts with one of its
   * prefixes ending in "."; lines starting with "#" are skipped. No text: not local.
   */
  public static boolean isLocalCore(String ip, String configText) {
    if (ip == null || configText == null) {
      return false;
    }
    StringTokenizer st = new StringTokenizer(configText, "\n");
    while (st.hasMoreTokens()) {
      String entry = st.nextToken().trim();
      if (entry.length() == 0 || entry.startsWith("#")) {
        continue;
      }
      if (entry.endsWith(".") ? ip.startsWith(entry) : ip.equals(entry)) {
        return true;
      }
    }
    return false;
  }
}
