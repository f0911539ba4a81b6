package cat.cordecor.crm.http;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import cat.cordecor.crm.CrmTestCase;

import org.junit.Test;

/** Only an HTTP 200 reply counts: anything else gives no body and no file. */
public class HttpTest extends CrmTestCase {

    @Test
    public void replyOtherThanHttp200GivesNullAndNoFile() {
        assertNull(HttpMethods.doGet(HttpManager.DOWNLOAD_URL + "cap.png", EMAIL, PASSWORD));
        assertFalse(HttpImage.download(HttpManager.DOWNLOAD_URL + "cap.png", "cap.png"));
        assertFalse(localFile("cap.png").exists());
        assertNull(HttpMethods.doPost(HttpManager.REST_URL + "empresa", null, EMAIL, PASSWORD));
    }
}
