/*
 * Holds one contact made by one of three constructors: from a name and Facebook id, from an id,
 * name and list position, or from a name and a list of emails. Contacts sort by display name.
 */
package com.renrora.android.engine;

import java.util.ArrayList;

/**
 * Classe pour gerer les contact users
 *
 *
 */
class ContactUser implements Comparable<ContactUser> {
    public String displayName;
    public String id;
    public int position = 0;
    public String renroraLogin;
    public String renroraEmail;
    public String facebookId;
    public boolean toInvite = false;
    public boolean toFollow = false;
    public ArrayList<String> emails = new ArrayList<String>();
    
    public ContactUser(String dispName, String _id) {
    	displayName = dispName;
    	facebookId = _id;
    }
    public ContactUser(String _id, String dispName, int _position) {
        id = _id;
        displayName = dispName;
        position = _position;
    }

    public ContactUser(String dispName, ArrayList<String> contactEmails) {
    	displayName = dispName;
    	emails = contactEmails;
    }
    
    /**
     * Both contacts need a non-null displayName, or this throws NullPointerException.
     */
    public int compareTo(ContactUser cu) {
    	return this.displayName.compareTo(cu.displayName);
    }

    /**
     * Joins the emails, each followed by a comma, skipping nulls and repeats of earlier entries:
     * [a, b, a, null] gives "a,b,".
     */
    public String getEmailsString() {
    	String _emails = "";
    	if (emails!=null) {
    		for (int i=0; i<emails.size(); i++) {
    			String e = emails.get(i);
    			if (e!=null && !emails.subList(0, i).contains(e))
        			_emails += e+",";
    		}
    	}
    	return _emails;
    }
    
    
    /**
     * Unlike getEmailsString, this keeps duplicates and prints nulls, e.g. "Ann - a,a,null,".
     */
    @Override
    public String toString() {
    	String _emails = "";
    	if (emails!=null) {
    		for (int i=0; i<emails.size(); i++) {
    			_emails += emails.get(i)+",";
    		}
    	}
        return displayName+ " - " +_emails;
    }
}
