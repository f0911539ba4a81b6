/*
 * Shows one product passed in the starting intent under EXTRA_ENTITY: its name, code, description,
 * price with a euro sign, and a photo loaded from a local file. Everything is done in onCreate. A
 * missing entity, a null text value or an unreadable photo leaves the matching view as the layout
 * defines it.
 */
package cat.cordecor.crm.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import cat.cordecor.crm.R;
import cat.cordecor.crm.database.EntityProducte;
import cat.cordecor.crm.util.Log;
import cat.cordecor.crm.util.Utils;

public class ProducteDetallActivity extends Activity {
	/**
	 * Intent extra key for the Parcelable EntityProducte to show.
	 */
	public static final String EXTRA_ENTITY = "entity";
	private EntityProducte entity;
	private ImageView image;
	private TextView editNom;
	private TextView editCodi;
	private TextView editDescripcio;
	private TextView editPreu;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.translate_right_in, R.anim.translate_right_out);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("ProducteDetallActivity.onCreate()");
		
		overridePendingTransition(R.anim.translate_left_in, R.anim.translate_left_out);
		setContentView(R.layout.activity_producte_detall);
		
		Utils.configTopActivity(this, getString(R.string.producte_title));
		
		// The entity is null when the extra is absent, and then none of the views are filled.
		entity = getIntent().getParcelableExtra(EXTRA_ENTITY);
		image = (ImageView) findViewById(R.id.image);
		editNom = (TextView) findViewById(R.id.editNom);
		editCodi = (TextView) findViewById(R.id.editCodi);
		editDescripcio = (TextView) findViewById(R.id.editDescripcio);
		editPreu = (TextView) findViewById(R.id.editPreu);
		
		if (entity != null) {
			if (entity.getNom() != null) {
				editNom.setText(entity.getNom());	
			}
			
			if (entity.getCodi() != null) {
				editCodi.setText(entity.getCodi());	
			}
			
			if (entity.getDescripcio() != null) {
				editDescripcio.setText(entity.getDescripcio());
			}
			
			// Double.toString formats the price, so 12.5 becomes "12.5 €" and 3 becomes "3.0 €".
			editPreu.setText(Double.toString(entity.getPreu()) + " €");
			
			String path = null;
			if (entity.getFoto() != null) {
				path = Utils.getAbsolutePath(entity.getFoto());
			}
			
			// The image is set only when the path is non-empty and decodeFile returns a bitmap;
			// otherwise the view keeps its layout image.
			if (path != null && path.length() > 0) {
				Bitmap bmp = BitmapFactory.decodeFile(path);
				if (bmp != null) {
					image.setImageBitmap(bmp);
				}
			}
		}
	}
}
