/*
 * Runs the catalogue as an XML-RPC service. loadSettings layers an optional file over the bundled
 * properties, and createSourceCatDao builds one data source and passes it, along with the smaller
 * DAOs, into MeasurementDaoImpl and SourceCatDaoImpl. start exposes that single facade, so every
 * request goes through the same objects. On the way out, ModelTypeFactory swaps each model object
 * for a map of its non-null fields before the library writes it.
 */
package alma.sourcecat.server;

import alma.sourcecat.dao.CatalogueDaoImpl;
import alma.sourcecat.dao.CatalogueStatDaoImpl;
import alma.sourcecat.dao.MeasurementDaoImpl;
import alma.sourcecat.dao.RangeDaoImpl;
import alma.sourcecat.dao.SourceCatDaoImpl;
import alma.sourcecat.dao.SourceDaoImpl;
import alma.sourcecat.dao.SourceNameDaoImpl;
import alma.sourcecat.dao.TypeDaoImpl;
import alma.sourcecat.dao.annotation.ReadOnly;
import alma.sourcecat.dao.annotation.Rpc;
import alma.sourcecat.model.Catalogue;
import alma.sourcecat.model.CatalogueStat;
import alma.sourcecat.model.Measurement;
import alma.sourcecat.model.MeasurementKeys;
import alma.sourcecat.model.Range;
import alma.sourcecat.model.Source;
import alma.sourcecat.model.SourceName;
import alma.sourcecat.model.Type;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlrpc.common.TypeFactoryImpl;
import org.apache.xmlrpc.common.XmlRpcController;
import org.apache.xmlrpc.common.XmlRpcStreamConfig;
import org.apache.xmlrpc.serializer.TypeSerializer;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcServer;
import org.apache.xmlrpc.webserver.WebServer;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.xml.sax.SAXException;

/**
 * Starts the source catalogue: reads the settings, wires the DAOs behind one SourceCatDaoImpl and
 * serves its @Rpc methods over XML-RPC under the handler name sourcecat.
 */
public final class SourceCatServer {

	private static final Log LOG = LogFactory.getLog(SourceCatServer.class);

	/**
	 * Writes the model classes as structs under the keys their own classes name, leaving null
	 * fields out, so that each model's convertResponse reads them back.
	 */
	static final class ModelTypeFactory extends TypeFactoryImpl {

		ModelTypeFactory(final XmlRpcController controller) {
			super(controller);
		}

		@Override
		public TypeSerializer getSerializer(final XmlRpcStreamConfig config, final Object object) throws SAXException {
			// A model is swapped for a map; any other value, such as a string, number or list,
			// gets the library's default serializer.
			final Map<String, Object> struct = struct(object);
			if (struct == null) {
				return super.getSerializer(config, object);
			}
			// The serializer is chosen for the map, so models go out as XML-RPC structs; the
			// returned lambda writes that map and ignores the object it is handed.
			final TypeSerializer serializer = super.getSerializer(config, struct);
			return (handler, ignored) -> serializer.write(handler, struct);
		}

		private static Map<String, Object> struct(final Object object) {
			final Map<String, Object> struct = new HashMap<String, Object>();
			// Each branch copies getters under the model's key constants; the first matching
			// instanceof branch wins.
			if (object instanceof Measurement) {
				final Measurement m = (Measurement) object;
				struct.put(MeasurementKeys.XMLRPC_ID, m.getId());
				struct.put(MeasurementKeys.XMLRPC_CATALOGUE, m.getCatalogueId());
				struct.put(MeasurementKeys.XMLRPC_SOURCE, m.getSourceId());
				struct.put(MeasurementKeys.XMLRPC_RA, m.getRa());
				struct.put(MeasurementKeys.XMLRPC_RAUNCERTAINTY, m.getRaUncertainty());
				struct.put(MeasurementKeys.XMLRPC_DEC, m.getDec());
				struct.put(MeasurementKeys.XMLRPC_DECUNCERTAINTY, m.getDecUncertainty());
				struct.put(MeasurementKeys.XMLRPC_FREQUENCY, m.getFrequency());
				struct.put(MeasurementKeys.XMLRPC_FLUX, m.getFlux());
				struct.put(MeasurementKeys.XMLRPC_FLUXUNCERTAINTY, m.getFluxUncertainty());
				struct.put(MeasurementKeys.XMLRPC_DEGREE, m.getDegree());
				struct.put(MeasurementKeys.XMLRPC_DEGREEUNCERTAINTY, m.getDegreeUncertainty());
				struct.put(MeasurementKeys.XMLRPC_ANGLE, m.getAngle());
				struct.put(MeasurementKeys.XMLRPC_ANGLEUNCERTAINTY, m.getAngleUncertainty());
				struct.put(MeasurementKeys.XMLRPC_EXTENSION, m.getExtension());
				struct.put(MeasurementKeys.XMLRPC_FLUXRATIO, m.getFluxratio());
				struct.put(MeasurementKeys.XMLRPC_ORIGIN, m.getOrigin());
				struct.put(MeasurementKeys.XMLRPC_DATEOBSERVED, m.getDateObserved());
				struct.put(MeasurementKeys.XMLRPC_VALID, m.isValid());
				struct.put(MeasurementKeys.XMLRPC_NAMES, m.getNames());
				struct.put(MeasurementKeys.XMLRPC_TYPES, m.getTypes());
				struct.put(MeasurementKeys.XMLRPC_UVMIN, m.getUvMin());
				struct.put(MeasurementKeys.XMLRPC_UVMAX, m.getUvMax());
				struct.put(MeasurementKeys.XMLRPC_BAND_NAME, m.getBandName());
				struct.put(MeasurementKeys.XMLRPC_SEPARATION_DEGREES, m.getSeparationInDegrees());
			} else if (object instanceof Source) {
				final Source source = (Source) object;
				struct.put(Source.XMLRPC_ID, source.getId());
				struct.put(Source.XMLRPC_NAMES, source.getNames());
				struct.put(Source.XMLRPC_MEASUREMENTS, source.getMeasurements());
				struct.put(Source.XMLRPC_TYPES, source.getTypes());
			} else if (object instanceof SourceName) {
				struct.put(SourceName.XMLRPC_ID, ((SourceName) object).getId());
				struct.put(SourceName.XMLRPC_NAME, ((SourceName) object).getName());
			} else if (object instanceof Type) {
				struct.put(Type.XMLRPC_ID, ((Type) object).getId());
				struct.put(Type.XMLRPC_NAME, ((Type) object).getName());
			} else if (object instanceof Range) {
				final Range range = (Range) object;
				struct.put(Range.XMLRPC_ID, range.getId());
				struct.put(Range.XMLRPC_NAME, range.getName());
				struct.put(Range.XMLRPC_FMIN, range.getfMin());
				struct.put(Range.XMLRPC_FMAX, range.getfMax());
			} else if (object instanceof CatalogueStat) {
				final CatalogueStat stat = (CatalogueStat) object;
				struct.put(CatalogueStat.XMLRPC_ID, stat.getId());
				struct.put(CatalogueStat.XMLRPC_NAME, stat.getName());
				struct.put(CatalogueStat.XMLRPC_SOURCES, stat.getSources());
				struct.put(CatalogueStat.XMLRPC_MEASUREMENTS, stat.getMeasurements());
				struct.put(CatalogueStat.XMLRPC_VALID, stat.getValid());
			} else if (object instanceof Catalogue) {
				// A plain Catalogue uses CatalogueStat's id and name keys, so both types use the
				// same keys on the wire.
				struct.put(CatalogueStat.XMLRPC_ID, ((Catalogue) object).getId());
				struct.put(CatalogueStat.XMLRPC_NAME, ((Catalogue) object).getName());
			} else {
				// A null result tells getSerializer to fall back to the default handling.
				return null;
			}
			// Plain XML-RPC has no null value, so unset fields are dropped and clients see the key
			// missing.
			struct.values().removeIf(Objects::isNull);
			return struct;
		}
	}

	private SourceCatServer() {
	}

	/**
	 * The shipped sourcecat.properties, overridden by the file at path when it is given.
	 */
	public static Properties loadSettings(final String path) throws IOException {
		Properties defaults = new Properties();
		// The bundled file must be on the classpath; if it is absent, getResourceAsStream returns
		// null and load fails.
		try (InputStream in = SourceCatServer.class.getResourceAsStream("/sourcecat.properties")) {
			defaults.load(in);
		}
		// Fallback to the defaults happens only through getProperty, which is why every lookup in
		// this class uses getProperty and never get.
		Properties settings = new Properties(defaults);
		// Without a path only the bundled values apply; the tests rely on this.
		if (path != null) {
			try (InputStream in = new FileInputStream(path)) {
				settings.load(in);
			}
		}
		return settings;
	}

	public static DataSource createDataSource(final Properties settings) {
		// DriverManagerDataSource opens a fresh connection each time one is requested and keeps no
		// pool; a missing key passes null to the driver.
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

		// MeasurementDaoImpl receives the same range, name, type and catalogue instances as the
		// facade, so both work on one set of caches.
		MeasurementDaoImpl measurementDao = new MeasurementDaoImpl();
		measurementDao.setDataSource(dataSource);
		measurementDao.setRangeDao(rangeDao);
		measurementDao.setSourceNameDao(sourceNameDao);
		measurementDao.setTypeDao(typeDao);
		measurementDao.setCatalogueDao(catalogueDao);
		// The cutoff is passed on as an unparsed string, or null when the key is absent.
		measurementDao.setCutoffDate(settings.getProperty("cutoffDate"));

		// Because the facade shares these instances, refreshing the name cache through it also
		// changes what searches return.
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

	/**
	 * Serves the wired SourceCatDaoImpl on the settings' port: the methods that carry @Rpc on the
	 * class or on the interface, and with readOnly=true only those that also carry @ReadOnly.
	 */
	public static WebServer start(final Properties settings) throws Exception {
		final SourceCatDaoImpl sourceCatDao = createSourceCatDao(settings);
		// parseBoolean gives false for an absent or non-true value, so the full method set is
		// served unless readOnly is true, in any letter case.
		final boolean readOnly = Boolean.parseBoolean(settings.getProperty("readOnly"));

		final PropertyHandlerMapping mapping = new PropertyHandlerMapping() {
			@Override
			protected boolean isHandlerMethod(final Method method) {
				// Keeps the library's own test and then requires @Rpc; AnnotationUtils also looks
				// at overridden and interface methods, which is how annotations on the interface
				// count.
				return super.isHandlerMethod(method) && AnnotationUtils.findAnnotation(method, Rpc.class) != null
						&& (!readOnly || AnnotationUtils.findAnnotation(method, ReadOnly.class) != null);
			}
		};
		// Every request is answered by the one wired instance rather than a new object per call,
		// so concurrent requests share it.
		mapping.setRequestProcessorFactoryFactory(type -> request -> sourceCatDao);
		// Methods are registered under the names sourcecat.<method name>.
		mapping.addHandler("sourcecat", SourceCatDaoImpl.class);

		// A missing or non-numeric port makes parseInt throw before anything is bound.
		final WebServer webServer = new WebServer(Integer.parseInt(settings.getProperty("port")));
		final XmlRpcServer server = webServer.getXmlRpcServer();
		server.setHandlerMapping(mapping);
		// Set before start, so every response passes through the model conversion.
		server.setTypeFactory(new ModelTypeFactory(server));
		webServer.start();
		LOG.info("Serving sourcecat on port " + webServer.getPort() + (readOnly ? ", read-only" : ""));
		return webServer;
	}

	/**
	 * @param args the optional path of a settings file
	 */
	public static void main(final String[] args) throws Exception {
		// Only the first argument is read; any others are ignored.
		start(loadSettings(args.length > 0 ? args[0] : null));
	}
}
