package com.dalretro.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dalretro.core.DalreTroManager;
import com.dalretro.util.WebUtils;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * The purpose of this class is to provide a base WebView activity with communications from the Web View
 */
public abstract class WebViewActivity extends Activity {

	public interface CommandHandler {
		
	}
	
	static final FrameLayout.LayoutParams MATCH_PARENT_PARAMS = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	private FrameLayout container;
	private String initialPath;
	private ProgressDialog progressDialog;
	protected WebView webView = null;
	protected String currentPage;
	protected String previousPage;
	private CommandHandler commandHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set up the progress dialog
		progressDialog = new ProgressDialog(this);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setMessage("Loading...");

		// Set up the main container
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		container = new FrameLayout(this);

		// Set up the content layout
		LinearLayout contentLayout = new LinearLayout(this);

		// Set up the web view
		webView = new WebView(this);
        webView.setVerticalScrollBarEnabled(false);
	    webView.setHorizontalScrollBarEnabled(false);
	    webView.setWebViewClient(new IndieWebViewClient());
	    webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
				b.setTitle("Alert");
				b.setMessage(message);
				b.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				b.setCancelable(false);
				b.create().show();
				result.confirm();
				return true;
			}
	    });
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	    webView.getSettings().setSupportMultipleWindows(true);
	    
	    // Always check for the latest content (fresh)
	    webView.getSettings().setCacheMode(webView.getSettings().LOAD_NO_CACHE);
	    webView.clearCache(true);
	    
	    // Set the Web command bindings
	    webView.addJavascriptInterface(new WebCommandBinder(), "AB");
	    webView.loadUrl(this.initialPath);
	    webView.setLayoutParams(MATCH_PARENT_PARAMS);
	    webView.setVisibility(View.INVISIBLE);
	    webView.setBackgroundColor(Color.parseColor("#000000"));

		// Set up main content layout
		contentLayout.setPadding(0, 0, 0, 0);
		contentLayout.addView(webView);

		// Add the content to our container
		container.addView(contentLayout);

		// Add our container to the page
		addContentView(container, new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		// Display progress dialog
		showProgress();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.showPreviousPage()) {
				this.hideProgress();
				return false;
			}
		}
		return super.onKeyDown( keyCode, event );
	}
	
	/**
	 * I hold the name and the parameters of a command
	 */
	private final class ParsedCommand {
		
		private String name;
		private Map params;
		
		@SuppressWarnings("unchecked")
		public ParsedCommand(String name, Map params) {
			this.name = name;
			this.params = params;
		}
		
		public final String getName() {
			return this.name;
		}
		
		@SuppressWarnings("unchecked")
		public final Map getParams() {
			return this.params;
		}
	}
	
	private final class IndieWebViewClient extends WebViewClient {
		public final void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			WebViewActivity.this.hideProgress();
			WebViewActivity.this.webView.setVisibility(View.VISIBLE);
		}
		
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.e("[DalreTro]","WEBVIEW_ACTIVITY" + "Received error" + Integer.toString(errorCode) + " for url:" + failingUrl);

			AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
			builder.setTitle("Network Problem");
			builder.setMessage("Can't not access the network, please try again")
			.setCancelable(false).setNegativeButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							WebViewActivity.this.finish();
						}
					});

			AlertDialog alert = builder.create();
			alert.show();

			// Stop and clear the failed page
			try {
				view.stopLoading();
			} catch (Exception e) {
				Log.e("[DalreTro]","WEBVIEW_ACTIVITY" + " Could not stop loading: " + e.getMessage());
			}

			try {
				view.clearView();
			} catch (Exception e) {
				Log.e("[DalreTro]","WEBVIEW_ACTIVITY" + " Could not clear WebView: " + e.getMessage());

			}
			view.loadData(Uri.encode("<html><body style='background-image: -webkit-gradient(radial, center center, 0, center center, 501, color-stop(0, #FFFFFF), color-stop(1, #00A3EF));'></body></html>"), "text/html", "UTF-8");
		}
		
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.toLowerCase().startsWith("AB:".toLowerCase())) {
				return true;
			} else if (url.startsWith(initialPath)) {
				return false;
			} else {
				// Other pages open outside, so only the app's own page reaches the command bridge
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
		}
	}
	
	/**
	 * I parse the command URI into a ParsedCommand object with all the data
	 */
	private ParsedCommand parseCommand(Uri uri) {
		ParsedCommand parsedCommand = null;
		try {
			String commandName = uri.getHost().replaceFirst("/", "");
			List<NameValuePair> commandUriList = URLEncodedUtils.parse(new URI(uri.toString().trim()),"UTF-8");
			
			// Convert the name/value list to a Map
			Map<String, String> commandParams = new HashMap<String, String>();
			for(NameValuePair p : commandUriList) {
				commandParams.put(p.getName(), p.getValue());
			}
			
			parsedCommand = new ParsedCommand(commandName, commandParams);
		} catch (Exception ex) {
			Log.e("[DalreTro]","WEBVIEW_ACTIVITY" + "Exception handling command: " + uri.toString() + " - " + ex.getMessage());
		}
		return parsedCommand;
	}
	
	/**
	 * I handle the web command callback
	 */
	public class WebCommandBinder {
		@SuppressWarnings("unchecked")
		public void doCommand(final String command) {
			runOnUiThread(new Runnable() {
				public final void run() {
					Uri uri = Uri.parse(command);
					ParsedCommand parsedCommand = parseCommand(uri);
					try {
						java.lang.reflect.Method commandMethod = 
							commandHandler.getClass().getMethod(parsedCommand.getName(), 
								new Class<?>[] { Map.class } );
						
						commandMethod.invoke(commandHandler, new Object[] { parsedCommand.getParams() });
					} catch(NoSuchMethodException ex) {
						Log.e("[DalreTro]","WEBVIEW_ACTIVITY" + "NoSuchMethodException handling command : " + uri.toString() + " - " + ex.getMessage());	
					} catch (Exception ex) {
						Log.e("[DalreTro]","WEBVIEW_ACTIVITY" + "Exception handling command: " + uri.toString() + " - " + ex.getMessage());
					}
				}
			});
		}
	}

	/**
	 * I set the initial path for the page
	 * @param path path to use for the initial page
	 */
	protected void setInitialPath(String path) {
		initialPath = path;
	}
	
	protected void setCommandHandler(CommandHandler handler) {
		this.commandHandler = handler;
	}
	
	protected void setInitialPage(String page) {
		currentPage = page;
	}
	
	/**
	 * Show the previous page
	 * @return true if the previous page is shown - false if unable to, which means the activity must handle this
	 */
	protected abstract boolean showPreviousPage();
	
	/**
	 * I display the desired page for the application
	 */
	protected void showPage(String pageName) {
		previousPage = currentPage;
		currentPage = pageName;
		webView.loadUrl("javascript:showPage('" + pageName + "');");
	}
	
	/**
	 * Set the user's profile information for the web view
	 */
	protected void setProfile(boolean isLoggedIn) {
		String deviceGuid = DalreTroManager.getInstance().getSessionId();
		webView.loadUrl("javascript:setProfile({'device_guid':'" + deviceGuid + "','signed': '" + Boolean.toString(isLoggedIn) + "', 'username': '" + WebUtils.escapeString(String.valueOf(DalreTroManager.getInstance().getEmail())) +"'});");
	}
	
	/**
	 * I display a message in the web view
	 */
	protected void showMessage(String message, boolean showProgress, String command, boolean showHeader) {
		message = WebUtils.escapeString(message);
		webView.loadUrl("javascript:showMessage('" + message + "', " + Boolean.toString(showProgress) + ", '" + command + "', " + Boolean.toString(showHeader) + ");");
	}
	
	protected void showProgress() {
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	protected void hideProgress() {
		if (progressDialog.isShowing()) { 
			progressDialog.dismiss();
		}
	}
}
