/*
 * Single entry point for database reads and writes. Each operation opens the shared handle through
 * the counted openDatabase, calls a static method of DataSqlite or an entity class, then calls
 * closeDatabase. Reads go through the DataRuntime cache: a collection is loaded from SQLite only
 * while its cached value is null and a user is logged in, and successful writes update the cache
 * as well as the table. Changing or removing the logged user clears the cached contacts and
 * orders, which are loaded per user id.
 */
package cat.cordecor.crm.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import cat.cordecor.crm.App;
import cat.cordecor.crm.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Classe gestio base de dades.
 *
 */
public class DataManager
{
	//------------------------------------------------------------
	// Singleton.
	//------------------------------------------------------------
	private static DataManager instance = null;
	
	/**
	 * Synchronized so that concurrent first calls still create a single instance.
	 */
	public static synchronized DataManager getInstance()
	{	
		if(instance == null)
		{
			instance = new DataManager();
		}
		
		return instance;
	}
	
	private DataManager() 
	{
		mDatabaseHelper = new DataSqlite(App.getAppContext());
	}
	
	//------------------------------------------------------------
	// Atributs.
	//------------------------------------------------------------
	private SQLiteDatabase mDatabase;
	private DataSqlite mDatabaseHelper;
	/**
	 * Number of opens not yet closed: the database is opened on the step from 0 to 1 and closed on
	 * the step from 1 to 0. Two overlapping callers therefore share one handle: the count goes 1
	 * then 2 on open and 1 then 0 on close, and only the last close shuts it.
	 */
	private AtomicInteger mOpenCounter = new AtomicInteger();
	
	//------------------------------------------------------------
	// Funcions database.
	//------------------------------------------------------------
	private synchronized SQLiteDatabase openDatabase() 
	{
		if (mDatabaseHelper == null)
		{
			mDatabaseHelper = new DataSqlite(App.getAppContext());
		}
		
		if (mOpenCounter == null)
		{
			mOpenCounter = new AtomicInteger();
		}
		
		// Later callers receive the handle already stored in mDatabase.
		if(mOpenCounter.incrementAndGet() == 1) 
		{
			// Opening new database
			mDatabase = mDatabaseHelper.getWritableDatabase();
		}
		
		Log.d("Database open counter: " + mOpenCounter.get());
		
		return mDatabase;
	}

	private synchronized void closeDatabase() 
	{	
		if (mOpenCounter == null)
		{
			mOpenCounter = new AtomicInteger();
		}
		
		if (mOpenCounter.decrementAndGet() == 0) 
		{
			// Closing database
			if (mDatabase != null) mDatabase.close();
		}
		
		Log.d("Database open counter: " + mOpenCounter.get());
	}
	
	//------------------------------------------------------------
	// EntityLoggedUser.
	//------------------------------------------------------------
	public void updateLoggedUser(int userId)
	{
		SQLiteDatabase database = openDatabase();
		DataSqlite.updateLoggedUser(database, userId);
		closeDatabase();
		
		// Contacts and orders are read again for the user logged in now.
		DataRuntime.setContactes(null);
		DataRuntime.setComandes(null);
	}

	public void deleteLoggedUser()
	{
		SQLiteDatabase database = openDatabase();
		DataSqlite.deleteLoggedUser(database);
		closeDatabase();
		
		// No user is logged in any more: neither he nor his contacts and orders stay cached.
		DataRuntime.setUsuari(null);
		DataRuntime.setContactes(null);
		DataRuntime.setComandes(null);
	}
	
	
	//------------------------------------------------------------
	// EntityUsuari.
	//------------------------------------------------------------
	public EntityUsuari getUsuari()
	{
		if (DataRuntime.getUsuari() == null)
		{
			SQLiteDatabase database = openDatabase();
			DataRuntime.setUsuari(DataSqlite.getLoggedUser(database));
			closeDatabase();
		}
		
		return DataRuntime.getUsuari();
	}
	
	/**
	 * A null entity returns false without touching the database; the cache is replaced only after
	 * a successful write.
	 */
	public boolean modifyUsuari(EntityUsuari entity)
	{
		boolean ok = false;
		
		if (entity != null)
		{
			SQLiteDatabase database = openDatabase();
			ok = EntityUsuari.databaseUpdateInsert(database, entity);
			closeDatabase();
			
			if (ok) DataRuntime.setUsuari(entity);
		}

		return ok;
	}
	
	//------------------------------------------------------------
	// EntityEmpresa.
	//------------------------------------------------------------
	public SparseArray<EntityEmpresa> getEmpreses()
	{
		EntityUsuari usuari = this.getUsuari();
		
		if (DataRuntime.getEmpreses() == null && usuari != null)
		{
			SQLiteDatabase database = openDatabase();
			DataRuntime.setEmpreses(EntityEmpresa.databaseGetAll(database));
			closeDatabase();
		}
		
		return DataRuntime.getEmpreses();
	}
	
	public boolean modifyEmpresa(EntityEmpresa entity)
	{
		boolean ok = false;
		
		if (entity != null)
		{
			SQLiteDatabase database = openDatabase();
			ok = EntityEmpresa.databaseUpdateInsert(database, entity);
			closeDatabase();
			
			if (ok) DataRuntime.updateInsertEmpresa(entity);
		}

		return ok;
	}
	
	public boolean deleteEmpresa(int id)
	{
		SQLiteDatabase database = openDatabase();
		
		boolean ok = EntityEmpresa.databaseDelete(database, id);
		closeDatabase();
		
		if (ok) DataRuntime.deleteEmpresa(id);

		return ok;
	}
	
	//------------------------------------------------------------
	// EntityContacte.
	//------------------------------------------------------------
	public SparseArray<EntityContacte> getContactes()
	{
		EntityUsuari usuari = this.getUsuari();
		
		if (DataRuntime.getContactes() == null && usuari != null)
		{
			SQLiteDatabase database = openDatabase();
			DataRuntime.setContactes(EntityContacte.databaseGetAll(database, usuari.getId()));
			closeDatabase();
		}
		
		return DataRuntime.getContactes();
	}
	
	public boolean modifyContacte(EntityContacte entity)
	{
		boolean ok = false;
		
		if (entity != null)
		{
			Log.i("DataManager.modifyContacte() /id:" + entity.getId());
			SQLiteDatabase database = openDatabase();
			ok = EntityContacte.databaseUpdateInsert(database, entity);
			closeDatabase();
			
			if (ok) DataRuntime.updateInsertContacte(entity);
		}

		return ok;
	}
	
	public boolean deleteContacte(int id)
	{
		Log.i("DataManager.deleteContacte() /id:" + id);
		SQLiteDatabase database = openDatabase();
		
		boolean ok = EntityContacte.databaseDelete(database, id);
		closeDatabase();
		
		if (ok) DataRuntime.deleteContacte(id);

		return ok;
	}
	
	//------------------------------------------------------------
	// EntityProducte.
	//------------------------------------------------------------
	public SparseArray<EntityProducte> getProductes()
	{
		EntityUsuari usuari = this.getUsuari();
		
		if (DataRuntime.getProductes() == null && usuari != null)
		{
			SQLiteDatabase database = openDatabase();
			DataRuntime.setProductes(EntityProducte.databaseGetAll(database));
			closeDatabase();
		}
		
		return DataRuntime.getProductes();
	}
	
	public boolean modifyProducte(EntityProducte entity)
	{
		boolean ok = false;
		
		if (entity != null)
		{
			SQLiteDatabase database = openDatabase();
			ok = EntityProducte.databaseUpdateInsert(database, entity);
			closeDatabase();
			
			if (ok) DataRuntime.updateInsertProducte(entity);
		}

		return ok;
	}
	
	public boolean deleteProducte(int id)
	{
		SQLiteDatabase database = openDatabase();
		
		boolean ok = EntityProducte.databaseDelete(database, id);
		closeDatabase();
		
		if (ok) DataRuntime.deleteProducte(id);

		return ok;
	}
	
	//------------------------------------------------------------
	// EntityComanda.
	//------------------------------------------------------------
	public SparseArray<EntityComanda> getComandes()
	{
		EntityUsuari usuari = this.getUsuari();
		
		if (DataRuntime.getComandes() == null && usuari != null)
		{
			SQLiteDatabase database = openDatabase();
			DataRuntime.setComandes(EntityComanda.databaseGetAll(database, usuari.getId()));
			closeDatabase();
		}
		
		return DataRuntime.getComandes();
	}
	
	public boolean modifyComanda(EntityComanda entity)
	{
		boolean ok = false;
		
		if (entity != null)
		{
			SQLiteDatabase database = openDatabase();
			ok = EntityComanda.databaseUpdateInsert(database, entity);
			closeDatabase();
			
			if (ok) DataRuntime.updateInsertComanda(entity);
		}

		return ok;
	}
}
