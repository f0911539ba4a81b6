package cat.cordecor.crm.http;

import org.json.JSONObject;

/**
 * Defineix les variables que permeten parsejar i tractar la resposta de les crides al servei REST de CorDecor
 * 
 */
public class RestResponse {
	public static final String TAG_STATUS = "status";
	public static final String TAG_MESSAGE = "message";
	public static final String TAG_RESULT = "result";
	public static final String TAG_RESULT_MODIFIED = "modified";
	public static final String TAG_RESULT_DELETED = "deleted";
	public static final String TAG_NEWID = "id"; // La clau primària del registre afegit
	
	// Propietats de l'objecte
	private String status;
	private String message;
	/**
	 * This stays 0 unless the body carries result.id. The insert methods treat 0 as failure.
	 */
	private int newID = 0;
	
	// Getter
	public String getStatus() {
		return status;
	}
	
	// Getter
	public String getMessage() {
		return message;
	}
	
	// Getter
	public int getNewID() {
		return newID;
	}

	// Setter
	public void setStatus(String status) {
		this.status = status;
	}
	
	// Setter
	public void setMessage(String message) {
		this.message = message;
	}

	// Setter
	public void setNewID(int newID) {
		this.newID = newID;
	}

	public boolean hasError() {
		// status comes from the JSON body, not from the HTTP status line. Only "200" and "204"
		// count as success.
		return !status.equals("200") && !status.equals("204");
	}
	
	public boolean isOkEmpty() {
		// 204 means success with no data; the list calls turn it into an empty list.
		return status.equals("204");
	}
	
	@Override
	public String toString() {
		return "RestResponse [status=" + status + ", message=" + message + "]";
	}

	/**
	 * Retorna una instància de RestResponse a partir d'una cadena en format JSON.
	 * 
	 * @param JSONstr una cadena en format JSON
	 * @return una instància de RestResponse o null si hi ha hagut algún error.
	 */
	public static RestResponse parseJSON(String JSONstr) {
		RestResponse response = null;
		
		// Null or empty input returns null. Both status and message are required; if either is
		// missing, the whole response is null.
		if (JSONstr != null && JSONstr.length() > 0) { 
			JSONObject jObject = null;
			
			try {
				// Parsejem l'objecte 
				jObject = new JSONObject(JSONstr);			
				response = new RestResponse();
				response.setStatus(jObject.getString(TAG_STATUS));
				response.setMessage(jObject.getString(TAG_MESSAGE));
			} catch (Exception e) {
				response = null;
				e.printStackTrace();
			}
			
			// Procés opcional en cas d'obtenir el valor NEWID després d'operar el registre remot
			if (response != null && jObject != null) {
				try {
					JSONObject objValues = jObject.getJSONObject(TAG_RESULT);
					int newID = objValues.getInt(TAG_NEWID);
					response.setNewID(newID);
				} catch (Exception e) {
					// Si no hi és el valor buscat, no fem res
				}
			}
		}
		
		return response;
	}
}
