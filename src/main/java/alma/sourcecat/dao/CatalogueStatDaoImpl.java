/*
 * Reports, for each catalogue, how many distinct sources and measurements it holds and how many of
 * those measurements are valid, using one grouped query through a JdbcTemplate. setDataSource must
 * run before cataloguesStat.
 */
package alma.sourcecat.dao;

import alma.sourcecat.model.CatalogueStat;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;

/**
 * Catalogue statistics DAO implementation: distinct sources, measurements and valid measurements
 * of each catalogue.
 */
public final class CatalogueStatDaoImpl implements CatalogueStatDao {

	/** JDBC template object */
	private JdbcTemplate jdbcTmpl;

	/**
	 * The LEFT JOIN keeps a catalogue without measurements as one row of nulls, which every COUNT
	 * skips, so it reports 0, 0, 0; the CASE is null unless valid is 1, so two valid and one
	 * invalid measurement give measurements 3 and valid 2.
	 */
	final String cataloguesStatSql =
			"SELECT c.catalogue_id, c.catalogue_name, "
			+ "    COUNT(DISTINCT m.source_id) AS sources, "
			+ "    COUNT(m.measurement_id) AS measurements, "
			+ "    COUNT(CASE WHEN m.valid = 1 THEN 1 END) AS valid "
			+ "FROM catalogues c "
			+ "    LEFT JOIN measurements m ON m.catalogue_id = c.catalogue_id "
			+ "GROUP BY c.catalogue_id, c.catalogue_name "
			+ "ORDER BY c.catalogue_name";

	public void setDataSource(final DataSource dataSource) {
		this.jdbcTmpl = new JdbcTemplate(dataSource);
	}

	@Override
	public List<CatalogueStat> cataloguesStat() {
		// The mapper reads the aliases sources, measurements and valid defined in the query above.
		return jdbcTmpl.query(cataloguesStatSql, new ParameterizedRowMapper<CatalogueStat>() {
			@Override
			public CatalogueStat mapRow(ResultSet result, int rowNum) throws SQLException {
				return new CatalogueStat(result.getInt("catalogue_id"), result.getString("catalogue_name"),
						result.getInt("sources"), result.getInt("measurements"), result.getInt("valid"));
			}
		});
	}
}
