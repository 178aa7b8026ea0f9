/*
 * A process-wide singleton that starts the manager and opens the DalreTro screen, the promo popup
 * or the promotions page. initialize must run before getInstance; otherwise getInstance logs an
 * error and returns null.
 */
package com.dalretro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.dalretro.core.DalreTroListener;
import com.dalretro.core.DalreTroManager;
import com.dalretro.core.PromosListener;
import com.dalretro.internal.PromoPopup;

public class DalreTroClient {
  	private static String logTag = "INDIEYARDCLIENT";
  	 
  	private static DalreTroClient instance = null;
  	private DalreTroListener listener = null;

  	/**
  	 * Passes the app id and secret on to the manager.
  	 */
  	private DalreTroClient(Context c, String appid, String secret){
	  	DalreTroManager.initialize(c, appid, secret);	  	
  	}
  	
  	public static DalreTroClient getInstance(){
		if (instance == null) {
		  	Log.e("[DalreTro]",logTag+" ERROR -- call initialize first ");		
		}
		return instance;
	}
  	
  	public static void initialize(Context c, String appid, String secret){
  		// Each call builds a new instance, which initializes the manager again and drops any
  		// listener already set.
  		instance = new DalreTroClient(c, appid, secret);
  	}
  	
  	public DalreTroListener getDalreTroListener(){
  		return listener;
  	}

	public boolean isFeatureUnlocked(String featureId){
		return DalreTroManager.getInstance().isFeatureUnlocked(featureId);
  	}
 	
  	public boolean unlockFeature(String featureId){
		return DalreTroManager.getInstance().unlockFeature(featureId);
  	}
	
	/**
	 * Stores the listener that DalreTroActivity uses to report unlocks and syncs, replacing any
	 * earlier one.
	 */
	public void showDalreTro(Activity a,DalreTroListener l){
		listener = l;  		
		Intent DalreTroActivityIntent = new Intent(a, DalreTroActivity.class);
		a.startActivity(DalreTroActivityIntent);		
	}

  	public void showPromoPopup(Activity a,PromosListener l){
    	PromoPopup promoPopup = new PromoPopup(a,l);   	    
    	promoPopup.show();
  	}
  	
	public void showPromos(Activity a) {
	    Log.i("[DalreTro]","Launching promotions Activity");
	    String uri = DalreTroManager.getInstance().getPromoUrl();
	    // A null or empty promo URL from the manager falls back to a fixed default address.
	    if (uri == null || uri.equals("")) {
			uri = "http://dalretro.com";
	    }
	    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	    // Single-top keeps an extra copy of an activity that is already on top from being created.
	    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    a.startActivity(i);	    
	}

 }
