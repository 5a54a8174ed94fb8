package mellevex.expression;

/**
 * What an expression is evaluated in; handed through to the functions.
 */
public class IMExpressionContext {
}
