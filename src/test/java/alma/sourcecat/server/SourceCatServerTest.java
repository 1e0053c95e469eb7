/*
 * Builds one catalogue, source, type, range and measurement through the DAO before any test, then
 * starts two servers from the same settings, the second with readOnly set. Each test calls a
 * sourcecat method over HTTP and checks the answer against the ids and values stored at setup,
 * picking them out by id or name among rows that other runs may have left. Both servers are shut
 * down once, after all tests.
 */
package alma.sourcecat.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import alma.sourcecat.dao.SourceCatDaoImpl;
import alma.sourcecat.model.CatalogueStat;
import alma.sourcecat.model.Measurement;
import alma.sourcecat.model.Range;
import alma.sourcecat.model.Source;

import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.webserver.WebServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Calls the server over XML-RPC, as started by SourceCatServer on a free port against the
 * database stand-in, and reads its answers back with the models' own convertResponse.
 */
public class SourceCatServerTest {

	/**
	 * Passed for the measurement fields and search bounds the tests leave open;
	 * getSourceIsReadBack expects uvMax to come back as this same value.
	 */
	static final Double NONE = Double.MAX_VALUE;
	static final Integer NO_LIMIT = Integer.MAX_VALUE;
	/**
	 * The nanoTime suffix makes this run's catalogue, source, type and range names unlike those of
	 * earlier runs, so a search by name matches only this run's measurement.
	 */
	static final String NAME = "served " + System.nanoTime();
	/** A frequency of this run's own, in no range that earlier runs left. */
	static final double F = 1e12 * (1 + System.currentTimeMillis() % 100000) + 5e11;
	static WebServer server;
	static WebServer readOnlyServer;
	/**
	 * Ids handed back by the DAO at setup, which every test compares against.
	 */
	static int catalogue;
	static int source;
	static int type;
	static int range;
	static int measurement;

	@BeforeClass
	public static void start() throws Exception {
		Properties settings = SourceCatServer.loadSettings(null);
		// Port 0 lets the operating system choose a free port; call reads the bound port back
		// through getPort.
		settings.setProperty("port", "0");
		SourceCatDaoImpl dao = SourceCatServer.createSourceCatDao(settings);
		catalogue = dao.addCatalogue(NAME);
		source = dao.addSource();
		dao.addSourceName(source, NAME);
		type = dao.addType(NAME);
		dao.addSourceType(source, type);
		// The measurement below sits at F + 0.5, inside [F, F + 1], so the search test expects
		// this range's name as its band name.
		range = dao.addRange(NAME, F, F + 1);
		// The search test expects 0.05 and 0.1 back as the percentage strings "5.0" and "10.0",
		// and ra 10.0, dec 20.0 and flux 3.0 unchanged.
		measurement = dao.addMeasurement(source, 10.0, 0.1, 20.0, 0.2, F + 0.5, 3.0, 0.3, 0.05, NONE, NONE, NONE, 0.1, 5.0, NONE,
				new Date(), "served", catalogue);

		server = SourceCatServer.start(settings);
		// readOnly is set only after the first start, so only the second server gets it; swapping
		// these lines would make both servers read-only.
		settings.setProperty("readOnly", "true");
		readOnlyServer = SourceCatServer.start(settings);
	}

	@AfterClass
	public static void stop() {
		server.shutdown();
		readOnlyServer.shutdown();
	}

	/**
	 * Builds a fresh client for each call. A server fault reaches the caller as XmlRpcException,
	 * which the refusal tests catch.
	 */
	static Object call(WebServer to, String method, Object... params) throws Exception {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL("http://localhost:" + to.getPort() + "/"));
		XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);
		return client.execute("sourcecat." + method, params);
	}

	static Object search(WebServer to) throws Exception {
		// Restricts the search to this run's catalogue and NAME, with 10.0 and 20.0 equal to the
		// stored coordinates, so one row and a separation of 0.0 are expected.
		return call(to, "searchMeasurements913", NO_LIMIT, new Object[] { catalogue }, new Object[0], NAME, 10.0, 20.0, 1.0,
				new Object[0], NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, "", true, false, 0, "", true, NONE, NONE);
	}

	@Test
	public void pingAnswersPong() throws Exception {
		assertEquals("pong", call(server, "ping"));
	}

	@Test
	public void listRangesIsReadBack() throws Exception {
		List<Range> ranges = Range.convertResponse((Object[]) call(server, "listRanges"));
		// Looks up this run's range through a Range holding only its id. If that range is missing,
		// indexOf gives -1 and get throws.
		Range served = ranges.get(ranges.indexOf(new Range(range, null, null, null)));
		assertEquals(Arrays.asList(NAME, F, F + 1), Arrays.asList(served.getName(), served.getfMin(), served.getfMax()));
	}

	@Test
	public void cataloguesStatIsReadBack() throws Exception {
		// Scans every catalogue, since earlier runs leave theirs; the one added at setup should
		// count one source, one measurement and one valid.
		for (CatalogueStat stat : CatalogueStat.convertResponse(call(server, "cataloguesStat"))) {
			if (stat.getId() == catalogue) {
				assertEquals(Arrays.asList(NAME, 1, 1, 1), Arrays.asList(stat.getName(), stat.getSources(), stat.getMeasurements(),
						stat.getValid()));
				return;
			}
		}
		fail("catalogue " + catalogue + " not listed");
	}

	@Test
	public void getSourceIsReadBack() throws Exception {
		Source read = Source.convertResponse(call(server, "getSource", source));
		assertEquals(NAME, read.getNames().get(0).getName());
		assertEquals(NAME, read.getTypes().get(0).getName());
		Measurement m = read.getMeasurements().get(0);
		assertEquals(Arrays.asList(measurement, 5.0, NONE), Arrays.asList(m.getId(), m.getUvMin(), m.getUvMax()));
	}

	@Test
	public void aSearchIsReadBack() throws Exception {
		List<Measurement> found = Measurement.convertResponse(search(server));
		Measurement m = found.get(0);
		assertEquals(Arrays.asList(measurement, source, catalogue, 10.0, 20.0, 3.0, "served", NAME, Arrays.asList(type), 0.0, NAME),
				Arrays.asList(m.getId(), m.getSourceId(), m.getCatalogueId(), m.getRa(), m.getDec(), m.getFlux(), m.getOrigin(),
						m.getNames().get(0).getName(), m.getTypes(), m.getSeparationInDegrees(), m.getBandName()));
		assertEquals("percentages, as on the server", Arrays.asList("5.0", "10.0"), Arrays.asList(m.getDegree(), m.getFluxratio()));
		assertEquals(1, found.size());
	}

	@Test
	public void anEditIsServed() throws Exception {
		int added = (Integer) call(server, "addCatalogue", NAME + " added");
		assertTrue(added > 0);
		boolean listed = false;
		// Reads the raw maps using CatalogueStat's XML-RPC keys, so a match needs both the new id
		// and the new name.
		for (Object c : (Object[]) call(server, "listCatalogues")) {
			listed |= ((Map<?, ?>) c).get(CatalogueStat.XMLRPC_ID).equals(added)
					&& ((Map<?, ?>) c).get(CatalogueStat.XMLRPC_NAME).equals(NAME + " added");
		}
		assertTrue(listed);
	}

	@Test
	public void methodsWithoutRpcAreNotServed() throws Exception {
		try {
			// This method's name is sent to the writable server too; the test expects a fault,
			// since it is not marked @Rpc.
			call(server, "refreshSourceNamesCache");
			fail("served without @Rpc");
		} catch (XmlRpcException e) {
			// expected
		}
	}

	@Test
	public void aReadOnlyServerServesSearchesAndRefusesEdits() throws Exception {
		// The read-only server still answers the same search with the one measurement.
		assertEquals(1, Measurement.convertResponse(search(readOnlyServer)).size());
		try {
			call(readOnlyServer, "addCatalogue", NAME + " refused");
			fail("an edit was served read-only");
		} catch (XmlRpcException e) {
			// expected
		}
	}
}
