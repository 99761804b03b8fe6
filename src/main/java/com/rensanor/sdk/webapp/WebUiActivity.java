/*
 * Shows a web app full-screen in a WebView, building its start URL from the launching intent:
 * WEBAPP_URI plus every other extra as a query parameter, loaded behind a progress dialog. Each
 * navigation passes through ActivityWebViewClient, which first offers the URL to handleWebAppCall.
 * Command URLs there can open an external link, swap to another page under a back bar, or finish
 * the activity with a local broadcast that carries match details, an exit flag or a "what" value.
 * The back bar, backUrl and savedOrientation are shared state: change_url_show_back sets them, and
 * tapping the bar or confirming a launch-error dialog restores the orientation and loads backUrl
 * once. The chrome client's file chooser and onActivityResult are paired through filePathCallback
 * and cameraImagePath to hand a picked or photographed image back to the page.
 */
package com.rensanor.sdk.webapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensanor.sdk.Rensanor;
import com.rensanor.sdk.JsonUtils;
import com.rensanor.sdk.SdkUtils;
import com.rensanor.sdk.Strings;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class WebUiActivity extends Activity {
	private static final String TAG = "WebUiActivity";
	/**
	 * Shown before each load this class starts (onCreate, back bar, change_url_show_back, non-web
	 * links) and dismissed in onPageFinished.
	 */
	private ProgressDialog progressDialog;
	public static final String EXTRA_FROM_NOTIFICATION = "EXTRA_FROM_NOTIFICATION";
	
	/**
	 * Hidden until a change_url_show_back command shows it; a tap always hides it again.
	 */
	private RelativeLayout backBar;
	/**
	 * Page loaded when the back bar is tapped; it is cleared after one use, and while it is null a
	 * tap only hides the bar.
	 */
	private String backUrl;
	private TextView backText;
	/**
	 * The orientation at creation as an ActivityInfo constant, restored after change_url_show_back
	 * switches to sensor orientation.
	 */
	private int savedOrientation = 0;

	private WebView webView;

	/**
	 * Set to this in onCreate; both web clients use it for the package manager and startActivity.
	 */
	private Context context;
	
	/**
	 * The page's pending file-input callback; at most one is held, and it is nulled once answered
	 * in onActivityResult.
	 */
	private ValueCallback<Uri[]> filePathCallback;
	/**
	 * Request code that onActivityResult matches to route the chooser result to filePathCallback.
	 */
	public static final int INPUT_FILE_REQUEST_CODE = 1;
	/**
	 * "file:" URI of the temp photo, returned when the camera reports success without a data
	 * intent.
	 */
	private String cameraImagePath;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature before setContentView, which runs at the end of
		// this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		context = this;

		Intent intent = getIntent();
		
		String bgColor = intent.getStringExtra("BG_COLOR");
		String backBackgroundColor = intent.getStringExtra("EXTRA_BACK_BG_COLOR");
		String backButtonColor = intent.getStringExtra("EXTRA_BACK_BUTTON_COLOR");
		String backTextColor = intent.getStringExtra("EXTRA_BACK_TEXT_COLOR");
		
		// A colour that is missing or fails to parse stays 0, which Color treats as fully
		// transparent. For example "#FF0000" parses to 0xFFFF0000, while "bogus" throws
		// IllegalArgumentException, which is swallowed.
		int bgColorInt = 0;
		int backBackgroundColorInt = 0;
		int backButtonColorInt = 0;
		int backTextColorInt = 0;
		if( bgColor != null ) {
			try {
				bgColorInt = Color.parseColor(bgColor);
			} catch (Exception e) {
			}
		}
		if( bgColor != null ) {
			try {
				backButtonColorInt = Color.parseColor(backButtonColor);
			} catch (Exception e) {
			}
		}
		if( bgColor != null ) {
			try {
				backTextColorInt = Color.parseColor(backTextColor);
			} catch (Exception e) {
			}
		}
		if( bgColor != null ) {
			try {
				backBackgroundColorInt = Color.parseColor(backBackgroundColor);
			} catch (Exception e) {
			}
		}
		
		String webAppUri = intent.getStringExtra("WEBAPP_URI");
		
		// Holds all extras, colour ones included; once WEBAPP_URI is removed, every remaining
		// extra becomes a query parameter.
		Bundle b = getIntent().getExtras();
		
		progressDialog = new ProgressDialog(WebUiActivity.this);
		progressDialog.setMessage(Strings.get(6));
		
		// Maps the current configuration to a fixed ActivityInfo value so setRequestedOrientation
		// can restore it later; any non-landscape value counts as portrait.
		savedOrientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE 
				? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE 
				: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				
		webView = new WebView(this.context);
		WebSettings webSettings = webView.getSettings();
		
		// The default user agent is replaced only when JsonUtils asks for it.
		if( new JsonUtils().useCustomUserAgent() ) {
			webSettings.setUserAgentString(SdkUtils.getUserAgent());
		}
		
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		
		webSettings.setBuiltInZoomControls(false);
		webSettings.setUseWideViewPort(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		// App cache files go in the application's own cache directory.
		webSettings.setAppCachePath( this.getApplicationContext().getCacheDir().getAbsolutePath() );
		
		webSettings.setAllowFileAccess(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.setBackgroundColor(bgColorInt);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setFocusable(true);
		webView.setFocusableInTouchMode(true);
		webView.setClickable(true);
		webView.setHapticFeedbackEnabled(true);

		// setMixedContentMode exists only from API 21 on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		
		// Routes every navigation through handleWebAppCall before normal handling.
		webView.setWebViewClient(new ActivityWebViewClient(this));
		// Final alias so the anonymous chrome client can reach the fields of this activity.
		final WebUiActivity activity = this;
		webView.setWebChromeClient(new WebChromeClient() {
            // Any earlier pending callback is answered with null first, so that page input is not
            // left waiting. The method then offers image content plus a camera option when a
            // camera app exists and a temp file could be made. Returning true promises that the
            // callback is answered later, in onActivityResult.
            @Override
            public final boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> uploadMsg, FileChooserParams fileChooserParams) {
                if(activity.filePathCallback != null) {
                    activity.filePathCallback.onReceiveValue(null);
                }
                activity.filePathCallback = uploadMsg;

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(activity.context.getPackageManager()) != null) {
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", activity.cameraImagePath);
                    } catch (IOException ex) {
                        Log.e(TAG, "Unable to create Image File", ex);
                    }

                    if (photoFile != null) {
                    	// The "file:" prefix lets onActivityResult pass the path straight to
                    	// Uri.parse.
                    	activity.cameraImagePath = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    } else {
                        // Without a target file the camera option is dropped from the chooser.
                        takePictureIntent = null;
                    }
                }

                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("image/*");

                Intent[] intentArray;
                if(takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    // An empty array limits the chooser to content pickers.
                    intentArray = new Intent[0];
                }

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                // EXTRA_INITIAL_INTENTS lists the camera capture next to the content pickers.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

                return true;
            }


        });
		

		
		// Cookies are accepted; third-party cookies are accepted too from API 21, where that
		// method first exists.
		CookieManager.getInstance().setAcceptCookie(true);
	     
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true); 
        }
        
        
		// Vertical layout with a 120-pixel back bar on top and the web view filling the remaining
		// height.
		LinearLayout layout = new LinearLayout (this);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams matchParentParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		backBar = new RelativeLayout(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 120);
		backBar.setVisibility(View.GONE);

		backText = new TextView(this);
	    backText.setTextSize(20);
		backText.setText(Strings.get(7));
		backText.setGravity(Gravity.CENTER);
		backText.setTextColor(backTextColorInt);
		backBar.addView(backText, matchParentParams);
		backBar.setBackgroundColor(backButtonColorInt);
		
		// If backUrl is set, the orientation is restored, the progress dialog shown and backUrl
		// loaded and cleared; in every case the bar is hidden.
		backBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( backUrl != null ) {
					setRequestedOrientation(savedOrientation);
					if(!progressDialog.isShowing()) {
						progressDialog.show();
					}
					webView.loadUrl(backUrl);
					backUrl = null;
					WebAppTracker.update();
				}
				backBar.setVisibility(View.GONE);
			}
		});
		layout.addView(backBar, params);

		params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(params);
		layout.addView(webView, params);
		setContentView(layout, matchParentParams);

		b.remove("WEBAPP_URI");
		String destUrl = appendBundleToUrl(webAppUri, b);
		Log.d(TAG, "_________url: " + destUrl);
		
		if(!progressDialog.isShowing()) {
			progressDialog.show();
		}
		webView.loadUrl(destUrl);
		
		WebAppTracker.attach(this);
	}

	public static Map<String, String> getQueryArgs(String url) throws UnsupportedEncodingException
	{
		Map<String, String> res = new LinkedHashMap<String, String>();

		String query = url;
		if( query.contains("?") ) {
			query = query.substring(query.indexOf("?") + 1);
		}
			
	    for (String param : query.split("&")) 
	    {
	        int pos = param.indexOf("=");
	        
	        String key = pos > 0 ? URLDecoder.decode(param.substring(0, pos), "UTF-8") : param;
	        String value = pos > 0 && param.length() > pos + 1 ? URLDecoder.decode(param.substring(pos + 1), "UTF-8") : null;
	        res.put(key, value);
	    }
	    
	    return res;
	}
	
	/**
	 * Joins each extra as key=value with "&", URL-encoding only the value's toString; a null extra
	 * becomes an empty value. Key order follows the bundle's keySet.
	 */
	private static String appendBundleToUrl(String url, Bundle b)
	{
		String args = "";
		for (String key : b.keySet()) 
		{
			if( args.length() > 0 ) {
				args += "&";
			}
		    Object obj = b.get(key);
		    if( obj == null ) {
		    	obj = "";
		    }
		    try {
				args += key + "=" + URLEncoder.encode(obj.toString(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		return url + "?" + args;
	}

	/**
	 * The launching intent's int "Action" (0 if absent) and the given result are copied into an
	 * ACTION_SEND intent that onBackPressed sets as the activity result.
	 */
	private Intent buildResultIntent(int result) {
		Intent resultIntent = new Intent(Intent.ACTION_SEND);
		Intent originatingIntent = getIntent();
		int action = originatingIntent.getIntExtra("Action", 0);
		resultIntent.putExtra("Action", action);
		resultIntent.putExtra("Result", result);
		return resultIntent;
	}

	/**
	 * LocalBroadcastManager delivers only to receivers in this process; finish() only schedules
	 * the close, so callers still tear down the web view afterwards.
	 */
	private void finishWithBroadcast(Intent broadcastIntent) {
		Log.d(TAG, "finishActivity, finishActivity paramIntent: " + broadcastIntent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
		finish();
	}
	
	/**
	 * Converts play_match query arguments into broadcast extras. Numeric fields go through
	 * Long.parseLong, which throws NumberFormatException for a missing or non-numeric value; the
	 * play_match branch does not catch it. Only START_DATE falls back: "abc" becomes the current
	 * time in milliseconds. EXTRA_IS_PUBLIC is true only for "true" in any case. String fields
	 * pass through as they are, null if absent.
	 */
	private static Intent buildMatchIntent(Map<String, String> urlArgs) {

		Intent launchMatchIntent = new Intent("RENSANOR_BROADCAST");

		launchMatchIntent.putExtra( "EXTRA_IS_FROM_WEBAPP", true );
		launchMatchIntent.putExtra( "MATCH_ID", Long.parseLong(urlArgs.get("MATCH_ID")) );
		launchMatchIntent.putExtra( "GAME_ID", Long.parseLong(urlArgs.get("GAME_ID")) );
		launchMatchIntent.putExtra( "SEED_0", Long.parseLong(urlArgs.get("SEED_0")) );
		launchMatchIntent.putExtra( "SEED_1", Long.parseLong(urlArgs.get("SEED_1")) );
		launchMatchIntent.putExtra( "SEED_2", Long.parseLong(urlArgs.get("SEED_2")) );
		launchMatchIntent.putExtra( "PLAY_ID", Long.parseLong(urlArgs.get("PLAY_ID")) );
		try {
			launchMatchIntent.putExtra("START_DATE", Long.parseLong(urlArgs.get("START_DATE")));
		} catch (NumberFormatException e) {
			launchMatchIntent.putExtra("START_DATE", System.currentTimeMillis());
		}
		launchMatchIntent.putExtra( "PARTICIPANT_ID", Long.parseLong(urlArgs.get("PARTICIPANT_ID")) );
		launchMatchIntent.putExtra( "PARTICIPANT_NAME", urlArgs.get("PARTICIPANT_NAME") );
		launchMatchIntent.putExtra( "PARTICIPANT_PROFILE_PICTURE", urlArgs.get("PARTICIPANT_PROFILE_PICTURE") );
		
		launchMatchIntent.putExtra( "EXTRA_USER_KEY", Long.parseLong(urlArgs.get("EXTRA_USER_KEY")) );
		launchMatchIntent.putExtra( "EXTRA_PARTICIPANTS", urlArgs.get("EXTRA_PARTICIPANTS") );
		
		launchMatchIntent.putExtra( "EXTRA_IS_PUBLIC", Boolean.parseBoolean(urlArgs.get("EXTRA_IS_PUBLIC")) );
		launchMatchIntent.putExtra( "EXTRA_MAX_PARTICIPANTS", Long.parseLong(urlArgs.get("EXTRA_MAX_PARTICIPANTS")) );
		
		launchMatchIntent.putExtra( "EXTRA_CURRENCY_STRING", urlArgs.get("EXTRA_CURRENCY_STRING") );
		launchMatchIntent.putExtra( "EXTRA_STAKE", urlArgs.get("EXTRA_STAKE") );
		launchMatchIntent.putExtra( "EXTRA_CUSTOM_STAKE", urlArgs.get("EXTRA_CUSTOM_STAKE") );
		
		launchMatchIntent.putExtra( "EXTRA_TOTAL_POT", urlArgs.get("EXTRA_TOTAL_POT") );

		launchMatchIntent.putExtra( "AT", urlArgs.get("AT") );
		launchMatchIntent.putExtra( "GAME_SETTINGS", urlArgs.get("GAME_SETTINGS") );
		
		launchMatchIntent.putExtra( "EXTRA_REPLAY_SETTINGS", urlArgs.get("EXTRA_REPLAY_SETTINGS") );
	
		return launchMatchIntent;
	}
	
	// Handles gumblersdk:// command URLs coming from the web app; returns true if the URL was consumed.
	private boolean handleWebAppCall(final String url) {
		Log.d(TAG, "checkFunctionCalls: " + url);
		String[] split = url.split("\\?");
		String cmd = "";
		if( split.length > 0 ) {
			cmd = split[0];
		}
		
		if(cmd.equals("gumblersdk://exit_webapp")) {
			
			Intent broadcastIntent = new Intent("RENSANOR_BROADCAST");
			broadcastIntent.putExtra( "EXTRA_IS_FROM_WEBAPP", true );
			broadcastIntent.putExtra( "EXIT_WEB_APP", true );
        	finishWithBroadcast(broadcastIntent);
    		// These run right away, because finish() has only been requested.
    		webView.setVisibility(View.GONE);
    		webView.invalidate();
        	webView.destroy();
			return true;
		} else if(cmd.equals("gumblersdk://open_url")) {
			
			// The remainder starts with "?", which getQueryArgs strips.
			String query = url.substring("gumblersdk://open_url".length());
			
			try {
				Map<String, String> argsMap = getQueryArgs(query);
				String openUrl = argsMap.get("URL");
				
				// The URL opens in an outside app through ACTION_VIEW while the web view stays on
				// its page.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl)));
				return true;
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// True is returned even after a decode failure, so a command URL is never loaded as a
			// page.
			return true;
			
		} else if(cmd.equals("gumblersdk://change_url_show_back")) {
			String query = url.substring("gumblersdk://change_url_show_back".length());
			
			try {
				Map<String, String> argsMap = getQueryArgs(query);
				String openUrl = argsMap.get("URL");
				// These locals shadow the backUrl and backText fields, which is why the fields are
				// set through this.
				String backUrl = argsMap.get("BACK_URL");
				String backText = argsMap.get("BACK_TEXT");
				
				// The sensor decides orientation while the alternate page is shown; the back bar
				// restores savedOrientation.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				this.backText.setText(backText);
				this.backBar.setVisibility(View.VISIBLE);
				this.backUrl = backUrl;
				if(!progressDialog.isShowing()) {
					progressDialog.show();
				}
				webView.loadUrl(openUrl);
				WebAppTracker.update();
				return true;
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return true;
			
		} else if(cmd.equals("gumblersdk://play_match")) {
        	String query = url.substring("gumblersdk://play_match".length());
        	try {
        		Map<String, String> playMatchUrlArgs = getQueryArgs(query);
    			
        		Intent resultIntent = buildMatchIntent(playMatchUrlArgs);
    			finishWithBroadcast(resultIntent);
        		webView.setVisibility(View.GONE);
        		webView.invalidate();
            	webView.destroy();
    		} catch (UnsupportedEncodingException e) {
    			Log.e(TAG, "Exception: ", e);
    		}
        	return true;
		} else if(cmd.equals("gumblersdk://do_stuff")) {
			// The "what" argument is forwarded as EXTRA_DO_STUFF_WHAT before the activity closes.
			String query = url.substring("gumblersdk://do_stuff".length());
			try {
				Map<String, String> doStuffUrlArgs = getQueryArgs(query);
				String what = doStuffUrlArgs.get("what");

				Intent broadcastIntent = new Intent("RENSANOR_BROADCAST");
				broadcastIntent.putExtra("EXTRA_IS_FROM_WEBAPP", true);
				broadcastIntent.putExtra("EXTRA_DO_STUFF_WHAT", what);
				finishWithBroadcast(broadcastIntent);
				webView.setVisibility(View.GONE);
				webView.invalidate();
				webView.destroy();
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Exception: ", e);
			}
			return true;
		}
		
		// False lets shouldOverrideUrlLoading go on with its own checks.
		return false;
	}
	
	/**
	 * Both fields refer to the enclosing activity, since the only construction passes this from
	 * onCreate.
	 */
	final class ActivityWebViewClient extends WebViewClient {
		private WebUiActivity hostActivity;
		private WebUiActivity activity = WebUiActivity.this;
		
		public ActivityWebViewClient(WebUiActivity hostActivity) {
			this.hostActivity = hostActivity;
		}

		@Override
		public final void onLoadResource(WebView webView, String url) {
			Log.d("MyWebViewClient", "onLoadResource url: " + url);
			super.onLoadResource(webView, url);
		}

		@Override
		public final boolean shouldOverrideUrlLoading(final WebView webView, String url) {
			Log.d("MyWebViewClient", "shouldOverrideUrlLoading url: " + url);

			if( hostActivity.handleWebAppCall(url) ) {
				return true;
			}
			
			if (url.startsWith("mailto:")) {
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				activity.context.startActivity(intent);
			    return true;
			}
			
			if (url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				activity.context.startActivity(intent);
			    return true;
			}
			
			if( !activity.progressDialog.isShowing() ) {
				activity.progressDialog.show();
			}

			boolean isWww = Uri.parse(url).getScheme().toLowerCase().startsWith("www");
			boolean isHttp = Uri.parse(url).getScheme().toLowerCase().startsWith("http");
			boolean isHttps = Uri.parse(url).getScheme().toLowerCase().startsWith("https");
			if (!isWww && !isHttp && !isHttps) {
				try {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					activity.startActivity(i);
				} catch (Exception e) {
					
					// Acts like a back-bar tap, returning to backUrl if one is set and hiding the
					// bar.
					final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				        @Override
				        public final void onClick(DialogInterface dialog, int which) {
				        	if( activity.backUrl != null ) {
								activity.setRequestedOrientation(activity.savedOrientation);
								if(!activity.progressDialog.isShowing()) {
									activity.progressDialog.show();
								}
								activity.webView.loadUrl(activity.backUrl);
								activity.backUrl = null;
								WebAppTracker.update();
							}
							activity.backBar.setVisibility(View.GONE);
				        }
				    };
					
					activity.showYesNoAlertDialog(
							Strings.get(8),
							e.getMessage(), 
							Strings.get(9), null, okListener, okListener, false);
				}
				return true;
			}

			return false;
		}

		/**
		 * The progress dialog is dismissed after every finished page, and CookieSyncManager
		 * flushes cookies to storage.
		 */
		@Override
		public final void onPageFinished(WebView view, String url) {
			WebAppTracker.update();
			if( activity.progressDialog.isShowing() ) {
				activity.progressDialog.dismiss();
			}
			CookieSyncManager.getInstance().sync();
		}
		
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.d(TAG, "Web View error: " + errorCode + " / " + description + " / " + failingUrl);
		}

		@Override
		public final void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
			// Any certificate error cancels the load, so such pages never show.
			handler.cancel();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        if(requestCode != INPUT_FILE_REQUEST_CODE || filePathCallback == null) {
	            super.onActivityResult(requestCode, resultCode, intent);
	            return;
	        }

            Uri[] results = null;

            if (resultCode == Activity.RESULT_OK) {
                if (intent == null) {
                    if(cameraImagePath != null) {
                        results = new Uri[]{Uri.parse(cameraImagePath)};
                    }
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }

            filePathCallback.onReceiveValue(results);
            // Clearing the callback lets the next file chooser start without answering a stale
            // one.
            filePathCallback = null;
	        
	    }
	}
	
	/**
	 * The name is "JPEG_", the local time as yyyyMMdd_HHmmss, "_", then the digits createTempFile
	 * adds, ending in ".jpg", in the public Pictures directory. IOException follows if that
	 * directory cannot be written.
	 */
	private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",         /* suffix */
            storageDir      /* directory */
        );
        return imageFile;
    }
	
	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_OK, buildResultIntent(0));
		
		Rensanor.getBadgeNumber(null);
		
		webView.setVisibility(View.GONE);
		webView.invalidate();
		webView.destroy();
		finish();
	}
	
    /**
     * The positive button calls rightButtonListener, and the negative button only dismisses the
     * dialog. With cancelable false, the back key and outside touches do not close it.
     */
    public AlertDialog showYesNoAlertDialog(String title, String message,
			String buttonText1, String buttonText2,
			DialogInterface.OnClickListener rightButtonListener,
			DialogInterface.OnClickListener leftButtonListener,
			boolean cancelable) {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
	        @Override
	        public final void onClick(DialogInterface dialog, int which) {
	        	dialog.dismiss();
	        }
	    };
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, buttonText1, rightButtonListener);
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, buttonText2, okListener);
		alertDialog.show();
		alertDialog.setCancelable(cancelable);
		return alertDialog;
	}
}
