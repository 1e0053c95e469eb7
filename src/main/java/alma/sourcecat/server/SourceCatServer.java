package alma.sourcecat.server;

import alma.sourcecat.dao.CatalogueDaoImpl;
import alma.sourcecat.dao.CatalogueStatDaoImpl;
import alma.sourcecat.dao.MeasurementDaoImpl;
import alma.sourcecat.dao.RangeDaoImpl;
import alma.sourcecat.dao.SourceCatDaoImpl;
import alma.sourcecat.dao.SourceDaoImpl;
import alma.sourcecat.dao.SourceNameDaoImpl;
import alma.sourcecat.dao.TypeDaoImpl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Starts the source catalogue: reads the settings and wires the DAOs behind one SourceCatDaoImpl.
 */
public final class SourceCatServer {

	private SourceCatServer() {
	}

	/**
	 * The shipped sourcecat.properties, overridden by the file at path when it is given.
	 */
	public static Properties loadSettings(final String path) throws IOException {
		Properties defaults = new Properties();
		try (InputStream in = SourceCatServer.class.getResourceAsStream("/sourcecat.properties")) {
			defaults.load(in);
		}
		Properties settings = new Properties(defaults);
		if (path != null) {
			try (InputStream in = new FileInputStream(path)) {
				settings.load(in);
			}
		}
		return settings;
	}

	public static DataSource createDataSource(final Properties settings) {
		return new DriverManagerDataSource(settings.getProperty("jdbc.url"), settings.getProperty("jdbc.user"),
				settings.getProperty("jdbc.password"));
	}

	/**
	 * Wires the DAOs through their setters, the data source first: TypeDaoImpl and
	 * SourceNameDaoImpl load their caches when it is set.
	 */
	public static SourceCatDaoImpl createSourceCatDao(final Properties settings) {
		DataSource dataSource = createDataSource(settings);

		TypeDaoImpl typeDao = new TypeDaoImpl();
		typeDao.setDataSource(dataSource);
		SourceNameDaoImpl sourceNameDao = new SourceNameDaoImpl();
		sourceNameDao.setDataSource(dataSource);
		RangeDaoImpl rangeDao = new RangeDaoImpl();
		rangeDao.setDataSource(dataSource);
		CatalogueDaoImpl catalogueDao = new CatalogueDaoImpl();
		catalogueDao.setDataSource(dataSource);
		CatalogueStatDaoImpl catalogueStatDao = new CatalogueStatDaoImpl();
		catalogueStatDao.setDataSource(dataSource);
		SourceDaoImpl sourceDao = new SourceDaoImpl();
		sourceDao.setDataSource(dataSource);

		MeasurementDaoImpl measurementDao = new MeasurementDaoImpl();
		measurementDao.setDataSource(dataSource);
		measurementDao.setRangeDao(rangeDao);
		measurementDao.setSourceNameDao(sourceNameDao);
		measurementDao.setTypeDao(typeDao);
		measurementDao.setCatalogueDao(catalogueDao);
		measurementDao.setCutoffDate(settings.getProperty("cutoffDate"));

		SourceCatDaoImpl sourceCatDao = new SourceCatDaoImpl();
		sourceCatDao.setDataSource(dataSource);
		sourceCatDao.setMeasurementDao(measurementDao);
		sourceCatDao.setRangeDao(rangeDao);
		sourceCatDao.setSourceDao(sourceDao);
		sourceCatDao.setTypeDao(typeDao);
		sourceCatDao.setSourceNameDao(sourceNameDao);
		sourceCatDao.setCatalogueDao(catalogueDao);
		sourceCatDao.setCatalogueStatDao(catalogueStatDao);
		return sourceCatDao;
	}
}
