package com.dalretro.internal;

/**
 * The purpose of this class is to provide the Facebook permissions
 */
public final class FacebookPermissions {
	public static final String []  permissions = {"publish_stream","offline_access","email"};
}
