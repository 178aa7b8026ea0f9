/*
 * Runs a web-view screen where a user redeems a 12-character code, syncs earned features and signs
 * in or out. The HTML asset drives it through RedeemCommandHandler, registered as the command
 * handler, whose public methods take a parameter map from the page. When the user is not logged
 * in, redeem and syncFeatures store an AuthCallback in signInCallback and show the sign-in page.
 * Later login results from facebook or cancelSignIn go to that stored callback, which reruns the
 * private redeem or sync. Results reach the page through showMessage, and reach the app's optional
 * listener through DalreTroClient.
 */
package com.dalretro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.dalretro.core.Feature;
import com.dalretro.core.DalreTroManager;
import com.dalretro.internal.AuthCallback;
import com.dalretro.internal.CommandReceiver;
import com.dalretro.internal.FeatureEventListener;
import com.dalretro.internal.LoginCallback;
import com.dalretro.internal.PromoPopup;
import com.dalretro.internal.WebViewActivity;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DalreTroActivity
				extends WebViewActivity
{
		/**
		 * Page and path the constructor hands to the base class, so the screen opens on the redeem
		 * page of this asset.
		 */
		public static final String AB_DALRETRO_VIEW_PATH = "file:///android_asset/dalretro/content/dalretro.html";
		public static final String AB_SIGNIN_PAGE = "signin";
		public static final String AB_OPTIONS_PAGE = "options";
		public static final String AB_REDEEM_PAGE = "redeem";
		/**
		 * Continuation for the action that was waiting on sign-in; each redeem or syncFeatures
		 * call made while logged out replaces it.
		 */
		private AuthCallback signInCallback;

		/**
		 * Normalized code shared by the public redeem and the private one, so a retry after
		 * sign-in reuses the same code.
		 */
		private String redeemCode;

		public DalreTroActivity()
		{
				setInitialPath(AB_DALRETRO_VIEW_PATH);
				setInitialPage(AB_REDEEM_PAGE);

				setCommandHandler(new RedeemCommandHandler());
				Log.i("[DalreTro]","Launching DalreTro activity");			
		}

		@Override
		protected boolean showPreviousPage()
		{
				// On the redeem page nothing changes, and false leaves the back action to the
				// caller.
				if (currentPage.equals(AB_REDEEM_PAGE)) return false;

				// The options page always steps back to redeem, whatever previousPage holds.
				if (currentPage.equals(AB_OPTIONS_PAGE))
				{
						currentPage = AB_REDEEM_PAGE;
				}
				else
				{
						// Other pages swap current and previous: from signin with options as
						// previous, back shows options and records signin, so repeated backs
						// toggle between the two pages.
						String lastPage = previousPage;
						previousPage = currentPage;
						currentPage = lastPage;
				}

				this.showPage(currentPage);

				return true;
		}

		@Override public void onStart()
		{
				super.onStart();
				// A promo popup with no listener appears on every start, including returns to this
				// screen.
				PromoPopup pp = new PromoPopup(this, null);
				pp.show();
		}

		public class RedeemCommandHandler
						implements CommandHandler
		{
				/* command handler implementations */

				public void redeem(Map<String, String> params)
				{
						redeemCode = params.get("code");

						// Length is checked before case folding, so any 12 characters pass here; a
						// missing code or one of 11 or 13 characters is rejected without a
						// request.
						if (redeemCode == null || redeemCode.length() != 12){
							showMessage("Invalid code", false, "error", false);
							return;
						}
						
						// Locale.ROOT keeps the upper-casing the same on every device locale, for
						// example a Turkish one.
						redeemCode = redeemCode.toUpperCase(Locale.ROOT);

						if (DalreTroManager.getInstance().isLoggedIn() == false)
						{
								// The callback is only stored here; it runs when a login result or
								// a cancel arrives.
								signInCallback = new AuthCallback()
								{
									// Not called by this screen: a sign-in reports onSuccess,
									// and a cancel goes to onFinish.
									@Override public void onStart()
									{
											showPage(AB_REDEEM_PAGE);
											setProfile(true);
											hideProgress();
											redeem();
									}
			
									// Receives the login token from facebook's onSuccess and
									// retries the redeem, now signed in.
									@Override public void onSuccess(String message)
									{
											showPage(AB_REDEEM_PAGE);
											setProfile(true);
											hideProgress();
											redeem();
									}
			
									// Reached from cancelSignIn and a cancelled login, and the
									// redeem is still attempted with the stored code.
									@Override public void onFinish()
									{
											showPage(AB_REDEEM_PAGE);
											hideProgress();
										   redeem();
									}
			
									@Override public void onError(String message)
									{
											showPage(AB_REDEEM_PAGE);
											hideProgress();
											showMessage(message, false, "error", false);
									}
			
								};
								showPage(AB_SIGNIN_PAGE);
						}
						else
								redeem();
				}
				
				private void redeem()
				{
						showProgress();
						
						DalreTroManager.getInstance().redeemCode(redeemCode, new FeatureEventListener()
						{
								@Override
								public final void onFeatureEarned(final Feature feature,final String message)
								{
										// Clears the code field on the page through JavaScript
										// before the result message is shown.
										webView.loadUrl("javascript:setCode('');");
										hideProgress();
										// A null feature means the server only sent text, so no
										// listener is told.
										if (feature == null){
												showMessage("<h5>" + message + "</h5>", false, "success", false);
										}
				 						else 
											{
												showMessage("<h3>"+feature.getName()+"</h3>" + " unlocked "+"</br><h5>"+message+"</h5>", false, "success", false);
				
												// The app listener is optional and is set only by
												// showDalreTro.
												if(DalreTroClient.getInstance().getDalreTroListener() != null)
													DalreTroClient.getInstance().getDalreTroListener().onFeatureUnlocked(feature);
										}
								}
		
								@Override
								public final void onError(String message)
								{
										hideProgress();
										showMessage(message, false, "error", false);
								}

								@Override
								public final void onReset()
								{
										hideProgress();
										showMessage("You need to sign in to redeem this code", false, "error", false);
								}
								
								@Override
								public final void onMessage(String message){
									Log.e("[DalreTro]","DALRETRO_ACTIVITYerror unlocking feature: "+message );											
									hideProgress();
									showMessage(message, false, "error", false);
								}
						});
				}

				public void showPromos(Map<String, String> params)
				{
						DalreTroClient.getInstance().showPromos(DalreTroActivity.this);
				}

				public void syncFeatures(Map<String, String> params)
				{
						if (DalreTroManager.getInstance().isLoggedIn() == false)
						{
								// Same pattern as redeem, but every outcome returns to the options
								// page.
								signInCallback = new AuthCallback()
								{
										@Override public void onStart()
										{
												showPage(AB_OPTIONS_PAGE);
												setProfile(true);
												syncFeatures();
										}

										@Override public void onSuccess(String message)
										{
												showPage(AB_OPTIONS_PAGE);
												setProfile(true);
												syncFeatures();
										}

										@Override public void onFinish()
										{
												showPage(AB_OPTIONS_PAGE);
												syncFeatures();
										}

										@Override public void onError(String message)
										{
											Log.e("[DalreTro]","DALRETRO_ACTIVITY ERROR -- signing in: " + message);											
											showPage(AB_OPTIONS_PAGE);
											hideProgress();
											showMessage(message, false, "error", false);
										}
								};
								showPage(AB_SIGNIN_PAGE);
						}
						else
						{
								syncFeatures();
						}
				}

				private void syncFeatures()
				{
               showProgress();

			  	 DalreTroManager.getInstance().syncFeatures(new CommandReceiver()
							  {
									@Override public void execute(Map syncedFeatures)
									{
												String provider;
												// The label is the account email when logged in, and
												// "device" otherwise, which happens when a cancelled
												// sign-in still runs the sync.
												if (DalreTroManager.getInstance().isLoggedIn() == true)
													provider = DalreTroManager.getInstance().getEmail();
												else
													provider = "device";
													
												hideProgress();
												int unlocked = 0; 
												// Only earned entries are counted: a map of three
												// features with two earned gives "2 feature(s)
												// synced".
												for (@SuppressWarnings("rawtypes") Map.Entry pairs : (Set<Map.Entry>) syncedFeatures.entrySet()) {
													if(((Feature) pairs.getValue()).isEarned())	unlocked++;
												}
											
												if (unlocked > 0){
													showMessage(unlocked + " feature(s) synced for " +provider, false, "success", false);
												} else {
													showMessage("No unlocked features for " +provider,false, "notice", false);
												}
												
												// The listener gets the whole map, unearned entries
												// included.
												if(DalreTroClient.getInstance().getDalreTroListener() != null)
													DalreTroClient.getInstance().getDalreTroListener().onFeaturesSynced(syncedFeatures);
												
									}
				
									// The no-argument execute is the failure path of the sync.
									@Override public void execute()
									{
												hideProgress();
												showMessage("Problem syncing features", false, "error", false);
									}
							});

				}


				/* command handlers */
				public void showRedeem(Map<String, String> params)
				{
						showPage(AB_REDEEM_PAGE);

				}

				public void showOptions(Map<String, String> params)
				{
						showPage(AB_OPTIONS_PAGE);
				}

				public void signout(Map<String, String> params)
				{

						// The dialog is built on the web view's context and cannot be dismissed
						// except by a button.
						AlertDialog.Builder builder = new AlertDialog.Builder(webView.getContext());
						builder.setMessage("Sign out from DalreTro?").setTitle("Sign out?").setCancelable(false).setPositiveButton("Ok",
										new DialogInterface.OnClickListener()
										{
												@Override
												public void onClick(DialogInterface dialog, int id)
												{
														// Signs out first, then switches the page's profile
														// display to signed-out.
														DalreTroManager.getInstance().signOut();

														dialog.cancel();

														showMessage("Signed out", false, "notice", false);
														
														setProfile(false);
												}
										}).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
						{
								@Override
								public void onClick(DialogInterface dialog, int id)
								{
										dialog.cancel();
								}
						});
						AlertDialog alert = builder.create();
						alert.show();
				}

				public void setSignOut(Map<String, String> params)
				{
					
					// Brings the page's profile display in line with the current login state.
					boolean signedIn = DalreTroManager.getInstance().isLoggedIn();
					if (signedIn) {
							setProfile(true);
					}else{
							setProfile(false);
					}
				}

				public void dismiss(Map<String, String> params)
				{
						Log.i("[DalreTro]","Exiting DalreTro activity");						
						finish();
				}

				public void cancelSignIn(Map<String, String> params)
				{
						Log.i("[DalreTro]","Sign in cancelled");						
						// Needs a callback stored by an earlier redeem or syncFeatures call on
						// this screen.
						signInCallback.onFinish();
				}

				/**
				 * Login results go to whichever AuthCallback the last redeem or syncFeatures
				 * stored, and a cancel is mapped to onFinish, as the page's cancelSignIn is.
				 */
				public void facebook(Map<String, String> params)
				{
						Log.i("[DalreTro]","Signing in to Facebook");						
						// Login results are forwarded to the stored callback. A cancel is treated
						// like cancelSignIn, so the pending action still runs.
						DalreTroManager.getInstance().login("facebook", DalreTroActivity.this, new LoginCallback()
						{

								@Override public void onSuccess(String token)
								{
										signInCallback.onSuccess(token);
								}

								@Override public void onError(String message)
								{
										signInCallback.onError(message);
								}

								@Override public void onCancel()
								{
										signInCallback.onFinish();
								}
						});
				}
		}
}
