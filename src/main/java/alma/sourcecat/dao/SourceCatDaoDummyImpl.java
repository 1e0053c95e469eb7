/*
 * Stands in for the source catalogue store, answering from fixed in-memory values with no storage
 * behind them. listCatalogues and listRanges return hard-coded entries, getSource wraps the given
 * id in a new Source, and searchMeasurements(SearchParameters) returns three prebuilt measurements
 * whatever the criteria. Every other query and edit returns null, and refreshSourceNamesCache does
 * nothing. No state is kept between calls, so an add followed by a list shows no change.
 */
package alma.sourcecat.dao;

import alma.sourcecat.dao.annotation.ReadOnly;
import alma.sourcecat.model.Catalogue;
import alma.sourcecat.model.CatalogueStat;
import alma.sourcecat.model.Measurement;
import alma.sourcecat.model.Range;
import alma.sourcecat.model.Source;
import alma.sourcecat.model.SourceName;
import alma.sourcecat.model.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SourceCatDaoDummyImpl implements SourceCatDao{

	@Override
	@ReadOnly
	public List<Catalogue> listCatalogues() {
		
		// Arrays.asList gives a fixed-size list backed by the array, so callers cannot add or
		// remove entries; the ids run 1 to 3.
		return Arrays.asList(
				new Catalogue[]{
						new Catalogue(1, "catalogue1"),
						new Catalogue(2, "catalogue2"),
						new Catalogue(3, "ctaalogue3")
				}
				);
	}
	
	@Override
	@ReadOnly
	public List<CatalogueStat> cataloguesStat() {
		return null;
	}
	
	@Override
	@ReadOnly
	public List<Type> listTypes() {
		return null;
	}

	@Override
	@ReadOnly
	public List<Range> listRanges() {
		// Builds a new ArrayList on each call, so a caller may change it without affecting later
		// calls. The ids 1, 2 and 22 are not contiguous, so do not index by id; the frequency
		// bounds 90–180, 190–300 and 1000–1400 leave gaps between them.
		List<Range> ranges = new ArrayList<Range>();
		ranges.add(new Range(1,"alma band 1", 90D, 180D));
		ranges.add(new Range(2,"alma band 2", 190D, 300D));
		ranges.add(new Range(22,"band 22", 1000D, 1400D));
		return ranges;
	}
	
	@Override
	@ReadOnly
	public String[] listSearchSortFields() {
		return null;
	}

	@Override
	@ReadOnly
	public List<Measurement> searchMeasurements(Integer limit, Object[] catalogues, Object[] types, String name,
			Double ra, Double dec, Double radius, Object[] ranges, 
			Double fLower, Double fUpper, 
			Double fluxMin, Double fluxMax,
			Double degreeMin, Double degreeMax,
			Double angleMin, Double angleMax,
			String sortBy, boolean asc,
			boolean searchOnDate, Integer dateCriteria, String date) {
		return null;
	}
	
	@Override
	@ReadOnly
	public List<Measurement> searchMeasurementsPlus(Integer limit, Object[] catalogues, Object[] types, String name,
			Double ra, Double dec, Double radius, Object[] ranges, 
			Double fLower, Double fUpper, 
			Double fluxMin, Double fluxMax,
			Double degreeMin, Double degreeMax,
			Double angleMin, Double angleMax,
			String sortBy, boolean asc,
			boolean searchOnDate, Integer dateCriteria, String date, boolean onlyValid) {
		return null;
	}
	
	@Override
	@ReadOnly
	public Source getSource(Integer sourceId) {
		// Looks nothing up: whatever id is passed, including one that was never added, goes
		// straight into a new Source.
		return new Source(sourceId);
	}
	
	@Override
	public Source getSourcePlus(Integer sourceId, boolean onlyValid) {
		return null;
	}
	
	@Override
	@ReadOnly
	public Source getSourceAllOptions(Integer sourceId, boolean onlyValid, boolean convertNulls) {
		return null;
	}
	
	@Override
	public Integer addSourceName(Integer sourceId, String newName) {
		return null;
	}
	
	@Override
	public Boolean removeSourceName(Integer sourceId, Integer nameId) {
		return null;
	}
	
	@Override
	public Boolean addSourceType(Integer sourceId, Integer typeId) {
		return null;
	}
	
	@Override
	public Boolean removeSourceType(Integer sourceId, Integer typeId) {
		return null;
	}
	
	@Override
	@Deprecated
	public Boolean setMeasurementState(Integer measurementId, Boolean newValid, Boolean oldValid) {
		return null;
	}
	
	@Override
	public Boolean setMeasurementState(Integer measurementId, Boolean valid) {
		return null;
	}
	
	@Override
	public Boolean updateMeasurement(Integer measurementId, Double ra, Double raUncertainty, Double dec, Double decUncertainty,
			Double frequency, Double flux, Double fluxUncertainty, Double degree, Double degreeUncertainty, Double angle, 
			Double angleUncertainty, Double uvMin, Double uvMax, Double fluxratio, Date dateObserved, String origin,
			Integer catalogueId) {
		return null;
	}
	
	@Override
	public Integer addMeasurement(Integer sourceId, Double ra, Double raUncertainty,
			Double dec, Double decUncertainty, Double frequency, Double flux, Double fluxUncertainty, Double degree, Double degreeUncertainty,
			Double angle, Double angleUncertainty, Double fluxratio, Double uvMin,
			Double uvMax, Date dateObserved, String origin,
			Integer catalogueId) {
		return null;
	}
	
	@Override
	public Integer addSource(){
		return null;
	}
	
	@Override
	public Integer addCatalogue(String name){
		return null;
	}

	@Override
	public Boolean removeCatalogue(Integer catalogueId){
		return null;
	}
	
	@Override
	public Integer addRange(String name, Double fMin, Double fMax){
		return null;
	}
	
	@Override
	public Boolean removeRange(Integer rangeId){
		return null;
	}
	
	@Override
	public Integer addType(String name){
		return null;
	}

	@Override
	public Boolean removeType(Integer typeId){
		return null;
	}

	@Override
	@ReadOnly
	public List<Measurement> searchMeasurements913(Integer limit, Object[] catalogues, Object[] types, String name,
			Double ra, Double dec, Double radius, Object[] ranges, 
			Double fLower, Double fUpper, 
			Double fluxMin, Double fluxMax,
			Double degreeMin, Double degreeMax,
			Double angleMin, Double angleMax,
			String sortBy, boolean asc,
			boolean searchOnDate, Integer dateCriteria, String date, boolean onlyValid, Double uvMin, Double uvMax) {
		return null;
	}
	
	@Override
	public List<Measurement> searchMeasurements103(Integer sourceBandResultsLimit, Integer sources, Object[] catalogues, Object[] types, String name,
			Double ra, Double dec, Double radius, Object[] ranges, 
			Double fLower, Double fUpper, 
			Double fluxMin, Double fluxMax,
			Double degreeMin, Double degreeMax,
			Double angleMin, Double angleMax,
			String sortBy, boolean asc,
			boolean searchOnDate, Integer dateCriteria, String date, boolean onlyValid, Double uvMin, Double uvMax) {
		return null;
	}
	

	/**
	 * Ignores queryArguments entirely, so every call returns the same three measurements.
	 */
	@Override
	public List<Measurement> searchMeasurements(SearchParameters queryArguments) {
		MeasurementDaoImpl daoImpl = new MeasurementDaoImpl();
		daoImpl.setRangeDao(new RangeDao(){

			@Override
			public Integer addRange(String name, Double fMin, Double fMax) {
				return null;
			}

			@Override
			public Boolean removeRange(Integer rangeId) {
				return null;
			}

			@Override
			public List<Range> listRanges() {
				return Arrays.asList(
						new Range[]{new Range(0, "range1", 0.0, 100.0)}
						); 
			}
			
		});
		// Each measurement is added and then reached with get(0), get(1) or get(2), so the order
		// of the adds must match those indexes.
		List<Measurement> measurements = new ArrayList<Measurement>();
		measurements.add(new Measurement(1, 1, 
				1, 3d, "123", -50.0, "234", 100d, 0.5d, "111", "222", "2222", "3333", "444",
				0.999D, "999", "origin", new Date(), true
				));
		// The first measurement carries three SourceName entries with ids 1 to 3. The second and
		// third reuse ids 1 and 2 with different names, so name ids repeat across measurements.
		measurements.get(0).addName(new SourceName(1, "J1111-2222"));
		measurements.get(0).addName(new SourceName(2, "J2222-3333"));
		measurements.get(0).addName(new SourceName(3, "J3333-4444"));
		// The band names are band1, band2 and band1, so two of the three results share a band.
		measurements.get(0).setBandName("band1");
		measurements.add(new Measurement(2, 1, 
				1, 12d, "123", 5.0, "234", 200d, 0.7d, "111", "222", "2222", "3333", "444",
				0.999D, "999", "origin2", new Date(), true
				));
		measurements.get(1).addName(new SourceName(1, "source1"));
		measurements.get(1).setBandName("band2");
		measurements.add(new Measurement(3, 1, 
				2, 21d, "123", 60.0, "234", 100d, 0.9d, "111", "222", "2222", "3333", "444",
				0.999D, "999", "origin3", new Date(), true
				));
		measurements.get(2).addName(new SourceName(2, "source2"));
		measurements.get(2).setBandName("band1");
		return measurements;
	}
	
	@Override
	public Map<String, List<Measurement>> getSourceFluxHistory(String sourceName) {
		List<Measurement> msList = new ArrayList<Measurement>();
		// The calendar steps from five days before now, to three days before now (two entries
		// share that date), to the current time.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, -5);
		Measurement measurement = new Measurement();
		measurement.setDateObserved(calendar.getTime());
		measurement.setFlux(50d);
		measurement.setFluxUncertainty("5.0");
		measurement.setFrequency(100d);
		msList.add(measurement);
		calendar.add(Calendar.DAY_OF_YEAR, 2);
		measurement = new Measurement();
		measurement.setDateObserved(calendar.getTime());
		measurement.setFlux(80d);
		measurement.setFluxUncertainty("5.0");
		measurement.setFrequency(100d);
		msList.add(measurement);
		measurement = new Measurement();
		measurement.setDateObserved(calendar.getTime());
		measurement.setFlux(40d);
		measurement.setFluxUncertainty("5.0");
		measurement.setFrequency(100d);
		msList.add(measurement);
		calendar.add(Calendar.DAY_OF_YEAR, 3);
		measurement = new Measurement();
		measurement.setDateObserved(calendar.getTime());
		measurement.setFlux(50d);
		measurement.setFluxUncertainty("5.0");
		measurement.setFrequency(100d);
		msList.add(measurement);
		return null;
	}

	/**
	 * The body is empty; this class holds no fields, so there is nothing to refresh.
	 */
	@Override
	public void refreshSourceNamesCache() {
	}

}
