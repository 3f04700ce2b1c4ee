/*
 * Stand-in for Google's licensing library (com.google.android.vending.licensing), which no
 * package registry serves. Only the members that com.zenrolia.util.Register uses are here. As a
 * licence server stand-in it never grants a licence: LicenseChecker.checkAccess always answers
 * dontAllow(Policy.NOT_LICENSED).
 */
package com.google.android.vending.licensing;

/** The licence policy; its constants are the reasons handed to the callback. */
public interface Policy {
    int NOT_LICENSED = 2;
}
