/*
 * Reads one saved search file from external storage, shows its cars in a list, and then rewrites
 * that file so every car is stored with its "new" flag set to false. onCreate takes the file name
 * from the "CarsList" extra and passes it to parseXml. parseXml builds Car objects from the XML
 * and then calls removedSaveTagCarsListXml to write them back. The returned cars are copied into a
 * DisplayCarsListAdapter. Tapping a row opens Carmax with that car's link. The back key and the
 * options menu lead to the other screens.
 */
package com.cyrizo.carmax;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class DisplayCarsList extends ListActivity{
	
	/**
	 * Filled by parseXml, which replaces it with a fresh list on each call and also returns it.
	 */
	ArrayList<Car> Cars;


	DisplayCarsListAdapter mAdapter;

    /**
     * Called with the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	
    	// The launching intent must carry a "CarsList" extra holding the file name of the saved
    	// search.
    	Bundle extras = getIntent().getExtras();
    	String selection = (String) extras.get("CarsList");
     
        // If parsing or file access fails, the trace is printed and no adapter is set, so the list
        // stays empty.
        try {
			ArrayList<Car> cars = parseXml(selection);
			
			
			//Use adapter to apply to the list
			mAdapter  = new DisplayCarsListAdapter(getBaseContext());
			// Cars are added in the order their car elements appear in the file.
			for(int index = 0; index < cars.size(); index++){
				mAdapter.addItem(cars.get(index));
			}
				
			setListAdapter(mAdapter);
			
		} catch (Exception e1) {
			e1.printStackTrace();
		}
       
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.menu, menu);
		return true;
	}
         
      @Override
      public boolean onKeyDown(int keyCode, KeyEvent event) {
          // Back opens CarmaxLoadSearch and finishes this screen; the event is still passed on to
          // the superclass afterwards.
          if(keyCode==KeyEvent.KEYCODE_BACK){

          	Intent i = new Intent(this, CarmaxLoadSearch.class);
          	i.setAction("com.simo.carmax.CARMAX_LOAD_SEARCH");
          	
          	startActivity(i);
          	finish();
          	
          }
          return super.onKeyDown(keyCode, event);
      }        
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    case R.id.searchbot:
	        Intent k = new Intent(this, SearchBotSettings.class);
	    	k.setAction("com.simo.carmax.SEARCH_BOT_SETTINGS");
			startActivity(k);
	        return true;

	    // This screen only shows an existing saved search, so this item just opens an
	    // informational dialog and saves nothing.
	    case R.id.savesearch:
	    	AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);

	    	dlgAlert.setMessage(R.string.savenotavailable);
	    	dlgAlert.setTitle("Nothing to Save - Choose 'New Search' from menu.");
	    	
		
	    	dlgAlert.setPositiveButton("OK",null);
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
	    default:
	        // Ids not handled here fall back to the framework's default handling.
	        return super.onOptionsItemSelected(item);
	    }
	}

  /**
   * Tag names are matched without regard to case, and unlisted elements are skipped. A car reaches
   * the list only when its closing car tag is read. On a successful parse the file is rewritten
   * before the list is returned.
   */
  protected ArrayList<Car> parseXml(String searchName) throws Exception{
	  
	  	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		
		
			// The file sits in the app's folder under the external storage root, named exactly as
			// the search.
			File file = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.cyrizo.carmax/files/", searchName);
			FileInputStream fis = new FileInputStream(file);
			
		Car thisCar = null;
		
		Cars = new ArrayList<Car>();
		
		parser.setInput(new InputStreamReader(fis));
		try{
			
			
			// The parser starts at START_DOCUMENT and advances one event per loop pass until
			// END_DOCUMENT.
			int eventType = parser.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// getName is null for document and text events, but it is only dereferenced in the
				// tag cases.
				String name=parser.getName();
				switch (eventType){
					case XmlPullParser.START_DOCUMENT:
						
						break;
					case XmlPullParser.START_TAG:
						if(name.equalsIgnoreCase("car")){
							// Child tags that follow fill in this Car until its closing car tag
							// adds it to the list.
							thisCar = new Car();
						}
						else if(name.equalsIgnoreCase("id")){
							// nextText reads the element's text and leaves the parser on that
							// element's end tag. The next() below then moves past it, so field end
							// tags never reach the END_TAG case.
							String txt = parser.nextText();
							if(txt != null){
								thisCar.setCarId(txt);
							}
						}
						else if(name.equalsIgnoreCase("search_url")){
							String txt = parser.nextText();
							if(txt != null){
								thisCar.setSearchUrl(txt);
							}					
						}
						else if(name.equalsIgnoreCase("date")){
							String txt = parser.nextText();
							if(txt != null){
								thisCar.setDate(txt);
							}					
						}	
						else if(name.equalsIgnoreCase("imagelink")){
							String txt = parser.nextText();
							if(txt != null){
								thisCar.setImageLink(txt);
							}					
						}						
						else if(name.equalsIgnoreCase("title")){
							String txt = parser.nextText();
							if(txt != null){
								thisCar.setTitle(txt);
							}					
						}
						else if(name.equalsIgnoreCase("price")){
							String txt = parser.nextText();
							if(txt != null){
								thisCar.setPrice(txt);
							}					
						}
						else if(name.equalsIgnoreCase("main_desc")){
							String txt = parser.nextText();
							if(txt != null){
								thisCar.setMainDescription(txt);
							}					
						}
						else if(name.equalsIgnoreCase("sec_desc")){
							String txt = parser.nextText();
							if(txt != null){		
								thisCar.setSecondaryDescription(txt);
							}					
						}
						else if(name.equalsIgnoreCase("new")){
							String txt = parser.nextText();
							if(txt != null){
								thisCar.setIsNew(txt);
							}					
						}
						else if(name.equalsIgnoreCase("location")){
							String txt = parser.nextText();
							if(txt != null){
								thisCar.setLocation(txt);
							}					
						}
						else if(name.equalsIgnoreCase("url")){
							String txt = parser.nextText();
							if(txt != null){
								thisCar.setLink(txt);
							}					
						}						
						break;
					case XmlPullParser.END_TAG:
						if(name.equalsIgnoreCase("car")){
							Cars.add(thisCar);
						}
						break;
				}
				eventType=parser.next();
			}
		}
		catch (Exception e) { 
			// The stream is closed before rethrowing so the file is not held open; onCreate
			// catches the exception.
			fis.close();
			throw e;
		}
		fis.close();
		
		// Runs only after a complete parse, so a failed read never rewrites the file.
		removedSaveTagCarsListXml(searchName, Cars);
		
		
		
		return Cars;
  	}
  
  /**
   * Serializes the given cars back to the same file in a fixed tag order, copying every field
   * except "new", which is forced to false. A serialization error is only logged, and the file
   * write below still runs with whatever the writer already holds.
   */
  protected void removedSaveTagCarsListXml(String searchName, ArrayList<Car> carsList){
	  //rebuild the cars list xml with every car marked as not new

	    XmlSerializer serializer = Xml.newSerializer();
	    StringWriter writer = new StringWriter();
		try{
			serializer.setOutput(writer);
			
	        // Emits the XML declaration with UTF-8 encoding and standalone set to yes.
	        serializer.startDocument("UTF-8", true); 

	        for(Car msg : carsList){
	        	serializer.startTag("", "car");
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
	        			// Written as a constant, so a car counted as new on this read is no longer
	        			// new the next time the file is loaded.
	        			serializer.text("false");
	        		serializer.endTag("", "new");
	        		
	        		serializer.startTag("", "search_url");
	        			serializer.text(msg.getSearchUrl());
	        		serializer.endTag("", "search_url");
	        	serializer.endTag("", "car");
	        }
	        
	        serializer.endDocument(); 
		}
		catch (Exception e) {
			Log.e("Exception removedSaveTagCar ", e.getMessage());
		}
		      
		
		//Write to file for saved carsearch
		String state = Environment.getExternalStorageState();
		
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
			//  to know is we can neither read nor write
		}
		
		try {
			
	
			File root = Environment.getExternalStorageDirectory();
			// Creates the whole folder chain if it is missing; the result is not checked.
			new File(root + "/Android/data/com.cyrizo.carmax/files/").mkdirs();
			File file = new File(root + "/Android/data/com.cyrizo.carmax/files/" + searchName);
	
	
			try {
				// If the file already exists this does nothing, and the stream below truncates it
				// anyway.
				file.createNewFile();
			} catch (IOException e) {
			    e.printStackTrace();
			}
			
		
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write( writer.toString().getBytes() );
			}
			catch (IOException e) {
				Log.e("IO Exception Error  ", e.getMessage());
			}
			finally {
				// The stream is closed even when the write throws.
				fos.close();
			}
		}
		catch (IOException e) {
			Log.e("FNF Error in save search thread ", e.getMessage());
		}
	  
	  	
	  	
  }
  
  @Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		// The cast relies on the adapter returning Car objects for its rows.
		Car selection = (Car)parent.getItemAtPosition(position);
		String url = selection.getLink();
		
	        
		 	Intent i = new Intent(this, Carmax.class);
	        
	        i.setAction("com.simo.carmax.CARMAX");
	        // Carmax receives the car's link under "CarChoice"; finishing keeps this list off the
	        // back stack.
	        i.putExtra("CarChoice", url);
	        
	        startActivity(i);
	        	
	   		
			finish();
		
	}
}
