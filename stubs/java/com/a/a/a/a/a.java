/*
 * Stand-in for the licence-check library's obfuscator, which the game hands to its licence policy.
 * The library is outside code that is not here; this keeps what the caller passes and no more.
 */
package com.a.a.a.a;

public class a {
    final byte[] salt;
    final String packageName;
    final String deviceId;

    public a(byte[] salt, String packageName, String deviceId) {
        this.salt = salt;
        this.packageName = packageName;
        this.deviceId = deviceId;
    }
}
