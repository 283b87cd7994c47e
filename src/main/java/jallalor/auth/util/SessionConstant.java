/*
 * Defines a shared string constant used as the session user key.
 */
package jallalor.auth.util;

public interface SessionConstant {
	// 会话用户
	public static final String SEESION_USER = "__LOGINUSER";
}
