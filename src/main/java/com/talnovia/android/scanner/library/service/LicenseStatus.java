/*
 * Outcomes of a licence check: accepted, refused, or not decided.
 */
package com.talnovia.android.scanner.library.service;

public enum LicenseStatus {
    Valid,
    Invalid,
    Unknown
}
