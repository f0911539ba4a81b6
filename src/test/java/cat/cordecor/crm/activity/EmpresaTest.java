/*
 * Drives the company screens the same way, checking the list adapter, the server JSON and the
 * SQLite file after each action, and also checks the map screen's camera and markers. Three
 * companies start out listed, ids 3, 5 and 8, and the next one created gets id 9. Logos are named
 * empresa_<id>, .png as first stored and .jpg once the camera replaces them.
 */
package cat.cordecor.crm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;

import cat.cordecor.crm.CrmTestCase;
import cat.cordecor.crm.R;
import cat.cordecor.crm.database.EntityEmpresa;
import cat.cordecor.crm.http.HttpImage;
import cat.cordecor.crm.http.HttpManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.json.JSONObject;
import org.junit.Test;

/** Companies: list and search, create, edit, and the map. */
public class EmpresaTest extends CrmTestCase {

    /**
     * Gives null when the server lists no company with that id.
     */
    private static JSONObject onServer(int id) throws Exception {
        return serverRow("empreses", id);
    }

    @Test
    public void listShowsCompaniesWithLogosAndSearchNarrowsAndWidens() throws Exception {
        EmpresaLlistatActivity list = openList(R.id.btnEmpreses, EmpresaLlistatActivity.class);
        ListAdapter adapter = rows(list).getAdapter();

        // The top bar shows the companies menu label, not the app name the menu sets.
        assertEquals(list.getString(R.string.menu_empreses), text(list, R.id.topTitle));
        assertEquals(3, adapter.getCount());
        assertEquals("Fusteria Garriga", rowText(list, 0, R.id.textTop));
        View row = adapter.getView(0, null, rows(list));
        // A company with a logo shows the image view, decoded from the png in the app's files
        // directory.
        assertEquals(View.VISIBLE, row.findViewById(R.id.image).getVisibility());
        assertEquals(localFile("empresa_3.png").getPath(), shownFile(row.findViewById(R.id.image)));

        // The search also matches addresses: this text fits one company, while "carrer" fits two.
        search(list, "carrer de s", 1);
        assertEquals("Fusteria Garriga", ((EntityEmpresa) rows(list).getAdapter().getItem(0)).getNom());
        search(list, "carrer", 2);
        search(list, "", 3);
        // Upper-case text still matches, so the comparison ignores case.
        search(list, "MOBLES", 1);
        // Text that replaces the search rather than extending it searches every company again.
        search(list, "major 3", 1);
    }

    @Test
    public void companyStoredWithoutAddressOrEmailIsListedSearchedAndEdited() throws Exception {
        // Sets company 5's optional fields to NULL in SQLite; store then drops the caches so the
        // list reads the nulls afresh.
        EmpresaLlistatActivity list = openList(R.id.btnEmpreses, EmpresaLlistatActivity.class,
            "UPDATE empresa SET direccio=NULL, email=NULL, telefon=NULL, ciutat=NULL WHERE id=5");
        // Row 1 is drawn into row 0's view, so the empty texts below show that null fields
        // overwrite the reused text.
        View row = reusedRow(list, 1, 0);
        assertEquals("Mobles Roca", text(row, R.id.textTop));
        assertEquals("", text(row, R.id.textDown));
        assertEquals("", text(row, R.id.textRight));
        // An address search must skip the company whose address is now null without failing.
        search(list, "garriga", 1);
        search(list, "", 3);

        rows(list).performItemClick(null, 1, 0);
        EmpresaEdicioActivity edit = open(list, EmpresaEdicioActivity.class);
        // An unchanged submit is refused even though several stored values are null.
        click(edit, R.id.btnOk);
        assertEquals(edit.getString(R.string.valorsNoModificats), dialogMessage());
        // A new logo alone is a change.
        click(edit, R.id.image);
        takePhoto(edit);
        click(edit, R.id.btnOk);
        returnResult(list, edit);

        // The camera logo replaces the png with a jpg named after the same id.
        assertEquals("empresa_5.jpg", onServer(5).getString("logo"));
        assertEquals(1, sqlite("SELECT COUNT(*) FROM empresa WHERE id=5 AND logo='empresa_5.jpg'"));
    }

    @Test
    public void createNeedsNomThenStoresCompanyWithUploadedPhoto() throws Exception {
        EmpresaLlistatActivity list = openList(R.id.btnEmpreses, EmpresaLlistatActivity.class);
        click(list, R.id.btnAfegir);
        EmpresaEdicioActivity edit = open(list, EmpresaEdicioActivity.class);
        // A company being created hides the btnComandaLayout row.
        assertEquals(View.GONE, edit.findViewById(R.id.btnComandaLayout).getVisibility());

        click(edit, R.id.btnOk);
        assertEquals(edit.getString(R.string.omplirCamps) + " Nom", dialogMessage());
        // The refused submit sent nothing: the server still lists three companies.
        assertEquals(3, onServerCount());

        type(edit, R.id.editNom, "Cuines Ribas");
        type(edit, R.id.editDireccio, "Carrer Nou 7");
        // Coordinates are typed as text; the server then holds 41.72 as a number.
        type(edit, R.id.editLatitud, "41.72");
        type(edit, R.id.editLongitud, "1.82");
        click(edit, R.id.image);
        takePhoto(edit);
        click(edit, R.id.btnOk);
        returnResult(list, edit);

        idleUntil(() -> rows(list).getAdapter().getCount() == 4);
        // The new company is appended at position 3 with the id the server gave it.
        EntityEmpresa created = (EntityEmpresa) rows(list).getAdapter().getItem(3);
        assertEquals(9, created.getId());
        assertEquals("empresa_9.jpg", created.getLogo());
        assertTrue(localFile("empresa_9.jpg").length() > 0);
        JSONObject stored = onServer(9);
        assertEquals("Cuines Ribas", stored.getString("nom"));
        assertEquals("empresa_9.jpg", stored.getString("logo"));
        assertEquals(41.72, stored.getDouble("latitud"), 1e-9);
        assertTrue(HttpImage.download(HttpManager.DOWNLOAD_URL + "empresa_9.jpg", "servida.jpg"));
        // The file served back is the same size as the local photo that was uploaded.
        assertEquals(localFile("empresa_9.jpg").length(), localFile("servida.jpg").length());
        assertEquals(1, sqlite("SELECT COUNT(*) FROM empresa WHERE id=9 AND logo='empresa_9.jpg'"));
    }

    /**
     * Counts the companies the server lists for the signed-in user.
     */
    private static int onServerCount() throws Exception {
        return server("empreses").getJSONArray("result").length();
    }

    @Test
    public void editNeedsAChangeThenUpdatesServerDatabaseAndRow() throws Exception {
        EmpresaLlistatActivity list = openList(R.id.btnEmpreses, EmpresaLlistatActivity.class);
        rows(list).performItemClick(null, 1, 0);
        EmpresaEdicioActivity edit = open(list, EmpresaEdicioActivity.class);
        assertEquals("Mobles Roca", text(edit, R.id.editNom));
        // An existing company shows the btnComandaLayout row.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.btnComandaLayout).getVisibility());

        click(edit, R.id.btnOk);
        assertEquals(edit.getString(R.string.valorsNoModificats), dialogMessage());

        // Only the email changes; the name check below shows the update kept the other fields.
        type(edit, R.id.editEmail, "comandes@mobles.cat");
        click(edit, R.id.btnOk);
        returnResult(list, edit);

        // In a company row, textRight shows the email.
        assertEquals("comandes@mobles.cat", rowText(list, 1, R.id.textRight));
        assertEquals("comandes@mobles.cat", onServer(5).getString("email"));
        assertEquals("Mobles Roca", onServer(5).getString("nom"));
        assertEquals(1, sqlite("SELECT COUNT(*) FROM empresa WHERE id=5 AND email='comandes@mobles.cat'"));
    }

    @Test
    public void mapCentresOnBarcelonaWithOneMarkerPerLocatedCompany() throws Exception {
        MenuActivity menu = signIn();
        click(menu, R.id.btnMapa);
        MapaActivity mapa = open(menu, MapaActivity.class);
        GoogleMap map = ((SupportMapFragment) mapa.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        // The map is set up asynchronously, so this waits until the screen has positioned its
        // camera.
        idleUntil(() -> map.getCameraPosition() != null);

        assertEquals(41.39483307195529, map.getCameraPosition().target.latitude, 1e-12);
        assertEquals(2.148767850000013, map.getCameraPosition().target.longitude, 1e-12);
        // Companies 3 and 5 have coordinates; company 8 sits at 0,0 and gets none.
        assertEquals(2, map.getMarkers().size());
        // Markers come in list order, company 3 before company 5.
        assertEquals("Fusteria Garriga", map.getMarkers().get(0).getTitle());
        // The marker sits at company 3's stored latitude.
        assertEquals(41.3755, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals("Mobles Roca", map.getMarkers().get(1).getTitle());
    }
}
