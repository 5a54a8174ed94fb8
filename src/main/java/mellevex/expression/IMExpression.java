package mellevex.expression;

/**
 * A typed expression: its type ("string", "number", ...), its SQL form and its value.
 */
public class IMExpression {

	private final String m_type;
	private final String m_sql;
	private final String m_name;
	private final String m_value;

	public IMExpression(String type) {
		this(type, null);
	}

	public IMExpression(String type, String sql) {
		this(type, sql, null, null);
	}

	public IMExpression(String type, String sql, String name, String value) {
		m_type = type;
		m_sql = sql;
		m_name = name;
		m_value = value;
	}

	/**
	 * The very string handed to the constructor.
	 */
	public String getType() {
		return m_type;
	}

	public String getSQL() {
		return m_sql;
	}

	public String getValue() {
		return m_value;
	}
}
