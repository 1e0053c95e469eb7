/*
 * Exercises the catalogue DAOs end to end through a SourceCatDaoImpl that SourceCatServer wires
 * from the bundled settings, so every test works against the configured database. The facade is
 * built once and shared by all tests. Most tests leave their rows behind. Helpers create sources
 * and measurements, and turn results into id sets so that tests can compare them without regard to
 * order. search103 fixes most arguments of the widest search, so each test passes only the
 * criteria it varies.
 */
package alma.sourcecat.dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import alma.sourcecat.model.Catalogue;
import alma.sourcecat.model.CatalogueStat;
import alma.sourcecat.model.Measurement;
import alma.sourcecat.model.Range;
import alma.sourcecat.model.SourceName;
import alma.sourcecat.model.Type;
import alma.sourcecat.server.SourceCatServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The DAO jobs through SourceCatDaoImpl, wired as the program wires it, against the database
 * stand-in. Each test works in a catalogue of its own, and each run at frequencies of its own, so
 * that data left by earlier runs does not count.
 */
public class SourceCatDaoImplTest {

	/**
	 * Passed for every numeric criterion or field a test leaves unset.
	 */
	static final Double NONE = Double.MAX_VALUE;
	/**
	 * An empty list of catalogues, types or ranges, passed wherever a test does not filter by
	 * them.
	 */
	static final Object[] ALL = new Object[0];
	/**
	 * Changes from run to run in steps of 1e12 between 1e12 and 1e17: millis % 100000 = 41234
	 * gives 4.1235e16. Tests use frequencies only up to F0 + 9e9, well short of the 1e12 gap to
	 * any other run's value, and append F0 to names, so rows left by other runs are not matched.
	 */
	static final double F0 = 1e12 * (1 + System.currentTimeMillis() % 100000);
	static Properties settings;
	static SourceCatDaoImpl dao;

	@BeforeClass
	public static void wire() throws Exception {
		// null means only the bundled sourcecat.properties are used.
		settings = SourceCatServer.loadSettings(null);
		dao = SourceCatServer.createSourceCatDao(settings);
	}

	static Date date(int year, int month, int day) {
		// Months are given 1-based and shifted to Calendar's 0-based count; the time is noon,
		// local time.
		return new GregorianCalendar(year, month - 1, day, 12, 0).getTime();
	}

	static int source(String name) {
		int source = dao.addSource();
		if (name != null) {
			// The stored name carries F0, so "name" becomes, for example, "name 4.1235E16".
			assertTrue(dao.addSourceName(source, name + " " + F0) > 0);
		}
		return source;
	}

	static int measure(int source, int catalogue, double ra, double dec, double frequency, double flux, Date observed) {
		// Uncertainties are fixed at 0.1 for ra, 0.2 for dec and 0.3 for flux; NONE fills degree,
		// angle, their uncertainties, fluxratio, uvMin and uvMax, and the origin is "test".
		int id = dao.addMeasurement(source, ra, 0.1, dec, 0.2, frequency, flux, 0.3, NONE, NONE, NONE, NONE, NONE, NONE, NONE,
				observed, "test", catalogue);
		assertTrue(id > 0);
		return id;
	}

	static List<Measurement> search103(Integer perBand, Integer sources, int catalogue, Double ra, Double dec, Double radius,
			Object[] ranges, Double fLower, Double fUpper, String sortBy, boolean asc, Integer dateCriteria, String date) {
		// Restricts the search to one catalogue with every type and no name, leaves the flux,
		// degree, angle and uv criteria unset, and asks only for valid measurements; searchOnDate
		// is on exactly when a date criterion is given.
		return dao.searchMeasurements103(perBand, sources, new Object[] { catalogue }, ALL, null, ra, dec, radius, ranges, fLower,
				fUpper, NONE, NONE, NONE, NONE, NONE, NONE, sortBy, asc, dateCriteria != null, dateCriteria, date, true, NONE, NONE);
	}

	static List<Measurement> inCatalogue(int catalogue) {
		// Used to read back what a test stored, though thePerSourceAndBandLimitAndTheCutoff shows
		// that older measurements can still be left out.
		return search103(0, null, catalogue, NONE, NONE, NONE, ALL, NONE, NONE, "measurement_id", true, null, null);
	}

	static Set<Integer> ids(List<Measurement> measurements) {
		Set<Integer> ids = new HashSet<Integer>();
		for (Measurement m : measurements) {
			ids.add(m.getId());
		}
		return ids;
	}

	static Set<Integer> ids(int... ids) {
		Set<Integer> set = new HashSet<Integer>();
		for (int id : ids) {
			set.add(id);
		}
		return set;
	}

	static Set<String> names(List<SourceName> names) {
		Set<String> set = new HashSet<String>();
		for (SourceName name : names) {
			set.add(name.getName());
		}
		return set;
	}

	@Test
	public void referenceDataIsListedAddedAndRemoved() {
		// Each add returns a positive id on success and 0 on failure.
		int catalogue = dao.addCatalogue("catalogue " + F0);
		int type = dao.addType("type " + F0);
		int range = dao.addRange("range " + F0, F0, F0 + 1e9);
		assertTrue(catalogue > 0 && type > 0 && range > 0);

		boolean listed = false;
		for (Catalogue c : dao.listCatalogues()) {
			// listed becomes true once the new catalogue appears with its name; the type loop can
			// then only turn it false, if a type with the new id carries another name.
			listed |= c.getId() == catalogue && c.getName().equals("catalogue " + F0);
		}
		for (Type t : dao.listTypes()) {
			listed &= t.getId() != type || t.getName().equals("type " + F0);
		}
		assertTrue(listed);
		// The lookup passes a Range that carries only the id.
		assertTrue(dao.listRanges().contains(new Range(range, null, null, null)));
		// The fifth sort field is expected to be flux.
		assertEquals("flux", dao.listSearchSortFields()[4]);

		assertTrue(dao.removeCatalogue(catalogue));
		assertTrue(dao.removeType(type));
		assertTrue(dao.removeRange(range));
		// The second delete finds no row, so RangeDaoImpl reports false.
		assertFalse(dao.removeRange(range));
		assertFalse(dao.listRanges().contains(new Range(range, null, null, null)));
	}

	@Test
	public void cataloguesStatCountsSourcesMeasurementsAndValidOnes() {
		int catalogue = dao.addCatalogue("stat " + F0);
		// Has no measurements, to check that the statistics still list it.
		int empty = dao.addCatalogue("empty " + F0);
		int a = source(null);
		int b = source(null);
		measure(a, catalogue, 1, 1, F0, 1, date(2020, 1, 1));
		measure(a, catalogue, 1, 1, F0, 2, date(2020, 1, 2));
		// Making b's only measurement invalid gives expected counts of 2 sources, 3 measurements
		// and 2 valid.
		assertTrue(dao.setMeasurementState(measure(b, catalogue, 1, 1, F0, 3, date(2020, 1, 3)), false));

		int found = 0;
		for (CatalogueStat stat : dao.cataloguesStat()) {
			if (stat.getId() == catalogue) {
				assertEquals(Arrays.asList("stat " + F0, 2, 3, 2),
						Arrays.asList(stat.getName(), stat.getSources(), stat.getMeasurements(), stat.getValid()));
				found++;
			} else if (stat.getId() == empty) {
				// The empty catalogue must appear with zero in every count.
				assertEquals(Arrays.asList(0, 0, 0), Arrays.asList(stat.getSources(), stat.getMeasurements(), stat.getValid()));
				found++;
			}
		}
		// Each of the two catalogues must be listed exactly once.
		assertEquals(2, found);
	}

	@Test
	public void sourcesGetNamesAndTypes() {
		int source = source("name");
		int type = dao.addType("source type " + F0);
		int other = dao.addSourceName(source, "other name " + F0);
		assertTrue(dao.addSourceType(source, type));
		assertFalse("a link is unique", dao.addSourceType(source, type));

		// Names come back as SourceName objects; only their strings are compared.
		assertEquals(new HashSet<String>(Arrays.asList("name " + F0, "other name " + F0)), names(dao.getSource(source).getNames()));
		assertEquals(type, dao.getSource(source).getTypes().get(0).getId());

		assertTrue(dao.removeSourceName(source, other));
		assertTrue(dao.removeSourceType(source, type));
		assertFalse(dao.removeSourceType(source, type));
		assertEquals(new HashSet<String>(Arrays.asList("name " + F0)), names(dao.getSource(source).getNames()));
		assertTrue(dao.getSource(source).getTypes().isEmpty());
	}

	@Test
	public void aNameStillUsedByAnotherSourceStays() {
		int first = source("shared");
		int second = dao.addSource();
		// Adding the same string to a second source is expected to reuse the name id, which both
		// sources then carry.
		int name = dao.addSourceName(second, "shared " + F0);

		// Removing the name from the first source unlinks it there only; the second keeps the same
		// id.
		assertTrue(dao.removeSourceName(first, name));
		assertTrue(dao.getSource(first).getNames().isEmpty());
		assertEquals(name, dao.getSource(second).getNames().get(0).getId());
	}

	@Test
	public void aNameCannotBeAddedToSourceZero() {
		// Source id 0 is refused with 0.
		assertEquals(Integer.valueOf(0), dao.addSourceName(0, "nobody " + F0));
	}

	@Test
	public void measurementsAreAddedUpdatedAndValidated() {
		int catalogue = dao.addCatalogue("measurements " + F0);
		int source = source(null);
		int id = measure(source, catalogue, 10, 20, F0, 1.5, date(2020, 5, 1));

		assertTrue(dao.updateMeasurement(id, 11.0, 0.1, 21.0, 0.2, F0, 2.5, 0.3, 0.04, NONE, 30.0, NONE, 1.0, 2.0, NONE,
				date(2020, 5, 2), "updated", catalogue));
		Measurement m = dao.getSource(source).getMeasurements().get(0);
		// The values read back show how the update is stored: the degree passed as 0.04 returns as
		// the string "4.0", and the angle 30.0 returns as "30".
		assertEquals(Arrays.asList(11.0, 21.0, 2.5, 1.0, 2.0, "updated", "4.0", "30"),
				Arrays.asList(m.getRa(), m.getDec(), m.getFlux(), m.getUvMin(), m.getUvMax(), m.getOrigin(), m.getDegree(), m.getAngle()));

		assertTrue(dao.setMeasurementState(id, false));
		// Repeating the call changes nothing and returns false.
		assertFalse("the state it already has", dao.setMeasurementState(id, false));
		// getSource lists only valid measurements, so the invalidated one drops out.
		assertTrue(dao.getSource(source).getMeasurements().isEmpty());
		// The three-argument overload is expected to make the measurement valid again.
		assertTrue(dao.setMeasurementState(id, true, false));
		assertTrue(dao.getSource(source).getMeasurements().get(0).isValid());
	}

	@Test
	public void anUnknownMeasurementIsNotUpdated() {
		// Id -1 matches no measurement, so the update reports false.
		assertFalse(dao.updateMeasurement(-1, 1.0, 0.1, 1.0, 0.1, F0, 1.0, 0.1, NONE, NONE, NONE, NONE, NONE, NONE, NONE,
				date(2020, 1, 1), "none", 1));
	}

	@Test
	public void getSourceReadsValidMeasurementsWithNullsEncoded() {
		int catalogue = dao.addCatalogue("source " + F0);
		int source = source("read");
		int valid = measure(source, catalogue, 10, 20, F0, 1, date(2020, 1, 1));
		int invalid = measure(source, catalogue, 10, 20, F0, 2, date(2020, 1, 2));
		dao.setMeasurementState(invalid, false);

		List<Measurement> read = dao.getSource(source).getMeasurements();
		assertEquals(ids(valid), ids(read));
		// Unset values come back encoded: uvMin as ENCODED_NULL and the string angle as its text.
		assertEquals(XmlRpcNullConverter.ENCODED_NULL, read.get(0).getUvMin());
		assertEquals(XmlRpcNullConverter.ENCODED_NULL.toString(), read.get(0).getAngle());

		// getSourcePlus with false also lists invalid measurements.
		assertEquals(ids(valid, invalid), ids(dao.getSourcePlus(source, false).getMeasurements()));
		// With these two flags, unset fields are expected as null rather than encoded.
		Measurement plain = dao.getSourceAllOptions(source, true, false).getMeasurements().get(0);
		assertNull(plain.getUvMin());
		assertNull(plain.getAngle());
		// An unknown source comes back as a source with id 0 rather than null.
		assertEquals(0, dao.getSource(-1).getId());
	}

	@Test
	public void flatSearchesFilterByValidityFluxAndUv() {
		int catalogue = dao.addCatalogue("flat " + F0);
		int source = source("flat");
		// Unlike measure, this sets uvMin 10 and uvMax 20, which the uv searches below rely on.
		int low = dao.addMeasurement(source, 10.0, 0.1, 20.0, 0.1, F0, 1.0, 0.1, NONE, NONE, NONE, NONE, NONE, 10.0, 20.0,
				date(2020, 1, 1), "low", catalogue);
		int high = measure(source, catalogue, 10, 20, F0, 5, date(2020, 1, 2));
		dao.setMeasurementState(high, false);
		Object[] cat = { catalogue };

		// searchMeasurements has no onlyValid argument and returns only the valid measurement,
		// low; the name filter uses the full stored name.
		assertEquals(ids(low), ids(dao.searchMeasurements(null, cat, ALL, "flat " + F0, NONE, NONE, NONE, ALL, NONE, NONE,
				NONE, NONE, NONE, NONE, NONE, NONE, null, false, false, null, null)));
		// With onlyValid false and an empty sortBy, high (flux 5) is expected before low (flux 1),
		// and each result carries its catalogue name.
		List<Measurement> all = dao.searchMeasurementsPlus(null, cat, ALL, null, NONE, NONE, NONE, ALL, NONE, NONE, NONE,
				NONE, NONE, NONE, NONE, NONE, "", false, false, null, null, false);
		assertEquals(Arrays.asList(high, low), Arrays.asList(all.get(0).getId(), all.get(1).getId()));
		assertEquals("flat " + F0, all.get(0).getCatalogueName());
		// A flux window of 2 to 6 keeps high at 5 and drops low at 1.
		assertEquals(ids(high), ids(dao.searchMeasurementsPlus(null, cat, ALL, null, NONE, NONE, NONE, ALL, NONE, NONE, 2.0,
				6.0, NONE, NONE, NONE, NONE, null, false, false, null, null, false)));
		// A uv range of 15 to 18 lies inside low's 10 to 20, so low is returned; high has no uv
		// range and is not.
		assertEquals(ids(low), ids(dao.searchMeasurements913(null, cat, ALL, null, NONE, NONE, NONE, ALL, NONE, NONE, NONE,
				NONE, NONE, NONE, NONE, NONE, null, false, false, null, null, false, 15.0, 18.0)));
		// A uvMin of 25 is above low's uvMax of 20, so nothing matches.
		assertTrue(dao.searchMeasurements913(null, cat, ALL, null, NONE, NONE, NONE, ALL, NONE, NONE, NONE, NONE, NONE, NONE,
				NONE, NONE, null, false, false, null, null, false, 25.0, NONE).isEmpty());
	}

	@Test
	public void aConeThatCrossesRaZeroFindsBothSides() {
		int catalogue = dao.addCatalogue("cone " + F0);
		int west = measure(source(null), catalogue, 359.8, 0, F0, 1, date(2020, 1, 1));
		int east = measure(source(null), catalogue, 1.2, 0, F0, 1, date(2020, 1, 1));
		measure(source(null), catalogue, 2, 0, F0, 1, date(2020, 1, 1));
		measure(source(null), catalogue, 180.5, 0, F0, 1, date(2020, 1, 1));

		// Centre RA 0.5 with radius 1 at dec 0: Position's half width is asin(sin 1° / cos 0°) =
		// 1°, so the window -0.5 to 1.5 wraps into 359.5 to 360 and 0 to 1.5. RA 359.8 and 1.2 lie
		// 0.7° away, RA 2 lies 1.5° away, and RA 180.5 is far off.
		List<Measurement> found = search103(0, null, catalogue, 0.5, 0.0, 1.0, ALL, NONE, NONE, null, true, null, null);
		assertEquals(ids(west, east), ids(found));
		// At dec 0 the haversine separation equals the RA difference, 0.7 for both hits, so either
		// order passes.
		assertEquals(0.7, found.get(0).getSeparationInDegrees(), 1e-9);
	}

	@Test
	public void aConeThatReachesAPoleTakesEveryRa() {
		int catalogue = dao.addCatalogue("pole " + F0);
		int across = measure(source(null), catalogue, 180, 89.5, F0, 1, date(2020, 1, 1));
		measure(source(null), catalogue, 0, 86, F0, 1, date(2020, 1, 1));
		// Because |89| + 2 = 91 reaches the pole, no RA window is used and the dec window is 87 to
		// 91. RA 180 at dec 89.5 lies 1 + 0.5 = 1.5° away across the pole; RA 0 at dec 86 lies
		// below 87 and 3° away.
		assertEquals(ids(across), ids(search103(0, null, catalogue, 0.0, 89.0, 2.0, ALL, NONE, NONE, null, true, null, null)));
	}

	@Test
	public void aLargeConeIsWiderInRaThanRadiusOverCosDec() {
		int catalogue = dao.addCatalogue("large " + F0);
		// 19.55 degrees from the centre, 42 degrees away in RA: radius / cos(dec) gives 40.
		int edge = measure(source(null), catalogue, 142, 67.2, F0, 1, date(2020, 1, 1));
		// Position's half width is asin(sin 20° / cos 60°) = asin(0.684) ≈ 43.2°, giving a window
		// of about 56.8 to 143.2 that holds RA 142.
		assertEquals(ids(edge), ids(search103(0, null, catalogue, 100.0, 60.0, 20.0, ALL, NONE, NONE, null, true, null, null)));
	}

	@Test
	public void bandsAreOredWithAFreeFrequencyRange() {
		int catalogue = dao.addCatalogue("bands " + F0);
		// The band spans F0+1e9 to F0+2e9 and the free range F0+4e9 to F0+6e9, so 1.5e9 falls in
		// the band, 5e9 in the free range and 9e9 in neither.
		int band = dao.addRange("band " + F0, F0 + 1e9, F0 + 2e9);
		int source = source(null);
		int inBand = measure(source, catalogue, 1, 1, F0 + 1.5e9, 1, date(2020, 1, 1));
		int inRange = measure(source, catalogue, 1, 1, F0 + 5e9, 2, date(2020, 1, 2));
		measure(source, catalogue, 1, 1, F0 + 9e9, 3, date(2020, 1, 3));

		List<Measurement> found = search103(0, null, catalogue, NONE, NONE, NONE, new Object[] { band }, F0 + 4e9, F0 + 6e9,
				"frequency", true, null, null);
		// Sorted by ascending frequency, the band hit comes first.
		assertEquals(Arrays.asList(inBand, inRange), Arrays.asList(found.get(0).getId(), found.get(1).getId()));
		// A measurement found only through the free range is labelled non-ALMA Band; the band hit
		// carries the range's name.
		assertEquals(Arrays.asList("band " + F0, "non-ALMA Band"), Arrays.asList(found.get(0).getBandName(), found.get(1).getBandName()));
		assertEquals(2, found.size());
	}

	@Test
	public void datesBeforeOnAndAfter() {
		int catalogue = dao.addCatalogue("dates " + F0);
		int source = source(null);
		int april = measure(source, catalogue, 1, 1, F0, 1, date(2020, 4, 30));
		int may = measure(source, catalogue, 1, 1, F0, 2, date(2020, 5, 1));
		int june = measure(source, catalogue, 1, 1, F0, 3, date(2020, 6, 1));

		// BEFORE leaves out the given day itself.
		assertEquals(ids(april), ids(search103(0, null, catalogue, NONE, NONE, NONE, ALL, NONE, NONE, null, true,
				SearchParameters.BEFORE_DATE_CRITERIA, "2020-05-01")));
		assertEquals(ids(may), ids(search103(0, null, catalogue, NONE, NONE, NONE, ALL, NONE, NONE, null, true,
				SearchParameters.ON_DATE_CRITERIA, "2020-05-01")));
		// AFTER includes the given day, so May comes back along with June.
		assertEquals(ids(may, june), ids(search103(0, null, catalogue, NONE, NONE, NONE, ALL, NONE, NONE, null, true,
				SearchParameters.AFTER_DATE_CRITERIA, "2020-05-01")));
	}

	@Test
	public void theLimitKeepsTheFirstSourcesInSortOrder() {
		int catalogue = dao.addCatalogue("limit " + F0);
		int a = source(null);
		int b = source(null);
		int c = source(null);
		int a1 = measure(a, catalogue, 1, 1, F0, 9, date(2020, 1, 1));
		int a2 = measure(a, catalogue, 1, 1, F0, 1, date(2020, 1, 2));
		int b1 = measure(b, catalogue, 1, 1, F0, 8, date(2020, 1, 1));
		measure(c, catalogue, 1, 1, F0, 7, date(2020, 1, 1));

		// The top fluxes are 9 for a, 8 for b and 7 for c; a limit of 2 is expected to keep every
		// measurement of a and b, including a2 with flux 1, and none of c.
		assertEquals(ids(a1, a2, b1), ids(search103(0, 2, catalogue, NONE, NONE, NONE, ALL, NONE, NONE, null, true, null, null)));
	}

	@Test
	public void thePerSourceAndBandLimitAndTheCutoff() {
		int catalogue = dao.addCatalogue("per band " + F0);
		// This range name is fixed rather than suffixed with F0; the test removes the range at its
		// end.
		int band3 = dao.addRange("ALMA-Band 3", F0 + 1e9, F0 + 2e9);
		int source = source(null);
		int[] inBand3 = new int[3];
		int[] outside = new int[3];
		// Three measurements on 1, 2 and 3 January 2020 inside the band, and three on the same
		// days at F0, outside the band.
		for (int i = 0; i < 3; i++) {
			inBand3[i] = measure(source, catalogue, 1, 1, F0 + 1.5e9, 1, date(2020, 1, 1 + i));
			outside[i] = measure(source, catalogue, 1, 1, F0, 1, date(2020, 1, 1 + i));
		}
		// With one result per source and band, the expected set is the two newest band
		// measurements plus the newest one outside the band.
		assertEquals(ids(inBand3[1], inBand3[2], outside[2]), ids(search103(1, null, catalogue, NONE, NONE, NONE, ALL, NONE,
				NONE, null, true, null, null)));
		assertEquals("a date search is not limited per band", 6, search103(1, null, catalogue, NONE, NONE, NONE, ALL, NONE,
				NONE, null, true, SearchParameters.AFTER_DATE_CRITERIA, "2019-01-01").size());

		int old = source(null);
		int[] before = new int[3];
		for (int i = 0; i < 3; i++) {
			before[i] = measure(old, catalogue, 1, 1, F0, 1, date(1990 + i, 1, 1));
		}
		// A second source gets three outside measurements from 1990 to 1992 and one band
		// measurement from 1995.
		int recent = measure(old, catalogue, 1, 1, F0 + 1.5e9, 1, date(1995, 1, 1));
		Set<Integer> found = ids(inCatalogue(catalogue));
		// Reading the whole catalogue keeps the 1992 and 1995 measurements but not those from 1990
		// and 1991.
		assertTrue(found.containsAll(ids(before[2], recent)));
		assertFalse(found.contains(before[0]) || found.contains(before[1]));
		dao.removeRange(band3);
	}

	@Test
	public void searchesSortByTheGivenField() {
		int catalogue = dao.addCatalogue("sort " + F0);
		int source = source(null);
		int second = measure(source, catalogue, 20, 1, F0, 1, date(2020, 1, 1));
		int first = measure(source, catalogue, 10, 1, F0, 2, date(2020, 1, 1));
		int third = measure(source, catalogue, 30, 1, F0, 3, date(2020, 1, 1));

		// RA 10, 20 and 30 sort as first, second and third, although they were added in the order
		// second, first, third.
		List<Measurement> byRa = search103(0, null, catalogue, NONE, NONE, NONE, ALL, NONE, NONE, "ra", true, null, null);
		assertEquals(Arrays.asList(first, second, third), Arrays.asList(byRa.get(0).getId(), byRa.get(1).getId(), byRa.get(2).getId()));
		List<Measurement> byFlux = search103(0, null, catalogue, NONE, NONE, NONE, ALL, NONE, NONE, "flux; drop", true, null, null);
		assertEquals("a field that is no column falls back to flux, descending", third, byFlux.get(0).getId());
	}

	@Test
	public void searchMeasurementsTakesSearchParameters() {
		int catalogue = dao.addCatalogue("parameters " + F0);
		int source = source("parameters");
		int kept = measure(source, catalogue, 1, 1, F0, 1, date(2020, 1, 1));
		dao.setMeasurementState(measure(source, catalogue, 1, 1, F0, 2, date(2020, 1, 2)), false);

		SearchParameters parameters = new SearchParameters();
		parameters.setCatalogues(new Object[] { catalogue });
		// Upper case with a trailing % still matches the stored lower-case name.
		parameters.setName("PARAMETERS%");
		// Only the catalogue and name are set on SearchParameters, yet the invalid measurement is
		// still left out.
		List<Measurement> found = dao.searchMeasurements(parameters);
		assertEquals(ids(kept), ids(found));
		// Results carry the source's names.
		assertEquals("parameters " + F0, found.get(0).getNames().get(0).getName());
		assertNull("no null encoding in process", found.get(0).getUvMin());
	}

	@Test
	public void sourceFluxHistoryListsValidCatalogueFiveMeasurementsPerBandOldestFirst() {
		int band = dao.addRange("history " + F0, F0 + 1e9, F0 + 2e9);
		int source = source("history");
		// Catalogue ids 5 and 6 are used as given rather than created here, so they must already
		// exist in the database.
		int later = measure(source, 5, 1, 1, F0 + 1.5e9, 1, date(2021, 1, 1));
		int earlier = measure(source, 5, 1, 1, F0 + 1.5e9, 2, date(2020, 1, 1));
		dao.setMeasurementState(measure(source, 5, 1, 1, F0 + 1.5e9, 3, date(2020, 6, 1)), false);
		measure(source, 6, 1, 1, F0 + 1.5e9, 4, date(2020, 7, 1));
		// The expected result leaves out the invalid measurement, the one in catalogue 6, and the
		// one at F0, which lies outside the band.
		measure(source, 5, 1, 1, F0, 4, date(2020, 8, 1));

		Map<String, List<Measurement>> history = dao.getSourceFluxHistory("history " + F0);
		// The map has a single key, the string that the range and the source name share here.
		assertEquals(Arrays.asList("history " + F0), new ArrayList<String>(history.keySet()));
		List<Measurement> inBand = history.get("history " + F0);
		// Oldest first: earlier (2020) comes before later (2021), although they were added in the
		// reverse order.
		assertEquals(Arrays.asList(earlier, later), Arrays.asList(inBand.get(0).getId(), inBand.get(1).getId()));
		assertEquals(2, inBand.size());
		dao.removeRange(band);
	}

	@Test
	public void latestPositionIsThatOfTheNewestMeasurement() {
		int catalogue = dao.addCatalogue("position " + F0);
		int source = source("position");
		measure(source, catalogue, 10, 20, F0, 1, date(2021, 1, 1));
		measure(source, catalogue, 11, 21, F0, 1, date(2020, 1, 1));

		// A MeasurementDaoImpl given only a data source is enough for getLatestPosition.
		MeasurementDaoImpl measurementDao = new MeasurementDaoImpl();
		measurementDao.setDataSource(SourceCatServer.createDataSource(settings));
		// The name is looked up in upper case. The array holds ra, its uncertainty, dec and its
		// uncertainty; here they are expected to be those of the measurement added second, dated
		// 2020.
		assertArrayEquals(new Double[] { 11.0, 0.1, 21.0, 0.2 }, measurementDao.getLatestPosition("POSITION " + F0));
		// An unknown name gives null.
		assertNull(measurementDao.getLatestPosition("nobody " + F0));
	}

	@Test
	public void searchesShowTypesAddedSinceAndNamesOnceRefreshed() {
		int catalogue = dao.addCatalogue("cache " + F0);
		int source = source("cached");
		measure(source, catalogue, 1, 1, F0, 1, date(2020, 1, 1));
		assertEquals(1, inCatalogue(catalogue).get(0).getNames().size());

		dao.addSourceName(source, "added " + F0);
		// A name added after the caches loaded does not show in searches until
		// refreshSourceNamesCache runs.
		assertEquals(1, inCatalogue(catalogue).get(0).getNames().size());
		dao.refreshSourceNamesCache();
		assertEquals(2, inCatalogue(catalogue).get(0).getNames().size());

		int type = dao.addType("cached " + F0);
		assertTrue(dao.addSourceType(source, type));
		// A type link shows at once, without a refresh, and a measurement's type list holds type
		// ids.
		assertEquals(Arrays.asList(type), inCatalogue(catalogue).get(0).getTypes());
	}
}
