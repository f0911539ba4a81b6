/*
 * Drives the contact screens from the menu as a user would, then checks each outcome in three
 * places: the list adapter, the server JSON read through serverRow, and the app's SQLite file. The
 * signed-in user starts with two contacts, ids 1 and 2, and the next one created gets id 5. Photos
 * are named contacte_u1_<id>, .png as first stored and .jpg once the camera replaces them.
 */
package cat.cordecor.crm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import cat.cordecor.crm.CrmTestCase;
import cat.cordecor.crm.R;
import cat.cordecor.crm.database.EntityContacte;
import cat.cordecor.crm.http.HttpImage;
import cat.cordecor.crm.http.HttpManager;

import org.json.JSONObject;
import org.junit.Test;

/** Contacts: list and search, create, edit, delete. */
public class ContacteTest extends CrmTestCase {

    /**
     * Gives null when the server lists no contact with that id, which the delete test relies on.
     */
    private static JSONObject onServer(int id) throws Exception {
        return serverRow("contactes", id);
    }

    @Test
    public void listShowsOnlyOwnContactsWithPhotosAndSearchesNameOrSurname() throws Exception {
        ContacteLlistatActivity list = openList(R.id.btnContactes, ContacteLlistatActivity.class);

        // Only the signed-in user's two contacts are listed.
        assertEquals(2, rows(list).getAdapter().getCount());
        assertEquals("Marta Soler", rowText(list, 0, R.id.textViewName));
        assertEquals("622000222", rowText(list, 1, R.id.textViewPhone));
        View pere = rows(list).getAdapter().getView(1, null, rows(list));
        // The stored photo was downloaded into the app's files directory under its server name,
        // and the row's image view decodes it from there.
        assertEquals(localFile("contacte_u1_2.png").getPath(), shownFile(pere.findViewById(R.id.image)));

        // Upper-case text still matches, so the search ignores case; it also matches on surname,
        // not just first name.
        search(list, "SOL", 1);
        assertEquals("Marta", ((EntityContacte) rows(list).getAdapter().getItem(0)).getNom());
        search(list, "", 2);
        search(list, "pere", 1);
        // Text that replaces the search rather than extending it searches every contact again.
        search(list, "marta", 1);
        search(list, "", 2);
        // A name no contact has empties the list rather than keeping the last match.
        search(list, "laia", 0);
    }

    @Test
    public void contactStoredWithoutSurnameEmailOrPhoneIsListedSearchedAndEdited() throws Exception {
        // Sets contact 2's optional fields to NULL straight in SQLite; store then clears the
        // in-memory caches so the list loads these nulls as a fresh process would.
        ContacteLlistatActivity list = openList(R.id.btnContactes, ContacteLlistatActivity.class,
            "UPDATE contacte SET cognoms=NULL, email=NULL, telefon=NULL, direccio=NULL, ciutat=NULL WHERE id=2");
        // Draws row 1 into the view that row 0 used, so any field the adapter skipped for a null
        // value would still show row 0's text.
        View row = reusedRow(list, 1, 0);
        assertEquals("", text(row, R.id.textViewDescription));
        assertEquals("", text(row, R.id.textViewPhone));
        // Searching by surname must still work when one contact's surname is null.
        search(list, "soler", 1);
        search(list, "", 2);

        rows(list).performItemClick(null, 1, 0);
        ContacteEdicioActivity edit = open(list, ContacteEdicioActivity.class);
        // Submitting an unchanged form, even with null fields, only shows the no-change dialog.
        click(edit, R.id.btnOk);
        assertEquals(edit.getString(R.string.valorsNoModificats), dialogMessage());
        // A new photo alone is a change.
        click(edit, R.id.image);
        takePhoto(edit);
        click(edit, R.id.btnOk);
        // Waits for the edit screen to finish, then hands its result to the list as
        // onActivityResult.
        returnResult(list, edit);

        // The camera shot replaces the png with a jpg under the same contact id, on the server and
        // in SQLite.
        assertEquals("contacte_u1_2.jpg", onServer(2).getString("foto"));
        assertEquals(1, sqlite("SELECT COUNT(*) FROM contacte WHERE id=2 AND foto='contacte_u1_2.jpg'"));
    }

    @Test
    public void createNeedsNomThenStoresOwnContactWithUploadedPhoto() throws Exception {
        ContacteLlistatActivity list = openList(R.id.btnContactes, ContacteLlistatActivity.class);
        click(list, R.id.btnAfegir);
        ContacteEdicioActivity edit = open(list, ContacteEdicioActivity.class);
        // A contact being created has nothing to delete, so the delete button row is hidden.
        assertEquals(View.GONE, edit.findViewById(R.id.btnEliminarLayout).getVisibility());

        click(edit, R.id.btnOk);
        // The message is the omplirCamps text followed by the label of the empty required field.
        assertEquals(edit.getString(R.string.omplirCamps) + " Nom", dialogMessage());

        type(edit, R.id.editNom, "Núria");
        type(edit, R.id.editCognoms, "Bosch");
        type(edit, R.id.editTelefon, "644000444");
        click(edit, R.id.image);
        takePhoto(edit);
        click(edit, R.id.btnOk);
        returnResult(list, edit);

        // The list reloads after the result and the new contact is appended as the third row.
        idleUntil(() -> rows(list).getAdapter().getCount() == 3);
        assertEquals("Núria Bosch", rowText(list, 2, R.id.textViewName));
        JSONObject stored = onServer(5);
        assertEquals("Núria", stored.getString("nom"));
        // usuari is the signed-in user's id, set by the app rather than typed in the form.
        assertEquals(1, stored.getInt("usuari"));
        assertEquals("contacte_u1_5.jpg", stored.getString("foto"));
        assertTrue(localFile("contacte_u1_5.jpg").length() > 0);
        // Downloading through the app's own HTTP code shows that the upload reached the server.
        assertTrue(HttpImage.download(HttpManager.DOWNLOAD_URL + "contacte_u1_5.jpg", "servida.jpg"));
        assertEquals(1, sqlite("SELECT COUNT(*) FROM contacte WHERE id=5 AND usuari=1 AND foto='contacte_u1_5.jpg'"));
    }

    @Test
    public void editNeedsAChangeThenUpdatesServerDatabaseAndRow() throws Exception {
        ContacteLlistatActivity list = openList(R.id.btnContactes, ContacteLlistatActivity.class);
        rows(list).performItemClick(null, 0, 0);
        ContacteEdicioActivity edit = open(list, ContacteEdicioActivity.class);
        // The form is filled in from the chosen contact.
        assertEquals("Soler", text(edit, R.id.editCognoms));

        click(edit, R.id.btnOk);
        assertEquals(edit.getString(R.string.valorsNoModificats), dialogMessage());

        type(edit, R.id.editTelefon, "611999999");
        click(edit, R.id.btnOk);
        returnResult(list, edit);

        // The row at position 0 shows the new phone once the result is handled.
        assertEquals("611999999", rowText(list, 0, R.id.textViewPhone));
        assertEquals("611999999", onServer(1).getString("telefon"));
        assertEquals(1, sqlite("SELECT COUNT(*) FROM contacte WHERE id=1 AND telefon='611999999'"));
    }

    @Test
    public void deleteRemovesContactFromServerDatabaseAndList() throws Exception {
        ContacteLlistatActivity list = openList(R.id.btnContactes, ContacteLlistatActivity.class);
        rows(list).performItemClick(null, 1, 0);
        ContacteEdicioActivity edit = open(list, ContacteEdicioActivity.class);

        // Delete finishes the edit screen without going through btnOk.
        click(edit, R.id.btnEliminar);
        returnResult(list, edit);

        // The list shrinks only after it reloads, so this waits for one row.
        idleUntil(() -> rows(list).getAdapter().getCount() == 1);
        assertEquals("Marta Soler", rowText(list, 0, R.id.textViewName));
        assertNull(onServer(2));
        // The local row goes too, not just the server's copy.
        assertEquals(0, sqlite("SELECT COUNT(*) FROM contacte WHERE id=2"));
    }
}
