package mellevex.types;

import mellevex.exception.IMException;
import mellevex.filters.IMFilterString;
import mellevex.filters.IMFilterStringPart;
import mellevex.imsession.IMEnv;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * The type of a table field: how its values show, filter and are put in.
 */
public class IMType {

  /**
   * Class.toString() of the types whose stored values hold several values.
   */
  public static final Set<String> STRING_ARRAY_TYPES = new HashSet<String>();

  /**
   * The type mellevex.types.enumeration.IMType<code> where it exists, else the plain type.
   */
  public static IMType getTypeFor(String code) {
    try {
      return (IMType) Class.forName("mellevex.types.enumeration.IMType" + code).getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      return new IMType();
    }
  }

  /**
   * The setting "<fieldName>.<key>" of fields.conf.
   */
  public static String getFieldConfProperty(String fieldName, String key, String defValue) {
    return IMEnv.getConfigProperty("fields.conf", fieldName + "." + key, defValue);
  }

  /**
   * The value as it is; null shows as "".
   */
  public String displayFieldText(String value, String fieldName, Result result, Properties properties) {
    return value == null ? "" : value;
  }

  /**
   * "" for no filter, else " AND (...)" keeping the rows whose field contains any part of the
   * filter, or, when it is negated, none of them. A filter that cannot be parsed gives "".
   */
  public String filterSQLClauseAND(String fieldname, String filter) {
    if (filter == null || filter.length() == 0) {
      return "";
    }
    IMFilterString mfs = new IMFilterString();
    try {
      mfs.parseFilterString(filter);
    } catch (IMException me) {
      Helper.DEBUG("IMType.filterSQLClauseAND", me.getMessage());
      return "";
    }
    StringBuilder sb = new StringBuilder();
    for (IMFilterStringPart part : mfs.getFilterStringParts()) {
      sb.append(sb.length() == 0 ? "" : mfs.isNegated() ? " AND " : " OR ").append(fieldname)
              .append(mfs.isNegated() ? " NOT LIKE '%" : " LIKE '%").append(part.getContent(true, true)).append("%'");
    }
    return sb.length() == 0 ? "" : " AND (" + sb + ")";
  }

  /**
   * A select named qe_<key> with the id qs_<key>, value selected, with an empty first option
   * when asked.
   */
  public StringBuffer inputSelect(String key, String value, String[] values, Properties properties,
                                  boolean withEmpty, boolean multiple) {
    StringBuffer sb = new StringBuffer("<SELECT name='qe_" + key + "' id='qs_" + key + "'" + (multiple ? " MULTIPLE" : "") + ">\n");
    if (withEmpty) {
      sb.append("<OPTION value=''></OPTION>\n");
    }
    for (String v : values) {
      sb.append("<OPTION value='").append(Helper.htmlEncode(v)).append(v.equals(value) ? "' SELECTED>" : "'>")
              .append(Helper.htmlEncode(v)).append("</OPTION>\n");
    }
    return sb.append("</SELECT>\n");
  }
}
