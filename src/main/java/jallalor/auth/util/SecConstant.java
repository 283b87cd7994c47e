/*
 * Shared security constants: the password salt and a cache-key format.
 */
package jallalor.auth.util;

public interface SecConstant {
	// 密码加盐
	public static final String SEC_SALT = "REPLACE_WITH_SEC_SALT";

	// 认证账户缓存key
	public static final String AUTH_ACCOUNT_CACHE_KEY = "AuthAccount_%s";
}
