/*
 * Replacement of the maker's own library class, which can't be had here.
 * Written from its callers in this project: it keeps the current thread's request and response.
 */
package jallalor.libs.holder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebContextHolder {

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<HttpServletResponse> RESPONSE = new ThreadLocal<>();

    public static HttpServletRequest getRequest() {
        return REQUEST.get();
    }

    public static void setRequest(HttpServletRequest request) {
        REQUEST.set(request);
    }

    public static void setResponse(HttpServletResponse response) {
        RESPONSE.set(response);
    }
}
