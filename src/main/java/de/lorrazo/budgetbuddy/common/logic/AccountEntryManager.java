/*
 * Wraps account-entry operations as request messages to the server: each public method builds a
 * fresh ServerCommunicator carrying the session hash as token, fills a ClientMessage with a
 * message type and a JSON body, sends it and turns the reply into a boolean or a list of
 * AccountEntry objects. The createEntry overloads all end in the ten-argument version, which can
 * start a background thread that uploads a receipt. Receipt upload is two steps: FileManager
 * stores the file, then a resource_create message assigns the returned file id to the entry. Most
 * methods catch exceptions, log them and answer false or null.
 */
package de.lorrazo.budgetbuddy.common.logic;

import de.lorrazo.budgetbuddy.common.communication.ClientMessage;
import de.lorrazo.budgetbuddy.common.communication.ServerCommunicator;
import de.lorrazo.budgetbuddy.common.communication.ServerMessage;
import de.lorrazo.budgetbuddy.common.config.Config;
import de.lorrazo.budgetbuddy.common.helpers.JSONHelper;
import de.lorrazo.budgetbuddy.common.model.AccountEntry;
import de.lorrazo.budgetbuddy.common.model.FileResource;
import de.lorrazo.budgetbuddy.common.model.dto.AccountEntryDTO;
import de.lorrazo.budgetbuddy.common.model.dto.PropertyDTO;
import de.lorrazo.common.log.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountEntryManager {

	private static final Log LOG = Log.getLogger(AccountEntryManager.class.getSimpleName());

	/**
	 * After a background upload finishes, receiptUploadSuccess or receiptUploadFail is called with
	 * the same File, on the upload thread, and only if a callback was given.
	 */
	public interface ReceiptUploadCallback {
		public void receiptUploadFail(File receipt);
		public void receiptUploadSuccess(File receipt);
	}

	/**
	 * The pattern uses 'HH', a 24-hour clock, and 'Z' gives an offset like +0200 with no colon.
	 * SimpleDateFormat is not thread-safe, so one manager instance should not format from several
	 * threads at once.
	 */
	private SimpleDateFormat rfc3339DateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

	/**
	 * Formats the date with the shared formatter, then puts a colon into the trailing four-digit
	 * zone offset so it reads like +02:00. The regex only touches the last four digits of the
	 * string, so -0530 becomes -05:30.
	 */
	private String toRFC3339(Date d) {
		return rfc3339DateFormat.format(d).replaceAll("(\\d\\d)(\\d\\d)$", "$1:$2");
	}

	public final boolean createEntry(String accountGroupId, double amount, int vat, String sourceAccountId, String destinationAccountId, String title, Date valueDate, final String sessionHash) {
		return createEntry(accountGroupId, amount, vat, sourceAccountId, destinationAccountId, title, valueDate, sessionHash, null, null);	
	}

	public final boolean createEntry(String accountGroupId, double amount, String sourceAccountId, String destinationAccountId, String title, Date valueDate, final String sessionHash) {
		// Passes a VAT of 0, which the main overload treats as no VAT property at all.
		return createEntry(accountGroupId, amount , 0 , sourceAccountId, destinationAccountId, title, valueDate, sessionHash, null, null);
	}

	public final boolean createEntry(String accountGroupId, double amount, String sourceAccountId, String destinationAccountId, String title, Date valueDate, final String sessionHash, final File receipt, final ReceiptUploadCallback receiptUploadCallback) {
		// Like the plain overload but with a receipt to upload once the entry exists; VAT is again
		// 0.
		return createEntry(accountGroupId, amount , 0 , sourceAccountId, destinationAccountId, title, valueDate, sessionHash, receipt, receiptUploadCallback);
	}

	public final boolean createEntry(String accountGroupId, double amount, int vat, String sourceAccountId, String destinationAccountId, String title, Date valueDate, final String sessionHash, final File receipt, final ReceiptUploadCallback receiptUploadCallback) {
		// Created per call and later shared with the upload thread, which sends its
		// resource_create message through it.
		ServerCommunicator communicator = new ServerCommunicator();
		communicator.token = sessionHash;

		ClientMessage accountListMessage = new ClientMessage();
		accountListMessage.messageType = "accountentry_create";
		AccountEntryDTO dto = new AccountEntryDTO();
		dto.Name = title;
		dto.Notes = "";
		dto.Amount = amount;

		dto.ID = "-1";
		dto.SourceAccountID = sourceAccountId;
		dto.DestinationAccountID = destinationAccountId;
		dto.ValueDate = toRFC3339(valueDate);

		// Only a positive VAT adds a Properties list, so 0 or a negative value leaves Properties
		// unset; a vat of 7 becomes one property named VAT with Data "7". changeVAT sends any
		// value, 0 included.
		if (vat > 0) {
			PropertyDTO vatPropertyDTO = new PropertyDTO();
			vatPropertyDTO.Name = "VAT";
			vatPropertyDTO.Data = "" + vat;

			ArrayList<PropertyDTO> props = new ArrayList<PropertyDTO>(1);
			props.add(vatPropertyDTO);
			dto.Properties = props;	
		}

		accountListMessage.content = JSONHelper.getJsonObject(dto).toString();
		final ServerMessage response = communicator.send(accountListMessage);

		final boolean success = ServerCommunicator.succeeded(response);
		// The reply content is taken as the new entry's id; it is only used when the server
		// reported success.
		final String entryId = response.content;

		// The upload starts only after the server accepted the entry and runs on its own thread,
		// so this method returns before the upload is done and the callback fires later from that
		// thread.
		if (success && receipt != null) {

			Runnable uploadTask = new Runnable() {
				@Override
				public void run() {
					boolean result = uploadReceipt(sessionHash, receipt, communicator, entryId);
					if (receiptUploadCallback != null) {
						if (result) {
							receiptUploadCallback.receiptUploadSuccess(receipt);
						} else {
							receiptUploadCallback.receiptUploadFail(receipt);
						}
					}
				}
			};
			
			Thread uploadThread = new Thread(uploadTask, "upload_"+response.content+"_"+sessionHash);
			uploadThread.start();

		}
		// Reflects only the entry creation; the receipt outcome reaches the caller solely through
		// the callback.
		return success;
	}

	/**
	 * Requests every entry of a group, selected through the Config JSON, and maps each JSON object
	 * onto an AccountEntry. Any exception while sending or parsing, including an entry without a
	 * ValueDate or CreationDate object, lands in the catch block and the whole call returns null
	 * instead of a partial list.
	 */
	public final ArrayList<AccountEntry> listAccountEntries(String accountGroupId, final String sessionHash) {
		ServerCommunicator communicator = new ServerCommunicator();
		communicator.token = sessionHash;
		try {
			String configJSON = new Config().createJSON(accountGroupId).toString();

			ClientMessage accountListMessage = new ClientMessage();
			accountListMessage.messageType = "accountentry_list";
			accountListMessage.content = configJSON;
			ServerMessage accountListAnswer = communicator.send(accountListMessage);
			JSONArray accountEntryList = new JSONArray(accountListAnswer.content);
			ArrayList<AccountEntry> list = new ArrayList<AccountEntry>(accountEntryList.length());
			for(int i=0;i<accountEntryList.length();i++) {
				JSONObject jsonObject = accountEntryList.optJSONObject(i);
				AccountEntry entry = new AccountEntry();
				entry.setAccountEntryId(jsonObject.optString("AccountEntryID"));
				entry.setId(jsonObject.optString("ID"));
				entry.setName(jsonObject.optString("Name"));
				// Amount is kept as text; a missing or non-numeric value gives optDouble's NaN, so
				// the entry reads "NaN".
				entry.setAmount(""+jsonObject.optDouble("Amount"));
				// The reply names the sides AccountID and ContraAccountID; they are stored as
				// source and destination.
				entry.setSourceAccountID(jsonObject.optString("AccountID"));
				entry.setDestinationAccountID(jsonObject.optString("ContraAccountID"));
				entry.setDestinationAccountName(jsonObject.optString("ContraAccountName"));
				entry.setSourceAccountName(jsonObject.optString("AccountName"));

				// Both dates arrive as nested objects whose text sits under the key d.
				entry.setValueDate(jsonObject.optJSONObject("ValueDate").optString("d"));
				entry.setCreationDate(jsonObject.optJSONObject("CreationDate").optString("d"));

				JSONObject fileResourceOBJ = jsonObject.optJSONObject("FileResource");
				if (fileResourceOBJ != null) {
					FileResource fileResourceDTO = new FileResource();
					fileResourceDTO.FileName = fileResourceOBJ.optString("FileName");
					fileResourceDTO.Metadata = fileResourceOBJ.optString("Metadata");
					fileResourceDTO.MimeType = fileResourceOBJ.optString("MimeType");
					fileResourceDTO.StorageProvider = fileResourceOBJ.optString("StorageProvider");
					entry.setFileResource(fileResourceDTO);
				}
				
				entry.setAccountEntryId(jsonObject.optString("AccountEntryID"));
				list.add(entry);				
			}
			return list;
		} catch (Exception e) {
			LOG.throwing(e);
		}
		return null;
	}

	/**
	 * Sends a partial modify carrying only the entry ID and a VAT property. Returns false when the
	 * server rejects it or an exception is logged.
	 */
	public final boolean changeVAT(String accountGroupId, String accountEntryId, int vat, String sessionHash) {
		ServerCommunicator communicator = new ServerCommunicator();
		communicator.token=sessionHash;
		boolean succeeded = false;
		try {
			AccountEntryDTO dto = new AccountEntryDTO();
			dto.ID = accountEntryId;

			PropertyDTO vatPropertyDTO = new PropertyDTO();
			vatPropertyDTO.Name = "VAT";
			vatPropertyDTO.Data = "" + vat;

			ArrayList<PropertyDTO> props = new ArrayList<PropertyDTO>(1);
			props.add(vatPropertyDTO);
			dto.Properties = props;

			String configJSON = JSONHelper.getJsonObject(dto).toString();

			ClientMessage accountListMessage = new ClientMessage();
			accountListMessage.messageType = "accountentry_modify";
			accountListMessage.content = configJSON;
			ServerMessage response = communicator.send(accountListMessage);
			succeeded = ServerCommunicator.succeeded(response);
		} catch (Exception e) {
			LOG.throwing(e);
		}
		return succeeded;
	}

	/**
	 * Only ID and Name are set on the DTO, so the modify message aims at the title; false on
	 * rejection or exception.
	 */
	public final boolean renameAccountEntry(String accountGroupId, String accountEntryId, String name, String sessionHash) {
		ServerCommunicator communicator = new ServerCommunicator();
		communicator.token = sessionHash;
		boolean succeeded=false;
		try {
			AccountEntryDTO dto = new AccountEntryDTO();
			dto.ID = accountEntryId;
			dto.Name = name;
			String configJSON = JSONHelper.getJsonObject(dto).toString();

			ClientMessage accountListMessage = new ClientMessage();
			accountListMessage.messageType = "accountentry_modify";
			accountListMessage.content = configJSON;
			ServerMessage response = communicator.send(accountListMessage);
			succeeded = ServerCommunicator.succeeded(response);
		} catch (Exception e) {
			LOG.throwing(e);
		}
		return succeeded;
	}

	public final boolean deleteAccountEntry(String accountEntryId, String sessionHash) {
		ServerCommunicator communicator = new ServerCommunicator();
		communicator.token=sessionHash;

		return internalDeleteAccountEntry(accountEntryId, communicator);
	}

	private boolean internalDeleteAccountEntry(String accountEntryId, ServerCommunicator communicator) {
		boolean succeeded = false;
		try {
			AccountEntryDTO dto = new AccountEntryDTO();
			dto.ID = accountEntryId;
			String configJSON = JSONHelper.getJsonObject(dto).toString();

			ClientMessage accountListMessage = new ClientMessage();
			accountListMessage.messageType = "accountentry_delete";
			accountListMessage.content = configJSON;
			ServerMessage accountListAnswer = communicator.send(accountListMessage);
			succeeded = ServerCommunicator.succeeded(accountListAnswer);
		} catch (Exception e) {
			LOG.throwing(e);
		}
		return succeeded;
	}

	/**
	 * Attaches a receipt to an existing entry asynchronously, with the same two-step upload and
	 * callback handling as createEntry; returns as soon as the thread is started.
	 */
	public final void uploadReceipt(final String sessionHash, final File receipt, final String entryId, final ReceiptUploadCallback receiptUploadCallback) {
		ServerCommunicator communicator = new ServerCommunicator();
		communicator.token = sessionHash;

		Runnable uploadTask = new Runnable() {
			@Override
			public void run() {
				boolean result = uploadReceipt(sessionHash, receipt, communicator, entryId);
				if (receiptUploadCallback != null) {
					if (result) {
						receiptUploadCallback.receiptUploadSuccess(receipt);
					} else {
						receiptUploadCallback.receiptUploadFail(receipt);
					}
				}
			}
		};
		
		Thread uploadThread = new Thread(uploadTask, "upload_"+entryId+"_"+sessionHash);
		uploadThread.start();
	}

	/**
	 * Runs both upload steps on the calling thread and answers whether both worked.
	 */
	public final boolean uploadReceipt(final String sessionHash, final File receipt, ServerCommunicator communicator, final String entryId) {
		
		boolean success = false;

		FileManager fileManager = new FileManager();
		
		// FileManager sends the file first, and getResult is then read as the stored file's id. If
		// this upload fails, no resource is created and the result stays false.
		if (fileManager.uploadFile(receipt.getAbsolutePath(), sessionHash, entryId)) {
			String fileId = fileManager.getResult();
			ClientMessage attachFileMessage = new ClientMessage();
			// The second request links the stored file to the entry: ResourceType file, Content
			// the file id, AssignedTo the entry id.
			attachFileMessage.messageType = "resource_create";
			JSONObject fileJson = new JSONObject();
			try {
				fileJson.put("ResourceType", "file");
				fileJson.put("Content", fileId);
				fileJson.put("AssignedTo", entryId);
				attachFileMessage.content = fileJson.toString();
				ServerMessage response = communicator.send(attachFileMessage);
				success = ServerCommunicator.succeeded(response);
			} catch (JSONException e) {
				LOG.throwing(e);
			}

		}
		return success;
	}
}
