/*
 * Shows a map that moves to a fixed point and marks each stored company that has coordinates.
 * onCreate sets the layout, takes the map from the fragment and titles the screen, then loads the
 * companies from DataManager in the background. configView runs after the load whatever its
 * outcome: it animates the camera to the fixed position and then adds one titled marker per
 * located company.
 */
package cat.cordecor.crm.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;

import cat.cordecor.crm.R;
import cat.cordecor.crm.database.DataManager;
import cat.cordecor.crm.database.EntityEmpresa;
import cat.cordecor.crm.util.Log;
import cat.cordecor.crm.util.Utils;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapaActivity extends FragmentActivity {
	private GoogleMap map;
	private SparseArray<EntityEmpresa> empreses;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.translate_right_in, R.anim.translate_right_out);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("MapaActivity.onCreate()");
		
		overridePendingTransition(R.anim.translate_left_in, R.anim.translate_left_out);
		setContentView(R.layout.activity_mapa);
		
		// The map is taken from the fragment at once, so configView can use it when the load
		// finishes.
		map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		
		Utils.configTopActivity(this, getString(R.string.menu_mapa));
		
		Utils.executeAsync(new Utils.AsyncListener() {
			@Override
			public boolean runBackground() {
				empreses = DataManager.getInstance().getEmpreses();
				return empreses != null;
			}
			
			@Override
			public void runPost(boolean success) {
				// configView runs even when the load failed; a null empreses then only moves the
				// camera.
				configView();
			}
		});
	}
	
	private void configView() {
		Log.i("MapaActivity.configView()");

		LatLng barcelona = new LatLng(41.39483307195529, 2.148767850000013);

		// Construct a CameraPosition focusing on Barcelona and animate the camera to that position.
		CameraPosition camPos = new CameraPosition.Builder()
									.target(barcelona)   // Sets the center of the map to Barcelona
									.zoom(13)            // Sets the zoom
									.tilt(70)            // Sets the tilt of the camera to 70 degrees
									.build();            // Creates a CameraPosition from the builder

		CameraUpdate camUpd = CameraUpdateFactory.newCameraPosition(camPos);
		map.animateCamera(camUpd);
		
		if (empreses != null) {
			int size = empreses.size();
			for (int i=0; i<size; i++) {
				EntityEmpresa entity = empreses.valueAt(i);
				
				// A value of exactly 0.0 on either axis counts as unset, so such a company gets no
				// marker.
				if (entity != null && entity.getLatitud() != 0.0 && entity.getLongitud() != 0.0) {
					LatLng latLng = new LatLng(entity.getLatitud(), entity.getLongitud());
					// Each marker's title is the company name.
					MarkerOptions marker = new MarkerOptions().position(latLng).title(entity.getNom());
					map.addMarker(marker);
				}
			}
		}
	}
}
