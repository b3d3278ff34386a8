/*
 * Lazily created singleton that turns model objects and action names into localized strings from
 * the app's Android string resources. The public GetString builds a resource key from the object
 * and looks it up through the private key lookup. When no resource matches, it falls back to the
 * raw name.
 */
package de.lorrazo.budgetbuddy.android.model;

import android.content.res.Resources;

import de.lorrazo.budgetbuddy.android.BudgetBuddy;
import de.lorrazo.budgetbuddy.android.helpers.Config;

public class BBResourceManager {

    private Resources resources = null;
    private static BBResourceManager instance;
    private BBResourceManager(){
    	resources = BudgetBuddy.getInstance().getResources();
    }
	/**
	 * Synchronized so that concurrent first calls build only one instance; the constructor needs
	 * BudgetBuddy.getInstance() to be available.
	 */
	public synchronized static BBResourceManager getInstance(){
		if(instance == null)
			instance = new BBResourceManager();
		return instance;
	}
   
   
   
    public String GetString(Object object,String type)
    {
    	String res = "";
    	StringBuilder sb = new StringBuilder();
    	// Action names map to keys such as "Add Entry" becoming "action_addentry"; every other
    	// object gets a "res_" prefix.
    	if(type != null && type.equals("action")){
    			
    			res = (String)object;
					sb.append("action_");
					sb.append(res.toLowerCase().replaceAll(" ", ""));
					String action = GetString(sb.toString());
					if(action != null)
						res = action;
    	}
    	else{
    	
	    	sb.append("res_");
	    	// Strings are looked up by their own text, without the prefix; an object that matches
	    	// no branch yields the empty string.
	    	if(object instanceof String){
	        	String localName = GetString(object.toString());
	        	if(localName != null)
	        		res = localName;
	        	else
	        		res = object.toString();
	        }
			if(object instanceof AccountItem){
				res = ((AccountItem)object).name;
				sb.append("acc_");
				sb.append("name_");
				sb.append(res.toLowerCase().replace(" ", ""));
				String accountName = GetString(sb.toString());
				if(accountName != null)
					res = accountName;
			}
			else if(object instanceof AccountTypeItem){
				res = ((AccountTypeItem)object).name;
				// For example, an account type named "Current Assets" becomes the key
				// "res_acct_name_currentassets".
				sb.append("acct_");
				sb.append("name_");
				sb.append(res.toLowerCase().replace(" ", ""));
				String accountTypeName = GetString(sb.toString());
				if(accountTypeName != null)
					res = accountTypeName;
			}
    	}
       	
        return res;
    }
    public String GetString(Object object){
    	return GetString(object,null);
    }
    
    private String GetString(String key) 
    {
        String string = null;
        try {
        	int id = 0;
        	// getIdentifier returns 0 for an unknown key, which makes getString throw; the catch
        	// turns any failure into null.
        	if(Config.getInstance().isSingleEntryMode())
        		id = resources.getIdentifier(key, "string", "de.lorrazo.budgetbuddy.android.personal");
        	else
        		id = resources.getIdentifier(key, "string", "de.lorrazo.budgetbuddy.android");
        	
        	string = resources.getString(id);
        } catch (Exception e) 
        {
            // ignore
        }
        return string;
    }
}
