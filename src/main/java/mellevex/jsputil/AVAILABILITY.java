package mellevex.jsputil;

/**
 * Where a study's scheduling can be done: here, on a device to redirect to, or nowhere.
 */
public enum AVAILABILITY {
  LOCAL,
  REDIRECT,
  NONE
}
