/*
 * Stores and reads catalogue rows through a JdbcTemplate built in setDataSource, which must
 * therefore run before any other method. New ids are drawn from the catalogue_id_seq sequence
 * before the insert, listings come back ordered by name, and add and remove turn database errors
 * into 0 or false instead of throwing.
 */
package alma.sourcecat.dao;

import alma.sourcecat.model.Catalogue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;

/**
 * Catalogue DAO implementation.
 */
public final class CatalogueDaoImpl implements CatalogueDao {

	/** JDBC template object */
	private JdbcTemplate jdbcTmpl;

	/**
	 * Row mapper for catalogue entity.
	 */
	private static class RowMapper implements ParameterizedRowMapper<Catalogue> {

		@Override
		public Catalogue mapRow(ResultSet result, int rowNum) throws SQLException {

			// Reads the two columns selected by listCataloguesSql; any query built for this mapper
			// must select both.
			return new Catalogue(result.getInt("catalogue_id"), result
					.getString("catalogue_name"));
		}
	}

	final String listCataloguesSql =
			"SELECT catalogue_id, catalogue_name " + "FROM catalogues "
			+ "ORDER BY catalogue_name";

	final String newCatalogueIdSql =
			"SELECT catalogue_id_seq.nextval "
			+ "FROM dual";

	final String insertCatalogueSql =
			"INSERT INTO catalogues "
			+ "    (catalogue_id, catalogue_name) "
			+ "VALUES (?, ?)";

	final String deleteCatalogueSql =
			"DELETE FROM catalogues " +
			"WHERE catalogue_id = ?";

	/**
	 * Holds no state, so one instance serves every listing.
	 */
	public static final RowMapper rowMapper = new RowMapper();

	public void setDataSource(final DataSource dataSource) {
		this.jdbcTmpl = new JdbcTemplate(dataSource);
	}

	@Override
	public Integer addCatalogue(final String name) {

		// get new catalogue id
		int catalogueId = jdbcTmpl.queryForObject(newCatalogueIdSql, Integer.class);

		// add new catalogue
		int res = 0;
		// Only the insert is guarded: the sequence value is used up even when the insert fails,
		// and an error in the sequence query still propagates.
		try {
			res = jdbcTmpl.update(insertCatalogueSql, catalogueId, name);
		} catch (DataAccessException e) {
			res = 0;
		}

		// Exactly one inserted row gives the new id; a caught DataAccessException or any other
		// count gives 0.
		return res == 1 ? catalogueId : 0;
	}

	@Override
	public Boolean removeCatalogue(final Integer catalogueId) {
		boolean success = false;
		// A null id deletes nothing and returns false, and so does an id with no row, since update
		// then reports 0.
		if (catalogueId != null) {
			try {
				success = jdbcTmpl.update(deleteCatalogueSql, catalogueId) == 1;
			} catch (DataAccessException e) {
				success = false;
			}
		}
		return success;
	}

	@Override
	public List<Catalogue> listCatalogues() {
		return jdbcTmpl.query(listCataloguesSql, rowMapper);
	}

	@Override
	public Map<Integer, String> getCatalogues() {
		final Map<Integer, String> catalogues = new HashMap<Integer, String>();
		// The list arrives ordered by name, but the HashMap keeps no order, so callers get an
		// id-to-name map with no set sequence.
		for (Catalogue catalogue : listCatalogues()) {
			catalogues.put(catalogue.getId(), catalogue.getName());
		}
		return catalogues;
	}
}
