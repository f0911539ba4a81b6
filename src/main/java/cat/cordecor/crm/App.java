/*
 * Holds the application Context in a static field for code with no Activity at hand; onCreate sets
 * it, and setAppContext fills it only while it is still null.
 */
package cat.cordecor.crm;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import cat.cordecor.crm.util.Log;

public class App extends Application {

    private static Context context;

    public void onCreate(){
        super.onCreate();
        Log.i("App.onCreate()");
        context = this.getApplicationContext();
    }

    public static Context getAppContext() {
        return context;
    }
    
    public static void setAppContext(Activity activity){
    	
    	if(context==null&&activity!=null)
    		context = activity.getApplicationContext();
    	
    }

}
