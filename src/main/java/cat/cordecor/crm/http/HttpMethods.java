package cat.cordecor.crm.http;

import android.util.Base64;

import cat.cordecor.crm.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * Utilitat per fer crides HTTP GET, DELETE, POST i PUT
 * 
 */
public class HttpMethods {
	public final static String JSON = "json";
	public final static String ISO_8859_1 = "ISO-8859-1";
	public final static String UTF_8 = "UTF-8";

	/**
	 * This is the total number of executions per request, not the number of retries: 2 means one
	 * retry after the first failure. A POST or PUT is sent only once.
	 */
	public final static int CONNECTION_ATTEMPTS = 2;
	/**
	 * Milliseconds. Each attempt can spend up to 15 s waiting for a pooled connection, 15 s
	 * connecting and 15 s on each socket read, and a GET or DELETE gets two attempts.
	 */
	public final static int HTTP_TIMEOUT = 15 * 1000;
	
	// Un únic client HTTP compartit per tota l'aplicació
	private final static DefaultHttpClient httpClient;
	
	/**
	 * Inicialitza el client HTTP amb els paràmetres de connexió.
	 */
	static
	{
		HttpParams params = new BasicHttpParams();
		
		// Establim els paràmetres principals
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		ConnManagerParams.setTimeout(params, HTTP_TIMEOUT);
		HttpConnectionParams.setConnectionTimeout(params, HTTP_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT);
		HttpConnectionParams.setStaleCheckingEnabled(params, false); // Sense comprovar connexions obsoletes
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		// With redirects off, a 3xx reply is not followed. It counts as a non-200 status, so it is
		// retried and then yields null.
		HttpClientParams.setRedirecting(params, false); // Desactivem les redireccions
		
		// Registrem els esquemes HTTP i HTTPS
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// The thread-safe manager lets the single shared client serve calls from several threads
		// at once.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry );
		
		// Creem una sola instància del client HTTP
		httpClient = new DefaultHttpClient(cm, params);
	}
	
	/**
	 * Executa una petició HTTP GET.
	 * @param url l'URL destí
	 * @param username el valor pel login de l'usuari
	 * @param password el valor pel password de l'usuari
	 * @return la resposta en format JSON o null en cas d'error
	 */
	public static String doGet(String url, String username, String password) {
		Log.i("HttpMethods.doGet() /url: " + url);
		
		// Preparem l'objecte HttpGet
		HttpGet httpGet = new HttpGet(url);
		// Definim la capçalera pel tipus de contingut JSON
		httpGet.setHeader("Content-Type", "application/json");
		
		// Cridem al servidor sol·licitat
		return doRequest(httpGet, username, password);
	}
	
	/**
	 * Executa una petició HTTP DELETE.
	 * @param url l'URL destí
	 * @param username el valor pel login de l'usuari
	 * @param password el valor pel password de l'usuari
	 * @return la resposta en format JSON o null en cas d'error
	 */
	public static String doDelete(String url, String username, String password) {
		Log.i("HttpMethods.doDelete() /url: " + url);
		
		// Preparem l'objecte HttpDelete
		HttpDelete httpDelete = new HttpDelete(url);
		// Definim la capçalera pel tipus de contingut JSON
		httpDelete.setHeader("Content-Type", "application/json");
		
		// Cridem al servidor sol·licitat
		return doRequest(httpDelete, username, password);
	}
	
	/**
	 * Executa una petició HTTP POST.
	 * @param url l'URL destí
	 * @param data les dades en format JSON
	 * @param username el valor pel login de l'usuari
	 * @param password el valor pel password de l'usuari
	 * @return la resposta en format JSON o null en cas d'error
	 */
	public static String doPost(String url, String data, String username, String password) {
		Log.i("HttpMethods.doPost() /url: " + url);
		
		// Preparem l'objecte HttpPost
		HttpPost httpPost = new HttpPost(url);
		
		StringEntity stringEntity = getStringEntity(httpPost, data);
		// A null entity means the body could not be built, for example from null data. In that
		// case the request is aborted and null is returned without contacting the server.
		if (stringEntity != null) {
			// Definim les dades
			httpPost.setEntity(stringEntity);
			
			// Cridem al servidor sol·licitat
			return doRequest(httpPost, username, password);
		} else {
			httpPost.abort();
		}
		
		return null;
	}
	
	/**
	 * Executa una petició HTTP PUT.
	 * @param url l'URL destí
	 * @param data les dades en format JSON
	 * @param username el valor pel login de l'usuari
	 * @param password el valor pel password de l'usuari
	 * @return la resposta en format JSON o null en cas d'error
	 */
	public static String doPut(String url, String data, String username, String password) {
		Log.i("HttpMethods.doPut() /url: " + url);
		
		// Preparem l'objecte HttpPut
		HttpPut httpPut = new HttpPut(url);
		
		StringEntity stringEntity = getStringEntity(httpPut, data);
		// Same handling as doPost when the body cannot be built.
		if (stringEntity != null) {
			// Definim les dades
			httpPut.setEntity(stringEntity);
			
			// Cridem al servidor sol·licitat
			return doRequest(httpPut, username, password);
		} else {
			httpPut.abort();
		}
		
		return null;
	}

	/**
	 * Mètode intern per preparar el servidor remot i realitzar la consulta de dades
	 * @param request petició a realitzar
	 * @param username el valor pel login de l'usuari
	 * @param password el valor pel password de l'usuari
	 * @return la resposta en format JSON o null en cas d'error
	 */
	private static String doRequest(HttpUriRequest request, String username, String password) {
		HttpEntity entity = null;
		
		try {
			// Definim la capçalera d'autenticació bàsica amb l'usuari i el password en Base64
			StringBuilder sb = new StringBuilder();
			sb.append(username).append(":").append(password);
			// NO_WRAP keeps the Base64 output on a single line, because a line break would split
			// the header value. getBytes uses the platform default charset.
			request.setHeader("Authorization", "Basic " + Base64.encodeToString(sb.toString().getBytes(), Base64.NO_WRAP));
			
			// Any exception, including one raised while reading the body, aborts the request and
			// returns null, the same result as a failed status.
			entity = executeRequest(httpClient, request);
			if (entity != null) {
				return EntityUtils.toString(entity, UTF_8);
			}
		} catch (Exception e) {
			request.abort();
			Log.e("HttpMethods.doRequest() /Exception: " + e.toString());
		}
		
		return null;
	}
	
	/**
	 * Retorna les dades JSON convertides a StringEntity
	 * 
	 * @param request la petició HTTP a modificar (POST o PUT)
	 * @param data les dades en format JSON
	 * @return l'entitat String o null si ha hagut algún problema
	 */
	public static StringEntity getStringEntity(HttpUriRequest request, String data) {
		StringEntity stringEntity = null;
	
		try {
			String jsonData = data;
			// A null data string throws here and is caught by the outer handler, so the method
			// returns null.
			byte[] jsonBytes = jsonData.getBytes();
			try {
				jsonData = new String(jsonBytes, ISO_8859_1);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Codifiquem les dades
			stringEntity = new StringEntity(jsonData);
			stringEntity.setContentType("application/json");
			// Definim la capçalera pel tipus de contingut JSON
			request.setHeader("Content-Type", "application/json; charset=UTF-8");
		} catch (Exception e) {
			Log.e("HttpMethods.getStringEntity() /Exception: " + e.toString());
		}
		
		return stringEntity;
	}
	
	/**
	 * Executa la petició suministrada fins a un màxim de CONNECTION_ATTEMPTS connexions. Només retornarà
	 * una entitat HTTP vàlida si el codi d'estat rebut és correcte.
	 * @param httpClient el client HTTP
	 * @param request la petició a realitzar
	 * @return l'entitat HTTP amb les dades rebudes o null en cas d'error
	 */
	public static HttpEntity executeRequest(DefaultHttpClient httpClient, HttpUriRequest request) {
		return executeRequest(httpClient, request, 0);
	}
	
	/**
	 * Mètode recursiu intern per cridar a executeRequest	
	 * @param httpClient el client HTTP
	 * @param request el recurs a consultar
	 * @param currentAttempt el número d'intents de connexió realitzats
	 * @return l'entitat HTTP amb les dades rebudes o null en cas d'error
	 */
	private static HttpEntity executeRequest(DefaultHttpClient httpClient, HttpUriRequest request, int currentAttempt) {
		HttpEntity entity = null;
		HttpResponse response = null;
		// This stays -1 when execute throws, and -1 is what gets logged.
		int statusCode = -1;
		
		try {
			response = httpClient.execute(request);
			statusCode = response.getStatusLine().getStatusCode();
		} catch (Exception e) {
			// Es produeix un error HTTP
			Log.e("HttpMethods.executeRequest() /Exception: " + e.toString());
		}
		
		// Only HTTP 200 counts as success. Any other status, including 201 or 204, and any
		// exception lead to null, after a retry only for requests without a body (GET, DELETE):
		// a POST or PUT may have been processed already.
		if (response != null && statusCode == HttpStatus.SC_OK) {
			entity = response.getEntity();
		} else {
			Log.i("HttpMethods.executeRequest() /statusCode:" + statusCode + " /currentAttempt:" + currentAttempt);
			int nextAttempt = currentAttempt + 1;
			
			// Alliberem la connexió de la resposta descartada
			if (response != null && response.getEntity() != null) {
				try {
					response.getEntity().consumeContent();
				} catch (Exception e) {
					Log.e("HttpMethods.executeRequest() /Exception: " + e.toString());
				}
			}
			
			if (nextAttempt < CONNECTION_ATTEMPTS && !(request instanceof HttpEntityEnclosingRequest)) {
				// Tornem a intentar la connexió
				entity = executeRequest(httpClient, request, nextAttempt);
			} else {
				// Operació avortada
				Log.e("HttpMethods.executeRequest(): nombre d'intents de connexió superats");
			}
		}
		
		return entity;
	}
}
