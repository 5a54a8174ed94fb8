package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class IMProperties {

  /**
   * Writes one key into the properties file CONF_DIR/file, keeping its other keys; the file is
   * made when missing.
   */
  public static void setValueInFile(String file, String key, String value) {
    File f = new File(IMEnvBase.getEnv("CONF_DIR"), file);
    Properties props = new Properties();
    try {
      if (f.exists()) {
        try (InputStream in = new FileInputStream(f)) {
          props.load(in);
        }
      }
      props.setProperty(key, value);
      try (OutputStream out = new FileOutputStream(f)) {
        props.store(out, null);
      }
    } catch (IOException e) {
      Helper.ERRORLOG("IMProperties.setValueInFile", Helper.throwable2String(e));
    }
  }
}
