/*
 * Serves as the entry point for catalogue operations, many of them marked @Rpc, and hands almost
 * every call to one of seven injected DAOs with the arguments unchanged. Only two methods use its
 * own JdbcTemplate. getSourceAllOptions loads a source with its names, types and measurements in
 * one joined query. updateMeasurement rewrites one measurements row. getSource and getSourcePlus
 * form a chain of defaults that ends in getSourceAllOptions. The data source and each DAO arrive
 * through setters, so each must be set before any method that uses it is called.
 */
package alma.sourcecat.dao;

import alma.sourcecat.dao.annotation.ReadOnly;
import alma.sourcecat.dao.annotation.Rpc;
import alma.sourcecat.model.Catalogue;
import alma.sourcecat.model.CatalogueStat;
import alma.sourcecat.model.Measurement;
import alma.sourcecat.model.Range;
import alma.sourcecat.model.Source;
import alma.sourcecat.model.Type;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class SourceCatDaoImpl implements SourceCatDao {

	private static final Log LOG = LogFactory.getLog(SourceCatDaoImpl.class);

	/**
	 * Built in setDataSource and used only by getSourceAllOptions and updateMeasurement; every
	 * other operation reaches the database through a DAO.
	 */
	private JdbcTemplate jdbcTmpl;

	/**
	 * Collaborators supplied by the setters at the end of the class; each stays null until its
	 * setter runs, and a call routed to it before then throws a NullPointerException.
	 */
	private MeasurementDao measurementDao;
	private CatalogueDao catalogueDao;
	private CatalogueStatDao catalogueStatDao;
	private RangeDao rangeDao;
	private SourceDao sourceDao;
	private TypeDao typeDao;
	private SourceNameDao sourceNameDao;

	/**
	 * Takes all filters in one SearchParameters object and forwards it unchanged, as an overload
	 * of the positional-argument searches further down.
	 */
	@Override
	public List<Measurement> searchMeasurements(SearchParameters queryArguments) {
		return measurementDao.searchMeasurements(queryArguments);
	}


    /**
     * Wraps the given pool in a new JdbcTemplate; calling it again replaces the template used by
     * later queries.
     */
    public void setDataSource(final DataSource dataSource) {
        this.jdbcTmpl = new JdbcTemplate(dataSource);
    }

    /**
     * Both limits start as null and the band list starts empty.
     */
    static class FrequencyParameters {
    	List<String> bandNames = new ArrayList<String>();
    	Double lowerLimit = null;
    	Double upperLimit = null;
    }

    /**
     * @return "pong"
     * @category RPC
     */
    @Rpc
    public String ping() {
    	LOG.info("Ping was called.");
        return "pong";
    }

    /**
     * Returns whatever sort field names measurementDao reports.
     */
    @Rpc
	@Override
	public String[] listSearchSortFields() {
	    return measurementDao.listSearchSortFields();
	}

    /**
     * Equivalent to getSourceAllOptions(sourceId, true, true): only rows whose valid is 1 or null,
     * with the measurements then passed through XmlRpcNullConverter.
     */
    @Rpc
	@Override
	public Source getSource(final Integer sourceId) {
		if (LOG.isDebugEnabled())
			LOG.debug("-> getSource(" + sourceId + ")");

		Source source = getSourcePlus(sourceId, true);

		if (LOG.isDebugEnabled())
			LOG.debug("<- getSource");

		return source;
	}

    /**
     * Same as getSourceAllOptions with convertNulls fixed to true; onlyValid is passed through.
     */
    @Rpc
	@Override
	public Source getSourcePlus(final Integer sourceId, final boolean onlyValid) {
		if (LOG.isDebugEnabled())
			LOG.debug("-> getSourcePlus(" + sourceId + ", " + (onlyValid ? "onlyValid" : "all") + ")");

		Source source = getSourceAllOptions(sourceId, onlyValid, true);

		if (LOG.isDebugEnabled())
			LOG.debug("<- getSourcePlus");

		return source;
	}

    /**
     * Runs one joined query and lets a SourceRowMapper, built around a fresh Source, receive every
     * row. The value the query returns is not used, so the Source object itself is the result.
     * When no row matches, the Source constructed with 0 is returned with no rows applied.
     */
    @Rpc
	@Override
	public Source getSourceAllOptions(final Integer sourceId, final boolean onlyValid, final boolean convertNulls) {
        // The LEFT JOINs give one row per combination of the source's names, types and
        // measurements, ordered by measurement_id. With onlyValid, the extra filter keeps rows
        // whose valid is 1 or null. valid is also null when a source has no measurements, so such
        // a source still yields rows. Example: a source whose only measurement has valid 0 yields
        // no rows at all when onlyValid is true.
        String sql = "SELECT source_id, name_id, source_name, type_id, type_name,    measurement_id, catalogue_id, ra, ra_uncertainty, dec,    dec_uncertainty, frequency, flux, flux_uncertainty,    degree, degree_uncertainty, angle, angle_uncertainty,    extension, uvmin, uvmax, fluxratio, origin, date_observed, valid FROM sources  LEFT JOIN source_name USING (source_id)  LEFT JOIN names USING (name_id)  LEFT JOIN source_type USING (source_id)  LEFT JOIN types USING (type_id)  LEFT JOIN measurements USING (source_id) WHERE source_id = :source_id"
                + (onlyValid ? " and ((valid = 1) or (valid is null))" : "") + " ORDER BY measurement_id";

    	if (LOG.isDebugEnabled()) {
			LOG.debug("-> getSourceAllOptions(" + sourceId + ", " + (onlyValid ? "onlyValid" : "all") + ", " + (convertNulls ? "convertNulls" : "dontConvertNulls") + ")");
    	}

		Source source = new Source(0);
		SourceRowMapper mapper = new SourceRowMapper(source);
		jdbcTmpl.query(sql, mapper, new Object[] { sourceId });

		// Applied only after the query has finished, so it sees the complete measurement list.
		if (convertNulls) {
			XmlRpcNullConverter.encodeMeasurements(source.getMeasurements());
		}

		if (LOG.isDebugEnabled())
			LOG.debug("<- getSourceAllOptions");

		return source;
	}

	/**
	 * oldValid is ignored; only the id and the new state reach the two-argument form.
	 */
	@Deprecated
	@Override
	public Boolean setMeasurementState(final Integer measurementId, final Boolean newValid, final Boolean oldValid) {
		return setMeasurementState(measurementId, newValid);
	}

    /**
     * Overwrites every listed column of one measurement row, so a caller must send all current
     * values, not just the changed ones. Returns true only when exactly one row was updated. An
     * unknown measurementId gives false, and database errors are not caught here.
     */
    @Rpc
	@Override
	public Boolean updateMeasurement(
		final Integer measurementId,
		Double ra,
		Double raUncertainty,
		Double dec,
		Double decUncertainty,
		final Double frequency,
		Double flux,
		Double fluxUncertainty,
		Double degree,
		Double degreeUncertainty,
		Double angle,
		Double angleUncertainty,
		Double uvMin,
		Double uvMax,
		Double fluxratio,
		final Date dateObserved,
		String origin,
		final Integer catalogueId
		) {

		// Only these optional fields are decoded; ra, dec, frequency, dateObserved and catalogueId
		// are bound exactly as received.
		raUncertainty = XmlRpcNullConverter.decode(raUncertainty);
		decUncertainty = XmlRpcNullConverter.decode(decUncertainty);
		fluxUncertainty = XmlRpcNullConverter.decode(fluxUncertainty);
		degree = XmlRpcNullConverter.decode(degree);
		degreeUncertainty = XmlRpcNullConverter.decode(degreeUncertainty);
		angle = XmlRpcNullConverter.decode(angle);
		angleUncertainty = XmlRpcNullConverter.decode(angleUncertainty);
		uvMin = XmlRpcNullConverter.decode(uvMin);
		uvMax = XmlRpcNullConverter.decode(uvMax);
		fluxratio = XmlRpcNullConverter.decode(fluxratio);
		origin = XmlRpcNullConverter.decode(origin);

	    String update = "UPDATE measurements SET     ra = ?,     ra_uncertainty = ?,     dec = ?,     dec_uncertainty = ?,     frequency = ?,     flux = ?,     flux_uncertainty = ?,     degree = ?,     degree_uncertainty = ?,    angle = ?,     angle_uncertainty = ?,     uvmin = ?, uvmax = ?,     fluxratio = ?,     date_observed = ?,     origin = ?,     catalogue_id = ? WHERE measurement_id = ?";

		// Arguments bind by position, so their order must match the placeholders above, with
		// measurementId last for the WHERE clause.
		int res = jdbcTmpl.update(
			update,
			ra, raUncertainty, dec, decUncertainty, frequency, flux, fluxUncertainty, degree, degreeUncertainty, angle, angleUncertainty, uvMin, uvMax, fluxratio, dateObserved, origin, catalogueId, measurementId);
		return res == 1;
	}

    /**
     * Catalogue listing, creation and removal all go through catalogueDao, while statistics come
     * from the separate catalogueStatDao.
     */
    @Rpc
    @ReadOnly
	@Override
	public List<Catalogue> listCatalogues() {
	    return catalogueDao.listCatalogues();
	}

    @Rpc
	@Override
	public Integer addCatalogue(String name) {
	    return catalogueDao.addCatalogue(name);
	}

    @Rpc
	@Override
	public Boolean removeCatalogue(Integer catalogueId) {
	    return catalogueDao.removeCatalogue(catalogueId);
	}

    @Rpc
    @ReadOnly
	@Override
	public List<CatalogueStat> cataloguesStat() {
	    return catalogueStatDao.cataloguesStat();
	}

    @Rpc
	@ReadOnly
	@Override
	public List<Range> listRanges() {
	    return rangeDao.listRanges();
	}

    @Rpc
	@Override
	public Integer addRange(String name, Double fMin, Double fMax) {
	    return rangeDao.addRange(name, fMin, fMax);
	}

    @Rpc
	@Override
	public Boolean removeRange(Integer rangeId) {
	    return rangeDao.removeRange(rangeId);
	}

    /**
     * Removing a type link goes to sourceDao, while adding one goes to typeDao, so the two halves
     * of this pair live in different DAOs.
     */
    @Rpc
	@Override
	public Boolean removeSourceType(Integer sourceId, Integer typeId) {
	    return sourceDao.removeSourceType(sourceId, typeId);
	}

    @Rpc
	@Override
	public Integer addSource() {
	    return sourceDao.addSource();
	}

	@Rpc
	@ReadOnly
	@Override
	public List<Type> listTypes() {
	    return typeDao.listTypes();
	}

    @Rpc
	@Override
	public Boolean addSourceType(Integer sourceId, Integer typeId) {
	    return typeDao.addSourceType(sourceId, typeId);
	}

    @Rpc
	@Override
	public Integer addType(String name) {
	    return typeDao.addType(name);
	}

    @Rpc
	@Override
	public Boolean removeType(Integer typeId) {
	    return typeDao.removeType(typeId);
	}

    /**
     * With SourceNameDaoImpl, a rejected or failed add returns 0 and a failed remove returns
     * false.
     */
    @Rpc
	@Override
	public Integer addSourceName(Integer sourceId, String newName) {
		return sourceNameDao.addSourceName(sourceId, newName);
	}

    @Rpc
	@Override
	public Boolean removeSourceName(Integer sourceId, Integer nameId) {
		return sourceNameDao.removeSourceName(sourceId, nameId);
	}

    @Rpc
	@Override
	public Boolean setMeasurementState(Integer measurementId, Boolean valid) {
		return measurementDao.setMeasurementState(measurementId, valid);
	}

    /**
     * Parameters take fluxratio before uvMin and uvMax, the reverse of updateMeasurement. They are
     * handed on unchanged, with no null decoding.
     */
    @Rpc
	@Override
	public Integer addMeasurement(
		final Integer sourceId,
		final Double ra,
		final Double raUncertainty,
		final Double dec,
		final Double decUncertainty,
		final Double frequency,
		final Double flux,
		final Double fluxUncertainty,
		final Double degree,
		final Double degreeUncertainty,
		final Double angle,
		final Double angleUncertainty,
		final Double fluxratio,
		final Double uvMin,
		final Double uvMax,
		final Date dateObserved,
		final String origin,
		final Integer catalogueId
		) {
		return measurementDao.addMeasurement(
			sourceId, ra, raUncertainty,
			dec, decUncertainty,
			frequency,
			flux, fluxUncertainty,
			degree, degreeUncertainty,
			angle, angleUncertainty,
			fluxratio, uvMin, uvMax,
			dateObserved, origin, catalogueId);
	}

    /**
     * The positional search variants build on this one. searchMeasurementsPlus adds onlyValid at
     * the end, searchMeasurements913 adds uvMin and uvMax after that, and searchMeasurements103
     * also puts sourceBandResultsLimit first. Each forwards its arguments in order to the matching
     * measurementDao method.
     */
    @Rpc
    @ReadOnly
	@Override
	public List<Measurement> searchMeasurements(
		final Integer limit,
		final Object[] catalogues,
		final Object[] types,
		final String name,
		final Double ra,
		final Double dec,
		final Double radius,
		final Object[] ranges,
		final Double fLower,
		final Double fUpper,
		final Double fluxMin,
		final Double fluxMax,
		final Double degreeMin,
		final Double degreeMax,
		final Double angleMin,
		final Double angleMax,
		final String sortBy,
		final boolean asc,
		boolean searchOnDate,
		final Integer dateCriteria,
		final String date
		) {
			return measurementDao.searchMeasurements(
				limit,
				catalogues, types,
				name,
				ra, dec, radius,
				ranges, fLower, fUpper, fluxMin, fluxMax,
				degreeMin, degreeMax,
				angleMin, angleMax,
				sortBy,
				asc,
				searchOnDate, dateCriteria, date);
	}

    @Rpc
    @ReadOnly
	@Override
	public List<Measurement> searchMeasurementsPlus(
		Integer limit,
		Object[] catalogues,
		Object[] types,
		String name,
		Double ra,
		Double dec,
		Double radius,
		Object[] ranges,
		Double fLower,
		Double fUpper,
		Double fluxMin,
		Double fluxMax,
		Double degreeMin,
		Double degreeMax,
		Double angleMin,
		Double angleMax,
		String sortBy,
		boolean asc,
		boolean searchOnDate,
		Integer dateCriteria,
		String date,
		boolean onlyValid
		) {
			return measurementDao.searchMeasurementsPlus(limit, catalogues, types, name,
				ra, dec, radius,
				ranges, fLower, fUpper, fluxMin, fluxMax,
				degreeMin, degreeMax, angleMin, angleMax,
				sortBy, asc, searchOnDate, dateCriteria, date,
				onlyValid);
	}

	@Override
	public List<Measurement> searchMeasurements913(
		Integer limit,
		Object[] catalogues,
		Object[] types,
		String name,
		Double ra,
		Double dec,
		Double radius,
		Object[] ranges,
		Double fLower,
		Double fUpper,
		Double fluxMin,
		Double fluxMax,
		Double degreeMin,
		Double degreeMax,
		Double angleMin,
		Double angleMax,
		String sortBy,
		boolean asc,
		boolean searchOnDate,
		Integer dateCriteria,
		String date,
		final boolean onlyValid,
		final Double uvMin,
		final Double uvMax
		) {
			return measurementDao.searchMeasurements913(limit, catalogues, types, name,
				ra, dec, radius,
				ranges, fLower, fUpper, fluxMin, fluxMax,
				degreeMin, degreeMax, angleMin, angleMax,
				sortBy, asc, searchOnDate, dateCriteria, date,
				onlyValid, uvMin, uvMax);
	}

	@Override
	public List<Measurement> searchMeasurements103(
		final Integer sourceBandResultsLimit,
		final Integer limit,
		final Object[] catalogues,
		final Object[] types,
		final String name,
		final Double ra,
		final Double dec,
		final Double radius,
		final Object[] ranges,
		final Double fLower,
		final Double fUpper,
		final Double fluxMin,
		final Double fluxMax,
		final Double degreeMin,
		final Double degreeMax,
		final Double angleMin,
		final Double angleMax,
		final String sortBy,
		final boolean asc,
		boolean searchOnDate,
		final Integer dateCriteria,
		final String date,
		final boolean onlyValid,
		final Double uvMin,
		final Double uvMax
		) {
			return measurementDao.searchMeasurements103(
				sourceBandResultsLimit,
				limit, catalogues, types, name,
				ra, dec, radius,
				ranges, fLower, fUpper, fluxMin, fluxMax,
				degreeMin, degreeMax, angleMin, angleMax,
				sortBy, asc, searchOnDate, dateCriteria, date,
				onlyValid, uvMin, uvMax);
	}


    @Override
    public Map<String, List<Measurement>> getSourceFluxHistory(String sourceName) {
      return measurementDao.getSourceFluxHistory(sourceName);
    }

	/**
	 * Setter injection points for the DAOs; nothing checks for null, so a missing one shows up
	 * only when a call reaches it.
	 */
	public void setMeasurementDao(MeasurementDao measurementDao) {
		this.measurementDao = measurementDao;
	}
	public void setRangeDao(RangeDao rangeDao) {
		this.rangeDao = rangeDao;
	}
	public void setSourceDao(SourceDao sourceDao) {
		this.sourceDao = sourceDao;
	}
	public void setTypeDao(TypeDao typeDao) {
		this.typeDao = typeDao;
	}
	public void setSourceNameDao(SourceNameDao sourceNameDao) {
		this.sourceNameDao = sourceNameDao;
	}
	public void setCatalogueDao(CatalogueDao catalogueDao) {
		this.catalogueDao = catalogueDao;
	}
	public void setCatalogueStatDao(CatalogueStatDao catalogueStatDao) {
		this.catalogueStatDao = catalogueStatDao;
	}

	/**
	 * Force refresh to cache of source names
	 */
	@Override
	public void refreshSourceNamesCache() {
		sourceNameDao.refreshCachedSourceNames();
	}
}
