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
     * The session key after authenticating
     */
    private String sessionKey;
    
    /**
     * The secret key after authenticating
     */
    private String secretKey;
    
    /**
     * The user information
     */
    private UserInfo userInfo = new UserInfo();
    
    /**
     * The refresh token
     */
    private String refreshToken;
    
    /**
     * The platform id
     */
    private String platform;
    
    /**
     * The device id
     */
    private String deviceId;
    
    /**
     * The session id used to store the session
     */
    private String sessionId;
	
    /**
     * The session token
     */
    private String sessionToken;
    
	/**
	 * The API token for managing the session
	 */
	private String apiToken;

	/**
	 * The promo url entry point
	 */
	private String promoUrl;
	
	public final void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}
	
	public final String getSessionToken() {
		return sessionToken;
	}
    
    public final void setSessionKey(String sessionKey) {
    	this.sessionKey = sessionKey;
    }
    
    public final String getSessionKey() {
    	return sessionKey;
    }

    public final void setSecretKey(String secretKey) {
    	this.secretKey = secretKey;
    }
    
    public final String getSecretKey() {
    	return secretKey;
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
    
    public final void setRefreshToken(String refreshToken) {
    	this.refreshToken = refreshToken;
    }
    
    public final String getRefreshToken() {
    	return this.refreshToken;
    }
    
    public final void setPlatform(String platform) {
    	this.platform = platform;
    }
    
    public final String getPlatform() {
    	return this.platform;
    }
    
    public final void setDeviceId(String deviceId) {
    	this.deviceId = deviceId;
    }
    
    public final String getDeviceId() {
    	return this.deviceId;
    }
    
    public final void setUserInfo(UserInfo userInfo) {
    	this.userInfo = userInfo;
    }
    
    public final UserInfo getUserInfo() {
    	return userInfo;
    }

    /**
     * Sets the api token
     */
	public final void setApiToken(String apiToken) {
		this.apiToken = apiToken;
	}
	
	/**
	 * Gets the api token
	 */
	public final String getApiToken() {
		return this.apiToken;
	}

	public final void setPromoUrl(String promoUrl) {
		this.promoUrl = promoUrl;
	}
	
	public final String getPromoUrl() {
		return this.promoUrl;
	}
}
