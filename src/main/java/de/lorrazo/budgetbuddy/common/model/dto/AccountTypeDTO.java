/*
 * Account type transfer object with a preset ID string, while Name and ParentType start null.
 */
package de.lorrazo.budgetbuddy.common.model.dto;

public class AccountTypeDTO {
    public String ID = "0_t0";
    public String Name;
    public String ParentType;
}
