/*
 * Fetches the account types for a session from the server and turns the JSON array reply into
 * AccountTypeDTO objects. The caller gets a list on success and null when sending or parsing
 * fails, so a null result has to be told apart from an empty list.
 */
package de.lorrazo.budgetbuddy.common.logic;

import de.lorrazo.budgetbuddy.common.communication.ClientMessage;
import de.lorrazo.budgetbuddy.common.communication.ServerCommunicator;
import de.lorrazo.budgetbuddy.common.communication.ServerMessage;
import de.lorrazo.budgetbuddy.common.model.dto.AccountTypeDTO;
import de.lorrazo.common.log.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountTypeManager {

	private final static Log LOG = Log.getLogger(AccountTypeManager.class.getSimpleName());
	public final ArrayList<AccountTypeDTO> listTypes(String sessionHash){
		try{
			ServerCommunicator communicator = new ServerCommunicator();
			// The session hash travels as the communicator's token, because the one-argument send
			// below is given no URL with the token in it.
			communicator.token = sessionHash;
			ClientMessage arliMessage = new ClientMessage();
			arliMessage.messageType = "accounttype_list";
			arliMessage.content = "empty";
			ArrayList<AccountTypeDTO> items = new ArrayList<AccountTypeDTO>();
			
			ServerMessage response = communicator.send(arliMessage);
			try
			{
				
				JSONArray accountArray = new JSONArray(response.content);
				for(int i = 0; i < accountArray.length(); i++)
				{
					// optJSONObject gives null for an element that is not an object. Calling
					// optString on it then throws NullPointerException, which the outer catch logs
					// and turns into a null result.
					JSONObject obj = accountArray.optJSONObject(i);
					AccountTypeDTO toAdd = new AccountTypeDTO();
					// optString yields an empty string for a missing key, so a DTO field is never
					// null because a key is absent.
					toAdd.ID = obj.optString("ID");
					toAdd.Name = obj.optString("Name");
					toAdd.ParentType = obj.optString("ParentType");
					items.add(toAdd);
				}
			}
			catch(JSONException jsonex)
			{
				// A reply that is not a JSON array, such as plain error text, makes the whole call
				// return null rather than a partial list.
				LOG.throwing(jsonex);
				return null;
			}
			return items;
		}catch(Exception ex){
			LOG.throwing(ex);
		}
		return null;
	}

}
