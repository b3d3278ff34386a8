/*
 * Makes the local database match the server's active account group. start reads the last opened
 * local group and the first remote group flagged active. If the remote group's id equals the local
 * group's global id and DEBUG_REMOTE is off, the account tree is merged in place by
 * refreshAccounts, and all entries and movements are then reloaded. Otherwise every local table is
 * emptied and the group, account types, accounting rules, root account and whole account tree are
 * rebuilt from the server. Entries are always loaded last, because their movements find local
 * accounts through the global ids stored in the earlier steps.
 */
package de.lorrazo.budgetbuddy.android.synchronization.v2;

import android.text.format.Time;

import de.lorrazo.budgetbuddy.android.helpers.JSONHelper;
import de.lorrazo.budgetbuddy.android.logic.AccountController;
import de.lorrazo.budgetbuddy.android.logic.AccountEntryController;
import de.lorrazo.budgetbuddy.android.logic.AccountTypeController;
import de.lorrazo.budgetbuddy.android.logic.AccountingRuleController;
import de.lorrazo.budgetbuddy.android.model.AccountEntry;
import de.lorrazo.budgetbuddy.android.model.AccountGroupItem;
import de.lorrazo.budgetbuddy.android.model.AccountItem;
import de.lorrazo.budgetbuddy.android.model.AccountMovementItem;
import de.lorrazo.budgetbuddy.android.model.AccountTypeItem;
import de.lorrazo.budgetbuddy.android.model.AccountingRuleItem;
import de.lorrazo.budgetbuddy.android.model.DataReader;
import de.lorrazo.budgetbuddy.common.communication.ServerCommunicator;
import de.lorrazo.budgetbuddy.common.logic.AccountEntryManager;
import de.lorrazo.budgetbuddy.common.logic.AccountGroupManager;
import de.lorrazo.budgetbuddy.common.logic.AccountManager;
import de.lorrazo.budgetbuddy.common.logic.AccountTypeManager;
import de.lorrazo.budgetbuddy.common.logic.AccountingRuleManager;
import de.lorrazo.budgetbuddy.common.logic.LegacyMappingManager;
import de.lorrazo.budgetbuddy.common.model.Account;
import de.lorrazo.budgetbuddy.common.model.AccountGroup;
import de.lorrazo.budgetbuddy.common.model.dto.AccountTypeDTO;
import de.lorrazo.budgetbuddy.common.model.dto.AccountingRuleDTO;
import de.lorrazo.common.log.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

/**
 * this class is part of the synchronisation logic and is responsible for applying remote changes to the local storage
 */
class RemoteChangeController {

    private static final Log LOG = Log.getLogger(RemoteChangeController.class.getSimpleName());

    /**
     * When true, start skips the in-place merge and always wipes and rebuilds the local data, even
     * if the local group already matches the remote one.
     */
    public static boolean DEBUG_REMOTE = false;

    /**
     * reference to the serverCommunicator
     */
    private ServerCommunicator serverCommunicator = null;
    /**
     * dataReader which is used to read from the local database
     */
    private DataReader dataReader = null;

    /**
     * creates a new {@link RemoteChangeController} instance
     * 
     * @param serverCommunicator
     *            the server communicator instance which is used to retrieve the changes from the remote server
     * @param dataReader
     *            the {@link DataReader} which is used to access the local storage
     */
    RemoteChangeController(ServerCommunicator serverCommunicator, DataReader dataReader) {
        this.serverCommunicator = serverCommunicator;
        this.dataReader = dataReader;
    }

    /**
     * Removes every row from seven tables, since a null where clause matches all rows. It is
     * called only from start, after beginTransaction and before any new row is saved.
     */
    private void deleteExisting() {
        dataReader.GetDB().delete("AccountMovements", null, null);
        dataReader.GetDB().delete("AccountEntries", null, null);
        dataReader.GetDB().delete("AccountTypes", null, null);
        dataReader.GetDB().delete("AccountingRules", null, null);
        dataReader.GetDB().delete("Accounts", null, null);
        dataReader.GetDB().delete("AccountGroups", null, null);
        dataReader.GetDB().delete("Actions", null, null);
    }

    /**
     * this is the basic processing function performing the server refresh
     */
    void start() {
        // The token is taken as it is, so a login on this same ServerCommunicator must already
        // have set it.
        String sessionToken = serverCommunicator.token;
        AccountGroupItem lastActiveLocalAccountGroup = dataReader.GetLastOpened();
        String lastActiveGlobalId = null;
        // Merging is flagged only when a last opened local group exists but has no global id yet.
        // For example, a group with global id "" gives true, no group at all gives false, and any
        // non-empty id leaves it false.
        boolean mergingNecessary = false;
        if (lastActiveLocalAccountGroup != null) {
            lastActiveGlobalId = lastActiveLocalAccountGroup.global_id;
        }
        if (null == lastActiveLocalAccountGroup) {
            mergingNecessary = false;
        } else if (null == lastActiveGlobalId) {
            mergingNecessary = true;
        } else if (0 == lastActiveGlobalId.length()) {
            mergingNecessary = true;
        }

        // get the remote account groups and find the active one
        AccountGroupManager agm = new AccountGroupManager();
        AccountGroup activeAccountGroup = null;
        // Only the first remote group with isActive set is used. If none is active, start just
        // logs the error at the end and leaves local data untouched.
        ArrayList<AccountGroup> accountGroups = agm.listAccountGroups(sessionToken);
        for (AccountGroup accountGroup : accountGroups) {
            if (accountGroup.isActive()) {
                activeAccountGroup = accountGroup;
                break;
            }
        }

        if (null != activeAccountGroup) {

            // The public id is built from the local group id, which is passed for both id
            // arguments. The mappings fetched for it are only written to the finest log.
            if (mergingNecessary) {
                LegacyMappingManager legacyMappingManager = new LegacyMappingManager();
                String publicId = JSONHelper.toPublicId(DataReader.RESOURCE_ACCOUNTGROUP, lastActiveLocalAccountGroup.id,
                        lastActiveLocalAccountGroup.id);
                HashMap<String, String> mappings = legacyMappingManager.list(sessionToken, publicId);
                LOG.finest(mappings.toString());
            }

            // get root account for active account group
            AccountManager accountManager = new AccountManager();
            // The returned account is the remote root. Its child accounts form the group's account
            // tree, which both branches below walk.
            de.lorrazo.budgetbuddy.common.model.Account serverRootAccount = accountManager.listAccounts(
                    activeAccountGroup.getId(), sessionToken);

            // check, if the active remote account group is already the local one
            if (activeAccountGroup.getId().equals(lastActiveGlobalId)
                    && !DEBUG_REMOTE) {

                // spezialfall für im server gelöschte accounts

                AccountItem localAccount = (AccountItem) dataReader.get(new AccountItem(), serverRootAccount.getId());

                // If no local account matches the remote root's id, nothing is changed, no
                // transaction is opened, and only an error is logged.
                if (null != localAccount) {
                    dataReader.beginTransaction();
                    // Accounts are merged before the entries are wiped and reloaded, because
                    // addRemoteAccountEntries maps remote account ids to local ids through the
                    // Accounts table.
                    refreshAccounts(lastActiveLocalAccountGroup, localAccount, serverRootAccount);
                    dataReader.GetDB().delete("AccountMovements", null, null);
                    dataReader.GetDB().delete("AccountEntries", null, null);
                    try {
                        addRemoteAccountEntries(sessionToken, activeAccountGroup.getId(), lastActiveLocalAccountGroup.id);
                        // This is reached only if every remote entry was stored without an
                        // exception. On a ParseException or any other exception, the error is
                        // logged and endTransaction runs without this mark.
                        dataReader.setTransactionSuccessFul();
                    } catch (ParseException e) {
                        LOG.throwing(e);
                    } catch (Exception e) {
                        LOG.throwing(e);
                    }
                    dataReader.endTransaction();
                } else {
                    LOG.severe("no local mapping for remote root account found!");
                }
            } else {
                // This is the full rebuild path. It is used when the remote active group differs
                // from the last opened local one, the local one was never synced, or DEBUG_REMOTE
                // is set.
                dataReader.beginTransaction();
                try {

                    // Actions are wiped as well, so any local changes not yet committed are
                    // dropped along with the old data.
                    deleteExisting();

                    // create new account group in local db
                    AccountGroupItem localGroup = new AccountGroupItem();
                    localGroup.name = activeAccountGroup.getName();
                    localGroup.setGlobal_id(activeAccountGroup.getId());
                    dataReader.save(localGroup, false);

                    AccountTypeController atc = new AccountTypeController();
                    atc.logAction = false;
                    AccountController ac = new AccountController();

                    // get account types of accountgroups
                    AccountTypeItem rootAccountType = new AccountTypeItem();
                    // Each remote type becomes a local type under rootAccountType, a fresh item
                    // whose id the root account uses below. Two maps are kept: one by remote ID
                    // for the rules, one by local name for the accounts. If two types share a
                    // name, the later one wins in the name map.
                    AccountTypeManager atm = new AccountTypeManager();
                    ArrayList<AccountTypeDTO> accountTypes = atm.listTypes(sessionToken);
                    HashMap<String, AccountTypeItem> accountTypeGlobalMapping = new HashMap<String, AccountTypeItem>();
                    HashMap<String, AccountTypeItem> accountTypeNameMapping = new HashMap<String, AccountTypeItem>();
                    for (AccountTypeDTO accountType : accountTypes) {
                        AccountTypeItem localAccountType = atc.createAccountType(localGroup, rootAccountType,
                                accountType.Name,
                                accountType.ID);
                        accountTypeGlobalMapping.put(accountType.ID, localAccountType);
                        accountTypeNameMapping.put(localAccountType.name, localAccountType);
                    }
                    LOG.finest("" + accountTypes);

                    // get accounting rules of accountgroup

                    AccountingRuleManager armanager = new AccountingRuleManager();
                    AccountingRuleController arc = new AccountingRuleController();
                    arc.logAction = false;
                    final ArrayList<AccountingRuleDTO> rules = armanager.listRules(sessionToken);
                    for (AccountingRuleDTO accountingRuleDTO : rules) {
                        // Rules name their types by remote ID. An ID not in the map yields null
                        // here, and a rule that cannot be created is only logged while the loop
                        // goes on.
                        AccountTypeItem lSAT = accountTypeGlobalMapping.get(accountingRuleDTO.SourceAccountType);
                        AccountTypeItem lDAT = accountTypeGlobalMapping.get(accountingRuleDTO.DestinationAccountType);
                        AccountingRuleItem accountingRule = arc
                                .createAccountingRule(
                                        localGroup, lSAT,
                                        lDAT,
                                        accountingRuleDTO.SourceAccountIncrement,
                                        accountingRuleDTO.DestinationAccountIncrement);

                        if (null == accountingRule) {
                            LOG.severe("could not create accountingrule: " + accountingRuleDTO);
                        }
                    }

                    // add general root account to local group
                    de.lorrazo.budgetbuddy.android.model.AccountItem localRootAccount = new de.lorrazo.budgetbuddy.android.model.AccountItem();
                    // The local root is hidden, has a zero balance and parent id 0, and carries
                    // the server root's id as its global id, so later runs can match the two.
                    localRootAccount.setAccountGroupId(localGroup.id);
                    localRootAccount.setHidden(true);
                    localRootAccount.setDisabled(false);
                    localRootAccount.setBalance(0.0d);
                    localRootAccount.setType(rootAccountType.id);
                    localRootAccount.setParentAccountId(0);
                    localRootAccount.setName("root");
                    localRootAccount.setGlobal_id(serverRootAccount.getId());
                    ac.addAccount(localRootAccount, false);

                    // The whole remote tree below the root is added depth first, and account types
                    // are matched by name.
                    addRemoteAccounts(ac, serverRootAccount.getChildAccounts(), accountTypeNameMapping,
                            localRootAccount);

                    // refresh accountentries and accountmovements
                    addRemoteAccountEntries(sessionToken, activeAccountGroup.getId(), localGroup.id);

                    dataReader.setTransactionSuccessFul();
                } catch (Exception e) {
                    LOG.throwing(e);
                }
                dataReader.endTransaction();
            }
        } else {
            LOG.severe("no remote group active, this should not happen!");
        }

    }

    /**
     * retrieves all remote accountentries and adds them to the local database
     * 
     * @param sessionToken
     *            the session token which is necessary for authentication at the server
     * @param activeRemoteAccountGroup
     *            the remote global id of the active account group
     * @param activeLocalAccountGroup
     *            the local id of the account group
     * @throws Exception
     *             if any exception occured during the complete refresh
     * @throws ParseException
     *             if a remote date could not be interpreted
     */
    private void addRemoteAccountEntries(String sessionToken,
            String activeRemoteAccountGroup, int activeLocalAccountGroup) throws Exception,
            ParseException {
        // mapping of accountentry global ids to accountentries
        AccountEntryManager accountEntryManager = new AccountEntryManager();
        // The key is the remote entry id. Several remote records with the same id share one saved
        // local entry, and each record adds its own movement.
        HashMap<String, AccountEntry> accountEntryGlobalIdMap = new HashMap<String, AccountEntry>();
        ArrayList<de.lorrazo.budgetbuddy.common.model.AccountEntry> remoteAccountEntries = accountEntryManager
                .listAccountEntries(activeRemoteAccountGroup, sessionToken);

        // The query covers every local account, not only the active group's. If a global id
        // appears twice, the later row wins in the map below.
        LinkedList<Object> accountsLocalIdGlobalId = dataReader.getFromDB(new AccountItem(),
                "select id,global_id from Accounts;", null);

        HashMap<String, Integer> accountsLocalIdGlobalIdMap = new HashMap<String, Integer>();

        // Remote dates carry a short English day name, day, short month name, year, time and zone
        // offset. Locale.ENGLISH lets the names parse whatever the device's language is.
        String pattern = "EEE, dd MMM yyyy HH:mm:ss Z";
        SimpleDateFormat format = new java.text.SimpleDateFormat(
                pattern, Locale.ENGLISH);

        for (Object acObj : accountsLocalIdGlobalId) {
            if (acObj instanceof AccountItem) {
                AccountItem lac = (AccountItem) acObj;
                accountsLocalIdGlobalIdMap.put(
                        lac.global_id, lac.getId());
            } else {
                LOG.severe("wrong type: " + acObj);
            }
        }

        for (de.lorrazo.budgetbuddy.common.model.AccountEntry accountEntry : remoteAccountEntries) {
            AccountEntry localAccountEntry = accountEntryGlobalIdMap.get(accountEntry.getAccountEntryId());

            if (null == localAccountEntry) {
                localAccountEntry = new AccountEntry();
                localAccountEntry.global_id = accountEntry.getAccountEntryId();
                localAccountEntry.accountGroupId = activeLocalAccountGroup;
                Time nowTime = new Time();
                nowTime.setToNow();
                // A date that does not match the pattern throws a ParseException out of this
                // method and ends the whole load. The caller catches it without marking the
                // transaction successful.
                Date parsedValueDate = format.parse(accountEntry.getValueDate());
                nowTime.set(parsedValueDate.getTime());
                // With true, format3339 writes only the calendar date, so the time of day is
                // dropped. The day is taken in the device's default time zone, which Time uses
                // when set from milliseconds.
                String valueDate = nowTime.format3339(true);
                Date parsedCreationDate = format.parse(accountEntry.getCreationDate());
                nowTime.set(parsedCreationDate.getTime());
                String creationDate = nowTime.format3339(true);
                localAccountEntry.valueDate = valueDate;
                localAccountEntry.title = accountEntry.getName();
                localAccountEntry.creationTime = creationDate;
                try {

                    // An unreadable amount is only logged here, and the entry keeps its default
                    // amount. The movement below parses the same string again without a catch.
                    localAccountEntry.amount = Double.parseDouble(accountEntry.getAmount());
                } catch (Exception e) {
                    LOG.throwing(e);
                }
                AccountEntryController controller = new AccountEntryController();
                controller.logAction = false;
                // The entry is saved before its movement so that localAccountEntry.id can be used
                // as the movement's entry id. The map lets later records with the same entry id
                // reuse it.
                dataReader.save(localAccountEntry, false);
                accountEntryGlobalIdMap.put(
                        accountEntry.getAccountEntryId(), localAccountEntry);

            }

            AccountMovementItem localAccountMovement = new AccountMovementItem();
            localAccountMovement.accountEntryId = localAccountEntry.id;
            Integer localSourceAccountId = accountsLocalIdGlobalIdMap.get(accountEntry.getSourceAccountID());
            // If the source account is not found locally, no movement is stored for this record.
            // The entry saved above stays in place.
            if (null != localSourceAccountId) {
                localAccountMovement.accountId = localSourceAccountId;
            } else {
                LOG.severe(String.format("could not find localId for account %s (%s) ",
                        accountEntry.getSourceAccountID(),
                        accountEntry.getSourceAccountName()));
                continue;
            }
            Integer localDestinationAccountId = accountsLocalIdGlobalIdMap.get(accountEntry.getDestinationAccountID());
            // The same applies to a missing destination account: the record is skipped after its
            // entry was saved.
            if (null != localDestinationAccountId) {
                localAccountMovement.contraAccountId = localDestinationAccountId;
            } else {
                LOG.severe(String.format("could not find localId for account %s (%s) ",
                        accountEntry.getDestinationAccountID(),
                        accountEntry.getDestinationAccountName()));
                continue;
            }

            localAccountMovement.amount = Double.parseDouble(accountEntry.getAmount());
            // The movement reuses the entry's date-only value date. A second record sharing the
            // entry therefore gets the first record's date.
            localAccountMovement.valueDate = localAccountEntry.valueDate;
            dataReader.save(localAccountMovement, false);

        }
        LOG.finest(remoteAccountEntries.toString());
    }

    /**
     * refreshes the local accounts
     * 
     * @param localGroup
     *            the local account group
     * @param localAccount
     *            the appropriate local account item
     * @param remoteAccount
     *            the remote account which should be merged with the local account
     */
    private void refreshAccounts(AccountGroupItem localGroup, AccountItem localAccount,
            Account remoteAccount) {

        // The accounts returned for localAccount are matched against the remote children by global
        // id. Any account without a global id is only logged, so it is never updated or deleted.
        LinkedList<Object> accounts = dataReader.getAccounts(localGroup,
                localAccount);
        HashMap<String, AccountItem> globalIdMap = new HashMap<String, AccountItem>(
                accounts.size());
        for (Object obj : accounts) {
            if (obj instanceof AccountItem) {
                AccountItem localChildAccount = (AccountItem) obj;
                if (null != localChildAccount.global_id) {
                    globalIdMap.put(
                            localChildAccount.global_id, localChildAccount);
                } else {
                    LOG.severe("account has no globalMapping: " + localChildAccount.getId());
                }

            } else {
                LOG.severe("not an account item: " + obj);
            }

        }

        ArrayList<de.lorrazo.budgetbuddy.common.model.Account> childAccounts = remoteAccount.getChildAccounts();
        for (de.lorrazo.budgetbuddy.common.model.Account remoteChildAccount : childAccounts) {
            // Each match is removed from the map, so whatever is left after the loop has no remote
            // counterpart.
            AccountItem localChildAccount = globalIdMap.remove(remoteChildAccount.getId());
            if (null != localChildAccount) {
                boolean updateNecessary = false;

                // Names are compared ignoring case, so a change such as "cash" to "Cash" alone
                // does not trigger an update.
                if (!localChildAccount.name.equalsIgnoreCase(remoteChildAccount.getName())) {
                    updateNecessary = true;
                    LOG.finest(String.format("account renamed remotely from %s to %s", localChildAccount.name,
                            remoteChildAccount.getName()));
                }
                // Balances are compared in whole cents after rounding. For example, 10.004 and
                // 10.0 both give 1000 and count as equal, while 10.01 gives 1001 and triggers an
                // update.
                if (Math.round(localChildAccount.balance * 100) != Math.round(remoteChildAccount.getBalance() * 100)) {
                    updateNecessary = true;
                    LOG.finest(String.format("account balance changed remotely from %f to %f",
                            localChildAccount.getBalance(),
                            remoteChildAccount.getBalance()));
                }

                if (updateNecessary) {
                    // Name and balance are written together, so a case-only rename is stored
                    // whenever the balance also changed.
                    localChildAccount.setBalance(remoteChildAccount.getBalance());
                    localChildAccount.setName(remoteChildAccount.getName());
                    dataReader.save(localChildAccount, false);
                }
                // The recursion repeats the match one level down, pairing this local account with
                // its remote counterpart.
                refreshAccounts(localGroup, localChildAccount, remoteChildAccount);
            } else {
                LOG.finest(String.format("remote account not synced yet %s (%s)", remoteChildAccount.getName(),
                        remoteChildAccount.getId()));
                // created since the last full sync: added here with its children, by type name
                HashMap<String, AccountTypeItem> accountTypeNameMap = new HashMap<String, AccountTypeItem>();
                try {
                    // The name map holds the local account types of all groups. If reading them
                    // fails, the error is logged and the map may be partial, which makes
                    // addRemoteAccounts throw for an unmapped type.
                    for (Object type : dataReader.getFromDB(new AccountTypeItem(), "select * from AccountTypes", null)) {
                        accountTypeNameMap.put(((AccountTypeItem) type).name, (AccountTypeItem) type);
                    }
                } catch (Exception e) {
                    LOG.throwing(e);
                }
                ArrayList<Account> newRemoteAccounts = new ArrayList<Account>();
                newRemoteAccounts.add(remoteChildAccount);
                // The new remote account and its whole subtree are added under localAccount, the
                // local parent matched at this level.
                addRemoteAccounts(new AccountController(), newRemoteAccounts, accountTypeNameMap, localAccount);
            }
        }

        // local accounts left in the map no longer exist remotely
        for (AccountItem deletedLocalChild : globalIdMap.values()) {
            // Only the row with this local id is deleted. Its descendants are not visited, and its
            // movements are left to the caller's later delete.
            LOG.finest(String.format("local account remotely deleted %s (%s)", deletedLocalChild.name,
                    deletedLocalChild.getGlobal_id()));
            String statement = String.format(
                    "delete from Accounts where id=%d",
                    deletedLocalChild.getId());
            dataReader.GetDB().execSQL(statement);
        }

    }

    /**
     * adds remote accounts to the local storage
     * 
     * @param accountController
     *            the controller which is used to store the local accounts
     * @param remoteChildAccounts
     *            the remote accounts which should be added to the local storage
     * @param accountTypeNameMap
     *            a local name to local account type mapping which is used to map the local account type id during the process
     * @param localParent
     *            the local parent account
     */
    private void addRemoteAccounts(AccountController accountController,
            ArrayList<de.lorrazo.budgetbuddy.common.model.Account> remoteChildAccounts,
            HashMap<String, AccountTypeItem> accountTypeNameMap,
            de.lorrazo.budgetbuddy.android.model.AccountItem localParent) {
        // The tree is added depth first. Each child is stored before its own children, so
        // localChild.getId() can serve as their parent id.
        for (de.lorrazo.budgetbuddy.common.model.Account remoteChild : remoteChildAccounts) {
            de.lorrazo.budgetbuddy.android.model.AccountItem localChild = new de.lorrazo.budgetbuddy.android.model.AccountItem();
            localChild.setAccountGroupId(localParent.accountGroupId);
            localChild.setHidden(false);
            localChild.setDisabled(false);
            localChild.setBalance(remoteChild.getBalance());
            // The type is found by the remote type's name. A name with no local type leaves
            // accountType null, and the next line then throws, which ends the whole add.
            AccountTypeItem accountType = accountTypeNameMap.get(remoteChild.getType());
            localChild.setType(accountType.id);
            localChild.setGlobal_id(remoteChild.getId());
            localChild.setParentAccountId(localParent.getId());
            localChild.setName(remoteChild.getName());
            accountController.addAccount(localChild, false);
            addRemoteAccounts(accountController, remoteChild.getChildAccounts(), accountTypeNameMap, localChild);
        }
    }
}
