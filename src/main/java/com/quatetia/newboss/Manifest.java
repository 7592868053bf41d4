/*
 * Declares the custom C2D_MESSAGE permission name as a constant string.
 */
package com.quatetia.newboss;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.quatetia.newboss.permission.C2D_MESSAGE";
    }
}
