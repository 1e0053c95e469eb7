package alma.sourcecat.dao;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Positional (cone) search: the RA and Dec windows that pre-filter a search circle, and the values
 * that generateSql's haversine test binds. Angles are in degrees unless named otherwise.
 */
public final class Position {

	/**
	 * RA windows 1 and 2 are the same interval unless the circle crosses RA 0/360, when they hold
	 * its two parts.
	 */
	public static class PositionalSearchParameters {
		public boolean performRaSearch;
		public double raMin1;
		public double raMax1;
		public double raMin2;
		public double raMax2;
		public boolean performDecSearch;
		public double decMin;
		public double decMax;
	}

	private Position() {
	}

	public static PositionalSearchParameters calculatePositionalSearchParameters(Double ra, Double dec, Double radius) {

		PositionalSearchParameters parameters = new PositionalSearchParameters();

		// a cone needs ra and radius supplied and a dec
		if (!XmlRpcNullConverter.queryValueSupplied(ra) || !XmlRpcNullConverter.queryValueSupplied(radius) || dec == null) {
			return parameters;
		}

		parameters.performDecSearch = true;
		parameters.decMin = dec - radius;
		parameters.decMax = dec + radius;

		// a circle that reaches a pole covers every RA
		if (Math.abs(dec) + radius < 90) {

			double halfWidth = Math.toDegrees(Math.asin(Math.sin(Math.toRadians(radius)) / Math.cos(Math.toRadians(dec))));

			parameters.performRaSearch = true;
			parameters.raMin1 = parameters.raMin2 = ra - halfWidth;
			parameters.raMax1 = parameters.raMax2 = ra + halfWidth;

			if (parameters.raMin1 < 0) {
				// [raMin + 360, 360] and [0, raMax]
				parameters.raMin1 += 360;
				parameters.raMax1 = 360;
				parameters.raMin2 = 0;
			} else if (parameters.raMax2 > 360) {
				// [raMin, 360] and [0, raMax - 360]
				parameters.raMax1 = 360;
				parameters.raMin2 = 0;
				parameters.raMax2 -= 360;
			}
		}

		return parameters;
	}

	/**
	 * Binds the centre in radians and the radius as sin(radius / 2), so that the haversine test
	 * compares against the half chord.
	 */
	public static void addCone(MapSqlParameterSource args, Double ra, Double dec, Double radius) {
		args.addValue("ra", Math.toRadians(ra));
		args.addValue("dec", Math.toRadians(dec));
		args.addValue("to_radians", Math.PI / 180);
		args.addValue("radius", Math.sin(Math.toRadians(radius) / 2));
	}
}
