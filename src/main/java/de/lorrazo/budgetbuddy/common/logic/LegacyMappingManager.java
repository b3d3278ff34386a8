/*
 * Retrieves the legacy key/value mappings for one account group and returns them as a map. list
 * sends a message to a dedicated URL carrying the session token and the URL-encoded account group,
 * and it parses the reply only when ServerCommunicator reports success. A failed request or
 * unparsable JSON gives an empty map, never null, so an empty result can mean either no mappings
 * or a failed call.
 */
package de.lorrazo.budgetbuddy.common.logic;

import de.lorrazo.budgetbuddy.common.communication.ClientMessage;
import de.lorrazo.budgetbuddy.common.communication.ServerCommunicator;
import de.lorrazo.budgetbuddy.common.communication.ServerMessage;
import de.lorrazo.common.log.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LegacyMappingManager {

	private final static Log LOG = Log.getLogger(LegacyMappingManager.class.getSimpleName());
	/**
	 * lists all legacy mappings available server side for that account group
	 */
	public final HashMap<String, String> list(String sessionToken, String accountGroup) {
		HashMap<String, String> retVal = new HashMap<String, String>();
		ServerCommunicator communicator = new ServerCommunicator();
		communicator.token = sessionToken;
		ClientMessage listSettingMessage = new ClientMessage();
		// This message type is the same one SettingManager uses; what sets this request apart is
		// the explicit URL passed to send.
		listSettingMessage.messageType = "setting_list";
		listSettingMessage.content = "empty";
		String rootUrlString = ServerCommunicator.URL + "synchronization/legacymappings.aspx";
		StringBuilder buf = new StringBuilder();
		buf.append(rootUrlString).append("?token=").append(sessionToken)
				.append('&').append("accountGroup=").append(encodeParam(accountGroup));
		String urlString = buf.toString();
		
		ServerMessage response = communicator.send(listSettingMessage, urlString);
		boolean succeeded = ServerCommunicator.succeeded(response);
		try
		{
			if(succeeded)
			{
				// there is no error, so the mappings can be served
				JSONArray accountArray = new JSONArray(response.content);
				for(int i = 0; i < accountArray.length(); i++)
				{
					JSONObject obj = accountArray.optJSONObject(i);
					String key = obj.optString("key");
					String value = obj.optString("value");
					// A later element with the same key overwrites the earlier one, and a missing
					// key or value becomes "".
					retVal.put(key, value);
				}
			}
		}
		catch(JSONException jsonex)
		{
			// Only the JSONArray constructor can throw here, so a bad reply leaves the map empty.
			LOG.throwing(jsonex);
		}
		return retVal;
	}

	/**
	 * Null comes back as null, which StringBuilder.append writes as "null". Otherwise the value is
	 * form-encoded as UTF-8, so "a b&c" becomes "a+b%26c". Every Java platform must support UTF-8,
	 * so the IllegalStateException only wraps the checked exception.
	 */
	private static String encodeParam(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

}
