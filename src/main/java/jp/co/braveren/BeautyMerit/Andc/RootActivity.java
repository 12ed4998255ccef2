/*
 * Hosts the app's web front end in a WebView and adds native features around it: tab navigation,
 * auto-login, push-token storage, in-app updates, screen brightness control, and photo or file
 * upload. onCreate may finish early; otherwise it records the brightness, asks for push permission
 * once, starts a flexible update check, sets up the WebView with the JsEvent bridge, and then
 * loads a redirect path, a login POST or the first tab. The FCM token arrives through a local
 * broadcast that is registered in onStart and unregistered in onStop. It is stored in preferences
 * named after this class, and loadUrl sends it as request headers. Update checks share
 * installStateUpdatedListener, which shows an install snackbar once a download completes, and
 * onResume repeats the check. File requests from the page are held in filePathCallback until
 * onActivityResult answers them.
 */
package jp.co.braveren.BeautyMerit.Andc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RootActivity extends FragmentActivity {

   /**
    * This value also serves as the preference key under which storeRegistrationId saves the
    * version code and getRegistrationId reads it, so changing it leaves earlier entries unread.
    */
   final static public String PROPERTY_APP_VERSION = "1.0.0";
   /**
    * Request code for every startUpdateFlowForResult call; onActivityResult ignores it because
    * only REQUEST_SELECT_FILE_CODE is handled there.
    */
   final private int  UPDATE_REQUEST_CODE = 1;

   final public static String SENDER_ID = "YOUR_SENDER_ID";
   /**
    * Tag used on log messages.
    */
   final private static String TAG = "jp.co.braveren";

   /**
    * Preference key for the FCM token. loadUrl reads it directly and skips the version check that
    * getRegistrationId applies.
    */
   private static final String PROPERTY_REG_ID = "registrationId";

   public static final int DIALOG_ID_LOADING = 0;
   public static final int DIALOG_ID_AUTH = 1;

   private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

   private WebView webView;
   private MyWebChromeClient webChromeClient;

   private String regid;
   /**
    * Stack of visited URLs. initHistory replaces it on every tab load, and onKeyDown pops from its
    * end.
    */
   protected ArrayList<String> history;

   protected DialogFragment loadingDialogFragment;
   /**
    * True only between onResume and onPause, so dialog fragment transactions are attempted only
    * while the activity is in the foreground.
    */
   private boolean fragmentEditable = false;
   /**
    * Records the requested dialog state; it is set even when showLoading or dismissLoading skips
    * the fragment call.
    */
   private boolean isShowDialog = false;

   /**
    * Brightness captured in onCreate. loadWebView restores it on each tab load, undoing any change
    * made through updateBrightness.
    */
   public float defaultBrightness;

   private static final int REQUEST_PERMISSIONS = 1000;
   private static final int REQUEST_SELECT_FILE_CODE = 1001;

   /**
    * Pending answer for the page's file input. Each callback must get one onReceiveValue and then
    * be cleared.
    */
   private ValueCallback<Uri[]> filePathCallback;
   /**
    * Content URI where the camera writes its photo. It becomes the result when the chooser returns
    * OK without a data URI.
    */
   private Uri mImageUri;


   
   // FCMトークンを受け取って保存する
   private BroadcastReceiver mTokenReceiver = new BroadcastReceiver()
   {
		@Override 	
	    public void onReceive(Context context, Intent intent)
	    {
			// The broadcast must carry extras with a "token" string; the value is saved together
			// with the current version code.
			Bundle extras = intent.getExtras();
	        String token = extras.getString("token");
	        storeRegistrationId(token);
	    }
   };

   /**
    * Registered in flexibleUpdateCheck after a flexible flow starts, and unregistered in onStop.
    * Only the DOWNLOADED status leads to the install prompt.
    */
   private final InstallStateUpdatedListener installStateUpdatedListener = new InstallStateUpdatedListener() {
      @Override
      public void onStateUpdate(InstallState state) {
         if (state.installStatus() == InstallStatus.DOWNLOADED)
            popupSnackbarForCompleteUpdate();
      }
   };

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Both flags start false so that no dialog transaction runs before onResume sets
      // fragmentEditable.
      fragmentEditable = false;
      isShowDialog = false;

      // Saved before any page can change the brightness, so loadWebView has the original value to
      // restore.
      saveBrightness();

      Intent intent = getIntent();
      // When an existing task is brought to the front, this new instance closes unless it was
      // started from a push with fromPush equal to "1". For example, a missing fromPush or "0"
      // finishes the activity.
      if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
         String fromPush = null;
         if (intent.getExtras() != null) {
            fromPush = intent.getStringExtra("fromPush");
         }
         if (fromPush == null || !"1".equals(fromPush)) {
            this.finish();
            return;
         }
      }

      SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
      // Once set, the permission step is skipped on later launches. Below API 33 no prompt is
      // made, but the flag is still stored.
      boolean requestPermission = settings.getBoolean("requestPushPermission", false);

      // プッシュ許可の確認
      if (!requestPermission) {
         // 通知権限が許可されていない場合はリクエストする
         if (Build.VERSION.SDK_INT >= 33) {
            PushPermission.checkAndRequestPermissions(this, REQUEST_PERMISSIONS);
         }

         // アプリが通知の権限をリクエストを行った旨をSharedPreferencesに保存
         SharedPreferences.Editor editor = settings.edit();
         editor.putBoolean("requestPushPermission", true);
         editor.apply();
      }
      
      // The update result arrives asynchronously, after the layout below is already set.
      flexibleUpdateCheck(this);


      setContentView(R.layout.main);
      
      CustomWebViewClient webViewClient = new CustomWebViewClient(this);
      // Sends the page's file chooser requests to showFileChooser. Returning true tells the
      // WebView that the callback will be answered.
      webChromeClient = new MyWebChromeClient(this) {
   	      @Override
		      //For Android 5.0+
          public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
              RootActivity.this.showFileChooser(filePathCallback, fileChooserParams);
              return true;
          }
      };
      webView = findViewById(R.id.web);
      webView.clearCache(true);
      webView.setVerticalScrollbarOverlay(true);
      webView.setWebViewClient(webViewClient);
      webView.setWebChromeClient(webChromeClient);

      webView.getSettings().setJavaScriptEnabled(true);
      // The page's scripts reach JsEvent through the global name "Android".
      webView.addJavascriptInterface(new JsEvent(this), "Android");

      loadingDialogFragment = new LoadingDialogFragment();
      // redirectUrl is a path appended to root_url; every tab whose marker it contains is
      // highlighted. For example, "/sp/reserve1/" contains "/sp/reserve", so child 1 is turned on.
      String redirectUrl = intent.getStringExtra("redirectUrl");
      if (redirectUrl != null && redirectUrl.length() > 0) {
         // メニューの色を整える
         LinearLayout layout = findViewById(R.id.tab_bar);
         for (int i = 0; i < layout.getChildCount(); i++) {
            layout.getChildAt(i).setBackgroundResource(R.drawable.button_shape_off);
         }
         if( redirectUrl.indexOf("/sp/top")!=-1){
            layout.getChildAt(0).setBackgroundResource(R.drawable.button_shape_on);
         }
         if( redirectUrl.indexOf("/sp/reserve")!=-1){
            layout.getChildAt(1).setBackgroundResource(R.drawable.button_shape_on);
         }
         if( redirectUrl.indexOf("/sp/shop")!=-1){
            layout.getChildAt(2).setBackgroundResource(R.drawable.button_shape_on);
         }
         if( redirectUrl.indexOf("/sp/my")!=-1){
            layout.getChildAt(3).setBackgroundResource(R.drawable.button_shape_on);
         }

         // Loaded directly on the WebView, so this request carries no token headers and history is
         // not reset.
         webView.loadUrl(getString(R.string.root_url) + redirectUrl);

         // Returning here skips both the auto-login and the default first tab.
         return;
      }

      // When stored credentials exist, the login POST replaces loading the first tab.
      if (autoLogin()) {
         return ;
      }
      loadWebView(R.id.tab1);
   }

   @Override
   protected void onStart() {
      fragmentEditable = false;
      super.onStart();
      
      LocalBroadcastManager.getInstance(this).registerReceiver(mTokenReceiver,
    	        new IntentFilter("MyFCMToken"));
   }

   @Override
   protected void onResume() {
      super.onResume();
      fragmentEditable = true;

      // Repeated on every resume so that a download that finished in the background still gets the
      // install prompt.
      checkIfUpdateFileIsDownloaded();
   }

   @Override
   protected void onPause() {
      // Called before fragmentEditable is cleared, because afterwards dismissLoading would only
      // reset isShowDialog and leave the dialog in place.
      dismissLoading();
      super.onPause();
      fragmentEditable = false;
   }
   
   @Override
   protected void onStop() {
      fragmentEditable = false;
      super.onStop();
      
      // Pairs with the registration in onStart; token broadcasts sent while the activity is
      // stopped are not received here.
      LocalBroadcastManager.getInstance(this).unregisterReceiver(mTokenReceiver);

      AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
      // Removes installStateUpdatedListener so no snackbar is built while the activity is stopped.
      if (appUpdateManager != null)
         appUpdateManager.unregisterListener(installStateUpdatedListener);
   }

   /**
    * Gets the current stored registration ID for the application.
    * <p>
    * If result is empty, no valid registration is stored.
    *
    * @return registration ID, or empty string if the registration is not
    *         complete.
    */
   @SuppressWarnings("unused")
   private String getRegistrationId() {
      final SharedPreferences prefs = getFCMPreferences();
      String registrationId = prefs.getString(PROPERTY_REG_ID, "");
      if (registrationId.isEmpty()) {
         Log.i(TAG, "Registration not found.");
         return "";
      }
      // Check if app was updated; if so, it must clear the registration ID
      // since the existing regID is not guaranteed to work with the new
      // app version.
      int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
      int currentVersion = getAppVersion(this);
      if (registeredVersion != currentVersion) {
         Log.i(TAG, "App version changed.");
         return "";
      }
      return registrationId;
   }

   /**
    * @return Application's {@code SharedPreferences}.
    */
   private SharedPreferences getFCMPreferences() {
      return getSharedPreferences(RootActivity.class.getSimpleName(), Context.MODE_PRIVATE);
   }

   /**
    * @return Application's version code from the {@code PackageManager}.
    */
   private static int getAppVersion(Context context) {
      try {
         // Flag 0 requests no extra package data; only versionCode is read.
         PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
         return packageInfo.versionCode;
      } catch (PackageManager.NameNotFoundException e) {
         // should never happen
         throw new RuntimeException("Could not get package name: " + e);
      }
   }

   /**
    * Stores the registration ID and the app versionCode in the application's
    * shared preferences.
    * @param regid registration ID to store
    */
   private void storeRegistrationId(String regid) {
      final SharedPreferences prefs = getFCMPreferences();
      int appVersion = getAppVersion(this);
      Log.i(TAG, "Saving regId on app version " + appVersion);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString(PROPERTY_REG_ID, regid);
      editor.putInt(PROPERTY_APP_VERSION, appVersion);
      // commit writes synchronously, so the token is on disk before onReceive returns.
      editor.commit();
   }

   /**
    * Clears history, restores the saved brightness and maps a tab view ID to its path. Any other
    * ID leaves url empty, and that empty string is still passed to loadUrl.
    */
   private void loadWebView(int id) {

      initHistory();

      WindowManager.LayoutParams params = getWindow().getAttributes();
      params.screenBrightness = defaultBrightness;
      getWindow().setAttributes(params);

      String url = "";
      if (id == R.id.tab1) {
         url = getString(R.string.root_url) + "/sp/";
      } else if (id == R.id.tab2) {
         url = getString(R.string.root_url) + "/sp/reserve1/";
      } else if (id == R.id.tab3) {
         url = getString(R.string.root_url) + "/sp/shop/";
      } else if (id == R.id.tab4) {
         url = getString(R.string.root_url) + "/sp/my/top/";
      }

      loadUrl(url);
   }

   private boolean autoLogin() {
      // 認証情報が残っていた場合、自動的にログインしてしまう。
      SharedPreferences pref = getSharedPreferences("Auth", Context.MODE_PRIVATE);

      String shopId = pref.getString("shopId", null);
      String loginId = pref.getString("loginId", null);
      String password = pref.getString("password", null);

      // All three values must be present. They are form-encoded and POSTed as the request body;
      // for example, a login ID "a b" is sent as "a+b".
      if ((shopId != null) && (loginId != null) && (password != null)) {
         String query = "shop_code=" + URLEncoder.encode(shopId)
            + "&login_id=" + URLEncoder.encode(loginId)
            + "&password=" + URLEncoder.encode(password);
         webView.postUrl(getString(R.string.root_url) + "/sp/login/", query.getBytes());
         return true;
      }
      return false;
   }

   /**
    * shopId is kept. Removing loginId and password is enough to make autoLogin return false on the
    * next start.
    */
   protected void clearAuth() {
      SharedPreferences pref = getSharedPreferences("Auth", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = pref.edit();

      editor.remove("token");
      editor.remove("loginId");
      editor.remove("password");

      editor.commit();
   }

   public void onClickMenu(View view) {
      // タブの色を整える
      LinearLayout layout = findViewById(R.id.tab_bar);
      // Every tab is first reset to the off shape, so only the tapped view ends up highlighted.
      for (int i = 0; i < layout.getChildCount(); i++) {
         layout.getChildAt(i).setBackgroundResource(R.drawable.button_shape_off);
      }

      view.setBackgroundResource(R.drawable.button_shape_on);
      // The tapped view's ID selects the page in loadWebView.
      loadWebView(view.getId());
   }

   protected void initHistory() {
      history = new ArrayList<String>();
   }

   public void loadUrl(String url) {
      // An empty string is sent when no token is stored. The same value goes out under two header
      // names, and the headers apply only to this top-level load.
      String registrationId = getFCMPreferences().getString(PROPERTY_REG_ID, "");
      Map<String, String> additionalHeaders = new HashMap<String, String>();
      additionalHeaders.put("Registration-Identifier", registrationId);
      Log.i(TAG, "Sending registrationID = " + registrationId);
      additionalHeaders.put("Push-Token", registrationId);
      additionalHeaders.put("App-Id", getPackageName());
      additionalHeaders.put("Android-Token", "true");
      webView.loadUrl(url, additionalHeaders);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // If root_url contains any digit, the menu gets no entries.
      if(getString(R.string.root_url).matches(".*\\d.*")) {
         // ログアウトを表示しない
         return true;
      }
      boolean result = super.onCreateOptionsMenu(menu);
      menu.addSubMenu(0, 1, 0, "店舗一覧");
      return result;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Any menu item logs out. The logout page is requested first, and stored credentials are
      // cleared right after.
      String url = getString(R.string.root_url) + "/sp/logout/";
      loadUrl(url);
      clearAuth();
      return super.onOptionsItemSelected(item);
   }

   public void showLoading() {
      // The isAdded and isVisible checks keep the same fragment instance from being shown twice.
      if(loadingDialogFragment!=null && loadingDialogFragment instanceof DialogFragment && !isShowDialog && fragmentEditable){
         if(!loadingDialogFragment.isVisible() && !loadingDialogFragment.isAdded()){
            loadingDialogFragment.show(getSupportFragmentManager(), "loading");
         }

      }
      // Set even when the show was skipped, for example while paused, so a later dismissLoading
      // can still reset it.
      isShowDialog = true;
   }

   public void dismissLoading() {
      if(loadingDialogFragment!=null && loadingDialogFragment instanceof DialogFragment && isShowDialog && fragmentEditable) {
         // Dismisses only if the fragment is attached or visible; otherwise only the flag is
         // cleared.
         if (loadingDialogFragment.isVisible() || loadingDialogFragment.isAdded()) {
            loadingDialogFragment.dismiss();
         }
      }
      isShowDialog = false;
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back is handled here only while the WebView reports history; otherwise the default key
      // handling runs.
      if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
         if (history.size() > 1) {
            // The current page is dropped, and the previous entry is read and also removed, so the
            // stack shrinks by two. For example, [A, B, C] loads B and leaves [A]. With one entry
            // or none, the key is consumed and nothing loads.
            history.remove(history.size() - 1);
            String url = history.get(history.size() - 1);
            history.remove(history.size() - 1);

            // On the grouped login page, back is consumed after the entries have already been
            // removed.
            if (webView.getUrl().indexOf("salon-app.example/sp/login/?group=") != -1) {
               return true;
            }

            // A login URL without a group parameter is replaced by the grouped login page built
            // from group_key.
            if (url.indexOf("/login/") != -1 && url.indexOf("group=") == -1) {
               url = getString(R.string.root_url) + "/sp/login/?group=" + getString(R.string.group_key);
               loadUrl(url);
               Log.i(TAG, "History back with login.");
               return true;
            }

            loadUrl(url);
         }
         return true;
      }
      return super.onKeyDown(keyCode, event);
   }

   /**
    * Reads the window's current override value; a negative value means no override is set.
    */
   private void saveBrightness() {
      WindowManager.LayoutParams params = getWindow().getAttributes();
      defaultBrightness = params.screenBrightness;
   }

   public void updateBrightness(float brightness) {
      // Posted to the UI thread because window attributes can only be changed there, which lets
      // callers use any thread.
      this.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // Values from 0 to 1 set the level, and a negative value returns control to the system
            // setting.
            params.screenBrightness = brightness;
            getWindow().setAttributes(params);
         }
      });
   }

   /**
    * Static nested class, so the framework can recreate it after configuration changes through its
    * no-argument constructor.
    */
   public static class LoadingDialogFragment extends DialogFragment {
      @Override
      public Dialog onCreateDialog(Bundle savedInstanceState) {
         AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
         dlgBuilder.setMessage("Loading...");
         return dlgBuilder.create();
      }
   }

   /*
       即時アップデートのチェック
   */
   public void immediateUpdateCheck(Context context){
      final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
      Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
      appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
         @Override
         public void onSuccess(AppUpdateInfo appUpdateInfo) {

            if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
               // If an in-app update is already running, resume the update.
               try {
                  //アップデートの状態を再開
                  appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, (Activity) context, UPDATE_REQUEST_CODE);
               } catch (IntentSender.SendIntentException e) {
                  e.printStackTrace();
               }
            }

            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
               try {
                  //インメディエイトアップデートを起動
                  appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, (Activity) context, UPDATE_REQUEST_CODE);
               } catch (IntentSender.SendIntentException e) {
                  e.printStackTrace();
               }
            }
         }
      });
   }

   /*
      アプリ起動時のアップデートチェック
   */
   public void flexibleUpdateCheck(Context context) {
      // Only a success listener is attached, so a failed info request has no effect here.
      final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
      Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
      appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {

         @Override
         public void onSuccess(AppUpdateInfo appUpdateInfo) {
            // Checks that the platform will allow the specified type of update.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
               try {
                  appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, (Activity)context, UPDATE_REQUEST_CODE);
               } catch (IntentSender.SendIntentException e) {
                  e.printStackTrace();
               }
               // The listener is registered only after a flexible flow has been started.
               appUpdateManager.registerListener(installStateUpdatedListener);
            } }
      });
   }
   /*
       アップデート完了
   */
   private void popupSnackbarForCompleteUpdate() {
      final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
      // LENGTH_INDEFINITE keeps the snackbar on screen until its action is used.
      Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
         "更新ファイルがダウンロードできました。",
         Snackbar.LENGTH_INDEFINITE);
      snackbar.setAction("インストール", new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // completeUpdate installs the downloaded update, which restarts the app.
            appUpdateManager.completeUpdate();
         }
      });
      snackbar.show();
   }

   private void checkIfUpdateFileIsDownloaded() {
      final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
      Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
      appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
         @Override
         public void onSuccess(AppUpdateInfo appUpdateInfo) {
            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
               popupSnackbarForCompleteUpdate();
            }
         }
      });
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
      super.onActivityResult(requestCode, resultCode, intent);
      // Results from update flows arrive here too, but they are ignored.
      if (requestCode != REQUEST_SELECT_FILE_CODE) {
         return;
      }
      if (this.filePathCallback != null) {
         if (resultCode == RESULT_OK) {
            // 結果
            Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
            if (results == null) {
               results = new Uri[]{ mImageUri };
            }
            // 戻る
            this.filePathCallback.onReceiveValue(results);
         } else {
            // A cancelled pick answers null, which releases the page's file input.
            this.filePathCallback.onReceiveValue(null);
         }
         // Cleared so that no second result can be delivered to the same callback.
         this.filePathCallback = null;
      }
   }

   private void showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
      // 昔のバージョンがあったら昔を消して新しいものをセットする
      if (this.filePathCallback != null) {
         // The earlier request is answered with null before being replaced.
         this.filePathCallback.onReceiveValue(null);
      }
      this.filePathCallback = filePathCallback;

      // When the permission check returns false, this request is cancelled at once; the user has
      // to start the upload again after granting permission.
      if (!CameraPermission.checkAndRequestPermissions(this, REQUEST_PERMISSIONS)) {
         this.filePathCallback.onReceiveValue(null);
         this.filePathCallback = null;
         return;
      }

      // ファイル選択
      Intent chooserIntent = Intent.createChooser(fileChooserParams.createIntent(), "写真の選択");

      // カメラでの撮影
      try {
         // A new target URI for every chooser opening, so an earlier photo is not overwritten.
         mImageUri = createImageFile();

         Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
         takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);

         // カメラのインテントをチューザーの先頭に追加
         chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { takePictureIntent });
      } catch (IOException e) {
         // 撮影インテントに失敗時にはファイル選択のみ
         mImageUri = null;
      }
      // The result comes back in onActivityResult under REQUEST_SELECT_FILE_CODE.
      this.startActivityForResult(chooserIntent, REQUEST_SELECT_FILE_CODE);
   }

   private Uri createImageFile() throws IOException {

      // App-specific external DCIM directory; no file is created here, because the camera app
      // writes it.
      File storageDir = this.getExternalFilesDir(Environment.DIRECTORY_DCIM);
      // The name has one-second resolution, so two captures in the same second use the same file
      // name.
      String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
      String fileName = String.format("MyApp_%s.jpg", timeStamp);
      File imageFile = new File(storageDir, fileName);
      // The authority must match a FileProvider declared as the package name plus ".fileprovider";
      // otherwise getUriForFile throws IllegalArgumentException.
      return FileProvider.getUriForFile(this, getApplicationContext().getPackageName()+".fileprovider", imageFile);
   }
}
