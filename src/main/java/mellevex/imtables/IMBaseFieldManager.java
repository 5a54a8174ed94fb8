package mellevex.imtables;

/**
 * The fields of a table page; the field types are handed it and pass it on.
 */
public class IMBaseFieldManager {
}
