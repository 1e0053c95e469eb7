package alma.sourcecat.model;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Simple user data holding object that is used to hold information about a range.
 */
public class Range implements IdEntry {

    /**
     * Map keys read by the private constructor; all four are required.
     */
    public static final String XMLRPC_ID = "range_id";
    public static final String XMLRPC_NAME = "range_name";
    public static final String XMLRPC_FMIN = "frequency_min";
    public static final String XMLRPC_FMAX = "frequency_max";

    private final int id;
    private final String name;
    private Double fMin;
    private Double fMax;
    
	/**
	 * Method that takes a result from an XMLRPC request and creates
	 * a list of {@link Range} objects based upon it.
	 * 
     * @param xmlrpcResponse result from an XMLRPC call
     * @return
     *     {@link List} of {@link Range} objects
	 */
    public static List<Range> convertResponse(final Object[] xmlrpcResponse)
    throws IllegalArgumentException {
		final LinkedList<Range> result = new LinkedList<Range>();
		for (final Object o : xmlrpcResponse) {
			// Non-map entries are skipped; a malformed map throws and the whole conversion fails.
			// A null array gives NullPointerException.
			if (o instanceof Map<?, ?>) {
				result.add(new Range((Map<?, ?>) o));
			}
		}
		return result;
	}

    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "Range [id=" + id + ", name=" + name + ", fMin=" + fMin + ", fMax=" + fMax
                + "]";
    }


    /**
	 * Constructor that takes a result from an XMLRPC request and creates
	 * a {@link Range} object based upon it.
	 * 
     * @param map result from an XMLRPC call
     * @throws IllegalArgumentException 
     *     in case there is an error when parsing the result
	 */
    private Range(final Map<?, ?> map) {
		// Get the id.
		Object value = map.get(XMLRPC_ID);
		if ((value == null) || !(value instanceof Integer)) {
			throw new IllegalArgumentException(XMLRPC_ID);
		}
		this.id = (Integer) value;
		// Get the name.
		value = map.get(XMLRPC_NAME);
		if ((value == null) || !(value instanceof String)) {
			throw new IllegalArgumentException(XMLRPC_NAME);
		}
		this.name = (String) value;
		// Get the fMin.
		value = map.get(XMLRPC_FMIN);
		// Frequencies must arrive as Double; an Integer value is rejected.
		if ((value == null) || !(value instanceof Double)) {
			throw new IllegalArgumentException(XMLRPC_FMIN);
		}
		this.fMin = (Double) value;
		// Get the fMax.
        value = map.get(XMLRPC_FMAX);
        if ((value == null) || !(value instanceof Double)) {
            throw new IllegalArgumentException(XMLRPC_FMAX);
        }
        this.fMax = (Double) value;
	}

	/**
	 * @param id the id
	 * @param name the name
	 * @param fMin the fMin value
	 * @param fMax the fMax value
	 */
	public Range(final int id, final String name, final Double fMin, final Double fMax) {
		this.id = id;
		this.name = name;
		this.fMin = fMin;
		this.fMax = fMax;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getId() {
		return id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * @return the fMin
	 */
	public Double getfMin() {
		return fMin;
	}
	
	/**
	 * @return the fMax
	 */
	public Double getfMax() {
		return fMax;
	}

	/**
	 * @param fMin the fMin to set
	 */
	public void setfMin(final Double fMin) {
		this.fMin = fMin;
	}

	/**
	 * @param fMax the fMax to set
	 */
	public void setfMax(final Double fMax) {
		this.fMax = fMax;
	}
	
	/**
	 * @return returns the value of the range as a text format fMin-fMax GHz
	 */
	public String getText() {
		// Example: fMin 84000000000 and fMax 116000000000 give "84.0 - 116.0 GHz"; a null fMin or
		// fMax throws NullPointerException when unboxed.
		return hertzToGhzString(this.fMin) + " - " + hertzToGhzString(this.fMax) + " GHz";
	}


	/**
     * Helper method that converts a value in the frequency range Hz to a value in Ghz.
     * 
     * @param frequency the frequency to convert.
     * @return the converted frequency
     */
    private static final String hertzToGhzString(final double frequency) {
        final double ghz = frequency / 1000000000;
        // The number is formatted with the default locale, so the decimal separator may be a
        // comma.
        return String.format("%.1f", ghz);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hash and equality use the id alone, so ranges with the same id match whatever their name
        // or frequencies.
        result = prime * result + id;
        return result;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object other) {
        boolean equal = false;
        if (this == other) {
            equal = true;
        }
        else if (other == null) {
            equal = false;
        }
        else if (getClass() != other.getClass()) {
            equal = false;
        }
        else {
            equal = (this.id == ((Range) other).id);
        }
        return equal;
    }

}
