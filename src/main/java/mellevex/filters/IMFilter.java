package mellevex.filters;

/**
 * The filter that a table page shows above a field's column.
 */
public class IMFilter {
}
