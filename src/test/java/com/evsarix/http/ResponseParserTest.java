/*
 * Runs ResponseParser subclasses over literal JSON text and checks what they produce. Each test
 * calls parse through the parsed helper first, because getHead and parseBody read what parse
 * stored. The tests cover three body shapes: an object, a list under Body.Items, and a bare array.
 * They also cover conversions between JSON types and field types. Malformed or unsupported input
 * is expected to throw JSONException.
 */
package com.evsarix.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evsarix.HostedTest;
import com.evsarix.http.parse.ArrayBodyParser;
import com.evsarix.http.parse.ResponseParser;
import com.evsarix.model.resources.Activity_;
import com.evsarix.model.resources.PairsInfo;
import com.evsarix.model.resources.User;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** The web API's response rules: Head, the three body shapes and the property conversions. */
public class ResponseParserTest extends HostedTest {

    /**
     * Returns the same parser once parse has run, so a caller can chain getHead or parseBody.
     * Exceptions from parse pass straight through, which lets the bad-input tests catch them
     * around this call.
     */
    private static ResponseParser parsed(ResponseParser parser, String json) throws Exception {
        parser.parse(json);
        return parser;
    }

    @Test
    public void headAndObjectBody() throws Exception {
        // The body mixes types on purpose. The number 12 is read into a String userId, the string
        // "2" becomes int sex, and " YES " with spaces becomes true. A 0 for IsShare1 becomes
        // false in myIsShare, a JSON null leaves remark null, and the unknown key is skipped
        // without an error.
        ResponseParser p = parsed(new User.UserOperationHandler(),
                "{\"Head\":{\"Code\":3,\"Msg\":\"no\",\"NetId\":\"6001\"},\"Body\":{\"UserId\":12,\"Sex\":\"2\","
                        + "\"IsShare\":\" YES \",\"IsShare1\":0,\"Remark\":null,\"Unknown\":1}}");
        assertEquals(3, p.getHead().resCode);
        assertEquals("no", p.getHead().resMsg);
        // NetId arrives as the string "6001" but lands in an int field.
        assertEquals(6001, p.getHead().netId);
        User u = (User) p.parseBody();
        assertEquals("12", u.userId);
        assertEquals(2, u.sex);
        assertTrue(u.isShare);
        assertFalse(u.myIsShare);
        assertNull(u.remark);

        // With no Head object, resCode is expected to be -1. A null Body gives a null result
        // rather than an exception.
        ResponseParser noHead = parsed(new User.UserOperationHandler(), "{\"Body\":null}");
        assertEquals(-1, noHead.getHead().resCode);
        assertNull(noHead.parseBody());
    }

    @Test
    public void listAndArrayBodies() throws Exception {
        // FriendSearchHandler takes its list from Body.Items, and checking the second element
        // shows the input order is kept.
        List<?> users = (List<?>) parsed(new User.FriendSearchHandler(),
                "{\"Head\":{\"Code\":0},\"Body\":{\"Items\":[{\"UserId\":\"1\"},{\"UserId\":\"2\"}]}}").parseBody();
        assertEquals("2", ((User) users.get(1)).userId);
        // A Body without an Items key yields null, not an empty list.
        assertNull(parsed(new User.FriendSearchHandler(), "{\"Head\":{\"Code\":0},\"Body\":{}}").parseBody());

        // ArrayBodyParser reads Body as a bare array. The anonymous subclass only supplies the
        // registered class name for the elements.
        ResponseParser pairs = new ArrayBodyParser() {
            @Override
            protected String getRootKlassName() {
                return "PairsInfo";
            }
        };
        List<?> list = (List<?>) parsed(pairs, "{\"Body\":[{\"ItemValue\":\"44\",\"ItemText\":\"广东\"}]}").parseBody();
        // ItemText is read into the field vaule.
        assertEquals("广东", ((PairsInfo) list.get(0)).vaule);
    }

    @Test
    public void datesAndBadValues() throws Exception {
        // "/Date(1300000000000+0800)/" is read as exactly 1300000000000 epoch milliseconds. The
        // offset does not shift getTime.
        Activity_ a = (Activity_) new Activity_.ActivityResponse().parseObject(
                new JSONObject("{\"Addtime\":\"/Date(1300000000000+0800)/\",\"LimitNumber\":\"7\"}"));
        assertEquals(1300000000000L, a.addtime.getTime());
        assertEquals(7, a.limitNumber);
        Activity_ b = (Activity_) new Activity_.ActivityResponse().parseObject(
                new JSONObject("{\"Addtime\":\"2012-05-31\"}"));
        // A date outside the /Date(...)/ form leaves addtime null instead of failing.
        assertNull(b.addtime);
        try {
            // The fraction 3.5 for an int field throws rather than being truncated to 3.
            new Activity_.ActivityResponse().parseObject(new JSONObject("{\"LimitNumber\":3.5}"));
            fail("a fraction is no int");
        } catch (JSONException expected) {
        }
        try {
            // Empty input fails inside parse itself.
            parsed(new User.UserOperationHandler(), "");
            fail("empty input");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void anUnregisteredClassNameIsRefused() throws Exception {
        // A root class name with no registration makes parseBody throw JSONException. The message
        // is checked word for word.
        ResponseParser unknown = new ArrayBodyParser() {
            @Override
            protected String getRootKlassName() {
                return "Nothing";
            }
        };
        try {
            parsed(unknown, "{\"Body\":[{}]}").parseBody();
            fail("no class registered as Nothing");
        } catch (JSONException expected) {
            assertEquals("klass is 'null' !", expected.getMessage());
        }
    }
}
