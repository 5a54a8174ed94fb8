package mellevex.filters;

/**
 * One word or quoted text of a filter string.
 */
public class IMFilterStringPart {

  private String m_content;

  public IMFilterStringPart(String content) {
    m_content = content;
  }

  /**
   * The text, in double quotes unless unquoted; with sqlLike escaped for use inside a quoted LIKE
   * pattern (quote, backslash, "%" and "_").
   */
  public String getContent(boolean unquoted, boolean sqlLike) {
    String content = m_content;
    if (sqlLike) {
      content = content.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
              .replace("\\", "\\\\").replace("'", "\\'");
    }
    return unquoted ? content : "\"" + content + "\"";
  }

  public void setContent(String content) {
    m_content = content;
  }
}
