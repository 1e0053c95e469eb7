/*
 * Declares the source-level operations: creating a source and unlinking a type.
 */
package alma.sourcecat.dao;

public interface SourceDao {
    Boolean removeSourceType(Integer sourceId, Integer typeId);
    Integer addSource();
}
