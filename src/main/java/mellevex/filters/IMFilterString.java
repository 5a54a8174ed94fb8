package mellevex.filters;

import mellevex.exception.IMException;

import java.util.ArrayList;
import java.util.List;

/**
 * A quick-filter text: words, or text in double quotes, the whole negated by a leading "!".
 */
public class IMFilterString {

  private IMFilterStringPart[] m_parts;
  private boolean m_negated;

  /**
   * Throws on an unclosed quote and on a quote inside a word.
   */
  public void parseFilterString(String filter) throws IMException {
    String text = filter.trim();
    boolean negated = text.startsWith("!");
    if (negated) {
      text = text.substring(1);
    }
    List<IMFilterStringPart> parts = new ArrayList<IMFilterStringPart>();
    int pos = 0;
    while (pos < text.length()) {
      int end;
      if (Character.isWhitespace(text.charAt(pos))) {
        end = pos + 1;
      } else if (text.charAt(pos) == '"') {
        end = text.indexOf('"', pos + 1) + 1;
        if (end == 0) {
          throw new IMException("Unclosed quote in filter: " + filter);
        }
        parts.add(new IMFilterStringPart(text.substring(pos + 1, end - 1)));
      } else {
        for (end = pos; end < text.length() && !Character.isWhitespace(text.charAt(end)); end++) {
          if (text.charAt(end) == '"') {
            throw new IMException("Quote inside a word of filter: " + filter);
          }
        }
        parts.add(new IMFilterStringPart(text.substring(pos, end)));
      }
      pos = end;
    }
    m_negated = negated;
    m_parts = parts.toArray(new IMFilterStringPart[0]);
  }

  /**
   * null until a filter was parsed.
   */
  public IMFilterStringPart[] getFilterStringParts() {
    return m_parts;
  }

  public boolean isNegated() {
    return m_negated;
  }

  /**
   * The filter text, each part quoted, so that parsing it again gives the same parts.
   */
  public String generateFilterString() {
    StringBuilder sb = new StringBuilder(m_negated ? "!" : "");
    for (IMFilterStringPart part : m_parts) {
      sb.append(part.getContent(false, false)).append(' ');
    }
    return sb.toString().trim();
  }
}
