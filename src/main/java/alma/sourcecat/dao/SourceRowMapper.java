/*
 * Builds one Source from the rows of a joined catalogue query, filling the Source object passed to
 * the constructor rather than returning a new one per row. Each row may carry one name, one type
 * and one measurement, and the three id sets record which of them have already been added, so rows
 * that repeat an item across the join add it only once. The sets live as long as the mapper, so
 * each instance serves one Source and one query, and the caller reads the filled Source
 * afterwards.
 */
package alma.sourcecat.dao;

import alma.sourcecat.model.Measurement;
import alma.sourcecat.model.Source;
import alma.sourcecat.model.SourceName;
import alma.sourcecat.model.Type;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;

/**
 * Row mapper for results of catalogue search query.
 */
class SourceRowMapper implements ParameterizedRowMapper<Source> {
	
	private static final Log LOG = LogFactory.getLog(SourceRowMapper.class);

	private final Source source;
	private final HashSet<Integer> names;
	private final HashSet<Integer> types;
	private final HashSet<Integer> measurements;
	
	public SourceRowMapper(Source source) {
		this.source = source;
		names = new HashSet<Integer>();
		types = new HashSet<Integer>();
		measurements = new HashSet<Integer>();
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.springframework.jdbc.core.RowMapper#mapRow(java.sql.ResultSet,
	 * int)
	 */
	@Override
	public Source mapRow(final ResultSet result, final int rowNum)
			throws SQLException {
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("-> mapRow(" + rowNum + ")");
		}
		
		if (LOG.isDebugEnabled()) {
		  LOG.debug("source id: " + result.getInt("source_id"));
		}

		// The id is taken from the first row only, while the Source still has the default 0.
		if (source.getId() == 0) {
			source.setId(result.getInt("source_id"));
		}

		int nameId = result.getInt("name_id");
		// getInt returns 0 for SQL NULL, so rows without a joined name skip this. For example, 2
		// names joined with 3 measurements give 6 rows, yet each name is added once.
		if (nameId > 0 && !names.contains(nameId))   {
			source.addName(new SourceName(nameId, result.getString("source_name")));
			names.add(nameId);
		}
		
		int typeId = result.getInt("type_id");
		if (typeId > 0 && !types.contains(typeId))   {
			
			source.addType(new Type(typeId, result.getString("type_name")));
			types.add(typeId);
			
		}
		
		int measurementId = result.getInt("measurement_id");
		if (measurementId > 0 && !measurements.contains(measurementId))   {
			Double extension = null;
			// Extension is read as text; a value that does not parse as a double stays null
			// instead of failing the row.
			String value = result.getString("extension"); 
			if (value != null) {
				try{
					extension = Double.parseDouble(value);
				} catch (NumberFormatException e) {
					//ignore
				}
				
			}
			if (LOG.isDebugEnabled()) {
			    LOG.debug("adding measurement");
				}
						
			// The valid column becomes true for any nonzero value.
			Measurement measurement = new Measurement(measurementId, result.getInt("catalogue_id"), source.getId(), result.getDouble("ra"), result.getString("ra_uncertainty"), result.getDouble("dec"), 
							result.getString("dec_uncertainty"), result.getDouble("frequency"), result.getDouble("flux"),result.getString("flux_uncertainty"), 
							result.getString("degree"), result.getString("degree_uncertainty"), result.getString("angle"), result.getString("angle_uncertainty"),
								extension , result.getString("fluxratio"),result.getString("origin"), result.getDate("date_observed"), result.getInt("valid") != 0);
			// getDouble gives 0 for SQL NULL, so wasNull is what tells a missing bound from a real
			// 0; a missing bound leaves the setter uncalled.
			Double uvMin = result.getDouble("uvmin");
			if (!result.wasNull()) {
			    LOG.debug("UVMIN was not null: " + uvMin);
					measurement.setUvMin(uvMin);
			}
			else {
			    LOG.debug("JDBC said uvMin was null");
			}
			Double uvMax = result.getDouble("uvmax");
			if (!result.wasNull())
			{
				measurement.setUvMax(uvMax); 
			}
			source.addMeasurement(measurement);
			measurements.add(measurementId);
		}
		if (LOG.isDebugEnabled()) {
		LOG.debug("<- mapRow");
		}

		// Always returns null: the result is the Source given to the constructor.
		return null;
		
	}
}
