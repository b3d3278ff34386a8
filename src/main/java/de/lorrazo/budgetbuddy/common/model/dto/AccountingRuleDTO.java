/*
 * Rule pairing a source and a destination account type, each with a flag for whether that side
 * increments.
 */
package de.lorrazo.budgetbuddy.common.model.dto;

public class AccountingRuleDTO {
    public String ID = "0_r0";
    public String SourceAccountType;
    public String DestinationAccountType;
    public boolean SourceAccountIncrement;
    public boolean DestinationAccountIncrement;
}
