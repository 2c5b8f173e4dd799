package com.briridor.virtuososdk.utility.serializelegacy;

import com.briridor.virtuososdk.client.IAssetPermission;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Legacy serialized implementation of {@link IAssetPermission} (version 3.13).
 */
public final class AssetPermissions3_13 implements IAssetPermission, Serializable {
	/** Explicitly set the serial version ID
	 * {@hide}
	 */
	public static final long serialVersionUID = 6359586621815453295L;
	/* {@link IAssetPermission#getPermission() Permission code} */
	protected int mPermissionCode = Integer.MIN_VALUE;
	/* {@link IAssetPermission#getTotalDownloadsOnAccount() Total downloads on account} */
	protected int mAccountTotal = Integer.MIN_VALUE;
	/* {@link IAssetPermission#getTotalDownloadsOfAssetAcrossAccount() Total downloads of asset across account} */
	protected int mAssetTotal = Integer.MIN_VALUE;
	/* Flag indicating whether the user can download based on the permission code. */
	protected boolean mCanDownload = false;

	/* {@link IAssetPermission#getResponseCode() Response Code} */
	protected int mResponseCode = Integer.MIN_VALUE;
	/* {@link IAssetPermission#getResponseMaxDownloadsPerAccount() Response Max Downloads Allowed Per Account} */
	protected int mResponseMDA = Integer.MIN_VALUE;
	/* {@link IAssetPermission#getResponseMaxAssetDownloads() Response Max Asset Downloads} */
	protected int mResponseMAD = Integer.MIN_VALUE;
	/* {@link IAssetPermission#friendlyName() Response Friendly Name} */
	protected String mResponseCustomMessage = null;
	/* List of all downloads per device for the account */
	protected final List<IDownloadsPerDevice> mAccountDownloadsPerDevice = new ArrayList<IDownloadsPerDevice>();
	/* List of downloads per device for the given asset */
	protected final List<IAssetDownloadsPerDevice> mAssetDownloadsPerDevice = new ArrayList<IAssetDownloadsPerDevice>();

	/**
	 * Non-static inner class, so each instance holds a reference to its enclosing
	 * AssetPermissions3_13, and serializing one also writes that outer object.
	 */
	public class DownloadsPerDevice implements IDownloadsPerDevice, Serializable {
		/** Explicitly set the serial version ID
		 * {@hide}
		 */		private static final long serialVersionUID = -8769923656940229202L;
		protected String mDeviceId;
		protected int mTotalDownloads;
		/* The device identifier of the given device */
		@Override
		public String getDeviceId() { return mDeviceId; }
		/* The number of downloads for this device or for this device for a given asset */
		@Override
		public int getTotalDeviceDownloads() { return mTotalDownloads; }

		@Override
		public String toString() {
			return "{ \"mDeviceId\":\""+mDeviceId+"\", \"mTotalDownloads\":"+mTotalDownloads+"}";
		}
	}

	/**
	 * Adds the current and pending counts to the device and total fields it inherits. Its toString
	 * repeats the parent's keys so that both print as one flat object.
	 */
	public class AssetDownloadsPerDevice extends DownloadsPerDevice implements IAssetDownloadsPerDevice, Serializable {
		/** Explicitly set the serial version ID
		 * {@hide}
		 */		private static final long serialVersionUID = 3147918266926855465L;
		private int currentDownloads;
		private int pendingDownloads;
		/* The number of current downloads */
		@Override
		public int getCurrentDownloads() { return currentDownloads; }
		/* The number of pending downloads */
		@Override
		public int getPendingDownloads() { return pendingDownloads; }
		/**
		 * Converts the value of this instance to a formatted string.
		 * @return  a string that represents the value of this instance
		 */
		@Override
		public String toString() {
			return "{ \"mDeviceId\":\""+mDeviceId+"\", \"mTotalDownloads\":"+mTotalDownloads+
					", \"mCurrentDownloads\":"+currentDownloads+
					", \"mPendingDownloads\":"+pendingDownloads+"}";
		}
	}

	/**
	 * No-arg and protected, so only this class or its subclasses create instances. The fields keep
	 * their sentinel defaults until they are assigned.
	 */
	protected AssetPermissions3_13() {
	}

	/**
	 * Converts a list to a formatted string.
	 * @return  a string that represents the list
	 */
	protected <T> String deviceListToString(List<T> list) {

		// Joins the elements' toString values with commas and adds no brackets, so callers wrap
		// the result themselves. An empty list gives an empty string.
		StringBuffer sb = new StringBuffer();
		int len = list.size();
		for (int i=0;i<len;++i){
			sb.append(list.get(i));
			if (i<len-1){
				sb.append(",");
			}
		}
		return sb.toString();
	}

	/** {@inheritDoc} */
	@Override
	public String friendlyName() {
		// Any non-null custom message from the response takes precedence over the name derived
		// from the permission code.
		return mResponseCustomMessage !=null ? mResponseCustomMessage : PermissionCode.friendlyName(mPermissionCode);
	}

	/**{@inheritDoc} */
	@Override
	public boolean isPermitted() {
		// Only codes -1 and 0 count as permitted. Every other code is denied, including the
		// Integer.MIN_VALUE default left when no code was set.
		return mPermissionCode == -1 || mPermissionCode == 0;
	}

	@Override
	public boolean isDenied() {
		return !isPermitted();
	}

	/**{@inheritDoc} */
	@Override
	public int getPermission() { return mPermissionCode; }

	@Override
	public int getTotalDownloadsOnAccount() { return mAccountTotal; }

	@Override
	public int getTotalDownloadsOfAssetAcrossAccount() { return mAssetTotal; }

	@Override
	public List<IDownloadsPerDevice> getAccountDownloadsPerDevice() {
		// Returns the live list, not a copy, so callers that change it change this object's state.
		return mAccountDownloadsPerDevice;
	}

	@Override
	public List<IAssetDownloadsPerDevice> getAssetDownloadsPerDevice() {
		// Returns the live list, so changes made by the caller stay on this object.
		return mAssetDownloadsPerDevice;
	}

	/**{@inheritDoc} */
	@Override
	public int getResponseCode() { return mResponseCode; }

	/**{@inheritDoc} */
	@Override
	public int getResponseMaxDownloadsPerAccount() { return mResponseMDA; }

	/**{@inheritDoc} */
	@Override
	public int getResponseMaxAssetDownloads() { return mResponseMAD; }

	/**{@inheritDoc} */
	@Override
	public int getResponseMaxAssetCopies() { // does not exist in the legacy serialization
		return -1;
	}

	/**{@inheritDoc} */
	@Override
	public int getAssetStatus() {
		// maps the response code to an asset status
		if (mResponseCode == 0) {
			return 1;
		} else if (mResponseCode == -64) {
			return 17;
		} else if (mResponseCode == -62) {
			return 14;
		} else if (mResponseCode == -61) {
			return 13;
		} else if (mResponseCode != -63 &&
				mResponseCode > 0) {
			return 16;
		} else {
			return 15;
		}
	}
	/**
	 * {@inheritDoc}
 	 */
	@Override
	public String toString() {
		return "{AssetPermission:{\"mAccountDownloadsPerDevice\":["+deviceListToString(mAccountDownloadsPerDevice)
				+ "],\" mAssetDownloadsPerDevice\":["+deviceListToString(mAssetDownloadsPerDevice)
				+ "],\" mPermissionCode\":"+mPermissionCode
				+ ",\" mAccountTotal\":"+mAccountTotal
				+ ",\" mAssetTotal\":"+mAssetTotal +
				"}";
	}

}
