/*
 * Stand-in for the Oracle server: a JDBC driver that hands every statement on to PostgreSQL's
 * driver. It registers for URLs that start with jdbc:oracle-standin: and connects to the URL that
 * follows, with jdbc: in front (jdbc:oracle-standin:postgresql://localhost/sourcecat). On the way it
 * rewrites the Oracle idioms that PostgreSQL lacks: "SELECT x_seq.nextval FROM dual" becomes
 * "SELECT nextval('x_seq')", and :name bind markers that reach JDBC as they are become ?. A
 * java.sql.Date is bound as a timestamp, since an Oracle DATE keeps its time of day.
 */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleStandInDriver implements Driver {

	static final String PREFIX = "jdbc:oracle-standin:";

	private static final Pattern NEXTVAL = Pattern.compile("(?i)SELECT\\s+(\\w+)\\.nextval\\s+FROM\\s+dual");

	/** A quoted literal, kept as it is, or a :name marker. */
	private static final Pattern MARKER = Pattern.compile("'[^']*'|(?<![:\\w]):[A-Za-z_]\\w*");

	static {
		try {
			DriverManager.registerDriver(new OracleStandInDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	static String rewrite(String sql) {
		sql = NEXTVAL.matcher(sql).replaceAll("SELECT nextval('$1')");
		Matcher m = MARKER.matcher(sql);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(out, m.group().startsWith("'") ? Matcher.quoteReplacement(m.group()) : "?");
		}
		return m.appendTail(out).toString();
	}

	/**
	 * Wraps a connection or statement: SQL handed to prepare*, execute*, addBatch or nativeSQL is
	 * rewritten, statements made are wrapped too, and setDate binds a timestamp.
	 */
	private static Object wrap(final Object target, Class<?> type) {
		return Proxy.newProxyInstance(OracleStandInDriver.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			String name = method.getName();
			if (args != null && args.length > 0 && args[0] instanceof String
					&& (name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch") || name.equals("nativeSQL"))) {
				args[0] = rewrite((String) args[0]);
			}
			if ((name.equals("setDate") || name.equals("setObject")) && args.length == 2 && args[1] instanceof java.sql.Date) {
				((PreparedStatement) target).setTimestamp((Integer) args[0], new Timestamp(((java.util.Date) args[1]).getTime()));
				return null;
			}
			try {
				Object result = method.invoke(target, args);
				return result instanceof Statement ? wrap(result, method.getReturnType()) : result;
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		return (Connection) wrap(DriverManager.getConnection("jdbc:" + url.substring(PREFIX.length()), info), Connection.class);
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
