/*
 * Creates empty sources and removes source-type links through a JdbcTemplate that is built when
 * the data source is set, which must happen before either method is called.
 */
package alma.sourcecat.dao;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

public final class SourceDaoImpl implements SourceDao {

    private static final Log LOG = LogFactory.getLog(SourceDaoImpl.class);

    private JdbcTemplate jdbcTmpl;

    public void setDataSource(final DataSource dataSource) {
        this.jdbcTmpl = new JdbcTemplate(dataSource);
    }

	@Override
    public Boolean removeSourceType(Integer sourceId, Integer typeId) {
        // Returns false for a null id, for a delete that matched other than exactly one row, or
        // for any database error, which is logged rather than thrown.
        boolean success = false;

        if (sourceId == null || typeId == null) {
            return success;
        }

        final String deleteSourceTypeSql = "DELETE FROM source_type WHERE source_id = ? AND type_id = ?";

        try {
			int res = jdbcTmpl.update(deleteSourceTypeSql, sourceId, typeId);
			success = res == 1;
		} catch (DataAccessException e) {
			LOG.error(String.format("Could not remove type %s from source %s.", typeId, sourceId), e);
		}

        return success;
    }

    /**
     * A new id is drawn from the sequence first and then inserted, so the caller gets the id
     * without reading the row back.
     */
    final String newSourceIdSql = "SELECT source_id_seq.nextval FROM dual";
    final String insertSourceSql = "INSERT INTO sources (source_id) VALUES (?)";

	@Override
    public Integer addSource() {
    	// Unlike removeSourceType, errors here are not caught and reach the caller. Returns the
    	// new id, or 0 when the insert reports a row count other than one; the sequence value is
    	// used up either way.
    	final int sourceId = jdbcTmpl.queryForObject(newSourceIdSql, Integer.class);
    	final int res = jdbcTmpl.update(insertSourceSql, sourceId);

        return res == 1 ? sourceId : 0;
    }
}
