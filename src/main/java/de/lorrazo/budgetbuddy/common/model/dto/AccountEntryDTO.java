/*
 * Transfer form of an account entry with a numeric Amount, string dates and a collection of
 * PropertyDTO name/data pairs.
 */
package de.lorrazo.budgetbuddy.common.model.dto;

import java.util.Collection;

public class AccountEntryDTO {
    
    public String ID;
    public String SourceAccountID;
    public String DestinationAccountID;
    public String CreationDate;
    public String ValueDate;     
    public double Amount;
    public String Name;
    public String Notes;
    public Collection<PropertyDTO> Properties;  
}
