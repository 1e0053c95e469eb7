/*
 * Declares source-name linking, a per-source name cache that can be read, rebuilt wholesale or
 * topped up for one source, and a bulk lookup by many source ids.
 */
package alma.sourcecat.dao;

import alma.sourcecat.model.SourceName;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SourceNameDao {
	Boolean removeSourceName(Integer sourceId, Integer nameId);
	Integer addSourceName(Integer sourceId, String newName);
	Collection<SourceName> getNamesForSource(final Integer sourceId);
	Collection<SourceName> getAndCacheNames(final Integer sourceId);
	Map<Integer, List<SourceName>> getSources(final Set<Integer> sourceIds);
	void refreshCachedSourceNames();
}
