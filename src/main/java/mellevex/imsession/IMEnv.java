package mellevex.imsession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The database connection and the properties files under CONF_DIR.
 */
public class IMEnv extends IMEnvBase {

  public static final String GUI_CONF = "gui.conf";

  private static Connection s_db;

  /**
   * One connection to DB_URL, opened again when it was closed.
   */
  public static synchronized Connection getDB() throws SQLException {
    if (s_db == null || s_db.isClosed()) {
      s_db = DriverManager.getConnection(getEnv("DB_URL"), getEnv("DB_USER"), getEnv("DB_PASSWORD"));
    }
    return s_db;
  }

  /**
   * Reads key from the properties file CONF_DIR/file; a missing file or key gives defValue.
   */
  public static String getConfigProperty(String file, String key, String defValue) {
    try {
      return loadConfig(file).getProperty(key, defValue);
    } catch (IOException e) {
      return defValue;
    }
  }

  /**
   * The properties file CONF_DIR/file.
   */
  public static Properties loadConfig(String file) throws IOException {
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(new File(getEnv("CONF_DIR"), file))) {
      props.load(in);
    }
    return props;
  }
}
