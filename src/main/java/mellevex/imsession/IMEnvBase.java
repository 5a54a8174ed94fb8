package mellevex.imsession;

/**
 * The program's settings: a JVM system property of the name where it is set, else the
 * environment variable.
 */
public class IMEnvBase {

  public static String getEnv(String name) {
    String value = System.getProperty(name);
    return value != null ? value : System.getenv(name);
  }
}
