/*
 * Binds each menu button to the activity at the same index in the two parallel arrays, so a tap
 * starts that screen on top of the menu; the arrays must keep the same length and order, because
 * onCreate reads SCREENS with the index it uses for BUTTONS.
 */
package cat.cordecor.crm.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cat.cordecor.crm.R;
import cat.cordecor.crm.util.Log;
import cat.cordecor.crm.util.Utils;

/**
 * Menú principal després del login: obre cadascuna de les sis pantalles.
 */
public class MenuActivity extends Activity {
	
	// Botons del menú i la pantalla que obre cadascun, en el mateix ordre
	private static final int[] BUTTONS = { R.id.btnEmpreses, R.id.btnContactes, R.id.btnProductes,
		R.id.btnComandes, R.id.btnMapa, R.id.btnPerfil };
	/**
	 * Indexed with the same i as BUTTONS; a button added without a screen here would throw
	 * ArrayIndexOutOfBoundsException in onCreate.
	 */
	private static final Class<?>[] SCREENS = { EmpresaLlistatActivity.class, ContacteLlistatActivity.class,
		ProducteLlistatActivity.class, ComandaLlistatActivity.class, MapaActivity.class, PerfilActivity.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("MenuActivity.onCreate()");
		
		// The layout must be set before the findViewById calls below, or they return null.
		setContentView(R.layout.activity_menu);
		Utils.configTopActivity(this, getString(R.string.app_name));
		
		for (int i=0; i<BUTTONS.length; i++) {
			// Copied into a final local so each anonymous listener captures its own screen rather
			// than the loop index.
			final Class<?> screen = SCREENS[i];
			findViewById(BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(MenuActivity.this, screen));
				}
			});
		}
	}
}
