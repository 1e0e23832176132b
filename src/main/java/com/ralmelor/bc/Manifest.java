/*
 * Holds permission names, scoped to this package, for cloud and ADM message receipt.
 */
package com.ralmelor.bc;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ralmelor.bct.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE="com.ralmelor.bct.permission.RECEIVE_ADM_MESSAGE";
    }
}
