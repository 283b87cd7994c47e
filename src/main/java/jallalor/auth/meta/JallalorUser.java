package jallalor.auth.meta;

import java.io.Serializable;

/** The signed-in user kept in the session. */
public class JallalorUser implements Serializable {

    private static final long serialVersionUID = 1L;

    // roles, comma-separated
    private String role;

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
