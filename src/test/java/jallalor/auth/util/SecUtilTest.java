/*
 * Checks that salting a password yields the MD5 of the password followed by the salt constant, by
 * recomputing that digest independently and comparing the hex strings.
 */
package jallalor.auth.util;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;

public class SecUtilTest {

    @Test
    public void saltPasswordIsMd5OfPasswordAndSalt() throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5")
                .digest(("e14fcd72fc01736928c70c08a0328de5" + SecConstant.SEC_SALT).getBytes(StandardCharsets.UTF_8));
        // Signum 1 reads the digest bytes as a positive number, and %032x keeps leading zeros so
        // the expected hex always has 32 lower-case digits.
        assertEquals(String.format("%032x", new BigInteger(1, digest)),
                SecUtil.getSaltPassword("e14fcd72fc01736928c70c08a0328de5"));
    }
}
