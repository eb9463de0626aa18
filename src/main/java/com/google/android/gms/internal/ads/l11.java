/*
 * Declares one shared instance in a static field, and the private constructor blocks any other.
 */
package com.google.android.gms.internal.ads;

public final class l11 implements ek4 {

    public static final l11 a = new l11();

    private l11() {}
}
