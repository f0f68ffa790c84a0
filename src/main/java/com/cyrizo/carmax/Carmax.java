package com.cyrizo.carmax;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Carmax extends Activity {

    WebView mWebView;
    final Activity activity = this;
    String szCurrentSearch;
    String httpReq = "http://m.carmax.com/mt/www.carmax.com?un_jtt_v_page=search_car&un_jtt_redirect";
    boolean loadingFinished = true;
    boolean redirect = false;
    String savedHtml;
    ProgressDialog dialog;


    public class MyJavaScriptInterface
    {

        // Only annotated methods are open to the page's script (targetSdkVersion 17 and up)
        @JavascriptInterface
        public void showHTML(String html){
        	savedHtml = html;
        }
      
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
       
        setContentView(R.layout.main);

        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        
      //Add a custom javascript interface to get the parsed html from javascript
        mWebView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
       
        
      //Retrieve HTTP Request passed in by the caller
        Bundle extras = getIntent().getExtras();
		if (extras != null) {
		        httpReq = extras.getString("CarChoice");
		}
		dialog= new ProgressDialog(Carmax.this);
		dialog.setMessage("Loading ...");
		dialog.setCancelable(false);
		dialog.show();
		
		//Setup our viewer
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {


		    	if (!redirect) loadingFinished = true;

		        if(loadingFinished && !redirect) {
		                  //HIDE LOADING IT HAS FINISHED
                	//Call custom Javascript interface to get the parsed html since the web-view is not a normal HTML format
                	view.loadUrl("javascript:window.HTMLOUT.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
		                if (dialog != null) dialog.dismiss();
		                
		           }
		           else
		           {

		               redirect = false;
		           }

		    }
		    
		    @Override
		    public void onPageStarted(WebView view, String url, Bitmap favicon){
		     loadingFinished = false;
		     //Show loading if it isn't already visible
		     if(!dialog.isShowing()){
		    	 dialog= new ProgressDialog(Carmax.this);
				 dialog.setMessage("Loading ...");
				 dialog.setCancelable(false);
				 dialog.show();
		     } 

		    }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {


		    	if (!loadingFinished) {
		    	      redirect = true;
		    	   }
            	
            	szCurrentSearch = url;

		    	loadingFinished = false;
               
                view.loadUrl(url);

                return true;

            }
            
        });
        
       //Open our chosen car search
        mWebView.loadUrl(httpReq);




    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    /** Create the menu options in the UI */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

    /** Function to build logic to what happens when we click each menu option */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		switch (item.getItemId()) {
		
			case R.id.savesearch:
				if (savedHtml == null || !savedHtml.contains("NEW SEARCH")){
					AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
			        dlgAlert .setMessage(R.string.savenotavailable);
			        dlgAlert .setTitle("Please complete a search before saving");
			        dlgAlert .setPositiveButton("OK", null);
			        dlgAlert .setCancelable(true);
			        dlgAlert .create().show();
					return true;
				}
				else {
					i = new Intent(Carmax.this, CarmaxSaveSearch.class);
					i.setAction("com.simo.carmax.SAVE_CAR_SEARCH");
					i.putExtra("SaveSearch",szCurrentSearch);
					i.putExtra("Html",savedHtml);

	
					startActivity(i);
					return true;
				}
		
			case R.id.loadsearch:
				i = new Intent(Carmax.this, CarmaxLoadSearch.class);
				i.setAction("com.simo.carmax.LOAD_CAR_SEARCH");

				startActivity(i);
				return true;
			case  R.id.newsearch:
				i = new Intent(Carmax.this, Carmax.class);
				i.setAction("com.simo.carmax.CARMAX");

				startActivity(i);
				return true;
			case  R.id.searchbot:
				i = new Intent(Carmax.this, SearchBotSettings.class);
				i.setAction("com.simo.carmax.SEARCH_BOT_SETTINGS");

				startActivity(i);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}



}
