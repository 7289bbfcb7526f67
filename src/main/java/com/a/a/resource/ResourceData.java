package com.a.a.resource;

import android.content.Context;

import com.belmetix.sdk.SecureStorage;

/**
 * Secure storage for resource data.
 */

public final class ResourceData extends SecureStorage {

	/**
	 * Build a resource data object using the default storage name
	 * @param context Context used to open the storage
	 */
	public ResourceData(Context context) {
		super(context, "PflxResourceData");
	}

	/**
	 * Opens the same kind of storage as the default constructor, but under the caller's file name.
	 */
	public ResourceData(Context context, String fileName) {
		super(context, fileName);
	}
}
