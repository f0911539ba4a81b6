/*
 * Tests the sign-in activity against the test server and the local SQLite store, using helpers
 * inherited from CrmTestCase. A first sign-in must fill every table, download the images and end
 * on the menu. A relaunch with a stored user must skip the form and apply server deletions and
 * renames. A refused password, no network, or a stored password the server rejects must end in a
 * dialog with no logged user. Tests that need an earlier session call signIn, change the server or
 * the store, then call forgetProcessState before launch.
 */
package cat.cordecor.crm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cat.cordecor.crm.CrmTestCase;
import cat.cordecor.crm.R;
import cat.cordecor.crm.database.DataManager;
import cat.cordecor.crm.database.EntityUsuari;
import cat.cordecor.crm.http.HttpManager;
import cat.cordecor.crm.http.HttpMethods;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Sign in, start again with a stored user, and the sign-in errors. */
public class LoginTest extends CrmTestCase {

    @Test
    public void signInDownloadsEverythingAndOpensMenu() throws Exception {
        // signIn returns the menu that the login opened; the counts below follow the data the test
        // server holds.
        MenuActivity menu = signIn();

        // All three companies are stored, whoever signs in.
        assertEquals(3, sqlite("SELECT COUNT(*) FROM empresa"));
        // Only the signed-in user's contacts, and only that user's orders.
        assertEquals(2, sqlite("SELECT COUNT(*) FROM contacte"));
        // Every stored contact belongs to user 1, so no other user's contacts came down.
        assertEquals(2, sqlite("SELECT COUNT(*) FROM contacte WHERE usuari=1"));
        assertEquals(3, sqlite("SELECT COUNT(*) FROM producte"));
        assertEquals(1, sqlite("SELECT COUNT(*) FROM comanda WHERE usuari=1"));
        // loggedUser keeps the signed-in user's id, and the usuari row keeps the email and
        // password that were typed.
        assertEquals(1, sqlite("SELECT id FROM loggedUser"));
        assertEquals(1, sqlite("SELECT COUNT(*) FROM usuari WHERE email=? AND contrasenya=?", EMAIL, PASSWORD));
        // The images the server holds, under the names the rows give.
        assertTrue(localFile("empresa_3.png").length() > 0);
        assertTrue(localFile("contacte_u1_2.png").length() > 0);
        assertTrue(localFile("producte_2.png").length() > 0);
        // The app name in the top title shows that the menu is the screen now open.
        assertEquals(menu.getString(R.string.app_name), text(menu, R.id.topTitle));
    }

    @Test
    public void startWithStoredUserSkipsFormAndSyncsServerChanges() throws Exception {
        signIn();
        // Meanwhile, on the server: a contact deleted and a company renamed.
        HttpMethods.doDelete(HttpManager.REST_URL + "contacte/id/1", EMAIL, PASSWORD);
        // The second company in the server list is id 5, asserted first so the rename below hits a
        // known row.
        JSONObject empresa = server("empreses").getJSONArray("result").getJSONObject(1);
        assertEquals(5, empresa.getInt("id"));
        // Posting the whole object with its id and a new name updates that company on the server.
        HttpMethods.doPost(HttpManager.REST_URL + "empresa", empresa.put("nom", "Mobles Roca i Fills").toString(), EMAIL, PASSWORD);
        forgetProcessState();

        Activity login = launch();

        // No email field means the form was never shown, because a stored user was found.
        assertNull(login.findViewById(R.id.editEmail));
        // Sync runs in the background; waiting for the next started activity means it has finished
        // before the store is read.
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        open(login, MenuActivity.class);
        // Contact 1 is gone, leaving one of the two; the companies are still three, and only one
        // is renamed.
        assertEquals(0, sqlite("SELECT COUNT(*) FROM contacte WHERE id=1"));
        assertEquals(1, sqlite("SELECT COUNT(*) FROM contacte"));
        assertEquals(1, sqlite("SELECT COUNT(*) FROM empresa WHERE id=5 AND nom=?", "Mobles Roca i Fills"));
        assertEquals(3, sqlite("SELECT COUNT(*) FROM empresa"));
    }

    @Test
    public void wrongPasswordOrNoNetworkEndInExitDialogWithNoUserStored() throws Exception {
        // The server refuses this password, so the sign-in sync fails.
        Activity login = submitLogin(EMAIL, "dolenta");
        String error = login.getString(R.string.loginSyncError);
        // The error dialog appears only after the request, so the test waits for its message.
        idleUntil(() -> error.equals(dialogMessage()));
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertEquals(0, sqlite("SELECT COUNT(*) FROM loggedUser"));

        login = launch();
        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both mobile and Wi-Fi are marked disconnected on the shadow ConnectivityManager, so the
        // app finds no network.
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        submitLogin(login, EMAIL, PASSWORD);
        // This message is checked with no wait, unlike the sync error above.
        assertEquals(login.getString(R.string.checkConnection), dialogMessage());
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertEquals(0, sqlite("SELECT COUNT(*) FROM loggedUser"));
    }

    @Test
    public void storedUserRefusedAtStartIsForgottenWithItsData() throws Exception {
        signIn();
        // Two contacts are present now, so the null results below show that the data was dropped.
        assertEquals(2, DataManager.getInstance().getContactes().size());
        // The password was changed elsewhere: the server refuses the one stored here.
        EntityUsuari stale = DataManager.getInstance().getUsuari().clone();
        stale.setContrasenya("antiga");
        DataManager.getInstance().modifyUsuari(stale);

        Activity login = launch();
        String error = login.getString(R.string.loginSyncError);
        // The launch tries to sync with the stale password and the server refuses it.
        idleUntil(() -> error.equals(dialogMessage()));

        assertEquals(0, sqlite("SELECT COUNT(*) FROM loggedUser"));
        // After the refusal DataManager gives null, not empty lists, for the user, contacts and
        // orders.
        assertNull(DataManager.getInstance().getUsuari());
        assertNull(DataManager.getInstance().getContactes());
        assertNull(DataManager.getInstance().getComandes());
    }
}
