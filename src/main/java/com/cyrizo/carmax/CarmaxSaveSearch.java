/*
 * Turns a finished search page into a named saved file. The caller passes the search URL and the
 * page HTML as extras, and pressing OK reads the typed name and starts GetCarsFromHtml. That
 * task's onPreExecute shows a progress dialog. Its doInBackground cleans the HTML with
 * HtmlCleaner, builds a Car for each listing block found by XPath, and serializes the list to XML
 * on external storage under that name; onPostExecute then closes the dialog and this screen. The
 * task's setters must run before execute, because the background step reads the name and HTML they
 * store.
 */
package com.cyrizo.carmax;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;
import org.xmlpull.v1.XmlSerializer;

public class CarmaxSaveSearch extends Activity {
	
	/**
	 * Set from the extras in onCreate and left null when the intent carries none; the background
	 * task writes szUrl into every car's search_url element.
	 */
	String szUrl;
	String szSearchName;
	String szHtml;
	
	protected static final String PREFS_NAME = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		//Pick up data from Carmax activity
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
		        szUrl = extras.getString("SaveSearch");
		        szHtml = extras.getString("Html");
		        
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.savecarsearch);

		//Clicking OK action
		Button button = (Button) findViewById(R.id.ok);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText et = (EditText) findViewById(R.id.entry);
				szSearchName = et.getText().toString();
				saveSearch(szSearchName,szUrl, szHtml);
			}
		});
	}
	
	 @Override
	   public boolean onKeyDown(int keyCode, KeyEvent event)  {
	       
		 // Back opens the load-search screen first, then falls through to the default handling,
		 // which normally closes this screen.
		 if (keyCode == KeyEvent.KEYCODE_BACK) {

			 Intent i = new Intent(CarmaxSaveSearch.this, CarmaxLoadSearch.class);
			 i.setAction("com.simo.carmax.CARMAX_LOAD_SEARCH");
	
	
			 startActivity(i);

		    }
	        return super.onKeyDown(keyCode, event);
	    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		switch (item.getItemId()) {
		
			// This screen never offers saving: the item always shows the alert and consumes the
			// selection.
			case R.id.savesearch:
				AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
		        dlgAlert .setMessage(R.string.savenotavailable);
		        dlgAlert .setTitle("Please complete a search before saving");
		        dlgAlert .setPositiveButton("OK", null);
		        dlgAlert .setCancelable(true);
		        dlgAlert .create().show();
						return true;
			case R.id.loadsearch:
				i = new Intent(CarmaxSaveSearch.this, CarmaxLoadSearch.class);
				i.setAction("com.simo.carmax.LOAD_CAR_SEARCH");
	
	
				startActivity(i);
				return true;
			case  R.id.newsearch:
				i = new Intent(CarmaxSaveSearch.this, Carmax.class);
				i.setAction("com.simo.carmax.CARMAX");
	
	
				startActivity(i);
				return true;
			case  R.id.searchbot:
				i = new Intent(CarmaxSaveSearch.this, SearchBotSettings.class);
				i.setAction("com.simo.carmax.SEARCH_BOT_SETTINGS");
	
	
				startActivity(i);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}

	}

	/* Save our parsed car search for later use to UI */
	public void saveSearch(String saveName, String szUrl, String szHtml) {
	    // The task writes the activity's szUrl field, which is the same value the OK button passes
	    // here.
	    GetCarsFromHtml myParser = new GetCarsFromHtml();
	    myParser.setHtml(szHtml);
	    myParser.setSearchName(saveName);
	    myParser.execute(CarmaxSaveSearch.this);
	}
	
	 private class GetCarsFromHtml extends AsyncTask<Context, String, Void> {
		 
		/**
		 * Scratch holder for the latest XPath match, shared by all the field lookups below.
		 */
		private String result;
		    private ProgressDialog progress;

		    private String searchName;
		    private String szHtml;

		    /**
		     * Filled in doInBackground, then handed whole to writeCarListXml.
		     */
		    private ArrayList<Car> Cars;
		    @Override
		    protected Void doInBackground(Context... arg0) {

		    	HtmlCleaner pageParser = new HtmlCleaner();
		    	Cars = new ArrayList<Car>();
		    	final CleanerProperties props = pageParser.getProperties();
		    	// Lenient cleaning, so that attributes holding HTML or several words, entities and
		    	// comments in the page don't break the tree the XPaths walk.
		    	props.setAllowHtmlInsideAttributes(true);
		    	props.setAllowMultiWordAttributes(true);
		    	props.setRecognizeUnicodeChars(true);
		    	props.setOmitComments(true);

		    	// Each match is one listing block; the class value must match the attribute text
		    	// exactly, word order and spaces included.
		    	final String xPathExpression = "//div[@class='un_car_info un_margin_layout_left un_margin_layout_right un_margin_top un_margin_bottom']";

		    	TagNode rootNode = pageParser.clean(szHtml);


		    	// Only the first node of each lookup is used. An empty lookup stores a placeholder
		    	// instead: N/A for text fields, 0 for the price, 000000 for the id and the site
		    	// root for the link and image.
		    	try{
	    	
		    		Object[] myNodes = rootNode.evaluateXPath(xPathExpression);   
		    		
		    		for (Object downloadNode : myNodes) {
		    			TagNode linkNode = (TagNode)downloadNode;
		    			Car thisCar = new Car();
				    	
						Object[] titleNode = linkNode.evaluateXPath("//a[@class='un_car_title']//text()");
						if (titleNode.length > 0) {
						 result = String.valueOf(titleNode[0]);
						 thisCar.setTitle(result);
						}
						else {
							 thisCar.setTitle("N/A");
						}
						Object[] priceNode = linkNode.evaluateXPath("//div[@class='un_price']//span[@class=' un_bold']//text()");
						if (priceNode.length > 0) {
						 result = String.valueOf(priceNode[0]);
						 thisCar.setPrice(result);
						}
						else {
							 thisCar.setPrice("0");
						}
						//Set the carid
						Object[] carIdNode = linkNode.evaluateXPath("//a/@name");
						if (carIdNode.length > 0) {
						 result = String.valueOf(carIdNode[0]);
						 thisCar.setCarId(result);
						}
						else {
							 thisCar.setCarId("000000");
						}
						Object[] descNode = linkNode.evaluateXPath("//div[@class='un_normal'][2]//text()");
						if (descNode.length > 0) {
						 result = String.valueOf(descNode[0]);
						 thisCar.setMainDescription(result);
						}
						else {
							 thisCar.setMainDescription("N/A");
						}
						Object[] locationNode = linkNode.evaluateXPath("//div[@class='un_normal'][3]//text()");
						if (locationNode.length > 0) {
						 result = String.valueOf(locationNode[0]);
						 thisCar.setLocation(result);
						}
						else {
							 thisCar.setLocation("N/A");
						}
						Object[] secdescNode = linkNode.evaluateXPath("//div[@class='un_grey un_normal un_font_style_italic']//text()");
						if (secdescNode.length > 0) {
						 result = String.valueOf(secdescNode[0]);
						 thisCar.setSecondaryDescription(result);
						}
						else {
							 thisCar.setSecondaryDescription("N/A");
						}
						
						//Car URL
						Object[] urlNode = linkNode.evaluateXPath("//div[@class='un_car_info_left un_float_left un_margin_right un_align_left']//a/@href");
						if (urlNode.length > 0) {
						 result = String.valueOf(urlNode[0]);
						 int i = result.indexOf("?");
						 int id = result.indexOf("id");
						 int idEnd = result.indexOf('&',id);
						 // An id at the link's end runs to it; a link with no query or no id is kept whole
						 if (idEnd < 0) idEnd = result.length();
						 String parsedLink = (String) result.subSequence(4,result.length());
						 String primLink = (String) parsedLink.subSequence(0,i < 0 || id < 0 ? parsedLink.length() : i-3);
						 String secLink = i < 0 || id < 0 ? "" : (String) parsedLink.subSequence(id-4,idEnd-4);
						 String concatLink = primLink + secLink;
						 String fullUrl = "http://" + concatLink;
						 thisCar.setLink(Uri.decode(fullUrl));
						}
						else {
							 thisCar.setLink("http://m.carmax.com/");
						}
						//Car Image
						Object[] imgNode = linkNode.evaluateXPath("//img[@class='un_car_info_left ']/@src");
						if (imgNode.length > 0) {
						 result = String.valueOf(imgNode[0]);
						 // Drops a 9-character prefix and cuts right after the first jpg, e.g.
						 // xxxxxxxxxhost/a.jpg?w=1 gives host/a.jpg. With no jpg, the rest is kept
						 // whole.
						 int i = result.indexOf("jpg");
						 String parsedLink = (String) result.subSequence(9,i < 0 ? result.length() : i+3);
						 thisCar.setImageLink(Uri.decode(parsedLink));
						}
						else {
							 thisCar.setImageLink("http://m.carmax.com/");
						}
						// Every car in one save gets the parse time via Date.toString, so all of
						// them share nearly the same date.
						thisCar.setDate(new Date(System.currentTimeMillis()).toString());
						Cars.add(thisCar);
		    			// Sends the title to onProgressUpdate on the UI thread, which shows it as
		    			// Saving : title.
		    			publishProgress(thisCar.getTitle());

					}

		    	}
		    	catch ( XPatherException e )
		    	{
		    		// Cars parsed before an XPath error are kept, because the write below runs
		    		// after the catch.
		    		Log.e("XPath Error in save search thread ",e.getMessage());
		    	}


			//Save to XML file for future parsing
			writeCarListXml(szUrl,Cars);

		    	// Returns nothing; onPostExecute only needs to know the work has ended.
		    	return null;
		    	        
		    }

		    public void setSearchName(String name) {
		        this.searchName = name;
		    }

		    public void setHtml(String html) {
		        this.szHtml = html;
		    }

		    @Override
		    protected void onPostExecute(Void r) {
		            // progress is set in onPreExecute, which runs first on the UI thread, so it
		            // exists here.
		            progress.dismiss();
		            CarmaxSaveSearch.this.finish();
		    }

		    @Override
		    protected void onProgressUpdate(String... values) {
		            progress.setMessage("Saving : " + values[0]); // Update screen
		                                                   // dynamically
		    }

		    @Override
		    protected void onPreExecute() {
		            progress = ProgressDialog.show(CarmaxSaveSearch.this, "",
		                            "Processing Search Result...", true);
		    }
		    
		    protected void writeCarListXml(String szUrl, ArrayList<Car> carsList) {
		    	// The XML is built in memory first, then written to the file in one call.
		    	XmlSerializer serializer = Xml.newSerializer();
			   StringWriter writer = new StringWriter();

			   try {
		   		   serializer.setOutput(writer);
		   		
			   		// The cars are written side by side at the top level, each as a car element
			   		// with eleven text children; the last child is the search URL shared by all.
			   		serializer.startDocument("UTF-8", true);

			   		for (Car msg: carsList) {
			   			serializer.startTag("", "car");

		
			   			//Write XML fields
			   			serializer.startTag("", "id");
			   			serializer.text(msg.getCarID());
			   			serializer.endTag("", "id");
			   			
			   			serializer.startTag("", "title");
			   			serializer.text(msg.getTitle());
			   			serializer.endTag("", "title");

			   			serializer.startTag("", "imagelink");
			   			serializer.text(msg.getImageLink());
			   			serializer.endTag("", "imagelink");
			   			
			   			serializer.startTag("", "price");
			   			serializer.text(msg.getPrice());
			   			serializer.endTag("", "price");

			   			serializer.startTag("", "main_desc");
			   			serializer.text(msg.getMainDescription());
			   			serializer.endTag("", "main_desc");

			   			serializer.startTag("", "sec_desc");
			   			serializer.text(msg.getSecondaryDescription());
			   			serializer.endTag("", "sec_desc");

			   			serializer.startTag("", "location");
			   			serializer.text(msg.getLocation());
			   			serializer.endTag("", "location");

			   			serializer.startTag("", "url");
			   			serializer.text(msg.getLink());
			   			serializer.endTag("", "url");

			   			serializer.startTag("", "date");
			   			serializer.text(msg.getDate());
			   			serializer.endTag("", "date");

			   			serializer.startTag("", "new");
			   			serializer.text(msg.getIsNew());
			   			serializer.endTag("", "new");

			   			serializer.startTag("", "search_url");
			   			serializer.text(szUrl);
			   			serializer.endTag("", "search_url");

		   		        serializer.endTag("", "car");
		   		    }
		   		    serializer.endDocument();
			   } catch (Exception e) {
			           // A serializer failure stops the XML partway, yet the text built so far is
			           // still written to the file below.
			           Log.e("Exception in writecarlist", e.toString(), e);
			   }
		   	
		    	String state = Environment.getExternalStorageState();
		    	if (Environment.MEDIA_MOUNTED.equals(state)) {
		    	}
		    	else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    	} else {
		    	}
		   	try
		   	{
		   		File root = Environment.getExternalStorageDirectory();
		   		new File(root + "/Android/data/com.cyrizo.carmax/files/").mkdirs();
		   		// The file sits under Android/data/com.cyrizo.carmax/files on external storage and
		   		// is named exactly as the user typed; mkdirs does nothing when the folder already
		   		// exists.
		   		File file = new File(root + "/Android/data/com.cyrizo.carmax/files/" + searchName);
		   		try {
		   		    // createNewFile returns false for an existing file. The stream below then
		   		    // truncates it, so saving under a used name replaces the earlier search.
		   		    file.createNewFile();
		   		} catch (IOException e) {
		   		    e.printStackTrace();
		   		}
		   		FileOutputStream fos = new FileOutputStream(file);
		   		try {
		   		    // getBytes uses the platform charset, which is UTF-8 on Android and matches
		   		    // the declared encoding.
		   		    fos.write(writer.toString().getBytes());
		   		} catch (IOException e) {
		   		    Log.e("IO Exception in getTotalCars", e.toString(), e);
		   		} finally {
		   		    // An IOException from close, or a FileNotFoundException from opening the
		   		    // stream, reaches the outer catch.
		   		    fos.close();
		   		}
		   	  } catch (IOException e) {
		   	    Log.e("FNF Exception in getTotalCars", e.toString(), e);
		   	}
		   	
		    }
	    }
	

}
