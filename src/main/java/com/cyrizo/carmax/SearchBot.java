package com.cyrizo.carmax;

import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 
 * SearchBot extends the WakefulIntentService to gain access to the
 * WakeLock; it wakes up the bot and gives the bot a wake-up call
 * to search for new car listings on car maximus website
 *
 */

public class SearchBot extends WakefulIntentService
{
	// reference to main calling activity
	public static CarmaxLoadSearch CARMAX_LOAD_SEARCH; 
	/**
	 * @param CarmaxLoadSearch carmaxLoadSearch
	 */
	public static void setMainActivity(CarmaxLoadSearch carmaxLoadSearch)
	{
		// Keeps the given activity in a static field shared by every SearchBot instance, so a
		// later call replaces the earlier reference.
		CARMAX_LOAD_SEARCH = carmaxLoadSearch;
	}

	public SearchBot() 
	{
		// The name passed to the superclass names the worker thread that runs doWakefulWork.
		super("SearchBot");
	}
	@Override
	public IBinder onBind(Intent intent) 
	{
		Log.i(this.getClass().getSimpleName(),"Car maximus Search Bot returned Binder");
		// Returning null means clients cannot bind to this service; it only does work when started
		// with an intent.
		return null;
	}
	@Override
	public void onCreate() 
	{
		super.onCreate();
		Log.i(this.getClass().getSimpleName(),"Car maximus Search Bot onCreate()");
	}
	@Override
	public void onDestroy() 
	{
		Log.i(this.getClass().getSimpleName(),"Car maximus Search Bot Timer STOPPED...");
		super.onDestroy();
	}
	@SuppressWarnings("unused")
	private void _startService()
	{
	}
	 /**
     * Kicks off a new thread for each search to start searching for new car listings
     * 
     * @param t intent to start Search Service ( WakefulIntentService )
     */
	@Override
	protected void doWakefulWork(Intent t)
	{
		Log.i(this.getClass().getSimpleName(),"Car maximus SearchBot In IntentService worker");
		try
		{
			Log.i(this.getClass().getSimpleName(),"Car maximus Search Bot Threads triggered");
			
			// open directory to list all saved search files
			File dir = new File(Environment.getExternalStorageDirectory()+"/Android/data/com.cyrizo.carmax/files/");
       		// File.list() returns null when the directory is missing or cannot be read, so that
       		// case ends the work with no searches run.
       		String[] filenames = dir.list();
            if( filenames == null)
            	return;
            
            // start a Thread for each saved search file
            Thread[] searches = new Thread[filenames.length];
            for(int x=0;x<filenames.length;x++)
            {
            	// Each saved search file gets its own thread, so one failing file cannot stop the
            	// others. The method waits for them all, so the wake lock is held until they finish.
            	searches[x] = new Thread(new LoadSavedSearch(x,filenames[x]));
            	searches[x].start();
            }
            for(Thread search : searches)
            	search.join();
            
        }
		catch(Exception ie)
		{
			Log.e(this.getClass().getSimpleName(),"Car maximus Search Bot Exception in worker thread : "+ie.toString());
		}
		Log.i(this.getClass().getSimpleName(),"Car maximus Search Bot service STARTED");
		return;
		
	    }
	    /**
	     * 
	     * A Runnable class to start load up XML file and store in Car objects
	     * Then compare it to new Car objects that contain the latest search results found on car maximus site
	     * If there are new cars found, it sends a notification in the notification bar, then vibrates and/or blinks LED
	     */
	    private class LoadSavedSearch implements Runnable
	    {
			private String searchName;
			private String Url;
			private ArrayList<Car> NewCars;
			private ArrayList<Car> SavedCars;
			protected AppPref ap;
			/**
			 * @param id
			 * @param searchName
			 */
			public LoadSavedSearch(int id, String searchName)
			{
				this.searchName = searchName;
			}
			/* (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			public void run()
			{
				try
				{
					boolean isNew=false;
					Log.i(this.getClass().getSimpleName(),"Car maximus Search Bot Search Thread Started");
					ap = new AppPref(getApplicationContext());
					// Every saved search file must hold at least one car. An empty file makes
					// get(0) throw, which the catch below logs, and the thread ends with no
					// download.
					SavedCars = parseXml(searchName); // load up the saved searches into Car objects
					Car  car = SavedCars.get(0);
					// Every saved car in a file carries the same search URL, so the first one is
					// enough to re-run the search.
					Url = car.getSearchUrl();
					String szHtml = download(this.Url); // download latest search results from car maximus website
					HtmlCleaner pageParser = new HtmlCleaner();
					CleanerProperties props = pageParser.getProperties();
					NewCars = new ArrayList<Car>();
					ArrayList<String> cidList = new ArrayList<String>();					
					// These settings let HtmlCleaner keep going on loose site markup, such as HTML
					// inside attribute values, instead of dropping those attributes.
					props.setAllowHtmlInsideAttributes(true);
				    props.setAllowMultiWordAttributes(true);
				    props.setRecognizeUnicodeChars(true);
				    props.setOmitComments(true);
					// Each listing on the results page is matched by the exact full class string
					// of its div, so a change in class order or spelling on the site matches
					// nothing.
					String xPathExpression = "//div[@class='un_car_info un_margin_layout_left un_margin_layout_right un_margin_top un_margin_bottom']";
					TagNode node = pageParser.clean(szHtml);
					Car thisCar;
					
					try
					{
						Object []downloadNodes = node.evaluateXPath(xPathExpression);						
						// collect new car listings and save them in memory in an object for now
						for ( Object linkNode : downloadNodes )
						{
							thisCar = new Car();
							String result;
							Object []nodeCarId = ((TagNode) linkNode).evaluateXPath("//a/@name");
							if(nodeCarId.length > 0)
							{
							result = String.valueOf(nodeCarId[0]);
							thisCar.setCarId(result);
							}
							else
								thisCar.setCarId("000000");
							NewCars.add(thisCar);
						}
						// go through the new cars list and compare it to the saved list
						for(int x=0; x < NewCars.size();x++)
						{
							Car newCar = NewCars.get(x);
							// compare each new car with all saved cars until a match is found
							for(int y=0; y < SavedCars.size();y++)
							{
								Car savedCar = SavedCars.get(y);
								// A new car stays new only while no saved car equals it; the first
								// equal saved car clears the flag and stops the inner loop.
								if(!newCar.equals(savedCar))
									{
									isNew = true;
									}
								else
								{
									isNew = false;
									break;
								}
							}
							// send notification that new car has been found
							if(isNew)
							{
								Log.i(this.getClass().getSimpleName(),"Car maximus Search Bot found NEW: Sending Notification");
								// One notification is sent for each new car found, using the saved
								// LED and vibrate preferences.
								NewCarNotification.sendNotification(getApplicationContext(),CarmaxLoadSearch.class,"CAR MAXIMUS! New cars found","Click here to view",0,ap.getShowLED(),ap.getVibrate());
							}
						}
					}
					catch(XPatherException e)
					{
						Log.i(this.getClass().getSimpleName(),e.toString());
						return;
					}
				}
				catch(IOException ie)
				{
					Log.i(this.getClass().getSimpleName(),ie.toString());
				}
				catch(Exception e)
				{
					Log.i(this.getClass().getSimpleName(),e.toString());
				}

				return;
			}
			
		    /**
		     * 
			 * Method to download HTML page from SearchUrl and return string
			 * Takes in a search URL
			 *
			 * @param URL search URL to download
			 * 
			 */
			public String download(String URL) throws IOException {
			    InputStreamReader r = null;
			    InputStream s = null;
			    StringBuilder content = new StringBuilder();

			    try {
			        s = (InputStream) new URL(URL).getContent();
			        r = new InputStreamReader(s);
			        char[] buf = new char[4096];

			        // read() returns -1 at end of stream, which ends the loop; a read of 0 chars
			        // appends nothing and loops again.
			        for (int n = 0; n >= 0;) {
			            n = r.read(buf, 0, buf.length);
			            if (n > 0) {
			                content.append(buf, 0, n);
			            }
			        }
			    } finally {
			        // The reader is closed before the stream it wraps, and each close happens even
			        // when reading throws.
			        if (r != null) {
			            r.close();
			        }
			        if (s != null) {
			            s.close();
			        }
			    }

			    return content.toString();
			}				

		    /**
		     * Parses the saved search xml file that contains car listings
		     * and returns ArrayList<Car> object
		     * @param searchName
		     * @return ArrayList<Car>
		     */
		    protected ArrayList<Car> parseXml(String searchName) throws Exception
		    {
		        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();  
		        XmlPullParser parser = factory.newPullParser();
		        
		        // The saved search is read from the same directory that doWakefulWork lists, so
		        // searchName is a bare file name.
		        File file = new File(Environment.getExternalStorageDirectory()+"/Android/data/com.cyrizo.carmax/files/"+searchName);
            	FileInputStream fis = new FileInputStream(file);           
		        
		        ArrayList<Car> Cars = new ArrayList<Car>();
		        Car thisCar=null;

		        parser.setInput(new InputStreamReader(fis));
		        
		        try 
		        {
			        int eventType = parser.getEventType();
			        while (eventType != XmlPullParser.END_DOCUMENT) 
			        {
			            String name = null;
			            
			            switch (eventType){
			                case XmlPullParser.START_DOCUMENT:
			                    break;
			                case XmlPullParser.START_TAG:
			                    name = parser.getName();
			                    // A car tag starts a new Car. The id and search_url tags fill that
			                    // car, so they must appear inside a car element.
			                    if (name.equalsIgnoreCase("car")){
			                    	thisCar = new Car();
			                    } else if (name.equalsIgnoreCase("id")) {
			                        // nextText() moves the parser to the END_TAG of id, so the
			                        // following next() goes on past this element.
			                        String text = parser.nextText();
			                        if(text!=null)
			                        	thisCar.setCarId(text);
			                    } else if(name.equalsIgnoreCase("search_url")){
			                    	String url = parser.nextText();
			                    	if(url!=null)
			                    		thisCar.setSearchUrl(url);
			                    	}
			                    break;
			                case XmlPullParser.END_TAG:
			                    name = parser.getName();
			                    if (name.equalsIgnoreCase("car")){
			                        // A car is added to the list only at its closing tag; a car
			                        // element that is never closed is not returned.
			                        Cars.add(thisCar);
			                    } 
			                    break;
			            }
			            eventType = parser.next();
			        }
		        }
		        catch(Exception e)
		        {
		        	fis.close();
		        	throw e;
		        }
		        fis.close();
				return Cars;
		    }
	
	    }

}
