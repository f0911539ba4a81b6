/*
 * Holds one row of the contacte table, a contact tied to a usuari id, and converts it between a
 * Parcel, JSON, SQLite rows and a log string. The COLUMN_ constants serve as both column names and
 * JSON keys. Server data enters through parseHttpGetAll or parseHttpGetSync, which rely on
 * parseJSONEntity and push results to DataManager.getInstance() through modifyContacte, or through
 * deleteContacte for ids the sync response lists as deleted. Local storage is read by
 * databaseGetAll and fromCursor and written by databaseUpdateInsert and databaseDelete.
 * createImageFileName derives a per-contact photo file name from two ids.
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

public class EntityContacte implements Parcelable {

    /**
     * Each column constant is also a JSON key in toJSON and parseJSONEntity, so a rename changes
     * the table schema and the server format at once.
     */
    public static final String TABLE_NAME = "contacte";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_USUARI = "usuari";
    public static final String COLUMN_NOM = "nom";
    public static final String COLUMN_COGNOMS = "cognoms";
    public static final String COLUMN_DIRECCIO = "direccio";
    public static final String COLUMN_CIUTAT = "ciutat";
    public static final String COLUMN_TELEFON = "telefon";
    public static final String COLUMN_EMAIL = "email";
    public static final String COLUMN_FOTO = "foto";

    /**
     * id is the primary key and the SparseArray key wherever this class builds a map; usuari is
     * the value databaseGetAll filters on.
     */
    private int id;
    private int usuari;
    private String nom;
    private String cognoms;
    private String direccio;
    private String ciutat;
    private String telefon;
    private String email;
    private String foto;

    public EntityContacte() {
    }

    /**
     * Reads the nine fields in the same order writeToParcel writes them; the two methods must
     * change together or every later field shifts.
     */
    public EntityContacte(Parcel in){
        id = in.readInt();
        usuari = in.readInt();
        nom = in.readString();
        cognoms = in.readString();
        direccio = in.readString();
        ciutat = in.readString();
        telefon = in.readString();
        email = in.readString();
        foto = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(usuari);
        dest.writeString(nom);
        dest.writeString(cognoms);
        dest.writeString(direccio);
        dest.writeString(ciutat);
        dest.writeString(telefon);
        dest.writeString(email);
        dest.writeString(foto);
    }

    public static final Parcelable.Creator<EntityContacte> CREATOR = new Parcelable.Creator<EntityContacte>() {
        public EntityContacte createFromParcel(Parcel in) {
            return new EntityContacte(in);
        }
        public EntityContacte[] newArray(int size) {
            return new EntityContacte[size];
        }
    };

    public int getId(){
        return this.id;
    }

    public int getUsuari(){
        return this.usuari;
    }

    public String getNom(){
        return this.nom;
    }

    public String getCognoms(){
        return this.cognoms;
    }

    public String getDireccio(){
        return this.direccio;
    }

    public String getCiutat(){
        return this.ciutat;
    }

    public String getTelefon(){
        return this.telefon;
    }

    public String getEmail(){
        return this.email;
    }

    public String getFoto(){
        return this.foto;
    }

    public void setId(int id){
        this.id = id;
    }

    public void setUsuari(int usuari){
        this.usuari = usuari;
    }

    public void setNom(String nom){
        this.nom = nom;
    }

    public void setCognoms(String cognoms){
        this.cognoms = cognoms;
    }

    public void setDireccio(String direccio){
        this.direccio = direccio;
    }

    public void setCiutat(String ciutat){
        this.ciutat = ciutat;
    }

    public void setTelefon(String telefon){
        this.telefon = telefon;
    }

    public void setEmail(String email){
        this.email = email;
    }

    public void setFoto(String foto){
        this.foto = foto;
    }

    public void setValues(EntityContacte contacte){
        // A null source is ignored, and this object keeps its values.
        if(contacte != null){
            this.id = contacte.getId();
            this.usuari = contacte.getUsuari();
            this.nom = contacte.getNom();
            this.cognoms = contacte.getCognoms();
            this.direccio = contacte.getDireccio();
            this.ciutat = contacte.getCiutat();
            this.telefon = contacte.getTelefon();
            this.email = contacte.getEmail();
            this.foto = contacte.getFoto();
        }
    }

    public EntityContacte clone(){
        // Copies through setValues instead of Object.clone, so the class needs no Cloneable;
        // strings are shared, which is harmless because they are immutable.
        EntityContacte contacte = new EntityContacte();
        contacte.setValues(this);
        return contacte;
    }

    @Override
    public String toString() {
        return "EntityContacte [id=" + id + ", usuari=" + usuari + ", nom=" + nom
                + ", cognoms=" + cognoms + ", direccio=" + direccio  + ", ciutat=" + ciutat
                + ", telefon=" + telefon  + ", email=" + email + ", foto=" + foto + "]";
    }

    public static String createImageFileName(int usuariId, int contacteId){
        String imageFileName = null;
        // Both ids must be positive, otherwise the result is null, so a contact whose id is still
        // 0 gets no name. Example: usuariId 3 and contacteId 15 give "contacte_u3_15.jpg".
        if(usuariId > 0 && contacteId > 0){
            imageFileName = "contacte_u" + usuariId + "_" + contacteId + ".jpg";
        }
        return imageFileName;
    }

    //region Json Conversion

    public static String toJSON(EntityContacte contacte){
        // Returns null if the JSON library throws JSONException; a null contacte throws
        // NullPointerException, which is not caught. A null string field drops its key from the
        // output, because JSONObject.put with a null value removes the mapping.
        String jsonString = null;
        try {
            JSONObject json = new JSONObject();
            json.put(COLUMN_ID, contacte.getId());
            json.put(COLUMN_USUARI, contacte.getUsuari());
            json.put(COLUMN_NOM, contacte.getNom());
            json.put(COLUMN_COGNOMS, contacte.getCognoms());
            json.put(COLUMN_DIRECCIO, contacte.getDireccio());
            json.put(COLUMN_CIUTAT, contacte.getCiutat());
            json.put(COLUMN_TELEFON, contacte.getTelefon());
            json.put(COLUMN_EMAIL, contacte.getEmail());
            json.put(COLUMN_FOTO, contacte.getFoto());
            jsonString = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonString;
    }

    public static EntityContacte parseJSONEntity(JSONObject json) throws JSONException {
        // Every key is required; a missing one makes the matching getter throw JSONException,
        // which passes to the caller.
        EntityContacte contacte = new EntityContacte();
        contacte.setId(json.getInt(COLUMN_ID));
        contacte.setUsuari(json.getInt(COLUMN_USUARI));
        contacte.setNom(json.getString(COLUMN_NOM));
        contacte.setCognoms(json.getString(COLUMN_COGNOMS));
        contacte.setDireccio(json.getString(COLUMN_DIRECCIO));
        contacte.setCiutat(json.getString(COLUMN_CIUTAT));
        contacte.setTelefon(json.getString(COLUMN_TELEFON));
        contacte.setEmail(json.getString(COLUMN_EMAIL));
        contacte.setFoto(json.getString(COLUMN_FOTO));
        return contacte;
    }

    public static SparseArray<EntityContacte> parseHttpGetAll(String responseStr){
        Log.i("EntityContacte.parseHttpGetAll()");
        // The response must be an object whose "result" is an array of contacts. Any exception
        // yields null, though contacts handled before it have already gone to modifyContacte.
        SparseArray<EntityContacte> data = null;
        try {
            data = new SparseArray<EntityContacte>();
            JSONObject json = new JSONObject(responseStr);
            JSONArray jsonGet = json.getJSONArray("result");
            int n = jsonGet.length();
            for(int i=0; i<n; i++) {
                JSONObject jsonContacte = jsonGet.getJSONObject(i);
                EntityContacte contacte = parseJSONEntity(jsonContacte);
                // A repeated id replaces the earlier element in the map; an empty array yields an
                // empty, non-null map.
                data.put(contacte.getId(), contacte);
                DataManager.getInstance().modifyContacte(contacte);
            }
        } catch (Exception e) {
            data = null;
            e.printStackTrace();
        }
        return data;
    }

    public static SparseArray<EntityContacte> parseHttpGetSync(String responseStr){
        Log.i("EntityContacte.parseHttpGetSync()");
        // Here "result" is an object holding a "deleted" array and a "modified" array; the
        // returned map holds only the modified contacts.
        SparseArray<EntityContacte> data = null;
        try {
            data = new SparseArray<EntityContacte>();
            JSONObject json = new JSONObject(responseStr);
            JSONObject jsonResult = json.getJSONObject("result");
            // Both arrays are fetched before either loop runs, so a response lacking one of them
            // fails before any deletion or modification reaches DataManager.
            JSONArray jsonDel = jsonResult.getJSONArray("deleted");
            JSONArray jsonMod = jsonResult.getJSONArray("modified");
            // Deletions are applied first and modifications second, so for an id listed in both,
            // the modifyContacte call comes last. Deleted entries need only an "id" member.
            int n = jsonDel.length();
            for(int i=0; i<n; i++) {
                JSONObject jsonContacte = jsonDel.getJSONObject(i);
                int id = jsonContacte.getInt("id");
                DataManager.getInstance().deleteContacte(id);
            }
            n = jsonMod.length();
            for(int i=0; i<n; i++) {
                JSONObject jsonContacte = jsonMod.getJSONObject(i);
                EntityContacte contacte = parseJSONEntity(jsonContacte);
                data.put(contacte.getId(), contacte);
                DataManager.getInstance().modifyContacte(contacte);
            }
        } catch (Exception e) {
            data = null;
            e.printStackTrace();
        }
        return data;
    }

    //endregion

    //region Database Conversion

    public static String sqlCreateTable() {
        // Only id and usuari are required; every contact detail is nullable TEXT.
        // databaseUpdateInsert always writes id on insert, so the stored key matches the entity's
        // id.
        return "CREATE TABLE " + TABLE_NAME + " ("
            + COLUMN_ID + " INTEGER NOT NULL, "
            + COLUMN_USUARI + " INTEGER NOT NULL, "
            + COLUMN_NOM + " TEXT, "
            + COLUMN_COGNOMS + " TEXT, "
            + COLUMN_DIRECCIO + " TEXT, "
            + COLUMN_CIUTAT + " TEXT, "
            + COLUMN_TELEFON + " TEXT, "
            + COLUMN_EMAIL + " TEXT, "
            + COLUMN_FOTO + " TEXT, "
            + "PRIMARY KEY (" + COLUMN_ID + ")"
            + ");";
    }

    public static String sqlDropTable() {
        // IF EXISTS keeps this from failing when the table was never created.
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    public static SparseArray<EntityContacte> databaseGetAll(SQLiteDatabase database, int usuariId){
        Log.i("EntityContacte.databaseGetAll()");
        // Returns null only when database is null. The map exists before the query runs, so a
        // query failure is logged and the rows read so far, possibly none, are returned.
        SparseArray<EntityContacte> data = null;
        if(database != null){
            Cursor cursor = null;
            try{
                data = new SparseArray<EntityContacte>();
                // usuariId is an int, so it is concatenated without quoting, and only that user's
                // contacts are selected.
                String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_USUARI + "=" + usuariId;
                cursor = database.rawQuery(sql, new String[]{});
                Log.i("/cursor size:" + cursor.getCount());
                // For an empty result moveToFirst returns false and isAfterLast is true, so no row
                // is read and the logged data size is 0.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    EntityContacte contacte = fromCursor(cursor);
                    // append favours ascending keys but still places out-of-order ids correctly,
                    // which matters because the query sets no order.
                    data.append(contacte.getId(), contacte);
                    cursor.moveToNext();
                }
                Log.i("/data size:" + data.size());
            }catch(Exception e){
                Log.e("EntityContacte.databaseGetAll(): " + e.toString());
            }finally{
                if(cursor != null) cursor.close();
            }
        }
        return data;
    }

    public static boolean databaseUpdateInsert(SQLiteDatabase database, EntityContacte data) {
        Log.i("EntityContacte.databaseUpdateInsert()");
        // True means a row was updated or a new one inserted; false means a null argument or an
        // insert that returned -1. Exceptions from update are not caught here.
        boolean inserted = false;
        if(database != null && data != null) {
            inserted = true;
            ContentValues values = new ContentValues();
            // id stays out of the update values because it is the WHERE key; it is added only when
            // falling back to insert.
            values.put(COLUMN_USUARI, data.getUsuari());
            values.put(COLUMN_NOM, data.getNom());
            values.put(COLUMN_COGNOMS, data.getCognoms());
            values.put(COLUMN_DIRECCIO, data.getDireccio());
            values.put(COLUMN_CIUTAT, data.getCiutat());
            values.put(COLUMN_TELEFON, data.getTelefon());
            values.put(COLUMN_EMAIL, data.getEmail());
            values.put(COLUMN_FOTO, data.getFoto());
            int affectedRows = database.update(TABLE_NAME, values, COLUMN_ID + "=" + data.getId(), null);
            Log.i("/updated rows:" + affectedRows);
            // Example: contact id 42 is not stored yet, so update affects 0 rows, id 42 is added
            // and insert returns a row id of 0 or more, leaving the result true.
            if (affectedRows <= 0) {
                values.put(COLUMN_ID, data.getId());
                long insertedRowIndex = database.insert(TABLE_NAME, null, values);
                Log.i("/inserted row:" + insertedRowIndex);
                if(insertedRowIndex < 0){
                    inserted = false;
                }
            }
        }
        return inserted;
    }

    public static boolean databaseDelete(SQLiteDatabase database, int contacteId) {
        Log.i("EntityContacte.databaseDelete()");
        // True only when at least one row was removed; an id not in the table or a null database
        // gives false.
        boolean deleted = false;
        if(database != null) {
            int affectedRows = database.delete(TABLE_NAME, COLUMN_ID + "=" + contacteId, null);
            Log.i("/deleted rows:" + affectedRows);
            if (affectedRows > 0) {
                deleted = true;
            }
        }
        return deleted;
    }

    //endregion

    public static EntityContacte fromCursor(Cursor cin) {
        // Reads whatever row the cursor is on, leaving positioning to the caller. Columns missing
        // from the cursor are skipped because getColumnIndex returns -1, so their fields stay 0 or
        // null.
        EntityContacte contacte = new EntityContacte();
        if(cin.getColumnIndex(COLUMN_ID) >= 0)
            contacte.setId(cin.getInt(cin.getColumnIndex(COLUMN_ID)));
        if(cin.getColumnIndex(COLUMN_USUARI) >= 0)
            contacte.setUsuari(cin.getInt(cin.getColumnIndex(COLUMN_USUARI)));
        if(cin.getColumnIndex(COLUMN_NOM) >= 0)
            contacte.setNom(cin.getString(cin.getColumnIndex(COLUMN_NOM)));
        if(cin.getColumnIndex(COLUMN_COGNOMS) >= 0)
            contacte.setCognoms(cin.getString(cin.getColumnIndex(COLUMN_COGNOMS)));
        if(cin.getColumnIndex(COLUMN_DIRECCIO) >= 0)
            contacte.setDireccio(cin.getString(cin.getColumnIndex(COLUMN_DIRECCIO)));
        if(cin.getColumnIndex(COLUMN_CIUTAT) >= 0)
            contacte.setCiutat(cin.getString(cin.getColumnIndex(COLUMN_CIUTAT)));
        if(cin.getColumnIndex(COLUMN_TELEFON) >= 0)
            contacte.setTelefon(cin.getString(cin.getColumnIndex(COLUMN_TELEFON)));
        if(cin.getColumnIndex(COLUMN_EMAIL) >= 0)
            contacte.setEmail(cin.getString(cin.getColumnIndex(COLUMN_EMAIL)));
        if(cin.getColumnIndex(COLUMN_FOTO) >= 0)
            contacte.setFoto(cin.getString(cin.getColumnIndex(COLUMN_FOTO)));
        return contacte;
    }

}
