package alma.sourcecat.model;

import java.util.Comparator;

/**
 * Class that compares the elements of the source name.
 * Names following the default ALMA pattern come first, then other names starting with 'j'.
 */
public class NamesComparator implements Comparator<SourceName> {

	/**
     * Pattern of the default ALMA source names, e.g. J1234+5678.
     */
    private static final String DEFAULT_ALMA_NAME_PATTERN = "^(J|j)\\d{4}(\\+|-)\\d{4}$";

	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	public int compare(final SourceName sourceName1, final SourceName sourceName2) {
		int compare = 0;
		
		// Names are lower-cased first, so names differing only in case compare equal and a sorted
		// set keeps just one; a null name throws.
		final String name1 = sourceName1.getName().toLowerCase();
		final String name2 = sourceName2.getName().toLowerCase();
		
		// Default names are "j" plus four digits, a sign and four digits, e.g. j1234+5678; the
		// pattern's upper-case branch never matters after lower-casing.
		final boolean isName1Default = name1.matches(DEFAULT_ALMA_NAME_PATTERN);
		final boolean isName2Default = name2.matches(DEFAULT_ALMA_NAME_PATTERN);
		
		if (isName1Default && isName2Default) {
			compare = name1.compareTo(name2);
		}
		else if (isName1Default) {
			compare = -1;
		}
		else if (isName2Default) {
			compare = 1;
		}
		else if (name1.charAt(0) == 'j' && name2.charAt(0) != 'j') {
			compare = -1;
		}
		else if (name1.charAt(0) != 'j' && name2.charAt(0) == 'j') {
			compare = 1;
		}
		else {
			compare = name1.compareTo(name2);
		}		
		
		return compare;
	}
}
