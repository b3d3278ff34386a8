/*
 * Name/data string pair, used as an entry of AccountEntryDTO.Properties.
 */
package de.lorrazo.budgetbuddy.common.model.dto;

public class PropertyDTO {
	 public String Name;
	 public String Data;
}
