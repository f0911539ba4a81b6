/*
 * Shows the stored user's profile in editable fields and sends changes to name, surname and phone
 * to the server. onCreate loads the user in the background, then configView fills the fields,
 * leaving a field empty when its value is null, and connects the OK button only when a user
 * exists. Pressing OK runs updateEntity: it compares the fields with the stored values, copies the
 * edits into a clone and sends the clone with HttpManager.updateUsuari in the background behind a
 * progress dialog. Success leaves the screen, failure shows an error dialog, and the dialog is
 * hidden in both cases.
 */
package cat.cordecor.crm.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import cat.cordecor.crm.R;
import cat.cordecor.crm.database.DataManager;
import cat.cordecor.crm.database.EntityUsuari;
import cat.cordecor.crm.http.HttpManager;
import cat.cordecor.crm.util.Log;
import cat.cordecor.crm.util.Utils;

public class PerfilActivity extends Activity {
	private ProgressDialog progressDialog = null;
	private EditText editNom;
	private EditText editCognoms;
	private EditText editTelefon;
	private EditText editEmail;
	private EditText editPassword;
	private ImageButton btnOk;
	private EntityUsuari user;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.translate_right_in, R.anim.translate_right_out);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("PerfilActivity.onCreate()");
		
		overridePendingTransition(R.anim.translate_left_in, R.anim.translate_left_out);
		setContentView(R.layout.activity_perfil);
		
		Utils.configTopActivity(this, getString(R.string.menu_perfil));
		
		Utils.executeAsync(new Utils.AsyncListener() {
			
			@Override
			public boolean runBackground() {
				// user is read later by configView, valuesChanged and the OK handler.
				user = DataManager.getInstance().getUsuari();
				return user != null;
			}
			
			@Override
			public void runPost(boolean success) {
				configView();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("PerfilActivity.onResume()");
	}
	
	private void configView() {
		editNom = (EditText) findViewById(R.id.editNom);
		editCognoms = (EditText) findViewById(R.id.editCognoms);
		editTelefon = (EditText) findViewById(R.id.editTelefon);
		editEmail = (EditText) findViewById(R.id.editEmail);
		editPassword = (EditText) findViewById(R.id.editPassword);
		btnOk = (ImageButton) findViewById(R.id.btnOk);
		
		if (user != null) {
			if (user.getNom() != null) {
				editNom.setText(user.getNom());	
			}
			
			if (user.getCognoms() != null) {
				editCognoms.setText(user.getCognoms());	
			}
			
			if (user.getTelefon() != null) {
				editTelefon.setText(user.getTelefon());
			}
			
			if (user.getEmail() != null) {
				editEmail.setText(user.getEmail());
			}
			
			if (user.getContrasenya() != null) {
				editPassword.setText(user.getContrasenya());
			}
			
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (user != null) {
						updateEntity();
					}
				}
			});
			
		} else {
			// Without a user the button is disabled and hidden, so updateEntity cannot run with a
			// null user.
			btnOk.setEnabled(false);
			btnOk.setVisibility(View.GONE);
		}
	}
	
	private void updateEntity() {
		if (!valuesChanged()) {
			Utils.dialogValorsNoModificats(this);
		} else {
			// The edits go to a copy, which is the one sent; user keeps the loaded values.
			final EntityUsuari httpEntity = user.clone();
			setValues(httpEntity);
			showLoading();

			Utils.executeAsync(new Utils.AsyncListener() {
				@Override
				public boolean runBackground() {
					return HttpManager.updateUsuari(httpEntity);
				}
				
				@Override
				public void runPost(boolean success) {
					if (success) {
						// On success the screen closes through onBackPressed, with its slide-out
						// animation.
						onBackPressed();
					} else {
						Utils.dialogHttpRestError(PerfilActivity.this);
					}
					
					hideLoading();
				}
			});
		}
	}
	
	private void showLoading() {
		// Any earlier dialog is dismissed first, so only one dialog is kept in progressDialog.
		hideLoading();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loadingUpload));
		progressDialog.show();
	}
	
	private void hideLoading() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * True if any of the three fields differs from the stored value; a missing value was shown as
	 * an empty field, so it compares as "".
	 */
	private boolean valuesChanged() {
		boolean changed = false;
		
		if (!editNom.getText().toString().equals(user.getNom() == null ? "" : user.getNom())) {
			changed = true;
		}
		
		if (!editCognoms.getText().toString().equals(user.getCognoms() == null ? "" : user.getCognoms())) {
			changed = true;
		}
		
		if (!editTelefon.getText().toString().equals(user.getTelefon() == null ? "" : user.getTelefon())) {
			changed = true;
		}
		
		return changed;
	}
	
	/**
	 * Writes only the three fields that valuesChanged compares; the email and password fields are
	 * never copied into the sent entity.
	 */
	private void setValues(EntityUsuari obj) {
		obj.setNom(editNom.getText().toString());
		obj.setCognoms(editCognoms.getText().toString());
		obj.setTelefon(editTelefon.getText().toString());
	}
}
