/*
 * Replacement of the maker's own library class, which can't be had here.
 * Written from its callers in this project: a regex check of a whole value and an MD5 digest.
 */
package jallalor.libs.util;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.springframework.util.DigestUtils;

public class DataUtil {

    /** True when the whole value matches the regex. */
    public static boolean validate(String value, String regex) {
        return value != null && regex != null && Pattern.matches(regex, value);
    }

    /** The lower-case 32-digit hex MD5 of the UTF-8 bytes. */
    public static String getMD5Str(String value) {
        return DigestUtils.md5DigestAsHex(value.getBytes(StandardCharsets.UTF_8));
    }
}
