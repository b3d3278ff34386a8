/*
 * Mutable bean for one entry between two accounts, holding its identifiers, name, amount, creation
 * and value dates, an attached FileResource, and the IDs and display names of both the source and
 * destination accounts. Each final getter and setter stores and returns its field unchanged, with
 * no validation or conversion. Amount and dates therefore keep whatever text the caller set, and
 * unset fields read as null.
 */
package de.lorrazo.budgetbuddy.common.model;

public class AccountEntry {
	/**
	 * Kept separate from id; nothing here relates the two, so callers decide which one identifies
	 * the entry.
	 */
	private String accountEntryId;
	private String id;
	private String name;
	/**
	 * Held as text, unlike the double Amount in AccountEntryDTO, so converting between the two
	 * needs explicit parsing or formatting.
	 */
	private String amount;
	private String sourceAccountID;
	private String destinationAccountID;
	private String creationDate;
	private String valueDate;
	private FileResource fileResource;
	private String sourceAccountName;
	private String destinationAccountName;

	public final String getAccountEntryId() {
		return accountEntryId;
	}

	public final void setAccountEntryId(String accountEntryId) {
		this.accountEntryId = accountEntryId;
	}

	public final FileResource getFileResource() {
		return fileResource;
	}

	public final void setFileResource(FileResource fileResource) {
		this.fileResource = fileResource;
	}

	public final String getId() {
		return id;
	}

	public final void setId(String id) {
		this.id = id;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getAmount() {
		return amount;
	}

	public final void setAmount(String amount) {
		this.amount = amount;
	}

	public final String getSourceAccountID() {
		return sourceAccountID;
	}

	public final void setSourceAccountID(String sourceAccountID) {
		this.sourceAccountID = sourceAccountID;
	}

	public final String getDestinationAccountID() {
		return destinationAccountID;
	}

	public final void setDestinationAccountID(String destinationAccountID) {
		this.destinationAccountID = destinationAccountID;
	}

	public final String getCreationDate() {
		return creationDate;
	}

	public final void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}

	public final String getValueDate() {
		return valueDate;
	}

	public final void setValueDate(String valueDate) {
		this.valueDate = valueDate;
	}

	public final String getSourceAccountName() {
		return sourceAccountName;
	}

	public final void setSourceAccountName(String sourceAccountName) {
		this.sourceAccountName = sourceAccountName;
	}

	public final String getDestinationAccountName() {
		return destinationAccountName;
	}

	public final void setDestinationAccountName(String destinationAccountName) {
		this.destinationAccountName = destinationAccountName;
	}

}
