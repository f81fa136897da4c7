// Stand-in for a piece of Google's analytics library that l1 extends, under the scrambled name the
// first commit uses (the real class cannot be had). It holds the service and the base of its tasks.
package com.google.android.gms.internal.measurement;

import android.os.RemoteException;

public class T0_2 {

    private final E0_2 service;

    public T0_2(E0_2 service) {
        this.service = service;
    }

    /** The service this holder was made with. */
    static E0_2 d(T0_2 owner) {
        return owner.service;
    }

    /** A task on the service: a() does the call, b() answers when the call cannot be made. */
    abstract class a_2 {
        abstract void a() throws RemoteException;

        protected abstract void b();
    }
}
