/*
 * Returns the hub SNS implementation only when the named peppermint class can be loaded at
 * runtime, and null otherwise, so callers must handle a null result.
 */
package com.daldavel.module.internal.sns;

import com.daldavel.module.C2SModuleSns;
import com.daldavel.module.internal.sns.hub.C2SModuleSnsHub;

public class C2SModuleSnsFactory {
    public static C2SModuleSns create() {
        if (exist("com.daldavel.peppermint.Peppermint")) {
            return new C2SModuleSnsHub();

        } else {
            return null;
        }

    }
    
    private static boolean exist(String className) {
        try {
            return Class.forName(className) != null;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
