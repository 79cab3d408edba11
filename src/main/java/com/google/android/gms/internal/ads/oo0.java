/*
 * Runnable that hands its captured target to n on j2.u_2.A()'s result.
 */
package com.google.android.gms.internal.ads;

final class oo0 implements Runnable {
    final po0 m;

    oo0(po0 target) {
        this.m = target;
    }

    @Override
    public final void run() {
        j2.u_2.A().n(this.m);
    }
}
