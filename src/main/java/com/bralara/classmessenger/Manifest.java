/*
 * Holds the C2D_MESSAGE permission name as a constant, nested like Android's Manifest.permission.
 */
package com.bralara.classmessenger;

/** Aggregates all declared permissions. */

public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE="com.bralara.classmessenger.permission.C2D_MESSAGE";

	}

}
