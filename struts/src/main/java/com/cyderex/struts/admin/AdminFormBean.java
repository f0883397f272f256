package com.cyderex.struts.admin;

import org.apache.struts.action.ActionForm;

/**
 * The form of the administration console: the login credentials, and the protected modules to add
 * ("id|name|domain") or to delete ("id|...") in the database.
 */
public class AdminFormBean extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String userName;
	private String password;
	private String[] addedModules;
	private String[] deletedModules;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String[] getAddedModules() {
		return addedModules;
	}

	public void setAddedModules(String[] addedModules) {
		this.addedModules = addedModules;
	}

	public String[] getDeletedModules() {
		return deletedModules;
	}

	public void setDeletedModules(String[] deletedModules) {
		this.deletedModules = deletedModules;
	}
}
