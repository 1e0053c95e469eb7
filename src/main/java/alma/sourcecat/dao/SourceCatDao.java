/*
 * Declares the operations of the source catalogue store. These cover listing catalogues, types,
 * ranges and sort fields; searching measurements under several parameter sets; reading a source;
 * and adding or removing names, types, measurements, catalogues and ranges. Most methods carry
 * @Rpc, and the reads also carry @ReadOnly. searchMeasurements(SearchParameters),
 * getSourceFluxHistory, refreshSourceNamesCache and the deprecated setMeasurementState carry
 * neither. The search variants grow by appended parameters: searchMeasurementsPlus adds onlyValid,
 * searchMeasurements913 adds uvMin and uvMax, and searchMeasurements103 replaces limit with two
 * leading limits.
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

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Interface for Source Catalogue DAO class
 */
public interface SourceCatDao{

	@Rpc
	@ReadOnly
	List<Catalogue> listCatalogues();
	
	@Rpc
	@ReadOnly
	public List<CatalogueStat> cataloguesStat();
	
	@Rpc
	@ReadOnly
	List<Type> listTypes();
	
	@Rpc
	@ReadOnly
	List<Range> listRanges();
	
	/**
	 * Lists the fields that search results can be sorted by
	 */
	@Rpc
	@ReadOnly
	String[] listSearchSortFields();
	
	/**
	 * The date arrives as a String together with a searchOnDate flag and an Integer criterion,
	 * whereas SearchParameters holds java.sql.Date values.
	 */
	@Rpc
	@ReadOnly
	List<Measurement> searchMeasurements(Integer limit, Object[] catalogues,
			Object[] types, String name, Double ra,
			Double dec, Double radius, Object[] ranges, Double fLower,
			Double fUpper, Double fluxMin, Double fluxMax, Double degMin, Double degMax,
			Double angMin, Double angMax, String sortBy, boolean asc,
			boolean searchOnDate, Integer dateCriteria, String date);
	
	@Rpc
	@ReadOnly
	List<Measurement> searchMeasurementsPlus(Integer limit, Object[] catalogues,
			Object[] types, String name, Double ra,
			Double dec, Double radius, Object[] ranges, Double fLower,
			Double fUpper, Double fluxMin, Double fluxMax, Double degMin, Double degMax,
			Double angMin, Double angMax, String sortBy, boolean asc,
			boolean searchOnDate, Integer dateCriteria, String date, boolean onlyValid);
	
	@Rpc
	@ReadOnly
	Source getSource(Integer sourceId);

	@Rpc
	Source getSourcePlus(Integer sourceId, boolean onlyValid);
	
	@Rpc
	@ReadOnly
	Source getSourceAllOptions(Integer sourceId, boolean onlyValid, boolean convertNulls);

	@Rpc
	Integer addSourceName(Integer sourceId, String newName);
	
	@Rpc
	Boolean removeSourceName(Integer sourceId, Integer nameId);
	
	@Rpc
	Boolean addSourceType(Integer sourceId, Integer typeId);
	
	@Rpc
	Boolean removeSourceType(Integer sourceId, Integer typeId);
	
	@Deprecated
	Boolean setMeasurementState(Integer measurementId, Boolean newValid, Boolean oldValid);
	
	@Rpc	
	Boolean setMeasurementState(Integer measurementId, Boolean valid);
	
	/**
	 * Here uvMin and uvMax come before fluxratio, but addMeasurement takes fluxratio first, so
	 * match arguments by position with care.
	 */
	@Rpc
	Boolean updateMeasurement(Integer measurementId, Double ra,
			Double raUncertainty, Double dec, Double decUncertainty,
			Double frequency, Double flux, Double fluxUncertainty, Double degree,
			Double degreeUncertainty, Double angle, Double angleUncertainty, Double uvMin,
			Double uvMax, Double fluxratio, java.util.Date dateObserved, String origin,
			Integer catalogueId);
	
	@Rpc
	Integer addMeasurement(Integer sourceId, Double ra, Double raUncertainty,
			Double dec, Double decUncertainty, Double frequency,
			Double flux, Double fluxUncertainty, Double degree, Double degreeUncertainty,
			Double angle, Double angleUncertainty, Double fluxratio, Double uvMin,
			Double uvMax, java.util.Date dateObserved, String origin,
			Integer catalogueId);
	
	@Rpc
	Integer addSource();
	
	@Rpc
	Integer addCatalogue(String name);
	
	@Rpc
	Boolean removeCatalogue(Integer catalogueId);
	
	@Rpc
	Integer addRange(String rangename, Double flower, Double fupper);
	
	@Rpc
	Boolean removeRange(Integer rangeId);
	
	@Rpc
	Integer addType(String typeName);

	@Rpc
	Boolean removeType(Integer typeId);
	
	/**
	 * Its ranges parameter is named rangeIds, which points to range ids rather than range objects.
	 */
	@Rpc
	@ReadOnly
	List<Measurement> searchMeasurements913(Integer limit,Object[] catalogues,Object[] types,
			String name,Double ra,Double dec,Double radius,
			Object[] rangeIds,Double fLower,Double fUpper,
			Double fluxMin,Double fluxMax,
			Double degMin,Double degMax,
			Double angMin,Double angMax,String sortBy,boolean asc,
			boolean searchOnDate,Integer dateCriteria,String date,
			boolean onlyValid,
			Double uvMin,Double uvMax);	
	
	/**
	 * Takes sourceBandResultsLimit and sources where the other searches take a single limit; the
	 * remaining parameters match searchMeasurements913.
	 */
	@Rpc
	@ReadOnly
	List<Measurement> searchMeasurements103(Integer sourceBandResultsLimit,Integer sources,Object[] catalogues,Object[] types,
			String name,Double ra,Double dec,Double radius,
			Object[] rangeIds,Double fLower,Double fUpper,
			Double fluxMin,Double fluxMax,
			Double degMin,Double degMax,
			Double angMin,Double angMax,String sortBy,boolean asc,
			boolean searchOnDate,Integer dateCriteria,String date,
			boolean onlyValid,
			Double uvMin,Double uvMax
			);
	
	/**
	 * Takes the same criteria bundled in SearchParameters, which also carries
	 * sourceBandMeasurementsLimit and validCriteria that no flat signature has.
	 */
	List<Measurement> searchMeasurements(SearchParameters queryArguments);
	
	
	/**
	 * Get the fluxes and the date when the flux observed
	 * @param sourceName
	 */
	Map<String,List<Measurement>> getSourceFluxHistory(String sourceName);
	
	void refreshSourceNamesCache();
}
