/*
 * Shows a form for one contact: it edits and can delete the contact passed in, or creates a new
 * one when no entity extra is given. The save button first checks that Nom is filled. It then
 * copies the six text fields into a new or cloned entity and sends it through HttpManager on a
 * background task, with a progress dialog shown meanwhile. A photo taken with the camera stays
 * only on the image button until saving, when uploadImage writes it to a local file and sets the
 * entity's foto name. On success goBack returns the entity, list position and action code as the
 * result and closes the screen.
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
import cat.cordecor.crm.database.EntityContacte;
import cat.cordecor.crm.database.EntityUsuari;
import cat.cordecor.crm.http.HttpManager;
import cat.cordecor.crm.util.Log;
import cat.cordecor.crm.util.Utils;

public class ContacteEdicioActivity extends Activity{

	private ProgressDialog progressDialog = null;

	/**
	 * Extra keys and action codes shared with the list screen, which reads EXTRA_ACTION,
	 * EXTRA_POSITION and EXTRA_ENTITY from this screen's result to add, replace or remove a row.
	 */
	public static final String	EXTRA_ENTITY		= "entity";
	public static final String	EXTRA_USER			= "user";
	public static final String	EXTRA_POSITION		= "position";
	public static final String	EXTRA_ACTION 		= "action";
	public static final int 	ACTION_INSERT = 0;
	public static final int 	ACTION_UPDATE = 1;
	public static final int 	ACTION_DELETE = 2;

	/**
	 * modeEdition is true when an entity came with the intent; it chooses update over insert and
	 * keeps the delete button. imageChanged becomes true once a camera thumbnail replaces the
	 * picture, and both valuesChanged and uploadImage read it.
	 */
	private boolean	modeEdition		= false;
	private boolean	imageChanged	= false;

	private EntityContacte	entity;
	/**
	 * Row index of the entity in the caller's list, or -1 when none was passed; it is sent back
	 * unchanged so the caller knows which row to change.
	 */
	private int	positionListview;
	private EntityUsuari	user;

	private ImageButton image;
	private EditText editNom;
	private EditText editCognoms;
	private EditText editTelefon;
	private EditText editEmail;
	private EditText editDireccio;
	private EditText editCiutat;

	private ImageButton	btnEliminar;
	private LinearLayout	btnEliminarLayout;
	private ImageButton btnOk;

	/**
	 * Request code matched in onActivityResult to recognise the camera result.
	 */
	private static final int TAKE_PHOTO = 78;

	/**
	 * Plays the right-slide exit animation; goBack also ends here after setting the result.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.translate_right_in, R.anim.translate_right_out);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("ContacteEdicioActivity.onCreate()");
		this.overridePendingTransition(R.anim.translate_left_in, R.anim.translate_left_out);
		setContentView(R.layout.activity_contacte_edicio);

		// Personalizacion de la barra de arriba
		Utils.configTopActivity(this, getString(R.string.contacte_title));

		Intent intent = getIntent();
		// -1 means no position, which goBack then leaves out of the result.
		this.positionListview = intent.getIntExtra(EXTRA_POSITION, -1);
		this.entity = intent.getParcelableExtra(EXTRA_ENTITY);
		this.user = intent.getParcelableExtra(EXTRA_USER);
		if(this.entity != null){
			Log.i("/toString(): " + entity.toString());
			this.modeEdition = true;
		}
		else this.modeEdition = false;

		// Vinculacio de camps
		image = (ImageButton)this.findViewById(R.id.image);
		editNom = (EditText)this.findViewById(R.id.editNom);
		editCognoms = (EditText)this.findViewById(R.id.editCognoms);
		editTelefon = (EditText)this.findViewById(R.id.editTelefon);
		editEmail = (EditText)this.findViewById(R.id.editEmail);
		editDireccio = (EditText)this.findViewById(R.id.editDireccio);
		editCiutat = (EditText)this.findViewById(R.id.editCiutat);
		btnEliminar = (ImageButton)this.findViewById(R.id.btnEliminar);
		btnOk = (ImageButton)this.findViewById(R.id.btnOk);
		btnEliminarLayout = (LinearLayout)this.findViewById(R.id.btnEliminarLayout);

		// Valors a mostrar a la activity
		if(this.modeEdition){
			// Null fields are skipped, so their boxes stay empty; valuesChanged compares those
			// same nulls against "", so saving untouched fields counts as no change.
			if(this.entity.getNom() != null) 		editNom.setText(this.entity.getNom());
			if(this.entity.getCognoms() != null) 	editCognoms.setText(this.entity.getCognoms());
			if(this.entity.getTelefon() != null) 	editTelefon.setText(this.entity.getTelefon());
			if(this.entity.getEmail() != null) 		editEmail.setText(this.entity.getEmail());
			if(this.entity.getDireccio() != null) 	editDireccio.setText(this.entity.getDireccio());
			if(this.entity.getCiutat() != null) 	editCiutat.setText(this.entity.getCiutat());

			// Carregar imatge si existeix
			String  path = null;
			// The stored photo name is resolved to a file path; a missing or undecodable file
			// leaves the layout's default image.
			if(this.entity.getFoto() != null) path = Utils.getAbsolutePath(this.entity.getFoto());
			if (path != null && path.length() > 0) {
				Bitmap bmp =  BitmapFactory.decodeFile(path);
				if(bmp != null) image.setImageBitmap(bmp);
			}

			// Listener per eliminar el registre
			btnEliminar.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					deleteEntity();
				}
			});
		}
		else{
			// A new contact has nothing to delete, so the whole delete row is hidden.
			btnEliminarLayout.setVisibility(View.GONE);
		}

		// Listener per obrir la camara del telefon
		image.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// No output location is given to the camera, so onActivityResult reads the
				// returned bitmap from the "data" extra.
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO);
			}
		});

		// Listener per afegir o modificar camps
		btnOk.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Nom is the only required field; when it is empty a dialog is shown and nothing
				// is sent.
				if (editNom.getText().toString().isEmpty()){ 
					Utils.dialogCampsBuits(ContacteEdicioActivity.this, "Nom");
				}
				else if(modeEdition) updateEntity();
				else insertEntity();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Without a result intent there is nothing to read, so the current image stays.
		if(data == null) return;

		try {
			switch (requestCode) {
			case TAKE_PHOTO:
				// A missing extras bundle throws here and is only logged by the catch below.
				Bitmap bmp = (Bitmap) data.getExtras().get("data");
				// extractThumbnail scales and crops to exactly 500x500; imageChanged is set only
				// when a bitmap actually came back.
				if(bmp != null) bmp = ThumbnailUtils.extractThumbnail(bmp, 500,	500);
				if(bmp != null) {
					this.imageChanged = true;
					this.image.setImageBitmap(bmp);
				}
				break;
			}
		} 
		catch (Exception e) {
			Log.e("ContacteEdicioActivity.onActivityResult(): " + e.toString());
		}
	}

	/**
	 * The new entity gets the current user's id as usuari when a user was passed. The image step
	 * runs only after a successful insert.
	 */
	private void insertEntity() {

		// Inicialitzacio entitat
		final EntityContacte httpEntity = new EntityContacte();
		if(this.user != null) httpEntity.setUsuari(this.user.getId());
		this.setValues(httpEntity);

		showLoading();
		Utils.executeAsync(new Utils.AsyncListener() {

			public boolean runBackground() {

				boolean success = HttpManager.insertContacte(httpEntity);

				if(success){
					boolean res = uploadImage(httpEntity);
					// When a photo was stored, success becomes the result of this second request;
					// if no photo was taken, or it could not be saved, the insert result alone
					// decides.
					if(res) success = HttpManager.updateContacte(httpEntity, res);
				}

				return success;
			}

			public void runPost(boolean success) {

				// On failure the form stays open with its values so the user can try again; the
				// dialog is closed in both cases.
				if(success) goBack(httpEntity, positionListview, ACTION_INSERT);
				else Utils.dialogHttpRestError(ContacteEdicioActivity.this);

				hideLoading();
			}
		});
	}

	private void updateEntity(){

		// When no field and no photo changed, a dialog says so and no request is made.
		if(!this.valuesChanged()){
			Utils.dialogValorsNoModificats(ContacteEdicioActivity.this);
		}
		else{
			// Inicialitzacio entitat
			final EntityContacte httpEntity = this.entity.clone();
			this.setValues(httpEntity);

			showLoading();
			Utils.executeAsync(new Utils.AsyncListener() {

				public boolean runBackground() {
					boolean res = uploadImage(httpEntity);
					// res tells updateContacte whether a new image was stored for this save.
					return HttpManager.updateContacte(httpEntity, res);
				}

				public void runPost(boolean success) {

					if(success) goBack(httpEntity, positionListview, ACTION_UPDATE);
					else Utils.dialogHttpRestError(ContacteEdicioActivity.this);

					hideLoading();
				}
			});
		}
	}

	private void deleteEntity(){

		showLoading();
		Utils.executeAsync(new Utils.AsyncListener() {

			public boolean runBackground() {
				// Uses the id of the entity passed in; this listener is only set in edit mode, so
				// entity is not null here.
				return HttpManager.deleteContacte(entity.getId());
			}

			public void runPost(boolean success) {

				if(success) goBack(entity, positionListview, ACTION_DELETE);
				else Utils.dialogHttpRestError(ContacteEdicioActivity.this);

				hideLoading();
			}
		});
	}

	/**
	 * Closing any earlier dialog first keeps at most one on screen.
	 */
	private void showLoading() {
		hideLoading();
		this.progressDialog = new ProgressDialog(this);
		this.progressDialog.setMessage(getString(R.string.loadingUpload));
		this.progressDialog.show();
	}

	private void hideLoading() {
		if (this.progressDialog != null){
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
	}

	/**
	 * Returns true only when a new photo was taken and written to a local file, and then sets foto
	 * to that file name. It makes no HTTP call itself; the flag is passed on to
	 * HttpManager.updateContacte.
	 */
	private boolean uploadImage(EntityContacte httpEntity){

		boolean uploadImage = false;

		// Si la imatge sha canviat la guardo a local i es marca per la actualitzacio al WS REST
		if(this.imageChanged){
			// The bitmap is read back from the image button, which holds the thumbnail set in
			// onActivityResult.
			Bitmap bmp = ((BitmapDrawable) image.getDrawable()).getBitmap();
			String fileName = EntityContacte.createImageFileName(httpEntity.getUsuari(), httpEntity.getId());
			if(bmp != null && fileName != null){
				String filePath = Utils.bitmapToLocalFile(bmp, fileName);
				if(filePath != null) {
					httpEntity.setFoto(fileName);
					uploadImage = true;
				}
			}
		}

		return uploadImage;
	}

	/**
	 * Position is added only when it is 0 or more, so an insert started from the add button
	 * carries none; a null entity is left out. onBackPressed then finishes with the exit
	 * animation.
	 */
	private void goBack(EntityContacte obj, int position, int mode) {

		Intent intent = new Intent();
		if(position >= 0) intent.putExtra(EXTRA_POSITION, position);
		if(obj != null) intent.putExtra(EXTRA_ENTITY, obj);
		intent.putExtra(EXTRA_ACTION, mode);

		// Definir a què volem tornar
		setResult(Activity.RESULT_OK, intent);

		// Tornar a l'activity anterior
		onBackPressed();	
	}

	/**
	 * True as soon as any of the six text fields differs from the values the screen opened with (a
	 * missing value was shown as ""), or a new photo was taken.
	 */
	private boolean valuesChanged(){

		boolean changed = false;

		if(! editNom.getText().toString().equals(this.entity.getNom() == null ? "" : this.entity.getNom())) changed = true;
		if(! editCognoms.getText().toString().equals(this.entity.getCognoms() == null ? "" : this.entity.getCognoms())) changed = true;
		if(! editTelefon.getText().toString().equals(this.entity.getTelefon() == null ? "" : this.entity.getTelefon())) changed = true;
		if(! editEmail.getText().toString().equals(this.entity.getEmail() == null ? "" : this.entity.getEmail())) changed = true;
		if(! editDireccio.getText().toString().equals(this.entity.getDireccio() == null ? "" : this.entity.getDireccio())) changed = true;
		if(! editCiutat.getText().toString().equals(this.entity.getCiutat() == null ? "" : this.entity.getCiutat())) changed = true;
		if(this.imageChanged) changed = true;

		return changed;
	}

	/**
	 * Copies all six fields exactly as typed, so a cleared field becomes "" rather than null;
	 * usuari, id and foto are left untouched.
	 */
	private void setValues(EntityContacte obj){

		obj.setNom(editNom.getText().toString());
		obj.setCognoms(editCognoms.getText().toString());
		obj.setTelefon(editTelefon.getText().toString());
		obj.setEmail(editEmail.getText().toString());
		obj.setDireccio(editDireccio.getText().toString());
		obj.setCiutat(editCiutat.getText().toString());
	}
}
