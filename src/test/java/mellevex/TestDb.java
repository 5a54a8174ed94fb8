/*
 * Prepares a shared database for the tests. Connection defaults are set only when DB_URL is unset,
 * and the table names are given through system properties. Each statement of the schema resource
 * runs before all rows are deleted, so every caller starts from empty tables. request fakes a
 * servlet request from two maps with a dynamic proxy.
 */
package mellevex;

import mellevex.imsession.IMEnv;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Statement;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Points the settings at the test database (where DB_URL is not set: MariaDB's "test" as root),
 * loads the schema and empties its tables.
 */
public class TestDb {

  public static void setUp() throws Exception {
    if (IMEnv.getEnv("DB_URL") == null) {
      System.setProperty("DB_URL", "jdbc:mariadb://localhost:3306/test");
      System.setProperty("DB_USER", "root");
      System.setProperty("DB_PASSWORD", "");
    }
    System.setProperty("TARGETTBL", "TARGETS");
    System.setProperty("STUDYTBL", "STUDIES");
    try (InputStream in = TestDb.class.getResourceAsStream("/schema.sql");
         Statement st = IMEnv.getDB().createStatement()) {
      // The resource is split at every semicolon, so schema.sql may hold semicolons only at
      // statement ends; blank pieces, such as the text after the last one, are skipped.
      for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
        if (!sql.isBlank()) {
          st.execute(sql);
        }
      }
      // Deleting after the schema runs clears rows left by earlier runs even where the schema
      // statements leave existing tables in place.
      st.execute("delete from TARGETS");
      st.execute("delete from STUDIES");
    }
  }

  /**
   * A request holding these parameters and headers.
   */
  public static HttpServletRequest request(Map<String, String[]> params, Map<String, String> headers) {
    return (HttpServletRequest) Proxy.newProxyInstance(TestDb.class.getClassLoader(),
        new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
          // Only these three methods are answered, and any other call fails with
          // UnsupportedOperationException naming that method. getParameter gives the first value,
          // or null for an absent name.
          switch (method.getName()) {
            case "getParameterMap": return params;
            case "getParameter": return params.containsKey(args[0]) ? params.get(args[0])[0] : null;
            case "getHeader": return headers.get(args[0]);
            default: throw new UnsupportedOperationException(method.getName());
          }
        });
  }
}
