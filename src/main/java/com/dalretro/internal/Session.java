package com.dalretro.internal;

/**
 * Manages the session of a user
 *
 */
public final class Session {

	/**
	 * The auth provider of the user
	 */
    private String provider;
    
    /**
     * The auth provider's user token of the user
     */
    private String providerToken;
    
    /**
     * The expiration time of the token
     */
    private long tokenExpiry;
    
    /**
     * The device's operating system
     */
    private String os;
    
    /**
     * The operating system's version
     */
    private String osVersion;
    
    /**
     * The user information
     */
    private UserInfo userInfo = new UserInfo();
    
    /**
     * The country of the device's locale
     */
    private String country;
    
    /**
     * The library's version
     */
    private String sdkVersion;
    
    /**
     * The device model
     */
    private String device;
    
    /**
     * The session id used to store the session
     */
    private String sessionId;
	
    /**
     * The session token
     */
    private String sessionToken;
    
	/**
	 * The application's package name
	 */
	private String packageName;

	/**
	 * The application's version name
	 */
	private String appVersion;
	
	public final void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}
	
	public final String getSessionToken() {
		return sessionToken;
	}
    
    public final void setOs(String os) {
    	this.os = os;
    }
    
    public final String getOs() {
    	return os;
    }

    public final void setOsVersion(String osVersion) {
    	this.osVersion = osVersion;
    }
    
    public final String getOsVersion() {
    	return osVersion;
    }
    
    public final void setProvider(String provider) {
    	this.provider = provider;
    }
    
    public final String getProvider() {
    	return provider;
    }
    
    public final void setProviderToken(String providerToken) {
    	this.providerToken = providerToken;
    }
    
    public final String getProviderToken() {
    	return providerToken;
    }
    
    /**
     * Gets the session id used to store the session on the device
     */
    public final String getSessionId() {
    	return this.sessionId;
    }
    /**
     * Sets the session id used to store the session on the device
     */
    public final void setSessionId(String sessionId) {
    	this.sessionId = sessionId;
    }
    
    public final boolean isSessionValid() {
    	boolean isValid = false;
    	if (this.providerToken != null) {
    		
    		// A token without an expiry never expires
	    	if (tokenExpiry == 0 || System.currentTimeMillis() < tokenExpiry) {
	    		isValid = true;
	    	}
    	}
    	return isValid;
    }
    
    public final void setTokenExpiry(long tokenExpiry) {
    	this.tokenExpiry = tokenExpiry;
    }
    
    public final long getTokenExpiry() {
    	return this.tokenExpiry;
    }
    
    public final void setCountry(String country) {
    	this.country = country;
    }
    
    public final String getCountry() {
    	return this.country;
    }
    
    public final void setSdkVersion(String sdkVersion) {
    	this.sdkVersion = sdkVersion;
    }
    
    public final String getSdkVersion() {
    	return this.sdkVersion;
    }
    
    public final void setDevice(String device) {
    	this.device = device;
    }
    
    public final String getDevice() {
    	return this.device;
    }
    
    public final void setUserInfo(UserInfo userInfo) {
    	this.userInfo = userInfo;
    }
    
    public final UserInfo getUserInfo() {
    	return userInfo;
    }

    /**
     * Sets the application's package name
     */
	public final void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	
	/**
	 * Gets the application's package name
	 */
	public final String getPackageName() {
		return this.packageName;
	}

	public final void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
	
	public final String getAppVersion() {
		return this.appVersion;
	}
}
