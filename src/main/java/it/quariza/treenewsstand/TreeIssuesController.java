/*
 * Handles the newsstand menu actions (refresh, app-user login and logout, promo codes, restore
 * purchases, edit mode) and the subscription login, registration and activation flow. Menu
 * handlers open dialogs or start the async tasks from TreeWebServicesImpl, and those tasks report
 * back through the did... callbacks and promoCodeGotResponse. The callbacks save or clear
 * credentials and then call handleUpdate to refresh the shelf. Credentials are shared through the
 * CredentialsSource taken from the activity, and edit mode is shared through an observable flag.
 * The download-all and update-all features keep their dialog, list view and counter in fields,
 * because listeners and the delayed download runnable read them after the building method returns.
 */
package it.quariza.treenewsstand;

import static it.quariza.Shared.getNewsstand;
import static it.quariza.Shared.getWebServices;
import static it.quariza.treenewsstand.utils.AlertUtils.simpleAlertDialog;
import static it.quariza.treenewsstand.utils.AlertUtils.simpleAlertDialog_center;
import static it.quariza.treenewsstand.utils.NetworkUtils.isConnected;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.quariza.R;
import it.quariza.Shared.SharedBitmapCache;
import it.quariza.download.MyAdapter;
import it.quariza.download.MyDownloadAdapter;
import it.quariza.download.MyUpdateAdapter;
import it.quariza.entities.Magazine;
import it.quariza.library.Library;
import it.quariza.newsstand.Newsstand;
import it.quariza.security.BaseAppSecurity;
import it.quariza.security.BaseAppSecurity.AppUserCredentials;
import it.quariza.security.Security;
import it.quariza.security.SubscriptionAppSecurity;
import it.quariza.security.SubscriptionAppSecurity.SubscriptionUserCredentials;
import it.quariza.subscriptions.ActivationDialog;
import it.quariza.subscriptions.CredentialsSource;
import it.quariza.subscriptions.ExternalSubscription;
import it.quariza.subscriptions.LoginDialog;
import it.quariza.subscriptions.MyAlertUtils.MyProgressDialog;
import it.quariza.subscriptions.RegistrationDialog;
import it.quariza.subscriptions.SubscriptionInfo;
import it.quariza.subscriptions.SubscriptionRegistrationResponse;
import it.quariza.treenewsstand.TreeNewsstand.TreeNewsstandModel;
import it.quariza.treenewsstand.TreeWebServicesImpl.AuthenticationTask;
import it.quariza.treenewsstand.TreeWebServicesImpl.SubscriptionAuthenticationActivationTask;
import it.quariza.treenewsstand.TreeWebServicesImpl.SubscriptionAuthenticationTask;
import it.quariza.treenewsstand.TreeWebServicesImpl.SubscriptionRegistrationTask;
import it.quariza.treenewsstand.utils.ObserverUtils.WeakObservable;
import it.quariza.utils.Utils.Device;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.TreeMap;

/**
 * Serves as the menu handler, the promo-code callback, the three async security handlers and the
 * TreeIssuesState, so getState simply returns this object.
 */
public class TreeIssuesController implements
    NewsstandMenu.NewsstandMenuHandler,
    Newsstand.PromocodeCallback,
		Security.AsyncAuthenticatorHandler<BaseAppSecurity.AppUserCredentials>,
		Security.AsyncSubAuthenticatorHandler<SubscriptionAppSecurity.SubscriptionUserCredentials>,
		Security.AsyncSubRegistrationHandler<SubscriptionRegistrationResponse>,
    TreeIssuesState
    {

		/**
		 * Rewritten with the remaining item count by runnableDownload on each pass of the
		 * download-all loop.
		 */
		TextView counter_text;
		/**
		 * Set once to the number of magazines to update when the update-all dialog is built.
		 */
		TextView counter_text_1;
		/**
		 * Cancelled by runnableDownload once the download list has no items left.
		 */
		AlertDialog downloadAllDialog;
		AlertDialog updateAllDialog;
		/**
		 * Assigned only after the download-all dialog is shown, and read at click or run time by
		 * the cancel listener and runnableDownload, so it must be set before trigger_download
		 * runs.
		 */
		ListView mListView;
		ListView mListViewUpdate;

	public TreeIssuesState getState() {return this;}
	
	/**
	 * Edit-mode flag. It starts false, handleEdit toggles it, and handleUpdate and
	 * handleFolderClose reset it to false.
	 */
	private boolean deleteAllowed = false;
	private final WeakObservable deleteAllowedObservable = new WeakObservable();

	private final Activity activity;
	private final BackStage backStage;
	private CredentialsSource credentialsSource;

	/**
	 * The CredentialsSource is picked up only when the activity implements it. Otherwise it stays
	 * null, and the subscription methods that use it would then throw.
	 */
	private TreeIssuesController(Activity activity, BackStage backStage) {
	  super();
	  this.activity = activity;
	  this.backStage = backStage;
	  if (activity instanceof CredentialsSource) {
	    credentialsSource = (CredentialsSource) activity;
	  }
	}

	/**
	 * Hands the stored credentials to the activity's CredentialsSource. If they are already
	 * authenticated, it re-runs the subscription login in the background, passing false where
	 * handleSubscriptionLoginEntered passes true, so no progress or success dialog is shown.
	 */
	private TreeIssuesController(Activity activity, BackStage backStage,SubscriptionUserCredentials cred) {
	  super();
	  this.activity = activity;
	  this.backStage = backStage;
	  if (activity instanceof CredentialsSource) {
	    credentialsSource = (CredentialsSource) activity;
	    credentialsSource.setCredentials(cred);
	    if (cred.isAuthenticated()){ //handle background login subscription
	    	handleSubscriptionLoginEnteredBackGround(cred.getUser(),cred.getPassword());
	    }
	  }
	}

	
	@Override
	public boolean isDeleteAllowed() {
		return deleteAllowed;
	}
	
	@Override
	public Observable getDeleteAllowedObservable() {
		return deleteAllowedObservable;
	}
	
	/**
	 * The change test uses the old value, so it must run before the assignment. For example,
	 * setting false while already false marks no change, and the following notifyObservers then
	 * has nothing new to report.
	 */
	private void setDeleteAllowed(boolean allowed) {
		deleteAllowedObservable.changeIf(allowed != this.deleteAllowed);
		this.deleteAllowed = allowed;
		deleteAllowedObservable.notifyObservers();
	}
	
	public Activity getActivity() {
	  return activity;
	}
	
	public static TreeIssuesController create(Activity activity, BackStage treeBackStage){
		return new TreeIssuesController(activity, treeBackStage);
	}

	public static TreeIssuesController create(Activity activity, BackStage treeBackStage, SubscriptionUserCredentials cred){
		return new TreeIssuesController(activity, treeBackStage,cred);
	}

	public TreeNewsstandModel getTreeModel() {
	  return backStage.getTreeModel();
	}

	@Override
  public BackStage getBackStage() {
    return backStage;
  }
	
  @Override
  public CredentialsSource getCredentialsSource() {
    return credentialsSource;
  }

	/**
	 * Runs only when QuarizaDownloadUtils.canDownload() allows it. It invalidates the shared shelf
	 * adapter, empties the bitmap cache if the application provides one, leaves edit mode and
	 * clears the web-service memory cache before asking the newsstand to re-check online
	 * magazines. It returns whether the refresh was started.
	 */
	@Override
	public boolean handleUpdate() {
		boolean result = false;
		if (QuarizaDownloadUtils.canDownload()) {
			TreeNewsstandAdapter.SingleNewsAdapter.SHAREDINSTANCE.getAdapter().notifyDataSetInvalidated();
			if (getActivity().getApplication() instanceof SharedBitmapCache) {
				SharedBitmapCache cache = (SharedBitmapCache) getActivity().getApplication();
				cache.clearCache();
			}
			setDeleteAllowed(false);
			getWebServices(getActivity()).clearMemoryCache();
			getNewsstand(getActivity()).checkOnlineMagazines();
			result = true;
		}
	      return result;
	}
	
	/**
	 * If the shared adapter or its result is not available yet, the NullPointerException is caught
	 * and an empty list is returned instead.
	 */
	public List<Magazine> magazineToUpdate(){
		List<Magazine> result;
		try{
			result = TreeNewsstandAdapter.SingleNewsAdapter.SHAREDINSTANCE.getAdapter().magazineToCheckUpdate();
		} catch (NullPointerException npe) {
			result = new ArrayList<Magazine>();
		}
		return result;
	}
	
	/**
	 * Does nothing while offline. The same listener receives both OK and Cancel, so it has to tell
	 * the buttons apart itself.
	 */
	@Override
	public void handleLogin(DialogInterface.OnClickListener loginAlertListener) {
	  if (isConnected(getActivity())){
		  LayoutInflater factory = LayoutInflater.from(getActivity());
		  View loginDialogView = factory.inflate(R.layout.app_user_login_dialog, null);
		  AlertDialog dialog =
		      new AlertDialog.Builder(getActivity()).setTitle(R.string.app_user_login_title).setMessage(R.string.app_user_login_msg).setView(loginDialogView).setPositiveButton(R.string.alert_dialog_ok, loginAlertListener)
		          .setNegativeButton(R.string.alert_dialog_cancel, loginAlertListener).create();
		  dialog.show();
	  }
	}
	
	/**
	 * Logs out by writing empty credentials to both the tree model and saved storage, so the next
	 * start finds no user either.
	 */
	@Override
	public void handleLogout() {
	  if (isConnected(getActivity())){
  		AppUserCredentials emptyCred = new AppUserCredentials();
  		getTreeModel().setCredentials(emptyCred);
  		AppUserCredentials.save(getActivity(), emptyCred);
	    simpleAlertDialog(getActivity(), null, getActivity().getString(R.string.app_user_login_msg_logout)).show();
	  }
	}
	
	@Override
	public void handleRestorePurchases() {
		if (QuarizaDownloadUtils.canDownload()) {
			Newsstand ns = getNewsstand(getActivity());
			ns.restorePurchases();
		}
	}
	
	/**
	 * Pre-fills the entry field with the last promo code entered, read from the same preference
	 * key that handlePromoCodeEntered writes.
	 */
	@Override
	public void handlePromoCode(DialogInterface.OnClickListener promocodeAlertListener) {
		LayoutInflater factory = LayoutInflater.from(getActivity());
		View textEntryView = factory.inflate(R.layout.alert_dialog_promocode_entry, null);
		AlertDialog dialog =
		    new AlertDialog.Builder(getActivity()).setTitle(R.string.use_your_promocode).setView(textEntryView).setPositiveButton(R.string.alert_dialog_ok, promocodeAlertListener)
		        .setNegativeButton(R.string.alert_dialog_cancel, promocodeAlertListener).create();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String lastPromocode = preferences.getString("pxb_last_promocode", "");
		if(lastPromocode!=null && lastPromocode.length()>0) {
			EditText codeEditText = (EditText) textEntryView.findViewById(R.id.promocode_edit);
			codeEditText.setText(lastPromocode);
		}
	    dialog.show();
	}

	/**
	 * The previous valid-code results (code, unlocked magazine set, unlock-all flag) are wiped and
	 * committed before the new code is stored, so stale unlocks never survive a new attempt. An
	 * empty code is still saved, but no lookup is started.
	 */
	@Override
	public void handlePromoCodeEntered(String promocode) {

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		Editor prefEditor = preferences.edit();
		prefEditor.putString("pxb_last_valid_promocode", "");
		prefEditor.putStringSet("pxb_last_valid_promocode_magazines", new HashSet<String>());
		prefEditor.putBoolean("pxb_last_valid_promocode_unlock_all_magazines", false);
		prefEditor.commit();
				
		prefEditor.putString("pxb_last_promocode", promocode);
		prefEditor.commit();
		
		if(promocode.length()>0) {
			Newsstand newsstand = getNewsstand(getActivity());
			newsstand.getMagazinesForPromoCode(promocode, this);
		}
	}

	
	@Override
	public void handleLoginEntered(String user, String password) {
		AppUserCredentials newCredential = new AppUserCredentials(user, password);
		
		// Authentication
		AuthenticationTask.create(getActivity(), newCredential, this).execute();
	}

	/**
	 * Picks one message. Errors win, a null or empty list means an invalid code, and otherwise the
	 * unlocked titles are listed one per line. The single "all magazines" line replaces the list
	 * when the unlocked count reaches the online count; for example, 10 unlocked out of 10 online
	 * gives that line, while 3 out of 10 lists three titles.
	 */
	@Override
	public void promoCodeGotResponse(Newsstand newsstand, List<Magazine> magazines,
			boolean hasErrors) {
		if(hasErrors) {
			simpleAlertDialog(getActivity(), null, getActivity().getString(R.string.alert_message_error_promocode)).show();
		} else if(magazines==null || magazines.size()==0) {
			simpleAlertDialog(getActivity(), null, getActivity().getString(R.string.alert_message_invalid_promocode)).show();
		} else {
			String unlockedDialogMessage = getActivity().getString(R.string.alert_message_valid_promocode_prefix);
			if(magazines.size() >= newsstand.getOnlineMagazines().size()) {
				unlockedDialogMessage += getActivity().getString(R.string.alert_message_valid_promocode_all_magazines)+"\n";
			} else {
				for(Magazine mag : magazines) {
					unlockedDialogMessage += mag.getTitle()+"\n";
				}
			}
			simpleAlertDialog(getActivity(), getActivity().getString(R.string.alert_title_valid_promocode), unlockedDialogMessage).show();
		}
	}
	
	
	/**
	 * On success it notifies the login listener, shows the OK alert, then saves the credentials
	 * and puts them in the model. On failure only the error alert is shown and the stored
	 * credentials are left as they were.
	 */
	@Override
	public void didAuthenticate(AppUserCredentials c) {
		if (c.isAuthenticated()) {
			if(getLoginEventSource()!=null) {
				getLoginEventSource().didLoggedIn(c.getUser());
			}
			simpleAlertDialog(getActivity(), null, getActivity().getString(R.string.app_user_login_msg_loginok)).show();
			AppUserCredentials.save(getActivity(), c);
			backStage.getTreeModel().setCredentials(c);
		} else {
			simpleAlertDialog(getActivity(), null, getActivity().getString(R.string.app_user_login_msg_loginerr)).show();
		}
	}
	
	@Override
	public void handleEdit() {
		setDeleteAllowed(!isDeleteAllowed());
	}

	
	public void handleDoDelete(Magazine mag){
		Library lib = Library.getInstance(getActivity());
		lib.removeMagazine(mag);
	}
	
	public void handleFolderClose(){
		setDeleteAllowed(false);
	}
	
	/**
	 * Returns null when the activity does not implement LoginEventSource, which is why every
	 * caller checks for null first.
	 */
	public LoginEventSource getLoginEventSource() {
		if(getActivity() instanceof LoginEventSource) {
			return (LoginEventSource)getActivity();
		} else {
			return null;
		}
	}
	
	/**
	 * Static and mutable, shared by every controller instance. It is overwritten with the trimmed
	 * user name on each foreground subscription login.
	 */
	public static String STORED_USERNAME_SUBSCRIPTION = "";
	
	/**
	 * Works only while connected. The user argument becomes the dialog's pre-set code, and
	 * fromLogin travels with the dialog so that didSubActive knows whether to fire the login
	 * event.
	 */
	@Override
	public void handleSubscriptionActivation(
			android.content.DialogInterface.OnClickListener subscriptionActivationAlertListener, String user, Boolean fromLogin) {
		if (isConnected(getActivity())){
			ActivationDialog dialog = new ActivationDialog();        
	        dialog.setCode(user);
	        dialog.setFromLogin(fromLogin);
	        dialog.show(getActivity().getFragmentManager(),"act_sub");
		}
	}
	
	/**
	 * Opens the subscription login dialog only while connected. The entered data comes back
	 * through handleSubscriptionLoginEntered.
	 */
	@Override
	public void handleSubscriptionLogin(
			android.content.DialogInterface.OnClickListener subscriptionLoginAlertListener) {
	if (isConnected(getActivity())){
	    LoginDialog dialog = new LoginDialog();        
	    dialog.show(getActivity().getFragmentManager(),"login_sub");
	}
	}
	/**
	 * Opens the registration dialog only while connected. Its submission arrives in
	 * handleSubscriptionSigninEntered along with the dialog, so the dialog can be dismissed on
	 * success.
	 */
	@Override
	public void handleSubscriptionSignin(
			android.content.DialogInterface.OnClickListener subscriptionSigninAlertListener) {
	if (isConnected(getActivity())){
	    RegistrationDialog dialog = new RegistrationDialog();
		dialog.show(getActivity().getFragmentManager(),"registration");
	}
	}
	
	/**
	 * Asks for confirmation first. On Yes, empty credentials replace the current ones, and the
	 * shelf is refreshed only if saving them succeeded.
	 */
	@Override
	public void handleSubscriptionLogout() {
	  if (isConnected(getActivity())){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    builder.setMessage(getActivity().getString(R.string.are_you_sure));
	    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	      @Override
	      public void onClick(DialogInterface dialog, int which) {
	    	SubscriptionUserCredentials emptyCred = new SubscriptionUserCredentials();
	  		credentialsSource.setCredentials(emptyCred);
	  		if (SubscriptionUserCredentials.save(getActivity(), emptyCred)){
	  			handleUpdate();
	  		}
	 }
	    });
	    builder.setNegativeButton(R.string.no, null);
	    // builder.show() already displays the dialog, which is what makes the message view
	    // findable so it can be centred.
	    AlertDialog dialog = builder.show();
		((TextView)dialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
		dialog.show();
	  }
	}

	/**
	 * Creates the shared progress dialog before starting the task. It is closed later in
	 * set_and_refresh_subscriptions_credentials or in the failure branch of didSubAuthenticate.
	 */
	@Override
	public void handleSubscriptionLoginEntered(String user, String password) {
		STORED_USERNAME_SUBSCRIPTION = user.trim();
		SubscriptionUserCredentials newCredential = new SubscriptionUserCredentials(user, password);
		MyProgressDialog.getInstance(getActivity(),getActivity().getString(R.string.app_user_subscription_check_account));
		// Authentication
		SubscriptionAuthenticationTask.create(getActivity(),newCredential,this,true).execute();		
}

	public void handleSubscriptionLoginEnteredBackGround(String user, String password) {
		SubscriptionUserCredentials newCredential = new SubscriptionUserCredentials(user, password);
		// Authentication
		SubscriptionAuthenticationTask.create(getActivity(),newCredential,this,false).execute();		
	}
	/**
	 * Starts the registration task. Its result comes back in didSubRegistration together with the
	 * same dialog.
	 */
	@Override
	public void handleSubscriptionSigninEntered(SubscriptionInfo info, DialogFragment dialog) {
			// Registration
		SubscriptionRegistrationTask.create(getActivity(),info,this,dialog).execute();		
	}
	
	
	/**
	 * True only when both lists are non-null, have equal size and every entry of sirio_s is
	 * contained in mine. Two empty lists count as equal. Only containment in mine is checked, so
	 * mine [A, B] against sirio_s [A, A] also returns true.
	 */
	private boolean check_tokens(List<ExternalSubscription> mine, List<ExternalSubscription> sirio_s){
		boolean ok = false;
		if (mine != null && sirio_s != null && mine.size() == sirio_s.size()){
			ok = true;
			for (ExternalSubscription t_c : sirio_s){
				ok = mine.contains(t_c);
				if (!ok)
					break;
			}
		}
		return ok;
	}
	
	/**
	 * Stores the credentials in the activity and on disk, then refreshes and closes the progress
	 * dialog. A NullPointerException from either step is swallowed, so a background login that
	 * never opened a progress dialog still finishes quietly.
	 */
	private void set_and_refresh_subscriptions_credentials(SubscriptionUserCredentials c){
		credentialsSource.setCredentials(c);
		SubscriptionUserCredentials.save(getActivity(), c);
		try {
			handleUpdate();
			MyProgressDialog.getInstance().closeDialog();	
		} catch (java.lang.NullPointerException e){
		}		
	}
	
	/**
	 * On success, a foreground login (show_dialog true) always stores and refreshes. A background
	 * login stores and refreshes only when the returned subscription tokens differ from the ones
	 * already held, which avoids a needless shelf reload. On failure, status "1" clears the
	 * credentials and refreshes, "3" reports a connection error, and "2" keeps the returned
	 * credentials and opens activation. Any other status only closes the progress dialog.
	 */
	@Override
	public void didSubAuthenticate(SubscriptionUserCredentials c,boolean show_dialog) {
		if (c.isAuthenticated()) {
			if(getLoginEventSource()!=null) {
				getLoginEventSource().didLoggedIn(c.getUser());
			}
			if (show_dialog){
				simpleAlertDialog_center(getActivity(), null,
						getActivity().getString(R.string.app_user_login_msg_loginok)).show();
			}
			if (!show_dialog){
				if (!check_tokens(credentialsSource.getCredentials().getData(),c.getData())){
					set_and_refresh_subscriptions_credentials(c);
				}
			} else {
				set_and_refresh_subscriptions_credentials(c);
			}
		} else {
			try {
				MyProgressDialog.getInstance().closeDialog();	
			} catch (java.lang.NullPointerException e){
			}
			if (c.getStatus().equals("1")){
				simpleAlertDialog_center(getActivity(), null,
						getActivity().getString(R.string.app_user_login_msg_loginerr)).show();
				SubscriptionUserCredentials emptyCred = new SubscriptionUserCredentials();
		  		credentialsSource.setCredentials(emptyCred);
		  		SubscriptionUserCredentials.save(getActivity(), emptyCred);
		  		handleUpdate();
			} else if (c.getStatus().equals("3"))
			{
				simpleAlertDialog_center(getActivity(), null,
						getActivity().getString(R.string.app_user_login_msg_connerr)).show();				
			// token doesn't active
			} else if (c.getStatus().equals("2")){
				credentialsSource.setCredentials(c);
				// An empty code and fromLogin set to true make the later activation count as part
				// of this login.
				handleSubscriptionActivation(new SubscriptionActivationAlertListener(), "", true);
			}
		}
	}
	
	/**
	 * Status "2" means the token does not exist; the user confirms, and the activation dialog
	 * reopens with the same code and origin. "1" means an unknown user, "3" a connection error and
	 * "4" an already active token. On success the login event fires only when activation was
	 * reached from login.
	 */
	@Override
    public void didSubActive(SubscriptionUserCredentials c, String code, Boolean fromLogin) {
		if (c.isAuthenticated()){
			if (fromLogin){
				if(getLoginEventSource() != null) {
					getLoginEventSource().didLoggedIn(c.getUser());
				}
			}
			credentialsSource.setCredentials(c);
			SubscriptionUserCredentials.save(getActivity(),c);
			handleUpdate();
		} else if (c.getStatus().equals("1"))
		{	
			simpleAlertDialog_center(getActivity(), null,
					getActivity().getString(R.string.app_user_subscription_user_unknown)).show();				
		} else if (c.getStatus().equals("3"))
		{
			simpleAlertDialog_center(getActivity(), null,
					getActivity().getString(R.string.app_user_login_msg_connerr)).show();				
		} else if (c.getStatus().equals("2")) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(getActivity().getString(R.string.app_user_subscription_token_doesnt_exists));
			builder.setPositiveButton(R.string.alert_dialog_ok,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handleSubscriptionActivation(null,code,fromLogin);
				}
			}
			);
			
			AlertDialog dialog=builder.show();
			((TextView)dialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
			dialog.show();
		} else if (c.getStatus().equals("4")) {
			simpleAlertDialog_center(getActivity(), null,
					getActivity().getString(R.string.app_user_subscription_token_already_active)).show();							
		}
	}
	
	/**
	 * A progress dialog is shown only for a non-empty code. An empty or null code shows the
	 * connection-error alert instead, but the activation task is started in both cases with the
	 * current credentials.
	 */
	@Override
	public void handleSubscriptionActivationEntered(String code,Boolean fromLogin) {
		if (code!=null && !code.isEmpty()) {
			MyProgressDialog.getInstance(getActivity(),getActivity().getString(R.string.activation_progress_message));
		} else {
			simpleAlertDialog_center(getActivity(), null,
					getActivity().getString(R.string.app_user_login_msg_connerr)).show();							
		}
		SubscriptionAuthenticationActivationTask.create(getActivity(),credentialsSource.getCredentials(),code,this,fromLogin).execute();				
	}

	/**
	 * A null result is tested first so that getStatus is never called on it. Only status "0"
	 * dismisses the registration dialog, so the user can correct the form after "1" (user exists)
	 * or a connection error. Other statuses show nothing.
	 */
	@Override
	public void didSubRegistration(SubscriptionRegistrationResponse result, DialogFragment dialog) {
		if ((result == null) || (result.getStatus().equals("3"))){
			simpleAlertDialog_center(getActivity(), null,getActivity().getString(R.string.app_user_login_msg_connerr)).show();			
		} else if (result.getStatus().equals("1")){
			simpleAlertDialog_center(getActivity(), null,getActivity().getString(R.string.app_user_subscription_user_exists)).show();			
		} else if (result.getStatus().equals("0")){
			dialog.dismiss();
			simpleAlertDialog_center(getActivity(), null,getActivity().getString(R.string.subscription_registration_success)).show();					
		}
	}
	
	/**
	 * Shows the joined validation messages, such as the bulleted list built by
	 * showRegistrationErrors, under the validation title.
	 */
	@Override
	public void handleSubscriptionRegistrationError(String string) {
		simpleAlertDialog_center(getActivity(), getActivity().getString(R.string.subscription_validation_title), string).show();
	}	


	/**
	 * The cancel listener reads the mListView field rather than the local list, relying on the
	 * caller assigning it before any click. Cancelling stops the adapter, closes the dialog and
	 * releases the idle lock that handleDownloadAll took. The counter starts at the number of
	 * magazines.
	 */
	private ListView create_dialog_layout(View dialogView,final AlertDialog dialog, List<Magazine> mags){
		Button cancel_button = (Button)dialogView.findViewById(R.id.download_all_button_cancel);
		cancel_button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				((MyAdapter)mListView.getAdapter()).cancelOperation();
				dialog.cancel();
				Device.lockIdle(false, activity);
			}
		});		
		counter_text = (TextView) dialogView.findViewById(R.id.download_all_counter);
		counter_text.setText(String.valueOf(mags.size()));
		ListView listView = (ListView)dialogView.findViewById(R.id.download_all_list);
	    MyAdapter my_adapter = new MyDownloadAdapter(getActivity(),mags);
	    listView.setAdapter(my_adapter);
		return listView;
	}
	
	/**
	 * Same wiring as the download dialog, but it uses mListViewUpdate, and the update adapter also
	 * receives the list view and the cancel button.
	 */
	private ListView create_dialog_layout_update(View dialogView,final AlertDialog dialog, List<Magazine> mags){
		Button cancel_button = (Button)dialogView.findViewById(R.id.update_all_button_cancel);
		cancel_button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				((MyAdapter)mListViewUpdate.getAdapter()).cancelOperation();
				dialog.cancel();
				Device.lockIdle(false, activity);
			}
		});		
		counter_text_1 = (TextView) dialogView.findViewById(R.id.update_all_counter);
		counter_text_1.setText(String.valueOf(mags.size()));
		ListView listView = (ListView)dialogView.findViewById(R.id.update_all_list);
	    MyAdapter my_adapter = new MyUpdateAdapter(getActivity(),mags,listView,cancel_button);
	    listView.setAdapter(my_adapter);
		return listView;
	}

	/**
	 * Reset to 0 each time a download-all or update-all dialog is built.
	 */
	int itemCount = 0;
	
	
	
	/**
	 * Starts the download loop on the adapter's handler after 100 ms, so the dialog and list are
	 * laid out first.
	 */
	private void trigger_download(){
		((MyAdapter)mListView.getAdapter()).getHandler().postDelayed(runnableDownload, 100);
	}
	
	/**
	 * Each run shows the remaining item count. At zero it closes the dialog, releases the idle
	 * lock and stops. Otherwise it starts downloading the item at position 0, handing this
	 * runnable and the list view to the adapter. Exceptions in either block are swallowed, so a
	 * failed counter update still lets the download step run.
	 */
	private final Runnable runnableDownload = new Runnable(){
		public void run(){
			try {
				counter_text.setText(String.valueOf(mListView.getAdapter().getCount()));
				counter_text.requestLayout();
				if (mListView.getAdapter().getCount() == 0){
					//cancel current dialog
					downloadAllDialog.cancel();
					Device.lockIdle(false, activity);
					return ;
				}
			}catch(Exception e){};
			try{
			  //start another download
				Magazine magazine = ((MyAdapter)mListView.getAdapter()).getMagazineFromItemPosition(0);
				if (magazine != null) ((MyDownloadAdapter)mListView.getAdapter()).startDownload(magazine,this,mListView);
			} catch(Exception e){};
		}
	};
	
	/**
	 * Matches issue IDs ignoring case and returns the first match, or null when the list has none.
	 */
	private Magazine findInMagList(String issueId, List<Magazine> l){
		for (Magazine magazine : l) {
			if (magazine.getIssueID().equalsIgnoreCase(issueId)){
				return magazine;
			}
		}
		return null;
	}
	
	/**
	 * Skipped while an update dialog is already showing, and it assumes the activity is
	 * TreeIssuesQuariZaActivity. A library issue is queued, using its newsstand copy, only when
	 * the newsstand publication date is later than the library insert date; equal dates do not
	 * count. Library issues missing from the newsstand are ignored. No dialog appears when nothing
	 * qualifies.
	 */
	public void handleCheckUpdates(){
		if (updateAllDialog == null || !updateAllDialog.isShowing()) {
			List<Magazine> library_mags = ((TreeIssuesQuariZaActivity)getActivity()).getIssuesForUpdate(); 
			List<Magazine> complete_mags_in_newsstand = ((TreeIssuesQuariZaActivity)getActivity()).getAllMagsInNewsstand();    	
			List<Magazine> mags_to_update = new ArrayList<Magazine>();
			for (Magazine m : library_mags) {
				Magazine newsstand_mag = findInMagList(m.getIssueID(),complete_mags_in_newsstand); 
				if (newsstand_mag != null){
					if (newsstand_mag.getPubDate().compareTo(m.getInsertDate()) > 0){
						mags_to_update.add(newsstand_mag);
					}				
				}				
			}
			if (mags_to_update.size() != 0){
				LayoutInflater factory = LayoutInflater.from(getActivity());
				View dialogView = factory.inflate(R.layout.dialog_update_all,null);
				updateAllDialog = new AlertDialog.Builder(getActivity()).setView(dialogView)
						.setCancelable(false)
						.create();
				Device.lockIdle(true, activity);
				ListView lv = create_dialog_layout_update(dialogView,updateAllDialog,mags_to_update);		
				itemCount = 0;
				updateAllDialog.show();
				mListViewUpdate = lv;
			}		
		}
	}
	
	
	/**
	 * An empty visible list only shows a toast. Otherwise a non-cancellable dialog is built, the
	 * idle lock is taken, and mListView is assigned before trigger_download, because
	 * runnableDownload reads it.
	 */
	@Override
	public void handleDownloadAll(){
		List<Magazine> mags = ((TreeIssuesQuariZaActivity)getActivity()).getVisibleIssuesFromTree();    	
		if (mags.size() == 0){
			Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.toast_message_no_download),Toast.LENGTH_LONG).show();
		} else {
		LayoutInflater factory = LayoutInflater.from(getActivity());
		View dialogView = factory.inflate(R.layout.dialog_download_all,null);
		downloadAllDialog = new AlertDialog.Builder(getActivity()).setView(dialogView)
				.setCancelable(false)
				.create();
		Device.lockIdle(true, activity);
		ListView lv = create_dialog_layout(dialogView,downloadAllDialog,mags);		
		itemCount = 0;
		downloadAllDialog.show();
		mListView = lv;
		trigger_download();
		}
	}
	/**
	 * Copying into a TreeMap orders the messages by their integer keys. For example, {2: "b", 1:
	 * "a"} becomes "- a\n- b\n".
	 */
	public void showRegistrationErrors(Map<Integer,String> errors){
		String errs="";
		Map<Integer,String> map=new TreeMap<Integer,String>(errors);
		for (Map.Entry err : map.entrySet()) {
			errs+="- "+err.getValue()+"\n";
		}
		handleSubscriptionRegistrationError(errs);
	}
	
	/**
	 * Upgrading everything is the same as checking for updates, which builds and shows the update
	 * dialog.
	 */
	@Override
	public void handleUpgradeAll(){
		handleCheckUpdates();
	}
	
	/**
	 * Its click handler does nothing. It is passed in the status "2" branch of didSubAuthenticate.
	 */
	private class SubscriptionActivationAlertListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
		
	}

}
