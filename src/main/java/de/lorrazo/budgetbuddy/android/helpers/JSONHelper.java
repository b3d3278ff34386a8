package de.lorrazo.budgetbuddy.android.helpers;

import de.lorrazo.budgetbuddy.android.model.DataReader;

public class JSONHelper {

	/**
	 * Skips the underscore and the one-letter type tag, so "7_e12" gives 12; an id without "_"
	 * parses from index 1.
	 */
	public static int toPrivateId(String publicID) {
		return Integer.parseInt(publicID.substring(publicID.indexOf("_") + 2));
	}

	/**
	 * An account group yields the bare id; account types, rules, accounts and entries prefix the
	 * group and a tag, e.g. group 7, id 12 of an entry gives "7_e12". Any other type yields "".
	 */
	public static String toPublicId(int resourceType, int resourceId,
			int accountGroupId) {

		StringBuilder builder = new StringBuilder();
		switch (resourceType) {
		case DataReader.RESOURCE_ACCOUNTGROUP:
			builder.append(resourceId);
			break;
		case DataReader.RESOURCE_ACCOUNTTYPE:
			builder.append(accountGroupId).append("_t").append(resourceId);
			break;
		case DataReader.RESOURCE_ACCOUNTINGRULE:
			builder.append(accountGroupId).append("_r").append(resourceId);
			break;
		case DataReader.RESOURCE_ACCOUNT:
			builder.append(accountGroupId).append("_a").append(resourceId);
			break;
		case DataReader.RESOURCE_ACCOUNTENTRY:
			builder.append(accountGroupId).append("_e").append(resourceId);
			break;
		}

		return builder.toString();

	}

}
