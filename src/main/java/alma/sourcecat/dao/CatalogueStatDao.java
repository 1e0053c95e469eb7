package alma.sourcecat.dao;

import alma.sourcecat.model.CatalogueStat;

import java.util.List;

/**
 * DAO for per-catalogue statistics.
 */
public interface CatalogueStatDao {

	List<CatalogueStat> cataloguesStat();
}
