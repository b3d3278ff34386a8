/*
 * Manages account groups over the server protocol: every method opens a ServerCommunicator with
 * the session hash as token, sends one JSON message and checks the reply with
 * ServerCommunicator.succeeded. Listing decodes state flags from suffixes on the group ID, and
 * renaming chains into setActiveAccountGroup, so a successful rename sends a second,
 * settings_modify request. Failed replies are logged; JSON-building errors are logged and the
 * message is still sent with whatever fields were set.
 */
package de.lorrazo.budgetbuddy.common.logic;

import de.lorrazo.budgetbuddy.common.communication.ClientMessage;
import de.lorrazo.budgetbuddy.common.communication.ServerCommunicator;
import de.lorrazo.budgetbuddy.common.communication.ServerMessage;
import de.lorrazo.budgetbuddy.common.config.Config;
import de.lorrazo.budgetbuddy.common.model.AccountGroup;
import de.lorrazo.budgetbuddy.common.model.AccountGroupProperty;
import de.lorrazo.common.log.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountGroupManager  {

	private static final Log LOG = Log.getLogger(AccountGroupManager.class.getSimpleName());

	/**
	 * Asks the server to create a group from a template; the ID joins both ids with two colons, so
	 * template t1 and creation c7 give t1::c7. True only when the server reports success.
	 */
	public final boolean cloneAccountGroup(String sessionHash, String templateId, String creationId, String accountGroupName) {
		boolean retVal = false;
		ServerCommunicator communicator = new ServerCommunicator();
		communicator.token = sessionHash;
		
		ClientMessage message = new ClientMessage();
		message.messageType="accountgroup_create";
		AccountGroup group = new AccountGroup();
		group.setId(templateId+"::"+creationId);

		JSONObject obj = new JSONObject();
		try {
			obj.put("ID", group.getId());
			obj.put("AccountGroupName",accountGroupName);
		} catch (JSONException e) {
			LOG.throwing(e);
		}
		String json = obj.toString();

		message.content = json;

		ServerMessage response = communicator.send(message);
		if (!ServerCommunicator.succeeded(response)) {
			LOG.severe("could not clone accountgroup");
		} else {
			retVal = true;
		}
		return retVal;
	}

	/**
	 * A failure is logged with the reply content and not reported to the caller.
	 */
	public final void deleteAccountGroup(String sessionHash, String accountGroupId) {
		ServerCommunicator communicator = new ServerCommunicator();
		communicator.token=sessionHash;
		
		AccountGroup group = new AccountGroup();
		group.setId(accountGroupId);

		JSONObject obj = new JSONObject();
		try {
			obj.put("ID", accountGroupId);
		} catch (JSONException e) {
			LOG.throwing(e);
		}

		ClientMessage message = new ClientMessage();
		message.messageType="accountgroup_delete";
		message.content = obj.toString();

		ServerMessage response = communicator.send(message);
		if (!ServerCommunicator.succeeded(response)) {
			LOG.severe("could not delete accountgroup: " + response.content);
		}
	}

	/**
	 * Marks the group active by saving the ACTIVE_ACCOUNTGROUP setting into a new Config and
	 * sending that Config's JSON for the group as a settings_modify message.
	 */
	public final void setActiveAccountGroup(String sessionHash, String accountGroupId) {
		ServerCommunicator communicator = new ServerCommunicator();
		communicator.token=sessionHash;
		
		Config config = new Config();

		// this is the key for the active accountgroup
		config.saveSetting("ACTIVE_ACCOUNTGROUP", "true");

		String json = config.createJSON(accountGroupId).toString();

		ClientMessage message = new ClientMessage();
		message.messageType="settings_modify";
		message.content = json;

		ServerMessage response = communicator.send(message);
		if (!ServerCommunicator.succeeded(response)) {
			LOG.severe("could not delete accountgroup: "+response.content);
		}
	}

	public final ArrayList<AccountGroup> listAccountGroups(String sessionHash) {
		try {
			ServerCommunicator communicator = new ServerCommunicator();
			communicator.token=sessionHash;
			ClientMessage message = new ClientMessage();
			message.messageType = "accountgroup_list";
			// The list request carries the literal body empty; the session token goes along on the
			// communicator.
			String json = "empty";
			message.content = json;

			ArrayList<AccountGroup> list = new ArrayList<AccountGroup>();
			ServerMessage answer = communicator.send(message);
			try {
				JSONArray array = new JSONArray(answer.content);
				for (int i = 0; i<array.length();i++) {
					JSONObject obj = array.optJSONObject(i);
					AccountGroup toAdd = new AccountGroup();
					String id = obj.optString("ID");
					// Flags ride on the ID: g5#ACTIVE yields id g5 with active true, and
					// g5#TEMPLATE yields id g5 with template true.
					toAdd.setId(id.replace("#ACTIVE", "").replace("#TEMPLATE", ""));
					String accountGroupName = obj.optString("AccountGroupName");
					toAdd.setName(accountGroupName);
					toAdd.setActive(id.endsWith("#ACTIVE"));
					toAdd.setTemplate(id.endsWith("#TEMPLATE"));

					JSONArray properties = obj.optJSONArray("Properties");
					if (properties != null && properties.length() > 0) {
						HashMap<AccountGroupProperty.Type, AccountGroupProperty> propertyMap = new HashMap<AccountGroupProperty.Type, AccountGroupProperty>();

						for (int j = 0; j < properties.length(); j++) {
							JSONObject propertyObject = properties.optJSONObject(j);
							String propertyName = propertyObject.optString("Name");
							String data = propertyObject.optString("Data");
							try {
								// valueOf throws for a name not in AccountGroupProperty.Type, so
								// unknown properties are printed and skipped; a repeated name
								// keeps the last Data.
								AccountGroupProperty.Type type = AccountGroupProperty.Type.valueOf(propertyName);
								propertyMap.put(type, new AccountGroupProperty(type, data));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						toAdd.setProperties(propertyMap);
					}

					list.add(toAdd);
				}
				return list;
			} catch (JSONException e) {
				LOG.throwing(e);
			}		    
			return list;
		} catch (Exception e) {
			LOG.throwing(e);
		}
		return null;
	}

	public final boolean renameAccountGroup(String sessionHash, String accountGroupId, String accountGroupName) {
		boolean retVal = false;
		ServerCommunicator communicator = new ServerCommunicator();
		communicator.token = sessionHash;
		ClientMessage message = new ClientMessage();
		message.messageType = "accountgroup_modify";
		AccountGroup group = new AccountGroup();
		group.setId(accountGroupId);

		JSONObject obj = new JSONObject();
		try {
			obj.put("ID", group.getId());
			obj.put("AccountGroupName",accountGroupName);
		} catch (JSONException e) {
			LOG.throwing(e);
		}
		String json = obj.toString();

		message.content = json;

		ServerMessage response = communicator.send(message);
		if (!ServerCommunicator.succeeded(response)) {
			LOG.severe("could not rename accountgroup");
		} else {
			retVal = true;
			// The reply content is taken as a group id and made active; that second request only
			// logs on failure, so the method still returns true.
			setActiveAccountGroup(sessionHash, response.content);
		}
		return retVal;
	}

}
