/*
 * Stores and reads frequency ranges, each a name with a minimum and maximum frequency, through a
 * JdbcTemplate that setDataSource must build first. Ids are drawn from range_id_seq before the
 * insert, listings are ordered by range_name, and add and remove report failure as 0 or false
 * rather than throwing.
 */
package alma.sourcecat.dao;

import alma.sourcecat.model.Range;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;

/**
 * Range DAO implementation.
 */
public final class RangeDaoImpl implements RangeDao {

	/** JDBC template object */
	private JdbcTemplate jdbcTmpl;

	/**
	 * Row mapper for range entity.
	 */
	private static class RowMapper implements ParameterizedRowMapper<Range> {

		@Override
		public Range mapRow(ResultSet result, int rowNum) throws SQLException {

			// getDouble turns a null frequency column into 0.0.
			return new Range(result.getInt("range_id"), result.getString("range_name"),
					result.getDouble("frequency_min"), result.getDouble("frequency_max"));
		}
	}

	final String listRangesSql =
			"SELECT range_id, range_name, frequency_min, frequency_max "
			+ "FROM ranges " + "ORDER BY range_name";

	final String newRangeIdSql =
			"SELECT range_id_seq.nextval "
			+ "FROM dual";

	final String insertRangeSql =
			"INSERT INTO ranges "
			+ "    (range_id, range_name, frequency_min, frequency_max) "
			+ "VALUES (?, ?, ?, ?)";

	final String deleteRangeSql =
			"DELETE FROM ranges " +
			"WHERE range_id = ?";

	public static final RowMapper rowMapper = new RowMapper();

	public void setDataSource(final DataSource dataSource) {
		this.jdbcTmpl = new JdbcTemplate(dataSource);
	}

	@Override
	public Integer addRange(final String name, final Double fMin, final Double fMax) {

		// get new range id
		int rangeId = jdbcTmpl.queryForObject(newRangeIdSql, Integer.class);

		// add new range
		int res = 0;
		// Only the insert is guarded; the sequence value is used up even when the insert fails.
		try {
			res = jdbcTmpl.update(insertRangeSql, rangeId, name, fMin, fMax);
		} catch (DataAccessException e) {
			res = 0;
		}

		// One inserted row gives the new id; anything else gives 0.
		return res == 1 ? rangeId : 0;
	}

	@Override
	public Boolean removeRange(final Integer rangeId) {
		boolean success = false;
		// Null or an id with no row returns false, so removing the same range twice gives true and
		// then false.
		if (rangeId != null) {
			try {
				success = jdbcTmpl.update(deleteRangeSql, rangeId) == 1;
			} catch (DataAccessException e) {
				success = false;
			}
		}
		return success;
	}

	@Override
	public List<Range> listRanges() {
		return jdbcTmpl.query(listRangesSql, rowMapper);
	}
}
