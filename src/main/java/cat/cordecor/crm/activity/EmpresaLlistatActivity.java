/*
 * Lists all companies loaded in the background, lets the user narrow them with a search box, and
 * opens the edit screen to add a company or change a tapped one. RowAdapter keeps the full list
 * and the list currently shown; its filter builds the shown list from the full one. Insert and
 * update results returned by the edit screen are applied to these lists without reloading. The row
 * position sent to the edit screen is its position in the shown list, and it comes back with an
 * update so the same row is refreshed.
 */
package cat.cordecor.crm.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cat.cordecor.crm.R;
import cat.cordecor.crm.database.DataManager;
import cat.cordecor.crm.database.EntityEmpresa;
import cat.cordecor.crm.util.Log;
import cat.cordecor.crm.util.Utils;

import java.util.ArrayList;
import java.util.List;

//----------------------------------------------------------
public class EmpresaLlistatActivity extends FragmentActivity implements AdapterView.OnItemClickListener {
//----------------------------------------------------------
	
	private static final int ACTIVITY_DETAIL = 1;
	
	// Vistes
	private ListView lv;
	private EditText inputSearch;
	private ImageButton btnAfegir;

	// Variables
	private SparseArray<EntityEmpresa> empreses;
	
	// Adapter
	private RowAdapter adapter;

	
	// ---------------------------------------------------------
	// Botó Enrere
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.translate_right_in, R.anim.translate_right_out);
		finish();
	}
	
	// ---------------------------------------------------------
	// Creació de l'Activity
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("EmpresaLlistatActivity.onCreate()");

		// Animació de pas de pantalles
		overridePendingTransition(R.anim.translate_left_in, R.anim.translate_left_out);
		
		// Layout
		setContentView(R.layout.activity_contacte_llistat);
		Utils.configTopActivity(this, getString(R.string.menu_empreses));

		// View
		lv = (ListView)findViewById(R.id.listView);
		lv.setOnItemClickListener(this);
		inputSearch = (EditText)findViewById(R.id.inputSearch);		
		btnAfegir = (ImageButton)findViewById(R.id.btnAfegir);

		// Afegir
		btnAfegir.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(EmpresaLlistatActivity.this, EmpresaEdicioActivity.class);
				// No entity or position is sent, so the edit screen opens in insert mode and
				// returns an insert action.
				startActivityForResult(intent, ACTIVITY_DETAIL);
            }
        });

		// Carregant
		Utils.executeAsync(new Utils.AsyncListener() {
			public boolean runBackground() {
				// Runs off the main thread; runPost sets up the list and search box even when
				// loading returned null, which gives an empty list.
				empreses = DataManager.getInstance().getEmpreses();
				return (empreses != null);
			}
			public void runPost(boolean result) {
				// The adapter is created only here, after loading, which is why the search
				// listener and the result handler check it for null.
				configListView();
				configInputSearch();
			}
		});		

	}
	
	// ---------------------------------------------------------
	// Config ListView
	private void configListView() {
		Log.i("EmpresaLlistatActivity.configListView()");
    	
		ArrayList<EntityEmpresa> list = new ArrayList<EntityEmpresa>();

    	// SparseArray values are read in ascending key order, so rows appear sorted by key.
    	int size = 0;
    	if (empreses != null) { size = empreses.size(); }
    	for (int i=0;  i<size;  i++) {
    		EntityEmpresa entity = empreses.valueAt(i);
			list.add(entity);
		}

    	// Creation i Assignació al ListView
    	adapter = new RowAdapter(this, list);
		lv.setAdapter(adapter);
		lv.setTextFilterEnabled(true);
	}

	// ---------------------------------------------------------
	// inputSearch: cercador de files
	private void configInputSearch() {
		inputSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (adapter != null) {
					// Fewer characters than before means text was deleted. Filtering searches the
					// full list, so restoring it first only shows all rows until the filter ends.
					if (count < before) {
						adapter.resetData();
					}
					// Filtering runs in the background and then publishes a new shown list; an
					// empty string restores the full list.
					adapter.getFilter().filter(s.toString());
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}
	
	
	// ---------------------------------------------------------
	// Click sobre una fila: intent a EmpresaEdicioActivity
	@Override
	public void onItemClick(AdapterView<?> av, View v, int position, long id) {

		// obtenir l'entity
		EntityEmpresa entity = adapter.getItem(position);
		
		// preparar el intent
		Intent intent = new Intent(this, EmpresaEdicioActivity.class);

		// Adjuntar l'entity i la position al extres de l'intent
		intent.putExtra(EmpresaEdicioActivity.EXTRA_POSITION, position);
		// The position is within the current filtered list, matching how setItem looks up the row
		// on return.
		intent.putExtra(EmpresaEdicioActivity.EXTRA_ENTITY, entity);

		startActivityForResult(intent, ACTIVITY_DETAIL);
	}
	
	// ---------------------------------------------------------
	// Retorn de l'Intent: rebre l'estat d'insert o d'update
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case ACTIVITY_DETAIL:
				if (resultCode == RESULT_OK) {

					// Obtenir l'acció, la posició i l'entity retornades
					int action = data.getIntExtra(EmpresaEdicioActivity.EXTRA_ACTION, -1);
					int position = data.getIntExtra(EmpresaEdicioActivity.EXTRA_POSITION, -1);
					EntityEmpresa httpEntity = data.getParcelableExtra(EmpresaEdicioActivity.EXTRA_ENTITY);
					
					// Nothing is applied until loading has created the adapter.
					if (httpEntity != null && adapter != null && inputSearch != null) {

						if (action == EmpresaEdicioActivity.ACTION_INSERT) {
							// Appends to the full list and shows it; clearing the search text then
							// triggers a reset and an empty filter, so the new row is not hidden
							// by the old search.
							adapter.addItem(httpEntity);
							// Netejar l'input de cerca
							inputSearch.setText("");
						}
						else if (action == EmpresaEdicioActivity.ACTION_UPDATE) {
							// A negative position means none was returned, so no row is touched.
							if (position >= 0) {
								// Copies the saved values into the object already in the list;
								// filtered and full lists hold the same objects, so both reflect
								// the change.
								adapter.setItem(httpEntity, position);		
							}
						}
					}
				}
		    break;
		}
	}

	
	// ---------------------------------------------------------
	// ---------------------------------------------------------
	// ====== INNER CLASS: Adapter de la llista d'empreses ======
	// ---------------------------------------------------------
	// ---------------------------------------------------------
	public class RowAdapter extends ArrayAdapter<EntityEmpresa> implements Filterable {
	
		private Context context;
		/**
		 * rowList is what the ListView shows and rowListOriginal is the full set. Both start as
		 * the same object, and filtering replaces only rowList with a new list.
		 */
		private List<EntityEmpresa> rowList;
		private List<EntityEmpresa> rowListOriginal;
		private Filter rowFilter;
		
		public RowAdapter(Context context, List<EntityEmpresa> values) {
			// The superclass gets the list too, but count, item and id are overridden to read
			// rowList, so the filtered list drives the view.
			super(context, R.layout.activity_empresa_llistat_fila, values);
			this.rowList = values;
			this.rowListOriginal = values;
			this.context = context;
		}

		@Override
		public int getCount() {
			return this.rowList.size();
		}

		@Override
		public EntityEmpresa getItem(int position) {
			return this.rowList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the company's hashCode rather than its position.
			return this.rowList.get(position).hashCode();
		}
		
		// ---------------------------------------------------------
		// Actualitzar una fila concreta
		public void setItem(EntityEmpresa entity, int position) { 
			// Looks up by position in the shown list, so the position must come from the same
			// filter state.
			EntityEmpresa entityOrig = this.rowList.get(position);
			if (entityOrig != null) {
				entityOrig.setValues(entity);
				notifyDataSetChanged();
			}
		}

		// ---------------------------------------------------------
		// Afegir una fila al final
		public void addItem(EntityEmpresa entity) { 
			if (entity != null) {
				// New rows go into the full list, and resetData then shows the full list, dropping
				// any current filter result.
				this.rowListOriginal.add(entity);
				resetData();
				notifyDataSetChanged();
			}
		}
		
		// ---------------------------------------------------------
		// Eliminar una fila concreta
		public void removeItem(int position) {
			// Removes from the shown list, then from the full list by object, so the row
			// disappears from both.
			EntityEmpresa entity = this.rowList.remove(position);
			if (entity != null) {
				this.rowListOriginal.remove(entity);
			}
			notifyDataSetChanged();
		}

		// ---------------------------------------------------------
		// Get de la vista per cada fila
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Bitmap bmp = null;
			View v = convertView;
			// A fresh holder is built on each call but is replaced by the tagged one when a view
			// is recycled.
			ViewHolder holder = new ViewHolder();

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.activity_empresa_llistat_fila, null);
				holder.image = (ImageView)v.findViewById(R.id.image);
				holder.textTop = (TextView)v.findViewById(R.id.textTop);
				holder.textDown = (TextView) v.findViewById(R.id.textDown);
				holder.textRight = (TextView) v.findViewById(R.id.textRight);
				// Storing the holder as the tag lets recycled rows skip the view lookups.
				v.setTag(holder);
			}
			else {
				holder = (ViewHolder)v.getTag();			
			}

			// Obtenir l'empresa
			EntityEmpresa rowData = this.rowList.get(position);
			
			// Omplir les dades del ViewHolder
			if (rowData.getNom() != null) {
				holder.textTop.setText(rowData.getNom());
			}
			else {
				// Missing fields are cleared rather than skipped, so a recycled row does not keep
				// another company's text.
				holder.textTop.setText("");
			}
			if (rowData.getDireccio() != null) {
				holder.textDown.setText(rowData.getDireccio());
			}
			else {
				holder.textDown.setText("");
			}
			if (rowData.getEmail() != null) {
				holder.textRight.setText(rowData.getEmail());
			}
			else {
				holder.textRight.setText("");
			}

			// Carregar la imatge d'un fitxer
			String path = null;
			if (rowData.getLogo() != null) {
				path = Utils.getAbsolutePath(rowData.getLogo());	
			}
			if (path != null && path.length() > 0) {
				// The logo is decoded from disk each time a row is bound, with no caching.
				bmp = BitmapFactory.decodeFile(path); 
			}
			if (bmp != null) {
				holder.image.setImageBitmap(bmp);
				holder.image.setVisibility(View.VISIBLE);
			}
			else {
				// INVISIBLE keeps the image space, so the text lines up with rows that do have a
				// logo.
				holder.image.setVisibility(View.INVISIBLE);
			}
			
			return v;
		}

		// ---------------------------------------------------------
		// Reset dels resultats del filtre
		public void resetData() {
			// Makes the shown list the full one again; callers follow it with notifyDataSetChanged
			// or a new filter.
			this.rowList = this.rowListOriginal; 
		}

		// ---------------------------------------------------------
		// Get del filtre de resultats
		@Override
		public Filter getFilter() {
			// One filter instance is created on first use and reused for every search.
			if (rowFilter == null) {
				rowFilter = new RowFilter();
			}
			return rowFilter;
		}

		// ---------------------------------------------------------
		// Classe Filter 
		private class RowFilter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				
				// An empty or null search returns the full list object itself, not a copy.
				if (constraint == null || constraint.length() == 0) {
					results.values = rowListOriginal;
					results.count = rowListOriginal.size();
				}
				else {
		            List<EntityEmpresa> mList = new ArrayList<EntityEmpresa>();
		            // Searches the full list, so any new text is matched against every company.
		            // The match is case-insensitive on name or address; for example, "bar" matches
		            // "Barcelona". A missing name or address never matches.
		            for (EntityEmpresa entity : rowListOriginal) {
		            	if ((entity.getNom() != null && entity.getNom().toLowerCase().contains(constraint.toString().toLowerCase())) ||
		            		(entity.getDireccio() != null && entity.getDireccio().toLowerCase().contains(constraint.toString().toLowerCase()))) {
		            		mList.add(entity);
		            	}
		            }
		            results.values = mList;
		            results.count = mList.size();
		        }
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// The results replace the shown list on the main thread; filtering never changes
				// the full list.
				rowList = (List<EntityEmpresa>)results.values;
				notifyDataSetChanged();
			}

		}		

		// ---------------------------------------------------------
		// ViewHolder per una fila del ListView
		private class ViewHolder {
			/**
			 * Row views looked up once when a row is inflated and reused while it is recycled.
			 */
			public ImageView image;
			public TextView textTop;
			public TextView textDown;
			public TextView textRight;
		}

	}
	// ---------------------------------------------------------
			
}
//----------------------------------------------------------
