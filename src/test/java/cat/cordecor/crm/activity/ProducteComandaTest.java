/*
 * Tests product browsing and orders through their activities. The product list is checked for its
 * row count, Catalan money format, downloaded photos, search and detail screen. A new order starts
 * from a company's screen. The order screen refuses an empty order, then opens the product list in
 * order mode, where pick sets quantities, and gets the choice back through returnResult. It
 * uploads a description and total built from the picked lines. The order list is checked for its
 * rows, search by company, its read-only view, and an order whose company is not stored.
 */
package cat.cordecor.crm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.NumberPicker;

import cat.cordecor.crm.CrmTestCase;
import cat.cordecor.crm.R;
import cat.cordecor.crm.http.HttpManager;
import cat.cordecor.crm.http.HttpMethods;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Products (list, search, detail), a new order from a company, and the order list with its history view. */
public class ProducteComandaTest extends CrmTestCase {

    @Test
    public void productListShowsPricesAndPhotosSearchesAndOpensDetail() throws Exception {
        // Opens the list through the given menu button.
        ProducteLlistatActivity list = openList(R.id.btnProductes, ProducteLlistatActivity.class);

        assertEquals(3, rows(list).getAdapter().getCount());
        // Outside order mode the list has no footer.
        assertEquals(View.GONE, list.findViewById(R.id.layoutFooter).getVisibility());
        assertEquals("Cadira de roure", rowText(list, 0, R.id.textViewName));
        assertEquals("85,50 €", rowText(list, 0, R.id.textViewPrice));
        // Prices use a dot for thousands and a comma for decimals: 1420 gives "1.420,00 €".
        assertEquals("1.420,00 €", rowText(list, 1, R.id.textViewPrice));
        // Builds row 1 straight from the adapter, to inspect views that rowText does not reach.
        View taula = rows(list).getAdapter().getView(1, null, rows(list));
        // No quantity is shown outside order mode.
        assertEquals(View.GONE, taula.findViewById(R.id.viewAmount).getVisibility());
        assertEquals(localFile("producte_2.png").getPath(), shownFile(taula.findViewById(R.id.image)));

        // In these calls the last argument is the number of rows the search must leave.
        search(list, "roure", 1);
        // Text that replaces the search rather than extending it searches every product again.
        search(list, "TAULA", 1);
        // After the search the table is row 0, so the detail opened is the table's.
        rows(list).performItemClick(null, 0, 0);
        ProducteDetallActivity detall = open(list, ProducteDetallActivity.class);
        assertEquals("Taula de noguera", text(detall, R.id.editNom));
        assertEquals("TN-02", text(detall, R.id.editCodi));
        assertEquals("Taula de menjador per a sis", text(detall, R.id.editDescripcio));
        // The detail price is the plain double with the euro sign, not the list's money format.
        assertEquals("1420.0 €", text(detall, R.id.editPreu));
    }

    /** In the product list in order mode, taps the row and picks the quantity in the dialog. */
    private static void pick(ProducteLlistatActivity list, int position, int quantity) {
        rows(list).performItemClick(null, position, 0);
        // The row click has just opened the quantity dialog, so it is the latest dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.numberPicker)).setValue(quantity);
        dialog.findViewById(R.id.btnOK).performClick();
        // After OK the row shows the chosen quantity.
        assertEquals(Integer.toString(quantity), rowText(list, position, R.id.viewAmount));
    }

    @Test
    public void newOrderFromCompanyNeedsProductsThenUploadsIt() throws Exception {
        EmpresaLlistatActivity empreses = openList(R.id.btnEmpreses, EmpresaLlistatActivity.class);
        rows(empreses).performItemClick(null, 0, 0);
        EmpresaEdicioActivity empresa = open(empreses, EmpresaEdicioActivity.class);
        click(empresa, R.id.btnComanda);
        ComandaEdicioActivity comanda = open(empresa, ComandaEdicioActivity.class);
        // The company name is filled in after the screen opens, so the test waits for it.
        idleUntil(() -> text(comanda, R.id.textEmpresa).equals("Fusteria Garriga"));

        click(comanda, R.id.btnOk);
        // An order with no products is refused, and the server still has only its one order.
        assertEquals(comanda.getString(R.string.comanda_omplir), dialogMessage());
        assertEquals(1, server("comandes").getJSONArray("result").length());

        click(comanda, R.id.btnProductes);
        ProducteLlistatActivity productes = open(comanda, ProducteLlistatActivity.class);
        // The adapter is set after the activity opens; until then rows has no adapter.
        idleUntil(() -> rows(productes).getAdapter() != null);
        // In order mode the footer with its OK button is shown.
        assertEquals(View.VISIBLE, productes.findViewById(R.id.layoutFooter).getVisibility());
        pick(productes, 0, 2);
        pick(productes, 1, 1);
        click(productes, R.id.btnOk);
        // Hands the product list's result back to the order screen, which builds the text and
        // total from it.
        returnResult(comanda, productes);

        // One line per product, "- (quantity) name [code]", each ending in CRLF.
        String descripcio = "- (2) Cadira de roure [CR-01]\r\n- (1) Taula de noguera [TN-02]\r\n";
        assertEquals(descripcio, text(comanda, R.id.textDescripcio));
        // 2 × 85,50 + 1 × 1.420,00 = 171 + 1420 = 1591, shown as "1.591,00 €".
        assertEquals("1.591,00 €", text(comanda, R.id.textTotal));
        click(comanda, R.id.btnOk);
        idleUntil(comanda::isFinishing);

        // The new order follows the existing one and gets id 2.
        JSONObject stored = server("comandes").getJSONArray("result").getJSONObject(1);
        assertEquals(2, stored.getInt("id"));
        assertEquals(1, stored.getInt("usuari"));
        assertEquals(3, stored.getInt("empresa"));
        assertEquals(descripcio, stored.getString("descripcio"));
        assertEquals(1591.0, stored.getDouble("total"), 1e-9);
        // The date is stored as day-month-year and time, two digits each except a four-digit year.
        assertTrue(stored.getString("data").matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(1, sqlite("SELECT COUNT(*) FROM comanda WHERE id=2 AND empresa=3 AND usuari=1 AND total=1591"));
    }

    @Test
    public void orderListShowsCompanyDateTotalSearchesByCompanyAndOpensHistory() throws Exception {
        ComandaLlistatActivity list = openList(R.id.btnComandes, ComandaLlistatActivity.class);

        // The list holds only the signed-in user's one order.
        assertEquals(1, rows(list).getAdapter().getCount());
        assertEquals("Fusteria Garriga", rowText(list, 0, R.id.textTop));
        assertEquals("02-12-2026 10:15:00", rowText(list, 0, R.id.textDown));
        // 2 × 85,50 = 171,00.
        assertEquals("171,00 €", rowText(list, 0, R.id.textRight));
        // Orders are searched by company name, ignoring case; empty text brings all rows back.
        search(list, "roca", 0);
        search(list, "", 1);
        search(list, "GARR", 1);

        rows(list).performItemClick(null, 0, 0);
        ComandaEdicioActivity comanda = open(list, ComandaEdicioActivity.class);
        assertEquals("Fusteria Garriga", text(comanda, R.id.textEmpresa));
        assertEquals("- (2) Cadira de roure [CR-01]\r\n", text(comanda, R.id.textDescripcio));
        assertEquals("171,00 €", text(comanda, R.id.textTotal));
        // An existing order opens read-only: no product button and no footer.
        assertEquals(View.GONE, comanda.findViewById(R.id.btnProductesLayout).getVisibility());
        assertEquals(View.GONE, comanda.findViewById(R.id.layoutFooter).getVisibility());
    }

    @Test
    public void orderWhoseCompanyIsNotStoredIsListedAndOpensWithoutIt() throws Exception {
        // PUT with no id adds an order on the server for company 99, which is not among the stored
        // companies.
        HttpMethods.doPut(HttpManager.REST_URL + "comanda", new JSONObject().put("empresa", 99)
            .put("descripcio", "- (1) Prestatgeria [PR-03]\r\n").put("total", 129.9).put("data", "05-12-2026 09:30:00").toString(), EMAIL, PASSWORD);
        ComandaLlistatActivity list = openList(R.id.btnComandes, ComandaLlistatActivity.class);

        assertEquals(2, rows(list).getAdapter().getCount());
        View row = reusedRow(list, 1, 0);
        // An unknown company gives an empty name and a hidden image rather than an error; the
        // total is still shown.
        assertEquals("", text(row, R.id.textTop));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.image).getVisibility());
        assertEquals("129,90 €", text(row, R.id.textRight));

        rows(list).performItemClick(null, 1, 0);
        ComandaEdicioActivity comanda = open(list, ComandaEdicioActivity.class);
        // The order opens with no company but keeps its date and total.
        assertEquals("", text(comanda, R.id.textEmpresa));
        assertEquals("05-12-2026 09:30:00", text(comanda, R.id.textData));
        assertEquals("129,90 €", text(comanda, R.id.textTotal));
    }
}
