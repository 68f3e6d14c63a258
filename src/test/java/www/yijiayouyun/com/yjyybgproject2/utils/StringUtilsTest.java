/*
 * Tests StringUtils: priceText turns a signed amount in cents into yuan text with two decimals,
 * and the user id, roles and admin flag are read from the claims of the stored access token. A
 * token that cannot be parsed yields no id, no roles and no admin flag rather than an exception.
 * The raw and Bearer forms of both stored tokens are checked as well.
 */
package www.yijiayouyun.com.yjyybgproject2.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import www.yijiayouyun.com.yjyybgproject2.AppTestSupport;

/** Amounts in cents as yuan text, and the user facts read from the access token's claims. */
public class StringUtilsTest extends AppTestSupport {

    @Test
    public void priceTextShowsCentsAsYuan() {
        // Cents divided by 100 with two decimals: 5 gives 0.05, 1250 gives 12.50, and -307 keeps
        // its sign as -3.07.
        assertEquals("0.00", StringUtils.priceText(0));
        assertEquals("0.05", StringUtils.priceText(5));
        assertEquals("12.50", StringUtils.priceText(1250));
        assertEquals("-3.07", StringUtils.priceText(-307));
    }

    @Test
    public void userFactsComeFromTheTokenClaims() {
        // The roles claim mixes the number 2 and the string "3"; both come back as strings.
        signIn("42", "[2,\"3\"]", true);
        assertEquals("42", StringUtils.getUserId());
        assertEquals(Arrays.asList("2", "3"), StringUtils.getUserRoles());
        assertTrue(StringUtils.getIsAdmin());

        signIn("43", "[]", false);
        assertEquals("43", StringUtils.getUserId());
        assertEquals(Collections.emptyList(), StringUtils.getUserRoles());
        assertFalse(StringUtils.getIsAdmin());

        // A token that is not a JWT gives a null id, an empty role list and no admin flag.
        SPUtil.putString("access_token", "not-a-jwt", RuntimeEnvironment.getApplication());
        assertNull(StringUtils.getUserId());
        assertEquals(Collections.emptyList(), StringUtils.getUserRoles());
        assertFalse(StringUtils.getIsAdmin());
    }

    @Test
    public void tokensInRawAndBearerForm() {
        SPUtil.putString("access_token", "user.tok.en", RuntimeEnvironment.getApplication());
        SPUtil.putString("admin_access_token", "admin.tok.en", RuntimeEnvironment.getApplication());
        assertEquals("user.tok.en", StringUtils.getToken(false));
        // With true the stored token gets the "Bearer " prefix; with false it is returned as
        // stored.
        assertEquals("Bearer user.tok.en", StringUtils.getToken(true));
        assertEquals("admin.tok.en", StringUtils.getAdminToken(false));
        assertEquals("Bearer admin.tok.en", StringUtils.getAdminToken(true));
    }
}
