/*
 * Stand-in for Google's licensing library (com.google.android.vending.licensing), which no
 * package registry serves. Only the members that com.zenrolia.util.Register uses are here. As a
 * licence server stand-in it never grants a licence: LicenseChecker.checkAccess always answers
 * dontAllow(Policy.NOT_LICENSED).
 */
package com.google.android.vending.licensing;

import android.content.Context;

/** The policy that the licence server would manage; with the stand-in server nothing is ever licensed. */
public class ServerManagedPolicy implements Policy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
