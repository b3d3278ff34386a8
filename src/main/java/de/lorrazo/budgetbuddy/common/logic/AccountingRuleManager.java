/*
 * Fetches the accounting rules for a session and maps each JSON array element to an
 * AccountingRuleDTO, which holds the source and destination account types and an increment flag
 * for each. Unlike the account-type list, a JSON parse error here is only logged and the list
 * built so far is returned; any other exception gives null.
 */
package de.lorrazo.budgetbuddy.common.logic;

import de.lorrazo.budgetbuddy.common.communication.ClientMessage;
import de.lorrazo.budgetbuddy.common.communication.ServerCommunicator;
import de.lorrazo.budgetbuddy.common.communication.ServerMessage;
import de.lorrazo.budgetbuddy.common.model.dto.AccountingRuleDTO;
import de.lorrazo.common.log.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountingRuleManager {

	private final static Log LOG = Log.getLogger(AccountingRuleManager.class.getSimpleName());
	public final ArrayList<AccountingRuleDTO> listRules(String sessionHash){
		try{
			ServerCommunicator communicator = new ServerCommunicator();
			communicator.token = sessionHash;
			ClientMessage arliMessage = new ClientMessage();
			arliMessage.messageType = "accountingrule_list";
			arliMessage.content = "empty";
			ArrayList<AccountingRuleDTO> items = new ArrayList<AccountingRuleDTO>();
			
			ServerMessage response = communicator.send(arliMessage);
			try
			{
				
				JSONArray ruleArray = new JSONArray(response.content);
				for(int i = 0; i < ruleArray.length(); i++)
				{
					JSONObject obj = ruleArray.optJSONObject(i);
					AccountingRuleDTO toAdd = new AccountingRuleDTO();
					// optBoolean reads a missing or non-boolean value as false, so a rule without
					// these keys increments neither account.
					toAdd.DestinationAccountIncrement = obj.optBoolean("DestinationAccountIncrement");
					toAdd.SourceAccountIncrement = obj.optBoolean("SourceAccountIncrement");
					toAdd.SourceAccountType= obj.optString("SourceAccountType");
					toAdd.DestinationAccountType = obj.optString("DestinationAccountType");
					toAdd.ID = obj.optString("ID");
					items.add(toAdd);
				}
			}
			catch(JSONException jsonex)
			{
				// The opt getters in the loop do not throw, so a JSONException can only come from
				// parsing the reply. The caller then receives an empty list, not null.
				LOG.throwing(jsonex);
			}
			return items;
		}catch(Exception ex){
			// Failures from send, or a NullPointerException from a non-object array element, end
			// here and give null.
			LOG.throwing(ex);
		}
		return null;
	}

}
