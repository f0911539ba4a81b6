package cat.cordecor.crm.http;

import android.content.ContextWrapper;

import cat.cordecor.crm.App;
import cat.cordecor.crm.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Utilitat per pujar i baixar imatges entre el servidor i el directori de fitxers de l'App
 */
public class HttpImage {
	
	/**
	 * Puja un fitxer local amb un POST multipart (camp "file")
	 * @param url l'URL destí (upload.php)
	 * @param fileName el nom del fitxer dins el directori de fitxers de l'App
	 * @return la resposta JSON del servidor o null en cas d'error
	 */
	public static String upload(String url, String fileName) {
		Log.i("HttpImage.upload() /url: " + url + " /file: " + fileName);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		
		try {
			File file = new File(new ContextWrapper(App.getAppContext()).getFilesDir(), fileName);
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(MultipartEntityBuilder.create().addBinaryBody("file", file).build());
			
			HttpEntity entity = HttpMethods.executeRequest(httpClient, httpPost);
			if (entity != null) {
				return EntityUtils.toString(entity, HttpMethods.UTF_8);
			}
		} catch (Exception e) {
			Log.e("HttpImage.upload() /Exception: " + e.toString());
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		
		return null;
	}
	
	/**
	 * Baixa una imatge i la desa al directori de fitxers de l'App amb el nom donat
	 * @param url l'URL de la imatge
	 * @param fileName el nom local, el que Utils.getAbsolutePath cerca
	 * @return cert si s'ha desat
	 */
	public static boolean download(String url, String fileName) {
		Log.i("HttpImage.download() /url: " + url);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		
		try {
			HttpEntity entity = HttpMethods.executeRequest(httpClient, new HttpGet(url));
			if (entity != null) {
				File file = new File(new ContextWrapper(App.getAppContext()).getFilesDir(), fileName);
				file.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(file);
				entity.writeTo(fos);
				fos.close();
				return true;
			}
		} catch (Exception e) {
			Log.e("HttpImage.download() /Exception: " + e.toString());
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		
		return false;
	}
}
