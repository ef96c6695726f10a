/*
 * Holds permission name strings as constants: two are scoped to this app's package, and FLASHLIGHT
 * is the platform's own permission name.
 */
package com.obrodor.lifelineEDU;

public final class Manifest {
	public static final class permission {
		/**
		 * Permission required to receive Google Cloud Messaging
		 * 
		 */
		public static final String C2D_MESSAGE="com.obrodor.lifelineEDU.permission.C2D_MESSAGE";
		
		public static final String FLASHLIGHT="android.permission.FLASHLIGHT";
		
		public static final String MAPS_RECEIVE = "com.obrodor.lifelineEDU.permission.MAPS_RECEIVE";
	}
}
