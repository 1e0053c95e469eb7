package alma.sourcecat.dao;

import alma.sourcecat.model.Measurement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Adds a measurement to the given list for each row of a measurement search. When generateSql
 * bound max_sources, only the measurements of the first max_sources distinct sources, in row
 * order, are kept. After a cone search (ra and dec bound, in radians) each measurement gets its
 * angular distance from the centre.
 */
public class MeasurementResultSetExtractor implements ResultSetExtractor<List<Measurement>> {

	private final List<Measurement> measurements;
	private final MapSqlParameterSource args;

	public MeasurementResultSetExtractor(List<Measurement> measurements, MapSqlParameterSource args) {
		this.measurements = measurements;
		this.args = args;
	}

	@Override
	public List<Measurement> extractData(ResultSet rs) throws SQLException {

		Integer maxSources = args.hasValue("max_sources") ? (Integer) args.getValue("max_sources") : null;
		boolean cone = args.hasValue("ra") && args.hasValue("dec");
		Set<Integer> sources = new HashSet<Integer>();

		while (rs.next()) {

			int sourceId = rs.getInt("source_id");
			if (maxSources != null && !sources.contains(sourceId) && sources.size() >= maxSources) {
				continue;
			}
			sources.add(sourceId);

			Measurement measurement = new Measurement(rs.getInt("measurement_id"), rs.getInt("catalogue_id"), sourceId,
					rs.getDouble("ra"), rs.getString("ra_uncertainty"), rs.getDouble("dec"), rs.getString("dec_uncertainty"),
					rs.getDouble("frequency"), rs.getDouble("flux"), rs.getString("flux_uncertainty"),
					rs.getString("degree"), rs.getString("degree_uncertainty"), rs.getString("angle"), rs.getString("angle_uncertainty"),
					getDouble(rs, "extension"), rs.getString("fluxratio"), rs.getString("origin"), rs.getTimestamp("date_observed"),
					rs.getInt("valid") != 0);
			Double uvMin = getDouble(rs, "uvmin");
			if (uvMin != null) {
				measurement.setUvMin(uvMin);
			}
			Double uvMax = getDouble(rs, "uvmax");
			if (uvMax != null) {
				measurement.setUvMax(uvMax);
			}
			measurement.setBandName(rs.getString("bandName"));

			if (cone) {
				measurement.setSeparationInDegrees(separation((Double) args.getValue("ra"), (Double) args.getValue("dec"),
						Math.toRadians(measurement.getRa()), Math.toRadians(measurement.getDec())));
			}

			measurements.add(measurement);
		}

		return measurements;
	}

	private static Double getDouble(ResultSet rs, String column) throws SQLException {
		double value = rs.getDouble(column);
		return rs.wasNull() ? null : value;
	}

	/**
	 * Haversine distance between two points given in radians, in degrees.
	 */
	private static double separation(double ra1, double dec1, double ra2, double dec2) {
		double h = Math.pow(Math.sin((dec2 - dec1) / 2), 2) + Math.cos(dec1) * Math.cos(dec2) * Math.pow(Math.sin((ra2 - ra1) / 2), 2);
		return Math.toDegrees(2 * Math.asin(Math.min(1, Math.sqrt(h))));
	}
}
