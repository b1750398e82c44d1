/*
 * Keeps the short-term ICE passwords used to check STUN messages in one shared, synchronized map
 * keyed by user name. Entries are stored either under the local name alone or under
 * "local:remote". Lookups fall back from the combined form to the local part. Long-term
 * credentials are not supported, and every request for one returns null.
 */
package com.ibm.ice.impl;

import com.ibm.stun.utils.PasswordsManager;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ICEPasswordsManager implements PasswordsManager 
{
	private static Logger fLogger = Logger.getLogger(ICEPasswordsManager.class.getName());
	private static ICEPasswordsManager c_passwordManager = new ICEPasswordsManager();
	private HashMap<String, String> _passwords = new HashMap<String, String>();
	
	public final static ICEPasswordsManager getInstance()
	{
		return c_passwordManager;
	}
	
	private ICEPasswordsManager() {}
	
	@Override
	public synchronized String getShortTermPassword(String userName) 
	{
		String password = _passwords.get(userName);
		
		if ( password == null )
		{
			// Example: for "abc:xyz" with only "abc" stored, the text before the first colon is
			// looked up. A name with no colon and no exact entry yields null.
			int i = userName.indexOf(":");
			if ( i > -1 )
			{
				String localName = userName.substring(0, i);
				password = _passwords.get(localName);
			}
		}
		
		if (fLogger.isLoggable(Level.FINE))
			fLogger.fine("Return Password for UserName = "+ userName);
			
		return password;
	}
	
	public synchronized void set(String localUser,String remoteUser, String password)
	{
		if ( remoteUser != null)
		{
			StringBuffer buff = new StringBuffer();
			buff.append(localUser);
			buff.append(":");
			buff.append(remoteUser);
			_passwords.put(buff.toString(),password);
			if (fLogger.isLoggable(Level.FINE))
				fLogger.fine("Set Password for UserName = "+ buff.toString());
			
		}
		else
		{
			_passwords.put(localUser,password);
			if (fLogger.isLoggable(Level.FINE))
				fLogger.fine("Set Password for UserName = "+ localUser);
		}
	}
	
	@Override
	public synchronized String getLongTermPassword(String userName) 
	{
		if (fLogger.isLoggable(Level.SEVERE))
			fLogger.severe("We are in ICEPasswrodManager - only ShortTerm auth is supported");
		
		return null;
	}
	
	public synchronized void removeIceSession(String userName, String fullAuthenticationInfo) 
	{
		if (fLogger.isLoggable(Level.FINE))
			fLogger.fine("removeIceSession. userName = "+userName + " fullAuthenticationInfo = "+ fullAuthenticationInfo);
		// Both the plain key and the combined key are removed, since set may have stored the
		// password under either form.
		_passwords.remove(userName);
		_passwords.remove(fullAuthenticationInfo);
	}
}
