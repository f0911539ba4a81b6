/*
 * Moves the signed-in user between four forms: a row of the usuari table through the create/drop
 * SQL, databaseGet, databaseUpdateInsert and fromCursor; a Parcel through writeToParcel and the
 * Parcel constructor that CREATOR calls; a flat JSON string from toJSON; and the REST reply read
 * by parseJSON. The static methods take a SQLiteDatabase the caller has opened and do not close
 * it. toString leaves out the password, while the Parcel, the JSON and the table all carry it.
 */
package cat.cordecor.crm.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import cat.cordecor.crm.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user as stored in the local "usuari" table, passed as a Parcelable and exchanged
 * as JSON. The password is kept too: every later REST call authenticates with it.
 */
public class EntityUsuari implements Parcelable {
	/**
	 * Primary key of the table; 0 until set, since an int field defaults to zero.
	 */
	private int		id;
	private String	nom;
	private String	cognoms;
	private String	telefon;
	private String	email;
	private String	contrasenya;
	
	/**
	 * These names are also the JSON keys used by toJSON and parseJSON, so renaming a column
	 * changes the JSON format too.
	 */
	public static final String	TABLE_NAME			= "usuari";
	public static final String	COLUMN_ID			= "id";
	public static final String	COLUMN_NOM			= "nom";
	public static final String	COLUMN_COGNOMS		= "cognoms";
	public static final String	COLUMN_TELEFON		= "telefon";
	public static final String	COLUMN_EMAIL		= "email";
	public static final String	COLUMN_CONTRASENYA	= "contrasenya";
	
	/**
	 * Used by clone, parseJSON and fromCursor, which fill the fields through the setters
	 * afterwards.
	 */
	public EntityUsuari() {
	}
	
	@Override
	public int describeContents() {
		// No field holds a file descriptor, so no content flags are reported.
		return 0;
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them.
	 */
	public EntityUsuari(Parcel in) {
		this.id           = in.readInt();
		this.nom          = in.readString();
		this.cognoms      = in.readString();
		this.telefon      = in.readString();
		this.email        = in.readString();
		this.contrasenya  = in.readString();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Must match the read order in EntityUsuari(Parcel): one int, then five strings; Parcel
		// stores no keys, so swapping two writes would silently swap the fields on the other side.
		dest.writeInt(this.id);
		dest.writeString(this.nom);
		dest.writeString(this.cognoms);
		dest.writeString(this.telefon);
		dest.writeString(this.email);
		dest.writeString(this.contrasenya);
	}
	
	/**
	 * Parcelable needs a static field with exactly this name, which Android uses to rebuild the
	 * object from a Parcel.
	 */
	public static final Parcelable.Creator<EntityUsuari> CREATOR = new Parcelable.Creator<EntityUsuari>() {
		@Override
		public EntityUsuari createFromParcel(Parcel in) {
			return new EntityUsuari(in);
		}
		
		@Override
		public EntityUsuari[] newArray(int size) {
			return new EntityUsuari[size];
		}
	};
	
	public int getId() {
		return id;
	}
	
	public String getNom() {
		return nom;
	}
	
	public String getCognoms() {
		return cognoms;
	}
	
	public String getTelefon() {
		return telefon;
	}
	
	public String getEmail() {
		return email;
	}
	
	public String getContrasenya() {
		return contrasenya;
	}
	
	public void setId(int value) {
		this.id = value;
	}
	
	public void setNom(String value) {
		this.nom = value;
	}
	
	public void setCognoms(String value) {
		this.cognoms = value;
	}
	
	public void setTelefon(String value) {
		this.telefon = value;
	}
	
	public void setEmail(String value) {
		this.email = value;
	}
	
	public void setContrasenya(String value) {
		this.contrasenya = value;
	}
	
	@Override
	public EntityUsuari clone() {
		EntityUsuari entity = new EntityUsuari();
		entity.setId(this.id);
		entity.setNom(this.nom);
		entity.setCognoms(this.cognoms);
		entity.setTelefon(this.telefon);
		entity.setEmail(this.email);
		entity.setContrasenya(this.contrasenya);
		return entity;
	}
	
	@Override
	public String toString() {
		// The password field is left out, so logging an entity does not print it.
		return "EntityUsuari [id=" + id + ", nom=" + nom + ", cognoms=" + cognoms + ", telefon=" + telefon + ", email=" + email + "]";
	}
	
	// ===============================================================================
	// =====
	// ===== STATIC METHODS
	// =====
	// ===============================================================================

	public static String toJSON(EntityUsuari entity) {
		// Stays null only if a put throws JSONException; a null String field is not written,
		// because JSONObject.put with a null value removes the key.
		String result = null;
		try {
			JSONObject json = new JSONObject();
			json.put(COLUMN_ID,           entity.getId());
			json.put(COLUMN_NOM,          entity.getNom());
			json.put(COLUMN_COGNOMS,      entity.getCognoms());
			json.put(COLUMN_TELEFON,      entity.getTelefon());
			json.put(COLUMN_EMAIL,        entity.getEmail());
			json.put(COLUMN_CONTRASENYA,  entity.getContrasenya());
			// The output is a flat object, not the {"result":{...}} wrapper that parseJSON
			// expects, so the two are not inverses.
			result = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Expects the whole REST reply, {"result":{...}}. Every key is required; any error gives null.
	 */
	public static EntityUsuari parseJSON(String jsonStr) {
		Log.i("EntityUsuari.parseJSON()");
		EntityUsuari entity = null;
		try {
			// Unwraps "result" first; a reply without that key throws here and the catch returns
			// null.
			JSONObject obj = new JSONObject(jsonStr).getJSONObject("result");
			entity = new EntityUsuari();
			entity.setId(obj.getInt(COLUMN_ID));
			entity.setNom(obj.getString(COLUMN_NOM));
			entity.setCognoms(obj.getString(COLUMN_COGNOMS));
			entity.setTelefon(obj.getString(COLUMN_TELEFON));
			entity.setEmail(obj.getString(COLUMN_EMAIL));
			entity.setContrasenya(obj.getString(COLUMN_CONTRASENYA));
		} catch (Exception e) {
			// Reset because the entity already exists once the first setter runs; without this, a
			// failure on a later key would return a half-filled object.
			entity = null;
			e.printStackTrace();
		}
		return entity;
	}
	
	// ===============================================================================
	// =====
	// ===== DATABASE METHODS
	// =====
	// ===============================================================================

	public static String sqlCreateTable() {
		// id is the primary key and the only NOT NULL column; the other five are nullable TEXT,
		// which fromCursor reads back as null strings.
		return "CREATE TABLE " + TABLE_NAME + " (" + COLUMN_ID + " INTEGER NOT NULL, " + COLUMN_NOM + " TEXT, " + COLUMN_COGNOMS + " TEXT, " + COLUMN_TELEFON + " TEXT, " + COLUMN_EMAIL + " TEXT, " + COLUMN_CONTRASENYA + " TEXT, PRIMARY KEY (" + COLUMN_ID + "));";
	}
	
	public static String sqlDropTable() {
		// IF EXISTS lets this run even when the table was never created.
		return "DROP TABLE IF EXISTS " + TABLE_NAME;
	}
	
	/**
	 * A null db, an unknown id or a read error gives null.
	 */
	public static EntityUsuari databaseGet(SQLiteDatabase db, int id) {
		if (db == null) return null;
		EntityUsuari entity = null;
		Cursor cursor = null;
		try {
			// The id is bound as a ? argument rather than joined into the SQL; the primary key
			// allows at most one row, so only the first is read.
			cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_ID + "=?", new String[]{ String.valueOf(id) });
			if (cursor.moveToFirst()) {
				entity = fromCursor(cursor);
			}
		} catch (Exception e) {
			Log.e("EntityUsuari.databaseGet(): " + e.toString());
		} finally {
			// Closed in finally so the cursor is released on both the normal and the exception
			// path.
			if (cursor != null) cursor.close();
		}
		return entity;
	}
	
	/**
	 * Update first, insert only when no row matched; false only for null arguments or a failed
	 * insert.
	 */
	public static boolean databaseUpdateInsert(SQLiteDatabase db, EntityUsuari entity) {
		if (db == null || entity == null) return false;
		boolean result = true;
		// id is left out of the update values because it is the WHERE key; it is added only for
		// the insert below.
		ContentValues values = new ContentValues();
		values.put(COLUMN_NOM,          entity.getNom());
		values.put(COLUMN_COGNOMS,      entity.getCognoms());
		values.put(COLUMN_TELEFON,      entity.getTelefon());
		values.put(COLUMN_EMAIL,        entity.getEmail());
		values.put(COLUMN_CONTRASENYA,  entity.getContrasenya());
		// update returns the number of rows changed, which is 0 or 1 here because id is the
		// primary key.
		int nrows = db.update(TABLE_NAME, values, COLUMN_ID + "=?", new String[]{ String.valueOf(entity.getId()) });
		// Example: the first save of id 7 updates 0 rows, so the row is inserted; a second save of
		// id 7 updates 1 row and skips the insert.
		if (nrows <= 0) {
			values.put(COLUMN_ID, entity.getId());
			// insert returns -1 on failure, while an error in update throws and reaches the caller
			// instead of giving false.
			if (db.insert(TABLE_NAME, null, values) < 0) {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Reads the current row without moving the cursor.
	 */
	public static EntityUsuari fromCursor(Cursor cursor) {
		// getColumnIndexOrThrow makes a cursor that lacks any of the six columns throw
		// IllegalArgumentException instead of reading the wrong column.
		EntityUsuari row = new EntityUsuari();
		row.setId(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID)));
		row.setNom(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NOM)));
		row.setCognoms(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_COGNOMS)));
		row.setTelefon(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TELEFON)));
		row.setEmail(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_EMAIL)));
		row.setContrasenya(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CONTRASENYA)));
		return row;
	}
	
}
