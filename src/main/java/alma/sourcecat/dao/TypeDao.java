package alma.sourcecat.dao;

import alma.sourcecat.model.Type;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DAO extension for source types.
 */
public interface TypeDao {

	/**
	 * Create a new type with the given name.
	 * 
	 * @param source_type
	 *            The type name.
	 * 
	 * @return Type id, or 0 if the type could not be added
	 */
	Integer addType(String source_type);

	/**
	 * Remove a type.
	 * 
	 * @param type_id
	 *            The type id.
	 * @return valid
	 */
	Boolean removeType(Integer type_id);

	/**
	 * Add type of given source.
	 * 
	 * @param source_id
	 * @param type_id
	 * 
	 * @return valid
	 */
	Boolean addSourceType(Integer source_id, Integer type_id);

	/**
	 *List supported types .
	 * 
	 * @return list of Type objects
	 */
	List<Type> listTypes();

	/**
	 * get types for given sources.
	 * 
	 * @param sourceIds
	 * 
	 * @return map of source id to type ids
	 */
	Map<Integer, List<Integer>> getTypes(Set<Integer> sourceIds);

	/**
	 * Get type of source with given id.
	 * 
	 * @param sourceId
	 * @return A list of type ids.
	 */
	Collection<Integer> getTypesOfSource(Integer sourceId);

}
