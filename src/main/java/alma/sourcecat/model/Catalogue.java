/*
 * Immutable id and name pair for one catalogue, built by the catalogue DAO and sent to clients as
 * a struct.
 */
package alma.sourcecat.model;

/**
 * This is used to encapsulate a catalogue.
 * 
 */
public class Catalogue implements IdEntry {

  private final int id;
  private final String name;

  public Catalogue(final int id, final String name) {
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
