/*
 * Reads and writes the logged-in user in the HTTP session of the request held by WebContextHolder
 * for the current call.
 */
package jallalor.auth.util;

import jallalor.auth.meta.JallalorUser;
import jallalor.libs.holder.WebContextHolder;

public class SecurityContextUtil {

    /**
     * 通常用于web container
     */
    public static JallalorUser getSessionUser() {
        // No request has been stored yet, for example outside a web call, so there is no session
        // to read.
        if (WebContextHolder.getRequest() == null) {
            return null;
        }

        // getSession() creates a session when none exists.
        Object user = WebContextHolder.getRequest().getSession()
                .getAttribute(SessionConstant.SEESION_USER);
        if (user != null) {
            // Throws ClassCastException if the attribute holds another type.
            return (JallalorUser) user;
        }

        return null;
    }

    /**
     * 通常用于web container
     */
    public static void setSessionUser(JallalorUser user) {
        // With no stored request the user is silently not saved.
        if (WebContextHolder.getRequest() != null) {
            WebContextHolder.getRequest().getSession()
                    .setAttribute(SessionConstant.SEESION_USER, user);
        }
    }

}
