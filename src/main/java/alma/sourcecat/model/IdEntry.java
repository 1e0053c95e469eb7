package alma.sourcecat.model;

/**
 * Simple interface that defines a user dataobject to have an "int id"
 * as identifier.
 */
public interface IdEntry {
	/**
	 * @return the id
	 */
	int getId();
}
