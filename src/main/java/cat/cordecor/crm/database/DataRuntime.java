/*
 * Process-wide cache of the logged user and of each entity map keyed by id, kept in static fields.
 * A null value means not loaded yet, which is what makes DataManager read from SQLite. The members
 * are protected, so only classes in this package, such as DataManager, or subclasses can change
 * the cache.
 */
package cat.cordecor.crm.database;

import android.util.SparseArray;

/**
 * Classe base de dades runtime.
 *
 */
public class DataRuntime 
{
	/**
	 * Null until DataManager loads it, and set back to null by deleteLoggedUser.
	 */
	protected static EntityUsuari usuari = null;
	protected static SparseArray<EntityEmpresa> empreses = null;
	protected static SparseArray<EntityContacte> contactes = null;
	protected static SparseArray<EntityProducte> productes = null;
	protected static SparseArray<EntityComanda> comandes = null;
	
	protected static void setUsuari(EntityUsuari value)
	{	
		usuari = value;
	}
	
	protected static void setEmpreses(SparseArray<EntityEmpresa> value)
	{	
		empreses = value;
	}
	
	protected static void setContactes(SparseArray<EntityContacte> value)
	{	
		contactes = value;	
	}
	
	protected static void setProductes(SparseArray<EntityProducte> value)
	{	
		productes = value;	
	}
	
	protected static void setComandes(SparseArray<EntityComanda> value)
	{	
		comandes = value;	
	}
	
	protected static EntityUsuari getUsuari()
	{
		return usuari;
	}
	
	protected static SparseArray<EntityEmpresa> getEmpreses()
	{
		return empreses;
	}
	
	protected static SparseArray<EntityContacte> getContactes()
	{
		return contactes;
	}
	
	protected static SparseArray<EntityProducte> getProductes()
	{
		return productes;
	}
	
	protected static SparseArray<EntityComanda> getComandes()
	{
		return comandes;
	}
	
	/**
	 * Writes into the map only when it is loaded; if the map is null, the next DataManager read
	 * loads the row from the table anyway. put replaces any entry with the same id.
	 */
	protected static void updateInsertEmpresa(EntityEmpresa entity)
	{
		if (entity != null && empreses != null) empreses.put(entity.getId(), entity);
	}
	
	protected static void deleteEmpresa(int id)
	{
		if (empreses != null) empreses.remove(id);
	}
	
	protected static void updateInsertContacte(EntityContacte entity)
	{
		if (entity != null && contactes != null) contactes.put(entity.getId(), entity);
	}
	
	protected static void deleteContacte(int id)
	{
		if (contactes != null) contactes.remove(id);
	}
	
	protected static void updateInsertProducte(EntityProducte entity)
	{
		if (entity != null && productes != null) productes.put(entity.getId(), entity);
	}
	
	protected static void deleteProducte(int id)
	{
		if (productes != null) productes.remove(id);
	}
	
	protected static void updateInsertComanda(EntityComanda entity)
	{
		if (entity != null && comandes != null) comandes.put(entity.getId(), entity);
	}
}
