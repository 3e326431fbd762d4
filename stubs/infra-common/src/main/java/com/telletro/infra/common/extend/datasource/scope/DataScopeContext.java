// Stand-in for the platform library (infra-common): per-thread marks set while a @DataPermissionScope / @DataPermissionSave call runs.
package com.telletro.infra.common.extend.datasource.scope;

public final class DataScopeContext {

    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[2]);

    private DataScopeContext() {
    }

    public static boolean isScoped() {
        return DEPTH.get()[0] > 0;
    }

    public static boolean isSaving() {
        return DEPTH.get()[1] > 0;
    }

    static void enter(int kind) {
        DEPTH.get()[kind]++;
    }

    static void leave(int kind) {
        int[] d = DEPTH.get();
        d[kind]--;
        if (d[0] <= 0 && d[1] <= 0) {
            DEPTH.remove();
        }
    }
}
