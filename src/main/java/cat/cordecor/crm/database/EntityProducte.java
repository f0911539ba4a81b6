/*
 * Represents one product (id, name, code, description, price, photo). It converts that product to
 * and from an Android Parcel, JSON text, rows of the SQLite table "producte" and SparseArrays
 * keyed by id. parseHttpGetAll and parseHttpGetSync pass each parsed product, or each deleted id,
 * to DataManager while building the array they return. The database methods need an open
 * SQLiteDatabase and use id as the primary key and as the match for updates and deletes.
 */
package cat.cordecor.crm.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import cat.cordecor.crm.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EntityProducte implements Parcelable {
	private int			id;
	private String		nom;
	private String		codi;
	private String		descripcio;
	private double		preu;
	private String		foto;
	
	public static final String TABLE_NAME       = "producte";
	public static final String COLUMN_ID        = "id";
	public static final String COLUMN_NOM       = "nom";
	public static final String COLUMN_CODI      = "codi";
	public static final String COLUMN_DESCRIPCIO = "descripcio";
	public static final String COLUMN_PREU      = "preu";
	public static final String	COLUMN_FOTO		  = "foto";
		
	public EntityProducte() {
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Reads in the same order writeToParcel writes, including the price double between the
	 * description and photo strings, so both methods must change together.
	 */
	public EntityProducte(Parcel in) {
		this.id           = in.readInt();
		this.nom          = in.readString();
		this.codi         = in.readString();
		this.descripcio   = in.readString();
		this.preu         = in.readDouble();
		this.foto         = in.readString();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.nom);
		dest.writeString(this.codi);
		dest.writeString(this.descripcio);
		dest.writeDouble(this.preu);
		dest.writeString(this.foto);
	}
	
	public static final Parcelable.Creator<EntityProducte> CREATOR = new Parcelable.Creator<EntityProducte>() {
		@Override
		public EntityProducte createFromParcel(Parcel in) {
			return new EntityProducte(in);
		}
		
		@Override
		public EntityProducte[] newArray(int size) {
			return new EntityProducte[size];
		}
	};
	
	public int getId() {
		return id;
	}
	
	public String getNom() {
		return nom;
	}
	
	public String getCodi() {
		return codi;
	}
	
	public String getDescripcio() {
		return descripcio;
	}
	
	public double getPreu() {
		return preu;
	}
	
	public String getFoto() {
		return foto;
	}
	
	public void setId(int value) {
		this.id = value;
	}
	
	public void setNom(String value) {
		this.nom = value;
	}
	
	public void setCodi(String value) {
		this.codi = value;
	}
	
	public void setDescripcio(String value) {
		this.descripcio = value;
	}
	
	public void setPreu(double value) {
		this.preu = value;
	}
	
	public void setFoto(String value) {
		this.foto = value;
	}
	
	/**
	 * Null input is ignored. Otherwise all six fields are overwritten, the id included.
	 */
	public void setValues(EntityProducte entity) {
		if (entity != null) {
			this.id          = entity.getId();
			this.nom         = entity.getNom();
			this.codi        = entity.getCodi();
			this.descripcio  = entity.getDescripcio();
			this.preu        = entity.getPreu();
			this.foto        = entity.getFoto();
		}
	}
	
	@Override
	public EntityProducte clone() {
		EntityProducte entity = new EntityProducte();
		entity.setValues(this);
		return entity;
	}
	
	@Override
	public String toString() {
		return "EntityProducte [id=" + id + ", nom=" + nom + ", codi=" + codi + ", descripcio=" + descripcio + ", preu=" + preu + ", foto=" + foto + "]";
	}
	
	// ===============================================================================
	// =====
	// ===== STATIC METHODS
	// =====
	// ===============================================================================

	public static String toJSON(EntityProducte entity) {
		String result = null;
		try {
			JSONObject json = new JSONObject();
			json.put("id",           entity.getId());
			json.put("nom",          entity.getNom());
			json.put("codi",         entity.getCodi());
			json.put("descripcio",   entity.getDescripcio());
			json.put("preu",         entity.getPreu());
			json.put("foto",         entity.getFoto());
			result = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Throws JSONException as soon as any of the six keys is missing or cannot be converted, for
	 * example a "preu" of "abc". No partial entity is returned.
	 */
	public static EntityProducte parseJSONEntity(JSONObject obj) throws JSONException {
		EntityProducte entity = new EntityProducte();
		entity.setId(obj.getInt("id"));
		entity.setNom(obj.getString("nom"));
		entity.setCodi(obj.getString("codi"));
		entity.setDescripcio(obj.getString("descripcio"));
		entity.setPreu(obj.getDouble("preu"));
		entity.setFoto(obj.getString("foto"));
		return entity;
	}
	
	/**
	 * Reads the "result" array and keys each product by id, so the last duplicate wins. Each
	 * product is passed to DataManager.modifyProducte as it is read. Any exception returns null,
	 * even after earlier products were passed on. An empty array yields an empty, non-null result.
	 */
	public static SparseArray<EntityProducte> parseHttpGetAll(String jsonStr) {
		Log.i("EntityProducte.parseHttpGetAll()");
		SparseArray<EntityProducte> data = new SparseArray<EntityProducte>();
		try {
			JSONObject	json = new JSONObject(jsonStr);
			JSONArray	list = json.getJSONArray("result");
			int			size = list.length();
			for (int i=0; i<size; i++) {
				JSONObject obj = list.getJSONObject(i);
				EntityProducte entity = EntityProducte.parseJSONEntity(obj);
				data.put(entity.getId(), entity);
				DataManager.getInstance().modifyProducte(entity);
			}
			return data;
		} catch (Exception e) {
			data = null;
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * "result" must hold both "deleted" and "modified" arrays. Deleted ids go to
	 * DataManager.deleteProducte first. Then each modified product is parsed, added to the
	 * returned array and passed to modifyProducte. Deleted ids are not in the returned array. A
	 * missing array or any failure returns null after the earlier calls have already run.
	 */
	public static SparseArray<EntityProducte> parseHttpGetSync(String jsonStr) {
		Log.i("EntityProducte.parseHttpGetSync()");
		SparseArray<EntityProducte> data = new SparseArray<EntityProducte>();
		try {
			JSONObject	json    = new JSONObject(jsonStr);
			JSONObject	result  = json.getJSONObject("result");
			JSONArray	jsonDel = result.getJSONArray("deleted");
			JSONArray	jsonMod = result.getJSONArray("modified");
			int size = jsonDel.length();
			for (int i=0; i<size; i++) {
				JSONObject	obj = jsonDel.getJSONObject(i);
				int id = obj.getInt("id");
				DataManager.getInstance().deleteProducte(id);
			}
			size = jsonMod.length();
			for (int i=0; i<size; i++) {
				JSONObject	obj = jsonMod.getJSONObject(i);
				EntityProducte entity = EntityProducte.parseJSONEntity(obj);
				data.put(entity.getId(), entity);
				DataManager.getInstance().modifyProducte(entity);
			}
			return data;
		} catch (Exception e) {
			data = null;
			e.printStackTrace();
		}
		return data;
	}
	
	// ===============================================================================
	// =====
	// ===== DATABASE METHODS
	// =====
	// ===============================================================================

	public static String sqlCreateTable() {
		return "CREATE TABLE " + EntityProducte.TABLE_NAME + " (" + EntityProducte.COLUMN_ID + " INTEGER NOT NULL, " + EntityProducte.COLUMN_NOM + " TEXT, " + EntityProducte.COLUMN_CODI + " TEXT, " + EntityProducte.COLUMN_DESCRIPCIO + " TEXT, " + EntityProducte.COLUMN_PREU + " REAL, " + EntityProducte.COLUMN_FOTO + " TEXT, PRIMARY KEY (" + EntityProducte.COLUMN_ID + "));";
	}
	
	public static String sqlDropTable() {
		return "DROP TABLE IF EXISTS " + EntityProducte.TABLE_NAME;
	}
	
	/**
	 * Returns null only for a null database. A failing query is logged, and whatever was read,
	 * possibly nothing, is returned, so an empty result can mean an error. The finally block
	 * closes the cursor on every path.
	 */
	public static SparseArray<EntityProducte> databaseGetAll(SQLiteDatabase db) {
		if (db == null) return null;
		SparseArray<EntityProducte> data = new SparseArray<EntityProducte>();
		Cursor cursor = null;
		try {
			String sql = "SELECT * FROM " + EntityProducte.TABLE_NAME;
			cursor = db.rawQuery(sql, new String[]{ });
			EntityProducte entity;
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				entity = EntityProducte.fromCursor(cursor);
				// append keeps keys in order even when rows arrive out of id order, since the
				// SELECT has no ORDER BY.
				data.append(entity.getId(), entity);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			Log.e("EntityProducte.databaseGetAll(): " + e.toString());
		} finally {
			if (cursor != null) cursor.close();
		}
		return data;
	}
	
	/**
	 * Updates the row with this id first. Zero affected rows means no such row exists, so the id
	 * is added and an insert runs. For example, with id 5 not yet stored, update returns 0, the
	 * insert adds row 5 and the result is true. False comes only from null arguments or from
	 * insert returning -1.
	 */
	public static boolean databaseUpdateInsert(SQLiteDatabase db, EntityProducte entity) {
		if (db == null || entity == null) return false;
		boolean result = true;
		// The id stays out of these values until the insert branch, so the update never changes an
		// existing row's key.
		ContentValues values = new ContentValues();
		values.put(EntityProducte.COLUMN_NOM,          entity.getNom());
		values.put(EntityProducte.COLUMN_CODI,         entity.getCodi());
		values.put(EntityProducte.COLUMN_DESCRIPCIO,   entity.getDescripcio());
		values.put(EntityProducte.COLUMN_PREU,   	   entity.getPreu());
		values.put(EntityProducte.COLUMN_FOTO,   	   entity.getFoto());
		// Si no s'ha modificat cap registre, es que no existia. Fer insert
		int nrows = db.update(EntityProducte.TABLE_NAME, values, EntityProducte.COLUMN_ID + "=" + entity.getId(), null);
		if (nrows <= 0) {
			values.put(EntityProducte.COLUMN_ID, entity.getId());
			if (db.insert(EntityProducte.TABLE_NAME, null, values) < 0) {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Returns true only when a matching row was deleted. A null database or an unknown id gives
	 * false.
	 */
	public static boolean databaseDelete(SQLiteDatabase db, int id) {
		boolean result = false;
		if (db != null) {
			int nrows = db.delete(EntityProducte.TABLE_NAME, EntityProducte.COLUMN_ID + "=" + id, null);
			if (nrows > 0) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Works on the cursor's current row, which the caller must position. Columns absent from the
	 * cursor are skipped, leaving id and price at 0 and the strings null.
	 */
	public static EntityProducte fromCursor(Cursor cursor) {
		EntityProducte row = new EntityProducte();
		if (cursor.getColumnIndex(EntityProducte.COLUMN_ID) >= 0) {
			row.setId(cursor.getInt(cursor.getColumnIndex(EntityProducte.COLUMN_ID)));
		}
		if (cursor.getColumnIndex(EntityProducte.COLUMN_NOM) >= 0) {
			row.setNom(cursor.getString(cursor.getColumnIndex(EntityProducte.COLUMN_NOM)));
		}
		if (cursor.getColumnIndex(EntityProducte.COLUMN_CODI) >= 0) {
			row.setCodi(cursor.getString(cursor.getColumnIndex(EntityProducte.COLUMN_CODI)));
		}
		if (cursor.getColumnIndex(EntityProducte.COLUMN_DESCRIPCIO) >= 0) {
			row.setDescripcio(cursor.getString(cursor.getColumnIndex(EntityProducte.COLUMN_DESCRIPCIO)));
		}
		if (cursor.getColumnIndex(EntityProducte.COLUMN_PREU) >= 0) {
			row.setPreu(cursor.getDouble(cursor.getColumnIndex(EntityProducte.COLUMN_PREU)));
		}
		if (cursor.getColumnIndex(EntityProducte.COLUMN_FOTO) >= 0) {
			row.setFoto(cursor.getString(cursor.getColumnIndex(EntityProducte.COLUMN_FOTO)));
		}
		return row;
	}
	
}
