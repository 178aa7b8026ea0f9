/*
 * Shows at most one promotional dialog per call, once enough time has passed since the last one.
 * show starts a promo fetch through DalreTroManager, and the decision is made in the callback. A
 * non-empty list is checked against the hours since the last prompt. The callback then filters the
 * eligible promos, picks one at random and builds an AlertDialog on the UI thread that shows the
 * promo's HTML message. Either button increments the promo's popup count and stores it back. The
 * optional listener hears each stage: received, not received, displayed, clicked or dismissed.
 */
package com.dalretro.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import com.dalretro.core.DalreTroManager;
import com.dalretro.core.PromosListener;
import com.dalretro.util.DalreTroUtils;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * I determine which promo to display
 */
public final class PromoPopup {
	private Activity activity;
	private PromosListener listener;
	private static String POPUP_KEY = "INDIEYARDPROMOPOPUP";
	
	/**
	 * The listener may be null; every call to it is guarded by a null check.
	 */
	public PromoPopup(Activity activity, PromosListener listener) {
		this.activity = activity;
		this.listener = listener;
	}
	
	/**
	 * Returns as soon as the fetch is requested; nothing is shown until fetchPromos calls back.
	 */
	public final void show() {		
		
		Log.i("[DalreTro]","Displaying popup promo");
			
		// Fetch all promos for this app
		PromoFetchCallback callback = new PromoFetchCallback() {

			@Override
			public final void onFetchFailed() {
				if (listener != null) {
					listener.onPromosNotReceived();
				}
			}

			@Override
			public final void onFetchSucceeded(List allPromos, float popupInterval) {
								
				// Ensure we found promos to show
				if (allPromos.size() > 0) {
					
					// We found promos to show
					if (listener != null) {
						listener.onPromosReceived();
					}
					
					// Have we reached our interval for display promo popups yet?
					long popup_last_seen = DalreTroManager.getInstance().getLastPromptedTime();
					// Elapsed time in fractional hours; dividing by 60.0 keeps the fraction. For
					// example, a prompt seen 90 minutes ago gives 5,400,000 / 3,600,000 = 1.5.
					// With an interval of 2, no popup is shown, but a stored time of 0 always
					// passes the test below.
					float insterval_diff_hours = (float) ((System.currentTimeMillis() - popup_last_seen) / (1000 * 60 * 60.0));
					
					// If supposed to display, go for it!
					if (popup_last_seen == 0 || insterval_diff_hours >= popupInterval) {
						
						Log.i("[DalreTro]","Time to show a promo popup");
						
						// Fetch eligible popups
						ArrayList<Promo> popupEligibles = new ArrayList<Promo>();
						// The list is raw, so each element is cast to Promo; a non-Promo element
						// would throw ClassCastException here.
						for(Iterator i=allPromos.iterator(); i.hasNext(); ) {
							
							final Promo p = (Promo)i.next();
							if (p.isPopup()) {
								// Cross promotions are always eligible, other promos only while their feature is not owned
								if (p.isCrossPromotion() || (!DalreTroManager.getInstance().isFeatureUnlocked(p.getFeatureUniqueId()))) {
									popupEligibles.add(p);
								}
							}
						}
						
						final int total = popupEligibles.size();
						// With no eligible promo, nothing is shown and the listener is not told.
						if (total != 0) {
						
							// nextInt(total) returns 0 to total-1; with three eligible promos the
							// index is 0, 1 or 2.
							int index_random = DalreTroManager.getInstance().getRandom().nextInt(total);
							Log.i("[DalreTro]", "Randomly picking promo " + index_random + " to show");
							
							// Grab the promo to display
							final Promo promoToDisplay = popupEligibles.get(index_random);
							
							// The dialog and WebView are built inside runOnUiThread, because view
							// work belongs on the UI thread.
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									
									try {
										// If the activity is finishing, nothing is shown, only a
										// warning is logged, and the last-prompted time is left
										// unchanged.
										if (activity != null && !activity.isFinishing()) {
											// The interval is measured from when the dialog is
											// shown, not from when a button is pressed.
											DalreTroManager.getInstance().setLastPromptedTime(System.currentTimeMillis());
											AlertDialog.Builder builder = new AlertDialog.Builder(activity);
											builder.setTitle(promoToDisplay.getHeader());
											
											// Parse message as HTML
											String finalMessage = promoToDisplay.getMessage();

											WebView webView = new WebView(activity);

											// The message is rendered as HTML inside the dialog
											// instead of as plain text.
											webView.loadDataWithBaseURL("", finalMessage, "text/html", "UTF-8", "");
											webView.setBackgroundColor(Color.BLACK);
											
											// Because the dialog is not cancelable, the back key
											// cannot close it; it closes through one of the two
											// buttons.
											builder.setView(webView)
											.setCancelable(false).setNegativeButton(
													"View!",new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int id) {
															Uri parsedUri = null;
															try {

																// If the URL cannot be parsed, parsedUri stays null
																// and no browser is opened, but the click is still
																// reported and counted.
																java.net.URL url = DalreTroUtils.toUrl(promoToDisplay.getPublicUrl());
																parsedUri = Uri.parse(url.toURI().toString());
	
															} catch (MalformedURLException mue) {
																Log.e("[DalreTro]", " Could not parse promo url: " + mue.getMessage());
	
															} catch (URISyntaxException urise) {
																Log.e("[DalreTro]", " Could not parse promo url: " + urise.getMessage());
	
															}
	
															if (parsedUri != null) {
																Intent view_intent = new Intent(Intent.ACTION_VIEW,parsedUri);
	
																activity.startActivity(view_intent);
															}
															
															if (listener != null) {
																Log.i("[DalreTro]", "Popup promo clicked");
																listener.onPromosClicked();
															}
															
															// The count is incremented and stored after
															// dismissing, so a failure to store does not leave
															// the dialog open.
															dialog.dismiss();
															
															// Increment the popup count so that we keep track of how many times this has been displayed
															promoToDisplay.incrementPopupCount();
															DalreTroManager.getInstance().storePromo(promoToDisplay);
	
														}
													})
														.setPositiveButton("Not now",
																new DialogInterface.OnClickListener() {
																	public void onClick(DialogInterface dialog, int id) {
																		if (listener != null) {
																			Log.i("[DalreTro]", "Popup promo dismissed");
																			listener.onPromosDismissed();
																		}
	
																		dialog.dismiss();
	
																		// Increment the popup count so that we keep track of how many times this has been displayed
																		promoToDisplay.incrementPopupCount();
																		DalreTroManager.getInstance().storePromo(promoToDisplay);
																	}
																});
											AlertDialog alert = builder.create();
											alert.show();
	
											if (listener != null) {
												listener.onPromosDisplayed();
											}
										} else {
											Log.w("[DalreTro]", "Activity was not ready to show promo popup");
										}
										
									} catch (Exception e1) {
										// Any failure while building or showing the dialog is
										// logged and swallowed; the listener hears nothing in that
										// case.
										Log.e("[DalreTro]", "Error displaying popup: " + e1.getMessage());
									}

								}
							});
						}
					} else {
						// Reached only while the elapsed time is below the interval, e.g. interval
						// 2, elapsed 1.5 gives 0.5 × 3600 = 1800 seconds.
						Log.i("[DalreTro]", Math.round((popupInterval - insterval_diff_hours) * 60 * 60) + " more seconds to show popup promo");
					}
				} else {
					// An empty list is reported the same way as a failed fetch.
					Log.i("[DalreTro]","Can't show promotions: no promotions found");
					if (listener != null) {
						listener.onPromosNotReceived();
					}
				}
									
			}
			
		};
		
		// Fetch promos
		DalreTroManager.getInstance().fetchPromos(callback);
	}
}
