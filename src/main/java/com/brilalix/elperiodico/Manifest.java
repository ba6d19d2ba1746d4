/*
 * Holds string constants for three custom permission names under the app's package, so code can
 * refer to them without retyping the literals.
 */
package com.brilalix.elperiodico;

public final class Manifest {
    public static final class permission {
        public static final String PROCESS_PUSH_MSG = "com.brilalix.elperiodico.permission.PROCESS_PUSH_MSG";
        public static final String PUSH_PROVIDER = "com.brilalix.elperiodico.permission.PUSH_PROVIDER";
        public static final String PUSH_WRITE_PROVIDER = "com.brilalix.elperiodico.permission.PUSH_WRITE_PROVIDER";
    }
}
