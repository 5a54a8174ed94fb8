/*
 * Defines the 'Number' expression function, which accepts exactly one argument of type string or
 * interval and yields an expression of type number. Both getSQL and getValue call getResult first,
 * so the argument check runs before either output is built.
 */
package mellevex.expression;

import mellevex.exception.IMException;

/**
* Expression function 'Number': converts a string or interval to a number.
*/
public class IMExpressionFunctionNumber extends IMExpressionFunction {

	public IMExpression getResult(IMExpressionContext _c, IMExpression[] _params) throws IMException {
		int params=_params.length;
		if (params!=1) {
			throw new IMException("Function 'Number' called with "+params+" parameters");
		}
		if (_params[0].getType() == "string" || _params[0].getType() == "interval") {
		   return new IMExpression("number");
		} else {
			throw new IMException("Function 'Number' called with illegal type: "+_params[0].getType());
		}
	}


	public IMExpression getSQL(IMExpressionContext _c, IMExpression[] _params) throws IMException {
		IMExpression result=getResult(_c,_params);
   	    // DECIMAL(20,6) allows 20 digits with 6 after the point, leaving 14 before it.
   	    String sqlPart=" CAST( "+_params[0].getSQL()+" AS  DECIMAL(20,6)) ";

		return new IMExpression(result.getType(),sqlPart);
	}


	public IMExpression getValue(IMExpressionContext _c, IMExpression[] _params) throws IMException {
		IMExpression result=getResult(_c,_params);

 	    // The argument's value is kept as it is; only the result type becomes number.
 	    return new IMExpression(result.getType(),"",null,_params[0].getValue());
	}

}
