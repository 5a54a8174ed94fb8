package mellevex.types.enumeration;

import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterSelect;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.IMType;

/**
 * Base for enumeration types; each subclass must override enumValues().
 */
public class IMTypeEnum extends IMType {

  public IMFilter getFilter(int fieldWidth) {
    return new IMFilterSelect(fieldWidth);
  }

  /**
   * Reached only when a subclass does not override this method.
   */
  public String[] enumValues() {
    throw new RuntimeException("Who the HELL called this???");
  }

  /**
   * Returns the enum values for the given field manager; by default the same as {@link #enumValues()}.
   */
  public String[] enumValues(IMBaseFieldManager imbfm) {
    return enumValues();
  }

  /**
   * A field without an "isStrictEnum" setting counts as strict.
   */
  public boolean isStrictEnum(String fieldName) {
    return isStrictEnum(fieldName, true);
  }

  protected boolean isStrictEnum(String fieldName, boolean defValue) {
    // reads the field's "isStrictEnum" setting, falling back to defValue
    return "true".equals(IMType.getFieldConfProperty(fieldName, "isStrictEnum", "" + defValue));
  }

  public String getInputFocusID(String name) {
    return "qs_" + name;
  }
  
}
