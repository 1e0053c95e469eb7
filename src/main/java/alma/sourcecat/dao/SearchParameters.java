/*
 * Holds the criteria for one measurement search as a mutable bean: catalogue, type and range
 * selections, a name, a position given by ra, dec and radius, frequency, flux, degree, angle and
 * uv bounds, plus sorting, limits and a date window. Most accessors only read or write a field.
 * getDateCriteria and getDateTo, however, work out a date criterion from dateFrom and dateTo,
 * cache it, and on first use may push dateTo to the end of its day so the upper bound is
 * inclusive. The cached criterion is never recomputed, so set both dates before calling either of
 * those getters.
 */
package alma.sourcecat.dao;

import java.sql.Date;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Search parameters for measurement searches
 */

public class SearchParameters {

	/**
	 * Codes returned by getDateCriteria. Each is built with new Integer, so it is a distinct
	 * object; compare values obtained elsewhere with equals, not ==.
	 */
	public static final Integer DO_NOT_SEARCH_DATE_CRITERIA = new Integer(-2);
	public static final Integer BEFORE_DATE_CRITERIA = new Integer(-1);
	public static final Integer ON_DATE_CRITERIA = new Integer(0);
	public static final Integer AFTER_DATE_CRITERIA = new Integer(1);
	public static final Integer RANGE_DATE_CRITERIA = new Integer(2);
	
	/**
	 * Defaults to -1. The full constructor leaves this field and validCriteria alone, so only
	 * their setters change them.
	 */
	private Integer sourceBandMeasurementsLimit = -1;
	private Integer limit;
	/**
	 * The array fields start empty, so a no-argument instance selects nothing. The constructor and
	 * setters store whatever array they are given, including null, without copying it, so later
	 * changes to that array show through the getters.
	 */
	private Object[] catalogues = new Object[0];
	private Object[] types = new Object[0];
	private String name;
	private Double ra;
	private Double dec;
	private Double radius;
	private Object[] ranges = new Object[0];
	private Double fLower;
	private Double fUpper;
	private Double fluxMin;
	private Double fluxMax;
	private Double degreeMin;
	private Double degreeMax;
	private Double angleMin;
	private Double angleMax;
	private Double uvMin;
	private Double uvMax;
	private String sortBy;
	private boolean asc;
	/**
	 * When both dates are null there is no date filter; getDateCriteria decides how a non-null
	 * pair is read.
	 */
	private java.sql.Date dateFrom;
	private java.sql.Date dateTo;
	/**
	 * Stays null until getDateCriteria derives it or getDateTo sets it to ON_DATE_CRITERIA; once
	 * set, it is never cleared.
	 */
	private Integer dateCriteria;
	private Integer validCriteria = 1;
	
	public SearchParameters(){}
	
	/**
	 * Leaves uvMin, uvMax, both dates, dateCriteria, sourceBandMeasurementsLimit and validCriteria
	 * at their defaults. Any array passed as null replaces the empty default with null.
	 */
	public SearchParameters(Integer limit, Object[] catalogues, Object[] types, String name, Double ra,
			Double dec, Double radius, Object[] ranges,
			Double fLower, Double fUpper, Double fluxMin, Double fluxMax,
			Double degreeMin, Double degreeMax, Double angleMin, Double angleMax,
			String sortBy, boolean asc) {
		super();
		this.limit = limit;
		this.catalogues = catalogues;
		this.types = types;
		this.name = name;
		this.ra = ra;
		this.dec = dec;
		this.radius = radius;
		this.ranges = ranges;
		this.fLower = fLower;
		this.fUpper = fUpper;
		this.fluxMin = fluxMin;
		this.fluxMax = fluxMax;
		this.degreeMin = degreeMin;
		this.degreeMax = degreeMax;
		this.angleMin = angleMin;
		this.angleMax = angleMax;		
		this.sortBy = sortBy;
		this.asc = asc;
	}
	
	public Double getUvMin() {
		return uvMin;
	}
	
	public void setUvMin(Double uvMin){
		this.uvMin = uvMin;
	}
	
	public Double getUvMax() {
		return uvMax;
	}
	
	public void setUvMax(Double uvMax){
		this.uvMax = uvMax;
	}
	
	public Integer getLimit() {
		return limit;
	}

	public Object[] getCatalogues() {
		return catalogues;
	}

	public Object[] getTypes() {
		return types;
	}

	public String getName() {
		return name;
	}

	public Double getRa() {
		return ra;
	}

	public Double getDec() {
		return dec;
	}

	public Double getRadius() {
		return radius;
	}

	public Object[] getRanges() {
		return ranges;
	}

	public Double getFLower() {
		return fLower;
	}

	public Double getFUpper() {
		return fUpper;
	}

	public Double getFluxMin() {
		return fluxMin;
	}

	public Double getFluxMax() {
		return fluxMax;
	}

	public Double getDegreeMin() {
		return degreeMin;
	}

	public Double getDegreeMax() {
		return degreeMax;
	}

	public Double getAngleMin() {
		return angleMin;
	}

	public Double getAngleMax() {
		return angleMax;
	}

	public String getSortBy() {
		return sortBy;
	}

	public boolean getAsc() {
		return asc;
	}

	public java.sql.Date getDateFrom() {
		return dateFrom;
	}

	/**
	 * Not a plain getter: when dateTo equals dateFrom to the millisecond, it fixes the criterion
	 * as ON_DATE_CRITERIA and extends dateTo, so the whole single day is covered.
	 */
	public java.sql.Date getDateTo() {
		// After the extension the two dates differ, so later calls return the stored value and
		// never extend twice. When the dates differ to begin with, nothing is extended here;
		// getDateCriteria does that, so calling this first returns the unextended end.
		if ((dateTo != null) && (dateTo.equals(dateFrom))) {
			dateCriteria = ON_DATE_CRITERIA;
			extendToDateByOneDay();
		}
		return dateTo;
	}

	// Moves dateTo to the last millisecond of its day
	private void extendToDateByOneDay() {
		// Uses the default time zone, and adding a calendar day keeps the wall-clock time even on
		// days that are not 24 hours long. For example, a dateTo at 00:00:00.000 becomes
		// 23:59:59.999 on the same day.
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(dateTo.getTime());
		calendar.add(Calendar.DATE, 1);
		calendar.add(Calendar.MILLISECOND, -1);
		dateTo = new java.sql.Date(calendar.getTimeInMillis());
	}

	public Integer getValidCriteria() {
		return validCriteria;
	}

	
	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	public void setCatalogues(Object[] catalogues) {
		this.catalogues = catalogues;
	}

	public void setTypes(Object[] types) {
		this.types = types;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRa(Double ra) {
		this.ra = ra;
	}

	public void setDec(Double dec) {
		this.dec = dec;
	}

	public void setRadius(Double radius) {
		this.radius = radius;
	}

	public void setRanges(Object[] ranges) {
		this.ranges = ranges;
	}

	public void setFLower(Double fLower) {
		this.fLower = fLower;
	}

	public void setFUpper(Double fUpper) {
		this.fUpper = fUpper;
	}

	public void setFluxMin(Double fluxMin) {
		this.fluxMin = fluxMin;
	}

	public void setFluxMax(Double fluxMax) {
		this.fluxMax = fluxMax;
	}

	public void setDegreeMin(Double degreeMin) {
		this.degreeMin = degreeMin;
	}

	public void setDegreeMax(Double degreeMax) {
		this.degreeMax = degreeMax;
	}

	public void setAngleMin(Double angleMin) {
		this.angleMin = angleMin;
	}

	public void setAngleMax(Double angleMax) {
		this.angleMax = angleMax;
	}

	public void setSortBy(String sortBy) {
		this.sortBy = sortBy;
	}

	public void setAsc(boolean asc) {
		this.asc = asc;
	}

	public void setDateFrom(java.sql.Date dateFrom) {
		this.dateFrom = dateFrom;
	}

	public void setDateTo(java.sql.Date dateTo) {
		this.dateTo = dateTo;
	}

	public void setValidCriteria(Integer validCriteria) {
		this.validCriteria = validCriteria;
	}

	/**
	 * Utility method to deduce date criteria (before date, after date, on date or range)
	 */
	public Integer getDateCriteria() {
		// Computed only on the first call. Because the cached value is returned afterwards, later
		// changes to dateFrom or dateTo do not affect it.
		if (dateCriteria == null) {
			if (dateFrom == null) {
				if (dateTo == null) {
					dateCriteria = DO_NOT_SEARCH_DATE_CRITERIA;
				} else {
					dateCriteria = BEFORE_DATE_CRITERIA;
				}
			} else {
				if (dateTo == null) {
					dateCriteria = AFTER_DATE_CRITERIA;
				} else {
					// java.sql.Date equality compares the full millisecond value, so two dates on
					// the same day with different times count as a range.
					if (dateFrom.equals(dateTo)) {
						dateCriteria = ON_DATE_CRITERIA;
					} else {
						dateCriteria = RANGE_DATE_CRITERIA;
					}
					// Runs for both ON and RANGE, making the upper bound inclusive through the end
					// of dateTo's day. The BEFORE case leaves dateTo exactly as it was set.
					extendToDateByOneDay();
				}
			}
		}
		return dateCriteria;
	}

	@Override
	public String toString() {
		// Skips null fields; asc is a primitive and is always printed. It reads dateCriteria
		// directly, so nothing is shown for it until a date getter has run, and printing never
		// triggers the dateTo extension.
		return "SearchParameters ["
				+ (sourceBandMeasurementsLimit != null ? "sourceBandMeasurementsLimit="
						+ sourceBandMeasurementsLimit + ", "
						: "")
				+ (limit != null ? "limit=" + limit + ", " : "")
				+ (catalogues != null ? "catalogues="
						+ Arrays.toString(catalogues) + ", " : "")
				+ (types != null ? "types=" + Arrays.toString(types) + ", "
						: "")
				+ (name != null ? "name=" + name + ", " : "")
				+ (ra != null ? "ra=" + ra + ", " : "")
				+ (dec != null ? "dec=" + dec + ", " : "")
				+ (radius != null ? "radius=" + radius + ", " : "")
				+ (ranges != null ? "ranges=" + Arrays.toString(ranges) + ", "
						: "")
				+ (fLower != null ? "fLower=" + fLower + ", " : "")
				+ (fUpper != null ? "fUpper=" + fUpper + ", " : "")
				+ (fluxMin != null ? "fluxMin=" + fluxMin + ", " : "")
				+ (fluxMax != null ? "fluxMax=" + fluxMax + ", " : "")
				+ (degreeMin != null ? "degreeMin=" + degreeMin + ", " : "")
				+ (degreeMax != null ? "degreeMax=" + degreeMax + ", " : "")
				+ (angleMin != null ? "angleMin=" + angleMin + ", " : "")
				+ (angleMax != null ? "angleMax=" + angleMax + ", " : "")
				+ (uvMin != null ? "uvMin=" + uvMin + ", " : "")
				+ (uvMax != null ? "uvMax=" + uvMax + ", " : "")
				+ (sortBy != null ? "sortBy=" + sortBy + ", " : "") + "asc="
				+ asc + ", "
				+ (dateFrom != null ? "dateFrom=" + dateFrom + ", " : "")
				+ (dateTo != null ? "dateTo=" + dateTo + ", " : "")
				+ (dateCriteria != null ? "dateCriteria=" + dateCriteria + ", "
						: "")
				+ (validCriteria != null ? "validCriteria=" + validCriteria
						: "") + "]";
	}

	public Integer getSourceBandMeasurementsLimit() {
		return sourceBandMeasurementsLimit;
	}

	public void setSourceBandMeasurementsLimit(
			Integer sourceBandMeasurementsLimit) {
		this.sourceBandMeasurementsLimit = sourceBandMeasurementsLimit;
	}

}
