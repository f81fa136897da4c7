package com.google.android.gms.internal.measurement;

import android.os.RemoteException;

final class l1 extends T0_2.a_2 {
    private final F0_2 E;
    private final T0_2 F;

    /**
     * a() passes callback E to generateEventId; b() calls j(null) on it.
     */
    l1(T0_2 owner, F0_2 callback) {
        owner.super();

        this.E = callback;
        this.F = owner;
    }

    @Override
    final void a() throws RemoteException {
        ((E0_2) D0.n_2.k(T0_2.d(this.F))).generateEventId(this.E);
    }

    @Override
    protected final void b() {
        this.E.j(null);
    }
}
