/*
 * Reads and writes the types and source_type tables through a JdbcTemplate and keeps an in-memory
 * map from source id to its type ids. setDataSource must run before any other method, since it
 * creates the template and loads every source_type row into the map. addSourceType adds to the map
 * after a successful insert, and getTypesOfSource answers only from the map, while getTypes always
 * queries the table in batches. removeType and addType leave the map unchanged.
 */
package alma.sourcecat.dao;

import alma.sourcecat.model.Type;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;

/**
 * Type DAO implementation.
 */
public final class TypeDaoImpl implements TypeDao {

	private static final Log LOG = LogFactory.getLog(TypeDaoImpl.class);
	/**
	 * Map of source id to type ids for that source, kept in step by addSourceType.
	 */
	final Map<Integer, Collection<Integer>> idTypes = new ConcurrentHashMap<Integer, Collection<Integer>>();

	/** JDBC template object */
	private JdbcTemplate jdbcTmpl;

	/**
	 * Row mapper for type entity.
	 */
	private static class RowMapper implements ParameterizedRowMapper<Type> {

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.springframework.jdbc.core.simple.ParameterizedRowMapper#mapRow
		 * (java.sql.ResultSet, int)
		 */
		@Override
		public Type mapRow(ResultSet result, int rowNum) throws SQLException {

			return new Type(result.getInt("type_id"), result
					.getString("type_name"));
		}
	}

	final String listTypesSql = 
			"SELECT type_id, type_name " + "FROM types "
			+ "ORDER BY type_name";

	final String addSourceTypeSql = 
			"INSERT INTO source_type "
			+ "(source_id, type_id) " + "VALUES (?, ?)";

	final String newTypeIdSql = 
			"SELECT type_id_seq.nextval "
			+ "FROM dual";

	final String insertTypeSql =
			"INSERT INTO types "
			+ "    (type_id, type_name) "
			+ "VALUES (?, ?)";

	final String deleteTypeSql =
			"DELETE FROM types " +
			"WHERE type_id = ?";

	public static final RowMapper rowMapper = new RowMapper();

	/**
	 * Set the data source and load the type cache.
	 * 
	 * @param dataSource
	 *            The data source.
	 */
	public void setDataSource(final DataSource dataSource) {
		// The template has to exist before the cache load queries through it.
		this.jdbcTmpl = new JdbcTemplate(dataSource);

		// cache all types
		cacheAllTypes();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see alma.sourcecat.dao.TypeDao#addType(java.lang.String)
	 */
	@Override
	public Integer addType(final String name) {

		// get new type id
		int typeId = jdbcTmpl.queryForObject(newTypeIdSql, Integer.class);

		// add new type
		int res = 0;
		// The sequence value is taken before the insert, so when the insert fails that value is
		// left unused and 0 is returned.
		try {
			res = jdbcTmpl.update(insertTypeSql, new Object[] {
					typeId, name });
		} catch (DataAccessException e) {
			res = 0;
		}

		// return new typeId?
		typeId = (res == 1 ? typeId : 0);

		return typeId;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see alma.sourcecat.dao.TypeDao#removeType(java.lang.Integer)
	 */
	@Override
	public Boolean removeType(final Integer typeId) {
		boolean success = false;
		if (typeId != null) {
			try {
				// True only when exactly one row is deleted; an unknown id gives false.
				success = jdbcTmpl.update(deleteTypeSql,
						new Object[] { typeId }) == 1;

			} catch (DataAccessException e) {
				success = false;
			}
		}
		return success;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see alma.sourcecat.dao.TypeDao#addSourceType(java.lang.Integer,
	 * java.lang.Integer)
	 */
	@Override
	public Boolean addSourceType(final Integer sourceId, final Integer typeId) {
		
		boolean success = false;
		
		if (sourceId != null && typeId != null) {
			try {
				// add type to source
				int rowsAffected = jdbcTmpl.update(addSourceTypeSql,
						new Object[] { sourceId, typeId });
				// The cache is updated only after the insert reports one row, so it never holds a
				// pair the table refused.
				if (rowsAffected == 1) {
					success = true;
					cacheSourceType(sourceId, typeId);
				}
	
			} catch (DataAccessException e) {
				// Errors are logged and turn into a false result with the cache untouched.
				LOG.error(String.format("Could not add type %d to source %d.",
						typeId, sourceId), e);
			}
		}
		
		return success;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see alma.sourcecat.dao.TypeDao#listTypes()
	 */
	@Override
	public List<Type> listTypes() {
		return jdbcTmpl.query(listTypesSql, rowMapper);
	}

	@Override
	public Map<Integer, List<Integer>> getTypes(Set<Integer> sourceIds) {
		final Map<Integer, List<Integer>> types = new HashMap<Integer, List<Integer>>();
		// Ids are copied to a list so they can be sliced into batches of at most 1000; for example
		// 2500 ids give the slices 0 to 999, 1000 to 1999 and 2000 to 2499. An empty set runs no
		// query and returns an empty map.
		final List<Integer> ids = new ArrayList<Integer>(sourceIds);
		for (int i = 0; i < ids.size(); i += 1000) {
			List<Integer> subList = ids.subList(i, Math.min(i + 1000, ids.size()));

			// List.toString gives "[1, 2, 3]", which the two replaces turn into the SQL list "(1,
			// 2, 3)".
			String sql = "select source_id, type_id from source_type where source_id in "
					+ subList.toString().replace('[', '(').replace(']', ')');

			jdbcTmpl.query(sql, new RowCallbackHandler() {
				@Override
				public void processRow(ResultSet rs) throws SQLException {
					Integer sourceId = rs.getInt("source_id");
					// Each source gets one list collecting its type ids from all its rows; sources
					// without rows are absent from the map.
					List<Integer> existingTypes = types.get(sourceId);
					if (existingTypes == null) {
						existingTypes = new ArrayList<Integer>();
						types.put(sourceId, existingTypes);
					}
					existingTypes.add(rs.getInt("type_id"));
				}
			});
		}
		return types;
	}

	private void cacheAllTypes() {

		// loads every source/type pair into the cache

		String sql = "select source_id, type_id " + "from source_type";
		if (LOG.isDebugEnabled()) {
			LOG.debug("-> cacheAllTypes");
		}

		// cache all types
		final AtomicInteger count = new AtomicInteger(0);

		jdbcTmpl.query(sql, new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				// map current row
				Integer sourceId = rs.getInt("source_id");
				Integer typeId = rs.getInt("type_id");

				// build type data
				cacheSourceType(sourceId, typeId);
				// The counter is an AtomicInteger so the anonymous handler can change it through a
				// final reference; it feeds only the debug log.
				count.incrementAndGet();
			}
		});
		if (LOG.isDebugEnabled()) {
			LOG.debug("cached " + count.intValue());
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("<- cacheAllTypes");
		}

	}

	/**
	 * Adds one source/type pair to the cache; safe while searches read it.
	 */
	private void cacheSourceType(final Integer sourceId, final Integer typeId) {
		// putIfAbsent keeps a list another thread has already stored, and the copy-on-write list
		// lets readers iterate while an id is appended. The same pair added twice is stored twice.
		idTypes.putIfAbsent(sourceId, new CopyOnWriteArrayList<Integer>());
		idTypes.get(sourceId).add(typeId);
	}

	@Override
	public Collection<Integer> getTypesOfSource(Integer sourceId) {
		// Returns the cached list itself, or null for a source with no cached type.
		return idTypes.get(sourceId);
	}

}
