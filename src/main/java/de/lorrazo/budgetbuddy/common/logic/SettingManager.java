/*
 * Reads and changes the current user's server-side settings as string key/value pairs. Both
 * methods send through the one-argument send, with the session token set on the communicator. list
 * returns an empty map when the request fails or the reply is not a JSON array, and modify returns
 * true only when the server reports success.
 */
package de.lorrazo.budgetbuddy.common.logic;

import de.lorrazo.budgetbuddy.common.communication.ClientMessage;
import de.lorrazo.budgetbuddy.common.communication.ServerCommunicator;
import de.lorrazo.budgetbuddy.common.communication.ServerMessage;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingManager {

	/**
	 * lists all settings available server side for that user
	 */
	public HashMap<String, String> list(String sessionToken) {
		HashMap<String, String> retVal = new HashMap<String, String>();
		ServerCommunicator communicator = new ServerCommunicator();
		communicator.token = sessionToken;
		ClientMessage listSettingMessage = new ClientMessage();
		listSettingMessage.messageType = "setting_list";
		listSettingMessage.content = "empty";
		ServerMessage response = communicator.send(listSettingMessage);
		boolean succeeded = ServerCommunicator.succeeded(response);
		try
		{
			if(succeeded)
			{
				// there is no error, so the settings can be served
				JSONArray accountArray = new JSONArray(response.content);
				for(int i = 0; i < accountArray.length(); i++)
				{
					JSONObject obj = accountArray.optJSONObject(i);
					String key = obj.optString("key");
					String value = obj.optString("value");
					// A duplicate key keeps the value of its last occurrence, and a missing key or
					// value is stored as "".
					retVal.put(key, value);
				}
			}
		}
		catch(JSONException jsonex)
		{
			// Only parsing the reply can throw here, so the caller then gets an empty map.
			jsonex.printStackTrace();
		}
		return retVal;
	}

	public boolean modify(String sessionToken, String key, String value) {
		boolean retVal = false;
		ServerCommunicator communicator = new ServerCommunicator();
		communicator.token = sessionToken;
		ClientMessage modifySettingMessage = new ClientMessage();
		modifySettingMessage.messageType = "setting_modify";
		JSONObject obj = new JSONObject();
		try {
			// With org.json, putting a null value removes the key, so a null value is sent as an
			// object without "value".
			obj.put("key", key);
			obj.put("value", value);
			modifySettingMessage.content = obj.toString();
			ServerMessage response;
			response = communicator.send(modifySettingMessage);
			if (ServerCommunicator.succeeded(response)) {
				retVal = true;
			}
		} catch (JSONException e) {
			// If building the JSON fails, nothing is sent and the method returns false.
			e.printStackTrace();
		}
		return retVal;
	}
}
