package alma.sourcecat.dao;

import alma.sourcecat.model.Catalogue;

import java.util.List;
import java.util.Map;

/**
 * DAO for catalogues.
 */
public interface CatalogueDao {

	/**
	 * @return Catalogue id, or 0 if the catalogue could not be added
	 */
	Integer addCatalogue(String name);

	Boolean removeCatalogue(Integer catalogueId);

	List<Catalogue> listCatalogues();

	/**
	 * @return map of catalogue id to catalogue name
	 */
	Map<Integer, String> getCatalogues();
}
