/*
 * Lists the products in a searchable list. When started in order mode, it also lets the user set a
 * quantity for each product and returns the chosen ones to the caller. onCreate reads the mode,
 * loads the products through DataManager in the background, and only afterwards builds the adapter
 * and hooks up the search box, so adapter stays null until that load ends. Typed text drives
 * RowAdapter's filter, which swaps the shown rows, and taps are resolved against those shown rows.
 * Quantities are kept both on the row holders and in quantitats keyed by product id, and goBack
 * turns the latter into the result Intent.
 */
package cat.cordecor.crm.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import cat.cordecor.crm.R;
import cat.cordecor.crm.database.DataManager;
import cat.cordecor.crm.database.EntityProducte;
import cat.cordecor.crm.util.CurrencyLocale;
import cat.cordecor.crm.util.Log;
import cat.cordecor.crm.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ProducteLlistatActivity extends FragmentActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Intent extra read in onCreate; when true, a tap asks for a quantity instead of opening the
	 * product details.
	 */
	public static final String EXTRA_MODECOMANDA = "mode";
	/**
	 * Result extra written by goBack: a list of ProducteQuantitat holding only quantities above
	 * zero.
	 */
	public static final String EXTRA_QUANTITATS = "quantitats";
	
	/**
	 * Map from product id to product as returned by DataManager; null until the background load
	 * ends, and null after a failed load.
	 */
	private SparseArray<EntityProducte> productes;
	/**
	 * Chosen quantity per product id; only created in order mode, so it stays null in plain list
	 * mode.
	 */
	private SparseArray<Integer> quantitats;
	private RowAdapter adapter;
	private boolean modeComanda;
	
	private EditText inputSearch;
	private ListView lv;
	private ImageButton btnOk;
	private LinearLayout layoutFooter;
	
	/**
	 * Product id and quantity pair passed back in the result. Both travel as two ints, product
	 * first, and the Parcel constructor must read them in the same order writeToParcel writes
	 * them, or the two values swap.
	 */
	public static class ProducteQuantitat implements Parcelable 
	{
		public int producte;
		public int quantitat;
		
		public ProducteQuantitat() {}
		
		public ProducteQuantitat(Parcel in)
		{
			this.producte = in.readInt();
			this.quantitat = in.readInt();
		}
	
		/**
		 * Rebuilds instances from a Parcel, as the Parcelable contract requires for reading them
		 * back out of an Intent.
		 */
		public static final Parcelable.Creator<ProducteQuantitat> CREATOR = new Parcelable.Creator<ProducteQuantitat>() 
        {
            public ProducteQuantitat createFromParcel(Parcel in) 
            {
                return new ProducteQuantitat(in);
            }
             
            public ProducteQuantitat[] newArray(int size) 
            {
                return new ProducteQuantitat[size];
            }
        };

		@Override
		public int describeContents() 
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) 
		{
			dest.writeInt(producte);
			dest.writeInt(quantitat);
		}
	}
	
    /**
     * Keeps two lists: rowListOriginal, the full list given at construction, and rowList, the one
     * shown now, which the filter replaces. getCount, getItem and getView read rowList, so
     * positions refer to the filtered rows. Both lists hold the same EntityHolder objects, so a
     * quantity set on a filtered row is still there after the search is cleared.
     */
    public class RowAdapter extends ArrayAdapter<EntityHolder> implements Filterable
    {
    	private Context context;
    	private List<EntityHolder> rowList;
    	private List<EntityHolder> rowListOriginal;
    	private Filter rowFilter;
    	
    	public RowAdapter(Context ctx, List<EntityHolder> list) 
    	{
    		super(ctx, R.layout.activity_producte_llistat_fila, list);
    		this.rowList = list;
    		this.rowListOriginal = list;
    		this.context = ctx;
		}
    	
    	@Override
    	public int getCount() 
    	{
    		return rowList.size();
    	}

    	@Override
    	public EntityHolder getItem(int position) 
    	{
    		return rowList.get(position);
    	}

    	@Override
    	public long getItemId(int position) 
    	{
    		// EntityHolder does not override hashCode, so the id is the holder object's identity
    		// hash.
    		return rowList.get(position).hashCode();
    	}
    	
    	/**
    	 * Copies product and quantity into the holder shown at position and redraws the list; a
    	 * null slot is left untouched.
    	 */
    	public void setItem(EntityHolder entity, int position) 
    	{
    		EntityHolder entityOrig = rowList.get(position);
    		
    		if (entityOrig != null)
    		{
    			entityOrig.producte = entity.producte;
    			entityOrig.quantitat = entity.quantitat;
    			
    			notifyDataSetChanged();
			}
    	}
    	
    	/**
    	 * Rows are inflated once and then recycled, with the ViewHolder kept as the view's tag to
    	 * avoid repeated findViewById calls. Every field is set again on each call, because a
    	 * recycled view still shows the previous row's content.
    	 */
    	@Override
		public View getView(int position, View convertView, ViewGroup parent) 
    	{ 		
    		Bitmap bmp = null;
    		View v = convertView;
    		ViewHolder holder = new ViewHolder();
    		
    		if (convertView == null) 
            {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.activity_producte_llistat_fila, null); 
                
                holder.image = (ImageView) v.findViewById(R.id.image);
                holder.name = (TextView) v.findViewById(R.id.textViewName);
                holder.description = (TextView) v.findViewById(R.id.textViewDescription);
                holder.price = (TextView) v.findViewById(R.id.textViewPrice);
                holder.amount = (TextView) v.findViewById(R.id.viewAmount);

                v.setTag(holder);
            } 
            else 
            {
                holder = (ViewHolder) v.getTag();
            }
            
            EntityHolder rowData = rowList.get(position);
            EntityProducte producte = rowData.producte;
         		
            // A null name or description becomes empty text, so a recycled row never keeps old
            // text.
            if (producte.getNom() != null) holder.name.setText(producte.getNom());
            else holder.name.setText("");
            if (producte.getDescripcio() != null) holder.description.setText(producte.getDescripcio());
            else holder.description.setText("");

            holder.price.setText(CurrencyLocale.doubleToString(producte.getPreu(), true));
            
            // The photo is decoded from its file on every call. With no photo, an empty path or a
            // failed decode, the image is made INVISIBLE, which hides it but keeps its space in
            // the row.
            String path = producte.getFoto() != null ? Utils.getAbsolutePath(producte.getFoto()) : null;
            if (path != null && path.length() > 0) bmp = BitmapFactory.decodeFile(path);
            if (bmp != null)
            {
                holder.image.setImageBitmap(bmp);
                holder.image.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.image.setVisibility(View.INVISIBLE);
            }
                   
            // Quantitat producte.
            if (modeComanda)
            {
            	holder.amount.setVisibility(View.VISIBLE);
            	holder.amount.setText(Integer.toString(rowData.quantitat));
            }
            
            return v;
        }
    	
    	//----------------------------------------------------------------------
    	// Filtre de dades.
    	//---------------------------------------------------------------------- 
    	public void resetData() 
        {
    		rowList = rowListOriginal;
    	}

    	@Override
    	public Filter getFilter() 
    	{
    		if (rowFilter == null) {rowFilter = new RowFilter();}

    		return rowFilter;
    	}
    	
    	private class RowFilter extends Filter 
    	{
    		/**
    		 * Runs on the Filter's worker thread. A null or empty text returns the full list.
    		 * Otherwise, rows whose name contains the text, ignoring case, are kept, and rows with
    		 * no name never match. For example, "fil" keeps both "Filferro" and "Perfil".
    		 */
    		@Override
    		protected FilterResults performFiltering(CharSequence constraint) 
    		{
    			FilterResults results = new FilterResults();

    			if (constraint == null || constraint.length() == 0) 
    			{
    				results.values = rowListOriginal;
    				results.count = rowListOriginal.size();

    			} 
    			else 
    			{
    				List<EntityHolder> mList = new ArrayList<EntityHolder>();

    				// Filters the full list, not the one currently shown, so any new text, typed,
    				// inserted or pasted, is matched against every product.
    				for (EntityHolder entity : rowListOriginal) 
    				{
    					if (entity.producte.getNom() != null && entity.producte.getNom().toLowerCase().contains(constraint.toString().toLowerCase())) 
    					{
    						mList.add(entity); 
    					}
    				}

    				results.values = mList;
    				results.count = mList.size();
    			} 

    			return results;

    		} 

    		/**
    		 * Runs on the UI thread; swapping rowList and notifying makes the ListView show the
    		 * new rows.
    		 */
    		@SuppressWarnings("unchecked")
    		@Override
    		protected void publishResults(CharSequence constraint, FilterResults results) 
    		{
    			rowList = (List<EntityHolder>) results.values;
    			notifyDataSetChanged();
    		}
    	}
    	
    	//----------------------------------------------------------------------
    	// View holder pattern.
    	//----------------------------------------------------------------------  
    	private class ViewHolder 
    	{
            public ImageView image; 
            public TextView name; 
            public TextView description; 
            public TextView price; 
            public TextView amount; 
    	}
    }
    
    /**
     * One row: a product plus the quantity chosen for it, which stays zero until set in the
     * dialog.
     */
    public class EntityHolder
    {
    	public EntityProducte producte;
    	public int quantitat = 0;
    }
	
	/**
	 * Sets the slide-out animation for leaving; goBack also ends here after storing the result.
	 */
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		
		overridePendingTransition(R.anim.translate_right_in, R.anim.translate_right_out);		
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		Log.i("ProducteLlistatActivity.onCreate()");
		overridePendingTransition(R.anim.translate_left_in, R.anim.translate_left_out);

		setContentView(R.layout.activity_producte_llistat);  
		Utils.configTopActivity(this, getString(R.string.menu_productes));
		
		// Defaults to false, so an Intent without the extra opens the plain list.
		modeComanda = getIntent().getBooleanExtra(EXTRA_MODECOMANDA, false);
		
		btnOk = (ImageButton)findViewById(R.id.btnOk);
		layoutFooter = (LinearLayout)findViewById(R.id.layoutFooter);
		lv = (ListView)findViewById(R.id.listView);
		lv.setOnItemClickListener(this);
		inputSearch = (EditText)findViewById(R.id.inputSearch);
		
		// Only order mode gets the quantity map, the confirm button handler and a visible footer.
		if (modeComanda)
		{
			quantitats = new SparseArray<Integer>();
			btnOk.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{	
					goBack();
				}
			});
			layoutFooter.setVisibility(View.VISIBLE);
		}
		
		// Products are read off the UI thread. runPost ignores the ok flag, so a failed load still
		// builds the list; it is empty because configListView counts a null map as zero products.
		Utils.executeAsync(new Utils.AsyncListener() 
		{	
			@Override
			public void runPost(boolean ok) 
			{			
				configListView();
				configInputSearch();
			}
			
			@Override
			public boolean runBackground() 
			{
				productes = DataManager.getInstance().getProductes();
				return (productes != null);
			}
		});
	}	
	
	//----------------------------------------------------------------------
	// Components UI.
	//----------------------------------------------------------------------
	private void configListView()
    {
		Log.i("ProducteLlistatActivity.configListView()");
		
		// Wraps each product in a holder with quantity zero. SparseArray keeps its keys sorted, so
		// rows follow ascending product id.
		ArrayList<EntityHolder> list = new ArrayList<ProducteLlistatActivity.EntityHolder>();
		int size = productes != null ? productes.size() : 0;
		
		for (int i=0;i<size;i++)
		{
			EntityHolder entity = new ProducteLlistatActivity.EntityHolder();
			entity.producte = productes.valueAt(i);
			
			list.add(entity);
		}
    	
    	adapter = new RowAdapter(ProducteLlistatActivity.this, list);
        lv.setAdapter(adapter);
        lv.setTextFilterEnabled(true);
    }
	
	private void configInputSearch()
	{	
		// Each text change filters the full product list again with the whole current text.
		inputSearch.addTextChangedListener(new TextWatcher() 
		{
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{				
				if (null != adapter) 
				{
					if (count < before) 
					{
			        	// We're deleting char so we need to reset the adapter data.
						adapter.resetData();
					}
					
					adapter.getFilter().filter(s.toString());
				}
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{         
			}
			
			public void afterTextChanged(Editable s) 
			{         
			}	
		});
	}
	
	/**
	 * The holder is taken from the adapter because position counts within the filtered rows, not
	 * within productes. In order mode a quantity is requested; otherwise the product itself goes
	 * to the detail screen as an extra.
	 */
	@Override
	public void onItemClick(AdapterView<?> av, View v, int position, long id) 
	{
		EntityHolder holder = adapter.getItem(position);
		
		if (modeComanda)
		{
			showDialogQuantity(holder, position);
		}
		else
		{
			Intent intent = new Intent(ProducteLlistatActivity.this, ProducteDetallActivity.class);	
			EntityProducte producte = holder.producte;
			intent.putExtra(ProducteDetallActivity.EXTRA_ENTITY, producte);
			ProducteLlistatActivity.this.startActivity(intent);
		}
	}
	
	/**
	 * Asks for a quantity from 0 to 100, with no wrap-around at the ends. Cancel closes without
	 * change. OK writes the value to the holder, the adapter row and quantitats. put replaces any
	 * earlier value for the same product, and a 0 stays in the map but is dropped by goBack.
	 */
	private void showDialogQuantity(final EntityHolder holder, final int position)
	{
		final Dialog d = new Dialog(this);
		d.setTitle(getString(R.string.producte_dialog_title));
		d.setContentView(R.layout.dialog_quantity);
		
		Button btnCancelar = (Button)d.findViewById(R.id.btnCancelar);
		Button btnOK = (Button)d.findViewById(R.id.btnOK);
		final NumberPicker np = (NumberPicker)d.findViewById(R.id.numberPicker);
		np.setMaxValue(100);
		np.setMinValue(0);
		np.setWrapSelectorWheel(false);
		
		btnCancelar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				d.dismiss();
			}
		});
		
		btnOK.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if (adapter != null)
				{
					holder.quantitat = np.getValue();
					adapter.setItem(holder, position);
					quantitats.put(holder.producte.getId(), holder.quantitat);
				}
					
				d.dismiss();
			}
		});
		
		d.show();
	}
	
	/**
	 * Builds the result from quantitats, skipping zero entries; for example, {12: 3, 15: 0} gives
	 * one ProducteQuantitat with producte 12 and quantitat 3. In plain list mode quantitats is
	 * null and the list is empty. setResult comes before onBackPressed, which finishes the
	 * activity.
	 */
	private void goBack()
	{
		ArrayList<ProducteQuantitat> list = new ArrayList<ProducteLlistatActivity.ProducteQuantitat>();
		int size = quantitats != null ? quantitats.size() : 0;
		
		for (int i=0;i<size;i++)
		{
			if (quantitats.valueAt(i) > 0)
			{
				ProducteQuantitat p = new ProducteQuantitat();
				p.producte = quantitats.keyAt(i);
				p.quantitat = quantitats.valueAt(i);
				
				list.add(p);
			}
		}
		
		Intent intent = new Intent();
		intent.putExtra(EXTRA_QUANTITATS, list);
		setResult(RESULT_OK, intent);
		onBackPressed();
	}
}
