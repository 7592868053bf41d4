/*
 * Gives the SDK package its own copy of the C2D_MESSAGE permission constant.
 */
package com.quatetia.sdk;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.quatetia.newboss.permission.C2D_MESSAGE";
    }
}
