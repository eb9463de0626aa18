/*
 * Fetches the tune list from BASE_URL on creation, parses it into RowItemMain rows and shows them
 * in the list view through an AdapterMain. The options menu adds a share action carrying the
 * app_link text, and a search view. On every keystroke, the search rebuilds searchResults from
 * tunesList and swaps a fresh AdapterMain over it into the list. Search relies on the fetch: until
 * onSuccess has filled tunesList, a query only clears searchResults and changes nothing on screen.
 */
package com.rs.islamicringtones;

import Async.AsyncHttpClient;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.ShareActionProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

	ListView lvSounds;
	public AdapterMain adapter;
	JSONArray data = null;
	/**
	 * tunesList stays null until the response arrives. searchResults is cleared and refilled on every
	 * search keystroke.
	 */
	ArrayList<RowItemMain> tunesList, searchResults;
	/**
	 * Length of the latest query, used as the prefix length cut from each word of a tune name.
	 */
	int textlength= 0;
	private ShareActionProvider mShareActionProvider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		searchResults = new ArrayList<RowItemMain>();
		
		lvSounds = findViewById(R.id.lv_main);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(this, "GetCatagoryTask", getString(R.string.BASE_URL),
				new AsyncHttpClient.AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {
						try {
							// Expects {"data":[{"name","tune_id","source"}, ...]}. A missing key
							// throws, and the catch below then drops the whole list and says so.
							tunesList = new ArrayList<RowItemMain>();

							JSONObject jsonObject = new JSONObject(response);

							data = jsonObject.getJSONArray("data");

							for (int i = 0; i < data.length(); i++) {

								JSONObject c = data.getJSONObject(i);
								String name = c.getString("name");
								String id = c.getString("tune_id");
								String url = c.getString("source");

								tunesList.add(new RowItemMain(name, id, url));

							}
							
							for(int a =0; a<tunesList.size(); a++){
								
								Log.e("name", tunesList.get(a).getTuneName());
								Log.e("id", tunesList.get(a).getId());
								Log.e("url", tunesList.get(a).getUrl());
							}
							// An empty data array leads to the same message as a parse failure,
							// instead of an empty list.
							if (tunesList != null && tunesList.size() > 0) {
								adapter = new AdapterMain(MainActivity.this,
										tunesList);

								lvSounds.setAdapter(adapter);
							} else {
								Toast.makeText(MainActivity.this,
										"No Data Found.", Toast.LENGTH_LONG)
										.show();
							}
						} catch (Exception e) {
							Toast.makeText(MainActivity.this,
									"No Data Found.", Toast.LENGTH_LONG)
									.show();
						}
					}
				});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		MenuItem shareItem = menu.findItem(R.id.action_share);

		// The share intent is set once here, when the menu is built.
		mShareActionProvider = (ShareActionProvider) MenuItemCompat
				.getActionProvider(shareItem);

		mShareActionProvider.setShareIntent(getDefaultIntent());

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView) MenuItemCompat
				.getActionView(searchItem);

		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(getComponentName()));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {

				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				textlength = newText.length();
				searchResults.clear();

				// the tune list is not loaded yet
				if (tunesList == null) {
					return true;
				}
				
				for (int i = 0; i < tunesList.size(); i++) {
					String[] words = tunesList.get(i).getTuneName().split("\\s+");
					for (String item : words) {
						
						Log.e("Words", item);
						// A tune matches when the query is a case-insensitive prefix of any
						// whitespace-separated word of its name. Query "ya" matches both "Ya Nabi"
						// and "Al Yaqeen". Words shorter than the query are skipped, so
						// subSequence never runs past a word's end.
						if (newText.length() <= item.length()) {
							if (newText.equalsIgnoreCase((String) item.subSequence(0,
									textlength))) {

								RowItemMain tune = tunesList.get(i);

								// contains relies on RowItemMain's inherited identity equals, so a
								// tune that matches on two words is added once.
								if (!searchResults.contains(tune)) {

									searchResults.add(tune);
								}
							}
						}
					}					

				}
				try {
					// Each keystroke builds a new adapter, and with it a new MediaPlayer and Wi-Fi
					// lock, over the same searchResults list.
					AdapterMain searchAdapter = new AdapterMain(MainActivity.this, searchResults);
					lvSounds.setAdapter(searchAdapter);
					
				} catch (Exception e) {
					e.printStackTrace();
				}

				return true;
			}
		});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	// Builds the share intent
	private Intent getDefaultIntent() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT,
				getResources().getString(R.string.app_link));
		intent.setType("text/plain");
		return intent;
	}
}
