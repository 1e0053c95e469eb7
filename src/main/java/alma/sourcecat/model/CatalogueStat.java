package alma.sourcecat.model;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Simple user data holding object that is used to hold information about the catalogues.
 */
public class CatalogueStat {
    
    /**
     * These are the map keys read by the private constructor; renaming one breaks parsing of every
     * response.
     */
    public static final String XMLRPC_ID = "catalogue_id";
    public static final String XMLRPC_NAME = "catalogue_name";
    public static final String XMLRPC_SOURCES = "sources";
    public static final String XMLRPC_MEASUREMENTS = "measurements";
    public static final String XMLRPC_VALID = "valid";

    private final int id;
    private final String name;
    private final int sources;
    private final int measurements;
    private final int valid;
    
	/**
	 * Method that takes a result from an XMLRPC request and creates
	 * a list of {@link CatalogueStat} objects based upon it.
	 * 
     * @param xmlrpcResponse result from an XMLRPC call
     * @return
     *     {@link List} of {@link CatalogueStat} objects
	 */
    public static List<CatalogueStat> convertResponse(final Object[] xmlrpcResponse)
    throws IllegalArgumentException {
		// Entries that are not maps are skipped without error, so the list can be shorter than the
		// response and is empty for an empty array.
		final LinkedList<CatalogueStat> result = new LinkedList<CatalogueStat>();
		for (final Object o : xmlrpcResponse) {
			if (o instanceof Map<?, ?>) {
				// A map missing a required key or holding the wrong type throws, and the whole
				// conversion fails with no partial list.
				result.add(new CatalogueStat((Map<?, ?>) o));
			}
		}
		return result;
	}
    
    /**
	 * Method that takes a result from an XMLRPC request and creates
	 * a list of {@link CatalogueStat} objects based upon it.
	 * 
     * @param xmlrpcResponse result from an XMLRPC call
     * @return
     *     {@link List} of {@link CatalogueStat} objects
	 */
    public static List<CatalogueStat> convertResponse(final Object xmlrpcResponse)
    throws IllegalArgumentException {
    	// The cast throws ClassCastException when the response is not an Object array, and a null
    	// response gives a NullPointerException in the loop.
    	return convertResponse((Object[]) xmlrpcResponse);
    }

    /**
	 * Constructor that takes a result from an XMLRPC request and creates
	 * a {@link CatalogueStat} object based upon it.
	 * 
     * @param map result from an XMLRPC call
     * @throws IllegalArgumentException 
     *     in case there is an error when parsing the result
	 */
    private CatalogueStat(final Map<?, ?> map) {
		// Get the id.
		Object value = map.get(XMLRPC_ID);
		// The instanceof test alone already rejects null; all five keys are required and must be
		// exactly Integer or String.
		if ((value == null) || !(value instanceof Integer)) {
			// The message is the key name, so the caller can tell which field failed.
			throw new IllegalArgumentException(XMLRPC_ID);
		}
		this.id = (Integer) value;
		// Get the name.
		value = map.get(XMLRPC_NAME);
		if ((value == null) || !(value instanceof String)) {
			throw new IllegalArgumentException(XMLRPC_NAME);
		}
		this.name = (String) value;
        // Get the number of sources.
        value = map.get(XMLRPC_SOURCES);
        if ((value == null) || !(value instanceof Integer)) {
            throw new IllegalArgumentException(XMLRPC_SOURCES);
        }
        this.sources = (Integer) value; 
        // Get the number of measurements.
        value = map.get(XMLRPC_MEASUREMENTS);
        if ((value == null) || !(value instanceof Integer)) {
            throw new IllegalArgumentException(XMLRPC_MEASUREMENTS);
        }
        this.measurements = (Integer) value; 
        // Get the number of valid measurements.
        value = map.get(XMLRPC_VALID);
        if ((value == null) || !(value instanceof Integer)) {
            throw new IllegalArgumentException(XMLRPC_VALID);
        }
        this.valid = (Integer) value; 
	}

	/**
	 * @param id the id
	 * @param name the name
	 * @param sources number of sources
	 * @param measurements number of measurements
	 * @param valid number of valid measurements
	 */
	public CatalogueStat(final int id, final String name, 
	        final int sources, final int measurements, final int valid) {
		// No checks are made here, unlike the map constructor, so a null name or negative counts
		// are accepted.
		this.id = id;
		this.name = name;
        this.sources = sources;
        this.measurements = measurements;
        this.valid = valid;
	}

    /**
     * @return the id
     */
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
     * @return the sources
     */
    public int getSources() {
        return sources;
    }

    /**
     * @return the measurements
     */
    public int getMeasurements() {
        return measurements;
    }

    /**
     * @return the valid
     */
    public int getValid() {
        return valid;
    }
}
