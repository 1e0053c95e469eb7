package alma.sourcecat.dao;

import alma.sourcecat.model.Measurement;
import alma.sourcecat.model.Range;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class to convert between null and XMLRPC encoded null values.
 * 
 * All input and output values should be passed through one of the encode/decode
 * methods of this class (depending on the direction).
 */
public final class XmlRpcNullConverter {

	private static final Log LOG = LogFactory
			.getLog(XmlRpcNullConverter.class);
	
	/** Encoded null double value (Double.MAX_VALUE). */
	public static final Double ENCODED_NULL = Double.MAX_VALUE;

	/** Encoded null int value (Integer.MAX_VALUE). */
	public static final Integer ENCODED_NULL_INTEGER = Integer.MAX_VALUE;

	/** String equivalence of the encoded null value. */
	private static final String ENCODED_NULL_STRING = ENCODED_NULL.toString();
	
	/** tolerance used when performing equality operations on real values. */
	private static final double FLOAT_TOLERANCE = 1.0e-10;

	public static final Double NO_VALUE = -500.0;

	/**
	 * Encode a range.
	 * 
	 * @param range
	 *            The range to encode.
	 * @return An encoded range.
	 */
	public static final Range encode(final Range range) {

		// encode double fields

		range.setfMin(encode(range.getfMin()));
		range.setfMax(encode(range.getfMax()));

		return range;
	}

	/**
	 * Encode a string.
	 * 
	 * @param origin
	 *            String to encode.
	 * @return the encoded null string if origin is null, otherwise origin.
	 */
	public static final String encode(final String origin) {

		String encodedOrigin = origin;

		if (origin == null) {
			encodedOrigin = ENCODED_NULL_STRING;
		}

		return encodedOrigin;
	}

	/**
	 * Encode an object from java null to an xmlrpc value.
	 * @param value A Java double value.
	 * @return the value, or the encoded null if value is null
	 */
	public static final Double encode(final Double value) {
		Double encodedValue = value;
		if (value == null) {
			encodedValue = ENCODED_NULL;
		}
		return encodedValue;
	}
	
	
	/**
	 * Decode an object from an xmlrpc value back to java null
	 * @param value An xmlrpc double value
	 * @return null or a java double
	 */
	public static final Double decode(final Double value) {
		Double decodedValue =null;
		if (value != null && value < (ENCODED_NULL - FLOAT_TOLERANCE)) {
			decodedValue = value;
		}
		return decodedValue;
		
		
	}
	
	
	/**
	 * Decode a string from xmlrpc null (or blank) back to java null
	 * @param value A string 
	 * @return null or the string
	 */
	public static final String decode(final String value) {

		String decodedValue = value;
		if (value == null || value.trim().isEmpty() || ENCODED_NULL_STRING.equals(value)) {
			decodedValue = null;
		}
		return decodedValue;
	}
	/**
	 * Encode a measurement list.
	 * 
	 * @param measurements
	 *            The measurements to encode
	 * @return An encoded measurement list.
	 */
	public static final List<Measurement> encodeMeasurements(
			final List<Measurement> measurements) {

		// encode each measurement individually
		for (Measurement m : measurements) {
			encode(m);
		}

		return measurements;
	}
	
	
	/**
	 * Decode a measurement list.
	 * 
	 * @param measurements
	 *            The measurements to decode
	 * @return A decoded measurement list.
	 */
	public static final List<Measurement> decodeMeasurements(
			final List<Measurement> measurements) {

		// decode each measurement individually
		for (Measurement m : measurements) {
			decode(m);
		}

		return measurements;
	}

	/**
	 * Encode a range list.
	 * 
	 * @param ranges
	 *            The ranges to encode
	 * @return An encoded range list.
	 */
	public static final List<Range> encodeRanges(final List<Range> ranges) {

		// encode each range individually
		for (Range r : ranges) {
			encode(r);
		}

		return ranges;
	}

	/**
	 * Encode a measurement.
	 * 
	 * @param measurement
	 *            The measurement to encode.
	 * @return An encoded measurement.
	 */
	public static final Measurement encode(final Measurement measurement) {

		// encode nullable fields

		measurement.setRaUncertainty(encode(measurement.getRaUncertainty()));
		measurement.setDecUncertainty(encode(measurement.getDecUncertainty()));
		measurement.setFluxUncertainty(encode(measurement.getFluxUncertainty()));
		measurement.setDegree(encode(measurement.getDegree()));
		measurement.setDegreeUncertainty(encode(measurement.getDegreeUncertainty()));
		measurement.setAngle(encode(measurement.getAngle()));
		measurement.setAngleUncertainty(encode(measurement.getAngleUncertainty()));
		measurement.setExtension(encode(measurement.getExtension()));
		measurement.setFluxratio(encode(measurement.getFluxratio()));
		measurement.setOrigin(encode(measurement.getOrigin()));
		measurement.setUvMin(encode(measurement.getUvMin()));
		measurement.setUvMax(encode(measurement.getUvMax()));

		return measurement;
	}

	/**
	 * Decode a measurement.
	 * 
	 * @param measurement
	 *            The measurement to decode.
	 * @return A decoded measurement.
	 */
	public static final Measurement decode(final Measurement measurement) {

		if (LOG.isDebugEnabled()) {
			LOG.debug("-> decode");
		}
		// decode nullable fields

		measurement.setRaUncertainty(decode(measurement.getRaUncertainty()));
		measurement.setDecUncertainty(decode(measurement.getDecUncertainty()));
		measurement.setFluxUncertainty(decode(measurement.getFluxUncertainty()));
		measurement.setDegree(decode(measurement.getDegree()));
		measurement.setDegreeUncertainty(decode(measurement.getDegreeUncertainty()));
		measurement.setAngle(decode(measurement.getAngle()));
		measurement.setAngleUncertainty(decode(measurement.getAngleUncertainty()));
		measurement.setExtension(decode(measurement.getExtension()));
		measurement.setFluxratio(decode(measurement.getFluxratio()));
		measurement.setOrigin(decode(measurement.getOrigin()));
		measurement.setUvMin(decode(measurement.getUvMin()));
		measurement.setUvMax(decode(measurement.getUvMax()));
		if (LOG.isDebugEnabled()) {
			LOG.debug("decoded measurement: " + measurement);
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("<- decode");
		}

		return measurement;
	}
	
	

	/**
	 * Determine whether the value is non-null and not negative.
	 * 
	 * @param value
	 *            The query value.
	 * @return true if value is non-null and not negative, otherwise false.
	 */
	
	public static boolean queryValueSupplied(final Double value) {

		return value != null && value > -FLOAT_TOLERANCE;
	}
	
	/**
	 * Determine whether the angle value is non-null and within +/-360 degrees.
	 * 
	 * @param value
	 *            The query value.
	 * @return true if value is non-null and within range, otherwise false.
	 */
	
	public static boolean queryAngleValueSupplied(final Double value) {

		return value != null && value > -(360 + FLOAT_TOLERANCE) && value < (360 + FLOAT_TOLERANCE);
	}
	
	/**
	 * Encode (or convert) a range from null to an empty object array.
	 * 
	 * @param ranges
	 *            The ranges to encode
	 * @return The ranges, or an empty object array if they are null.
	 */
	@SuppressWarnings("unused")
	public static Object encode(Object[] ranges) {
		if (ranges == null) {
			ranges = new Object[0];
		}
		return ranges;
	}
	

	/**
	 * Encode (or convert) an object from java null to xmlrpc null.
	 * 
	 * @param value
	 *            The value to encode.
	 * @return the value, or the encoded null integer if value is null
	 */
	public static Integer encode(Integer value) {

		// convert null to xmlrpc maximum value
		if (value == null) {
			value = ENCODED_NULL_INTEGER;
		}
		return value;
	}

	/**
	 * Decode an integer from an xmlrpc max value back to null
	 * 
	 * @param value
	 *            An xmlrpc integer
	 * @return An xmlrpc integer or null.
	 */
	public static Integer decode(Integer value) {

		if (ENCODED_NULL_INTEGER.equals(value)) {
			value = null;
		}
		return value;
	}

	/**
	 * Decode a search parameters object.
	 * 
	 * @param params
	 *            The search parameters to decode.
	 */
	public static void decode(SearchParameters params) {

		if (LOG.isDebugEnabled()) {
			LOG.debug("-> decode");
		}

		params.setName(decode(params.getName()));
		params.setLimit(decode(params.getLimit()));
		params.setRa(decode(params.getRa()));
		params.setDec(decode(params.getDec()));
		params.setRadius(decode(params.getRadius()));
		params.setFLower(decode(params.getFLower()));
		params.setFUpper(decode(params.getFUpper()));
		params.setFluxMin(decode(params.getFluxMin()));
		params.setFluxMax(decode(params.getFluxMax()));
		params.setDegreeMin(decode(params.getDegreeMin()));
		params.setDegreeMax(decode(params.getDegreeMax()));
		params.setAngleMin(decode(params.getAngleMin()));
		params.setAngleMax(decode(params.getAngleMax()));
		params.setSortBy(decode(params.getSortBy()));
		params.setUvMin(decode(params.getUvMin()));
		params.setUvMax(decode(params.getUvMax()));


		if (LOG.isDebugEnabled()) {
			LOG.debug("<- decode");
		}
	}
}
