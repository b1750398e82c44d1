package com.ibm.collaboration.realtime;

/**
 * Equality and hashing use the id and community name only. The external-user flag never affects
 * either.
 */
public class PresentityKey {

	private String _id;
	private boolean _isExternalUser = false;
	/**
	 * Defaults to empty rather than null so equals can compare community names. The three-argument
	 * constructor stores whatever it is given.
	 */
	private String _communityName = "";

	/**
	 * Create a new PresentityKey.
	 * 
	 * @param id
	 *            the id of the presentity
	 */
	public PresentityKey(String id) {
		_id = id;
	}

	/**
	 * Create a new PresentityKey.
	 * 
	 * @param id
	 *            the id of the presentity
	 * @param isExternalUser
	 *            whether the presentity is an external user
	 */
	public PresentityKey(String id, boolean isExternalUser) {
		this(id);
		_isExternalUser = isExternalUser;
	}
	
	/**
	 * Create a new PresentityKey.
	 * 
	 * @param id
	 *            the id of the presentity
	 * @param communityName
	 *            the name of the community
	 * @param isExternalUser
	 *            whether the presentity is an external user
	 */
	public PresentityKey(String id, String communityName, boolean isExternalUser) {
		this(id);
		_isExternalUser = isExternalUser;
		_communityName = communityName;
	}

	/**
	 * Returns true if this key is for an external user.
	 */
	public boolean isExternalUser() {
		return _isExternalUser;
	}

	/**
	 * Returns the associated community name.
	 */
	public String getCommunityName() {
		return _communityName;
	}
		
	/**
	 * Returns the id.
	 *
	 * @return the id of the presentity
	 */
	public String getId() {
		return _id;
	}

	/**
	 * Returns true if the keys are equal.
	 * 
	 * @param object
	 *            an object to compare
	 * @return true if the keys are equal
	 */
	public boolean equals(Object object) {
		boolean equal = false;
		if (object instanceof PresentityKey) {
			PresentityKey key = (PresentityKey) object;
			// Calls equals on the other key's id, so that id must be non-null.
			equal = key.getId().equals(_id);
			equal = equal && java.util.Objects.equals(key.getCommunityName(), _communityName);
		}
		return equal;
	}

	/**
	 * Generates a hash code.
	 * 
	 * @return the hashcode for this PresentityKey
	 */
	public int hashCode() {
		// Combines id, then community name, with multipliers 17 and 37. For example, id hash 5 and
		// community hash 2 give (17*37 + 5)*37 + 2 = 23460.
		int hash = 17;
		hash = hash * 37 + _id.hashCode();
		if(_communityName != null)
		{
			hash = hash * 37 + _communityName.hashCode();
		}
		return hash;
	}

	/**
	 * Returns an output string for debugging purposes. The form of the string
	 * is "<id>".
	 * 
	 * @return an output string for debugging
	 */
	public String toString() {
		return _id;
	}
}
