/*
 * Settings screen for the search bot that loads the saved preferences from AppPref into three
 * checkboxes and an interval spinner, and writes each user change straight back to AppPref. The
 * bot-enabled checkbox decides whether the LED, vibrate and interval controls can be clicked, both
 * when the screen opens and whenever it is toggled. The save button, the back key and most menu
 * items start another activity and then finish this one.
 */
package com.cyrizo.carmax;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

/**
 * 
 * Class for settings page for Search Bot
 * 
 *
 */
public class SearchBotSettings extends Activity implements DialogInterface.OnClickListener 
{

    // reference to app preferences
    AppPref ap;
    CheckBox cbUseBot;
    CheckBox cbLed;
    CheckBox cbVib;
    Spinner spinner;
    
    @SuppressWarnings("unused")
	SearchBot mService;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
 		super.onCreate(savedInstanceState);
 		ap = new AppPref(getApplicationContext());
		View view;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.apppref, null);
		setContentView(view);
			
		Button button;
		
		
        button = (Button) findViewById(R.id.BotSettingSaveButton);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				Intent i = new Intent(SearchBotSettings.this, CarmaxLoadSearch.class);
				i.setAction("com.simo.carmax.CARMAX_LOAD_SEARCH");
				startActivity(i);
				finish();   
            }
        });
        
        
        
        // checkbox in settings page to enable/disable bot
        cbUseBot = (CheckBox)findViewById(R.id.usesearchbot);
        cbUseBot.setChecked(ap.getBotEnabled());
        // The listener is attached after setChecked, so loading the saved value does not fire it.
        // It uses cbLed, cbVib and spinner, which are only assigned further down in onCreate; it
        // is safe because it runs only on a later user change.
        cbUseBot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
			{
				// The enabled flag is stored right away, and the other controls follow it.
				ap.saveBotEnabled(isChecked);
				cbLed.setClickable(isChecked);
				cbVib.setClickable(isChecked);
				spinner.setClickable(isChecked);
			}
		});
        
        cbLed = (CheckBox)findViewById(R.id.useled);
        // As with the bot checkbox, the saved value is applied before the listener exists, so
        // opening the screen does not write the preference back.
        cbLed.setChecked(ap.getShowLED());
        
        // Clicks on the LED option are blocked while the bot is disabled. The stored value is
        // kept.
        if(!ap.getBotEnabled())
        {	
	        cbLed.setClickable(false);
        }
        else
        {
	        cbLed.setClickable(true);
        }
        
        cbLed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
			{
				ap.saveShowLED(isChecked);
			}
		});

        cbVib = (CheckBox)findViewById(R.id.usevibrate);
        cbVib.setChecked(ap.getVibrate());
        
        if(!ap.getBotEnabled())
        {	
	        cbVib.setClickable(false);
        }
        else
        {
	        cbVib.setClickable(true);
        }

        cbVib.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
			{
				ap.saveVibrate(isChecked);
			}
		});

        // Like the checkboxes, the interval can only be changed when the bot is enabled.
        spinner = (Spinner) findViewById(R.id.searchinterval);
        if(!ap.getBotEnabled())
        {	
	        spinner.setClickable(false);
        }
        else
        {
	        spinner.setClickable(true);
        }
        
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
        		this, R.array.interval_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The listener is attached before the adapter and selection are set, so the initial
        // selection can also reach onItemSelected. It then saves the interval that was just shown,
        // for example 4 for position 2.
        spinner.setOnItemSelectedListener(new SpinnerListener());
        spinner.setAdapter(adapter);
        
        // automatically select the saved hours in the Spinner
        int interval = ap.getSearchPeriod();
		// Maps the stored hours to spinner positions: 1, 2, 4, 8, 12 and 24 go to positions 0 to
		// 5. For example, 8 selects position 3. Any other stored value selects position 2, the
		// position used for 4 hours.
		switch(interval)
		{
		case 1:
			spinner.setSelection(0);
			break;
		case 2:
			spinner.setSelection(1);
			break;
		case 4:
			spinner.setSelection(2);
			break;
		case 8:
			spinner.setSelection(3);
			break;
		case 12:
			spinner.setSelection(4);
			break;
		case 24:
			spinner.setSelection(5);
			break;
		default:
			spinner.setSelection(2);	
		}
    }
    @Override
    public void onClick(DialogInterface dialog, int which) 
    {
		finish();
	}
	// if pushed the BACK button, return to the saved searches page
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // After starting the load-search screen and finishing, the key event is still passed to
	    // super. Other keys get only the default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK) 
	    {
			// call main search page to load up the searches
			Intent i = new Intent(SearchBotSettings.this, CarmaxLoadSearch.class);
			i.setAction("com.simo.carmax.CARMAX_LOAD_SEARCH");
			startActivity(i);
			finish();	        
	    }
	    return super.onKeyDown(keyCode, event);
	}
    /**
     * 
     * class for Search Interval Spinner
     * Decides how frequently should bot search for new cars
     *
     */
    public class SpinnerListener implements AdapterView.OnItemSelectedListener 
    {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
        {    
       	 AppPref ap = new AppPref(getApplicationContext());
         // The selected entry's text is parsed as a whole number of hours, so a non-numeric entry
         // would make Integer.valueOf throw NumberFormatException. For example, "12" saves 12.
         // Each of the six known values is saved as is, and any other number saves 4.
         int which = Integer.valueOf((String) parent.getItemAtPosition(pos));
         switch(which)
         {
         case 1:
        	 ap.saveSearchPeriod(1);
        	 break;
         case 2:
        	 ap.saveSearchPeriod(2);
        	 break;
         case 4:
        	 ap.saveSearchPeriod(4);
        	 break;
         case 8:
        	 ap.saveSearchPeriod(8);
        	 break;
         case 12:
        	 ap.saveSearchPeriod(12);
        	 break;
         case 24:
        	 ap.saveSearchPeriod(24);
        	 break;
         default:
        	 ap.saveSearchPeriod(4);
         }
        }

        /**
         * Leaves the stored interval as it was when the selection is cleared.
         */
        public void onNothingSelected(AdapterView<?> parent) 
        {
          // Do nothing.
        }
    }


	/* Creates the menu items */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu, menu);
	    return true;
	}

	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    
	    // This screen has nothing to save, so the menu item only shows an informational dialog.
	    case R.id.savesearch:
				{
				    AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
				    dlgAlert.setMessage(R.string.savenotavailable);
				    dlgAlert.setTitle("Nothing to Save - Choose 'New Search' from menu.");
				    // OK on the dialog finishes the activity (onClick).
				    dlgAlert.setPositiveButton("OK",this);
				    dlgAlert.setCancelable(true);
				    dlgAlert.create().show();
				}
	        return true;
	        
	    // Opens the saved-search list with a different action string than the one the save button
	    // and back key use.
	    case R.id.loadsearch:
			{
				Intent j = new Intent(SearchBotSettings.this, CarmaxLoadSearch.class);
				j.setAction("com.simo.carmax.LOAD_CAR_SEARCH");
				startActivity(j);
	            finish();
			}
	        return true;

	           
	    case R.id.newsearch:
			{
	            Intent x = new Intent(SearchBotSettings.this, Carmax.class);
	            x.setAction("com.simo.carmax.CARMAX");
	            startActivity(x);
	            finish();
			}
	        return true;
	    case R.id.searchbot:
			{
	        	// Starts a fresh copy of this settings screen and finishes the current one, so the
	        	// controls are reloaded from the stored preferences.
	        	Intent k = new Intent(SearchBotSettings.this, SearchBotSettings.class);
				k.setAction("com.simo.carmax.SEARCH_BOT_SETTINGS");
				startActivity(k);
				finish();
			}
	        return true;
	    default:
	    	// Any unhandled menu item closes this screen before the default handling runs.
	    	finish();
	        return super.onOptionsItemSelected(item);
	    }
	}
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}

}
