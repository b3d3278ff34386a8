/*
 * Uploads locally queued changes to the server, one row of the Actions table at a time, in
 * ascending id order. start reads each row's resource type, resource id and action type, builds a
 * ClientMessage with the matching createFor method and sends it through the shared
 * ServerCommunicator. On success it deletes the row, so that change is not sent again. The
 * observer gets onStart with the row count, onProgress for each row and onFinish with the outcome.
 * The first null or unsuccessful reply ends the loop, leaving that row and every later one queued
 * for the next run. Global ids returned for new accounts and for entries are saved back through
 * the DataReader.
 */
package de.lorrazo.budgetbuddy.android.synchronization.v2;

import android.database.Cursor;

import de.lorrazo.budgetbuddy.android.BudgetBuddy;
import de.lorrazo.budgetbuddy.android.helpers.Config;
import de.lorrazo.budgetbuddy.android.model.AccountEntry;
import de.lorrazo.budgetbuddy.android.model.AccountGroupItem;
import de.lorrazo.budgetbuddy.android.model.AccountItem;
import de.lorrazo.budgetbuddy.android.model.AccountTypeItem;
import de.lorrazo.budgetbuddy.android.model.AccountingRuleItem;
import de.lorrazo.budgetbuddy.android.model.DataReader;
import de.lorrazo.budgetbuddy.common.communication.ClientMessage;
import de.lorrazo.budgetbuddy.common.communication.ServerCommunicator;
import de.lorrazo.budgetbuddy.common.communication.ServerMessage;
import de.lorrazo.budgetbuddy.common.helpers.JSONHelper;
import de.lorrazo.budgetbuddy.common.logic.AccountEntryManager;
import de.lorrazo.budgetbuddy.common.model.dto.AccountDTO;
import de.lorrazo.budgetbuddy.common.model.dto.AccountEntryDTO;
import de.lorrazo.budgetbuddy.common.model.dto.AccountGroupDTO;
import de.lorrazo.budgetbuddy.common.model.dto.AccountTypeDTO;
import de.lorrazo.budgetbuddy.common.model.dto.AccountingRuleDTO;
import de.lorrazo.common.log.Log;

import java.io.File;
import java.util.LinkedList;

class LocalChangeController{
	
	interface LocalChangeObserver{
		void onStart(int totalAmount);
		void onProgress(int currentPosition, int resourceType, int actionType);
		void onFinish(boolean success, String errorDescription);
	}
	
	/**
	 * Static, so these values outlive a single controller: the action id of the receipt upload
	 * that last failed, and how many times in a row it has failed. -1 means no failure is being
	 * tracked.
	 */
	private static int sActionResourceError = -1;
	private static int sErrorRetry = 0;
	
	private static final Log LOG = Log.getLogger(LocalChangeController.class.getSimpleName());
	private DataReader reader = null;
	private ServerCommunicator serverCommunicator = null;
	private LocalChangeObserver mObserver = null;
	
	LocalChangeController(DataReader reader, LocalChangeObserver localChangeObserver, ServerCommunicator serverCommunicator){
		this.reader = reader;
		this.serverCommunicator = serverCommunicator;
		mObserver = localChangeObserver;
	}
	
	void start() 
	{
		// Ascending id order replays changes in the order they were queued, so a parent created
		// earlier is uploaded before rows that refer to it.
		String selectLocalChanges = "select id,recourceType,resourceId,actionType from Actions order by id asc";

		Cursor actionCursor = reader.rawQuery(selectLocalChanges, null);
		// The total is reported before any row is processed; rows skipped after an early stop
		// still count in it.
		int totalLocalChanges = actionCursor.getCount();
		
		String errorDescription = null;
		mObserver.onStart(totalLocalChanges);
		
		while (actionCursor.moveToNext()) {

			int actionId = actionCursor.getInt(0);
			int resourceType = actionCursor.getInt(1);
			int resourceId = actionCursor.getInt(2);
			int actionType = actionCursor.getInt(3);
			// getPosition is zero-based, so the first row reports 0.
			mObserver.onProgress(actionCursor.getPosition(), resourceType, actionType);
			
			ClientMessage message = null;
			ServerMessage serverResponse = null;
						
			switch (resourceType) {
			case DataReader.RESOURCE_ACCOUNTGROUP: {
					message = createForAccountGroup(resourceId);
					serverResponse = doSend(message);		
					// A settings_create message follows every account group upload; its reply is
					// ignored, so only the group's reply decides whether the row is removed.
					doSend(createForSettings(true));
								
				break;
			}
			case DataReader.RESOURCE_ACCOUNTTYPE: {
				message = createForAccountType(resourceId);
				serverResponse = doSend(message);
				break;
			}
			case DataReader.RESOURCE_ACCOUNTINGRULE: {
				message = createForAccountingRule(resourceId);
				serverResponse = doSend(message);
				break;
			}
			case DataReader.RESOURCE_ACCOUNT: {
				message = createForAccount(resourceId, actionType);
				if (message != null) {
					serverResponse = doSend(message);
					// Only a successful create stores the reply content as the account's server
					// global id; modify and delete replies leave the local record unchanged.
					if(actionType == DataReader.ACTIONTYPE_CREATE && ServerCommunicator.succeeded(serverResponse)){
						AccountItem accountItem = (AccountItem) reader.get(new AccountItem(), resourceId);
						if(accountItem != null){
							accountItem.setGlobal_id(serverResponse.content);
							reader.save(accountItem, false);
						}else{
							LOG.severe("something wrong here, account is null, right after it was uploaded !");
						}
						
						
					}
					
				} else {
					// createForAccount returns null for the account named "root", and a made-up
					// success reply removes the row without contacting the server.
					serverResponse = new ServerMessage();
					serverResponse.type = ServerCommunicator.ReturnTypes.success.toString();
					serverResponse.content = "rootaccount locally skipped";
				}
				break;
			}
			case DataReader.RESOURCE_ACCOUNTENTRY: {
				message = createForAccountEntry(resourceId, actionType);
				
				serverResponse = doSend(message);	
				// Unlike accounts, any successful entry reply (create, modify or delete) has its
				// content stored as the entry's global id.
				if(ServerCommunicator.succeeded(serverResponse)){
					AccountEntry accountEntry = (AccountEntry)reader.get(new AccountEntry (),  resourceId);		
					if(accountEntry != null){
						accountEntry.setGlobal_id(serverResponse.content);
						reader.save(accountEntry, false);
					}else{
						LOG.severe("something wrong here, entry is null, right after it was uploaded !");
					}					
				} 					
				break;
			}
			case DataReader.RESOURCE_ACCOUNTMOVEMENT: {
				// Movement rows are marked successful without sending, so they are simply removed
				// from the queue.
				serverResponse = new ServerMessage();
				serverResponse.type = ServerCommunicator.ReturnTypes.success.toString();
				serverResponse.content = "movements are not synchronized";
				break;
			}
			case DataReader.RESOURCE_ADD_IMAGE: { // receipt of an account entry
				AccountEntry ae = (AccountEntry) reader.get(new AccountEntry(),
						resourceId);
				// The receipt file is looked up by the same resource id that identifies the entry.
				String imagefile = Config.getInstance().getReceiptFile(resourceId);
				
				// With the entry gone the receipt can never be attached to it, so success is
				// reported and the row leaves the queue.
				if (ae == null) {					
					serverResponse = new ServerMessage();
					serverResponse.type = ServerCommunicator.ReturnTypes.success.toString();
					serverResponse.content = "receipt deleted, because referencing entry not found";
					LOG.severe(String.format("could not find an AccountEntry for receiptfile %s, deleting it.", imagefile));
					//now what shall we do here, we can't send this receipt ever, the ae has been deleted.  
				} else {
					
					// A null global id becomes empty, so the entry takes the no-global-id path.
					String gid = ae.getGlobal_id() == null ? "" : ae.getGlobal_id();	
					if(gid.length() > 0){
						
						AccountEntryManager aem = new AccountEntryManager();
						//get the image
										
						File filetoUpload = BudgetBuddy.getInstance().getFileStreamPath(imagefile);		
						serverResponse = new ServerMessage();
						// Counts consecutive failures of the same action across runs. Example:
						// action 42 fails, so the error id becomes 42 and the count 1. Failures 2
						// to 5 give count 2 to 5 and a failure reply, which stops the loop. The
						// 6th failure gives count 6, which is above 5, so success is reported and
						// the row is dropped without an upload. A failure on a different action
						// restarts the count at 1.
						if (!aem.uploadReceipt(serverCommunicator.token, filetoUpload, serverCommunicator, gid)) {
							if(actionId == sActionResourceError){
								sErrorRetry++;
							} else {
								sActionResourceError = actionId;
								sErrorRetry = 1;
							}
							if(sErrorRetry > 5){
								//too much error, we have to delete the receipt.
								serverResponse.type = ServerCommunicator.ReturnTypes.success.toString();
								serverResponse.content = "receipt deleted, because it could not be uploaded a few times";	
							} else {
								serverResponse.type = ServerCommunicator.ReturnTypes.failure.toString();
								serverResponse.content = "error uploading receipt";
								LOG.severe(new StringBuilder("could not sync image : ").append(imagefile).toString());
							}
								
						}
						else {
							serverResponse.type = ServerCommunicator.ReturnTypes.success.toString();
							serverResponse.content = "receipt uploaded";
							// The local image is removed only after a successful upload; if
							// deletion fails, this is only logged and the row is still removed.
							boolean deleted = filetoUpload.delete();
							if(!deleted){
								LOG.warning(new StringBuilder("could not delete receipt: ").append(filetoUpload).toString());
							}
							
						}
																
					} else {
						// Without a global id there is no server entry to attach the receipt to,
						// so the row is treated as done.
						LOG.severe(new StringBuilder("entry has no globalId, deleting receipt image: ").append(ae).toString());
						serverResponse = new ServerMessage();
						serverResponse.type = ServerCommunicator.ReturnTypes.success.toString();
						serverResponse.content = "receipt deleted, because referencing entry has no globalId";
						
					}										
				}
				break;
			}
			}
			// A null reply, from an unknown resource type, stops the loop and reports a failure.
			if (serverResponse == null) {
				LOG.severe("no answer from server, cancelling upload for now");
				errorDescription = "no answer from server";
				break;
			}
			// A failed reply's content becomes the error passed to onFinish, and the row stays
			// queued. Any success resets the tracked error id, so a later failure of the same
			// action starts counting again from 1.
			if (!ServerCommunicator.succeeded(serverResponse)) {
				errorDescription =  serverResponse.content;
				break;
			}else{
				sActionResourceError = -1;
			}
			// The row is deleted only after its change was accepted, or deliberately skipped, so
			// an interruption before this point resends it.
			reader.GetDB().execSQL("delete from Actions where id=" + actionId);

		}
		actionCursor.close();
		// Success is reported only when no row set an error description.
		mObserver.onFinish(errorDescription == null, errorDescription);
	}
	
	/**
	 * resourceId is not used: the message always describes the first row of AccountGroups, and its
	 * root account comes from the last opened group. The group ID is the plain local id as text,
	 * for example 7 becomes "7", while the root account gets a public id.
	 */
	private ClientMessage createForAccountGroup(int resourceId) {
		LinkedList<Object> agis = null;
		try {
			agis = reader.getFromDB(
					new AccountGroupItem(), "select id,name from AccountGroups",
					null);
		} catch (Exception e) {
			LOG.throwing(e);
		}
		AccountGroupItem agi = (AccountGroupItem) agis.getFirst();	
		AccountGroupDTO gdto = new AccountGroupDTO();
		gdto.AccountGroupName = agi.name;
		gdto.ID = "" + agi.id;
		AccountItem rootAI = reader.GetLastOpened().RootAccount;
		gdto.RootAccount.ID =  createPublicId(rootAI.getId(), DataReader.RESOURCE_ACCOUNT);		
		gdto.RootAccount.Name = rootAI.name;
		gdto.RootAccount.Balance = rootAI.balance;
		ClientMessage message = new ClientMessage();
		message.messageType = "accountgroup_create";
		String jsonString = JSONHelper.getJsonObject(gdto).toString();
		message.content = jsonString;
		return message;
	}

	/**
	 * Builds an accounttype_create message whose own id and parent id are public ids built by
	 * createPublicId.
	 */
	private ClientMessage createForAccountType(int resourceId) {
		AccountTypeItem att = (AccountTypeItem) reader.get(
				new AccountTypeItem(), resourceId);
		AccountTypeDTO atdto = new AccountTypeDTO();
		atdto.Name = att.name;
		atdto.ID = createPublicId(att.id, DataReader.RESOURCE_ACCOUNTTYPE);
		// A zero parent type is sent as "0_t0", any other as the parent's public id.
		if (att.parentType == 0)
			atdto.ParentType = "0_t0";
		else
			atdto.ParentType = createPublicId(att.parentType, DataReader.RESOURCE_ACCOUNTTYPE);

		ClientMessage message = new ClientMessage();
		message.messageType = "accounttype_create";
		String jsonAT = JSONHelper.getJsonObject(atdto).toString();
		message.content = jsonAT;
		return message;
	}

	/**
	 * Builds an accountingrule_create message; the rule id and both account type ids are converted
	 * to public ids, and the two increment values are copied as they are.
	 */
	private ClientMessage createForAccountingRule(int resourceId) {
		AccountingRuleItem ari = (AccountingRuleItem) reader.get(
				new AccountingRuleItem(), resourceId);
		AccountingRuleDTO ardto = new AccountingRuleDTO();
		ardto.ID = createPublicId(ari.id, DataReader.RESOURCE_ACCOUNTINGRULE);
		ardto.SourceAccountType = createPublicId(ari.sourceAccountType, DataReader.RESOURCE_ACCOUNTTYPE);
		ardto.DestinationAccountType = createPublicId(ari.destinationAccountType, DataReader.RESOURCE_ACCOUNTTYPE);
		ardto.SourceAccountIncrement = ari.sourceAccountIncrement;
		ardto.DestinationAccountIncrement = ari.destinationAccountIncrement;
		ClientMessage message = new ClientMessage();
		message.messageType = "accountingrule_create";
		String jsonAT = JSONHelper.getJsonObject(ardto).toString();
		message.content = jsonAT;
		return message;
	}

	/**
	 * Returns null for the account named "root", which start turns into a local success. Both the
	 * parent and the account itself use their stored global id when there is one, and otherwise a
	 * public id built from the local id.
	 */
	private ClientMessage createForAccount(int resourceId, int actionType) {
		AccountItem accountItem = (AccountItem) reader.get(new AccountItem(),resourceId);
		ClientMessage message = null;
		if( accountItem.name.equals("root")){			
		} else {
			final AccountDTO adto = new AccountDTO();

			adto.Name = accountItem.name;
			adto.Hidden = accountItem.hidden;
			adto.Disabled = accountItem.disabled;

			AccountItem parentAI = (AccountItem) reader.get(
					new AccountItem(), accountItem.parentAccountId);
			if (parentAI.global_id != null){
				adto.ParentAccount = parentAI.getGlobal_id();
			}else{
				LOG.severe("parentaccount has no global_id: " + parentAI);
				adto.ParentAccount = createPublicId(accountItem.parentAccountId, DataReader.RESOURCE_ACCOUNT); 
			}
	
			if(accountItem.global_id == null){
				adto.ID = createPublicId(accountItem.getId(), DataReader.RESOURCE_ACCOUNT);
			} else {
				adto.ID = accountItem.global_id;
			}
			
			adto.Type = createPublicId(accountItem.type, DataReader.RESOURCE_ACCOUNTTYPE);
			message = new ClientMessage();
			// Other action types leave messageType unset.
			switch (actionType) {
			case DataReader.ACTIONTYPE_CREATE: {
				message.messageType = "account_create";
				break;
			}
			case DataReader.ACTIONTYPE_MODIFY: {
				message.messageType = "account_modify";
				break;
			}
			case DataReader.ACTIONTYPE_DELETE: {
				message.messageType = "account_delete";
				break;
			}
			}
	
			String jsonAccount = JSONHelper.getJsonObject(adto).toString();
			message.content = jsonAccount;
		}
		return message;
	}

	/**
	 * Builds the entry message with an empty Notes field, the entry's own global id or a public
	 * id, and the global ids of the source and destination accounts found through the entry's
	 * movements. The message type comes from the action type.
	 */
	private ClientMessage createForAccountEntry(int resourceId, int actionType) {
		AccountEntry ae = (AccountEntry) reader.get(new AccountEntry(),
				resourceId);
		AccountEntryDTO aedto = new AccountEntryDTO();
		if(ae.global_id == null){
			 aedto.ID = createPublicId(ae.id, DataReader.RESOURCE_ACCOUNT);
		} else {
			aedto.ID = ae.global_id;
		}
		aedto.Name = ae.title;
		aedto.Notes = "";
		aedto.Amount = ae.amount;
		
		String sql = "select accountId from AccountMovements  where accountEntryId="
				+ ae.id + " order by id asc";
		
		Cursor movementsCursor = reader.rawQuery(sql,null);		
		// Expects at least two movements per entry, the first by id being the source and the
		// second the destination; fewer make getInt fail on the cursor, which is closed anyway.
		int accountidSource, accountidDestination;
		try {
			movementsCursor.moveToNext();
			accountidSource = movementsCursor.getInt(0);		
			movementsCursor.moveToNext();
			accountidDestination = movementsCursor.getInt(0);
		} finally {
			movementsCursor.close();
		}
										
		AccountItem source = (AccountItem)reader.get(new AccountItem(), accountidSource );
		AccountItem destination = (AccountItem)reader.get(new AccountItem(), accountidDestination);
		
		aedto.SourceAccountID = source.getGlobal_id();
		aedto.DestinationAccountID = destination.getGlobal_id();
		aedto.ValueDate = ae.valueDate;
		aedto.CreationDate = ae.creationTime;											

		ClientMessage message = new ClientMessage();
		
		switch (actionType) {
		case DataReader.ACTIONTYPE_CREATE: {
			message.messageType = "accountentry_create";
			break;
		}
		case DataReader.ACTIONTYPE_MODIFY: {
			message.messageType = "accountentry_modify";
			break;
		}
		case DataReader.ACTIONTYPE_DELETE: {
			message.messageType = "accountentry_delete";
			break;
		}
		}

		String jsonAEntries = JSONHelper.getJsonObject(aedto).toString();
		message.content = jsonAEntries;
		return message;
	}

	
	/**
	 * The content is the JSON built by Config.createJSON; the create flag only chooses between
	 * settings_create and settings_modify.
	 */
	private ClientMessage createForSettings(boolean create){
		ClientMessage message = new ClientMessage();
		if(create){
			message.messageType = "settings_create";
		}else{
			message.messageType = "settings_modify";
		}		
		String settings = Config.getInstance().createJSON().toString();
		message.content = settings;
		return message;
	}
	/**
	 * Builds a public id from the resource type, the local id and the id of the last opened
	 * account group, so the same local id gives different public ids for different resource types
	 * or groups.
	 */
	private String createPublicId(int id, int resourceType){		
		return de.lorrazo.budgetbuddy.android.helpers.JSONHelper.toPublicId(resourceType, id, reader.GetLastOpened().id);
	}
	
	
	/**
	 * Uses the single-argument send overload, unlike the login calls, which pass an explicit URL.
	 */
	private ServerMessage doSend(ClientMessage message) {		
		
		return serverCommunicator.send(message);
	}
}
