package alma.sourcecat.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Simple user data holding object that is used to hold information about measurements.
 */
public class Measurement {
	
	private static final Log LOG = LogFactory.getLog(Measurement.class);
    
    private int id;
    private String fakeId;
    private int catalogueId;
	private int sourceId;
	private double ra;
	private String raUncertainty;
	private double dec;
	private String decUncertainty;
	private double frequency;
	private double flux;
	private Double uvMin;
	private Double uvMax;
	private String fluxUncertainty;
	private String degree;
	private String degreeUncertainty;
	private String angle;
	private String angleUncertainty;
	private Double extension;
	private String fluxratio;
	private String origin;
	private Date dateObserved;
	private boolean valid;
    /**
     * The comparator orders names and also decides duplicates: names that compare equal ignoring
     * case are kept once.
     */
    private Set<SourceName> names = new TreeSet<SourceName>(new NamesComparator());
	private List<Integer> types = new LinkedList<Integer>();
    private Double separationInDegrees;
    private String bandName;
    private String catalogueName;
    
	/**
	 * Method that takes a result from an XMLRPC request and creates
	 * a list of {@link Measurement} objects based upon it.
	 * 
     * @param xmlrpcResponse result from an XMLRPC call
     * @return
     *     {@link List} of {@link Measurement} objects
	 */
    public static List<Measurement> convertResponse(final Object[] xmlrpcResponse)
    throws IllegalArgumentException {
		// The guard avoids building log calls when debug is off.
		if (LOG.isDebugEnabled()) {
			LOG.debug("-> convertResponse");
		}
		final LinkedList<Measurement> result = new LinkedList<Measurement>();
		for (final Object o : xmlrpcResponse) {
			// Non-map entries are skipped silently; a malformed map throws and aborts the whole
			// list.
			if (o instanceof Map<?, ?>) {
				result.add(new Measurement((Map<?, ?>) o));
			}
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("<- convertResponse");
		}
		return result;
	}
    
    /**
	 * Method that takes a result from an XMLRPC request and creates
	 * a list of {@link Measurement} objects based upon it.
	 * 
     * @param xmlrpcResponse result from an XMLRPC call
     * @return
     *     {@link List} of {@link Measurement} objects
	 */
    public static List<Measurement> convertResponse(final Object xmlrpcResponse)
    throws IllegalArgumentException {
    	// Throws ClassCastException if the response is not an Object array.
    	return convertResponse((Object[]) xmlrpcResponse);
    }

    /**
	 * Constructor that takes a result from an XMLRPC request and creates
	 * a {@link Measurement} object based upon it.
	 * 
     * @param map result from an XMLRPC call
     * @throws IllegalArgumentException 
     *     in case there is an error when parsing the result
	 */
    private Measurement(final Map<?, ?> map) {
		// Get the measurement id.
		Object value = map.get(MeasurementKeys.XMLRPC_ID);
		// Required keys are id, catalogue, source, ra, dec, frequency, flux, date observed, valid,
		// names and types; each throws with its key name when absent or mistyped.
		if ((value == null) || !(value instanceof Integer)) {
			throw new IllegalArgumentException(MeasurementKeys.XMLRPC_ID);
		}
		this.id = (Integer) value;
		// Get the catalogue id.
		value = map.get(MeasurementKeys.XMLRPC_CATALOGUE);
		if ((value == null) || !(value instanceof Integer)) {
			throw new IllegalArgumentException(MeasurementKeys.XMLRPC_CATALOGUE);
		}
		this.catalogueId = (Integer) value;
		// Get the source id.
		value = map.get(MeasurementKeys.XMLRPC_SOURCE);
		if ((value == null) || !(value instanceof Integer)) {
			throw new IllegalArgumentException(MeasurementKeys.XMLRPC_SOURCE);
		}
		this.sourceId = (Integer) value;
		// Get the RA value.
		value = map.get(MeasurementKeys.XMLRPC_RA);
		if ((value == null) || !(value instanceof Double)) {
			throw new IllegalArgumentException(MeasurementKeys.XMLRPC_RA);
		}
		this.ra = (Double) value;
		// Get the RA uncertainty.
		value = map.get(MeasurementKeys.XMLRPC_RAUNCERTAINTY);
		// Optional string fields are cast without a check, so a present value of another type
		// throws ClassCastException rather than IllegalArgumentException.
		this.raUncertainty = (String) value;
		// Get the Dec value.
		value = map.get(MeasurementKeys.XMLRPC_DEC);
		if ((value == null) || !(value instanceof Double)) {
			throw new IllegalArgumentException(MeasurementKeys.XMLRPC_DEC);
		}
		this.dec = (Double) value;
		// Get the Dec uncertainty.
		value = map.get(MeasurementKeys.XMLRPC_DECUNCERTAINTY);
		this.decUncertainty = (String) value;
		// Get the frequency value.
		value = map.get(MeasurementKeys.XMLRPC_FREQUENCY);
		if ((value == null) || !(value instanceof Double)) {
			throw new IllegalArgumentException(MeasurementKeys.XMLRPC_FREQUENCY);
		}
		this.frequency = (Double) value;
		// Get the flux value.
		value = map.get(MeasurementKeys.XMLRPC_FLUX);
		if ((value == null) || !(value instanceof Double)) {
			throw new IllegalArgumentException(MeasurementKeys.XMLRPC_FLUX);
		}
		this.flux = (Double) value;
		// Get the band_name.
		value = map.get(MeasurementKeys.XMLRPC_BAND_NAME);
		// These optional fields are set only when present and of the right type; anything else is
		// ignored and the field stays null.
		if ((value != null) && (value instanceof String)) {
			this.bandName = (String) value;
		}
		// Get the uvmin.
		value = map.get(MeasurementKeys.XMLRPC_UVMIN);
		if ((value != null) && (value instanceof Double)) {
			this.uvMin = (Double) value;
		}
		// Get the uvmax.
		value = map.get(MeasurementKeys.XMLRPC_UVMAX);
		if ((value != null) && (value instanceof Double)) {
			this.uvMax = (Double) value;
		}
		// Get the distance.
		value = map.get(MeasurementKeys.XMLRPC_SEPARATION_DEGREES);
		if ((value != null) && (value instanceof Double)) {
			this.separationInDegrees = (Double) value;
		}
		// Get the flux uncertainty.
		value = map.get(MeasurementKeys.XMLRPC_FLUXUNCERTAINTY);
		this.fluxUncertainty = (String) value;
		// Get the degree.
		value = map.get(MeasurementKeys.XMLRPC_DEGREE);
		// Degree values arrive as the percentages that the server's constructor made of them.
		this.degree = (String) value;
		// Get the degree uncertainty.
		value = map.get(MeasurementKeys.XMLRPC_DEGREEUNCERTAINTY);
		this.degreeUncertainty = (String) value;
		// Get the angle.
		value = map.get(MeasurementKeys.XMLRPC_ANGLE);
		this.angle = (String) value;
		// Get the angle uncertainty.
		value = map.get(MeasurementKeys.XMLRPC_ANGLEUNCERTAINTY);
		this.angleUncertainty = (String) value;
		// Get the extension.
		value = map.get(MeasurementKeys.XMLRPC_EXTENSION);
		// A present non-Double extension throws ClassCastException here.
		this.extension = (Double) value;
		// Get the fluxratio.
		value = map.get(MeasurementKeys.XMLRPC_FLUXRATIO);
		// Like the degree values, fluxratio arrives as a percentage already.
		this.fluxratio = (String) value;
		// Get the origin.
		value = map.get(MeasurementKeys.XMLRPC_ORIGIN);
		this.origin = (String) value;
		// Get the date_observed.
		value = map.get(MeasurementKeys.XMLRPC_DATEOBSERVED);
		if ((value == null) || !(value instanceof Date)) {
			throw new IllegalArgumentException(MeasurementKeys.XMLRPC_DATEOBSERVED);
		}
		this.dateObserved = (Date) value;
		// Get the valid.
		value = map.get(MeasurementKeys.XMLRPC_VALID);
		if ((value == null) || !(value instanceof Boolean)) {
			throw new IllegalArgumentException(MeasurementKeys.XMLRPC_VALID);
		}
		this.valid = (Boolean) value;
		// Get the names.
		final Object[] names = convertToObjectArray(map.get(MeasurementKeys.XMLRPC_NAMES));
		if (names != null) {
			for (final SourceName s : SourceName.convertResponse(names)) {
				this.names.add(s);
			}
		}
		else {
			throw new IllegalArgumentException(MeasurementKeys.XMLRPC_NAMES);
		}
		// Get the types.
		final Object[] types = convertToObjectArray(map.get(MeasurementKeys.XMLRPC_TYPES));
		if (types != null) {
			for (final Object type : types) {
				// Every type must be an Integer; one bad element fails the whole measurement.
				if (!(type instanceof Integer)) {
					LOG.error("Got a type: " + String.valueOf(type));
					throw new IllegalArgumentException(MeasurementKeys.XMLRPC_TYPES);
				}
				this.types.add((Integer) type);
			}
		}
		else {
			throw new IllegalArgumentException(MeasurementKeys.XMLRPC_TYPES);
		}
	}

	public Double getSeparationInDegrees() {
        return separationInDegrees;
    }

    public void setSeparationInDegrees(Double distance) {
        this.separationInDegrees = distance;
    }
    
    /**
	 * Helper method that converts an Object to an array of Objects.
	 * 
	 * @param params the objects to be converted
	 * @return the converted object, or null if it is not an array
	 */
	private Object[] convertToObjectArray(final Object params) {
		if (LOG.isTraceEnabled()) {
			LOG.trace("-> convertToObjectArray");
		}
		Object[] arrayOfParams = null;
		// Only an Object array passes; a List or a null gives null, which callers treat as
		// missing.
		if (params instanceof Object[]) {
			arrayOfParams = (Object[]) params;
		}
		if (LOG.isTraceEnabled()) {
			LOG.trace("<- convertToObjectArray");
		}
		return arrayOfParams;
	}

    /**
	 * @param id the id
	 * @param catalogueId the catalogueId
	 * @param sourceId the sourceId
	 * @param flux the flux value
	 * @param fluxUncertainty the flux uncertainty
	 * @param degree the degree of polarisation
	 * @param degreeUncertainty the degree of polarisation uncertainty
     * @param angle the polarisation angle
     * @param angleUncertainty the polarisation angle uncertainty
     * @param extension the extension
     * @param fluxratio the flux ratio
     * @param origin the origin
     * @param dateObserved the date observed
     * @param valid true if valid
	 */
	public Measurement(final int id, final int catalogueId, final int sourceId,
			final double ra, final String raUncertainty, 
			final double dec, final String decUncertainty, 
			final double frequency, final double flux, final String fluxUncertainty, 
			final String degree, final String degreeUncertainty, 
			final String angle, final String angleUncertainty, 
			final Double extension, final String fluxratio, 
			final String origin, final Date dateObserved, 
			final boolean valid) {
		this.id = id;
		this.catalogueId = catalogueId;
		this.sourceId = sourceId;
		this.ra = ra;
		this.raUncertainty = raUncertainty;
		this.dec = dec;
		this.decUncertainty = decUncertainty;
		this.frequency = frequency;
		this.flux = flux;
		this.fluxUncertainty = fluxUncertainty;
		// Degree, its uncertainty and fluxratio are stored as percentages; the setters below store
		// their argument unchanged.
		this.degree = convertToPercentage(degree);
		this.degreeUncertainty = convertToPercentage(degreeUncertainty);
		this.angle = angle;
		this.angleUncertainty = angleUncertainty;
		this.extension = extension;
		this.fluxratio = convertToPercentage(fluxratio);
		this.origin = origin;
		this.dateObserved = dateObserved;
		this.valid = valid;
	}

	/**
	 * Creates an instance of Measurement
	 */
	public Measurement() {
	}
	
	/**
	 * Method that checks whether the incoming string can be parsed as a number; if not, it is returned
	 * unmodified. Otherwise the string gets converted into the double value and then multiplied with 100
	 * to convert the value to a percentage. A null value gives an empty string.
	 * 
	 * @param value string to be converted to a percent
	 * @return string that represents the converted percent
	 */
	private String convertToPercentage(final String value) {
		if (value == null) {
			return "";
		}
		// Non-numeric text such as "<0.1" is returned as is, so degree may hold either a
		// percentage or the raw text.
		double v = 0.0d;
		try {
		    v = Double.parseDouble(value);
		    // Example: "0.123" gives 100 times the parsed value, printed by Double.toString, which
		    // may show rounding digits.
		    return Double.toString(v * 100);
		} catch (NumberFormatException e) {
		    return value;
		}
	}
	
	/**
	 * Mutator for the {@link #names} property, if the names source name is already in the collection
	 * of items within this measurement, then it is quietly ignored.
	 * @param name source name to add
	 */
	public void addName(final SourceName name) {
		// A name equal under the comparator to one already held is dropped.
		names.add(name);
	}
	
	/**
	 * Mutator for the {@link #types} property, adding a type of this measurement.
	 * @param typeId identifier of the type to add
	 */
	public void addTypeId(final int typeId) {
		types.add(Integer.valueOf(typeId));
	}
	
	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @return the catalogueId
	 */
	public int getCatalogueId() {
		return catalogueId;
	}

	/**
	 * @return the sourceId
	 */
	public int getSourceId() {
		return sourceId;
	}

	/**
	 * @return the ra
	 */
	public double getRa() {
		return ra;
	}

	/**
	 * @return the raUncertainty
	 */
	public String getRaUncertainty() {
		return raUncertainty;
	}

	/**
	 * @param raUncertainty the raUncertainty to set
	 */
	public void setRaUncertainty(final String raUncertainty) {
		this.raUncertainty = raUncertainty;
	}

	/**
	 * @return the dec
	 */
	public double getDec() {
		return dec;
	}

	/**
	 * @return the decUncertainty
	 */
	public String getDecUncertainty() {
		return decUncertainty;
	}
	
	/**
	 * @param decUncertainty the decUncertainty to set
	 */
	public void setDecUncertainty(final String decUncertainty) {
		this.decUncertainty = decUncertainty;
	}

	/**
	 * @return the frequency
	 */
	public double getFrequency() {
		return frequency;
	}

	/**
	 * @param frequency the frequency to set
	 */
	public void setFrequency(final Double frequency) {
		// Unboxing a null argument throws NullPointerException.
		this.frequency = frequency;
	}

	/**
	 * @return the flux
	 */
	public double getFlux() {
		return flux;
	}

	/**
	 * @return the fluxUncertainty
	 */
	public String getFluxUncertainty() {
		return fluxUncertainty;
	}

	/**
	 * @param fluxUncertainty the fluxUncertainty to set
	 */
	public void setFluxUncertainty(final String fluxUncertainty) {
		this.fluxUncertainty = fluxUncertainty;
	}

	/**
	 * Helper method that converts a String to a double.
	 * 
	 * @param value the String value
	 * @return the parsed double value
	 */
	public static Double parseStringToDouble(final String value) {
		// A null or unparsable string gives 0.0, so zero cannot be told apart from bad input;
		// parse failures are logged as warnings.
		double v = 0.0d;
		if (value != null) {
			try {
				v = Double.parseDouble(value);
			} catch (final NumberFormatException e) {
				LOG.warn(e, e);
			}
		}
		return v;
	}

	/**
	 * @return the degree
	 */
	public String getDegree() {
		return degree;
	}

	/**
	 * @param degree the degree to set
	 */
	public void setDegree(final String degree) {
		this.degree = degree;
	}

	/**
	 * @return the degreeUncertainty
	 */
	public String getDegreeUncertainty() {
		return degreeUncertainty;
	}

	/**
	 * @param degreeUncertainty the degreeUncertainty to set
	 */
	public void setDegreeUncertainty(final String degreeUncertainty) {
		this.degreeUncertainty = degreeUncertainty;
	}

	/**
	 * @return the angle
	 */
	public String getAngle() {
		return angle;
	}

	/**
	 * @param angle the angle to set
	 */
	public void setAngle(final String angle) {
		this.angle = angle;
	}

	/**
	 * @return the angleUncertainty
	 */
	public String getAngleUncertainty() {
		return angleUncertainty;
	}

	/**
	 * @param angleUncertainty the angleUncertainty to set
	 */
	public void setAngleUncertainty(final String angleUncertainty) {
		this.angleUncertainty = angleUncertainty;
	}

	/**
	 * @return the extension
	 */
	public Double getExtension() {
		return extension;
	}

	/**
	 * @param extension the extension to set
	 */
	public void setExtension(final Double extension) {
		this.extension = extension;
	}

	/**
	 * @return the fluxratio
	 */
	public String getFluxratio() {
		return fluxratio;
	}

	/**
	 * @param fluxratio the fluxratio to set
	 */
	public void setFluxratio(final String fluxratio) {
		this.fluxratio = fluxratio;
	}

	/**
	 * @return the origin
	 */
	public String getOrigin() {
		return origin;
	}

	/**
	 * @param origin the origin to set
	 */
	public void setOrigin(final String origin) {
		this.origin = origin;
	}

	/**
	 * @return the date
	 */
	public Date getDateObserved() {
		return dateObserved;
	}

	/**
	 * @param date the date to set
	 */
	public void setDateObserved(final Date date) {
		this.dateObserved = date;
	}

	/**
	 * @return the valid
	 */
	public boolean isValid() {
		return valid;
	}

    /**
     * @return the names
     */
    public List<SourceName> getNames() {
        // A copy is returned in comparator order, so changes to it do not affect this measurement.
        return new ArrayList<SourceName>(names);
    }

	/**
	 * @return the types
	 */
	public List<Integer> getTypes() {
		// The live list is returned, so callers can change the types held here.
		return types;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "Measurement [id=" + id + ", catalogueId=" + catalogueId
				+ ", sourceId=" + sourceId + ", ra=" + ra + ", raUncertainty="
				+ raUncertainty + ", dec=" + dec + ", decUncertainty="
				+ decUncertainty + ", frequency=" + frequency + ", flux="
				+ flux + ", uvMin=" + uvMin + ", uvMax=" + uvMax
				+ ", fluxUncertainty=" + fluxUncertainty + ", degree="
				+ degree + ", degreeUncertainty=" + degreeUncertainty
				+ ", angle=" + angle + ", angleUncertainty=" + angleUncertainty
				+ ", extension=" + extension + ", fluxratio=" + fluxratio
				+ ", origin=" + origin + ", dateObserved=" + dateObserved
				+ ", valid=" + valid + ", names=" + names + ", types=" + types
				+ "]";
	}

	/**
     * @return the uvMin
     */
    public Double getUvMin()
    {
        return uvMin;
    }

    /**
     * @return the uvMax
     */
    public Double getUvMax()
    {
        return uvMax;
    }

    /**
     * @param uvmin the uvMin to set
     */
    public void setUvMin(final Double uvmin)
    {
        this.uvMin = uvmin;
    }

    /**
     * @param uvmax the uvMax to set
     */
    public void setUvMax(final Double uvmax)
    {
        this.uvMax = uvmax;
    }

    /**
     * @return the bandName
     */
    public String getBandName()
    {
        return bandName;
    }

    /**
     * @param bandName the bandName to set
     */
    public void setBandName(final String bandName)
    {
        this.bandName = bandName;
        // The combined id uses the current id, so calling setId afterwards leaves it stale; a null
        // band name gives "id-null".
        this.fakeId = String.valueOf(this.id)+ "-" + bandName;
    }

    /**
     * @param ra the ra to set
     */
    public void setRa(final double ra)
    {
        this.ra = ra;
    }

    /**
     * @param dec the dec to set
     */
    public void setDec(final double dec)
    {
        this.dec = dec;
    }

    /**
     * @param flux the flux to set
     */
    public void setFlux(final double flux)
    {
        this.flux = flux;
    }

    /**
     * @return the catalogueName
     */
    public String getCatalogueName()
    {
        return catalogueName;
    }

    /**
     * @param catalogueName the catalogueName to set
     */
    public void setCatalogueName(final String catalogueName)
    {
        this.catalogueName = catalogueName;
    }

    /**
     * @param id the id to set
     */
    public void setId(final int id)
    {
        this.id = id;
    }
}
