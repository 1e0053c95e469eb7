/*
 * Manages the links between sources and names and keeps an in-memory map from each source id to
 * that source's names. refreshCachedSourceNames rebuilds the map as a whole, first when the data
 * source is set. getAndCacheNames tops it up for one source, and getNamesForSource only reads it.
 * Adding and removing names write to the database but leave the map alone: additions show up after
 * a top-up or a refresh, removals only after a full refresh. getSources skips the cache and
 * queries in batches.
 */
package alma.sourcecat.dao;

import alma.sourcecat.model.SourceName;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

public final class SourceNameDaoImpl implements SourceNameDao {

    private static final Log LOG = LogFactory.getLog(SourceNameDaoImpl.class);

    private JdbcTemplate jdbcTmpl;
    /**
     * Starts as the immutable empty map, so the row handler's put would fail until
     * refreshCachedSourceNames replaces it with a filled ConcurrentHashMap.
     */
    private volatile Map<Integer, Collection<SourceName>> idNames = Collections.emptyMap();

	/**
	 * Appends each row to the given cache map. The set drops duplicate names and keeps them in
	 * SourceName's natural order.
	 */
	class SourceNameRowCallbackHandler implements RowCallbackHandler {
		private final Map<Integer, Collection<SourceName>> names;

		SourceNameRowCallbackHandler(final Map<Integer, Collection<SourceName>> names) {
			this.names = names;
		}

		@Override
		public void processRow(ResultSet rs) throws SQLException {
			Integer sourceId = rs.getInt("source_id");
			Integer nameId = rs.getInt("name_id");
			String name = rs.getString("source_name");
			// The get, putIfAbsent, get sequence lets two handlers filling the same map at once
			// end up sharing one set per source instead of one replacing the other's.
			Collection<SourceName> namesForId = names.get(sourceId);
			if (namesForId == null) {
				names.putIfAbsent(sourceId, new ConcurrentSkipListSet<SourceName>());
				namesForId = names.get(sourceId);
			}
			namesForId.add(new SourceName(nameId, name));
		}
	}

	/**
	 * Fills the cache at once, so the database must be reachable when the data source is set.
	 */
	public void setDataSource(final DataSource dataSource) {
		this.jdbcTmpl = new JdbcTemplate(dataSource);
		refreshCachedSourceNames();
	}

	/**
	 * Reuses the id of a names row whose source_name equals newName; otherwise it draws a new id
	 * from the sequence and inserts the name. It then links that id to the source. Returns the
	 * name id, or 0 for an empty name, a non-positive source id or any database error. Example:
	 * adding "X" to source 5 when "X" already has id 12 inserts only the link (5, 12) and returns
	 * 12.
	 */
	@Override
	public Integer addSourceName(final Integer sourceId, final String newName) {
		final String searchNameSql = "SELECT name_id FROM names WHERE source_name = ?";
		final String newNameIdSql = "SELECT name_id_seq.nextval FROM dual";
		final String addNameSql = "INSERT INTO names (name_id, source_name) VALUES (?, ?)";
		final String addSourceNameSql = "INSERT INTO source_name (source_id, name_id) VALUES (?, ?)";

		int nameId = 0;

		if (sourceId <= 0 || newName == null || newName.equals(""))
			return nameId;
			
		try {
			try {
				nameId = jdbcTmpl.queryForObject(searchNameSql, Integer.class, newName);
			} catch (EmptyResultDataAccessException e) {
				nameId = 0;
			}
	
			if (nameId == 0) {
				nameId = jdbcTmpl.queryForObject(newNameIdSql, Integer.class);
				jdbcTmpl.update(addNameSql, nameId, newName);
			}
	
			// Runs for both new and reused names; if this insert fails, the result becomes 0 even
			// when a names row was already inserted above.
			jdbcTmpl.update(addSourceNameSql, sourceId, nameId);
		} catch (DataAccessException e) {
			LOG.error(String.format("Add source name failed: %s %s.", 
					sourceId == null ? "null" : sourceId.toString(), newName), e);
			nameId = 0;
		}
		
		return nameId;
	}

	/**
	 * Deletes the link first, and only when exactly one link row went away does it try to delete
	 * the name. If that second delete fails on an integrity constraint, the failure is logged at
	 * debug level and still counts as success. Any other error from either delete ends in false,
	 * even though the link may already be gone.
	 */
	@Override
    public Boolean removeSourceName(final Integer sourceId, final Integer nameId) {
        final String deleteSourceNameSql = "DELETE FROM source_name WHERE source_id = ? AND name_id = ?";
        final String deleteNameSql = "DELETE FROM names WHERE name_id = ?";

        boolean success = false;

        if (sourceId == null || nameId == null)
           return false;

        try {
			if (jdbcTmpl.update(deleteSourceNameSql, sourceId, nameId) == 1) {
				try {
					// the name itself stays if other sources still reference it
					jdbcTmpl.update(deleteNameSql, nameId);
				} catch (DataIntegrityViolationException e) {
					LOG.debug(String.format("Name %d not deleted.", nameId), e);
				}
				
				success = true;
			}			
		} catch (DataAccessException e) {
			LOG.error(String.format("Could not remove name %s from source %s.", nameId, sourceId), e);
		}

        return success;
    }

    /**
     * Reads the current map without touching the database. Returns null for a source with no
     * cached names; otherwise it returns the set object held in the cache.
     */
    @Override
	public Collection<SourceName> getNamesForSource(final Integer sourceId) {
		return idNames.get(sourceId);
	}

    /**
     * A database error propagates and leaves the previous map in place, since the field is
     * assigned only after the query completes.
     */
    @Override
	public void refreshCachedSourceNames() {
        final String sql = "select sn.source_id, n.name_id, n.source_name from source_name sn"
	    + "   inner join names n"
	    + "     on n.name_id = sn.name_id";
        if (LOG.isDebugEnabled()) {
        	LOG.debug("-> cacheAllNames");
        }

        // start a-new, and let readers see the old cache until the new one is filled
        final Map<Integer, Collection<SourceName>> names = new ConcurrentHashMap<Integer, Collection<SourceName>>();

		jdbcTmpl.query(sql,
		new SourceNameRowCallbackHandler(names)
		);
		// This single volatile write makes the fully built map visible to readers on other
		// threads.
		idNames = names;

		if (LOG.isDebugEnabled()) {
			LOG.debug("cached " + idNames.size());
		}

		if (LOG.isDebugEnabled())
			LOG.debug("<- cacheAllNames");
	}

    /**
     * Merges one source's rows into the current map instead of rebuilding it, so names removed
     * from the database stay cached until a full refresh. Returns the source's cached set, or null
     * when no name is cached for it.
     */
    @Override
	public Collection<SourceName> getAndCacheNames(final Integer sourceId) {
        final String sql = "select sn.source_id, n.name_id, n.source_name from source_name sn"
	    + "   inner join names n"
	    + "     on n.name_id = sn.name_id where sn.source_id = ?";
        if (LOG.isDebugEnabled()) {
        	LOG.debug("-> cacheAllNames");
        }

		// Adds to the existing cache; names already present are kept, since the set ignores
		// duplicates.
		jdbcTmpl.query(sql,
		new Object[] {sourceId},
		new SourceNameRowCallbackHandler(idNames)
		);

		if (LOG.isDebugEnabled())
			LOG.debug("<- cacheAllNames");

		return idNames.get(sourceId);
	}

	@Override
	public Map<Integer, List<SourceName>> getSources(final Set<Integer> sourceIds) {
		// Unlike the cache's sets, these lists keep row order and may repeat a name. An empty
		// sourceIds set gives an empty map without any query, and a source with no names gets no
		// key.
		final Map<Integer, List<SourceName>> sourceNames = new HashMap<Integer, List<SourceName>>();

		final List<Integer> ids = new ArrayList<Integer>(sourceIds);
		// query in chunks of at most 1000 ids
		for (int i = 0; i < ids.size(); i += 1000) {
			final List<Integer> subList = ids.subList(i, Math.min(i + 1000, ids.size()));
			// The slice's toString becomes the IN list, so [3, 7] turns into (3, 7).
			final String sql = "select sn.source_id, n.name_id, n.source_name from source_name sn"
			+ "   inner join names n"
			+ "     on sn.name_id = n.name_id"
			+ " where source_id in " + subList.toString().replace('[', '(').replace(']', ')');

			jdbcTmpl.query(sql, new RowCallbackHandler() {

				@Override
				public void processRow(final ResultSet rs) throws SQLException {
					final Integer sourceId = rs.getInt("source_id");

					List<SourceName> existingSourceNames = sourceNames.get(sourceId);
					if (existingSourceNames == null) {
						existingSourceNames = new ArrayList<SourceName>();
						sourceNames.put(sourceId, existingSourceNames);
					}
					// get needed vars by name
					existingSourceNames.add(new SourceName(rs.getInt("name_id"), rs.getString("source_name")));
				}
			});
		}

		return sourceNames;
	}
}
