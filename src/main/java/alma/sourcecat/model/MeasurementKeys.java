/*
 * String keys for the map of one measurement in an XMLRPC response; Measurement's map constructor
 * looks up each field under these names and reports a missing or mistyped required field by
 * throwing IllegalArgumentException with the key as its message.
 */
package alma.sourcecat.model;

public final class MeasurementKeys
{

    public static final String XMLRPC_ID = "measurement_id";
    public static final String XMLRPC_CATALOGUE = "catalogue_id";
    public static final String XMLRPC_SOURCE = "source_id";
    public static final String XMLRPC_RA = "ra";
    public static final String XMLRPC_RAUNCERTAINTY = "ra_uncertainty";
    public static final String XMLRPC_DEC = "dec";
    public static final String XMLRPC_DECUNCERTAINTY = "dec_uncertainty";
    /**
     * Misspelt variant of {@link #XMLRPC_DECUNCERTAINTY}.
     */
    @Deprecated
    public static final String XMLRPC_DECUNCERTAINTYD = "dec_ncertainty";
    public static final String XMLRPC_FREQUENCY = "frequency";
    public static final String XMLRPC_FLUX = "flux";
    public static final String XMLRPC_FLUXUNCERTAINTY = "flux_uncertainty";
    public static final String XMLRPC_DEGREE = "degree";
    public static final String XMLRPC_DEGREEUNCERTAINTY = "degree_uncertainty";
    public static final String XMLRPC_ANGLE = "angle";
    public static final String XMLRPC_ANGLEUNCERTAINTY = "angle_uncertainty";
    /**
     * Measurement's map constructor still reads this key and casts its value to Double with no
     * type check, so an absent key leaves the extension null.
     */
    @Deprecated
    public static final String XMLRPC_EXTENSION = "extension";
    @Deprecated
    public static final String XMLRPC_FLUXRATIO = "fluxratio";
    public static final String XMLRPC_ORIGIN = "origin";
    public static final String XMLRPC_DATEOBSERVED = "date_observed";
    public static final String XMLRPC_VALID = "valid";
    /**
     * Both names and types must arrive as Object arrays, and every types entry must be an Integer.
     */
    public static final String XMLRPC_NAMES = "names";
    public static final String XMLRPC_TYPES = "types";
    /**
     * These four keys are optional: an absent or mistyped value leaves the matching field null.
     */
    public static final String XMLRPC_UVMIN = "uvmin";
    public static final String XMLRPC_UVMAX = "uvmax";
    public static final String XMLRPC_BAND_NAME = "band_name";
    public static final String XMLRPC_SEPARATION_DEGREES = "separation";
    
    private MeasurementKeys() {
        // empty
    }
}
