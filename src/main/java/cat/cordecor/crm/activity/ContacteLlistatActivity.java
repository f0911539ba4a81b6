/*
 * Lists the user's contacts in a searchable ListView and opens the edit screen for a new or tapped
 * contact. The user and contacts are loaded from DataManager on a background task. Only after that
 * task ends are the list, the search box and the add button wired up. RowAdapter keeps the full
 * list and the list currently shown, and typing filters the shown list by Nom or Cognoms. When the
 * edit screen returns OK, its action code decides whether a row is added, updated in place or
 * removed.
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
import cat.cordecor.crm.database.EntityContacte;
import cat.cordecor.crm.database.EntityUsuari;
import cat.cordecor.crm.util.Log;
import cat.cordecor.crm.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ContacteLlistatActivity extends FragmentActivity implements AdapterView.OnItemClickListener{

	/**
	 * Request code for the edit screen, checked in onActivityResult.
	 */
	private static final int ACTIVITY_DETAIL = 1;

	private EntityUsuari user;
	/**
	 * Only the values are used; configListView copies them in index order into the adapter's list.
	 */
	private SparseArray<EntityContacte> contactes;

	private RowAdapter adapter;
	private ListView lv;
	private EditText inputSearch; 

	private ImageButton btnAfegir;

	// ---------- INICI CICLE DE VIDA DE L'ACTIVITAT  -------------------------------------

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.overridePendingTransition(R.anim.translate_right_in, R.anim.translate_right_out);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("ContacteLlistatActivity.onCreate()");
		this.overridePendingTransition(R.anim.translate_left_in, R.anim.translate_left_out);
		setContentView(R.layout.activity_contacte_llistat);

		// Personalizacion de la barra de arriba
		Utils.configTopActivity(this, getString(R.string.menu_contactes));

		// Vinculacio de camps
		lv = (ListView)this.findViewById(R.id.listView);
		lv.setOnItemClickListener(this);
		inputSearch = (EditText)this.findViewById(R.id.inputSearch);
		btnAfegir = (ImageButton)this.findViewById(R.id.btnAfegir);

		// Obtencio de l'usuari i dels contactes
		Utils.executeAsync(new Utils.AsyncListener() {

			// Runs off the main thread. runPost builds the screen whatever the result; a null
			// contactes simply gives an empty list.
			public boolean runBackground() {
				user = DataManager.getInstance().getUsuari();
				contactes = DataManager.getInstance().getContactes();
				return (user != null && contactes != null);
			}

			public void runPost(boolean success) {

				// Wired here, after loading, so the adapter exists before search text or button
				// clicks can use it.
				configListView();
				configInputSearch();

				// Listener per crear un nou registre
				btnAfegir.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						Intent intent = new Intent(ContacteLlistatActivity.this, ContacteEdicioActivity.class);
						// Only the user is passed, with no entity or position, so the edit screen
						// opens in insert mode.
						intent.putExtra(ContacteEdicioActivity.EXTRA_USER, user);
						startActivityForResult(intent, ACTIVITY_DETAIL);
					}
				});
			}
		});
	}

	// ---------- FI CICLE DE VIDA DE L'ACTIVITAT  -------------------------------------


	private void configListView(){

		Log.i("ContacteLlistatActivity.configListView()");

		// Bind del contingut de la llista
		List <EntityContacte> list = new ArrayList<EntityContacte>();
		int size = 0;  
		if(contactes != null) size = contactes.size();
		for (int i = 0; i < size; i++){
			EntityContacte entity = contactes.valueAt(i);
			list.add(entity);
		}

		adapter = new RowAdapter(this, list);  
		lv.setAdapter(adapter);
		lv.setTextFilterEnabled(true);		
	}

	private void configInputSearch(){

		inputSearch.addTextChangedListener(new TextWatcher() {

			// Filtering searches all contacts. When characters are removed (count < before), the
			// full list is also shown at once until the filter ends.
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// adapter stays null until loading finishes, so text typed before then is not
				// filtered.
				if(adapter != null){

					// S'esta borrant
					if(count < before) adapter.resetData();

					// Aplico el filtre
					ContacteLlistatActivity.this.adapter.getFilter().filter(s.toString());
				}				
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			public void afterTextChanged(Editable s) { }
		});

	}

	// ---------- INICI LISTENERS DEL LISTVIEW --------------------------------------------

	public void onItemClick(AdapterView<?> av, View v, int position, long id) {

		// The position is within the shown list, which may be filtered; it travels to the edit
		// screen and back, and setItem and removeItem use it on the shown list.
		EntityContacte entity = adapter.getItem(position);

		Intent intent = new Intent(ContacteLlistatActivity.this, ContacteEdicioActivity.class);
		intent.putExtra(ContacteEdicioActivity.EXTRA_POSITION, position);
		intent.putExtra(ContacteEdicioActivity.EXTRA_ENTITY, entity);
		intent.putExtra(ContacteEdicioActivity.EXTRA_USER, user);
		startActivityForResult(intent, ACTIVITY_DETAIL); 

	}

	// ---------- FI LISTENERS DEL LISTVIEW --------------------------------------------


	// ---------- INICI EVENTS DE LES ACTIVITATS  -------------------------------------

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.i("ContacteLlistatActivity.onActivityResult()");

		switch (requestCode) {
		case ACTIVITY_DETAIL:

			if (resultCode == RESULT_OK) {

				// Missing extras fall back to -1, which matches no action and fails the position
				// checks, so nothing changes.
				int action = data.getIntExtra(ContacteEdicioActivity.EXTRA_ACTION, -1);
				int position = data.getIntExtra(ContacteEdicioActivity.EXTRA_POSITION, -1);
				EntityContacte entity = data.getParcelableExtra(ContacteEdicioActivity.EXTRA_ENTITY);

				if(adapter != null && inputSearch != null){

					if(entity != null && action == ContacteEdicioActivity.ACTION_INSERT){
						// Clearing the search text runs the filter with "", which shows the full
						// list with the new contact in it.
						adapter.addItem(entity);
						inputSearch.setText("");
					}
					else if(entity != null && action == ContacteEdicioActivity.ACTION_UPDATE && position >= 0){
						adapter.setItem(entity, position);
					}
					else if(action == ContacteEdicioActivity.ACTION_DELETE && position >= 0) {
						// Clearing the search afterwards shows the full list again.
						adapter.removeItem(position);
						inputSearch.setText("");
					}
				}
			}
			break;
		default:
			break; 
		}
	}

	// ---------- FI EVENTS DE LES ACTIVITATS  -------------------------------------


	// ---------- INICI CLASSES INTERNES -------------------------------------------

	public class RowAdapter extends ArrayAdapter<EntityContacte> implements Filterable{

		/**
		 * Used to get the layout inflater in getView.
		 */
		private Context context;

		/**
		 * rowListOriginal holds every contact, and rowList is what the ListView shows. The
		 * constructor makes both the same list object; a filter run replaces rowList with a new
		 * list, and resetData points it back.
		 */
		private RowFilter rowFilter;
		private List<EntityContacte> rowList;
		private List<EntityContacte> rowListOriginal;

		/**
		 * Count and items come from rowList, not from the list handed to the ArrayAdapter
		 * constructor.
		 */
		@Override
		public int getCount() { return rowList.size(); }

		@Override
		public EntityContacte getItem(int position) { return rowList.get(position); }

		@Override
		public long getItemId(int position) { return rowList.get(position).hashCode(); }

		public void setItem(EntityContacte entity, int position) { 

			// Calls setValues on the object already held in rowList instead of storing the
			// returned reference, so no list entry is replaced.
			EntityContacte entityOrig = rowList.get(position);
			if(entityOrig != null) {
				entityOrig.setValues(entity);
				notifyDataSetChanged();
			}
		}

		public void addItem(EntityContacte entity) { 

			// The contact goes into the full list and the view switches back to it, since a
			// filtered list would not contain it.
			if(entity != null) {
				rowListOriginal.add(entity);
				resetData();
				notifyDataSetChanged();
			}
		}

		public void removeItem(int position) { 

			// Removes from the shown list first; when that is a filtered copy, the second remove
			// takes the same contact out of the full list as well.
			EntityContacte entity = rowList.remove(position);
			if(entity != null) rowListOriginal.remove(entity);
			notifyDataSetChanged();
		}

		public RowAdapter(Context context, List<EntityContacte> objects) {

			super(context, R.layout.activity_contacte_llistat_fila, objects);
			this.rowList = objects;
			this.rowListOriginal = objects;
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			// A fresh holder is made on each call but is replaced by the tag when a row view is
			// reused.
			ViewHolder holder = new ViewHolder();

			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.activity_contacte_llistat_fila, null);

				holder.image = (ImageView) v.findViewById(R.id.image);
				holder.name = (TextView) v.findViewById(R.id.textViewName);
				holder.description = (TextView) v.findViewById(R.id.textViewDescription);
				holder.phone = (TextView) v.findViewById(R.id.textViewPhone);
				v.setTag(holder);
			} 
			else {
				holder = (ViewHolder) v.getTag();
			}

			EntityContacte rowData = rowList.get(position);

			// Example: Nom "Anna" with Cognoms null gives "Anna "; Nom null with Cognoms "Puig"
			// gives "Puig".
			String name = "";
			if(rowData.getNom() != null) name = rowData.getNom() + " ";
			if(rowData.getCognoms() != null) name += rowData.getCognoms();
			holder.name.setText(name);
			if(rowData.getEmail() != null) holder.description.setText(rowData.getEmail());
			else holder.description.setText("");
			if(rowData.getTelefon() != null) holder.phone.setText(rowData.getTelefon());
			else holder.phone.setText("");

			// Es carrega la imatge si existeix
			String  path = null;
			if(rowData.getFoto() != null) path = Utils.getAbsolutePath(rowData.getFoto());
			Bitmap bmp = null; 
			if (path != null && path.length() > 0) {
				// The photo file is decoded again on every getView call, with no caching.
				bmp =  BitmapFactory.decodeFile(path);
			}

			// INVISIBLE keeps the image's space; the reset is needed because a reused row may
			// still show the previous contact's picture.
			if(bmp != null) {
				holder.image.setImageBitmap(bmp);
				holder.image.setVisibility(View.VISIBLE);
			}
			else holder.image.setVisibility(View.INVISIBLE);

			return v;
		}

		public void resetData() {
			// Only swaps the reference; callers run notifyDataSetChanged or a filter publish to
			// redraw.
			rowList = rowListOriginal;
		}

		public Filter getFilter() {
			// One filter is created on first use and reused after that.
			if(rowFilter == null) rowFilter = new RowFilter();
			return rowFilter;
		}

		private class RowFilter extends Filter {
			
			protected FilterResults performFiltering(CharSequence constraint){
	
				FilterResults results = new FilterResults();
	
				// If there is nothing to filter by then reset the data adapter
				if(constraint == null || constraint.length() == 0) {
					// Empty text returns the full list object itself, not a copy, so the adapter
					// and the filter share it again.
					results.values = rowListOriginal;
					results.count = rowListOriginal.size();
					return results;
				}
	
				List<EntityContacte> mList = new ArrayList<EntityContacte>();
				// Searches the full list, so any new text is matched against every contact.
				for (EntityContacte entity : rowListOriginal) {
					// Matches the text anywhere in Nom or Cognoms, ignoring case. A missing one never matches.
					if ((entity.getNom() != null && entity.getNom().toLowerCase().contains(constraint.toString().toLowerCase())) ||
					(entity.getCognoms() != null && entity.getCognoms().toLowerCase().contains(constraint.toString().toLowerCase()))) {
						mList.add(entity);
					}
				}

				results.values = mList;
				results.count = mList.size();
				return results;
			}
	
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
	
				// The cast is unchecked because FilterResults.values is typed as Object;
				// performFiltering always puts a List of contacts there.
				rowList = (List<EntityContacte>) results.values;
				notifyDataSetChanged();
			}
		}

		private class ViewHolder {
			public ImageView image;
			public TextView name;
			public TextView description;
			public TextView phone;
		}
	}

	// ---------- FI CLASSES INTERNES -------------------------------------------
}
