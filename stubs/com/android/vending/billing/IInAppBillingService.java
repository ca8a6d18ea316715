// Stand-in for the Play Store's in-app billing service interface (API version 3), with the calls
// that IabHelper makes. Stub is a Binder whose asInterface hands back the in-process object.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface	IInAppBillingService
	{
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	abstract class	Stub	extends	Binder	implements	IInAppBillingService
		{
		public static IInAppBillingService asInterface(IBinder binder)
			{
			return (IInAppBillingService) binder;
			}
		}
	}
