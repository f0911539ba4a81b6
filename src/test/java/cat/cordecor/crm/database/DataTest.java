/*
 * Tests DataManager and the entities' JSON parsing directly, with no activity: how a sync reply is
 * applied, how a user is read, and how the logged-user row and the user row are kept. EMPRESA is a
 * company JSON template filled by String.format with an id and a name.
 */
package cat.cordecor.crm.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import cat.cordecor.crm.CrmTestCase;

import org.junit.Test;

/** The local data rules that sign-in and sync rest on. */
public class DataTest extends CrmTestCase {

    /**
     * %d takes the id and %s the name; every other field is empty or zero.
     */
    private static final String EMPRESA = "{\"id\":%d,\"nom\":\"%s\",\"direccio\":\"\",\"ciutat\":\"\",\"telefon\":\"\","
            + "\"email\":\"\",\"logo\":\"\",\"latitud\":0,\"longitud\":0}";

    @Test
    public void syncAppliesDeletionsBeforeModificationsAndNothingWhenAListIsMissing() throws Exception {
        // Stores companies 1 and 2.
        EntityEmpresa.parseHttpGetAll("{\"result\":[" + String.format(EMPRESA, 1, "A") + "," + String.format(EMPRESA, 2, "B") + "]}");

        // With no modified list the sync gives null and deletes nothing, so company 1 remains.
        assertNull(EntityEmpresa.parseHttpGetSync("{\"result\":{\"deleted\":[{\"id\":1}]}}"));
        assertEquals(1, sqlite("SELECT COUNT(*) FROM empresa WHERE id=1"));

        // Company 2 is both deleted and modified; it ends up present as B2, so deletions run first
        // and the modification then stores it again.
        EntityEmpresa.parseHttpGetSync("{\"result\":{\"deleted\":[{\"id\":1},{\"id\":2}],\"modified\":[" + String.format(EMPRESA, 2, "B2") + "]}}");
        assertEquals(0, sqlite("SELECT COUNT(*) FROM empresa WHERE id=1"));
        assertEquals(1, sqlite("SELECT COUNT(*) FROM empresa WHERE id=2 AND nom='B2'"));
    }

    @Test
    public void userParsesFromResultAndGivesNullOnAnyMissingKey() {
        // The user is read from result, not from the top level.
        EntityUsuari user = EntityUsuari.parseJSON("{\"status\":\"200\",\"message\":\"OK\",\"result\":{\"id\":7,\"nom\":\"Pau\","
                + "\"cognoms\":\"Roig\",\"telefon\":\"1\",\"email\":\"pau@x.cat\",\"contrasenya\":\"p\"}}");
        assertEquals(7, user.getId());
        assertEquals("p", user.getContrasenya());
        // A result missing any user key gives null, not a partial user.
        assertNull(EntityUsuari.parseJSON("{\"status\":\"200\",\"message\":\"OK\",\"result\":{\"id\":7,\"nom\":\"Pau\"}}"));
        // A refused reply with an empty-string result also gives null.
        assertNull(EntityUsuari.parseJSON("{\"status\":\"401\",\"message\":\"Unauthorized\",\"result\":\"\"}"));
    }

    @Test
    public void loggedUserIsOneRowAndItsUserIsUpdatedInPlace() throws Exception {
        EntityUsuari user = EntityUsuari.parseJSON("{\"result\":{\"id\":7,\"nom\":\"Pau\",\"cognoms\":\"Roig\",\"telefon\":\"1\","
                + "\"email\":\"pau@x.cat\",\"contrasenya\":\"p\"}}");
        DataManager.getInstance().modifyUsuari(user);
        // Setting 9 and then 7 still leaves one loggedUser row, so each call replaces the row
        // instead of adding one.
        DataManager.getInstance().updateLoggedUser(9);
        DataManager.getInstance().updateLoggedUser(7);
        user.setNom("Pau Jordi");
        // Storing the same id again updates the row in place, so usuari keeps one row.
        DataManager.getInstance().modifyUsuari(user);
        forgetProcessState();

        assertEquals(1, sqlite("SELECT COUNT(*) FROM loggedUser"));
        assertEquals(1, sqlite("SELECT COUNT(*) FROM usuari"));
        assertEquals("Pau Jordi", DataManager.getInstance().getUsuari().getNom());
        // While a user is logged in, getEmpreses gives a list, not null.
        assertNotNull(DataManager.getInstance().getEmpreses());

        // Removing the logged user makes both getUsuari and getEmpreses give null on the next
        // read.
        DataManager.getInstance().deleteLoggedUser();
        forgetProcessState();
        assertNull(DataManager.getInstance().getUsuari());
        assertNull(DataManager.getInstance().getEmpreses());
    }
}
