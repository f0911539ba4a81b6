/*
 * Lists every stored order with its company's logo, name, date and total, and narrows the rows by
 * company name as the user types. onCreate loads companies and orders in the background. Then
 * configListView pairs each order with its company in an EntityHolder and hands the list to
 * RowAdapter, and the search box is wired after that. RowAdapter keeps the full list and the list
 * currently shown; its RowFilter searches the full list, and publishResults swaps in the list that
 * is shown. Tapping a row opens ComandaEdicioActivity with the order, and that screen shows it
 * read-only.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cat.cordecor.crm.R;
import cat.cordecor.crm.database.DataManager;
import cat.cordecor.crm.database.EntityComanda;
import cat.cordecor.crm.database.EntityEmpresa;
import cat.cordecor.crm.util.CurrencyLocale;
import cat.cordecor.crm.util.Log;
import cat.cordecor.crm.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ComandaLlistatActivity extends FragmentActivity implements AdapterView.OnItemClickListener {
	
	private ListView lv;
	private EditText inputSearch;
	private RowAdapter adapter;
	
	/**
	 * Keyed by id; each order's getEmpresa value is the key used to find its company in empreses.
	 */
	private SparseArray<EntityComanda> comandes;
	private SparseArray<EntityEmpresa> empreses;
	
	/**
	 * Pairs an order with its company; empresa is null when companies failed to load or the id is
	 * unknown.
	 */
	public class EntityHolder{
		
		public EntityEmpresa empresa;
		public EntityComanda comanda;
	}
	
	public void onBackPressed(){

		super.onBackPressed();
		
		overridePendingTransition(R.anim.translate_right_in,R.anim.translate_right_out);
  		finish();
  	}
  	
	@Override
	public void onCreate(Bundle savedInstanceState) {	        	      
	  	super.onCreate(savedInstanceState);
  	
	  	Log.i("ComandaLlistatActivity.onCreate()");
	  	
	  	overridePendingTransition(R.anim.translate_left_in, R.anim.translate_left_out);
		
	  	setContentView(R.layout.activity_comanda_llistat);
	  	
	  	Utils.configTopActivity(this, getString(R.string.menu_comandes));
	  	
	  	lv = (ListView) findViewById(R.id.listView);
	  	lv.setOnItemClickListener(this);
	  	inputSearch = (EditText) findViewById(R.id.inputSearch);
	  	
	  	Utils.executeAsync(new Utils.AsyncListener(){

			@Override
			public boolean runBackground() {
				
				empreses = DataManager.getInstance().getEmpreses();
				comandes = DataManager.getInstance().getComandes();
				
				if(comandes!=null)
					return true;
				
				return false;
			}

			@Override
			public void runPost(boolean ok) {
				
				// Runs whatever the load returned; with no orders the list is simply empty.
				configListView();
				configInputSearch();
			}
		});
	}
	
	private void configListView(){
		
		Log.i("ComandaLlistatActivity.configListView()");

  		ArrayList<EntityHolder> list = new ArrayList<EntityHolder>();
  	 	   	
  		int size=0;
  		if(comandes!=null)
  			size = comandes.size();
  		
  		for(int i=0;i<size;i++){
  			
  			EntityHolder entity = new EntityHolder();
  			// valueAt walks a SparseArray in ascending key order, so the rows follow the order
  			// ids.
  			entity.comanda = comandes.valueAt(i);
  			
  			if(empreses!=null)
  				entity.empresa = empreses.get(entity.comanda.getEmpresa());

  			list.add(entity);
  		}
  		
  		adapter = new RowAdapter(this, list);
  		lv.setAdapter(adapter);
  		lv.setTextFilterEnabled(true);
  	}
  	
  	private void configInputSearch(){
  		
  		inputSearch.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				if(adapter!=null){
					
					// Text was deleted: filter again from the full list
					if(count<before)
						adapter.resetData();

					// Filter runs performFiltering on a worker thread and publishResults on the UI
					// thread.
					adapter.getFilter().filter(s.toString());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
  	}
  	
	@Override
	public void onItemClick(AdapterView<?> av, View v, int position, long id) {
		
		// getItem reads the shown list, so the position maps to the filtered rows, not to the full
		// list.
		EntityHolder entity = adapter.getItem(position);
		
		Intent intent = new Intent(ComandaLlistatActivity.this, ComandaEdicioActivity.class);
		intent.putExtra(ComandaEdicioActivity.EXTRA_COMANDA, entity.comanda);
		intent.putExtra(ComandaEdicioActivity.EXTRA_EMPRESA, entity.empresa);
		startActivity(intent);
	}
	
	public class RowAdapter extends ArrayAdapter<EntityHolder> implements Filterable{

		private Filter rowFilter;
		/**
		 * Both lists start as the same object. Filtering points rowList at a new list, and addItem
		 * appends to rowListOriginal.
		 */
		private List<EntityHolder> rowList;
		private List<EntityHolder> rowListOriginal;

		private Context context;

		private class ViewHolder{
			public ImageView image;
			public TextView textTop;
			public TextView textDown;
			public TextView textRight;
		}

		public RowAdapter(Context ctx, List<EntityHolder> list){
			super(ctx, R.layout.activity_comanda_llistat_fila, list);
			
			this.rowList = list;
			this.rowListOriginal = list;
			this.context = ctx;
		}

		@Override
		public int getCount() {
			return rowList.size();
		}

		@Override
		public EntityHolder getItem(int position) {
			return rowList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// EntityHolder does not override hashCode, so the id comes from the holder object's
			// identity.
			return rowList.get(position).hashCode();
		}
		
		/**
		 * Changes the holder in place. The filtered and full lists share the same holder objects,
		 * so the change shows in both.
		 */
		public void setItem(EntityHolder entity, int position){
			
			EntityHolder entityOrig = rowList.get(position);
			if(entityOrig!=null){
				
				entityOrig.empresa = entity.empresa;
				entityOrig.comanda = entity.comanda;
				notifyDataSetChanged();
			}
		}
		
		/**
		 * Appends to the full list and then resets, which drops any active filter so the new row
		 * is visible.
		 */
		public void addItem(EntityHolder entity){
			
			if(entity!=null){
				
				rowListOriginal.add(entity);
				resetData();
				notifyDataSetChanged();
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			// A fresh holder is created each time; for a recycled row it is replaced by the one
			// stored in the view's tag.
			ViewHolder holder = new ViewHolder();

			if (convertView == null){

				LayoutInflater inflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.activity_comanda_llistat_fila, null);
				
				holder.image = (ImageView) v.findViewById(R.id.image);
				holder.textTop = (TextView) v.findViewById(R.id.textTop);
				holder.textDown = (TextView) v.findViewById(R.id.textDown);
				holder.textRight = (TextView) v.findViewById(R.id.textRight);
				v.setTag(holder);
			}
			else{
				holder = (ViewHolder)v.getTag();
			}
			
			Bitmap bmp = null;
			EntityHolder rowData = rowList.get(position);
		
			// Both branches set the image visibility and textTop, so a recycled row does not keep
			// the previous company's logo or name.
			if( rowData.empresa!=null ){
				
				String path = "";
				if(rowData.empresa.getLogo()!=null)
					path = Utils.getAbsolutePath(rowData.empresa.getLogo());
				
				if(path!=null&&path.length()>0)
					bmp = BitmapFactory.decodeFile(path);
				
				if(bmp!=null){
					
					holder.image.setImageBitmap(bmp);
					holder.image.setVisibility(View.VISIBLE);
				}
				else			
					holder.image.setVisibility(View.INVISIBLE);
				
				if(rowData.empresa.getNom()!=null)
					holder.textTop.setText(rowData.empresa.getNom());
				else
					holder.textTop.setText("");
			}
			else{
				
				holder.image.setVisibility(View.INVISIBLE);
				holder.textTop.setText("");
			}
			
			if(rowData.comanda!=null){
			
				if(rowData.comanda.getData()!=null)
					holder.textDown.setText(rowData.comanda.getData());
				
				holder.textRight.setText(CurrencyLocale.doubleToString(rowData.comanda.getTotal(), true));
			}

			return v;
		}
		
		/**
		 * Does not notify the list itself; the search watcher filters right after this, and
		 * publishResults does the notify.
		 */
		public void resetData(){
			rowList = rowListOriginal;
		}

		@Override
		public Filter getFilter() {

			// Created on first use and then reused for every search.
			if(rowFilter==null){
				rowFilter = new RowFilter();
			}

			return rowFilter;
		}

		private class RowFilter extends Filter{

			@Override
			protected FilterResults performFiltering(CharSequence constraint){

				FilterResults results = new FilterResults();

				// An empty box, for example after clearing the search, returns the full list.
				if(constraint==null || constraint.length()==0){
					
					results.values = rowListOriginal;
					results.count = rowListOriginal.size();

					return results;
				}
				else{
					
					List<EntityHolder> mList =  new ArrayList<EntityHolder>();

					// Searches the original list, not the rowList that publishResults swaps, so
					// any new text is matched against every order. The match is a
					// case-insensitive substring of the company name: "cor" matches "Cordecor".
					// Rows without a company name never match.
					for(EntityHolder entity : rowListOriginal){

						if( entity.empresa != null && entity.empresa.getNom() != null ){
							
							if( entity.empresa.getNom().toLowerCase().contains(constraint.toString().toLowerCase()) )
								mList.add(entity);
						}
					}
					
					results.values = mList;
					results.count = mList.size();

					return results;
				}
			}

			@Override
			protected void publishResults(CharSequence constraint,FilterResults results){

				// values holds the List built in performFiltering, so the cast matches what was
				// stored.
				rowList = (List<EntityHolder>) results.values;
				notifyDataSetChanged();
			}
		}
	}
}
