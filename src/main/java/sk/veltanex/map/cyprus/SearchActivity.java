/*
 * Searches for places inside a map bounding box and lists the results, each of which opens the map
 * viewer at that place. The four bounds come in through the launching intent and limit every
 * request. A query comes from the text field (Enter or a button) or from a chosen category. A
 * background thread fetches XML, trying a direct URL first and then an alternative one. The UI
 * thread then turns the XML into the shared items array and binds it to the list. That array is
 * carried over a configuration change, so a rotation redraws the results without fetching them
 * again.
 */
package sk.veltanex.map.cyprus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.mapsforge.applications.android.advancedmapviewer.AdvancedMapViewer;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SearchActivity extends Activity {	
	/**
	 * Kept so the anonymous listeners and UI-thread runnables can show toasts and build intents.
	 */
	protected Context context;
	
	protected ImageButton searchButton;
	protected ImageButton categoryButton;
	protected ProgressDialog progressDialog;
	protected AutoCompleteTextView autoCompleteTextView;
	/**
	 * Current results. It is written by parseSearchResult, read by the list adapter and the click
	 * handler, and passed on through onRetainNonConfigurationInstance.
	 */
	protected ImageTextItem[] items;
	protected ListView listView;
	
	/**
	 * Bounding box copied from the intent extras; getSearchUrl puts it into the viewbox parameter.
	 */
	protected double maxLatitude;
	protected double maxLongitude;
	protected double minLatitude;
	protected double minLongitude;

	/**
	 * Hands the parsed results to the new instance after a configuration change; onCreate reads
	 * them back through getLastNonConfigurationInstance.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// save state
		final NonConfigurationInstanceData data = new NonConfigurationInstanceData();
		data.items = items;
	
		return data;
	}	

	@Override 
	protected void onCreate(Bundle savedInstance) { 
		super.onCreate(savedInstance); 
		setContentView(R.layout.activity_search);
		
		searchButton = (ImageButton) findViewById(R.id.search);
		categoryButton = (ImageButton) findViewById(R.id.category);
		autoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.search_text);
		listView = (ListView) findViewById(R.id.listView);
		context = this;

		this.progressDialog = new ProgressDialog(this);
		  
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
		        android.R.layout.select_dialog_item, getResources().getStringArray(R.array.search_categories));
		
		autoCompleteTextView.setThreshold(1);//will start working from first character
		autoCompleteTextView.setAdapter(adapter);//setting the adapter data into the AutoCompleteTextView
		
		// Only the key-down of Enter is consumed and starts a search; every other key returns
		// false, so normal typing is left alone.
		autoCompleteTextView.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		    	Log.d("MY", "keyCode= "+keyCode);
		    	
		    	boolean result = false;
		    	if (event.getAction() == KeyEvent.ACTION_DOWN) {
			        switch (keyCode) {
				        case KeyEvent.KEYCODE_ENTER:
				        	result = true;
				        	search();
			        }
		    	}
		        return result;
		    }
		});		

		// A missing bound key reads as 0.0, which would shrink the search box.
		Bundle bundleData = getIntent().getExtras();
		maxLatitude = bundleData.getDouble("maxLatitude");
		maxLongitude = bundleData.getDouble("maxLongitude");
		minLatitude = bundleData.getDouble("minLatitude");
		minLongitude = bundleData.getDouble("minLongitude");
		Util.log("minLongitude: "+minLongitude);
		
		// Non-null only when the activity is recreated, and then the earlier results are shown
		// again without a network request.
		final NonConfigurationInstanceData data = (NonConfigurationInstanceData) getLastNonConfigurationInstance();
		if (data != null) {
			items = data.items;
			
			if(items!=null){
				showSearchResult();
			}
			
		}
	}
	
	/**
	 * Encodes the text, then appends language, limit 300, bounded=1 and the box in
	 * left,bottom,right,top order. For example, longitudes 32.2–34.6 and latitudes 34.5–35.7 give
	 * viewboxlbrt=32.2,34.5,34.6,35.7. In the alternative form, the whole URL is encoded again as
	 * the q parameter of the second base.
	 */
	protected String getSearchUrl(String searchText, boolean isAlternative){
		try {
			searchText = URLEncoder.encode(searchText, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		String url = System.getProperty("nominatim.url", "https://nominatim.openstreetmap.org")+"/search/"+searchText+"?format=xml&accept-language="+Locale.getDefault().getLanguage()+"&addressdetails=1&limit=300&bounded=1&viewboxlbrt="+minLongitude+","+minLatitude+","+maxLongitude+","+maxLatitude+"";

		if(isAlternative){
			try {
				url = System.getProperty("proxy.url", "http://proxy.example")+"/index.php?q="+URLEncoder.encode(url, "utf-8")+"&hl=c0";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		Log.d("MY","URL:"+url);
		return url;
	}
	
	protected String getSearchUrl(String searchText){
		return getSearchUrl(searchText, false);
	}
	
	/**
	 * Checks the text field rather than searchText. applyCategory therefore fills the field before
	 * calling this.
	 */
	public void search(final String searchText){
		if(autoCompleteTextView.getText().toString().equals("")){
			Util.toast(this, getString(R.string.search_insert));
			return;
		}
		
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(autoCompleteTextView.getWindowToken(), 0);					
		
		// When offline, the user is only offered the system settings; the search is not retried
		// afterwards.
		if (!Util.isOnline(this)) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(getString(R.string.internet_conn));
			dialog.setMessage(getString(R.string.internet_conn_text_universal));
						
			dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {				
				startActivity(new Intent(Settings.ACTION_SETTINGS));
			}
			});

			dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
			});		
			dialog.show();		
		}else{
			  this.progressDialog.setMessage(getString(R.string.search)+": "+searchText);
			  // The dialog can't be dismissed by the user; only the success or error runnable
			  // below closes it.
			  this.progressDialog.setCancelable(false);
			  this.progressDialog.show();
			  
			  // Runs off the UI thread, because the HTTP calls block. Any exception from the first
			  // request, including a non-2xx status from BasicResponseHandler, triggers the
			  // alternative URL.
			  Thread thread = new Thread(new Runnable() {					
				// Written on the worker thread before runOnUiThread posts the runnable that reads
				// it.
				protected String page;

				@Override
				public void run() {
					Exception exception = null;
					try {
						String url = getSearchUrl(searchText);
						
					    DefaultHttpClient httpClient = new DefaultHttpClient();
				        HttpGet httpGet = new HttpGet(url);
				        ResponseHandler<String> responseHandler = new BasicResponseHandler();
				        try {
				        	page = httpClient.execute(httpGet, responseHandler);
				        } finally {
				        	// Closes the client's connections whether or not execute threw.
				        	httpClient.getConnectionManager().shutdown();
				        }
					} catch (Exception e) {
						try {
							Util.log("Pouzita alternativna adresa hladania koli: "+e.getLocalizedMessage());
							String url = getSearchUrl(searchText, true);
							DefaultHttpClient httpClient = new DefaultHttpClient();
					        HttpGet httpGet = new HttpGet(url);
					        ResponseHandler<String> responseHandler = new BasicResponseHandler();
					        try {
					        	page = httpClient.execute(httpGet, responseHandler);
					        } finally {
					        	httpClient.getConnectionManager().shutdown();
					        }
						} catch (Exception e2) {
							exception = e2;
						}
					}
					
					// show the result only if one of the requests succeeded
					if (exception == null) {
						try{
							// The parse happens on the UI thread. Its errors are caught inside the
							// runnable and appear as a toast.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try{
										progressDialog.dismiss();
										
										parseSearchResult(page);
										showSearchResult();
									}catch(Exception e){
										e.printStackTrace();
										Util.toast(context, e.getLocalizedMessage());
									}
								}
							});
							
							// Skips the error handling below once the success runnable is posted.
							return;
						}catch(Exception e){
							exception = e;
						}
					}
					
					// spracovanie vynimky
					exception.printStackTrace();
					
					// A final copy, so the anonymous runnable can capture it.
					final Exception error = exception;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(progressDialog.isShowing()){
								progressDialog.dismiss();
							}
							Util.toast(context, error.getLocalizedMessage());
						}
					});
				}
			  });
			  thread.start();
		}
	}
	
	/**
	 * Has the single View parameter that a click handler needs; it just delegates to the
	 * text-field search.
	 */
	public void search(View view){
		search();
	}
	
	public void search(){
		String q = autoCompleteTextView.getText().toString();
		search(q);
	}
	
	/**
	 * Builds one item per place element and replaces the field only after the loop, so a failure
	 * partway through keeps the old results. display_name is split at the first ", ". For example,
	 * "Larnaca, Larnaca District, Cyprus" gives name "Larnaca" and text "Larnaca District,
	 * Cyprus". A name without a comma gives empty text. With zero places the array is empty and
	 * the list shows nothing.
	 */
	protected void parseSearchResult(String data){
		NodeList items = XMLfunctions.XMLfromString(data).getElementsByTagName("place");
		ImageTextItem[] imageTextItems = new ImageTextItem[items.getLength()];
		for (int i=0; i<items.getLength();i++) {
			Element item = (Element) items.item(i);
			
			String icon = XMLfunctions.getAttrValue(item, "icon");
			String display_name = XMLfunctions.getAttrValue(item, "display_name");
			String lat = XMLfunctions.getAttrValue(item, "lat");
			String lon = XMLfunctions.getAttrValue(item, "lon");
			String[] displayNameArr = display_name.split(", ", 2);
			
			
			ImageTextItem imageTextItem = new ImageTextItem();
			imageTextItem.name = (displayNameArr.length > 0 && displayNameArr[0]!=null) ? displayNameArr[0] : "";
			imageTextItem.text = (displayNameArr.length > 1 && displayNameArr[1]!=null) ? displayNameArr[1] : "";
			imageTextItem.imageUrl = icon;
			
			imageTextItem.lat = lat;
			imageTextItem.lon = lon;
			imageTextItems[i] = imageTextItem;
		}
		this.items = imageTextItems;
	}
	
	/**
	 * Sets a new adapter and click listener each time, so list positions always index the same
	 * array the adapter holds.
	 */
	protected void showSearchResult(){
		ImageTextArrayAdapter imageTextArrayAdapter = new ImageTextArrayAdapter(this, this.items);
		listView.setAdapter(imageTextArrayAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// Passes the name and the lat/lon strings exactly as parsed; no conversion to
				// numbers happens here.
				Intent intent = new Intent(context, AdvancedMapViewer.class);
				intent.putExtra("name", SearchActivity.this.items[position].name);
				intent.putExtra("lat", SearchActivity.this.items[position].lat);
				intent.putExtra("lon", SearchActivity.this.items[position].lon);
				startActivity(intent);
			}
		});
	}
	
	// show a dialog with the list of search categories
	public void showCategory(View view) {		
		// This local array hides the items field; it holds category labels, not search results.
		final CharSequence[] items = getResources().getStringArray(R.array.search_categories);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.search_category);
		builder.setIcon(android.R.drawable.ic_input_get);
		
		builder.setItems(items, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int item) {	
			applyCategory((String) items[item]);
		}
		});	
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void applyCategory(String category){
		// The text must be set first, because search(String) refuses to run while the field is
		// empty.
		autoCompleteTextView.setText(category);
		search(category);
	}
	
	/**
	 * Carries the results across a configuration change; it holds nothing else.
	 */
	public class NonConfigurationInstanceData{ 
		public ImageTextItem[] items;
	}
}
