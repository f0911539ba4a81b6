package cat.cordecor.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cat.cordecor.crm.activity.MenuActivity;
import cat.cordecor.crm.database.DataManager;
import cat.cordecor.crm.database.DataRuntime;
import cat.cordecor.crm.http.HttpManager;
import cat.cordecor.crm.http.HttpMethods;

import crmserver.CrmServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app in Robolectric against the REST server stand-in, as a user would: from the launcher,
 * through each screen, following the intents the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CrmTestCase {
    protected static final String EMAIL = "anna@cordecor.cat";
    protected static final String PASSWORD = "anna123";
    private static CrmServer server;

    @Before
    public void startServerAndForgetAppState() throws Exception {
        if (server == null) {
            server = CrmServer.start(new File("stubs/server/seed.json"));
            System.setProperty("crm.server", server.url());
        }
        server.reset();
        forgetProcessState();
    }

    /** What a new process would not hold: the DataManager singleton and the DataRuntime caches. */
    protected static void forgetProcessState() throws Exception {
        Field instance = DataManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        for (Field cache : DataRuntime.class.getDeclaredFields()) {
            if (Modifier.isStatic(cache.getModifiers())) {
                cache.setAccessible(true);
                cache.set(null, null);
            }
        }
    }

    /** Starts the manifest's launcher activity. */
    protected static Activity launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Signs in with the given pair on the launcher's form. */
    protected static Activity submitLogin(String email, String password) throws Exception {
        return submitLogin(launch(), email, password);
    }

    protected static Activity submitLogin(Activity login, String email, String password) {
        type(login, R.id.editEmail, email);
        type(login, R.id.editPassword, password);
        click(login, R.id.btnLogin);
        return login;
    }

    /** Signs in as the seeded user and opens the menu that the login starts. */
    protected static MenuActivity signIn() throws Exception {
        Activity login = submitLogin(EMAIL, PASSWORD);
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        return open(login, MenuActivity.class);
    }

    /** Signs in, taps the menu entry and waits for the list screen it opens to fill its ListView. */
    protected static <T extends Activity> T openList(int menuButton, Class<T> screen) throws Exception {
        return openList(menuButton, screen, null);
    }

    /** The same, with the stored data first changed by {@code storedSql} (see {@link #store}). */
    protected static <T extends Activity> T openList(int menuButton, Class<T> screen, String storedSql, Object... args) throws Exception {
        MenuActivity menu = signIn();
        if (storedSql != null) store(storedSql, args);
        click(menu, menuButton);
        T list = open(menu, screen);
        idleUntil(() -> rows(list).getAdapter() != null);
        return list;
    }

    protected static ListView rows(Activity list) {
        return (ListView) list.findViewById(R.id.listView);
    }

    /** Types into the search box and waits for the list to show that many rows. */
    protected static void search(Activity list, String text, int expected) {
        type(list, R.id.inputSearch, text);
        idleUntil(() -> rows(list).getAdapter().getCount() == expected);
    }

    /** The text of one view of one row, as the list's adapter draws it. */
    protected static String rowText(Activity list, int position, int id) {
        return text(rows(list).getAdapter().getView(position, null, rows(list)), id);
    }

    /** Row {@code position} drawn into the view that row {@code previous} was drawn in, as a scrolling list reuses it. */
    protected static View reusedRow(Activity list, int position, int previous) {
        View row = rows(list).getAdapter().getView(previous, null, rows(list));
        return rows(list).getAdapter().getView(position, row, rows(list));
    }

    /** Builds the activity that {@code from} started last, after checking its class. */
    protected static <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Hands the result that {@code child} set, once it has finished, back to the activity that started it. */
    protected static void returnResult(Activity parent, Activity child) {
        idleUntil(child::isFinishing);
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** Answers the camera request that {@code screen} made last with a photo, as a camera app would. */
    protected static void takePhoto(Activity screen) {
        Intent camera = shadowOf(screen).getNextStartedActivity();
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background tasks go on meanwhile. */
    protected static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    protected static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    protected static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The message of the alert dialog, not a progress dialog, that shows now; null if none. */
    protected static String dialogMessage() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                return shadowOf((AlertDialog) dialog).getMessage().toString();
            }
        }
        return null;
    }

    /** One number read from the app's SQLite file. */
    protected static long sqlite(String sql, String... args) {
        String path = RuntimeEnvironment.getApplication().getDatabasePath("cordecor.sqlite").getPath();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            db.close();
        }
    }

    /** Changes the app's SQLite file as an earlier run could have left it; the app reads it again as a new process would. */
    protected static void store(String sql, Object... args) throws Exception {
        String path = RuntimeEnvironment.getApplication().getDatabasePath("cordecor.sqlite").getPath();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        try {
            db.execSQL(sql, args);
        } finally {
            db.close();
        }
        forgetProcessState();
    }

    /** A GET to the server as the seeded user, through the app's own HTTP code. */
    protected static JSONObject server(String resource) throws Exception {
        return new JSONObject(HttpMethods.doGet(HttpManager.REST_URL + resource, EMAIL, PASSWORD));
    }

    /** The row with this id in a list the server gives the seeded user, or null. */
    protected static JSONObject serverRow(String resource, int id) throws Exception {
        JSONArray all = server(resource).getJSONArray("result");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("id") == id) return all.getJSONObject(i);
        }
        return null;
    }

    /** The file whose bitmap the image view shows, or null. */
    protected static String shownFile(View image) {
        Drawable drawable = ((ImageView) image).getDrawable();
        return drawable instanceof BitmapDrawable ? shadowOf(((BitmapDrawable) drawable).getBitmap()).getCreatedFromPath() : null;
    }

    protected static File localFile(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }
}
