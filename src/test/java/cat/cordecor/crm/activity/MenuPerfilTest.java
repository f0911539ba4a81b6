/*
 * Tests the main menu and the profile screen. The first test walks the six menu buttons together
 * with matching arrays of titles and activity classes. For each one it opens the screen, checks
 * its title and presses back. The profile tests open PerfilActivity through openPerfil and check
 * the values shown. Pressing OK with nothing changed only gives a message. A changed field reaches
 * both the server and the local row. An update the server refuses keeps the screen and its edits
 * and changes neither copy.
 */
package cat.cordecor.crm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cat.cordecor.crm.CrmTestCase;
import cat.cordecor.crm.R;
import cat.cordecor.crm.database.DataManager;
import cat.cordecor.crm.database.EntityUsuari;

import org.junit.Test;

/** The menu's six entries, and the profile screen. */
public class MenuPerfilTest extends CrmTestCase {

    @Test
    public void eachMenuEntryOpensItsScreenAndBackReturnsToMenu() throws Exception {
        MenuActivity menu = signIn();
        // The three arrays are read with the same index, so an entry added to one must go into the
        // others at the same position.
        int[] buttons = {R.id.btnEmpreses, R.id.btnContactes, R.id.btnProductes, R.id.btnComandes, R.id.btnMapa, R.id.btnPerfil};
        int[] titles = {R.string.menu_empreses, R.string.menu_contactes, R.string.menu_productes, R.string.menu_comandes,
            R.string.menu_mapa, R.string.menu_perfil};
        Class<?>[] screens = {EmpresaLlistatActivity.class, ContacteLlistatActivity.class, ProducteLlistatActivity.class,
            ComandaLlistatActivity.class, MapaActivity.class, PerfilActivity.class};

        for (int i = 0; i < buttons.length; i++) {
            click(menu, buttons[i]);
            // asSubclass narrows the Class<?> so that open can take it as an Activity class.
            Activity screen = open(menu, screens[i].asSubclass(Activity.class));
            assertEquals(menu.getString(titles[i]), text(screen, R.id.topTitle));
            click(screen, R.id.btnBack);
            // Back finishes only the opened screen; the menu stays alive, so the next pass clicks
            // on the same menu.
            assertTrue(screen.isFinishing());
            assertFalse(menu.isFinishing());
        }
    }

    /**
     * Signs in, opens the profile from the menu and waits until the name field is filled, because
     * the fields are filled after the screen opens.
     */
    private static PerfilActivity openPerfil() throws Exception {
        MenuActivity menu = signIn();
        click(menu, R.id.btnPerfil);
        PerfilActivity perfil = open(menu, PerfilActivity.class);
        idleUntil(() -> text(perfil, R.id.editNom).length() > 0);
        return perfil;
    }

    @Test
    public void profileShowsUserNeedsAChangeThenPostsIt() throws Exception {
        PerfilActivity perfil = openPerfil();
        assertEquals("Puig Serra", text(perfil, R.id.editCognoms));
        assertEquals("600111222", text(perfil, R.id.editTelefon));
        assertEquals(EMAIL, text(perfil, R.id.editEmail));
        assertEquals(PASSWORD, text(perfil, R.id.editPassword));

        // With no field changed, OK gives the valorsNoModificats dialog instead of finishing.
        click(perfil, R.id.btnOk);
        assertEquals(perfil.getString(R.string.valorsNoModificats), dialogMessage());

        type(perfil, R.id.editNom, "Anna Maria");
        click(perfil, R.id.btnOk);
        // The screen finishes once the update has gone through.
        idleUntil(perfil::isFinishing);

        assertEquals("Anna Maria", server("usuari").getJSONObject("result").getString("nom"));
        // Only the name was edited, so the server keeps the surname that was shown.
        assertEquals("Puig Serra", server("usuari").getJSONObject("result").getString("cognoms"));
        assertEquals(1, sqlite("SELECT COUNT(*) FROM usuari WHERE id=1 AND nom='Anna Maria'"));
    }

    @Test
    public void failedProfileUpdateShowsErrorAndKeepsEdits() throws Exception {
        PerfilActivity perfil = openPerfil();
        // The password was changed elsewhere: the server refuses the one stored here.
        EntityUsuari stale = DataManager.getInstance().getUsuari().clone();
        stale.setContrasenya("antiga");
        DataManager.getInstance().modifyUsuari(stale);

        type(perfil, R.id.editTelefon, "699000000");
        click(perfil, R.id.btnOk);
        String error = perfil.getString(R.string.httpRestError);
        idleUntil(() -> error.equals(dialogMessage()));

        // The screen stays open with the typed phone, while the server and the local row both keep
        // the old one.
        assertFalse(perfil.isFinishing());
        assertEquals("699000000", text(perfil, R.id.editTelefon));
        assertEquals("600111222", server("usuari").getJSONObject("result").getString("telefon"));
        assertEquals(1, sqlite("SELECT COUNT(*) FROM usuari WHERE id=1 AND telefon='600111222'"));
    }

    @Test
    public void profileStoredWithoutNameOrPhoneNeedsAChange() throws Exception {
        MenuActivity menu = signIn();
        // Clears the name, surname and phone in the local row only.
        store("UPDATE usuari SET nom=NULL, cognoms=NULL, telefon=NULL WHERE id=1");
        click(menu, R.id.btnPerfil);
        PerfilActivity perfil = open(menu, PerfilActivity.class);
        // The test waits on the email, since the name field stays empty here.
        idleUntil(() -> text(perfil, R.id.editEmail).length() > 0);

        click(perfil, R.id.btnOk);
        // Empty fields left empty still count as unchanged.
        assertEquals(perfil.getString(R.string.valorsNoModificats), dialogMessage());
        type(perfil, R.id.editTelefon, "699000000");
        click(perfil, R.id.btnOk);
        idleUntil(perfil::isFinishing);
        assertEquals("699000000", server("usuari").getJSONObject("result").getString("telefon"));
    }
}
