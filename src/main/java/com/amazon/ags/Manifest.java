/*
 * Exposes one permission name as a nested string constant.
 */
package com.amazon.ags;

public final class Manifest
{
	public static final class permission
	{
		/**
		 * Compile-time constant, so callers inline its value when compiled.
		 */
		public static final java.lang.String C2D_MESSAGE = "com.orbital.brainiton.permission.C2D_MESSAGE";
	}
}
