/*
 * Holds one source type as an id and a name, exposing the id through IdEntry. convertResponse
 * turns each map element of an XML-RPC array into a Type the same way SourceName does. With no
 * equals or hashCode override, two Types are equal only when they are the same object.
 */
package alma.sourcecat.model;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This is used to encapsulate a source type.
 * 
 */
public class Type implements IdEntry {

  public static final String XMLRPC_ID = "type_id";
  public static final String XMLRPC_NAME = "type_name";

  /**
   * Non-map elements are skipped silently, and an empty array gives an empty list.
   */
  public static List<Type> convertResponse(Object[] xmlrpcResponse)
      throws IllegalArgumentException {
    final LinkedList<Type> result = new LinkedList<Type>();
    for (final Object o : xmlrpcResponse) {
      if (o instanceof Map<?, ?>) {
        result.add(new Type((Map<?, ?>) o));
      }
    }
    return result;
  }

  private final int id;
  private final String name;

  /**
   * The name is validated before the id, so a map missing both reports type_name.
   */
  private Type(final Map<?, ?> m) {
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
   * Builds a type with no checks, so a null name is accepted.
   */
  public Type(final int id, final String name) {
    this.id = id;
    this.name = name;
  }

  @Override
  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

}
