package de.priraria.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.content.ClipboardManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.apache.commons.codec.binary.Base32;
import org.junit.Test;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The list shows each account with its live TOTP code and the seconds left; a tap copies it.
 */
public class AccountListTest extends AccountScreens {

    static final String SECRET = "JBSWY3DPEHPK3PXP";

    /** RFC 6238 with HMAC-SHA1 and 6 digits, for the given 30-second period, as "ddd ddd". */
    static String totp(String secret, long period) throws Exception {
        String digits = String.format("%06d", code("HmacSHA1", secret, period, 1_000_000));
        return digits.substring(0, 3) + " " + digits.substring(3);
    }

    /** RFC 4226's code for the counter with the given HMAC, modulo 10 to the number of digits. */
    static int code(String algorithm, String secret, long counter, int modulo) throws Exception {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(new Base32().decode(secret), algorithm));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
        return (ByteBuffer.wrap(hash, hash[hash.length - 1] & 0xf, 4).getInt() & 0x7fffffff) % modulo;
    }

    static long period() {
        return System.currentTimeMillis() / 30_000;
    }

    /** Runs the main looper about every millisecond, as the phone does, until the given time. */
    static void runUntil(long millis) throws InterruptedException {
        while (System.currentTimeMillis() < millis) {
            idle(Duration.ZERO);
            Thread.sleep(1);
        }
    }

    @Test
    public void showsLiveCodesAndCopiesOnTap() throws Exception {
        Activity main = launch();
        addAccount(main, "Google", SECRET, "alice@gmail.com");
        Timer firstTimer = ((AccountAdapter.AccountViewHolder) rows(main, 1).findViewHolderForAdapterPosition(0)).timer;
        addAccount(main, "Example", "MFRGGZDFMZTWQ2LK", "alice@example.org");
        View google = rows(main, 2).getChildAt(0);
        View example = rows(main, 2).getChildAt(1);
        waitUntil(() -> !text(google, R.id.tv_progress_bar).isEmpty());
        // Binding the list anew ended the timer that the first row had.
        assertThrows(IllegalStateException.class, () -> firstTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));

        assertEquals("alice@gmail.com", text(google, R.id.tv_mail_account));
        assertNotNull(((ImageView) google.findViewById(R.id.image_service)).getDrawable());
        assertEquals(View.INVISIBLE, google.findViewById(R.id.tv_image_service).getVisibility());
        assertNull(((ImageView) example.findViewById(R.id.image_service)).getDrawable());
        assertEquals(View.VISIBLE, example.findViewById(R.id.tv_image_service).getVisibility());
        assertEquals("E", text(example, R.id.tv_image_service));

        // Away from the ends of a period, the codes are those of the current one.
        long mark = (System.currentTimeMillis() - 2_000) / 30_000 * 30_000 + 2_000;
        if (System.currentTimeMillis() > mark + 25_000) {
            runUntil(mark + 30_000);
        }
        long now = period();
        assertEquals(totp(SECRET, now), text(google, R.id.tv_token_account));
        assertEquals(totp("MFRGGZDFMZTWQ2LK", now), text(example, R.id.tv_token_account));
        int left = Integer.parseInt(text(google, R.id.tv_progress_bar));
        assertEquals(30 - System.currentTimeMillis() / 1000 % 30, left, 1);
        assertEquals(left, ((ProgressBar) google.findViewById(R.id.loading_indicator)).getProgress());

        // When the period ends, the next code comes (the rows tick once a second).
        Thread.sleep(Math.max(0, (now + 1) * 30_000 - System.currentTimeMillis() - 2_000));
        runUntil((now + 1) * 30_000 + 1_500);
        assertEquals(totp(SECRET, now + 1), text(google, R.id.tv_token_account));
        assertEquals(totp("MFRGGZDFMZTWQ2LK", now + 1), text(example, R.id.tv_token_account));

        // A tick that comes late, past the first second of the next period, still brings its code.
        Thread.sleep(Math.max(0, (now + 2) * 30_000 - System.currentTimeMillis() - 2_000));
        runUntil((now + 2) * 30_000 - 500);
        Thread.sleep(Math.max(0, (now + 2) * 30_000 + 1_500 - System.currentTimeMillis()));
        idle(Duration.ZERO);
        assertEquals(totp(SECRET, now + 2), text(google, R.id.tv_token_account));

        google.performClick();
        idle(Duration.ZERO);
        String code = text(google, R.id.tv_token_account);
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals(code.replace(" ", ""), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.copy_token), snackbar(main));
    }

    // The account's algorithm
    @Test
    public void codesFollowTheAccountsAlgorithm() throws Exception {
        Token token = new Token();
        assertEquals(code("HmacSHA256", SECRET, 5, 100_000_000), token.getHOTPToken(SECRET, "HmacSHA256", 5, 8));
        long period;
        int code;
        do {
            period = period();
            code = token.getTOTPToken(SECRET, "HmacSHA256", 30, 8);
        } while (period != period());
        assertEquals(code("HmacSHA256", SECRET, period, 100_000_000), code);
    }
}
