/*
 * Stand-in for Google's licensing library (com.google.android.vending.licensing), which no
 * package registry serves. Only the members that com.zenrolia.util.Register uses are here. As a
 * licence server stand-in it never grants a licence: LicenseChecker.checkAccess always answers
 * dontAllow(Policy.NOT_LICENSED).
 */
package com.google.android.vending.licensing;

import android.content.Context;

/** Asks the licence server; this stand-in refuses every request. */
public class LicenseChecker {
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(Policy.NOT_LICENSED);
    }
}
