/*
 * Offers a fixed list of code values as an enumeration and renders them for input and display. A
 * stored value may hold several codes separated by backslashes. Such a value is shown as text and
 * can't be edited through the select field.
 */
package mellevex.types.enumeration;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

public class IMTypeMODA extends IMTypeEnum {

  static String[] valueRange = {
          "CR",
          "CT",
          "DX",
          "ES",
          "MG",
          "MR",
          "NM",
          "OT",
          "RF",
          "RG",
          "SC",
          "US",
          "XA",
          "PT"
  };

  @Override
  public String[] enumValues() {
    return valueRange;
  }

  public String inputField(String mskey,
                           String val,
                           Properties properties,
                           IMBaseFieldManager imbfm,
                           boolean forDisplay,
                           IMSession ims) throws IOException {
    StringBuffer sb = null;

    // A backslash marks a multi-code value, so only its display text is shown. Any other value
    // needs a non-null properties argument because of the containsKey call.
    if (val != null && val.indexOf("\\") != -1) {
      sb = new StringBuffer(displayField(val, null, null, null, ims));
    } else {
      // Without "EmptyInit", a hidden "qo_"-prefixed field carrying the current value is emitted
      // ahead of the select.
      if (properties.containsKey("EmptyInit")) {
        sb = inputSelect(mskey, val, valueRange, properties, true, false);
      } else {
        sb = new StringBuffer("\n<INPUT type=hidden name='qo_" + mskey + "' value='");
        sb.append(Helper.htmlEncode(val)).append("'>\n");
        sb.append(inputSelect(mskey, val, valueRange, properties, true, false));
      }
    }

    return sb.toString();
  }

  public String convertNewValue(HttpServletRequest req, String fieldName) throws IMException {
    // The edited value is read from the request parameter with the "qe_" prefix.
    return req.getParameter("qe_" + fieldName);
  }

  public void printSelectField(JspWriter out, String fieldname, String value, String embedType, IMBaseFieldManager imbfm) throws IOException {
      out.println("&nbsp;");
  }

  @Override
  public String displayFieldText(String value,
                                 String fieldName,
                                 Result result,
                                 Properties properties) {
    if (value == null) return "";
    // Converts the backslash separators to semicolons, so "CT\MR" is shown as "CT;MR".
    return value.replace('\\', ';');
  }

  public String displayField(String value,
                             String fieldName,
                             Result result,
                             Properties properties,
                             IMSession imms) {
    return Helper.htmlEncode(displayFieldText(value, fieldName, result, properties));
  }

}
