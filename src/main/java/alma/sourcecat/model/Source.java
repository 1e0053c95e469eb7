/*
 * Builds a catalogue source either from an XML-RPC response map or empty from an id and then
 * filled through its add and set methods. convertResponse checks that the response is a Map, and
 * the private constructor reads the id, names, measurements and types from it. Each list is handed
 * to the element class's own convertResponse. A missing or wrongly typed entry throws
 * IllegalArgumentException whose message is the offending key. Coordinates and update details are
 * never read from the map; only the setters fill them.
 */
package alma.sourcecat.model;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This encapsulates the information of one source.
 * 
 */
public class Source {

  /**
   * Only a Map is accepted; any other value, null included, throws IllegalArgumentException
   * without a message. For example, a map with source_id 5 and three empty arrays yields a Source
   * with id 5 and empty lists.
   */
  public static Source convertResponse(final Object xmlrpcResponse)
      throws IllegalArgumentException {
    if (xmlrpcResponse instanceof Map<?, ?>) {
      return new Source((Map<?, ?>) xmlrpcResponse);
    }
    throw new IllegalArgumentException();
  }

  /**
   * These keys are looked up in the response map, and each doubles as the exception message when
   * its entry is missing or has the wrong type.
   */
  public static final String XMLRPC_ID = "source_id";
  public static final String XMLRPC_NAMES = "names";
  public static final String XMLRPC_MEASUREMENTS = "measurements";
  public static final String XMLRPC_TYPES = "types";

  private int id;
  /**
   * The lists are final and created up front, so their getters never return null, even for sources
   * built with the int constructor.
   */
  private final LinkedList<Measurement> measurements = new LinkedList<Measurement>();
  private final LinkedList<SourceName> names = new LinkedList<SourceName>();
  private final LinkedList<Type> types = new LinkedList<Type>();
  /**
   * These coordinate fields stay null until a setter is called, because the map constructor does
   * not fill them.
   */
  private Double raDeg;
  private Double raDegUncertainty;
  private Double decDeg;
  private Double decDegUncertainty;
  private Date updateDate;
  private String updateUser;
  private String updateComment;

  /**
   * Anything that is not an Object[], null included, becomes null, which the constructor treats as
   * a missing entry; an empty array passes and gives an empty list.
   */
  private Object[] convertToObjectArray(final Object params) {
    Object[] arrayOfParams = null;
    if (params instanceof Object[]) {
      arrayOfParams = (Object[]) params;
    }
    return arrayOfParams;
  }

  private Source(final Map<?, ?> m) {
    // Id.
    final Object id = m.get(XMLRPC_ID);
    // Only a boxed Integer is accepted, so a Long or String id is rejected.
    if (id != null && id instanceof Integer) {
      this.id = (Integer) id;
    } else {
      throw new IllegalArgumentException(XMLRPC_ID);
    }
    // Names.
    final Object[] names = convertToObjectArray(m.get(XMLRPC_NAMES));
    if (names != null) {
      // Elements that are not maps are skipped, while a map element lacking its fields makes
      // SourceName throw, which aborts the whole source.
      for (final SourceName n : SourceName.convertResponse(names)) {
        this.names.add(n);
      }
    } else {
      throw new IllegalArgumentException(XMLRPC_NAMES);
    }
    // Measurements.
    final Object[] measurements = convertToObjectArray(m
        .get(XMLRPC_MEASUREMENTS));
    if (measurements != null) {
      // Each converted measurement is appended in the order Measurement.convertResponse returns
      // it.
      for (final Measurement measurement : Measurement
          .convertResponse(measurements)) {
        this.measurements.add(measurement);
      }
    } else {
      throw new IllegalArgumentException(XMLRPC_MEASUREMENTS);
    }
    // Types.
    final Object[] types = convertToObjectArray(m.get(XMLRPC_TYPES));
    if (types != null) {
      for (final Type t : Type.convertResponse(types)) {
        this.types.add(t);
      }
    } else {
      throw new IllegalArgumentException(XMLRPC_TYPES);
    }
  }

  /**
   * Starts with empty lists and null coordinates and update fields.
   */
  public Source(final int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }

  public void addMeasurement(final Measurement measurement) {
    measurements.add(measurement);
  }

  /**
   * The internal list itself is returned, so changes made by callers alter this source; the same
   * holds for getNames and getTypes.
   */
  public List<Measurement> getMeasurements() {
    return measurements;
  }

  public void addName(final SourceName name) {
    names.add(name);
  }

  public List<SourceName> getNames() {
    return names;
  }

  public void addType(final Type type) {
    types.add(type);
  }

  public List<Type> getTypes() {
    return types;
  }

  public void setId(final int id) {
    this.id = id;
  }

  public Double getRaDeg() {
    return raDeg;
  }

  public void setRaDeg(final Double raDeg) {
    this.raDeg = raDeg;
  }

  public Double getRaDegUncertainty() {
    return raDegUncertainty;
  }

  public void setRaDegUncertainty(final Double raDegUncertainty) {
    this.raDegUncertainty = raDegUncertainty;
  }

  public Double getDecDeg() {
    return decDeg;
  }

  public void setDecDeg(final Double decDeg) {
    this.decDeg = decDeg;
  }

  public Double getDecDegUncertainty() {
    return decDegUncertainty;
  }

  public void setDecDegUncertainty(final Double decDegUncertainty) {
    this.decDegUncertainty = decDegUncertainty;
  }

  public Date getUpdateDate() {
    return updateDate;
  }

  public void setUpdateDate(final Date updateDate) {
    this.updateDate = updateDate;
  }

  public String getUpdateUser() {
    return updateUser;
  }

  public void setUpdateUser(final String updateUser) {
    this.updateUser = updateUser;
  }

  public String getUpdateComment() {
    return updateComment;
  }

  public void setUpdateComment(final String updateComment) {
    this.updateComment = updateComment;
  }

  @Override
  public String toString() {
    // Measurements are left out, and names print as their bare text through SourceName.toString.
    return "Source [id=" + id + ", names=" + names + ", raDeg=" + raDeg
        + ", raDegUncertainty=" + raDegUncertainty + ", decDeg=" + decDeg
        + ", decDegUncertainty=" + decDegUncertainty + ", updateDate="
        + updateDate + ", updateUser=" + updateUser + ", updateComment="
        + updateComment + ", types=" + types + "]";
  }
}
