package mellevex.util;

public class DirHash {

  /**
   * "<2 hex>/<2 hex>/<uid>", the two folder levels taken from the uid's hash code.
   */
  public static String getHashed(String uid) {
    int hash = uid.hashCode();
    return String.format("%02x/%02x/%s", (hash >>> 8) & 0xff, hash & 0xff, uid);
  }
}
