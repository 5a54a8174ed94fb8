package mellevex.tables;

/**
 * A table page's query result; the field types are handed it and pass it on.
 */
public class Result {
}
