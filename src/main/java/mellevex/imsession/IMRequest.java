/*
 * Holds a request's parameters in a map of its own, read by first value through getVal or as a
 * whole through getParameterMap.
 */
package mellevex.imsession;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The parameters of a request.
 */
public class IMRequest {

  private final Map<String, String[]> m_params;

  public IMRequest(HttpServletRequest req) {
    // The copy keeps the servlet map's iteration order.
    m_params = new LinkedHashMap<String, String[]>(req.getParameterMap());
  }

  public Map<String, String[]> getParameterMap() {
    return m_params;
  }

  /**
   * The parameter's first value, or null.
   */
  public String getVal(String name) {
    String[] values = m_params.get(name);
    // An empty value array also gives null.
    return values == null || values.length == 0 ? null : values[0];
  }
}
