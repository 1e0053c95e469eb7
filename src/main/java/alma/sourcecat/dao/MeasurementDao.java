/*
 * Declares the measurement operations: adding, changing validity, searching and reading a source's
 * flux history. The positional search methods grow step by step: searchMeasurementsPlus adds
 * onlyValid to searchMeasurements, searchMeasurements913 adds a uv range, and
 * searchMeasurements103 adds a leading per-source-and-band result count.
 * searchMeasurements(SearchParameters) takes the criteria as one object instead of a long argument
 * list.
 */
package alma.sourcecat.dao;

import alma.sourcecat.model.Measurement;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * DAO for measurements and their searches.
 */
public interface MeasurementDao {

	String[] listSearchSortFields();

	/**
	 * Returns false when the measurement already has the requested state; the tests check this by
	 * repeating a call.
	 */
	Boolean setMeasurementState(Integer measurementId, Boolean valid);

	/**
	 * Returns the new measurement id; callers treat an id above 0 as success.
	 */
	Integer addMeasurement(Integer sourceId, Double ra, Double raUncertainty, Double dec, Double decUncertainty,
			Double frequency, Double flux, Double fluxUncertainty, Double degree, Double degreeUncertainty,
			Double angle, Double angleUncertainty, Double fluxratio, Double uvMin, Double uvMax, Date dateObserved,
			String origin, Integer catalogueId);

	/**
	 * Returns only valid measurements, as the tests find, while searchMeasurementsPlus lets
	 * onlyValid decide.
	 */
	List<Measurement> searchMeasurements(Integer limit, Object[] catalogues, Object[] types, String name, Double ra, Double dec,
	    Double radius, Object[] ranges, Double fLower, Double fUpper, Double fluxMin, Double fluxMax, Double degreeMin, Double degreeMax,
	    Double angleMin, Double angleMax, String sortBy, boolean asc, boolean searchOnDate, Integer dateCriteria, String date);

	List<Measurement> searchMeasurementsPlus(Integer limit, Object[] catalogues, Object[] types, String name, Double ra, Double dec,
	    Double radius, Object[] ranges, Double fLower, Double fUpper, Double fluxMin, Double fluxMax, Double degreeMin, Double degreeMax, Double angleMin,
	    Double angleMax, String sortBy, boolean asc, boolean searchOnDate, Integer dateCriteria, String date, boolean onlyValid);

	List<Measurement> searchMeasurements913(Integer limit, Object[] catalogues, Object[] types, String name, Double ra, Double dec, Double radius,
	    Object[] ranges, Double fLower, Double fUpper, Double fluxMin, Double fluxMax, Double degreeMin, Double degreeMax, Double angleMin, Double angleMax,
	    String sortBy, boolean asc, boolean searchOnDate, Integer dateCriteria, String date, boolean onlyValid, Double uvMin, Double uvMax);

	/**
	 * In the tests a limit of 2 returns every measurement of the first two sources, not just two
	 * measurements.
	 */
	List<Measurement> searchMeasurements103(Integer resultsPerSourceBand, Integer limit, Object[] catalogues, Object[] types, String name, Double ra,
	    Double dec, Double radius, Object[] ranges, Double fLower, Double fUpper, Double fluxMin, Double fluxMax, Double degreeMin, Double degreeMax,
	    Double angleMin, Double angleMax, String sortBy, boolean asc, boolean searchOnDate, Integer dateCriteria, String date, boolean onlyValid, Double uvMin,
	    Double uvMax);

	List<Measurement> searchMeasurements(SearchParameters queryArguments);

	Map<String, List<Measurement>> getSourceFluxHistory(String sourceName);
}
