package cat.cordecor.crm.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cat.cordecor.crm.App;
import cat.cordecor.crm.R;
import cat.cordecor.crm.database.DataManager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Utils {

  /** Feina en segon pla amb el resultat lliurat al fil principal */
  public interface AsyncListener {
    /**
     * Runs on a worker thread. Any exception thrown here is logged and counted as false.
     */
    boolean runBackground();
    /**
     * Runs on the main thread and receives runBackground's result.
     */
    void runPost(boolean result);
  }



  /**
   * ActionBar
   */
  public static void configTopActivity(final Activity activity, String title){
    // Titol
    TextView topTitle = (TextView)activity.findViewById(R.id.topTitle);
    // The layout must contain topTitle and btnBack; otherwise this throws and nothing here catches
    // it.
    topTitle.setText(title);

    // Back Button
    ImageButton btnBack = (ImageButton)activity.findViewById(R.id.btnBack);
    btnBack.setVisibility(View.VISIBLE);
    btnBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        activity.onBackPressed();
      }
    });
  }

  /**
   * Comprovar la conexió a la xarxa
   */
  public static boolean isNetworkConnected(Context ctx){
    Log.i("Utils.isNetworkConnected()");
    boolean return_value = false;
    ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo[] redes = manager.getAllNetworkInfo();

    // Només es miren les dues primeres xarxes, si n'hi ha
    for(int i=0; i < 2 && i < redes.length; i++) {
      if(redes[i].getState() == NetworkInfo.State.CONNECTED) return_value = true;
    }

    return return_value;
  }

  /** Sortir de l'aplicació eliminant l'usuari loguejat */
  public static void exit(){
    Log.i("Utils.exit()");
    // The logged user is deleted off the main thread. The process ends only in onPostExecute, so
    // the deletion has finished before System.exit runs.
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        DataManager.getInstance().deleteLoggedUser();
        return null;
      }

      @Override
      protected void onPostExecute(Void param) {
        System.exit(0);
      }
    }.execute();
  }

  /**
   * AlertDialog EXIT
   */
  public static void exitDialog(final Context context, String msg){
    Log.i("Utils.exitDialog()");
    // The context must be able to show a window, such as an Activity. Otherwise show() throws, and
    // the error is only logged.
    try {
      // Create an instance of the alert builder
      AlertDialog.Builder builder = new AlertDialog.Builder(context);

      // Set the message and associate the actions
      builder.setCancelable(false)
        .setMessage(msg)
        .setNegativeButton(context.getString(R.string.btn_sortir),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              exit();
            }
          });

      // Create the alert dialog, and show it
      AlertDialog exitAlertDialog = builder.create();

      // Define alert properties
      exitAlertDialog.setCancelable(false);
      exitAlertDialog.show();

    } catch (Exception ex) {
      Log.e("/error:" + ex.toString());
    }
  }


  /**
   * AlertDialog VALORS NO MODIFICATS
   */
  public static void dialogValorsNoModificats(final Context context){
    Log.i("Utils.dialogValorsNoModificats()");
    try {
      // Create an instance of the alert builder
      AlertDialog.Builder builder = new AlertDialog.Builder(context);

      // Set the message and associate the actions
      builder.setCancelable(false)
        .setMessage(context.getString(R.string.valorsNoModificats))
        .setPositiveButton(context.getString(R.string.btn_ok), null);

      // Create the alert dialog, and show it
      AlertDialog exitAlertDialog = builder.create();

      // Define alert properties
      exitAlertDialog.setCancelable(false);
      exitAlertDialog.show();

    } catch (Exception ex) {
      Log.e("/error:" + ex.toString());
    }
  }


  /**
   * AlertDialog CAMPS BUITS
   */
  public static void dialogCampsBuits(final Context context, String msg){
    Log.i("Utils.dialogCampsBuits()");
    try {
      // The message is the localized prefix, one space, then msg as given.
      String message = context.getString(R.string.omplirCamps) + " " + msg;
      // Create an instance of the alert builder
      AlertDialog.Builder builder = new AlertDialog.Builder(context);

      // Set the message and associate the actions
      builder.setCancelable(false)
        .setMessage(message)
        .setPositiveButton(context.getString(R.string.btn_ok), null);

      // Create the alert dialog, and show it
      AlertDialog exitAlertDialog = builder.create();

      // Define alert properties
      exitAlertDialog.setCancelable(false);
      exitAlertDialog.show();

    } catch (Exception ex) {
      Log.e("/error:" + ex.toString());
    }
  }


  /**
   * AlertDialog ERROR HTTP REST
   */
  public static void dialogHttpRestError(final Context context){
    Log.i("Utils.dialogHttpRestError()");
    try {
      // Create an instance of the alert builder
      AlertDialog.Builder builder = new AlertDialog.Builder(context);

      // Set the message and associate the actions
      builder.setCancelable(false)
        .setMessage(context.getString(R.string.httpRestError))
        .setNegativeButton(context.getString(R.string.btn_tancar), null);

      // Create the alert dialog, and show it
      AlertDialog exitAlertDialog = builder.create();

      // Define alert properties
      exitAlertDialog.setCancelable(false);
      exitAlertDialog.show();

    } catch (Exception ex) {
      Log.e("/error:" + ex.toString());
    }
  }


  /**
   * Obté la ruta de l'imatge
   * @param localFile Nom del arxiu
   * @return La ruta total de l'imatge si existeix
   */
  public static String getAbsolutePath(String localFile){
    String path = "";

    try{
      ContextWrapper cw = new ContextWrapper(App.getAppContext());
      File dirImages = cw.getFilesDir();
      File file = new File(dirImages, localFile);

      // Returns "" when the file does not exist or on any error, and never returns null.
      if(file.exists()){
        path = file.getAbsolutePath();
      }

    } catch (Exception ex) {
      Log.e("Utils.getAbsolutePath(): " + ex.toString());
      path = "";
    }

    return path;
  }

  /**
   * Guardat d'imatges en local
   * @param image Bitmap
   * @param localFile Nom de l'arxiu a guardar
   * @return La ruta de l'imatge si s'ha guardat correctament
   */
  public static String bitmapToLocalFile(Bitmap image, String localFile){
    Log.i("Utils.bitmapToLocalFile()");
    String path;

    try{
      ContextWrapper cw = new ContextWrapper(App.getAppContext());
      File dirImages = cw.getFilesDir();
      File myPath = new File(dirImages, localFile);

      // Overwrites any file with the same name in the app's private files directory.
      FileOutputStream fos = new FileOutputStream(myPath);
      // Use the compress method on the BitMap object to write image to the OutputStream
      image.compress(Bitmap.CompressFormat.JPEG, 80, fos);
      fos.flush();
      fos.close();
      path = myPath.getAbsolutePath();

    } catch (Exception ex) {
      // Failure returns null here, while getAbsolutePath returns "" instead.
      path = null;
      Log.e("Utils.bitmapToLocalFile(): " + ex.toString());
    }

    return path;
  }

  /**
   * Data actual DD-MM-YYYY HH:mm:ss
   */
  public static String getCurrentDate(){
    // DATE
    Calendar c = Calendar.getInstance();
    // Uses the device's default locale and time zone. MM is the month, mm the minutes, and HH is
    // 24-hour.
    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    return sdf.format(c.getTime());
  }

  /**
   * Executar ASYNC TASK
   */
  public static void executeAsync(final AsyncListener listener) {
    // A null listener starts no task and does nothing.
    if (listener != null) {
      new AsyncTask<Void, Void, Boolean>() {
        @Override
        protected Boolean doInBackground(Void... params) {
          boolean back = false;
          try{
            // An exception is logged, and false is then passed to runPost.
            back = listener.runBackground();
          } catch (Exception ex) {
            Log.e("Utils.executeAsync() /runBackground error: " + ex.toString());
          }
          return back;
        }

        @Override
        protected void onPostExecute(Boolean back) {
          try{
            // Exceptions from runPost are logged so they never escape on the main thread.
            listener.runPost(back);
          } catch (Exception ex) {
            Log.e("Utils.executeAsync() /runPost error: " + ex.toString());
          }
        }
      }.execute();
    }
  }
}
