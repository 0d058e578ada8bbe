/* Part of the billing stand-in (see BillingClient). */
package com.android.billingclient.api;

public class Purchase {
}
