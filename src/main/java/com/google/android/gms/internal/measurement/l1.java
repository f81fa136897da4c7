/*
 * Holds a callback and its owner; a() hands the callback to an event-id request on the object from
 * T0_2.d, and fails fast if that object is null.
 */
package com.google.android.gms.internal.measurement;

import android.os.RemoteException;

import com.google.android.gms.common.internal.Preconditions;

final class l1 extends T0_2.a_2 {
    private final F0_2 callback;
    private final T0_2 owner;

    /**
     * a() passes the callback to generateEventId; b() calls j(null) on it.
     */
    l1(T0_2 owner, F0_2 callback) {
        // Qualified super call, needed because the superclass is an inner class of T0_2 and needs
        // the enclosing instance.
        owner.super();

        this.callback = callback;
        this.owner = owner;
    }

    @Override
    final void a() throws RemoteException {
        Preconditions.checkNotNull(T0_2.d(this.owner)).generateEventId(this.callback);
    }

    @Override
    protected final void b() {
        this.callback.j(null);
    }
}
