package com.privotec.happybath;

public final class Manifest {
	public static final class permission {
		/**
		 * Permission name is built from the package name, so it must change with the package.
		 */
		public static final String C2D_MESSAGE = "com.privotec.happybath.permission.C2D_MESSAGE";
	}
}
