package de.lorrazo.budgetbuddy.android.helpers;

public class JSONHelper {

	/**
	 * Skips the underscore and the one-letter type tag, so "7_e12" gives 12; an id without "_"
	 * parses from index 1.
	 */
	public static int toPrivateId(String publicID) {
		return Integer.parseInt(publicID.substring(publicID.indexOf("_") + 2));
	}

	/**
	 * Type 1 yields the bare id; types 2 to 5 prefix the group and a tag, e.g. 7, 12, type 5 gives
	 * "7_e12". Any other type yields "".
	 */
	public static String toPublicId(int resourceType, int resourceId,
			int accountGroupId) {

		StringBuilder builder = new StringBuilder();
		switch (resourceType) {
		case 1:
			builder.append(resourceId);
			break;
		case 2:
			builder.append(accountGroupId).append("_t").append(resourceId);
			break;
		case 3:
			builder.append(accountGroupId).append("_r").append(resourceId);
			break;
		case 4:
			builder.append(accountGroupId).append("_a").append(resourceId);
			break;
		case 5:
			builder.append(accountGroupId).append("_e").append(resourceId);
			break;
		}

		return builder.toString();

	}

}
