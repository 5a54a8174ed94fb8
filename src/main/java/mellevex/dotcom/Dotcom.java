/*
 * Finds the study whose ORDERNUM equals an order number in the table named by the STUDYTBL
 * setting, loads that study's StoreState and returns its owner device.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.StoreState;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Dotcom {

  /**
   * The owner device of the study whose order number is accNum; null when there is none.
   */
  public static String getSaveDeviceForOrder(String accNum) throws IMException {
    // The table name is concatenated into the SQL; the order number is bound as a parameter.
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
              "select STYIUID from " + IMEnvBase.getEnv("STUDYTBL") + " where ORDERNUM=?")) {
      ps.setString(1, accNum);
      ResultSet rs = ps.executeQuery();
      if (!rs.next()) {
        return null;
      }
      StoreState ss = new StoreState(rs.getString("STYIUID"));
      ss.load();
      return ss.getOwnerDevice();
    } catch (SQLException e) {
      // A database failure surfaces as an IMException that names the order.
      throw new IMException("Cannot look up order " + accNum + ": " + e);
    }
  }
}
