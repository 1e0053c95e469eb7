/*
 * Holds one name of a source as an id plus its text, built from XML-RPC map entries or directly.
 * Equality and hashing use only the id, but ordering uses only the text. So two names with the
 * same text and different ids are unequal yet compare as 0, and a sorted collection would keep
 * just one of them where a hash set keeps both.
 */
package alma.sourcecat.model;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This is used to encapsulate a source name object.
 * 
 */
public class SourceName implements Comparable<SourceName> {

  /**
   * Derived from the id alone to match equals; for example, id 4 gives 31 + 4 = 35.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + id;
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Comparing exact classes means an instance of a subclass never equals a SourceName.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final SourceName other = (SourceName) obj;
    if (id != other.id) {
      return false;
    }
    return true;
  }

  public static final String XMLRPC_ID = "name_id";
  public static final String XMLRPC_NAME = "source_name";

  /**
   * Non-map elements are dropped without error and order is kept; an empty array gives an empty
   * list, and a null array throws NullPointerException from the loop.
   */
  public static List<SourceName> convertResponse(
      final Object[] xmlrpcResponse) throws IllegalArgumentException {
    final LinkedList<SourceName> result = new LinkedList<SourceName>();
    for (final Object o : xmlrpcResponse) {
      if (o instanceof Map<?, ?>) {
        result.add(new SourceName((Map<?, ?>) o));
      }
    }
    return result;
  }

  private final int id;

  private final String name;

  /**
   * The name is checked before the id, so a map missing both reports source_name.
   */
  private SourceName(final Map<?, ?> m) {
    final Object name = m.get(XMLRPC_NAME);
    if (name != null && name instanceof String) {
      this.name = (String) name;
    } else {
      throw new IllegalArgumentException(XMLRPC_NAME);
    }
    final Object id = m.get(XMLRPC_ID);
    if (id != null && id instanceof Integer) {
      this.id = (Integer) id;
    } else {
      throw new IllegalArgumentException(XMLRPC_ID);
    }
  }

  /**
   * Nothing is checked here; a null name makes compareTo throw NullPointerException.
   */
  public SourceName(final int id, final String name) {
    this.id = id;
    this.name = name;
  }

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  @Override
  public int compareTo(final SourceName other) {
    // String.compareTo orders case-sensitively, so "B" sorts before "a".
    return name.compareTo(other.name);
  }

  @Override
  public String toString() {
    return name;
  }
}
