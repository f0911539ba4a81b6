/*
 * Starts the app from its launcher with a fresh process state and checks that the application
 * object is App, that its static context is set, and that the first screen is the login form with
 * all three inputs visible.
 */
package cat.cordecor.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cat.cordecor.crm.activity.LoginActivity;

import org.junit.Test;

/** The app starts in its host: the manifest's launcher, with App as its application. */
public class AppTest extends CrmTestCase {

    @Test
    public void launcherCreatesAppAndShowsSignInFormWithNoStoredUser() throws Exception {
        // setup() has run onCreate, onStart and onResume before the checks.
        Activity login = launch();

        assertTrue(login.getApplication() instanceof App);
        assertNotNull(App.getAppContext());
        assertEquals(LoginActivity.class, login.getClass());
        assertTrue(login.findViewById(R.id.editEmail).isShown());
        assertTrue(login.findViewById(R.id.editPassword).isShown());
        assertTrue(login.findViewById(R.id.btnLogin).isShown());
    }
}
