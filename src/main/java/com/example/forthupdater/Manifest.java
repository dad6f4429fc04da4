/*
 * Holds the two permission name strings as constants in a nested permission class.
 */
package com.example.forthupdater;

public final class Manifest {
	public static final class permission {
		public static final String MOUNT_UNMOUNT_FILESYSTEMS = "android.permission.MOUNT_UNMOUNT_FILESYSTEMS";
		public static final String REQUEST_INSTALL_PACKAGES = "android.permission.REQUEST_INSTALL_PACKAGES";
	}
}
