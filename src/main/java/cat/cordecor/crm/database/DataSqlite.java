/*
 * Creates and upgrades the app's SQLite file and manages the loggedUser table, which stores only
 * the id of the user who is logged in. onCreate builds every entity table plus loggedUser;
 * onUpgrade drops them all and rebuilds them, so any increase of the schema number discards stored
 * data. The static logged-user helpers take an already open database, as DataManager passes them.
 */
package cat.cordecor.crm.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cat.cordecor.crm.util.Log;

/**
 * Classe database sqlite.
 *
 */
public class DataSqlite extends SQLiteOpenHelper 
{
	private static final String DATABASE_NAME = "cordecor.sqlite";
    /**
     * Raising this value makes the helper call onUpgrade, which wipes every table.
     */
    private static final int DATABASE_VERSION = 1;
    
    // Taula LoggedUser.
    private static final String LOGGEDUSER_TABLE_NAME = "loggedUser";
    private static final String LOGGEDUSER_COLUMN_ID = "id";
	
	public DataSqlite(Context context) 
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		Log.i("DataSqlite.onCreate()");

		// Taules Entitats.
		db.execSQL(EntityComanda.sqlCreateTable());
		db.execSQL(EntityContacte.sqlCreateTable());
		db.execSQL(EntityEmpresa.sqlCreateTable());
		db.execSQL(EntityProducte.sqlCreateTable());
		db.execSQL(EntityUsuari.sqlCreateTable());
		
		// loggedUser (nomes camp id)
		db.execSQL("CREATE TABLE "+ LOGGEDUSER_TABLE_NAME + "("
				+ LOGGEDUSER_COLUMN_ID + " INTEGER"
				+ ")"
				);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		if (newVersion > oldVersion)
		{
			db.execSQL(EntityComanda.sqlDropTable());
			db.execSQL(EntityContacte.sqlDropTable());
			db.execSQL(EntityEmpresa.sqlDropTable());
			db.execSQL(EntityProducte.sqlDropTable());
			db.execSQL(EntityUsuari.sqlDropTable());
			db.execSQL("DROP TABLE IF EXISTS "+ LOGGEDUSER_TABLE_NAME);

			onCreate(db);
		}
	}
	
	/*************************************************************************
	 * 
	 * GESTIÓ LOGGEDUSER.
	 * 
	 *************************************************************************/
    /*
     * loggedUser get.
     */
	public static EntityUsuari getLoggedUser(SQLiteDatabase db)
	{
		EntityUsuari objEntity = null;
		
		if (db == null) return objEntity;
		
		Cursor c = null;
		try
		{
			String sql = "SELECT * FROM "+ LOGGEDUSER_TABLE_NAME;
			c = db.rawQuery(sql, new String[] {});
	
			int index = 0;
			c.moveToFirst();
			while (!c.isAfterLast() && index == 0)
			{
				if (c.getColumnIndex(LOGGEDUSER_COLUMN_ID) >= 0)
				{
					int userId = c.getInt(c.getColumnIndex(LOGGEDUSER_COLUMN_ID));
					
					objEntity = EntityUsuari.databaseGet(db, userId);
				}
				
				index++;
				c.moveToNext();
			}
		}
		catch (Exception e)
		{
			Log.e("DataSqlite.getLoggedUser(): " + e.toString());
			objEntity = null;
		}
		finally
		{
			if (c != null) c.close();
		}
		
		return objEntity;
	}
    
    /*
     * loggedUser insert.
     */
	public static boolean updateLoggedUser(SQLiteDatabase db, int userId)
	{
		long rowId = -1;
		
		if (db == null) return false;
		
		deleteLoggedUser(db);
		
		ContentValues values = new ContentValues();
		values.put(LOGGEDUSER_COLUMN_ID, userId);		
		rowId = db.insert(LOGGEDUSER_TABLE_NAME, null, values); 
		Log.i("DataSqlite.updateLoggedUser() /row: "+ rowId);
		
		return (rowId >= 0);
	}
	
    /*
     * loggedUser delete.
     */
	public static void deleteLoggedUser(SQLiteDatabase db)
	{
		if (db != null)
		{
			int rows = db.delete(LOGGEDUSER_TABLE_NAME, null, null);
			Log.i("DataSqlite.deleteLoggedUser() /total: "+ rows);
		}
	}
}
