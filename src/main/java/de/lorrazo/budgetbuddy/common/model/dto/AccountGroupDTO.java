/*
 * Account group transfer object where ID starts null but RootAccount starts as an empty
 * AccountDTO, and the three counters start at zero.
 */
package de.lorrazo.budgetbuddy.common.model.dto;

public class AccountGroupDTO 
{
	public String ID = null;
	public String AccountGroupName;
	public AccountDTO RootAccount = new AccountDTO();
        public int NextFreeAccountEntryID;
        public int NextFreeAccountID;
        public int NextFreeAccountTypeId;
}
