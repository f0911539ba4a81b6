/*
 * Signs the user in, or reuses a stored user, and then downloads the data the app needs before
 * opening the menu. onCreate starts a sync at once when DataManager already holds a user;
 * otherwise it shows the login form and starts the sync when the button is pressed, using the
 * typed email and password. AsyncRest runs its steps in a fixed order (user, empreses, contactes,
 * productes, comandes, images), stores each result in the activity's fields and stops at the first
 * null. Steps 0 to 5 choose the dialog message. On success the user id is recorded and
 * MenuActivity opens; on failure the logged user is deleted and an exit dialog appears.
 */
package cat.cordecor.crm.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import cat.cordecor.crm.R;
import cat.cordecor.crm.database.DataManager;
import cat.cordecor.crm.database.EntityComanda;
import cat.cordecor.crm.database.EntityContacte;
import cat.cordecor.crm.database.EntityEmpresa;
import cat.cordecor.crm.database.EntityProducte;
import cat.cordecor.crm.database.EntityUsuari;
import cat.cordecor.crm.http.HttpImage;
import cat.cordecor.crm.http.HttpManager;
import cat.cordecor.crm.util.Log;
import cat.cordecor.crm.util.Utils;

public class LoginActivity extends Activity {
	/**
	 * The Boolean parameter selects login with credentials (true) or fetching the current user
	 * (false); the Integer progress value is the step index; the result reports whether every step
	 * succeeded.
	 */
	public class AsyncRest extends AsyncTask<Boolean, Integer, Boolean> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.i("AsyncRest.onPreExecute()");
			
			// The dialog is built only when none exists yet; it cannot be cancelled by touch, and
			// back presses go to LoginProgressDialog.onBackPressed.
			if (progressDialog == null) {
				progressDialog = new LoginProgressDialog(LoginActivity.this);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getString(R.string.loginProgressDialog));
				progressDialog.setProgress(0);
				progressDialog.show();
			}
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			Log.i("AsyncRest.doInBackground()");

			// A run that finds another one in progress returns false at once, which makes
			// onPostExecute reset the status and show the sync error dialog.
			if (status == STATE_RUNNING) {
				Log.i("AsyncRest /STATE_RUNNING");
				return false;
			}
			
			status = STATE_RUNNING;
			// ok is reset on each run, and every later step checks it, so the first null result
			// skips all remaining steps.
			ok = true;
			// With no parameter the task logs in with credentials.
			boolean callLogin = true;
			if (params.length > 0) {
				callLogin = params[0];
			}
			
			publishProgress(0);
			if (callLogin) {
				// userEmail and userPassword were filled by the login button's click handler just
				// before startRest(true).
				user = HttpManager.login(userEmail, userPassword);
				if (user == null) {
					ok = false;
				}
				
			} else {
				// This path is used from onCreate when a stored user already exists, so no
				// credentials are sent.
				user = HttpManager.getUsuari();
				if (user == null) {
					ok = false;
				}
			}
			
			if (ok) {
				publishProgress(1);
				empreses = HttpManager.getEmpreses();
				if (empreses == null) {
					ok = false;
				}
			}
			
			if (ok) {
				publishProgress(2);
				contactes = HttpManager.getContactes();
				if (contactes == null) {
					ok = false;
				}
			}

			if (ok) {
				publishProgress(3);
				productes = HttpManager.getProductes();
				if (productes == null) {
					ok = false;
				}
			}

			if (ok) {
				publishProgress(4);
				comandes = HttpManager.getComandes();
				if (comandes == null) {
					ok = false;
				}
			}

			if (ok) {
				publishProgress(5);
				// downloadImages reads empreses, contactes and productes, which the earlier ok
				// checks have proved non-null.
				downloadImages();
			}
			
			if (ok) {
				DataManager.getInstance().updateLoggedUser(user.getId());
				return true;
				
			} else {
				Log.i("AsyncRest /error");
				// Any failed step removes the logged user record.
				DataManager.getInstance().deleteLoggedUser();
				return false;
			}	
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// With no value it falls back to 0, the first message.
			int step = 0;
			if (values.length > 0) {
				step = values[0];
			}
			Log.i("AsyncRest.onProgressUpdate(): " + step);
			
			if (progressDialog != null) {
				// Each case matches a publishProgress call in doInBackground; a value outside 0 to
				// 5 leaves the message unchanged.
				switch (step) {
				case 0 :
					progressDialog.setMessage(getString(R.string.loginProgressDialog));
					break;
				case 1 :
					progressDialog.setMessage(getString(R.string.loginProgressDialogEmpreses));
					break;
				case 2:
					progressDialog.setMessage(getString(R.string.loginProgressDialogContactes));
					break;
				case 3 :
					progressDialog.setMessage(getString(R.string.loginProgressDialogProductes));
					break;
				case 4 :
					progressDialog.setMessage(getString(R.string.loginProgressDialogComandes));
					break;
				case 5 :
					progressDialog.setMessage(getString(R.string.loginProgressDialogImatges));
					break;
				
				default :
					break;
				}
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Log.i("AsyncRest.onPostExecute()");
			
			// A null result counts as failure.
			if (result == null) {
				result = false;
			}
			
			// Resetting the status lets startRest launch a new run.
			status = STATE_READY;
			
			if (progressDialog != null && progressDialog.isShowing()) {
				// Any exception from dismiss is swallowed so the result is still handled below.
				try {
					progressDialog.dismiss();
					
				} catch (Exception e) {}
			}
			
			Log.i("/result: " + result);
			if (result) {
				startNextActivity();
				
			} else {
				Utils.exitDialog(LoginActivity.this, getString(R.string.loginSyncError));
			}
		}
	}
	
	/**
	 * A back press during the sync marks the state ready, cancels the task, closes the dialog and
	 * leaves the activity.
	 */
	private class LoginProgressDialog extends ProgressDialog {
		public LoginProgressDialog(Activity activity) {
			super(activity);
		}

		@Override
		public void onBackPressed() {
			// The status is reset here because after cancel(true) AsyncTask does not call
			// onPostExecute, which would otherwise reset it.
			status = STATE_READY;
			
			if (asyncRest != null) {
				asyncRest.cancel(true);
			}
			
			dismiss();
			LoginActivity.this.onBackPressed();
		}
	}
	
	/**
	 * Values for status; only startRest and doInBackground check them.
	 */
	private static int STATE_READY = 0;
	private static int STATE_RUNNING = 1;
	
	private int status;
	private EditText editEmail;
	private EditText editPassword;
	private ImageButton btnLogin;
	private String userEmail;
	private String userPassword;
	private LoginProgressDialog progressDialog;
	private AsyncRest asyncRest;
	/**
	 * Success flag shared by the steps of the current run.
	 */
	private boolean ok;
	private EntityUsuari user = null;
	/**
	 * The fetched collections are kept in fields so downloadImages can walk them after the fetch
	 * steps.
	 */
	private SparseArray<EntityEmpresa> empreses = null;
	private SparseArray<EntityContacte> contactes = null;
	private SparseArray<EntityProducte> productes = null;
	private SparseArray<EntityComanda> comandes = null;
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("LoginActivity.onCreate()");
		
		status = STATE_READY;
		user = DataManager.getInstance().getUsuari();
		
		if (user != null) {
			// With a stored user no layout is set; only the progress dialog appears while the sync
			// runs.
			startRest(false);
			
		} else {
			setContentView(R.layout.activity_login);
			
			editEmail = (EditText)findViewById(R.id.editEmail);
			editPassword = (EditText)findViewById(R.id.editPassword);
			btnLogin = (ImageButton)findViewById(R.id.btnLogin);
			btnLogin.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					userEmail = editEmail.getText().toString();
					userPassword = editPassword.getText().toString();
					
					startRest(true);
				}
			});
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.i("LoginActivity.onResume()");
		
		// The dialog is shown again if a sync is still running but the dialog was hidden.
		if (status == STATE_RUNNING && progressDialog != null && !progressDialog.isShowing()) {
			Log.i("/show progressDialog");
			progressDialog.show();
		}
	}
	
	private void startRest(boolean callLogin) {
		Log.i("LoginActivity.startRest()");
		
		// Without a network an exit dialog is shown and no task starts; with a network a task
		// starts only in the ready state, so extra clicks during a run do nothing.
		if (!Utils.isNetworkConnected(LoginActivity.this)) {
			Log.i("/connection error");
			Utils.exitDialog(this, getString(R.string.checkConnection));
			
		} else if (status == STATE_READY) {
			Log.i("/execute asyncRest");
			asyncRest = new AsyncRest();
			asyncRest.execute(callLogin);
		}
	}

	private void startNextActivity() {
		Log.i("LoginActivity.startNextActivity()");
		
		Intent intent = new Intent(this, MenuActivity.class);
		// CLEAR_TOP together with finish() keeps the login screen off the back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	/**
	 * For each company logo, contact photo and product photo, a non-empty name that passes
	 * isRelativeName is appended to DOWNLOAD_URL and saved under that same name. For example, the
	 * logo "logos/a.png" is fetched from DOWNLOAD_URL + "logos/a.png".
	 */
	private void downloadImages() {
		String folder = HttpManager.DOWNLOAD_URL;
		String url;
		
		int size = empreses.size();
		for (int i=0; i<size; i++) {
			EntityEmpresa entity = empreses.valueAt(i);
			
			if (!entity.getLogo().isEmpty() && isRelativeName(entity.getLogo())) {
				url = folder + entity.getLogo();
				HttpImage.download(url, entity.getLogo());
			}
		}
		
		size = contactes.size();
		for (int i=0; i<size; i++) {
			EntityContacte entity = contactes.valueAt(i);
			
			if (!entity.getFoto().isEmpty() && isRelativeName(entity.getFoto())) {
				url = folder + entity.getFoto();
				HttpImage.download(url, entity.getFoto());
			}
		}
		
		size = productes.size();
		for (int i=0; i<size; i++) {
			EntityProducte entity = productes.valueAt(i);
			
			if (!entity.getFoto().isEmpty() && isRelativeName(entity.getFoto())) {
				url = folder + entity.getFoto();
				HttpImage.download(url, entity.getFoto());
			}
		}
	}
	
	private static boolean isRelativeName(String name) {
		// The name is split on '/' and '\', and any segment that is exactly ".." rejects it:
		// "img/../x.png" gives false, while "img/a..b.png" gives true because its segment is
		// "a..b.png".
		for (String part : name.split("[/\\\\]")) {
			if (part.equals("..")) {
				return false;
			}
		}
		return true;
	}
}
