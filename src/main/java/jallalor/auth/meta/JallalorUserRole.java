package jallalor.auth.meta;

/** Roles of a visitor who is not signed in, and of a signed-in user without a role. */
public enum JallalorUserRole {
    ANONYMOUS, NO_ROLE;

    public String getName() {
        return name();
    }
}
