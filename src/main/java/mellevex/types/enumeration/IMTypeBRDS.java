/*
 * Turns the listed enumeration codes into two-character stored tokens and back for display and
 * filtering. cummulate builds the stored value as a chain of tokens, each ended by a backslash.
 * displayFieldText splits a stored value into a semicolon-separated list. filterSQLClauseAND
 * rewrites each filter part into the same token form and then hands the rewritten filter to the
 * superclass. All three rely on BRDS_DB and NOVALUE, which the static block fills.
 */
package mellevex.types.enumeration;

import mellevex.exception.IMException;
import mellevex.filters.IMFilterString;
import mellevex.filters.IMFilterStringPart;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspWriter;

public class IMTypeBRDS extends IMTypeEnum {

  /**
   * Codes offered as choices; "empty" has no BRDS_DB entry, so the filter maps it to NOVALUE or to
   * NOVALUE plus a backslash.
   */
  static String[] valueRange = {
          "empty",
          "0",
          "1",
          "2",
          "3",
          "4",
          "4A",
          "4B",
          "4C",
          "5",
          "6"
  };

  private static Properties BRDS_DB;
  private static String NOVALUE;

  static {
    NOVALUE = "-_";
    BRDS_DB = new Properties();
    BRDS_DB.setProperty("0", "0_");
    BRDS_DB.setProperty("1", "1_");
    BRDS_DB.setProperty("2", "2_");
    BRDS_DB.setProperty("3", "3_");
    BRDS_DB.setProperty("4", "4_");
    BRDS_DB.setProperty("4A", "4A");
    BRDS_DB.setProperty("4B", "4B");
    BRDS_DB.setProperty("4C", "4C");
    BRDS_DB.setProperty("5", "5_");
    BRDS_DB.setProperty("6", "6_");
    
    STRING_ARRAY_TYPES.add("class mellevex.types.enumeration.IMTypeBRDS");
  }

  /**
   * Collects the tokens for a collection of codes into one backslash-terminated string, with
   * NOVALUE standing in for unknown codes. For ["1", "4A", "x"] the result is 1_\4A\-_\ (single
   * backslashes). A null or empty collection, or one with no known code, yields just -_\.
   */
  public static String cummulate(Collection<String> brdscoll) {
    if (brdscoll == null || brdscoll.isEmpty()) {
      return NOVALUE + "\\";
    }
    boolean weFoundSomeBrds = false;
    StringBuffer sb = new StringBuffer();
    Iterator<String> it = brdscoll.iterator();
    while (it.hasNext()) {
      String brds = it.next();
      String val = BRDS_DB.getProperty(brds);

      if (val != null) {
        weFoundSomeBrds = true;
        sb.append(val).append("\\");
      } else {
        sb.append(NOVALUE).append("\\");
      }
    }
    // Unknown codes are kept as NOVALUE only when at least one known code was found; otherwise the
    // whole result collapses to a single NOVALUE entry.
    if (weFoundSomeBrds) {
      return sb.toString();
    } else {
      return NOVALUE + "\\";
    }
  }

  @Override
  public String[] enumValues() {
    return valueRange;
  }

  public void printSelectField(JspWriter out, String fieldname, String value, String embedType, IMBaseFieldManager imbfm) throws IOException {
    out.println("&nbsp;");
  }

  @Override
  public String displayFieldText(String value,
                                 String fieldName,
                                 Result result,
                                 Properties properties) {
    if (value == null) {
      return "";
    }
    StringBuffer sb = new StringBuffer();
    // Both the underscore padding and the backslash separators act as delimiters, so 1_\4A\-_\
    // gives the tokens 1, 4A and -, which are joined as "1;4A;-".
    StringTokenizer st = new StringTokenizer(value, "_\\");
    while (st.hasMoreTokens()) {
      sb.append(";").append(st.nextToken());
    }
    if (sb.length() == 0) {
      return "";
    } else {
      // Drops the leading semicolon added before the first token; a value made only of delimiters
      // gives "".
      return sb.substring(1);
    }
  }

  public String displayField(String value,
                             String fieldName,
                             Result result,
                             Properties properties,
                             IMSession imms) {
    return Helper.htmlEncode(displayFieldText(value, fieldName, result, properties));
  }

  @Override
  public String filterSQLClauseAND(String fieldname, String filter) {
    if (filter == null || filter == "") {
      return super.filterSQLClauseAND(fieldname, filter);
    }
    IMFilterString mfs = new IMFilterString();

    // If the filter can't be parsed, the failure is logged and the filter is parsed again wrapped
    // in double quotes.
    try {
      mfs.parseFilterString(filter);
    } catch (IMException me) {
      Helper.DEBUG("IMTypeBRDS.filterSQLClauseAND", me.getMessage());
      try {
        mfs.parseFilterString("\"" + filter + "\"");
      } catch (IMException me1) {
        // ignored, the first failure was already logged
      }
    }

    // empty values and the string separator "\" need special handling
    IMFilterStringPart[] imfsp = mfs.getFilterStringParts();
    // When the parser produced no parts, the filter goes to the superclass unchanged.
    if (imfsp == null) {
      return super.filterSQLClauseAND(fieldname, filter);
    }

    for (int i = 0; i < imfsp.length; i++) {
      String content = imfsp[i].getContent(true, false);
      // to have the possibility to filter for "empty" fields: if the filter string is just "empty" and
      // the string shall be negated then
      // we have to be more specific and convert "empty" to NOVALUE + "\\" 
      if ("empty".equals(content) && mfs.isNegated()) {
        imfsp[i].setContent(NOVALUE + "\\");
      } else {
        // Codes are replaced by their stored token and unknown content by NOVALUE, so a
        // non-negated "empty" becomes "-_" while a negated one becomes "-_\".
        imfsp[i].setContent(BRDS_DB.getProperty(content, NOVALUE));
      }
    }

    filter = mfs.generateFilterString();

    return super.filterSQLClauseAND(fieldname, filter);
  }
}
