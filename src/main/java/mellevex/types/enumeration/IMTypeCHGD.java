/*
 * Defines three change states and decides whether a study should be shown as changed. That
 * decision depends on the "changedIndicationMode" setting in the GUI configuration, which is read
 * and written through the static getter and setter. isIndicatedAsChanged loads the study row, then
 * checks its CHANGED and MAINST columns against the mode.
 */
package mellevex.types.enumeration;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class IMTypeCHGD extends IMTypeEnum {

  public static final int UNCHANGED = 0;
  public static final int CHANGED = 1;
  public static final int EXTENDED = 2;

  /**
   * Indexed by the int constants above, so UNCHANGED, CHANGED and EXTENDED select "None",
   * "Changed" and "New".
   */
  public static final String[] CHANGEDSTATES = {
    "None",    // UNCHANGED
    "Changed", // CHANGED
    "New"      // EXTENDED
  };

  public static final String NONE = "none";
  public static final String NEWONLY = "newOnly";
  public static final String ANYCHANGE = "anyChange";

  public static final String[] CHANGEDPRESENTATIONS = {
    NONE,
    NEWONLY,
    ANYCHANGE
  };



  
  @Override
  public String[] enumValues() {
    return CHANGEDSTATES;
  }

  public static String getChangedPresentation() {
    // Defaults to "none", a mode under which nothing is indicated as changed.
    return IMEnv.getConfigProperty(IMEnv.GUI_CONF, "changedIndicationMode", "none");
  }

  public static void setChangedPresentation(String method) {
    IMProperties.setValueInFile(IMEnv.GUI_CONF, "changedIndicationMode", method);
  }

  public static boolean isIndicatedAsChanged(String styiuid) {
    String method = getChangedPresentation();

    String query = "select CHANGED, MAINST" + " from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?";
    String mainst = "";
    String changed = "";
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement(query)) {
      ps.setString(1, styiuid);
      ResultSet rs = ps.executeQuery();
      // A missing study is treated as unviewed, so the method returns false for it in every mode.
      if (rs.first()) {
        changed = rs.getString("CHANGED");
        mainst = Helper.htmlEncode(IMType.getTypeFor("STAT").displayFieldText(rs.getString("MAINST"), "STAT", null, null));
      } else {
        mainst = "Unviewed";
        Helper.DEBUG("IMTypeCHGD.isIndicatedAsChanged", "ERROR: study " + styiuid + " not found in database!");
      }
    } catch (SQLException sqle) {
      Helper.DEBUG("IMTypeCHGD.isIndicatedAsChanged", Helper.throwable2String(sqle));
      // A database error also returns false, whatever the mode.
      return false;
    }
    boolean viewed = !"Unviewed".equals(mainst);

    boolean isIndicatedAsChanged = false;
    // In anyChange mode, a viewed study counts as changed unless CHANGED is "None"; a null CHANGED
    // also counts as changed. In newOnly mode only "New" counts. Any other mode leaves the result
    // false.
    if (ANYCHANGE.equals(method)) {
      isIndicatedAsChanged = viewed & !(CHANGEDSTATES[UNCHANGED].equals(changed));
    } else if (NEWONLY.equals(method)) {
      isIndicatedAsChanged = viewed & (CHANGEDSTATES[EXTENDED].equals(changed));
    }

    return isIndicatedAsChanged;
  }

}
