package mellevex.exception;

/**
 * The program's checked exception.
 */
public class IMException extends Exception {

  public IMException(String message) {
    super(message);
  }
}
