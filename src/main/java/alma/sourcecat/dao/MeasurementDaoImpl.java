/*
 * Reads and writes radio-source measurements through Spring JDBC: it inserts rows and flips their
 * valid flag, builds dynamic SQL for catalogue searches, and fetches latest positions and per-band
 * flux histories. The four long-signature search methods each fill a SearchParameters, apply date
 * criteria, pass it through XmlRpcNullConverter.decode, call searchMeasurements(SearchParameters)
 * and hand the results to XmlRpcNullConverter.encodeMeasurements. That method asks generateSql for
 * a statement and its named parameters, runs it, then adds names, type ids and catalogue names
 * from the injected DAOs. generateSql appends filters to a WHERE clause, wraps the query to thin
 * older observations per source and band, and appends ORDER BY last. The data source and the DAOs
 * a method uses are set through setters and must be in place before it runs.
 */
package alma.sourcecat.dao;

import alma.sourcecat.model.Measurement;
import alma.sourcecat.model.Range;
import alma.sourcecat.model.SourceName;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class MeasurementDaoImpl implements MeasurementDao {

	private static final Log LOG = LogFactory.getLog(MeasurementDaoImpl.class);

	/**
	 * Created only in setDataSource, and every query method reads it, so setDataSource must run
	 * first.
	 */
	private NamedParameterJdbcTemplate jdbcTmpl;
	private RangeDao rangeDao;
	private SourceNameDao sourceNameDao;
	private TypeDao typeDao;
	private CatalogueDao catalogueDao;
	/**
	 * Parsed in SQL with to_date(:cutoff_date, 'DD-MM-YYYY'), so it must keep that day-month-year
	 * layout. Observations after it survive the thinning filters in limitReturnedResults and
	 * getSourceFluxHistory; older ones survive only if among the newest per source and band.
	 * Because the field starts non-null, the thinning wrapper is applied to every search unless
	 * setCutoffDate(null) is called.
	 */
	private String cutoffDate = "01-01-2000";
	
	/**
	 * Tolerance used when comparing floating point values against zero
	 */
	private static final double FLOAT_TOLERANCE = 0.0000000001d;

	/**
	 * Returned as-is by listSearchSortFields; index 4, "flux", is the default column used by
	 * sortResults, which does not check a requested field against this list.
	 */
	private static final String[] sortFields = new String[] { "source_id", "ra", "dec", "frequency", "flux",
			"flux_uncertainty", "date_observed" };

	/**
	 * The plain JdbcOperations used by the insert, update and sequence queries come from this same
	 * template.
	 */
	public void setDataSource(DataSource dataSource) {
		jdbcTmpl = new NamedParameterJdbcTemplate(dataSource);
	}

	/**
	 * Indexes ranges by id for lookup; if two ranges share an id the later one wins.
	 */
	private static Map<Integer, Range> getRangesMap(List<Range> ranges) {
		Map<Integer, Range> rangesMap = new HashMap<Integer, Range>(ranges.size());
		for (Range r : ranges) {
			rangesMap.put(r.getId(), r);
		}
		return rangesMap;
	}

	/**
	 * Converts user frequency criteria into FrequencyParameters. Each element of ranges must be an
	 * Integer range id, since it is cast, and becomes that range's name in bandNames in the order
	 * given.
	 */
	private static SourceCatDaoImpl.FrequencyParameters addFrequency(List<Range> bands, Object[] ranges, Double frequencyLower,
			Double frequencyUpper) {

		SourceCatDaoImpl.FrequencyParameters parameters = new SourceCatDaoImpl.FrequencyParameters();

		// A limit is kept only when non-null and not below minus FLOAT_TOLERANCE, so 0 counts as a
		// real bound. Example: frequencyLower 84.0 sets lowerLimit to 84.0, while -1.0 or null
		// leaves it unset.
		if (frequencyLower != null && frequencyLower > -1 * FLOAT_TOLERANCE) {
			parameters.lowerLimit = frequencyLower;
		}
		if (frequencyUpper != null && frequencyUpper > -1 * FLOAT_TOLERANCE) {
			parameters.upperLimit = frequencyUpper;
		}

		// place range ids in a map so we can easily lookup range names
		Map<Integer, Range> rangesMap = getRangesMap(bands);

		for (Object id : ranges) {

			Range range = rangesMap.get((Integer) id);
			parameters.bandNames.add(range.getName());
		}

		return parameters;
	}

	/**
	 * Sets a measurement's valid flag to 1 or 0 and reports whether exactly one row changed. The
	 * WHERE clause requires the row to hold the opposite value, so asking for a state the row
	 * already has, or giving an unknown id, updates nothing and returns false. Example: valid true
	 * binds (1, id, 0), so only a row currently at 0 is switched. A null argument returns false
	 * without touching the database.
	 */
	public Boolean setMeasurementState(Integer measurementId, Boolean valid) {

		String setValidSql = "UPDATE measurements SET valid = ? WHERE measurement_id = ? AND valid = ?";

		boolean success = false;

		if (measurementId != null && valid != null) {
			success = jdbcTmpl.getJdbcOperations().update(setValidSql,
					new Object[] { (valid ? 1 : 0), measurementId, (valid ? 0 : 1) }) == 1;
		}

		return success;
	}

	/**
	 * Inserts one measurement and returns its new id, or 0 when the insert does not report exactly
	 * one row. Every argument except sourceId, catalogueId and dateObserved is replaced by the
	 * result of XmlRpcNullConverter.decode before binding.
	 */
	public Integer addMeasurement(Integer sourceId, Double ra, Double raUncertainty, Double dec, Double decUncertainty,
			Double frequency, Double flux, Double fluxUncertainty, Double degree, Double degreeUncertainty,
			Double angle, Double angleUncertainty, Double fluxratio, Double uvMin, Double uvMax, Date dateObserved,
			String origin, Integer catalogueId) {

		String newMeasurementIdSql = "SELECT measurement_id_seq.nextval FROM dual";

		if (LOG.isDebugEnabled()) {

			LOG.debug("-> addMeasurement");
		}

		if (LOG.isDebugEnabled()) {

			LOG.debug("ra: " + ra);
		}
		ra = XmlRpcNullConverter.decode(ra);

		if (LOG.isDebugEnabled()) {

			LOG.debug("raUncertainty: " + raUncertainty);
		}
		raUncertainty = XmlRpcNullConverter.decode(raUncertainty);

		if (LOG.isDebugEnabled()) {

			LOG.debug("dec: " + dec);
		}
		dec = XmlRpcNullConverter.decode(dec);
		decUncertainty = XmlRpcNullConverter.decode(decUncertainty);
		frequency = XmlRpcNullConverter.decode(frequency);
		flux = XmlRpcNullConverter.decode(flux);
		fluxUncertainty = XmlRpcNullConverter.decode(fluxUncertainty);
		degree = XmlRpcNullConverter.decode(degree);
		degreeUncertainty = XmlRpcNullConverter.decode(degreeUncertainty);
		angle = XmlRpcNullConverter.decode(angle);
		angleUncertainty = XmlRpcNullConverter.decode(angleUncertainty);
		fluxratio = XmlRpcNullConverter.decode(fluxratio);
		origin = XmlRpcNullConverter.decode(origin);

		if (LOG.isDebugEnabled()) {

			LOG.debug("setting uvMin:");
		}
		uvMin = XmlRpcNullConverter.decode(uvMin);

		if (LOG.isDebugEnabled()) {

			LOG.debug("setting uvMax:");
		}
		uvMax = XmlRpcNullConverter.decode(uvMax);

		// Runs outside the try block, so a failure here propagates to the caller instead of being
		// logged. The id is drawn before the insert, so a failed insert still consumes a sequence
		// value.
		int measurementId = jdbcTmpl.getJdbcOperations().queryForObject(newMeasurementIdSql, Integer.class);
		// Nineteen placeholders, in the same column order as params and types below; adding a
		// column means changing all three together.
		String insertSql = "INSERT INTO measurements (" + "    measurement_id," + " source_id, ra, ra_uncertainty, dec,"
				+ "     dec_uncertainty, frequency, flux, flux_uncertainty, degree,"
				+ "     degree_uncertainty, angle, angle_uncertainty," + "     fluxratio, date_observed, origin,"
				+ " catalogue_id, uvmin, uvmax)" + " VALUES (" + "?, ?," + " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?," + " ?, ?, ?)";

		int res = 0;

		// handle any exception here; for now we just log it
		try {

			// Position i of params must match position i of types and of the column list in
			// insertSql.
			Object[] params = new Object[] { measurementId, sourceId, ra, raUncertainty, dec, decUncertainty,
			    frequency, flux, fluxUncertainty, degree, degreeUncertainty, angle, angleUncertainty, fluxratio, dateObserved, origin,
			    catalogueId, uvMin, uvMax };
			
			if (LOG.isDebugEnabled()) {

				LOG.debug("params: " + Arrays.toString(params));
			}
			
			// Explicit SQL types let the driver bind null arguments with a known column type: two
			// INTEGER ids, twelve DOUBLE values from ra to fluxratio, then TIMESTAMP, VARCHAR,
			// INTEGER and the two uv DOUBLE columns.
			int[] types = new int[] { Types.INTEGER, Types.INTEGER,
			    Types.DOUBLE, Types.DOUBLE, Types.DOUBLE,
			    Types.DOUBLE, Types.DOUBLE, Types.DOUBLE,
			    Types.DOUBLE, Types.DOUBLE, Types.DOUBLE,
			    Types.DOUBLE, Types.DOUBLE, Types.DOUBLE,
			    Types.TIMESTAMP, Types.VARCHAR, Types.INTEGER, Types.DOUBLE, Types.DOUBLE};
			
			res = jdbcTmpl.getJdbcOperations().update(insertSql, params, types);
			
		} catch (DataAccessException e) {

			// An insert error is only logged; res stays 0, so the method returns 0 instead of
			// throwing.
			LOG.error(e, e);
		}

		if (LOG.isDebugEnabled()) {

			LOG.debug("<- addMeasurement: " + res + "(" + measurementId + ")");
		}

		return res == 1 ? measurementId : 0;
	}

	/**
	 * Runs the search described by queryArguments and returns the matching measurements, each
	 * enriched with its source names, type ids and catalogue name.
	 */
	public List<Measurement> searchMeasurements(SearchParameters queryArguments) {

		if (LOG.isDebugEnabled()) {

			LOG.debug("searchMeasurments");
		}

		if (LOG.isInfoEnabled()) {
			LOG.info("querying for parameters: " + String.valueOf(queryArguments));
		}

		MapSqlParameterSource sqlParameters = new MapSqlParameterSource();

		// generateSql fills sqlParameters with every named value the returned SQL refers to, so
		// both must come from the same call.
		String sql = generateSql(queryArguments, sqlParameters);

		LinkedList<Measurement> measurements = new LinkedList<Measurement>();

		if (LOG.isDebugEnabled()) {

			LOG.debug("sql: " + sql);
			Iterator<String> iter = sqlParameters.getValues().keySet().iterator();
			while (iter.hasNext()) {

				String key = iter.next();
				LOG.debug("arg: " + key + ": " + sqlParameters.getValue(key));
			}
		}

		jdbcTmpl.query(sql, sqlParameters, new MeasurementResultSetExtractor(measurements, sqlParameters));

		// An empty result skips enrichment, including the catalogue lookup; otherwise the
		// catalogue map is fetched once per search rather than once per row.
		if (!measurements.isEmpty()) {

			Map<Integer, String> catalogues = catalogueDao.getCatalogues();

			for (Measurement nextMeasurement : measurements) {

				// put in any names for the source of this measurement
				Collection<SourceName> names = sourceNameDao.getNamesForSource(nextMeasurement.getSourceId());
				// A null from getNamesForSource is retried through getAndCacheNames; if that is
				// also null the measurement is returned without names and the search still
				// succeeds.
				if (names == null) {

					LOG.error("no names for source id " + nextMeasurement.getSourceId() + " - refreshing from cache");
					names = sourceNameDao.getAndCacheNames(nextMeasurement.getSourceId());
				}

				if (names == null) {

					LOG.error("no names for source id " + nextMeasurement.getSourceId());
				} else {

					for (SourceName nextSourceName : names) {

						nextMeasurement.addName(nextSourceName);
					}
				}

				// A null type collection is logged and leaves the measurement without type ids; an
				// empty one silently adds nothing.
				Collection<Integer> typeIds = typeDao.getTypesOfSource(nextMeasurement.getSourceId());
				if (typeIds == null) {

					LOG.error("no type for source id: " + nextMeasurement.getSourceId());
				} else {

					for (Integer nextTypeId : typeIds) {

						nextMeasurement.addTypeId(nextTypeId);
					}
				}

				nextMeasurement.setCatalogueName(catalogues.get(nextMeasurement.getCatalogueId()));
			}
		}

		if (LOG.isDebugEnabled()) {

			LOG.debug("<- searchMeasurements");
		}

		return measurements;
	}

	/**
	 * Generates an SQL query from the given argument map and parameter map. The parameter map will get populated; the
	 * SQL query won't get evaluated.
	 */
	protected String generateSql(SearchParameters queryArguments, MapSqlParameterSource args) {

		// DISTINCT collapses the duplicates the joins to source_type and source_name produce, one
		// per type and name of a source, since neither column is selected. Measurements whose
		// frequency falls in no range get bandName 'non-ALMA Band' through coalesce, so the
		// per-band thinning still groups them.
		String selectClause = " SELECT distinct" +
		// columns
		    "    measurement_id, catalogue_id, m1.source_id," + "    ra, ra_uncertainty, dec, dec_uncertainty,"
				+ "     frequency, flux, flux_uncertainty, degree," + "     degree_uncertainty, angle, angle_uncertainty, extension,"
				+ "     fluxratio, origin, date_observed, date_created, valid," + "     uvmin, uvmax,"
				+ "     coalesce(r.range_name, 'non-ALMA Band') as bandName";

		// The joins to source_type and names exist so type_id and source_name can be filtered
		// below; the ranges join supplies r.range_name for band filters and the bandName column.
		// All are LEFT JOINs, so a measurement lacking types, names or a matching range is still
		// returned when no filter needs them.
		String fromClause = " FROM measurements m1"
		// get the band name for this measurement
		    + "   LEFT JOIN source_type t on t.source_id = m1.source_id " + "   LEFT JOIN source_name n on n.source_id = m1.source_id "
				+ "   LEFT JOIN names USING (name_id)" + "    LEFT JOIN ranges r on m1.frequency between r.frequency_min and r.frequency_max";

		// The always-true seed lets every filter below be appended uniformly with AND.
		String whereClause = " WHERE (1 = 1)";

		// 1 - max results
		Integer maxSources = queryArguments.getLimit();
		if (maxSources != null) {

			args.addValue("max_sources", maxSources);
		}

		// add valid
		if (Integer.valueOf(1).equals(queryArguments.getValidCriteria())) {

			// Only a validCriteria of exactly 1 filters on valid; 0 or null returns valid and
			// invalid rows alike.
			whereClause += " AND valid = 1";
		}

		// 2 - catalogues
		Object[] catalogues = queryArguments.getCatalogues();
		// getCatalogues must return a non-null array whose elements are Integers because of the
		// cast. Example: ids {2, 7} produce AND (catalogue_id = :cat0 OR catalogue_id = :cat1 )
		// with cat0 = 2 and cat1 = 7.
		if (catalogues.length > 0) {

			whereClause += " AND (";
			for (int i = 0; i < catalogues.length; i++) {

				whereClause += "catalogue_id = :cat" + i;
				if (i < catalogues.length - 1) {

					// catalog identifiers are ORd together
					whereClause += " OR ";
				}

				args.addValue("cat" + i, (Integer) catalogues[i]);
			}
			whereClause += " )";
		}

		// 3 - source types
		Object[] types = queryArguments.getTypes();
		// Built like the catalogue filter but over type_id from the source_type join, so a
		// measurement matches if any type of its source is listed.
		if (types.length > 0) {

			whereClause += " AND (";
			for (int i = 0; i < types.length; i++) {

				whereClause += "type_id = :type" + i;
				if (i < types.length - 1) {

					// type identifiers are ORd together
					whereClause += " OR ";
				}

				args.addValue("type" + i, (Integer) types[i]);
			}
			whereClause += " )";
		}

		// 4 - lookup by name
		String name = queryArguments.getName();
		// Blank or whitespace-only names add no filter. The value is trimmed and lower-cased but
		// not wrapped in wildcards, so LIKE matches exactly unless the caller includes % or _.
		if (name != null && !name.trim().isEmpty()) {

			whereClause += " AND lower(source_name) like :name";
			args.addValue("name", name.trim().toLowerCase());
		}

		// 5 - RA, Dec for cone search
		Double ra = queryArguments.getRa();
		Double dec = queryArguments.getDec();
		Double radius = queryArguments.getRadius();
		// The returned flags and bounds decide which positional clauses are added below; the RA
		// clause OR-s two windows together, so the accepted RA values may form two separate
		// intervals.
		Position.PositionalSearchParameters parameters = Position.calculatePositionalSearchParameters(ra, dec, radius);

		if (parameters.performRaSearch) {
			
			whereClause += " AND ((ra >= :ra_min1 AND ra <= :ra_max1) OR (ra >= :ra_min2 AND ra <= :ra_max2))";
			
			args.addValue("ra_min1", parameters.raMin1);
			args.addValue("ra_max1", parameters.raMax1);
			args.addValue("ra_min2", parameters.raMin2);
			args.addValue("ra_max2", parameters.raMax2);
		}

		if (parameters.performDecSearch) {
			whereClause += " AND dec >= :dec_min AND dec <= :dec_max";
			
			args.addValue("dec_min", parameters.decMin);
			args.addValue("dec_max", parameters.decMax);
		}

		// The cone test is added only when the declination box is used and is ANDed with the box
		// clauses, so it only ever refines rows already inside those bounds.
		boolean doConeSearch = parameters.performDecSearch;

		if (doConeSearch) {

			// addCone must bind :ra, :dec, :radius and :to_radians for the expression below. The
			// expression is the square root of the haversine of the angular separation, the sine
			// of half the separation, with column values converted by :to_radians and :ra and :dec
			// used as bound, so :radius is compared on that scale.
			Position.addCone(args, ra, dec, radius);

			whereClause +=
			    " AND SQRT(" + "      POWER(SIN((:dec - dec * :to_radians) / 2), 2) +" + "      COS(:dec) * COS(dec * :to_radians) *"
			        + "      POWER(SIN((:ra - ra * :to_radians) / 2), 2)" + "   ) <= :radius ";
		}

		// 6 - Frequency
		Object[] ranges = queryArguments.getRanges();
		Double fLower = queryArguments.getFLower();
		Double fUpper = queryArguments.getFUpper();
		// Range names are looked up from rangeDao.listRanges() on every call, so band filters
		// match r.range_name by name rather than by id.
		SourceCatDaoImpl.FrequencyParameters frequencyParameters = addFrequency(rangeDao.listRanges(), ranges, fLower, fUpper);

		String freeFrequencyClause = "";
		// Example: lower 80 and upper 90 give frequency >= :lower AND frequency <= :upper; an
		// upper limit alone gives just frequency <= :upper.
		if (frequencyParameters.lowerLimit != null) {
			freeFrequencyClause += "frequency >= :lower";
			args.addValue("lower", frequencyParameters.lowerLimit);

			if (frequencyParameters.upperLimit != null) {
				freeFrequencyClause += " AND ";
			}
		}
		if (frequencyParameters.upperLimit != null) {
			freeFrequencyClause += "frequency <= :upper";
			args.addValue("upper", frequencyParameters.upperLimit);
		}

		// Selected bands and the free frequency window are alternatives, so a row passes if it
		// lies in any chosen band or inside the window. Example: one band plus limits 80 and 90
		// give AND ((1 = 0) OR (r.range_name = :band_name0) OR (frequency >= :lower AND frequency
		// <= :upper)). The (1 = 0) seed lets each band be appended with OR.
		if (frequencyParameters.bandNames != null && !frequencyParameters.bandNames.isEmpty()) {

			whereClause += " AND ((1 = 0)";

			for (int i = 0; i < frequencyParameters.bandNames.size(); i++) {
				whereClause += " OR (r.range_name = :band_name" + i + ")";
				args.addValue("band_name" + i, frequencyParameters.bandNames.get(i));
			}

			if (!freeFrequencyClause.isEmpty()) {
				whereClause += " OR (" + freeFrequencyClause + ")";
			}
			whereClause += ")";
		} else {
			// Without bands the window, if any, becomes an ordinary AND filter.
			if (!freeFrequencyClause.isEmpty()) {
				whereClause += " AND (" + freeFrequencyClause + ")";
			}
		}

		// 7 - Flux range
		Double fluxMin = queryArguments.getFluxMin();
		// Whether a bound counts as supplied is decided by XmlRpcNullConverter.queryValueSupplied,
		// so a value it rejects adds no filter. Both flux bounds are inclusive.
		if (XmlRpcNullConverter.queryValueSupplied(fluxMin)) {
			whereClause += " AND flux >= :fluxmin";
			args.addValue("fluxmin", fluxMin);
		}
		Double fluxMax = queryArguments.getFluxMax();
		if (XmlRpcNullConverter.queryValueSupplied(fluxMax)) {
			whereClause += " AND flux <= :fluxmax";
			args.addValue("fluxmax", fluxMax);
		}

		// 8 - degree range
		Double degreeMin = queryArguments.getDegreeMin();
		if (XmlRpcNullConverter.queryValueSupplied(degreeMin)) {
			whereClause += " AND degree >= :degreemin";
			args.addValue("degreemin", degreeMin);
		}
		Double degreeMax = queryArguments.getDegreeMax();
		if (XmlRpcNullConverter.queryValueSupplied(degreeMax)) {
			whereClause += " AND degree <= :degreemax";
			args.addValue("degreemax", degreeMax);
		}

		// 9 - angle range
		Double angleMin = queryArguments.getAngleMin();
		// Angles use queryAngleValueSupplied instead of queryValueSupplied, so the test for a
		// supplied angle bound can differ from the other ranges.
		if (XmlRpcNullConverter.queryAngleValueSupplied(angleMin)) {

			whereClause += " AND angle >= :anglemin";
			args.addValue("anglemin", angleMin);
		}
		Double angleMax = queryArguments.getAngleMax();
		if (XmlRpcNullConverter.queryAngleValueSupplied(angleMax)) {
			whereClause += " AND angle <= :anglemax";
			args.addValue("anglemax", angleMax);
		}

		// 10 - uvMin
		Double uvMin = queryArguments.getUvMin();
		// The uv filters treat each row's uvmin to uvmax as an interval that must overlap the
		// requested one. Example: a requested uvMin of 50 keeps a row with uvmin 10 and uvmax 60
		// but drops one whose uvmax is 40.
		if (XmlRpcNullConverter.queryValueSupplied(uvMin)) {

			// get all measurements that have an uvMax >= uvMin
			whereClause += " AND uvmax >= :uvmin";
			args.addValue("uvmin", uvMin);
		}

		// 11 - uvMax
		Double uvMax = queryArguments.getUvMax();
		if (XmlRpcNullConverter.queryValueSupplied(uvMax)) {
			// get all measurements that have a uvMin <= uvMax, making sure uvMin >= 0
			whereClause += " AND uvmin <= :uvmax AND uvmin >= 0.0";
			args.addValue("uvmax", uvMax);
		}

		// 12 - date observed - from
		Date from = queryArguments.getDateFrom();
		// Both date bounds are inclusive; the public search methods set them through
		// addDateParams.
		if (from != null) {

			whereClause += " AND date_observed >= :date_from";
			args.addValue("date_from", from);
		}

		// 13 - date observed - to
		Date to = queryArguments.getDateTo();
		if (to != null) {

			whereClause += " AND date_observed <= :date_to";
			args.addValue("date_to", to);
		}

		// The wrapper is applied before sorting so that ORDER BY sorts the final rows at the
		// outermost level instead of being nested inside the wrapper's subquery.
		String sql = selectClause + fromClause + whereClause;

		sql = limitReturnedResults(queryArguments, args, sql);

		sql = sortResults(queryArguments, sql);

		return sql;
	}

	/**
	 * Appends ORDER BY with the requested field and direction. sortBy is placed into the SQL text,
	 * so only values matching the identifier pattern are used and anything else falls back to flux
	 * descending. Example: "date_observed" with asc true yields ORDER BY date_observed ASC, while
	 * "flux desc" contains a space, fails the pattern and yields ORDER BY flux DESC.
	 */
	private String sortResults(SearchParameters queryArguments, String sql) {

		String sortBy = queryArguments.getSortBy();
		boolean asc = queryArguments.getAsc();

		// order by flux desc is the default order; sort fields that are not plain column names are ignored
		if ((sortBy == null) || sortBy.equals("") || !sortBy.matches("[A-Za-z_][A-Za-z0-9_.]*")) {

			if (LOG.isDebugEnabled()) {

				LOG.debug("no sort field specified, using flux");
			}

			sortBy = sortFields[4];
			asc = false;
		} else {

			if (LOG.isDebugEnabled()) {

				LOG.debug("order specified is: " + sortBy);
			}
		}
		String sortClause = " ORDER BY " + sortBy + " " + ((asc) ? "ASC" : "DESC");
		sql += sortClause;
		return sql;
	}

	/**
	 * Wraps the query so that, per source and band, only the newest rows survive unless observed
	 * after cutoffDate. row_number numbers each (source_id, bandName) group newest first, breaking
	 * date ties by higher measurement_id. Rows after the cutoff pass the first test; older rows
	 * pass only as number 1, or up to number 2 in 'ALMA-Band 3'.
	 */
	private String limitReturnedResults(SearchParameters queryArguments, MapSqlParameterSource args, String sql) {

		int sourceBandLimit = queryArguments.getSourceBandMeasurementsLimit();

		if (sourceBandLimit > 0 || cutoffDate != null) {

			if (LOG.isDebugEnabled()) {

				LOG.debug("only show latest " + sourceBandLimit + " observation for any (sourceId, bandName)");
			}
			
			if (LOG.isDebugEnabled()) {

				LOG.debug("measurement cutoff date: " + cutoffDate);
			}

			// A date search still gets the cutoff filter; it only skips the extra
			// :source_band_limit clause added below.
			boolean dateSearch = queryArguments.getDateFrom() != null || queryArguments.getDateTo() != null;

			if (dateSearch) {

				if (LOG.isDebugEnabled()) {

					LOG.debug("search criteria includes observation dates. We will not limit the (sourceName, bandName) pairs");
				}
			}

			String wrapperSql =
			    "select q.*, "
			        + "row_number() over (partition by source_id, bandName order by date_observed desc, measurement_id desc) source_band_rownum "
			        + "from (" + sql + ") q";

			wrapperSql = "select part.* from (" + wrapperSql + ") part" + " where" + " (date_observed > to_date(:cutoff_date, 'DD-MM-YYYY') or"
			    + " ((part.bandName != 'ALMA-Band 3' and part.source_band_rownum <= 1)" + " or (part.bandName = 'ALMA-Band 3' and part.source_band_rownum <= 2)))";

			args.addValue("cutoff_date", cutoffDate);

			// The limit clause is ANDed with the cutoff test, so it caps rows on both sides of the
			// cutoff. Example: limit 3 keeps rows numbered 1 to 3 in most bands and 1 to 6 in
			// 'ALMA-Band 3'; an older row numbered 2 in another band fails the cutoff test and is
			// dropped, while a newer one numbered 2 is kept.
			if (sourceBandLimit > 0 && dateSearch == false) {

				wrapperSql += " and ((part.bandName != 'ALMA-Band 3' and part.source_band_rownum <= :source_band_limit)"
				    + " or (part.bandName = 'ALMA-Band 3' and part.source_band_rownum <= (:source_band_limit * 2)))";
				args.addValue("source_band_limit", sourceBandLimit);
			}

			sql = wrapperSql;
		}

		return sql;
	}

	public String[] listSearchSortFields() {
		return sortFields;
	}

	/**
	 * Search variant that always restricts to valid measurements and sets no uv limits and no
	 * per-band limit; arguments are copied with createMinimumArguments rather than the
	 * SearchParameters constructor.
	 */
	public List<Measurement> searchMeasurements(Integer limit, Object[] catalogues, Object[] types, String name, Double ra, Double dec,
	    Double radius, Object[] ranges, Double fLower, Double fUpper, Double fluxMin, Double fluxMax, Double degreeMin, Double degreeMax,
	    Double angleMin, Double angleMax, String sortBy, boolean asc, boolean searchOnDate, Integer dateCriteria, String date) {

		if (LOG.isDebugEnabled()) {

			LOG.debug("-> searchMeasurements()");
		}

		SearchParameters queryArguments = createMinimumArguments(limit, catalogues, types, name, ra, dec, radius, ranges, fLower, fUpper, fluxMin, fluxMax,
		    degreeMin, degreeMax, angleMin, angleMax, sortBy, asc);

		queryArguments.setValidCriteria(new Integer(1));

		// When searchOnDate is true, an unparsable date makes this throw IllegalArgumentException
		// before any query runs.
		addDateParams(queryArguments, searchOnDate, dateCriteria, date);

		XmlRpcNullConverter.decode(queryArguments);

		if (LOG.isDebugEnabled()) {

			LOG.debug("<- searchMeasurements");
		}

		return XmlRpcNullConverter.encodeMeasurements(searchMeasurements(queryArguments));
	}

	/**
	 * Like the plain search, but onlyValid chooses between valid rows only (criteria 1) and all
	 * rows (criteria 0).
	 */
	public List<Measurement> searchMeasurementsPlus(Integer limit, Object[] catalogues, Object[] types, String name, Double ra, Double dec,
	    Double radius, Object[] ranges, Double fLower, Double fUpper, Double fluxMin, Double fluxMax, Double degreeMin, Double degreeMax, Double angleMin,
	    Double angleMax, String sortBy, boolean asc, boolean searchOnDate, Integer dateCriteria, String date, boolean onlyValid) {

		if (LOG.isDebugEnabled()) {

			LOG.debug("-> searchMeasurementsPlus");
		}

		SearchParameters queryArguments = new SearchParameters(limit, catalogues, types, name, ra, dec, radius, ranges, fLower, fUpper, fluxMin,
		    fluxMax, degreeMin, degreeMax, angleMin, angleMax, sortBy, asc);

		if (onlyValid) {

			queryArguments.setValidCriteria(new Integer(1));
		} else {

			queryArguments.setValidCriteria(new Integer(0));
		}

		addDateParams(queryArguments, searchOnDate, dateCriteria, date);

		XmlRpcNullConverter.decode(queryArguments);

		if (LOG.isDebugEnabled()) {

			LOG.debug("<- searchMeasurementsPlus");
		}

		return XmlRpcNullConverter.encodeMeasurements(searchMeasurements(queryArguments));
	}

	/**
	 * Turns one date and criterion into inclusive bounds: BEFORE sets only dateTo, ON sets both to
	 * the same day, AFTER sets only dateFrom, and any other criterion sets nothing. When
	 * searchOnDate is false, date and dateCriteria are ignored entirely.
	 */
	private static void addDateParams(SearchParameters queryArguments, boolean searchOnDate, Integer dateCriteria, String date) {

		if (searchOnDate) {

			try {

				// The date must be in yyyy-mm-dd form; an unparsable or null one fails the search,
				// and a null dateCriteria fails outside this catch.
				java.sql.Date d = java.sql.Date.valueOf(date);

				if (dateCriteria.equals(SearchParameters.BEFORE_DATE_CRITERIA)) {

					queryArguments.setDateTo(d);
				} else if (dateCriteria.equals(SearchParameters.ON_DATE_CRITERIA)) {

					queryArguments.setDateTo(d);
					queryArguments.setDateFrom(d);
				} else if (dateCriteria.equals(SearchParameters.AFTER_DATE_CRITERIA)) {

					queryArguments.setDateFrom(d);
				}
			} catch (IllegalArgumentException e) {
				// The parse error is kept as the cause while the message names the rejected input.
				throw new IllegalArgumentException("The date must be in yyyy-mm-dd form: " + date, e);
			}
		}
	}

	/**
	 * Builds SearchParameters through setters, leaving uv limits, validity, dates and the per-band
	 * limit unset here.
	 */
	private static SearchParameters createMinimumArguments(Integer limit, Object[] catalogues, Object[] types, String name, Double ra, Double dec,
	    Double radius, Object[] ranges, Double fLower, Double fUpper, Double fluxMin, Double fluxMax, Double degreeMin, Double degreeMax, Double angleMin,
	    Double angleMax, String sortBy, boolean asc) {

		SearchParameters queryArguments = new SearchParameters();
		queryArguments.setLimit(limit);
		queryArguments.setCatalogues(catalogues);
		queryArguments.setTypes(types);
		queryArguments.setName(name);
		queryArguments.setRa(ra);
		queryArguments.setDec(dec);
		queryArguments.setRadius(radius);
		queryArguments.setRanges(ranges);
		queryArguments.setFLower(fLower);
		queryArguments.setFUpper(fUpper);
		queryArguments.setFluxMin(fluxMin);
		queryArguments.setFluxMax(fluxMax);
		queryArguments.setDegreeMin(degreeMin);
		queryArguments.setDegreeMax(degreeMax);
		queryArguments.setAngleMin(angleMin);
		queryArguments.setAngleMax(angleMax);
		queryArguments.setSortBy(sortBy);
		queryArguments.setAsc(asc);
		return queryArguments;
	}

	/**
	 * Extends the onlyValid variant with uv range filtering; onlyValid maps to validCriteria 1 or
	 * 0.
	 */
	public List<Measurement> searchMeasurements913(Integer limit, Object[] catalogues, Object[] types, String name, Double ra, Double dec, Double radius,
	    Object[] ranges, Double fLower, Double fUpper, Double fluxMin, Double fluxMax, Double degreeMin, Double degreeMax, Double angleMin, Double angleMax,
	    String sortBy, boolean asc, boolean searchOnDate, Integer dateCriteria, String date, boolean onlyValid, Double uvMin, Double uvMax) {

		if (LOG.isDebugEnabled()) {

			LOG.debug("-> searchMeasurements913");
		}

		SearchParameters queryArguments = new SearchParameters(limit, catalogues, types, name, ra, dec, radius, ranges, fLower, fUpper, fluxMin, fluxMax,
		    degreeMin, degreeMax, angleMin, angleMax, sortBy, asc);

		queryArguments.setUvMin(uvMin);
		queryArguments.setUvMax(uvMax);

		queryArguments.setValidCriteria(onlyValid ? Integer.valueOf(1) : Integer.valueOf(0));

		addDateParams(queryArguments, searchOnDate, dateCriteria, date);

		XmlRpcNullConverter.decode(queryArguments);

		List<Measurement> results = searchMeasurements(queryArguments);

		// encode results, null values in decimal places, etc
		results = XmlRpcNullConverter.encodeMeasurements(results);

		if (LOG.isDebugEnabled()) {

			LOG.debug("<- searchMeasurements913");
		}

		return results;
	}

	/**
	 * Adds a per-source-band cap: resultsPerSourceBand becomes the sourceBandMeasurementsLimit
	 * read by limitReturnedResults, with 'ALMA-Band 3' allowed twice as many rows. A value of 0 or
	 * less adds no cap, and the cap is skipped when the search also has date bounds.
	 */
	public List<Measurement> searchMeasurements103(Integer resultsPerSourceBand, Integer limit, Object[] catalogues, Object[] types, String name, Double ra,
	    Double dec, Double radius, Object[] ranges, Double fLower, Double fUpper, Double fluxMin, Double fluxMax, Double degreeMin, Double degreeMax,
	    Double angleMin, Double angleMax, String sortBy, boolean asc, boolean searchOnDate, Integer dateCriteria, String date, boolean onlyValid, Double uvMin,
	    Double uvMax) {

		if (LOG.isDebugEnabled()) {

			LOG.debug("-> searchMeasurements103");
		}

		SearchParameters queryArguments = new SearchParameters(limit, catalogues, types, name, ra, dec, radius, ranges, fLower, fUpper, fluxMin, fluxMax,
		    degreeMin, degreeMax, angleMin, angleMax, sortBy, asc);

		queryArguments.setUvMin(uvMin);
		queryArguments.setUvMax(uvMax);

		queryArguments.setValidCriteria(onlyValid ? Integer.valueOf(1) : Integer.valueOf(0));
		queryArguments.setSourceBandMeasurementsLimit(resultsPerSourceBand);

		addDateParams(queryArguments, searchOnDate, dateCriteria, date);

		XmlRpcNullConverter.decode(queryArguments);

		List<Measurement> results = searchMeasurements(queryArguments);

		// encode results, null values in decimal places, etc
		results = XmlRpcNullConverter.encodeMeasurements(results);

		if (LOG.isDebugEnabled()) {

			LOG.debug("<- searchMeasurements103");
		}

		return results;
	}

	public void setRangeDao(RangeDao rangeDao) {
		this.rangeDao = rangeDao;
	}

	/**
	 * Returns ra, ra uncertainty, dec and dec uncertainty of the highest-id measurement of the
	 * source whose name matches case-insensitively, or null when nothing matches. If several rows
	 * match, such as several sources sharing the name, each overwrites the array and the last row
	 * read wins. SQL NULL columns come back as 0.0 because ResultSet.getDouble returns 0 for them.
	 */
	public Double[] getLatestPosition(String sourceName) {

		if (LOG.isDebugEnabled()) {

			LOG.debug("-> getLatestPosition(" + sourceName + ")");
		}

		// we want to get measurements for this source name where the measurement ID is greatest
		String sql = "select m.ra, m.ra_uncertainty, m.dec, m.dec_uncertainty" + " from names n"
		    + "   inner join source_name sn" + "     on sn.name_id = n.name_id" + "   inner join measurements m" + "      on sn.source_id = m.source_id"
		    + " where upper(source_name) = upper(:source_name)" + " and m.measurement_id = (" + "   select max(m2.measurement_id)" + " from measurements m2"
		    + " where m2.source_id = m.source_id" + " )";

		// Final so the anonymous handler can write into it; element 0 stays null only when no row
		// was processed, which the return test relies on.
		final Double[] positionalParameters = new Double[4];
		jdbcTmpl.query(sql, new MapSqlParameterSource(Collections.singletonMap("source_name", sourceName)), new RowCallbackHandler() {

			public void processRow(ResultSet rs) throws SQLException {

				positionalParameters[0] = rs.getDouble("ra");
				positionalParameters[1] = rs.getDouble("ra_uncertainty");
				positionalParameters[2] = rs.getDouble("dec");
				positionalParameters[3] = rs.getDouble("dec_uncertainty");
			}
		});

		if (LOG.isDebugEnabled()) {

			LOG.debug("-> getLatestPosition: " + Arrays.toString(positionalParameters));
		}

		return positionalParameters[0] == null ? null : positionalParameters;
	}

	/**
	 * Returns valid measurements of one named source from catalogue 5, grouped by range name. The
	 * inner join to ranges drops measurements whose frequency lies in no range, unlike the search,
	 * which labels them 'non-ALMA Band'. The same cutoff thinning as limitReturnedResults is
	 * applied, partitioned by source_id and range_name.
	 */
	public Map<String, List<Measurement>> getSourceFluxHistory(String sourceName) {

		if (LOG.isDebugEnabled()) {

			LOG.debug("-> getSourceFluxHistory(" + sourceName + ")");
		}

		String sql = "select measurement_id, m.source_id, ra, ra_uncertainty, dec, dec_uncertainty, m.frequency, flux, flux_uncertainty, r.range_name, date_observed"
		    + " from measurements m "
		    + "inner join ranges r on m.frequency between r.frequency_min and r.frequency_max "
		    + "LEFT JOIN source_name n on n.source_id = m.source_id " + " LEFT JOIN names USING (name_id) " + " where source_name = :sourceName"
		    + " and valid = 1 and catalogue_id = 5 order by r.range_name, date_observed, measurement_id";

		// Rows arrive in the outer ORDER BY's order, date_observed then measurement_id, and each
		// band list is filled in that order.
		String restrictionSql = 
			"select part.* from ("
		  + "  select q.*,"
		  + "  row_number() over (partition by source_id, range_name order by date_observed desc, measurement_id desc) source_band_rownum"
		  + "  from (" +sql + " ) q"
		  + " ) part where (date_observed > to_date(:cutoff_date, 'DD-MM-YYYY') or"
		  + " ((part.range_name != 'ALMA-Band 3' and part.source_band_rownum <= 1)" + " or (part.range_name = 'ALMA-Band 3' and part.source_band_rownum <= 2)))"
		  + " order by date_observed, measurement_id";
		
		// A plain map suffices because the query names exactly these two parameters.
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("sourceName", sourceName);
		parameters.put("cutoff_date", cutoffDate);
		
		if (LOG.isInfoEnabled()) {
			
			LOG.info("fetching flux history for (" + sourceName + ") with cutoff date = " + cutoffDate);
		}

		final Map<String, List<Measurement>> fluxHistory = new HashMap<String, List<Measurement>>();

		jdbcTmpl.query(restrictionSql, parameters, new RowCallbackHandler() {

			public void processRow(ResultSet rs) throws SQLException {

				// Lists are created lazily per range name, so a band appears in the map only if it
				// has at least one row.
				String bandName = rs.getString("range_name");
				List<Measurement> measurements = fluxHistory.get(bandName);
				if (measurements == null) {

					measurements = new ArrayList<Measurement>();
					fluxHistory.put(bandName, measurements);
				}

				Measurement m = new Measurement();
				m.setId(rs.getInt("measurement_id"));
				m.setRa(rs.getDouble("ra"));
				// Uncertainties are read as strings and positions and flux as doubles, matching
				// the Measurement setters; a NULL flux reads as 0.0.
				m.setRaUncertainty(rs.getString("ra_uncertainty"));
				m.setDec(rs.getDouble("dec"));
				m.setDecUncertainty(rs.getString("dec_uncertainty"));
				m.setFrequency(rs.getDouble("frequency"));
				m.setFlux(rs.getDouble("flux"));
				m.setFluxUncertainty(rs.getString("flux_uncertainty"));
				m.setDateObserved(rs.getDate("date_observed"));

				measurements.add(m);
			}
		});

		// When two adjacent entries share a date, the lower flux is placed first and the pair is
		// then skipped by the extra i++. Example: fluxes 5 and 3 on the same date followed by 4 on
		// a later date become 3, 5, 4.
		for (List<Measurement> nextBand : fluxHistory.values()) {

			for (int i = 0; i < nextBand.size() - 1; i++) {

				// Ensure order returned by sort is by DateObserved and then Flux
				Measurement m1 = nextBand.get(i);
				Measurement m2 = nextBand.get(i + 1);

				if (m1.getDateObserved().equals(m2.getDateObserved())) {

					if (m1.getFlux() > m2.getFlux()) {

						nextBand.set(i, m2);
						nextBand.set(i + 1, m1);
					}

					i++;
				}
			}
		}

		if (LOG.isDebugEnabled()) {

			LOG.debug("<- getSourceFluxHistory: " + fluxHistory.size());
		}

		return fluxHistory;
	}

	public RangeDao getRangeDao() {
		return rangeDao;
	}

	public void setSourceNameDao(SourceNameDao sourceNameDao) {
		this.sourceNameDao = sourceNameDao;
	}

	public void setTypeDao(TypeDao typeDao) {
		this.typeDao = typeDao;
	}

	public void setCatalogueDao(CatalogueDao catalogueDao) {
		this.catalogueDao = catalogueDao;
	}

	/**
	 * Must be in DD-MM-YYYY form for the to_date calls; null removes the thinning wrapper from
	 * searches that have no per-band limit.
	 */
	public void setCutoffDate(String cutoffDate) {
		this.cutoffDate = cutoffDate;
	}
}
