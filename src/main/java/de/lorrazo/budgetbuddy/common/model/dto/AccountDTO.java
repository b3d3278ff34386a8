/*
 * Account transfer object whose string fields start empty rather than null, while Balance, Hidden
 * and Disabled start at zero and false.
 */
package de.lorrazo.budgetbuddy.common.model.dto;

public class AccountDTO {
    public String ID = "";
    public String Type = "";
    public String Name = "";
    public String ParentAccount = "";
    public double Balance;
    public boolean Hidden;
    public boolean Disabled;

}
