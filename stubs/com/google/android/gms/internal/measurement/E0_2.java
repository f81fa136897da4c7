// Stand-in for the analytics service interface of Google's analytics library, under the scrambled
// name l1 uses (the real one cannot be had).
package com.google.android.gms.internal.measurement;

import android.os.RemoteException;

public interface E0_2 {
    void generateEventId(F0_2 callback) throws RemoteException;
}
