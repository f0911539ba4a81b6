/*
 * Tests RestResponse.parseJSON alone, with no server or activity.
 */
package cat.cordecor.crm.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The reply rules every REST call rests on: status and message required, 200 and 204 succeed, result.id is the new key. */
public class RestResponseTest {

    @Test
    public void needsStatusAndMessage() {
        // Null, empty, no message, or text that is not JSON all give null instead of throwing.
        assertNull(RestResponse.parseJSON(null));
        assertNull(RestResponse.parseJSON(""));
        assertNull(RestResponse.parseJSON("{\"status\":\"200\"}"));
        assertNull(RestResponse.parseJSON("no és JSON"));
    }

    @Test
    public void onlyStatus200And204SucceedAnd204IsEmpty() {
        // A 204 reply is no error and counts as empty.
        RestResponse empty = RestResponse.parseJSON("{\"status\":\"204\",\"message\":\"No Content\",\"result\":\"\"}");
        assertFalse(empty.hasError());
        assertTrue(empty.isOkEmpty());
        RestResponse ok = RestResponse.parseJSON("{\"status\":\"200\",\"message\":\"OK\",\"result\":[]}");
        assertFalse(ok.hasError());
        // A 200 reply is not empty, even when its result is an empty array.
        assertFalse(ok.isOkEmpty());
        // Any status other than 200 or 204, such as 401, is an error.
        assertTrue(RestResponse.parseJSON("{\"status\":\"401\",\"message\":\"Unauthorized\"}").hasError());
    }

    @Test
    public void newIdComesFromResultIdAndIsZeroWithoutIt() {
        // The new id is read from result.id: 12 here.
        assertEquals(12, RestResponse.parseJSON("{\"status\":\"200\",\"message\":\"OK\",\"result\":{\"id\":12}}").getNewID());
        // A result that is not an object gives 0.
        assertEquals(0, RestResponse.parseJSON("{\"status\":\"200\",\"message\":\"OK\",\"result\":\"\"}").getNewID());
    }
}
