/*
 * Maps account operations onto server messages and rebuilds the account hierarchy from a flat
 * list. Create, delete and rename each send one JSON message through a per-call ServerCommunicator
 * and answer whether the server reported success, printing exceptions and returning false.
 * listAccounts fetches the group's accounts and hands them to populateAccountGroup, which links
 * each account under its parent beneath a synthetic root registered under the key 19.
 */
package de.lorrazo.budgetbuddy.common.logic;

import de.lorrazo.budgetbuddy.common.communication.ClientMessage;
import de.lorrazo.budgetbuddy.common.communication.ServerCommunicator;
import de.lorrazo.budgetbuddy.common.communication.ServerMessage;
import de.lorrazo.budgetbuddy.common.config.Config;
import de.lorrazo.budgetbuddy.common.helpers.JSONHelper;
import de.lorrazo.budgetbuddy.common.model.Account;
import de.lorrazo.budgetbuddy.common.model.AccountProperty;
import de.lorrazo.budgetbuddy.common.model.dto.AccountDTO;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountManager  {

	/**
	 * Answers whether the server created the account.
	 */
	public boolean createChildAccount(String accountGroupId, String accountId, String name, String sessionHash) {
		ServerCommunicator communicator = new ServerCommunicator();
		communicator.token=sessionHash;
		boolean succeeded = false;
		try {

			AccountDTO dto = new AccountDTO();
			// The new account's ID is a fixed prefix plus the group id, e.g. -1_g5 for group g5;
			// it starts at balance 0, neither disabled nor hidden, under the given parent.
			dto.ID = "-1_"+accountGroupId;
			dto.ParentAccount = accountId;
			dto.Name = name;
			dto.Balance = 0.0d;
			dto.Disabled = false;
			dto.Hidden = false;
			String configJSON = JSONHelper.getJsonObject(dto).toString();

			ClientMessage accountListMessage = new ClientMessage();
			accountListMessage.messageType = "account_create";
			accountListMessage.content = configJSON;
			ServerMessage accountListAnswer = communicator.send(accountListMessage);
			// The raw reply is printed to standard output before the success check.
			System.out.println(accountListAnswer);
			succeeded = ServerCommunicator.succeeded(accountListAnswer);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return succeeded;
	}

	public boolean deleteAccount(String accountGroupId, String accountId, String sessionHash) {
		ServerCommunicator communicator = new ServerCommunicator();
		communicator.token = sessionHash;
		boolean succeeded = false;
		try {
			AccountDTO dto = new AccountDTO();
			// Only the ID is set on the DTO; deletion needs nothing else.
			dto.ID = accountId;
			String configJSON = JSONHelper.getJsonObject(dto).toString();

			ClientMessage accountListMessage = new ClientMessage();
			accountListMessage.messageType = "account_delete";
			accountListMessage.content = configJSON;
			ServerMessage response = communicator.send(accountListMessage);
			succeeded = ServerCommunicator.succeeded(response);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return succeeded;
	}

	/**
	 * Answers whether the server renamed the account; Hidden and Disabled are not sent, so the
	 * account keeps them.
	 */
	public boolean renameAccount(String accountGroupId, String accountId, String name, String sessionHash) {
		ServerCommunicator communicator = new ServerCommunicator();
		communicator.token = sessionHash;
		boolean succeeded = false;
		try {
			AccountDTO dto = new AccountDTO();
			dto.ID = accountId;
			dto.Name = name;
			JSONObject accountJSON = JSONHelper.getJsonObject(dto);
			accountJSON.remove("Disabled");
			accountJSON.remove("Hidden");
			String configJSON = accountJSON.toString();

			ClientMessage accountListMessage = new ClientMessage();
			accountListMessage.messageType = "account_modify";
			accountListMessage.content = configJSON;
			ServerMessage accountListAnswer = communicator.send(accountListMessage);
			System.out.println(accountListAnswer);
			succeeded = ServerCommunicator.succeeded(accountListAnswer);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return succeeded;
	}

	/**
	 * Returns a root Account named root whose children are the group's top-level accounts, or null
	 * if sending or parsing throws.
	 */
	public Account listAccounts(String accountGroupId, final String sessionHash) {
		ServerCommunicator communicator = new ServerCommunicator();
		communicator.token = sessionHash;

		Account account;
		try {
			String configJSON = new Config().createJSON(accountGroupId).toString();
			ClientMessage accountListMessage;
			ServerMessage accountListAnswer;
			JSONArray accountList;

			accountListMessage = new ClientMessage();
			accountListMessage.messageType = "account_list";
			accountListMessage.content = configJSON;
			accountListAnswer = communicator.send(accountListMessage);
			accountList = new JSONArray(accountListAnswer.content);

			account = new Account();
			// The root gets the same id 19 that populateAccountGroup uses as its map key, so its
			// id matches the ParentAccount value of top-level accounts.
			account.setId("19");
			account.setName("root");
			populateAccountGroup(account, accountList, null);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return account;
	}

	/**
	 * Builds the tree in two passes over the flat list. The first pass creates every Account,
	 * records its parent id and attaches it at once if that parent is already known; otherwise it
	 * is parked in lostAccounts. The second pass attaches parked accounts, now that all ids are
	 * known. For the list [B with parent A, A with parent 19], B is parked, A goes under the root,
	 * and the second pass puts B under A. Parked accounts are visited in HashMap order, so their
	 * order among siblings need not follow the list.
	 */
	private void populateAccountGroup(Account root, JSONArray accounts, JSONArray accountTypes) {
		HashMap<String, Account> myAccountMap = new HashMap<String, Account>();
		HashMap<String, Account> lostAccounts = new HashMap<String, Account>(); 
		HashMap<String, String> parents = new HashMap<String, String>();
		
		String globalRootRemoteId ="19";
		myAccountMap.put(globalRootRemoteId, root);


		for (int i=0;i<accounts.length();i++) {
			JSONObject jsonObject = accounts.optJSONObject(i);
			String name = jsonObject.optString("Name","");
			String remoteId = jsonObject.optString("ID");
			String parentRemoteID = jsonObject.optString("ParentAccount");
			String typeRemoteID = jsonObject.optString("Type");
			// A missing or non-numeric Balance gives NaN from optDouble.
			double balance = jsonObject.optDouble("Balance");

			Account myAccount = new Account();
			myAccount.setType(typeRemoteID);
			myAccount.setName(name);
			myAccount.setId(remoteId);
			myAccount.setBalance(balance);

			JSONArray properties = jsonObject.optJSONArray("Properties");
			if (properties != null && properties.length() >0) {
				HashMap<AccountProperty.Type, AccountProperty> propertyMap = new HashMap<AccountProperty.Type, AccountProperty>();

				for (int j=0;j<properties.length();j++) {
					JSONObject propertyObject = properties.optJSONObject(j);
					String propertyName = propertyObject.optString("Name");
					String data = propertyObject.optString("Data");
					try {
						// Names outside AccountProperty.Type make valueOf throw; such properties
						// are printed and dropped, and a repeated name keeps the last Data.
						AccountProperty.Type type = AccountProperty.Type.valueOf(propertyName);
						propertyMap.put(type, new AccountProperty(type,data));
					} catch (Exception e){
						e.printStackTrace();
					}
				}
				myAccount.setProperties(propertyMap);
			}
			
			myAccountMap.put(remoteId, myAccount);
			parents.put(remoteId, parentRemoteID);
			
			// A child listed after its parent is attached right away; each account keeps its own
			// balance, whatever order the list arrives in.
			if (myAccountMap.containsKey(parentRemoteID)) {
				Account parent = myAccountMap.get(parentRemoteID);
				parent.getChildAccounts().add(myAccount);
			} else {
				lostAccounts.put(remoteId, myAccount);
			}
		}
		// attach accounts whose parent appeared later in the list
		for (Map.Entry<String, Account> lostAccount : lostAccounts.entrySet()) {

			// Accounts whose parent never shows up stay out of the tree.
			if (myAccountMap.containsKey(parents.get(lostAccount.getKey()))) {
				Account parent = myAccountMap.get(parents.get(lostAccount.getKey()));
				parent.getChildAccounts().add(lostAccount.getValue());
			}
		}
	}

}
