package de.priraria.authenticator;

import com.eatthepath.otp.HmacOneTimePasswordGenerator;
import com.eatthepath.otp.TimeBasedOneTimePasswordGenerator;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;

/**
 * Token is used to calculate either the HOTP or the TOTP tokens.
 */
class Token {

    /**
     * Calculate the HOTP token with the given parameters.
     * @param secret A assigned secret from the used service
     * @param algo The hashing method. Default algorithm is HMAC-SHA1
     * @param movingFactor incremental number starting with every token generation
     * @param passwordLength desired length of the password
     * @return the generated new one-time password, 0 on an invalid key, -1 on an unknown algorithm
     */
    public int getHOTPToken(String secret, String algo, int movingFactor, int passwordLength) {
        try {
            // The secret is Base32-decoded and used in full as the key. algo must be a JCA Mac
            // name, for example "HmacSHA1"; the generator takes it through its protected
            // constructor, hence the empty subclass.
            HmacOneTimePasswordGenerator otpGenerator = new HmacOneTimePasswordGenerator(passwordLength, algo) {};
            byte[] key = new Base32().decode(secret);
            SecretKeySpec secretKey = new SecretKeySpec(key, 0, key.length, algo);
            try {
                // Returns 0 when the key is rejected and -1 when the algorithm is unknown.
                return otpGenerator.generateOneTimePassword(secretKey, movingFactor);
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            }
            return 0;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Calculates the TOTP token with given parameters.
     * @param secret  A assigned secret from the used service
     * @param algo the hashing method. Default is HMAC-SHA-1
     * @param duration step seconds.
     * @param passwordLength desired length of the password
     * @return the generated new one-time password, 0 on an invalid key, -1 on an unknown algorithm
     */
    int getTOTPToken(String secret, String algo, long duration, int passwordLength) {
        try {
            // Uses the current device time with steps of duration seconds. Returns the same 0 and
            // -1 values as getHOTPToken.
            TimeBasedOneTimePasswordGenerator otpGenerator = new TimeBasedOneTimePasswordGenerator(duration, TimeUnit.SECONDS, passwordLength, algo);
            Base32 base32 = new Base32();
            Date date = new Date();
            byte[] key = base32.decode(secret);
            SecretKeySpec secretKey = new SecretKeySpec(key, 0, key.length, algo);
            try {
                return otpGenerator.generateOneTimePassword(secretKey, date);
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            }
            return 0;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Calculates the current second ticking with a modulus by the interval for the calculation of new passwords.
     * @param interval default value of the period in seconds.
     * @return second ticking of the period.
     */
    int secondsInPeriod(final int interval) {
        // Example: interval 30 at 1000000007 s gives 1000000007 % 30 = 17. An interval of 0 throws
        // ArithmeticException.
        long seconds = new Date().getTime()/1000;
        return (int) (seconds % interval);
    }
}
