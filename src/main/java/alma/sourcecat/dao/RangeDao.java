package alma.sourcecat.dao;

import alma.sourcecat.model.Range;

import java.util.List;

/**
 * DAO for frequency ranges (bands).
 */
public interface RangeDao {

	/**
	 * @return Range id, or 0 if the range could not be added
	 */
	Integer addRange(String name, Double fMin, Double fMax);

	Boolean removeRange(Integer rangeId);

	List<Range> listRanges();
}
