package com.dalretro.internal;

/**
 * Manages the user information associated with the session
 *
 */
public final class UserInfo {
	
	/**
	 * The unique key generated for the user 
	 */
	private String userId;
	/**
	 * The display name of the user
	 */
	private String displayName;
	/**
	 * The email of the user
	 */
	private String email;
	
	public UserInfo() {
		
	}
	
	public UserInfo(String email) {
		this.email = email;
	}

	public final String getUserId() {
		return userId;
	}

	public final void setUserId(String userId) {
		this.userId = userId;
	}

	public final String getEmail() {
		return email;
	}

	public final void setEmail(String email) {
		this.email = email;
	}


	public final String getDisplayName() {
		return displayName;
	}
}
