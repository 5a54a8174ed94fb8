/*
 * Chooses the redirect protocol for a device from the PROTOCOL column of its row in the table
 * named by the TARGETTBL setting.
 */
package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DicomToolbox {

  /**
   * "https" when the device's TARGETTBL row has PROTOCOL 'S', else "http".
   */
  public static String getDefaultRedirProtocol(String id) throws SQLException {
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
            "select PROTOCOL from " + IMEnvBase.getEnv("TARGETTBL") + " where ID=?")) {
      ps.setString(1, id);
      ResultSet rs = ps.executeQuery();
      // No row, or any PROTOCOL other than 'S' (null included), gives "http"; only the first row
      // counts.
      return rs.next() && "S".equals(rs.getString("PROTOCOL")) ? "https" : "http";
    }
  }
}
