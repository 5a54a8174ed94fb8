/*
 * Checks the number() expression function on one string argument: its result type, the SQL text it
 * builds and the value it computes. That SQL is then run on the test database to see the cast at
 * work. Too many arguments, or an argument of the wrong type, must throw IMException.
 */
package mellevex.expression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import mellevex.TestDb;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;

import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class IMExpressionFunctionNumberTest {

  IMExpressionFunctionNumber number = new IMExpressionFunctionNumber();
  IMExpressionContext context = new IMExpressionContext();

  @Test
  void numberOfStringRunsOnMariaDB() throws Exception {
    IMExpression[] params = {new IMExpression("string", "'1.5'", null, "1.5")};
    assertEquals("number", number.getResult(context, params).getType());
    IMExpression sql = number.getSQL(context, params);
    // DECIMAL(20,6) keeps six decimals, which is why the database returns 1.500000 below while
    // getValue keeps 1.5.
    assertEquals(" CAST( '1.5' AS  DECIMAL(20,6)) ", sql.getSQL());
    IMExpression value = number.getValue(context, params);
    assertEquals("number", value.getType());
    assertEquals("1.5", value.getValue());
    TestDb.setUp();
    ResultSet rs = IMEnv.getDB().createStatement().executeQuery("SELECT" + sql.getSQL());
    rs.next();
    assertEquals("1.500000", rs.getString(1));
  }

  @Test
  void wrongParametersThrow() {
    IMExpression text = new IMExpression("string", "'1'");
    // Two arguments must be rejected by getSQL, and a number argument must be rejected by
    // getValue.
    assertThrows(IMException.class, () -> number.getSQL(context, new IMExpression[] {text, text}));
    assertThrows(IMException.class, () -> number.getValue(context, new IMExpression[] {new IMExpression("number", "1")}));
  }
}
