package mellevex.expression;

import mellevex.exception.IMException;

/**
 * A function of the expression language: its result type, its SQL form and its value for the
 * given parameters.
 */
public abstract class IMExpressionFunction {

	public abstract IMExpression getResult(IMExpressionContext _c, IMExpression[] _params) throws IMException;

	public abstract IMExpression getSQL(IMExpressionContext _c, IMExpression[] _params) throws IMException;

	public abstract IMExpression getValue(IMExpressionContext _c, IMExpression[] _params) throws IMException;
}
