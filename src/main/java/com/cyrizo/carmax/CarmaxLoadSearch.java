package com.cyrizo.carmax;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class CarmaxLoadSearch extends ListActivity {
	private AppPref appPref;
	DisplaySavedSearchListAdapter mAdapter;
	TextView selection;
	String[] SavedCarList = null;
	boolean newCarFound = false;
	boolean launchFromNotification;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// check if the intent has the boolean extra "Notifier" passed to load from Notification
		Bundle extras = getIntent().getExtras();
		if (extras != null) launchFromNotification = extras.getBoolean("Notifier");
		super.onCreate(savedInstanceState);
		
		appPref = new AppPref(this);
		AlarmManager mgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
		// Hours to milliseconds, plus 10 s: a 6-hour period gives 6*60*60*1000 + 10000 =
		// 21,610,000 ms. The int product overflows for periods above 596 hours.
		int INTERVAL = appPref.getSearchPeriod() * 60 * 60 * 1000 + 10000;
		// GregorianCalendar instance
	    Calendar cur_cal = new GregorianCalendar();

	    cur_cal.setTimeInMillis(System.currentTimeMillis());
	    cur_cal.add(Calendar.MILLISECOND, INTERVAL);
		Intent myIntent = new Intent(this, AlarmReceiver.class);
		// Same target, request code 0 and FLAG_UPDATE_CURRENT each time, so this PendingIntent
		// matches the one an earlier call scheduled, and cancel() below stops that repeating
		// alarm.
		PendingIntent pendingIntent =
				PendingIntent.getBroadcast(this, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (appPref.getBotEnabled()) {	
			String start = cur_cal.getTime().toLocaleString();
			String interval = String.valueOf(INTERVAL);
			Log.i("AlarmManager", "Set pending intent to start Search Bot - Start: "+start +": INTERVAL : "+interval);
			// Set the Alarm to start at the start time corresponding to period length and repeat
			mgr.setRepeating(AlarmManager.RTC_WAKEUP, 
						cur_cal.getTimeInMillis(), INTERVAL, pendingIntent);
		} else {
			Log.i("AlarmManager", "Set pending intent to shutdown Search Bot");
			mgr.cancel(pendingIntent);
		}	
		// Row positions are indexes into this directory listing. deleteSearchItem and updateItem
		// list the directory again and index it the same way, so they depend on both listings
		// giving the same order.
		File file = new File(Environment.getExternalStorageDirectory()+"/Android/data/com.cyrizo.carmax/files/");
		String[] filenames = file.list();
		// list() returns null when the directory does not exist or cannot be read; only then is
		// the welcome dialog shown. An empty directory gives an empty list and no dialog.
		if (filenames != null){
			HashMap<String, Object> progressData = new HashMap<String, Object>();
			List<HashMap<String, Object>> defaultlist = new ArrayList<HashMap<String, Object>>();
			for(int x=0; x<filenames.length; x++) {
				HashMap<String, Integer> totalsMap = getCarTotals(filenames[x]);
				progressData.put("currentProgress"+String.valueOf(x), 0);
				// getCarTotals counts what it could read when reading fails.
				progressData.put("currentNew"+String.valueOf(x), totalsMap.get("totalNewCars"));
				progressData.put("currentRemoved"+String.valueOf(x), 0);
				progressData.put("currentTotal"+String.valueOf(x), totalsMap.get("totalCars"));
				progressData.put("rowDisabled"+String.valueOf(x), 0);
				defaultlist.add(progressData);
			}
			mAdapter = new DisplaySavedSearchListAdapter(
					this, filenames, defaultlist);
					
	        registerForContextMenu(getListView());
			try {
				setListAdapter(mAdapter);
			} catch (Exception e) {
				Log.e("setListAdapter in CarmaxLoadSearch", e.toString(), e);
			}
			// A launch from the notification refreshes every saved search at once.
			if(launchFromNotification) {
				updateAll();
			}
		} else {
			AlertDialog ad= new AlertDialog.Builder(this).create();
			   ad.setCancelable(true);
			   ad.setTitle("Welcome to CAR MAXIMUS!");
			   ad.setMessage("After pressing OK, use the options menu below to start a 'New Search'. Pressing your 'Options' button will bring up the CAR MAXIMUS menu at any time.");
			   ad.setButton("OK", new DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface dialog, int which) {
			    	// Pop up the Options Menu for the user to start their first search
			         openOptionsMenu();   
			         dialog.dismiss();
			    } });
			   ad.show();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    case R.id.savesearch:
	    	AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
	    	dlgAlert.setMessage(R.string.savenotavailable);
	    	dlgAlert.setTitle("Nothing to Save - Choose 'New Search' from menu.");
	    	dlgAlert.setPositiveButton("OK", null);
	    	dlgAlert.setCancelable(true);
	    	dlgAlert.create().show();
	    	return true;
	    	
	 		
	    case R.id.loadsearch:
	    	Intent j = new Intent(this, CarmaxLoadSearch.class); 
			j.setAction("com.simo.carmax.LOAD_CAR_SEARCH");
			startActivity(j);
	    	return true;

	    case R.id.newsearch:
	        Intent x = new Intent(this, Carmax.class);
			x.setAction("com.simo.carmax.CARMAX");
			startActivity(x);
	        return true;
	        
	    case R.id.searchbot:
	    	Intent k = new Intent(this, SearchBotSettings.class); 
			k.setAction("com.simo.carmax.SEARCH_BOT_SETTINGS");
			startActivity(k);
	    	return true;

	    default:
	    	return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v.getId()==getListView().getId()) {
         MenuInflater inflater = getMenuInflater();
         inflater.inflate(R.menu.list_context_menu, menu);
         menu.setHeaderTitle("Update or Delete Item(s)");
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
  	  switch (item.getItemId()) {
  	  case R.id.update:
  		  // The context-menu id is used as an index into the directory listing, like the row
  		  // position.
  		  updateItem((int) info.id);
  		  
  		  return true;
  	  case R.id.update_all:
  		  updateAll();
  		  return true;
  	  case R.id.delete:
  		AlertDialog ad= new AlertDialog.Builder(this).create();
		   ad.setCancelable(true);
		   ad.setMessage("Delete this Search ?");
		   ad.setButton("OK", new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int which) {
		       deleteSearchItem(info.id);    
		         dialog.dismiss();
		     } });
		   ad.setButton2("Cancel", new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int which) {
		         dialog.dismiss();
		    } });
		   ad.show();
  		  return true;
  	  case R.id.delete_all:
    		AlertDialog ad2= new AlertDialog.Builder(this).create();
  		   ad2.setCancelable(true);
  		   ad2.setMessage("Delete All Searches ?");
  		   ad2.setButton("OK", new DialogInterface.OnClickListener() {
  		     public void onClick(DialogInterface dialog, int which) {
  		       deleteAllSearches();    
  		         dialog.dismiss();
  		     } });
  		   ad2.setButton2("Cancel", new DialogInterface.OnClickListener() {
  		     public void onClick(DialogInterface dialog, int which) {
  		         dialog.dismiss();
  		    } });
  		   ad2.show();
  		return true;
  	  default:
  		  return super.onContextItemSelected(item);
  	  }
	}

	private boolean deleteSearchItem(long id) {
		// Use the user picked selection from the list to get the name
		// of the file to delete.
		File file = new File(Environment.getExternalStorageDirectory()+"/Android/data/com.cyrizo.carmax/files/");
		String[] filenames = file.list();
		String theFile = filenames[(int) id];
		
		// Build the path to the file
		String filePath = file.getPath();
		File fileToDelete = new File(filePath+"/"+theFile);
		fileToDelete.delete();
		// Starting a fresh instance rebuilds the list from the files that remain.
		Intent j = new Intent(this, CarmaxLoadSearch.class); 
		j.setAction("com.simo.carmax.LOAD_CAR_SEARCH");
		startActivity(j);
		
		return true;
	}
	
	private boolean deleteAllSearches() {
		File file = new File(Environment.getExternalStorageDirectory()+"/Android/data/com.cyrizo.carmax/files/");
		File[] filenames = file.listFiles();
		int x =0;
		for (File toDel : filenames) {
			x++;
			String theFile = toDel.getName();
			// Build the path to the file
			String filePath = file.getPath();
			File fileToDelete = new File(filePath+"/"+theFile);
			if (!fileToDelete.delete()){
				Log.d("DeleteAllFiles Failed for :", toDel.getName());
			}
		}
		
		Intent j = new Intent(this, CarmaxLoadSearch.class); 
		j.setAction("com.simo.carmax.LOAD_CAR_SEARCH");
		startActivity(j);
		
		return true;
	}
	
	public void updateAll() {
		// The handler attaches to the calling thread's looper, so this must run on the main thread
		// for the adapter calls in MyHandler to happen there.
		myHandler = new MyHandler();
		File file = new File(Environment.getExternalStorageDirectory()+"/Android/data/com.cyrizo.carmax/files/");
		String[] filenames = file.list();
		// One worker thread per saved file. All of them post to the same handler and use arg2 as
		// their row index.
		for(int x=0; x<filenames.length; x++) {
			new Thread(
					new LoadSavedSearch(
							x,
							filenames[x],
							myHandler)).start();
		}
	}
	
	public void updateItem(int id) {
		myHandler = new MyHandler();
		File file = new File(Environment.getExternalStorageDirectory()+"/Android/data/com.cyrizo.carmax/files/");
		String[] filenames = file.list();
		String theFile = filenames[id];
			new Thread(
					new LoadSavedSearch(
							id,
							theFile,
							myHandler)).start();
	}
	
	@Override 
    public void onListItemClick(ListView parent, View v, int position, long id) {

    	String selection  = parent.getItemAtPosition(position).toString();
    	 
		Intent i = new Intent(this, DisplayCarsList.class); 
		i.setAction("com.simo.carmax.DISPLAY_CARS_LIST");
		i.putExtra("CarsList", selection );
		
		startActivity(i);
    }

	
    protected void setNewCarFound() {
    	newCarFound = true;
    }
    
    protected boolean getNewCarFound() {
    	return newCarFound;
    }
    
    
    /**
     * Refreshes one saved search: reads its file, downloads the stored search URL, scrapes the
     * results, flags cars not seen before, drops saved cars no longer listed, and rewrites the
     * file under the same name.
     */
    private class LoadSavedSearch implements Runnable {
    	private ArrayList<Car> SavedCars;	
    	private ArrayList<Car> NewCars;
    	private ArrayList<Car> NewCarsHolder;
    	private int id;
    	private int addNewCar = 0;
    	private int addRemoved = 0;
    	/**
    	 * The message codes that MyHandler.handleMessage acts on.
    	 */
    	private static final int UPDATE_LIST = 0;
    	private static final int ADD_NEW_CAR = 1;
    	private static final int TOTAL_CARS = 2;
    	private static final int REMOVED_CAR = 3;
    	private static final int DISABLE_LIST_ITEM = 4;
    	private static final int ENABLE_LIST_ITEM = 5;
    	private String searchName;
    	private Handler handler;
    	private String Url;
    	
    	public LoadSavedSearch(int id, String searchName, MyHandler myHandler) {
    		this.id = id;
    		handler = myHandler;
    		this.searchName = searchName;
    	}
    	
    	@Override
		public void run() {
    		// The row is disabled before any work. ENABLE_LIST_ITEM is sent when the refresh ends,
    		// whether it succeeds or fails; a failure is also shown.
    		Message disableMsg = Message.obtain();
    		disableMsg.arg2 = id;
    		disableMsg.what = DISABLE_LIST_ITEM;
			handler.sendMessage(disableMsg);
			try {
				SavedCars = parseXml(searchName);
				// Every car in a file carries the same search_url, so the first one is enough. An
				// empty file makes get(0) throw, and the general catch below ends the refresh.
				Car car = SavedCars.get(0);
				// Retrieve the search Url 
				Url = car.getSearchUrl(); 
				// Download the content
				String szHtml = download(Url);
				HtmlCleaner pageParser = new HtmlCleaner();
				CleanerProperties props = pageParser.getProperties();
				NewCars = new ArrayList<Car>();
				NewCarsHolder = new ArrayList<Car>();
				
				props.setAllowHtmlInsideAttributes(true);
				props.setAllowMultiWordAttributes(true);
				props.setRecognizeUnicodeChars(true);
				props.setOmitComments(true);
				
				// assign the query that will be used to find pertinent nodes.
				String xPathExpression = "//div[@class='un_car_info un_margin_layout_left un_margin_layout_right un_margin_top un_margin_bottom']";
				
				// start parsing the web page
				TagNode node = pageParser.clean(szHtml);
				try {
					Object[] downloads = node.evaluateXPath(xPathExpression);
		  		// loop through the objects sorting and storing data in the list we created
				for (Object o : downloads) {
					Car thisCar = new Car();
					// Location strings for valuable items within main search page
					// 1. car title --> String "//a[@class='un_car_title']//text()"
					// 2. car price --> String "//div[@class='un_price']//span[@class=' un_bold']//text()"
					// 4. car ID --> String "//a/@name"
					// 5. car black box --> String "//div[@class="un_normal"][2]//text()"
					// 6. car location --> String "//div[@class="un_normal"][3]//text()"
					// 7. car transmission --> String "//div[@class="un_grey un_normal un_font_style_italic"]//text()"
					// 9. car url string --> String "//div[@class="un_car_info_left un_float_left un_margin_right un_align_left"]//a/@href"
					// 10. car image url --> String "//img[@class="un_car_info_left "]/@src"
			        Object[] nodeCarTitle = ((TagNode) o).evaluateXPath("//a[@class='un_car_title']//text()");
			        // Make sure the returned value has at least one object
			        if (nodeCarTitle.length > 0) {
			         // Only the first match is used; further text nodes are ignored.
			         String result = String.valueOf(nodeCarTitle[0]);
			         // Set the returned value to the current car
			         thisCar.setTitle(result); 
			        } else {
			         thisCar.setTitle("N/A");
			        }
			        
			        Object[] nodeCarPrice = ((TagNode) o).evaluateXPath("//div[@class='un_price']//span[@class=' un_bold']//text()");
			        // Make sure the returned value has at least one object
			        if (nodeCarPrice.length > 0) {
			         String result = String.valueOf(nodeCarPrice[0]);
			         // Set the returned value to the current car
			         thisCar.setPrice(result); 
			        } else {
			         // Fixed fallbacks keep every field non-null for writeCarListXml.
			         thisCar.setPrice("0");
			        }
			        Object[] nodeCarId = ((TagNode) o).evaluateXPath("//a/@name");
			        // Make sure the returned value has at least one object
			        if (nodeCarId.length > 0) {
			         String result = String.valueOf(nodeCarId[0]);
			         // Set the returned value to the current car
			         thisCar.setCarId(result); 
			        } else {
			         thisCar.setCarId("000000");
			        }
			        Object[] nodeCarMainDesc = ((TagNode) o).evaluateXPath("//div[@class='un_normal'][2]//text()");
			        // Make sure the returned value has at least one object
			        if (nodeCarMainDesc.length > 0) {
			         String result = String.valueOf(nodeCarMainDesc[0]);
			         // Set the returned value to the current car
			         thisCar.setMainDescription(result); 
			        } else {
			         thisCar.setMainDescription("N/A");
			        }
			        Object[] nodeCarLocation = ((TagNode) o).evaluateXPath("//div[@class='un_normal'][3]//text()");
			        // Make sure the returned value has at least one object
			        if (nodeCarLocation.length > 0) {
			         String result = String.valueOf(nodeCarLocation[0]);
			         // Set the returned value to the current car
			         thisCar.setLocation(result); 
			        } else {
			         thisCar.setLocation("N/A");
			        }
			        Object[] nodeCarSecDesc = ((TagNode) o).evaluateXPath("//div[@class='un_grey un_normal un_font_style_italic']//text()");
			        // Make sure the returned value has at least one object
			        if (nodeCarSecDesc.length > 0) {
			         String result = String.valueOf(nodeCarSecDesc[0]);
			         // Set the returned value to the current car
			         thisCar.setSecondaryDescription(result); 
			        } else {
			         thisCar.setSecondaryDescription("N/A");
			        }
			        Object[] nodeCarUrl = ((TagNode) o).evaluateXPath("//div[@class='un_car_info_left un_float_left un_margin_right un_align_left']//a/@href");
			        // Make sure the returned value has at least one object
			        if (nodeCarUrl.length > 0) {
			         String result = String.valueOf(nodeCarUrl[0]);
			         // Parse the link URL into something useable
			         int i = result.indexOf("?");					// index to first reference to ? after hostname
					 int id = result.indexOf("id");					// index to first reference to id 
					 int idEnd = result.indexOf('&', id);		// index to next & after id
					 if (idEnd < 0) idEnd = result.length();		// an id at the link's end runs to it
					 String parsedLink = result.substring(4, result.length()); // gets rid of first 4 characters from relative URL
					 // parsedLink index k is result index k+4, so the end i-3 keeps the '?'
					 // itself. A link with no query or no id is kept whole.
					 String primLink = parsedLink.substring(0, i < 0 || id < 0 ? parsedLink.length() : i-3);	// primary part of URL from first relative URL
					 String secLink = i < 0 || id < 0 ? "" : parsedLink.substring(id-4, (idEnd-4));	// remove first 4 characters to find car ID
					 String concatLink = primLink + secLink;
					 String fullUrl = "http://"+concatLink;
					 // Set the returned value to the current car
			         thisCar.setLink(Uri.decode(fullUrl)); 
			        } else {
			         thisCar.setLink("http://m.carmax.com/");
			        }
			        Object[] nodeCarImage = ((TagNode) o).evaluateXPath("//img[@class='un_car_info_left ']/@src");
			        // Make sure the returned value has at least one object
			        if (nodeCarImage.length > 0) {
			         String result = String.valueOf(nodeCarImage[0]);
			         // Parse the url stripping some of the parameters away
			         int jpg = result.indexOf("jpg");
			         String parsedLink = result.substring(9, jpg < 0 ? result.length() : jpg+3);
			         // Set the returned value to the current car
			         thisCar.setImageLink(Uri.decode(parsedLink)); 
			        } else {
			         thisCar.setImageLink("http://m.carmax.com/");
			        }
			        // set the date to today's date.
			        thisCar.setDate(new Date(System.currentTimeMillis()).toString());
			        //add the current car to the NewCars ArrayList 
			        NewCars.add(thisCar);
			        // Report the current progress for the selected row
			        Message msg = Message.obtain();
					// arg1 is the running count of scraped cars, used as the row's progress.
					msg.arg1 = NewCars.size();
					msg.arg2 = id;
					msg.what = UPDATE_LIST;
					handler.sendMessage(msg);
			        }
				// iterate through each of the newly downloaded cars to determine if they are new. 
				boolean isNew = false;
				boolean isRemoved = false;
				// Cars are matched with Car.equals. SavedCars is non-empty here because get(0)
				// succeeded, so the inner loop always sets isNew before it is tested.
				for(int x=0;x<NewCars.size(); x++) {
					Car newCar = NewCars.get(x);
					for(int y=0; y<SavedCars.size(); y++) {
						Car savedCar = SavedCars.get(y);
						if(newCar.equals(savedCar)) {
							isNew = false;
							break;
						} else {
							isNew = true;
						}
					}
					if (isNew == true) {
						newCar.setIsNew("true");
						Message msg = Message.obtain();
						msg.arg1 = ++addNewCar;
						msg.arg2 = id;
						msg.what =ADD_NEW_CAR;
						handler.sendMessage(msg);
						NewCarsHolder.add(newCar);	
					}
				}
				// determine which cars have been removed and remove them from the old list.
				for(int x=0;x<SavedCars.size(); x++) {
					Car savedCar = SavedCars.get(x);
					for(int y=0; y<NewCars.size(); y++) {
						Car newCar = NewCars.get(y);
						if(savedCar.equals(newCar)) {
							isRemoved = false;
							break;
						} else {
							isRemoved = true;
						}
					}
					if (isRemoved == true) {
						Message msg = Message.obtain();
						msg.arg1 = ++addRemoved;
						msg.arg2 = id;
						msg.what =REMOVED_CAR;
						handler.sendMessage(msg);
						// remove(Object) removes the first element equal to savedCar, which is
						// this one or an earlier equal car.
						SavedCars.remove(savedCar);	
						// the next saved car has moved into this index
						x--;
					}
				}
				// add all of the cars remaining in the SavedCars ArrayList to the NewCarsHolder ArrayList 
				NewCarsHolder.addAll(SavedCars);
				Message msg = Message.obtain();
				// send the total count message to catch it up to new size
				msg.arg1 = NewCarsHolder.size();
				msg.arg2 = id;
				msg.what =TOTAL_CARS;
				handler.sendMessage(msg);
		        // write the new car list to XML
		        writeCarListXml(Url, NewCarsHolder);
				// Returning here keeps the success path apart from the failure path below.
				return;
		        
			} catch (XPatherException e) {
				Log.e("XPath Exception in Load Car Search Thread", e.toString(), e);
			}
			} catch (IOException e) {
				Log.e("IO Exception in Load Car Search Thread", e.toString(), e);
			} catch (Exception e) {
				Log.e("General Exception in Load Car Search Thread", e.toString(), e);
			} finally {
				Message enableMsg = Message.obtain();
				enableMsg.arg2 = id;
				enableMsg.what = ENABLE_LIST_ITEM;
				handler.sendMessage(enableMsg);
			}
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(CarmaxLoadSearch.this, "Update failed: " + searchName, Toast.LENGTH_LONG).show();
				}
			});
		}
		
		/**
		 * Serializes each car as a <car> element. search_url is repeated inside every car so a
		 * refresh can read it back from any one of them.
		 */
		protected void writeCarListXml(String url, ArrayList<Car> carsList) {
			XmlSerializer serializer = Xml.newSerializer();
		    StringWriter writer = new StringWriter();
		    try {
		        serializer.setOutput(writer);
		        serializer.startDocument("UTF-8", true);
		        
		        for(Car msg : carsList) {
		        	serializer.startTag("", "car");
		        	serializer.startTag("", "id");
		        	serializer.text(msg.getCarID());
		        	serializer.endTag("", "id");
		        	serializer.startTag("", "title");
		        	serializer.text(msg.getTitle());
		        	serializer.endTag("", "title");
		        	// write the image URL
		        	serializer.startTag("", "imagelink");
		        	serializer.text(msg.getImageLink());
		        	serializer.endTag("", "imagelink");
		        	// write the price for the given car
		        	serializer.startTag("", "price");
		        	serializer.text(msg.getPrice());
		        	serializer.endTag("", "price");
		        	// write the paragraph description for the given car
		        	serializer.startTag("", "main_desc");
		        	serializer.text(msg.getMainDescription());
		        	serializer.endTag("", "main_desc");
		        	// write the secondary description for the given car
		        	serializer.startTag("", "sec_desc");
		        	serializer.text(msg.getSecondaryDescription());
		        	serializer.endTag("", "sec_desc");
		        	// write the location for the given car
		        	serializer.startTag("", "location");
		        	serializer.text(msg.getLocation());
		        	serializer.endTag("", "location");
		        	// write the url of the car
		        	serializer.startTag("", "url");
		        	serializer.text(msg.getLink());
		        	serializer.endTag("", "url");
		        	// write the date the car was saved
		        	serializer.startTag("", "date");
		        	serializer.text(msg.getDate());
		        	serializer.endTag("", "date");
		        	// indicate whether or not car is new or old
		        	serializer.startTag("", "new");
		        	serializer.text(msg.getIsNew());
		        	serializer.endTag("", "new");
		        	// write this car's search url
		        	serializer.startTag("", "search_url");
		        	serializer.text(url);
		        	serializer.endTag("", "search_url");
		        	
		        	serializer.endTag("", "car");
		        }
		        // write the closing element 
		        serializer.endDocument();
		        
		        
		    } catch (Exception e) {
		        throw new RuntimeException(e);
		    }
			try {
				// Create a new file using the name provided in the phone display  
				// to either save it or perform a refresh after updating it. 
				File root = Environment.getExternalStorageDirectory();
				// Creates the directory on the first save; it has no effect when the directory
				// already exists.
				new File(root+"/Android/data/com.cyrizo.carmax/files/").mkdirs();
				File file = new File(root+"/Android/data/com.cyrizo.carmax/files/"+searchName);
				try {
					// createNewFile returns false if the file exists; the FileOutputStream below
					// truncates it either way.
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
				FileOutputStream fos = new FileOutputStream(file);
				
				try {
					fos.write(writer.toString().getBytes());
				} finally {
					fos.close();
				}
			} catch (IOException e) {
				// The refresh fails, as when the list can't be serialized
				throw new RuntimeException(e);
			}
		}
		
		/**
		 * Tag names match case-insensitively. A car is added only at its closing </car>, so the
		 * fields of an unclosed car are dropped. A field tag before the first <car> would
		 * dereference a null thisCar.
		 */
		protected ArrayList<Car> parseXml(String searchName) throws Exception {
	        // generate XmlPullParserFactory instance
	        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	        // get XmlPullParser object 
	        XmlPullParser parser = factory.newPullParser();
	        File file = new File(Environment.getExternalStorageDirectory()+"/Android/data/com.cyrizo.carmax/files/"+searchName);
	        FileInputStream fis = new FileInputStream(file);
	        ArrayList<Car> Cars = new ArrayList<Car>();
	        Car thisCar = null;
	        // set input source
	        parser.setInput(new InputStreamReader(fis));
	        String text; 
	        try {
	            // Check the event type
	            for (int event = parser.getEventType(); 
	                 event != XmlPullParser.END_DOCUMENT;
	                 event = parser.next()) {
	              // Capture the name of the current tag
	              String name = parser.getName();
	                // Set the action when a start tag is found
	                switch (event) {
	                case XmlPullParser.START_TAG:
	                    if (name.equalsIgnoreCase("car")) {
	                    thisCar = new Car();
	                    } else if (name.equalsIgnoreCase("id")) {
	                      // nextText() moves the parser to the field's end tag, so the loop's
	                      // next() continues after it.
	                      text = parser.nextText();
	                      if (text != null) {
	                          thisCar.setCarId(text);
	                    	  } 
	                    } else if (name.equalsIgnoreCase("search_url")) {
	                      text = parser.nextText();
	                      if (text != null) {
	                          thisCar.setSearchUrl (text);
	                    	  } 
	                    } else if (name.equalsIgnoreCase("date")) {
	                      text = parser.nextText();
	                      if (text != null) {
	                          thisCar.setDate(text);
	                    	  } 
	                    } else if (name.equalsIgnoreCase("imagelink")) {
	                      text = parser.nextText();
	                      if (text != null) {
	                          thisCar.setImageLink(text); 
	                      }
	                    } else if (name.equalsIgnoreCase("title")) {
	                      text = parser.nextText();
	                      if (text != null) {
	                          thisCar.setTitle(text); 
	                      }
	                    } else if (name.equalsIgnoreCase("price")) {
	                      text = parser.nextText();
	                      if (text != null) {
	                          thisCar.setPrice(text); 
	                      }
	                    } else if (name.equalsIgnoreCase("main_desc")) {
	                      text = parser.nextText();
	                      if (text != null) {
	                          thisCar.setMainDescription(text); 
	                      }
	                    } else if (name.equalsIgnoreCase("sec_desc")) {
	                      text = parser.nextText();
	                      if (text != null) {
	                          thisCar.setSecondaryDescription(text); 
	                      }
	                    } else if (name.equalsIgnoreCase("new")) {
	                      text = parser.nextText();
	                      if (text != null) {
	                          thisCar.setIsNew(text); 
	                      }
	                    } else if (name.equalsIgnoreCase("location")) {
	                      text = parser.nextText();
	                      if (text != null) {
	                          thisCar.setLocation(text); 
	                      }
	                    } else if (name.equalsIgnoreCase("url")) {
	                      text = parser.nextText();
	                      if (text != null) {
	                          thisCar.setLink(text); 
	                      }
	                    }
	                    break;
	                  case XmlPullParser.END_TAG:
	                    if (name.equalsIgnoreCase("car")) {
	                      Cars.add(thisCar);
	                    }
	                    break;
	                  default:
	                    break;
	                }
	            } // end for loop                                         
	          } catch (Exception e) {
	              fis.close();
	              throw e; 
	        }
	        fis.close();
	        return Cars; 
	    }
		
		/**
		 * Reads the whole response into memory with the platform default charset.
		 */
		public String download(String url) throws IOException {
			InputStream s = null;
			InputStreamReader r = null;
			StringBuilder content = new StringBuilder();
	
			try {
				s = (InputStream) new URL(url).getContent();
				r = new InputStreamReader(s);
				char[] buffer = new char[4096];
				int n = 0;
				// read() returns -1 only at end of stream. A read of 0 chars just loops again.
				while (n >= 0) {
					n = r.read(buffer, 0, buffer.length);
					if (n > 0) {
						content.append(buffer, 0, n);
					}
				}
			} finally {
				if (r != null) {
					r.close();
				}
				if (s != null) {
					s.close();
				}
			}
			return content.toString();
		}
    }
    
    /**
     * Counts <car> elements and the <new> values equal to "true", ignoring case. On a read or
     * parse error the map holds what was counted before it.
     */
    protected HashMap<String, Integer> getCarTotals(String searchName) {
    	int totalNewCar = 0;
    	int totalCar = 0;
    	HashMap<String, Integer> totalsMap = new HashMap<String, Integer>();
		FileInputStream fis = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	        XmlPullParser parser = factory.newPullParser();
	        File file = new File(Environment.getExternalStorageDirectory()+"/Android/data/com.cyrizo.carmax/files/"+searchName);
	        
	        fis = new FileInputStream(file);
	        parser.setInput(new InputStreamReader(fis));
	            
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				// Capture the name of the current tag
				String name = parser.getName();
				switch (event) {
				case XmlPullParser.START_TAG:
					if (name.equalsIgnoreCase("car")) {
						totalCar = totalCar + 1;
					} else if (name.equalsIgnoreCase("new")) {
						String text = parser.nextText();
						if (text.equalsIgnoreCase("true")) {
							totalNewCar = totalNewCar + 1;
						} 
					} 
					break;
				}
			} // end for loop    
        } catch (IOException e) {
	        Log.e("IO Exception in getTotalCars", e.toString(), e);
	    } catch (XmlPullParserException e) {
	        Log.e("PullParser Exception in getTotalCars", e.toString(), e);
	    } finally {
	    	try {
	    		if (fis != null) fis.close();
	    	} catch (IOException e) {
	    		Log.e("IO Exception in getTotalCars", e.toString(), e);
	    	}
	    }
		totalsMap.put("totalCars", totalCar);
		totalsMap.put("totalNewCars", totalNewCar);
		return totalsMap; 
    }
    
    /**
     * Applies worker progress to the adapter on the thread that created the handler. msg.arg2 is
     * the row and msg.arg1 the count.
     */
    class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			int row = msg.arg2;
			int current = msg.arg1;
			switch(msg.what) {
				case LoadSavedSearch.UPDATE_LIST: mAdapter.chargeProgress(row, current); break;
				case LoadSavedSearch.ADD_NEW_CAR: mAdapter.chargeNew(row, current); break;
				case LoadSavedSearch.TOTAL_CARS: mAdapter.chargeTotal(row, current); break;
				case LoadSavedSearch.REMOVED_CAR: mAdapter.chargeRemoved(row, current); break;
				case LoadSavedSearch.DISABLE_LIST_ITEM: mAdapter.disable(row); break;
				case LoadSavedSearch.ENABLE_LIST_ITEM: mAdapter.enable(row); break;
			}
			super.handleMessage(msg);
		}
	}
    
    protected MyHandler myHandler;
    protected AppPref ap;
    protected SearchBot s;

}
