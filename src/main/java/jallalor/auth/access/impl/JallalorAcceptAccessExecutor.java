package jallalor.auth.access.impl;

import jallalor.auth.access.IAccessExecutor;
import jallalor.auth.meta.JallalorUserRole;

/** Default access executor: every role but ANONYMOUS is accepted. */
public class JallalorAcceptAccessExecutor implements IAccessExecutor {

    @Override
    public boolean isAccess(String role, String uri) {
        return !JallalorUserRole.ANONYMOUS.getName().equals(role);
    }
}
