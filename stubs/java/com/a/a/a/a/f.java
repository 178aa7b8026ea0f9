/*
 * Stand-in for the licence-check library's callback: a() when the licence is allowed, a(reason)
 * when it is not, b(errorCode) when the check could not be made.
 */
package com.a.a.a.a;

public interface f {
    void a();

    void a(int reason);

    void b(int errorCode);
}
