package mellevex.filters;

/**
 * A filter chosen from a list, fieldWidth characters wide.
 */
public class IMFilterSelect extends IMFilter {

  public final int m_fieldWidth;

  public IMFilterSelect(int fieldWidth) {
    m_fieldWidth = fieldWidth;
  }
}
