package cat.cordecor.crm.http;

import android.util.SparseArray;

import cat.cordecor.crm.database.DataManager;
import cat.cordecor.crm.database.EntityComanda;
import cat.cordecor.crm.database.EntityContacte;
import cat.cordecor.crm.database.EntityEmpresa;
import cat.cordecor.crm.database.EntityProducte;
import cat.cordecor.crm.database.EntityUsuari;
import cat.cordecor.crm.util.Log;

/**
 * Gestor de les crides HTTP a funcions de l'API REST de CorDecor
 * 
 */
public class HttpManager {
	
	/** scheme://host[:port] del servidor; la propietat de sistema crm.server el substitueix */
	public static final String SERVER = System.getProperty("crm.server", "https://www.crm-server.example");
	public static final String REST_URL = SERVER + "/cordecor/index.php/rest/";
	public static final String UPLOAD_URL = SERVER + "/cordecor/application/controllers/upload.php";
	public static final String DOWNLOAD_URL = SERVER + "/cordecor/application/controllers/images/";
	
	/**
	 * Fa el login contra el servei REST de l'aplicació i retorna l'usuari registrat
	 * @param email l'email de l'usuari
	 * @param password el password de l'usuari
	 * @return l'entitat Usuari corresponent si ha anat be el login o null en cas d'error
	 */
	public static EntityUsuari login(String email, String password) {
		EntityUsuari entity = null;
		
		String url = REST_URL + "usuari";
		// Login sends the email and password passed in rather than the stored user's. Every later
		// call through httpGet, httpPost, httpPut and httpDelete reads its credentials from the
		// user saved below.
		String response = HttpMethods.doGet(url, email, password);
		Log.i("HttpManager.login() /response: " + response);
		
		RestResponse restResponse = RestResponse.parseJSON(response);
		if (restResponse != null && !restResponse.hasError()) {
			// Parsejem l'entitat EntityUsuari
			entity = EntityUsuari.parseJSON(response);
			if (entity != null) {
				Log.i("/entity.toString(): " + entity.toString());
				
				// Saving the user here is what later authenticated calls depend on. A failed login
				// does not touch any user already stored.
				DataManager.getInstance().modifyUsuari(entity);
			}
		}
		
		if (entity == null) {
			Log.i("/error");
		}
		
		return entity;
	}

	/**
	 * Retorna el registre Usuari per l'usuari registrat, d'acord con el login que s'ha 
	 * utilitzat per accedir a l'App
	 * @return l'entitat Usuari corresponent si ha anat be l'operacio o null en cas d'error
	 */
	public static EntityUsuari getUsuari() {
		EntityUsuari entity = null;
		
		String url = REST_URL + "usuari";
		// Same endpoint as login, but sent with the stored credentials. With no stored user the
		// request carries an empty email and password.
		String response = httpGet(url);
		Log.i("HttpManager.getUsuari() /response: " + response);
		
		RestResponse restResponse = RestResponse.parseJSON(response);
		if (restResponse != null && !restResponse.hasError()) {
			// Parsejem l'entitat EntityUsuari
			entity = EntityUsuari.parseJSON(response);
			if (entity != null) {
				Log.i("/entity.toString(): " + entity.toString());
				
				DataManager.getInstance().modifyUsuari(entity);
			}
		}
		
		if (entity == null) {
			Log.i("/error");
		}
		
		return entity;
	}
	
	/**
	 * Actualitza el registre Usuari pel login de l'usuari utilitzat per accedir a l'App
	 * @param entity l'entitat amb les dades originals del registre Usuari
	 * @return cert si ha anat be l'operacio
	 */
	public static boolean updateUsuari(EntityUsuari entity) {
		boolean result = false;
		
		// A null entity returns false without any request being made.
		if (entity != null) {
			Log.i("HttpManager.updateUsuari()");

			String url = REST_URL + "usuari";
			String data = EntityUsuari.toJSON(entity);
			Log.i("/data: " + data);
			String response = httpPost(url, data);
			Log.i("/response: " + response);
			
			RestResponse restResponse = RestResponse.parseJSON(response);
			if (restResponse != null && !restResponse.hasError()) {
				Log.i("/ok");
				
				// The local copy is written only after the server accepts the change, so a failed
				// POST leaves local data as it was.
				DataManager.getInstance().modifyUsuari(entity);
				result = true;
			} else {
				Log.i("/error");
			}
		}
		
		return result;
	}

	/**
	 * Retorna la llista de tots els registres Empresa o, si ja n'hi ha de locals,
	 * només els canvis a sincronitzar (modeSync = true)
	 * @return la llista de registres rebuda o null en cas d'error
	 */
	public static SparseArray<EntityEmpresa> getEmpreses() {
		Log.i("HttpManager.getEmpreses()");
		
		SparseArray<EntityEmpresa> list = null;
		
		EntityUsuari usuari = DataManager.getInstance().getUsuari();
		// Without a stored user no request is made and null is returned, which is the same result
		// as a network or parse error.
		if (usuari != null) {
			SparseArray<EntityEmpresa> sparray = DataManager.getInstance().getEmpreses();
			// The mode depends only on whether any company is stored locally. An empty or null
			// local list downloads everything from "empreses"; otherwise only changes come from
			// "empresesSync".
			boolean modeSync = sparray != null && sparray.size() > 0;
			
			String url = modeSync ? REST_URL + "empresesSync" : REST_URL + "empreses";
			String response = httpGet(url);
			Log.i("/response: " + response);
			
			RestResponse restResponse = RestResponse.parseJSON(response);
			if (restResponse != null && !restResponse.hasError()) {
				// Parsejem les entitats EntityEmpresa
				if (restResponse.isOkEmpty()) {
					list = new SparseArray<EntityEmpresa>();
				} else {
					// The parser must match the endpoint chosen above: sync responses go through
					// parseHttpGetSync and full downloads through parseHttpGetAll.
					list = modeSync ? EntityEmpresa.parseHttpGetSync(response) : EntityEmpresa.parseHttpGetAll(response);
				}
			}
		}

		if (list == null) {
			Log.i("/error");
		}
		
		return list;
	}
	
	/**
	 * Insereix una entitat Empresa nova al servidor i li assigna la clau primària retornada
	 * @param entity l'entitat amb les dades originals del registre Empresa
	 * @return cert si ha anat be l'operacio
	 * @postcondition si el resultat és correcte, s'haurà desat l'entitat a la base de dades 
	 * 		local amb la clau primària enviada per l'aplicació remota 
	 */
	public static boolean insertEmpresa(EntityEmpresa entity) {
		Log.i("HttpManager.insertEmpresa()");
		boolean result = false;
		
		if (entity != null) {
			String url = REST_URL + "empresa";
			String data = EntityEmpresa.toJSON(entity);
			Log.i("/data: " + data);
			// Inserts use PUT on the resource path, while updates use POST on the same path.
			String response = httpPut(url, data);
			Log.i("/response: " + response);
			
			RestResponse restResponse = RestResponse.parseJSON(response);
			// A success status alone is not enough. The body must also carry result.id greater
			// than zero; otherwise newID stays 0, the insert counts as failed and nothing is saved
			// locally.
			if (restResponse != null && !restResponse.hasError() && restResponse.getNewID() > 0) {
				Log.i("/ok");
				
				// The server key is set before saving, so the local record is stored under the
				// same primary key as the remote one.
				entity.setId(restResponse.getNewID());
				DataManager.getInstance().modifyEmpresa(entity);
				result = true;
			} else {
				Log.i("/error");
			}
		}
		
		return result;
	}
	
	/**
	 * Actualitza el registre Empresa associat al valor de la seva clau primària amb les dades proporcionades
	 * @param entity l'entitat amb les dades originals del registre Empresa
	 * @param uploadPhoto si cal pujar primer el logo al servidor
	 * @return cert si ha anat be l'operacio
	 */
	public static boolean updateEmpresa(EntityEmpresa entity, boolean uploadPhoto) {
		Log.i("HttpManager.updateEmpresa()");
		boolean result = false;
		
		if (entity != null) {
			if (uploadPhoto) {
				// Puja el logo al servidor
				String uploadResponse = HttpImage.upload(UPLOAD_URL, entity.getLogo());
				RestResponse uploadRestResponse = RestResponse.parseJSON(uploadResponse);
				if (uploadRestResponse == null || uploadRestResponse.hasError()) {
					Log.i("/error");
					// A failed upload returns false before the POST, so neither the server record
					// nor the local copy changes.
					return result;
				}
			}
			
			String url = REST_URL + "empresa";
			String data = EntityEmpresa.toJSON(entity);
			Log.i("/data: " + data);
			String response = httpPost(url, data);
			Log.i("/response: " + response);

			RestResponse restResponse = RestResponse.parseJSON(response);
			if (restResponse != null && !restResponse.hasError()) {
				Log.i("/ok");
				
				DataManager.getInstance().modifyEmpresa(entity);
				result = true;
			} else {
				Log.i("/error");
			}
		}
		
		return result;
	}
	
	/**
	 * Retorna la llista de tots els registres Contacte o, si ja n'hi ha de locals,
	 * només els canvis a sincronitzar (modeSync = true)
	 * @return la llista de registres rebuda o null en cas d'error
	 */
	public static SparseArray<EntityContacte> getContactes() {
		Log.i("HttpManager.getContactes()");
		
		SparseArray<EntityContacte> list = null;
		
		EntityUsuari usuari = DataManager.getInstance().getUsuari();
		if (usuari != null) {
			SparseArray<EntityContacte> sparray = DataManager.getInstance().getContactes();
			// Same rules as getEmpreses: the sync endpoint is used only when contacts already
			// exist locally, and a 204 gives an empty list.
			boolean modeSync = sparray != null && sparray.size() > 0;

			String url = modeSync ? REST_URL + "contactesSync" : REST_URL + "contactes";
			String response = httpGet(url);
			Log.i("/response: " + response);
			
			RestResponse restResponse = RestResponse.parseJSON(response);
			if (restResponse != null && !restResponse.hasError()) {
				// Parsejem les entitats EntityContacte
				if (restResponse.isOkEmpty()) {
					list = new SparseArray<EntityContacte>();
				} else {
					list = modeSync ? EntityContacte.parseHttpGetSync(response) : EntityContacte.parseHttpGetAll(response);
				}
			}
		}

		if (list == null) {
			Log.i("/error");
		}
		
		return list;
	}
	
	/**
	 * Insereix una entitat Contacte nova al servidor i li assigna la clau primària retornada
	 * @param entity l'entitat amb les dades originals del registre Contacte
	 * @return cert si ha anat be l'operacio
	 * @postcondition si el resultat és correcte, s'haurà desat l'entitat a la base de dades 
	 * 		local amb la clau primària enviada per l'aplicació remota 
	 */
	public static boolean insertContacte(EntityContacte entity) {
		Log.i("HttpManager.insertContacte()");
		boolean result = false;
		
		if (entity != null) {
			String url = REST_URL + "contacte";
			String data = EntityContacte.toJSON(entity);
			Log.i("/data: " + data);
			String response = httpPut(url, data);
			Log.i("/response: " + response);

			RestResponse restResponse = RestResponse.parseJSON(response);
			// Same rule as insertEmpresa: the insert succeeds only if the body returns result.id
			// greater than zero.
			if (restResponse != null && !restResponse.hasError() && restResponse.getNewID() > 0) {
				Log.i("/ok");
				
				entity.setId(restResponse.getNewID());
				DataManager.getInstance().modifyContacte(entity);
				result = true;
			} else {
				Log.i("/error");
			}
		}
		
		return result;
	}
	
	/**
	 * Actualitza el registre Contacte associat al valor de la seva clau primària amb les dades proporcionades
	 * @param entity l'entitat amb les dades originals del registre Contacte
	 * @param uploadPhoto si cal pujar primer la foto al servidor
	 * @return cert si ha anat be l'operacio
	 */
	public static boolean updateContacte(EntityContacte entity, boolean uploadPhoto) {
		Log.i("HttpManager.updateContacte()");
		boolean result = false;
		
		if (entity != null) {
			if (uploadPhoto) {
				// Puja la foto al servidor
				String uploadResponse = HttpImage.upload(UPLOAD_URL, entity.getFoto());
				RestResponse uploadRestResponse = RestResponse.parseJSON(uploadResponse);
				if (uploadRestResponse == null || uploadRestResponse.hasError()) {
					Log.i("/error");
					return result;
				}
			}
			
			String url = REST_URL + "contacte";
			String data = EntityContacte.toJSON(entity);
			Log.i("/data: " + data);
			String response = httpPost(url, data);
			Log.i("/response: " + response);

			RestResponse restResponse = RestResponse.parseJSON(response);
			if (restResponse != null && !restResponse.hasError()) {
				Log.i("/ok");
				
				DataManager.getInstance().modifyContacte(entity);
				result = true;
			} else {
				Log.i("/error");
			}
		}
		
		return result;
	}
	
	/**
	 * Esborra el registre Contacte especificat per la seva clau primària
	 * @param clauPrimaria el valor de la clau primària
	 * @return cert si ha anat be l'operacio
	 */
	public static boolean deleteContacte(int clauPrimaria) {
		Log.i("HttpManager.deleteContacte()");
		boolean result = false;
		
		// The key goes in the path; for example, 42 gives ".../rest/contacte/id/42".
		String url = REST_URL + "contacte/id/" + clauPrimaria;
		String response = httpDelete(url);
		Log.i("/response: " + response);

		RestResponse restResponse = RestResponse.parseJSON(response);
		if (restResponse != null && !restResponse.hasError()) {
			Log.i("/ok");
			
			// The local row is removed only after the server confirms the delete.
			DataManager.getInstance().deleteContacte(clauPrimaria);
			result = true;
		} else {
			Log.i("/error");
		}
		
		return result;
	}
	
	/**
	 * Retorna la llista de tots els registres Producte o, si ja n'hi ha de locals,
	 * només els canvis a sincronitzar (modeSync = true)
	 * @return la llista de registres rebuda o null en cas d'error
	 */
	public static SparseArray<EntityProducte> getProductes() {
		Log.i("HttpManager.getProductes()");
		
		SparseArray<EntityProducte> list = null;
		
		EntityUsuari usuari = DataManager.getInstance().getUsuari();
		if (usuari != null) {
			SparseArray<EntityProducte> sparray = DataManager.getInstance().getProductes();
			// Same rules as getEmpreses, applied to the local product list.
			boolean modeSync = sparray != null && sparray.size() > 0;

			String url = modeSync ? REST_URL + "productesSync" : REST_URL + "productes";
			String response = httpGet(url);
			Log.i("/response: " + response);
			
			RestResponse restResponse = RestResponse.parseJSON(response);
			if (restResponse != null && !restResponse.hasError()) {
				// Parsejem les entitats EntityProducte
				if (restResponse.isOkEmpty()) {
					list = new SparseArray<EntityProducte>();
				} else {
					list = modeSync ? EntityProducte.parseHttpGetSync(response) : EntityProducte.parseHttpGetAll(response);
				}
			}
		}

		if (list == null) {
			Log.i("/error");
		}
		
		return list;
	}

	/**
	 * Retorna la llista de tots els registres Comanda o, si ja n'hi ha de locals,
	 * només els canvis a sincronitzar (modeSync = true)
	 * @return la llista de registres rebuda o null en cas d'error
	 */
	public static SparseArray<EntityComanda> getComandes() {
		Log.i("HttpManager.getComandes()");
		
		SparseArray<EntityComanda> list = null;
		
		EntityUsuari usuari = DataManager.getInstance().getUsuari();
		if (usuari != null) {
			SparseArray<EntityComanda> sparray = DataManager.getInstance().getComandes();
			// Same rules as getEmpreses, applied to the local order list.
			boolean modeSync = sparray != null && sparray.size() > 0;

			String url = modeSync ? REST_URL + "comandesSync" : REST_URL + "comandes";
			String response = httpGet(url);
			Log.i("/response: " + response);

			RestResponse restResponse = RestResponse.parseJSON(response);
			if (restResponse != null && !restResponse.hasError()) {
				// Parsejem les entitats EntityComanda
				if (restResponse.isOkEmpty()) {
					list = new SparseArray<EntityComanda>();
				} else {
					list = modeSync ? EntityComanda.parseHttpGetSync(response) : EntityComanda.parseHttpGetAll(response);
				}
			}
		}

		if (list == null) {
			Log.i("/error");
		}
		
		return list;
	}
	
	/**
	 * Insereix una entitat Comanda nova al servidor i li assigna la clau primària retornada
	 * @param entity l'entitat amb les dades originals del registre Comanda
	 * @return cert si ha anat be l'operacio
	 * @postcondition si el resultat és correcte, s'haurà desat l'entitat a la base de dades 
	 * 		local amb la clau primària enviada per l'aplicació remota 
	 */
	public static boolean insertComanda(EntityComanda entity) {
		Log.i("HttpManager.insertComanda()");
		boolean result = false;
		
		if (entity != null) {
			String url = REST_URL + "comanda";
			String data = EntityComanda.toJSON(entity);
			Log.i("/data: " + data);
			String response = httpPut(url, data);
			Log.i("/response: " + response);

			RestResponse restResponse = RestResponse.parseJSON(response);
			// Same rule as insertEmpresa: newID must be greater than zero, or nothing is saved
			// locally.
			if (restResponse != null && !restResponse.hasError() && restResponse.getNewID() > 0) {
				Log.i("/ok");
				
				entity.setId(restResponse.getNewID());
				DataManager.getInstance().modifyComanda(entity);
				result = true;
			} else {
				Log.i("/error");
			}
		}
		
		return result;
	}

	///////////////////////////////////////////////////////////
	// Mètodes auxiliars amb les credencials de l'usuari desat
	///////////////////////////////////////////////////////////
	
	public static String httpGet(String url) {
		// With no stored user, empty strings are sent as username and password, and the
		// Authorization header is still added.
		EntityUsuari usuari = DataManager.getInstance().getUsuari();
		String username = usuari != null ? usuari.getEmail() : "";
		String password = usuari != null ? usuari.getContrasenya() : "";
		return HttpMethods.doGet(url, username, password);
	}
	
	public static String httpPost(String url, String data) {
		// Same credential lookup as httpGet.
		EntityUsuari usuari = DataManager.getInstance().getUsuari();
		String username = usuari != null ? usuari.getEmail() : "";
		String password = usuari != null ? usuari.getContrasenya() : "";
		return HttpMethods.doPost(url, data, username, password);
	}
	
	public static String httpPut(String url, String data) {
		// Same credential lookup as httpGet.
		EntityUsuari usuari = DataManager.getInstance().getUsuari();
		String username = usuari != null ? usuari.getEmail() : "";
		String password = usuari != null ? usuari.getContrasenya() : "";
		return HttpMethods.doPut(url, data, username, password);
	}

	public static String httpDelete(String url) {
		// Same credential lookup as httpGet.
		EntityUsuari usuari = DataManager.getInstance().getUsuari();
		String username = usuari != null ? usuari.getEmail() : "";
		String password = usuari != null ? usuari.getContrasenya() : "";
		return HttpMethods.doDelete(url, username, password);
	}
}
