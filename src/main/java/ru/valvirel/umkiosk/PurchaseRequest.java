/*
 * Carries the bound billing service and, for price jobs, the queries to run one by one.
 */
package ru.valvirel.umkiosk;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

/**
 * A billing job handed to UMApplication.billingHandler.
 */
public class PurchaseRequest {
    public IInAppBillingService service;
    public Bundle[] queries;
}
