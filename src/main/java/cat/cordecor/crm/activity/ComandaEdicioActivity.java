/*
 * Shows one order for a company, either read-only when an existing order arrives in the intent or
 * as a new order built from products picked in ProducteLlistatActivity. In new-order mode the user
 * and product map load on a background thread, and configView runs only after that, so the button
 * listeners are attached only then. Picked quantities come back through onActivityResult, and
 * showQuantitats rebuilds the description text and the total from them using the product map.
 * insertComanda sends those two values to the server, and a successful upload closes the screen
 * through onBackPressed.
 */
package cat.cordecor.crm.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cat.cordecor.crm.R;
import cat.cordecor.crm.database.DataManager;
import cat.cordecor.crm.database.EntityComanda;
import cat.cordecor.crm.database.EntityEmpresa;
import cat.cordecor.crm.database.EntityProducte;
import cat.cordecor.crm.database.EntityUsuari;
import cat.cordecor.crm.http.HttpManager;
import cat.cordecor.crm.util.CurrencyLocale;
import cat.cordecor.crm.util.Log;
import cat.cordecor.crm.util.Utils;

import java.util.ArrayList;

public class ComandaEdicioActivity extends Activity {
	
	public static final String EXTRA_EMPRESA = "empresa";
	public static final String EXTRA_COMANDA = "comanda";
	
	/**
	 * Request code checked in the onActivityResult switch; it only needs to differ from this
	 * activity's other request codes.
	 */
	private static final int SELECT_PRODUCTES = 78;
	
	private ProgressDialog progressDialog = null;
	
	/**
	 * True when an existing order was passed in; configView then fills the texts from that order
	 * and hides the product picker and the footer.
	 */
	private boolean modeHistory = false;
	
	private EntityComanda comanda;
	private EntityEmpresa empresa;
	private EntityUsuari user;
	
	/**
	 * Products keyed by id and looked up with ProducteQuantitat.producte; this map is loaded only
	 * in new-order mode.
	 */
	private SparseArray<EntityProducte> productes;
	private ArrayList<ProducteLlistatActivity.ProducteQuantitat> quantitats;
	
	/**
	 * Recomputed by each showQuantitats call and read by btnOk and insertComanda; it stays 0 until
	 * priced products are picked, so btnOk then shows dialogCampsBuits.
	 */
	private double total;
	private String descripcio;
	
	private ImageView image;
	private TextView textEmpresa, textData, textDescripcio, textTotal;
	private ImageButton btnProductes, btnOk;
	private LinearLayout btnProductesLayout, layoutFooter;

	/**
	 * Plays the slide-right transition, mirroring the slide-left one in onCreate; insertComanda
	 * also calls this to close the screen after a successful upload.
	 */
	public void onBackPressed(){

		super.onBackPressed();
		
		overridePendingTransition(R.anim.translate_right_in,R.anim.translate_right_out);
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("ComandaEdicioActivity.onCreate()");
		
		overridePendingTransition(R.anim.translate_left_in, R.anim.translate_left_out);
		
		setContentView(R.layout.activity_comanda_edicio);
		
		Utils.configTopActivity(this, getString(R.string.comanda_title));
		
		Intent intent = getIntent();
		empresa = intent.getParcelableExtra(EXTRA_EMPRESA);
		comanda = intent.getParcelableExtra(EXTRA_COMANDA);
		
		if(comanda!=null){
			
			modeHistory=true;
			configView();
		}
		else{
			modeHistory=false;
			
			Utils.executeAsync(new Utils.AsyncListener(){

				@Override
				public boolean runBackground() {
					
					// Returns false when no user is stored, whatever the product load gives.
					user = DataManager.getInstance().getUsuari();
					productes = DataManager.getInstance().getProductes();
					
					if(user==null)
						return false;
					else
						return true;
				}

				@Override
				public void runPost(boolean ok) {
					
					configView();
					
					// Without a stored user no order can be made
					btnProductes.setEnabled(ok);
					btnOk.setEnabled(ok);
				}
			});
		}
	}
	
	/**
	 * Views are looked up here rather than in onCreate, so showQuantitats skips its work until
	 * this has run. The final showQuantitats call shows any list that has already been returned.
	 */
	private void configView(){
		
		image = (ImageView) findViewById(R.id.image);
		textEmpresa = (TextView) findViewById(R.id.textEmpresa);
		textData = (TextView) findViewById(R.id.textData);
		textDescripcio = (TextView) findViewById(R.id.textDescripcio);
		textTotal = (TextView) findViewById(R.id.textTotal);
		btnProductes = (ImageButton) findViewById(R.id.btnProductes);
		btnProductesLayout = (LinearLayout) findViewById(R.id.btnProductesLayout);
		btnOk = (ImageButton) findViewById(R.id.btnOk);
		layoutFooter = (LinearLayout) findViewById(R.id.layoutFooter);
		
		if(empresa!=null&&empresa.getNom()!=null)
			textEmpresa.setText(empresa.getNom());
		
		// Starting from an empty path means a company without a logo skips decoding; the check
		// below covers both an empty path and a null from Utils.getAbsolutePath.
		String path = "";
		if(empresa!=null&&empresa.getLogo()!=null)
			path = Utils.getAbsolutePath(empresa.getLogo());

		if(path!=null&&path.length()>0){
			
			// decodeFile returns null for a missing or undecodable file, which leaves the layout's
			// default image in place.
			Bitmap bmp = BitmapFactory.decodeFile(path);
			if(bmp!=null)
				image.setImageBitmap(bmp);
		}
		
		if(modeHistory){
			
			if(comanda.getData()!=null)
				textData.setText(comanda.getData());
			if(comanda.getDescripcio()!=null)
				textDescripcio.setText(comanda.getDescripcio());
			
			textTotal.setText(CurrencyLocale.doubleToString(comanda.getTotal(), true));
			
			btnProductesLayout.setVisibility(View.GONE);
			layoutFooter.setVisibility(View.GONE);
		}
		else{
			
			btnProductes.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {

					// Empties the previous pick first. With no items, showQuantitats sets
					// descripcio to "" and total to 0, so a cancelled pick leaves nothing stale
					// for btnOk.
					if(quantitats!=null){
						
						quantitats.clear();
						showQuantitats();
					}
					
					Intent intent = new Intent(ComandaEdicioActivity.this,ProducteLlistatActivity.class);
					// The chosen list comes back in onActivityResult.
					intent.putExtra(ProducteLlistatActivity.EXTRA_MODECOMANDA, true);
					startActivityForResult(intent, SELECT_PRODUCTES);
				}
			});
			
			btnOk.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {

					// A total of 0 or less means nothing priced was picked.
					if( total <= 0 )
				    	dialogCampsBuits();
				    else{
				    	
				    	insertComanda();
				    }
				}
			});
		}
		
		showQuantitats();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.i("ComandaEdicioActivity.onActivityResult()");
		
		switch (requestCode) {
		case SELECT_PRODUCTES:
			
			if( resultCode == RESULT_OK ){
				
				// Replaces the whole list, so each pick starts a new order instead of adding to
				// the last one.
				quantitats = data.getParcelableArrayListExtra(ProducteLlistatActivity.EXTRA_QUANTITATS);
				showQuantitats();
			}
			break;
			
		}
	}
	
	private void showQuantitats(){
		
		// textDescripcio is null before configView, and quantitats stays null in history mode, so
		// the order's own texts are never overwritten there.
		if( quantitats!=null && textDescripcio!=null && textTotal!=null ){
			
			int size = quantitats.size();
			
			descripcio = "";
			total = 0;
			
			// Example: quantity 3 of a product priced 2.5 adds the line "- (3) Name [Code]" and
			// adds 7.5 to total. Ids missing from productes are skipped, so they are neither
			// listed nor charged.
			for(int i=0;i<size;i++){
				
				int num = quantitats.get(i).quantitat;
				int id = quantitats.get(i).producte;
				EntityProducte producte = productes.get(id);
				
				if(producte!=null){
					
					descripcio += "- (" + num + ") " + producte.getNom() + " [" + producte.getCodi() + "]" + "\r\n";
					total += num*producte.getPreu();
				}
			}
							
			textDescripcio.setText(descripcio);
			textTotal.setText(CurrencyLocale.doubleToString(total, true));
		}
	}
	
	/**
	 * A dialog that cannot be cancelled, with one button that has no listener, so pressing it only
	 * closes the dialog; any exception while building it is only logged.
	 */
	public void dialogCampsBuits(){
		
		Log.i("ComandaEdicioActivity.dialogCampsBuits()");
		
		try{
			
			String msg = getString(R.string.comanda_omplir);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false)
	    	.setMessage(msg)
	 		.setPositiveButton(getString(R.string.btn_ok), null);
	        
			AlertDialog dialog = builder.create();
			dialog.setCancelable(false);
			dialog.show();
		}
		catch(Exception e){
			Log.e("/error:" + e.toString());
		}
	}
	
	private void insertComanda(){
	
		// user is non-null here because btnOk is disabled when no user was stored.
		EntityComanda httpEntity = new EntityComanda();
		
		httpEntity.setUsuari(user.getId());
		httpEntity.setEmpresa(empresa.getId());
		httpEntity.setDescripcio(descripcio);
		httpEntity.setTotal(total);
		httpEntity.setData( Utils.getCurrentDate() );
		
		showLoading();
		
		Utils.executeAsync(new Utils.AsyncListener(){

			@Override
			public boolean runBackground() {

				// Runs off the UI thread, so the network call does not block the screen.
				return HttpManager.insertComanda(httpEntity);
			}

			@Override
			public void runPost(boolean ok) {
				
				hideLoading();
				
				if(ok){
					
					onBackPressed();
				}
				else
					Utils.dialogHttpRestError(ComandaEdicioActivity.this);
			}
		});
	}
	
	/**
	 * Hides any earlier dialog first, so the field never loses track of one that is still showing.
	 */
	private void showLoading(){
		
		hideLoading();
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loadingUpload));
		progressDialog.show();
	}
	
	private void hideLoading(){
		
		if(progressDialog!=null){
			
			progressDialog.dismiss();
			// Clearing the field makes a second hideLoading call do nothing.
			progressDialog=null;
		}
	}
}
