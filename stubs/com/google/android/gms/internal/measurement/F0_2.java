// Stand-in for the event-id callback of Google's analytics library, under the scrambled name l1
// uses (the real one cannot be had).
package com.google.android.gms.internal.measurement;

import android.os.Bundle;

public interface F0_2 {
    void j(Bundle result);
}
