/*
 * Shows a form that creates or edits one company, fills it from a company passed in the launching
 * intent, and saves it through REST calls run off the main thread. Whether a company arrived
 * decides the mode. With one, the form is prefilled, the order button opens a new order for it,
 * and saving sends an update built on a clone. Without one, saving inserts a new company and the
 * order button is hidden. A camera photo replaces the logo and is written to a local file during
 * the save; on success the saved company, the list position and the action are returned as the
 * activity result before the screen closes.
 */
package cat.cordecor.crm.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import cat.cordecor.crm.R;
import cat.cordecor.crm.database.EntityEmpresa;
import cat.cordecor.crm.database.EntityUsuari;
import cat.cordecor.crm.http.HttpManager;
import cat.cordecor.crm.util.Log;
import cat.cordecor.crm.util.Utils;

//----------------------------------------------------------
public class EmpresaEdicioActivity extends Activity {
//----------------------------------------------------------

	// Extres dels Intents
	public static final String EXTRA_POSITION = "position";
	/**
	 * Keys and action values of the result intent built in goBack; the list screen reads them back
	 * to decide whether to append a row or refresh the row at the returned position.
	 */
	public static final String EXTRA_ENTITY = "entity";
	public static final String EXTRA_ACTION = "action";
	public static final int ACTION_INSERT = 0;
	public static final int ACTION_UPDATE = 1;
	
	/**
	 * Request code that links the camera launch in the image click listener to its result in
	 * onActivityResult.
	 */
	private static final int TAKE_PHOTO = 78;
	
	// Entities	
	private EntityEmpresa entity;
	private EntityUsuari user;
	
	// Vistes
	private ProgressDialog progressDialog = null;
	private ImageButton image;
	private EditText editNom;
	private EditText editTelefon;
	private EditText editEmail;
	private EditText editDireccio;
	private EditText editCiutat;
	private EditText editLatitud;
	private EditText editLongitud;
	private ImageButton btnOk;
	private ImageButton btnComanda;
	private LinearLayout btnComandaLayout;

	// Variables
	private int positionListview;
	/**
	 * True only when a company arrived in the intent; it decides prefill, update versus insert,
	 * and whether the order button is shown.
	 */
	private boolean modeEdition = false;
	/**
	 * Set only after a camera photo is displayed; uploadImage writes a logo file only when it is
	 * true, and valuesChanged counts it as an edit.
	 */
	private boolean imageChanged = false;

	
	// ---------------------------------------------------------
	// Botó Enrere
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Slide-out animation that mirrors the slide-in applied in onCreate.
		overridePendingTransition(R.anim.translate_right_in, R.anim.translate_right_out);
		finish();
	}
	
	// ---------------------------------------------------------
	// Creació de l'Activity
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("EmpresaEdicioActivity.onCreate()");

		// Animació de pas de pantalles
		overridePendingTransition(R.anim.translate_left_in, R.anim.translate_left_out);
		
		// Layout
		setContentView(R.layout.activity_empresa_edicio);
		Utils.configTopActivity(this, getString(R.string.empresa_title));

		// Obtenir l'entity passada a través de l'intent
		Intent intent = getIntent();
		
		// position a la llista (opcional)
		positionListview = intent.getIntExtra(EXTRA_POSITION, -1);
		
		// entity empresa
		entity = intent.getParcelableExtra(EXTRA_ENTITY);
		// A parcelled company means edit mode. The list's add button sends none, so the form
		// starts empty in insert mode and the position keeps its -1 default.
		if (entity != null) {
			Log.i("/toString(): "+entity.toString());
			modeEdition = true;
		}
		else {
			modeEdition = false;
		}
		
    	// View
		image = (ImageButton)findViewById(R.id.image);
		editNom = (EditText)findViewById(R.id.editNom);		          
		editTelefon = (EditText)findViewById(R.id.editTelefon);
		editEmail = (EditText)findViewById(R.id.editEmail);
		editDireccio = (EditText)findViewById(R.id.editDireccio);
		editCiutat = (EditText)findViewById(R.id.editCiutat);
		editLatitud = (EditText)findViewById(R.id.editLatitud);
		editLongitud = (EditText)findViewById(R.id.editLongitud);
		btnOk = (ImageButton)findViewById(R.id.btnOk);	 
		btnComanda = (ImageButton)findViewById(R.id.btnComanda);	 
		btnComandaLayout = (LinearLayout)findViewById(R.id.btnComandaLayout);	 

		// Update dades view
    	if (modeEdition) {

			if (entity.getNom() != null) {
				editNom.setText(entity.getNom());
			}
			if (entity.getTelefon() != null) {
				editTelefon.setText(entity.getTelefon());
			}
			if (entity.getEmail() != null) {
				editEmail.setText(entity.getEmail());
			}

			if (entity.getDireccio() != null) {
				editDireccio.setText(entity.getDireccio());
			}	
			if (entity.getCiutat() != null) {
				editCiutat.setText(entity.getCiutat());
			}	
			// Zero coordinates are treated as unset and left blank, so a company at exactly 0.0
			// shows empty fields; valuesChanged and setValues read a blank field back as 0.0, so
			// that round trip registers no change.
			if (entity.getLatitud() != 0.0) {
				editLatitud.setText(Double.toString(entity.getLatitud()));
			}	
			if (entity.getLongitud() != 0.0) {
				editLongitud.setText(Double.toString(entity.getLongitud()));
			}	

			// Update imatge
			String fileName = null;
			if (entity.getLogo() != null) {
				fileName = Utils.getAbsolutePath(entity.getLogo());	
			}
			// The logo field holds a file name that is resolved to an absolute path; if that file
			// cannot be decoded, the layout's default image stays.
			if (fileName != null && fileName.length() > 0) {
				Bitmap bmp = BitmapFactory.decodeFile(fileName); 
				if (bmp != null) {
					image.setImageBitmap(bmp);
				}
			}
    	}
    	
		// Listener del Image
		image.setOnClickListener(new View.OnClickListener() {
			// Opens the camera; the photo comes back as a small bitmap in onActivityResult under
			// TAKE_PHOTO.
			public void onClick(View v) {
				// Obrir camera
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO);
			}
		});
		
		// Listener del Button Ok.
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Comprovem que els camps obligatoris estan entrats
				if (editNom.getText().toString().isEmpty()) {
					// Name is the only field checked; the other fields may be saved empty, and
					// nothing is sent while the name is blank.
					Utils.dialogCampsBuits(EmpresaEdicioActivity.this, "Nom");
				}
				else {
			    	// Inserir o Update
			    	if (modeEdition) {
			    		updateEntity();
			    	}
			    	else {
			    		insertEntity();
			    	}	
				}
			}
		});		

		// Nova comanda de l'empresa
    	if (modeEdition) {
			// The order button works only in edit mode, because the new order is tied to the
			// company received in the intent.
			btnComanda.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(EmpresaEdicioActivity.this, ComandaEdicioActivity.class);
					intent.putExtra(ComandaEdicioActivity.EXTRA_EMPRESA, entity);
					startActivity(intent);
				}
			});		
    	}
    	else {
    		btnComandaLayout.setVisibility(View.GONE);
    	}
    			
	}

	
	
	// ---------------------------------------------------------
	// Camera: rebre la imatge capturada
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // A cancelled capture delivers no data intent, so the image and imageChanged stay as they
	    // were.
	    if (data == null) return;
	    switch (requestCode) {
	    	case TAKE_PHOTO:
		    	try {
					// With no output location given, the camera returns only a small preview
					// bitmap in the extras under the data key.
					Bitmap bmp = (Bitmap)data.getExtras().get("data");
					if (bmp != null) {
						// Scales and center-crops to exactly 500 by 500 pixels, so for example a
						// 160 by 120 preview is enlarged and cropped to a square.
						bmp = ThumbnailUtils.extractThumbnail(bmp, 500, 500);
					}
					if (bmp != null) {
						imageChanged = true;
						image.setImageBitmap(bmp);
					}
		    	} catch (Exception e) {
		    		// Any failure, such as missing extras, leaves the previous image and
		    		// imageChanged untouched.
		    		Log.e("EmpresaEdicioActivity.onActivityResult(): "+e.toString());
		    	}
	    		break;
	    }
	}
	
	// ---------------------------------------------------------
	// Insert de l'entity via REST
	private void insertEntity() {

		// generar HttpEntity desde el formulari
    	final EntityEmpresa httpEntity = new EntityEmpresa();
    	// The form is copied into a fresh company, so an insert sends only the values typed here.
    	setValues(httpEntity);

    	// Carregant...
    	showLoading();
    	
    	Utils.executeAsync(new Utils.AsyncListener() {
			public boolean runBackground() {

				// Insert REST
				boolean ok = HttpManager.insertEmpresa(httpEntity);
				// The image file name is built from the company's id, so the logo is written only
				// after the insert succeeds, and a second REST update then sends the logo name. If
				// no photo was taken or the write fails, the result is the insert's own result.
				if (ok) {
					
					// Upload imatge
					boolean imageUploaded = uploadImage(httpEntity);
					if (imageUploaded) {
					
						// UPDATE REST
						ok = HttpManager.updateEmpresa(httpEntity, imageUploaded);
					}
				}
								 
				// False means the insert or the follow-up update failed; runPost then shows the
				// REST error dialog and the form stays open.
				return ok;
			}
			public void runPost(boolean result) {
        		if (result) {
        			goBack(httpEntity, positionListview, ACTION_INSERT);
        		}
        		else {
        			Utils.dialogHttpRestError(EmpresaEdicioActivity.this);
        		}
            	
            	// Carregant...
            	hideLoading();
            }
		});		
    	
	}

		
	// ---------------------------------------------------------
	// Update de l'entity via REST
	private void updateEntity() {

		// comprovar canvis
		if (!valuesChanged()) {
			// Nothing is sent when no field and no image differ from the received company.
			Utils.dialogValorsNoModificats(this);
		}
		else {

			// generar HttpEntity clonant i modificant l'entity original
	    	final EntityEmpresa httpEntity = entity.clone();	    	
	    	// Edits go on a clone, so the received company keeps its original values if the save
	    	// fails and the user tries again.
	    	setValues(httpEntity);

	    	// Carregant...
        	showLoading();
	    	
	    	Utils.executeAsync(new Utils.AsyncListener() {
				public boolean runBackground() {

					// Upload imatge
					boolean imageUploaded = uploadImage(httpEntity); 
					
					// The flag tells the update whether a new logo name was set; when the image is
					// skipped or not written, the other fields are still sent.
					return HttpManager.updateEmpresa(httpEntity, imageUploaded);
				}
				public void runPost(boolean result) {
	        		if (result) {
	        			goBack(httpEntity, positionListview, ACTION_UPDATE);
	        		}
	        		else {
	        			Utils.dialogHttpRestError(EmpresaEdicioActivity.this);
	        		}
	            	
	            	// Carregant...
	            	hideLoading();
	            }
			});		
		}
	}

	
	// ---------------------------------------------------------
	// Show loading fins que acabi
	private void showLoading() {
		// Dismisses any earlier dialog first, so only one progress dialog is held and later
		// dismissed.
		hideLoading();
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loadingUpload));
		progressDialog.show();
	}
	
	// ---------------------------------------------------------
	// Hide loading
	private void hideLoading() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	// ---------------------------------------------------------
	// Upload de la imatge si ha canviat
	private boolean uploadImage(EntityEmpresa httpEntity) {

		boolean imageUploaded = false;
		
		if (imageChanged) {
			// Reads the bitmap shown on the button, which onActivityResult set to the 500 by 500
			// thumbnail.
			Bitmap bmp = ((BitmapDrawable)image.getDrawable()).getBitmap(); 
			// The file name depends on the company's id, which is why insertEntity calls this only
			// after the insert.
			String fileName = EntityEmpresa.createImageFileName(httpEntity.getId());
	
			if (bmp != null && fileName != null) {
				String filePath = Utils.bitmapToLocalFile(bmp, fileName);
				if (filePath != null) {
					// Update nom imatge de l'entity
					httpEntity.setLogo(fileName);
					// True means a local file was written and the logo name set.
					imageUploaded = true;
				}
			}
		}
		
		return imageUploaded;
	}

	
	// ---------------------------------------------------------
	// Tornar enrere
	private void goBack(EntityEmpresa entity, int position, int action) {

		Intent intent = new Intent();
		
		// Adjuntar l'entity i la position al extres de l'intent
		if (position >= 0) {
			// A negative position, as on insert from the add button, is left out, so the list
			// reads its own -1 default.
			intent.putExtra(EXTRA_POSITION, position);
		}
		if (entity != null) {
			intent.putExtra(EXTRA_ENTITY, entity);
		}
		intent.putExtra(EXTRA_ACTION, action);

		// RESULT_OK with these extras is what the list screen's onActivityResult handles.
		setResult(RESULT_OK, intent);

		// Closes through the back handler so the exit animation matches a normal back press.
		onBackPressed();
	}
	
	// ---------------------------------------------------------
	// Canvis a l'entity original ?
	private boolean valuesChanged() {
		boolean changed = false;
    	// If either field fails to parse, both coordinates end up 0.0: the catch resets latitude,
    	// and longitude was either never assigned or its parse threw. An empty field throws too,
    	// so latitude 41.4 with an empty longitude compares as 0.0 and 0.0.
    	double latitud = 0.0, longitud = 0.0;
		try {
			latitud = Double.parseDouble(editLatitud.getText().toString());
			longitud = Double.parseDouble(editLongitud.getText().toString());
		} catch (NumberFormatException ex) { latitud = 0.0; }

		// A missing value was shown as an empty field, so it compares as "".
		if (editNom.getText().toString().equals(entity.getNom() == null ? "" : entity.getNom()) == false) { changed = true; }
		if (editTelefon.getText().toString().equals(entity.getTelefon() == null ? "" : entity.getTelefon()) == false) { changed = true; }
		if (editEmail.getText().toString().equals(entity.getEmail() == null ? "" : entity.getEmail()) == false) { changed = true; }
		if (editDireccio.getText().toString().equals(entity.getDireccio() == null ? "" : entity.getDireccio()) == false) { changed = true; }
		if (editCiutat.getText().toString().equals(entity.getCiutat() == null ? "" : entity.getCiutat()) == false) { changed = true; }
		// Exact double comparison; a blank field and a stored 0.0 compare equal because both sides
		// are 0.0.
		if (entity.getLatitud()!= latitud) { changed = true; }
		if (entity.getLongitud() != longitud) { changed = true; }
		// A new logo is a change too.
		if (imageChanged) { changed = true; }
		return changed;
	}
	
	// ---------------------------------------------------------
	// Dades al objecte
	private void setValues(EntityEmpresa entity) {
    	// Same parsing as valuesChanged, so the coordinates compared there are the ones saved
    	// here.
    	double latitud = 0.0, longitud = 0.0;
		try {
			latitud = Double.parseDouble(editLatitud.getText().toString());
			longitud = Double.parseDouble(editLongitud.getText().toString());
		} catch (NumberFormatException ex) { latitud = 0.0; }

		// Text is stored as typed, so a blank field becomes an empty string rather than null.
		entity.setNom(editNom.getText().toString());
		entity.setTelefon(editTelefon.getText().toString());
		entity.setEmail(editEmail.getText().toString());
		entity.setDireccio(editDireccio.getText().toString());
		entity.setCiutat(editCiutat.getText().toString());
		entity.setLatitud(latitud);
		entity.setLongitud(longitud);
	}
	
}
//----------------------------------------------------------
