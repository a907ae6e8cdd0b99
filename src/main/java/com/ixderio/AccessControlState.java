/*
 * Keeps a user credential, name, group and role for each thread in a Data record that data()
 * creates on first use. Impersonation is built on four parallel stacks: startImpersonate pushes
 * the four current values and installs new ones, and endImpersonate pops them back. Calls must
 * therefore be paired, with each end undoing the latest start. A null name or role reads as
 * superuser in getUserInfoString.
 */
package com.ixderio;

import java.util.Stack;

/**
*	Per-thread user credential, name, group and role.  Info is always relative
*	to current thread realm.  
*/
public class AccessControlState {
	
	/**
	 * When a credential is set, only the credential's user decides the result; otherwise a
	 * non-null userName does.
	 */
	public static boolean defined() {
		Data d = data();
		if (d.userCred == null)
			return d.userName != null;
		else
			return d.userCred.getUser() != null;
	}
	
	/**
	 * For example, name "bob", group "ops" and a null role give "bob (ops)/Superuser"; when every
	 * field is null the result is "Superuser/Superuser".
	 */
	public static String getUserInfoString() {
		Data d = data();
		StringBuilder sbuf = new StringBuilder();
		if (d.userName == null)
			sbuf.append("Superuser");
		else
			sbuf.append(d.userName);
		if (d.userGroup != null)
			sbuf.append(" (").append(d.userGroup).append(')');
		sbuf.append('/');
		if (d.userRoleName != null)
			sbuf.append(d.userRoleName);
		else 
			sbuf.append("Superuser");
		return sbuf.toString();
	}
	
	public static void setUserName(String userName) {
		Data d = data();
		d.userName = userName;
	}
	
	public static String getUserName() {
		return data().userName;
	}
	
	/**
	*	Ignores user's role; falls back to the credential's user and caches it as the user name.  
	*/
	public static String _getUserName() {
		Data d = data();
		if (d.userName != null)
			return d.userName;
		APICredential cred = d.userCred;
		if (cred == null)
			return null;
		// Caching the credential's user means later calls keep returning this name even after
		// setUserCred installs a different credential, until userName is reset.
		d.userName = cred.getUser();
		return d.userName;
	}
		
	public static void setUserGroup(String groupName) {
		Data d = data();
		d.userGroup = groupName;
	}
	
	public static String getUserGroup() {
		return data().userGroup;
	}
	
	public static void setUserRoleName(String roleName) {
		Data d = data();
		d.userRoleName = roleName;
	}
	
	public static String getUserRoleName() {
		return data().userRoleName;
	}
	
	public static void setUserCred(APICredential cred) {
		Data d = data();
		d.userCred = cred;
	}
	
	public static APICredential getUserCred() {
		return data().userCred;
	}
	
	/**
	*	Saves the current user info and clears it, so that the state reads as superuser 
	*	until endImpersonate() restores it.   
	*/
	public static void startImpersonateSuperuser() {
		startImpersonate(null, null, null);
	}
	
	/**
	 * Each of the four stacks gets exactly one push, so they stay the same depth. The credential
	 * is always cleared, so defined() then depends on userName alone.
	 */
	public static void startImpersonate(String userName, String role, String group) {
		Data d = data();
		d.savedUserCred.push(d.userCred);
		d.userCred = null;
		d.savedUserName.push(d.userName);
		d.userName = userName;
		d.savedUserGroup.push(d.userGroup);
		d.userGroup = group;
		d.savedUserRoleName.push(d.userRoleName);
		d.userRoleName = role;
	}
	
	/**
	 * Calling this without a matching start pops an empty java.util.Stack, which throws
	 * EmptyStackException.
	 */
	public static void endImpersonate() {
		Data d = data();
		d.userCred = d.savedUserCred.pop();
		d.userName = d.savedUserName.pop();
		d.userGroup = d.savedUserGroup.pop();
		d.userRoleName = d.savedUserRoleName.pop();
	}
	
	public static void clear() {
		// Resets both the current fields and the saved stacks, so any pending endImpersonate has
		// nothing left to pop.
		data().clear();
	}
	
	private static Data data() {
		Data d = itsData.get();
		if (d == null) {
			d = new Data();
			itsData.set(d);
		}
		return d;
	}
	
	private static final class LocalTLObject extends TLObject<Data> {
		/**
		 * The child gets a new Data holding the parent's four current values, sharing the same
		 * credential reference, but with empty saved stacks. An impersonation the parent started
		 * therefore cannot be ended in the child.
		 */
		protected Data childValue(Data parent) {
			return new Data(parent);
		}
	}		
	
	private static final class Data {
		private Data(){
		}
		private Data(Data parent) {
			this();
			if (parent == null)
				return;
			userCred = parent.userCred;
			userRoleName = parent.userRoleName;
			userName = parent.userName;
			userGroup = parent.userGroup;	
		}
		public void clear() {
			userCred = null;
			userRoleName = null;
			userName = null;
			userGroup = null;
			savedUserCred.clear();
			savedUserName.clear();
			savedUserGroup.clear();
			savedUserRoleName.clear();
		}
		public APICredential userCred;
		public String userRoleName;
		public String userName;
		public String userGroup;
		public Stack<APICredential> savedUserCred = new Stack<APICredential>();
		public Stack<String> savedUserName = new Stack<String>();
		public Stack<String> savedUserGroup = new Stack<String>();
		public Stack<String> savedUserRoleName = new Stack<String>();
	}
	
	private static final LocalTLObject itsData = new LocalTLObject();
}
