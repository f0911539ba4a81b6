/*
 * Holds one company record (id, name, address, city, phone, email, logo and coordinates). It
 * converts that record to and from an Android Parcel, JSON text, rows of the SQLite table
 * "empresa" and SparseArrays keyed by id. The parse methods read a server JSON reply and pass each
 * entity, or each deleted id, to DataManager while they build the returned array. The database
 * methods need an already open SQLiteDatabase. The id is the key everywhere: the primary key
 * column, the SparseArray key and the JSON "id" field.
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

public class EntityEmpresa implements Parcelable {
	private int		id;
	private String	nom;
	private String	direccio;
	private String	ciutat;
	private String	telefon;
	private String	email;
	private String	logo;
	private double	latitud;
	private double	longitud;
	
	public static final String	TABLE_NAME			= "empresa";
	public static final String	COLUMN_ID			= "id";
	public static final String	COLUMN_NOM			= "nom";
	public static final String	COLUMN_DIRECCIO		= "direccio";
	public static final String	COLUMN_CIUTAT		= "ciutat";
	public static final String	COLUMN_TELEFON		= "telefon";
	public static final String	COLUMN_EMAIL		= "email";
	public static final String	COLUMN_LOGO			= "logo";
	public static final String	COLUMN_LATITUD		= "latitud";
	public static final String	COLUMN_LONGITUD		= "longitud";
	
	public EntityEmpresa() {
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them. If a field is added or
	 * moved, both methods must change together, or every later value is read from the wrong
	 * position.
	 */
	public EntityEmpresa(Parcel in) {
		this.id         = in.readInt();
		this.nom        = in.readString();
		this.direccio   = in.readString();
		this.ciutat     = in.readString();
		this.telefon    = in.readString();
		this.email      = in.readString();
		this.logo       = in.readString();
		this.latitud    = in.readDouble();
		this.longitud   = in.readDouble();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.nom);
		dest.writeString(this.direccio);
		dest.writeString(this.ciutat);
		dest.writeString(this.telefon);
		dest.writeString(this.email);
		dest.writeString(this.logo);
		dest.writeDouble(this.latitud);
		dest.writeDouble(this.longitud);
	}
	
	/**
	 * Android finds this field by the name CREATOR when it rebuilds instances from a Parcel, so it
	 * must stay public, static and keep that name.
	 */
	public static final Parcelable.Creator<EntityEmpresa> CREATOR = new Parcelable.Creator<EntityEmpresa>() {
		@Override
		public EntityEmpresa createFromParcel(Parcel in) {
			return new EntityEmpresa(in);
		}
		
		@Override
		public EntityEmpresa[] newArray(int size) {
			return new EntityEmpresa[size];
		}
	};
	
	public int getId() {
		return id;
	}
	
	public String getNom() {
		return nom;
	}
	
	public String getDireccio() {
		return direccio;
	}
	
	public String getCiutat() {
		return ciutat;
	}
	
	public String getTelefon() {
		return telefon;
	}
	
	public String getEmail() {
		return email;
	}
	
	public String getLogo() {
		return logo;
	}
	
	public double getLatitud() {
		return latitud;
	}
	
	public double getLongitud() {
		return longitud;
	}
	
	public void setId(int value) {
		this.id = value;
	}
	
	public void setNom(String value) {
		this.nom = value;
	}
	
	public void setDireccio(String value) {
		this.direccio = value;
	}
	
	public void setCiutat(String value) {
		this.ciutat = value;
	}
	
	public void setTelefon(String value) {
		this.telefon = value;
	}
	
	public void setEmail(String value) {
		this.email = value;
	}
	
	public void setLogo(String value) {
		this.logo = value;
	}
	
	public void setLatitud(double value) {
		this.latitud = value;
	}
	
	public void setLongitud(double value) {
		this.longitud = value;
	}
	
	/**
	 * A null argument leaves this object unchanged. Otherwise all nine fields are overwritten, the
	 * id included, and the String references are shared, not copied.
	 */
	public void setValues(EntityEmpresa entity) {
		if (entity != null) {
			this.id        = entity.getId();
			this.nom       = entity.getNom();
			this.direccio  = entity.getDireccio();
			this.ciutat    = entity.getCiutat();
			this.telefon   = entity.getTelefon();
			this.email     = entity.getEmail();
			this.logo      = entity.getLogo();
			this.latitud   = entity.getLatitud();
			this.longitud  = entity.getLongitud();
		}
	}
	
	@Override
	public EntityEmpresa clone() {
		EntityEmpresa entity = new EntityEmpresa();
		entity.setValues(this);
		return entity;
	}
	
	@Override
	public String toString() {
		return "EntityEmpresa [id=" + id + ", nom=" + nom + ", direccio=" + direccio + ", ciutat=" + ciutat + ", telefon=" + telefon + ", email=" + email + ", logo=" + logo + ", latitud=" + latitud + ", longitud=" + longitud + "]";
	}
	
	// ===============================================================================
	// =====
	// ===== STATIC METHODS
	// =====
	// ===============================================================================

	public static String createImageFileName(int idEmpresa) {
		String file = null;
		if (idEmpresa > 0) {
			file = EntityEmpresa.TABLE_NAME + "_" + idEmpresa + ".jpg";
		}
		return file;
	}

	/**
	 * Only JSONException is caught. org.json throws it for a NaN or infinite latitude or
	 * longitude, and the method then returns null. A null entity throws NullPointerException to
	 * the caller.
	 */
	public static String toJSON(EntityEmpresa entity) {
		String result = null;
		try {
			JSONObject json = new JSONObject();
			json.put("id",        entity.getId());
			json.put("nom",       entity.getNom());
			json.put("direccio",  entity.getDireccio());
			json.put("ciutat",    entity.getCiutat());
			json.put("telefon",   entity.getTelefon());
			json.put("email",     entity.getEmail());
			json.put("logo",      entity.getLogo());
			json.put("latitud",   entity.getLatitud());
			json.put("longitud",  entity.getLongitud());
			result = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Every key must be present. getInt, getString and getDouble throw JSONException on a missing
	 * or unconvertible value, and that exception goes to the caller, so one bad field rejects the
	 * whole object.
	 */
	public static EntityEmpresa parseJSONEntity(JSONObject obj) throws JSONException {
		EntityEmpresa entity = new EntityEmpresa();
		entity.setId(obj.getInt("id"));
		entity.setNom(obj.getString("nom"));
		entity.setDireccio(obj.getString("direccio"));
		entity.setCiutat(obj.getString("ciutat"));
		entity.setTelefon(obj.getString("telefon"));
		entity.setEmail(obj.getString("email"));
		entity.setLogo(obj.getString("logo"));
		entity.setLatitud(obj.getDouble("latitud"));
		entity.setLongitud(obj.getDouble("longitud"));
		return entity;
	}
	
	/**
	 * Expects an object whose "result" key holds an array of company objects. Each entity is
	 * stored under its id, so when an id repeats the later entry wins. Each is also passed to
	 * DataManager.modifyEmpresa as soon as it is parsed. Any exception returns null, even though
	 * entries before the failing one were already passed on. An empty array returns an empty,
	 * non-null SparseArray.
	 */
	public static SparseArray<EntityEmpresa> parseHttpGetAll(String jsonStr) {
		Log.i("EntityEmpresa.parseHttpGetAll()");
		SparseArray<EntityEmpresa> data = new SparseArray<EntityEmpresa>();
		try {
			JSONObject	json = new JSONObject(jsonStr);
			JSONArray	list = json.getJSONArray("result");
			int			size = list.length();
			for (int i=0; i<size; i++) {
				JSONObject obj = list.getJSONObject(i);
				EntityEmpresa entity = EntityEmpresa.parseJSONEntity(obj);
				data.put(entity.getId(), entity);
				DataManager.getInstance().modifyEmpresa(entity);
			}
			return data;
		} catch (Exception e) {
            data = null;
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * "result" must hold both a "deleted" array of objects with an "id" and a "modified" array of
	 * full company objects. Every deletion goes to DataManager.deleteEmpresa before any
	 * modification is passed on. Only the modified entities are returned. If either array is
	 * missing, or any item fails, the method returns null after the earlier calls have already
	 * been made.
	 */
	public static SparseArray<EntityEmpresa> parseHttpGetSync(String jsonStr) {
		Log.i("EntityEmpresa.parseHttpGetSync()");
		SparseArray<EntityEmpresa> data = new SparseArray<EntityEmpresa>();
		try {
			JSONObject	json    = new JSONObject(jsonStr);
			JSONObject	result  = json.getJSONObject("result");
			JSONArray	jsonDel = result.getJSONArray("deleted");
			JSONArray	jsonMod = result.getJSONArray("modified");
			int size = jsonDel.length();
			for (int i=0; i<size; i++) {
				JSONObject obj = jsonDel.getJSONObject(i);
				int id = obj.getInt("id");
				DataManager.getInstance().deleteEmpresa(id);
			}
			size = jsonMod.length();
			for (int i=0; i<size; i++) {
				JSONObject obj = jsonMod.getJSONObject(i);
				EntityEmpresa entity = EntityEmpresa.parseJSONEntity(obj);
				data.put(entity.getId(), entity);
				DataManager.getInstance().modifyEmpresa(entity);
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
		String sql = "CREATE TABLE " + EntityEmpresa.TABLE_NAME + " (" + EntityEmpresa.COLUMN_ID + " INTEGER NOT NULL, " + EntityEmpresa.COLUMN_NOM + " TEXT, " + EntityEmpresa.COLUMN_DIRECCIO + " TEXT, " + EntityEmpresa.COLUMN_CIUTAT + " TEXT, " + EntityEmpresa.COLUMN_TELEFON + " TEXT, " + EntityEmpresa.COLUMN_EMAIL + " TEXT, " + EntityEmpresa.COLUMN_LOGO + " TEXT, " + EntityEmpresa.COLUMN_LATITUD + " REAL, " + EntityEmpresa.COLUMN_LONGITUD + " REAL, PRIMARY KEY (" + EntityEmpresa.COLUMN_ID + "));";
		Log.i(":::::"+sql);
		return sql;
	}

	public static String sqlDropTable() {
		return "DROP TABLE IF EXISTS " + EntityEmpresa.TABLE_NAME;
	}

	/**
	 * A null database returns null. A query or read error is logged, and the rows gathered so far
	 * are returned, possibly none, so an empty result can also mean a failure. On an empty table
	 * the cursor is already after the last row, so the loop never runs. The finally block closes
	 * the cursor on every path.
	 */
	public static SparseArray<EntityEmpresa> databaseGetAll(SQLiteDatabase db) {
		if (db == null) return null;
		SparseArray<EntityEmpresa> data = new SparseArray<EntityEmpresa>();
		Cursor cursor = null;
		try {
			String sql = "SELECT * FROM " + EntityEmpresa.TABLE_NAME;
			cursor = db.rawQuery(sql, new String[]{ });
			EntityEmpresa entity;
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				entity = EntityEmpresa.fromCursor(cursor);
				// append still places ids correctly when they are not ascending, which matters
				// because the query has no ORDER BY.
				data.append(entity.getId(), entity);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			Log.e("EntityEmpresa.databaseGetAll(): " + e.toString());
		} finally {
			if (cursor != null) cursor.close();
		}
		return data;
	}

	/**
	 * Returns true when the update changed a row or the insert succeeded. It returns false for
	 * null arguments or when insert returns -1. Example: for id 12 with no row yet, update affects
	 * 0 rows, so id 12 is added to values and inserted.
	 */
	public static boolean databaseUpdateInsert(SQLiteDatabase db, EntityEmpresa entity) {
		if (db == null || entity == null) return false;
		boolean result = true;
		// These values leave out the id, so the update rewrites an existing row's data without
		// touching its key.
		ContentValues values = new ContentValues();
		values.put(EntityEmpresa.COLUMN_NOM,		entity.getNom());
		values.put(EntityEmpresa.COLUMN_DIRECCIO,	entity.getDireccio());
		values.put(EntityEmpresa.COLUMN_CIUTAT,		entity.getCiutat());
		values.put(EntityEmpresa.COLUMN_TELEFON,	entity.getTelefon());
		values.put(EntityEmpresa.COLUMN_EMAIL,		entity.getEmail());
		values.put(EntityEmpresa.COLUMN_LOGO,		entity.getLogo());
		values.put(EntityEmpresa.COLUMN_LATITUD,	entity.getLatitud());
		values.put(EntityEmpresa.COLUMN_LONGITUD,	entity.getLongitud());
		// Si no s'ha modificat cap registre, es que no existia. Fer insert
		int nrows = db.update(EntityEmpresa.TABLE_NAME, values, EntityEmpresa.COLUMN_ID + "=" + entity.getId(), null);
		if (nrows <= 0) {
			values.put(EntityEmpresa.COLUMN_ID, entity.getId());
			if (db.insert(EntityEmpresa.TABLE_NAME, null, values) < 0) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Returns true only when a row with that id was removed. A null database, or an id with no
	 * row, gives false.
	 */
	public static boolean databaseDelete(SQLiteDatabase db, int id) {
		boolean result = false;
		if (db != null) {
			int nrows = db.delete(EntityEmpresa.TABLE_NAME, EntityEmpresa.COLUMN_ID + "=" + id, null);
			if (nrows > 0) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Reads the cursor's current row, so the caller must position it first. A column the cursor
	 * lacks is skipped and its field stays at 0 or null, so a query that selects only some columns
	 * still yields a partial entity.
	 */
	public static EntityEmpresa fromCursor(Cursor cursor) {
		EntityEmpresa row = new EntityEmpresa();
		if (cursor.getColumnIndex(EntityEmpresa.COLUMN_ID) >= 0) {
			row.setId(cursor.getInt(cursor.getColumnIndex(EntityEmpresa.COLUMN_ID)));
		}
		if (cursor.getColumnIndex(EntityEmpresa.COLUMN_NOM) >= 0) {
			row.setNom(cursor.getString(cursor.getColumnIndex(EntityEmpresa.COLUMN_NOM)));
		}
		if (cursor.getColumnIndex(EntityEmpresa.COLUMN_DIRECCIO) >= 0) {
			row.setDireccio(cursor.getString(cursor.getColumnIndex(EntityEmpresa.COLUMN_DIRECCIO)));
		}
		if (cursor.getColumnIndex(EntityEmpresa.COLUMN_CIUTAT) >= 0) {
			row.setCiutat(cursor.getString(cursor.getColumnIndex(EntityEmpresa.COLUMN_CIUTAT)));
		}
		if (cursor.getColumnIndex(EntityEmpresa.COLUMN_TELEFON) >= 0) {
			row.setTelefon(cursor.getString(cursor.getColumnIndex(EntityEmpresa.COLUMN_TELEFON)));
		}
		if (cursor.getColumnIndex(EntityEmpresa.COLUMN_EMAIL) >= 0) {
			row.setEmail(cursor.getString(cursor.getColumnIndex(EntityEmpresa.COLUMN_EMAIL)));
		}
		if (cursor.getColumnIndex(EntityEmpresa.COLUMN_LOGO) >= 0) {
			row.setLogo(cursor.getString(cursor.getColumnIndex(EntityEmpresa.COLUMN_LOGO)));
		}
		if (cursor.getColumnIndex(EntityEmpresa.COLUMN_LATITUD) >= 0) {
			row.setLatitud(cursor.getDouble(cursor.getColumnIndex(EntityEmpresa.COLUMN_LATITUD)));
		}
		if (cursor.getColumnIndex(EntityEmpresa.COLUMN_LONGITUD) >= 0) {
			row.setLongitud(cursor.getDouble(cursor.getColumnIndex(EntityEmpresa.COLUMN_LONGITUD)));
		}
		return row;
	}

}
