// Stand-in for the check helpers of Google's analytics library, under the scrambled names l1 uses
// (the real ones cannot be had): n_2.k is a null check.
package com.google.android.gms.internal.measurement;

public final class D0 {

    public static final class n_2 {
        /** Returns reference, or throws NullPointerException when it is null. */
        public static <T> T k(T reference) {
            if (reference == null) {
                throw new NullPointerException();
            }
            return reference;
        }
    }
}
