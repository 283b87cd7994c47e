/*
 * Hashes a password with MD5 after appending the fixed salt from SecConstant.
 */
package jallalor.auth.util;

import jallalor.libs.util.DataUtil;

public class SecUtil {

    public static String getSaltPassword(String originMd5Password) {
        return DataUtil.getMD5Str(originMd5Password
                + SecConstant.SEC_SALT);
    }

}
