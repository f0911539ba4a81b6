/*
 * Holds one row of the comanda table and converts it between a Parcel, a JSON object, a SQLite row
 * and a log string. The static COLUMN_ constants serve both as SQL column names and as JSON keys,
 * so the server responses, the local table and the JSON output share one field layout. Server data
 * enters through parseHttpGetAll or parseHttpGetSync, which build instances with parseJSONEntity
 * and pass each one to DataManager.getInstance().modifyComanda. Local reads go through
 * databaseGetAll and fromCursor, and writes go through databaseUpdateInsert.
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

public class EntityComanda implements Parcelable {

    public static final String TABLE_NAME = "comanda";
    /**
     * These names are also the JSON keys used by toJSON and parseJSONEntity, so renaming one
     * changes the table schema and the expected server format together.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_USUARI = "usuari";
    public static final String COLUMN_EMPRESA = "empresa";
    public static final String COLUMN_DESCRIPCIO = "descripcio";
    public static final String COLUMN_TOTAL = "total";
    public static final String COLUMN_DATA = "data";

    /**
     * id is the table's primary key and the key under which instances are stored in every
     * SparseArray built here.
     */
    private int id;
    private int usuari;
    private int empresa;
    private String descripcio;
    private double total;
    private String data;

    public EntityComanda() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, so adding or reordering a
     * field means changing both methods together; otherwise later fields are read from the wrong
     * bytes.
     */
    public EntityComanda(Parcel in){
        id = in.readInt();
        usuari = in.readInt();
        empresa = in.readInt();
        descripcio = in.readString();
        total = in.readDouble();
        data = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(usuari);
        dest.writeInt(empresa);
        dest.writeString(descripcio);
        dest.writeDouble(total);
        dest.writeString(data);
    }

    public static final Parcelable.Creator<EntityComanda> CREATOR = new Parcelable.Creator<EntityComanda>() {
        public EntityComanda createFromParcel(Parcel in) {
            return new EntityComanda(in);
        }
        public EntityComanda[] newArray(int size) {
            return new EntityComanda[size];
        }
    };

    public int getId(){
        return this.id;
    }

    public int getUsuari(){
        return this.usuari;
    }

    public int getEmpresa(){
        return this.empresa;
    }

    public String getDescripcio(){
        return this.descripcio;
    }

    public double getTotal(){
        return this.total;
    }

    public String getData(){
        return this.data;
    }

    public void setId(int id){
        this.id = id;
    }

    public void setUsuari(int usuari){
        this.usuari = usuari;
    }

    public void setEmpresa(int empresa){
        this.empresa = empresa;
    }

    public void setDescripcio(String descripcio){
        this.descripcio = descripcio;
    }

    public void setTotal(double total){
        this.total = total;
    }

    public void setData(String data){
        this.data = data;
    }

    public void setValues(EntityComanda comanda){
        // A null argument leaves this object unchanged instead of throwing.
        if(comanda != null){
            this.id = comanda.getId();
            this.usuari = comanda.getUsuari();
            this.empresa = comanda.getEmpresa();
            this.descripcio = comanda.getDescripcio();
            this.total = comanda.getTotal();
            this.data = comanda.getData();
        }
    }

    public EntityComanda clone(){
        // Builds the copy through setValues rather than Object.clone, so no Cloneable check or
        // CloneNotSupportedException is involved; String fields are shared, which is harmless
        // because strings are immutable.
        EntityComanda comanda = new EntityComanda();
        comanda.setValues(this);
        return comanda;
    }

    @Override
    public String toString() {
        return "EntityComanda [id=" + id + ", usuari=" + usuari + ", empresa=" + empresa
                + ", descripcio=" + descripcio  + ", total=" + total + ", data=" + data + "]";
    }

    //region Json Conversion
    public static String toJSON(EntityComanda comanda){
        // Returns null when JSONObject.put throws JSONException, for example for a total of NaN or
        // infinity. A null argument is not caught and throws NullPointerException. A null
        // descripcio or data removes that key from the output instead of writing a JSON null.
        String jsonString = null;
        try {
            JSONObject json = new JSONObject();
            json.put(COLUMN_ID, comanda.getId());
            json.put(COLUMN_USUARI, comanda.getUsuari());
            json.put(COLUMN_EMPRESA, comanda.getEmpresa());
            json.put(COLUMN_DESCRIPCIO, comanda.getDescripcio());
            json.put(COLUMN_TOTAL, comanda.getTotal());
            json.put(COLUMN_DATA, comanda.getData());
            jsonString = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonString;
    }

    public static EntityComanda parseJSONEntity(JSONObject json) throws JSONException {
        // Every key must be present; getInt, getString or getDouble throw JSONException for a
        // missing key, and that exception is left to the caller.
        EntityComanda comanda = new EntityComanda();
        comanda.setId(json.getInt(COLUMN_ID));
        comanda.setUsuari(json.getInt(COLUMN_USUARI));
        comanda.setEmpresa(json.getInt(COLUMN_EMPRESA));
        comanda.setDescripcio(json.getString(COLUMN_DESCRIPCIO));
        comanda.setTotal(json.getDouble(COLUMN_TOTAL));
        comanda.setData(json.getString(COLUMN_DATA));
        return comanda;
    }

    public static SparseArray<EntityComanda> parseHttpGetAll(String responseStr){
        Log.i("EntityComanda.parseHttpGetAll()");
        // Expects a top-level object whose "result" member is an array of orders. Any failure,
        // such as malformed JSON, a missing "result" key or a bad element, yields null, but
        // elements handled before the failure have already been passed to modifyComanda.
        SparseArray<EntityComanda> data = null;
        try {
            data = new SparseArray<EntityComanda>();
            JSONObject json = new JSONObject(responseStr);
            JSONArray jsonGet = json.getJSONArray("result");
            int n = jsonGet.length();
            for(int i=0; i<n; i++) {
                JSONObject jsonComanda = jsonGet.getJSONObject(i);
                EntityComanda comanda = parseJSONEntity(jsonComanda);
                // A repeated id replaces the earlier entry, so the map keeps the last occurrence;
                // an empty "result" array gives an empty, non-null map.
                data.put(comanda.getId(), comanda);
                DataManager.getInstance().modifyComanda(comanda);
            }
        } catch (Exception e) {
            data = null;
            e.printStackTrace();
        }
        return data;
    }

    public static SparseArray<EntityComanda> parseHttpGetSync(String responseStr){
        Log.i("EntityComanda.parseHttpGetSync()");
        // Same contract as parseHttpGetAll, except that "result" is an object and only its
        // "modified" array is read; orders have no deletion list here.
        SparseArray<EntityComanda> data = null;
        try {
            data = new SparseArray<EntityComanda>();
            JSONObject json = new JSONObject(responseStr);
            JSONObject jsonResult = json.getJSONObject("result");
            JSONArray jsonMod = jsonResult.getJSONArray("modified");
            int n = jsonMod.length();
            for(int i=0; i<n; i++) {
                JSONObject jsonComanda = jsonMod.getJSONObject(i);
                EntityComanda comanda = parseJSONEntity(jsonComanda);
                data.put(comanda.getId(), comanda);
                DataManager.getInstance().modifyComanda(comanda);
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
        // Only the three integer columns are NOT NULL, while descripcio, total and data may be
        // null. databaseUpdateInsert always supplies id on insert, so the stored key matches the
        // entity's id.
        return "CREATE TABLE " + TABLE_NAME + " ("
            + COLUMN_ID + " INTEGER NOT NULL, "
            + COLUMN_USUARI + " INTEGER NOT NULL, "
            + COLUMN_EMPRESA + " INTEGER NOT NULL, "
            + COLUMN_DESCRIPCIO + " TEXT, "
            + COLUMN_TOTAL + " REAL, "
            + COLUMN_DATA + " TEXT, "
            + "PRIMARY KEY (" + COLUMN_ID + ")"
            + ");";
    }

    public static String sqlDropTable() {
        // IF EXISTS lets this succeed even when the table was never created.
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    public static SparseArray<EntityComanda> databaseGetAll(SQLiteDatabase database, int usuariId){
        // Returns null only when database is null. The map is created before the query runs, so a
        // failing query is logged and returns whatever rows were read, possibly none.
        SparseArray<EntityComanda> data = null;
        if(database != null){
            Cursor cursor = null;
            try{
                data = new SparseArray<EntityComanda>();
                String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_USUARI + "=" + usuariId;
                cursor = database.rawQuery(sql, new String[]{});
                // On an empty result moveToFirst fails and isAfterLast is already true, so the
                // loop body never runs.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    EntityComanda comanda = fromCursor(cursor);
                    // append is optimized for ascending keys but still places out-of-order ids
                    // correctly, which matters because the query has no ORDER BY.
                    data.append(comanda.getId(), comanda);
                    cursor.moveToNext();
                }
            }catch(Exception e){
                Log.e("EntityComanda.databaseGetAll(): " + e.toString());
            }finally{
                if(cursor != null) cursor.close();
            }
        }
        return data;
    }

    public static boolean databaseUpdateInsert(SQLiteDatabase database, EntityComanda data) {
        // Returns true when a row was updated or a new row inserted, and false for a null argument
        // or when insert reports -1. Example: for id 7 with no stored row, update affects 0 rows,
        // id 7 is added to the values and insert returns a row id, so the result is true.
        boolean inserted = false;
        if(database != null && data != null) {
            inserted = true;
            ContentValues values = new ContentValues();
            // id is left out of the update values because it is the WHERE key; it is added only
            // for the fallback insert.
            values.put(COLUMN_USUARI, data.getUsuari());
            values.put(COLUMN_EMPRESA, data.getEmpresa());
            values.put(COLUMN_DESCRIPCIO, data.getDescripcio());
            values.put(COLUMN_TOTAL, data.getTotal());
            values.put(COLUMN_DATA, data.getData());
            int affectedRows = database.update(TABLE_NAME, values, COLUMN_ID + "=" + data.getId(), null);
            if (affectedRows <= 0) {
                values.put(COLUMN_ID, data.getId());
                if(database.insert(TABLE_NAME, null, values) < 0){
                    inserted = false;
                }
            }
        }
        return inserted;
    }

    //endregion

    public static EntityComanda fromCursor(Cursor cin) {
        // Reads only the row the cursor is on, leaving positioning to the caller. A column missing
        // from the cursor is skipped, since getColumnIndex returns -1, so that field stays 0 or
        // null.
        EntityComanda comanda = new EntityComanda();
        if(cin.getColumnIndex(COLUMN_ID) >= 0)
            comanda.setId(cin.getInt(cin.getColumnIndex(COLUMN_ID)));
        if(cin.getColumnIndex(COLUMN_USUARI) >= 0)
            comanda.setUsuari(cin.getInt(cin.getColumnIndex(COLUMN_USUARI)));
        if(cin.getColumnIndex(COLUMN_EMPRESA) >= 0)
            comanda.setEmpresa(cin.getInt(cin.getColumnIndex(COLUMN_EMPRESA)));
        if(cin.getColumnIndex(COLUMN_DESCRIPCIO) >= 0)
            comanda.setDescripcio(cin.getString(cin.getColumnIndex(COLUMN_DESCRIPCIO)));
        if(cin.getColumnIndex(COLUMN_TOTAL) >= 0)
            comanda.setTotal(cin.getDouble(cin.getColumnIndex(COLUMN_TOTAL)));
        if(cin.getColumnIndex(COLUMN_DATA) >= 0)
            comanda.setData(cin.getString(cin.getColumnIndex(COLUMN_DATA)));
        return comanda;
    }

}
