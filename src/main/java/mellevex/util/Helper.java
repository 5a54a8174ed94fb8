/*
 * Static helpers used across the program: logging through the java.util.logging logger "mellevex",
 * stack traces as text, HTML and URL encoding, file reading, a sorted properties dump, query
 * strings rebuilt from request parameters, and shell commands.
 */
package mellevex.util;

import mellevex.imsession.IMRequest;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class Helper {

  private static final Logger LOG = Logger.getLogger("mellevex");

  public static void DEBUG(String where, String msg) {
    // Logged at FINE, so it appears only when the logger or its handlers let FINE through.
    LOG.fine(where + ": " + msg);
  }

  public static void DEBUG(String msg) {
    LOG.fine(msg);
  }

  public static void ERRORLOG(String where, String msg) {
    LOG.severe(where + ": " + msg);
  }

  public static String throwable2String(Throwable t) {
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }

  public static String toString(Throwable t) {
    return throwable2String(t);
  }

  /**
   * null gives "".
   */
  public static String htmlEncode(String s) {
    if (s == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder(s.length());
    for (char c : s.toCharArray()) {
      // Each of the five HTML-special characters becomes its entity, so "a<'b'" gives
      // "a&lt;&#39;b&#39;"; other characters pass unchanged.
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  public static String URLEncode(String s) {
    // Encodes as form data in UTF-8: a space becomes "+", and "a&b" becomes "a%26b".
    return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  /**
   * The file's text, or null when it cannot be read.
   */
  public static String readTextFile(String fileName) {
    try {
      return new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      return null;
    }
  }

  public static String props2String(Properties props) {
    StringBuilder sb = new StringBuilder();
    // Names are sorted, so properties b=2 and a=1 give the lines a=1 then b=2, each ending in a
    // newline.
    for (String name : new TreeSet<String>(props.stringPropertyNames())) {
      sb.append(name).append('=').append(props.getProperty(name)).append('\n');
    }
    return sb.toString();
  }

  /**
   * The request's parameters as a query string ("a=1&b=2"), leaving out those named in except.
   */
  public static String passParamsExcept(HttpServletRequest req, Set<String> except) {
    return passParamsExcept(new IMRequest(req), except);
  }

  public static String passParamsExcept(IMRequest req, Set<String> except) {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String[]> e : req.getParameterMap().entrySet()) {
      if (except.contains(e.getKey())) {
        continue;
      }
      // A parameter with several values is repeated: a with values 1 and 2 gives "a=1&a=2".
      for (String value : e.getValue()) {
        sb.append('&').append(URLEncode(e.getKey())).append('=').append(URLEncode(value));
      }
    }
    // Drops the leading '&'; when no parameters are left the result is "".
    return sb.length() > 0 ? sb.substring(1) : "";
  }

  /**
   * Runs the words joined by spaces through /bin/sh -c, so shell quoting in them is honoured.
   * Standard output is dropped; standard error is kept in the result.
   */
  public static RunCommandResult runCommandEx(String[] cmd, File workDir) {
    try {
      // Because the words are joined with spaces, an argument holding a space becomes several
      // shell words unless it carries its own quotes.
      Process p = new ProcessBuilder("/bin/sh", "-c", String.join(" ", cmd))
              .directory(workDir).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
      // Standard error is read to its end before waitFor, so the process cannot block on a full
      // error pipe.
      String error = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
      return new RunCommandResult(p.waitFor(), error);
    } catch (IOException | InterruptedException e) {
      ERRORLOG("Helper.runCommandEx", throwable2String(e));
      // A failure to start or wait returns exit value -1, with the exception's text as the error.
      return new RunCommandResult(-1, e.toString());
    }
  }
}
