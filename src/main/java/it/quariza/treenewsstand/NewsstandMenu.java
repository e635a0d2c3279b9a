/*
 * Drives the newsstand options menu: create() binds a NewsstandMenuView to an already inflated
 * menu, subscribes it to the activity's network monitor, runs setup() to set item visibility and
 * click listeners, then reads feature flags from TreeIssuesQuariZaActivity. Item clicks go through
 * onMenuItemClick to the NewsstandMenuHandler delegate, and the dialog listeners read values typed
 * into alert dialogs and pass them to the same delegate. Network notifications call
 * showNetworkStatus, which enables or disables the network-dependent items. The view also
 * implements the handler interface itself by forwarding every call to its delegate.
 */
package it.quariza.treenewsstand;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;

import it.quariza.R;
import it.quariza.Shared;
import it.quariza.entities.Magazine;
import it.quariza.newsstand.Newsstand;
import it.quariza.preferences.AppSettingsManager;
import it.quariza.subscriptions.CredentialsSource;
import it.quariza.subscriptions.SubscriptionInfo;
import it.quariza.treenewsstand.utils.NetworkUtils;
import it.quariza.utils.DLog;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class NewsstandMenu {
 
	/**
	 * Holds the menu, the flags read at creation and one instance of each dialog listener, so
	 * every click on an item hands the delegate the same listener object.
	 */
	public static class NewsstandMenuView implements MenuItem.OnMenuItemClickListener, NewsstandMenuHandler {
		
		/**
		 * Only the positive button is acted on: it reads the text of R.id.promocode_edit inside
		 * the dialog that fired the click and passes it to the delegate untrimmed. Any other
		 * button does nothing.
		 */
		private class PromocodeAlertListener implements DialogInterface.OnClickListener {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// The cast needs this listener to be attached to an AlertDialog whose content
					// includes the promocode_edit view.
					AlertDialog alertDialog = (AlertDialog) dialog;
					EditText promocodeEdit = (EditText) alertDialog.findViewById(R.id.promocode_edit);
					String code = promocodeEdit.getText().toString();
					delegate.handlePromoCodeEntered(code);
				default:
					;
				}

			}
		}

		/**
		 * The notification payload is ignored; each update re-reads the connection state through
		 * showNetworkStatus.
		 */
		private class NetworkStatusObserver implements Observer {

			@Override
			public void update(final Observable observable, final Object data) {
				showNetworkStatus();
			}
			
		}

		/**
		 * On the positive button, the username and password views of the dialog are read as typed,
		 * with no trimming or empty check, and handed to the delegate together.
		 */
		private class LoginAlertListener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					AlertDialog alertDialog = (AlertDialog) dialog;
					EditText usernameText = (EditText) alertDialog
							.findViewById(R.id.username);
					EditText passwordText = (EditText) alertDialog
							.findViewById(R.id.password);
					String username = usernameText.getText().toString();
					String password = passwordText.getText().toString();
					delegate.handleLoginEntered(username, password);
					break;
				default:
				}

			}

		}

		/**
		 * Ignores every button, so a dialog given this listener sends nothing to the delegate
		 * through it.
		 */
		private class SubscriptionLoginAlertListener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {

			}

		}

		
		/**
		 * Unlike the promo code, the activation code is trimmed before use, and isLogged is always
		 * passed as false from here.
		 */
		public class SubscriptionActivationAlertListener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch(which){
				case AlertDialog.BUTTON_POSITIVE:
					AlertDialog alertDialog = (AlertDialog) dialog;
					EditText code_text_edit = (EditText)alertDialog.findViewById(R.id.code);
					String code = code_text_edit.getText().toString().trim();
					delegate.handleSubscriptionActivationEntered(code, false);
					break;
				default:
				}
				
			}
		}
		
		/**
		 * Ignores every button, like the subscription login listener.
		 */
		private class SubscriptionSigninAlertListener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {

				
			}
		}

		
		/**
		 * Receives every action this view starts; the view keeps no account or purchase state of
		 * its own.
		 */
		private final NewsstandMenuHandler delegate;
		private final DialogInterface.OnClickListener promocodeAlertListener;
		private final DialogInterface.OnClickListener loginAlertListener;
		private final DialogInterface.OnClickListener subscriptionLoginAlertListener;
		private final DialogInterface.OnClickListener subscriptionSigninAlertListener;
		private final DialogInterface.OnClickListener subscriptionActivationAlertListener;

		/**
		 * Set by create(); the busy and network methods look their items up here, so they can only
		 * run once create() has set it.
		 */
		private Menu menu;
		/**
		 * These flags stay false until create() reads them from TreeIssuesQuariZaActivity.
		 */
		private boolean privateAreaEnabled = false; // default
		private boolean subscriptionAreaEnabled = false; // default
		private boolean subscriptionRegistrationEnabled = false; // default
		private boolean downloadAllEnabled = false;
		private boolean upgradeAllEnabled = false;
		private boolean shouldHideLibrary = false; 

		/**
		 * Assigned only when the activity implements NetworkUtils.NetworkMonitoringObservable;
		 * create() and showNetworkStatus dereference it without a null check.
		 */
		private NetworkUtils.NetworkStatusObservable networkStatus;

		private final NetworkStatusObserver networkStatusObserver = new NetworkStatusObserver();

		
		/**
		 * Built lazily by setup() and kept, so later setup calls unregister and re-register this
		 * same instance.
		 */
		Newsstand.NewsstandCallback newsstandCallback;
		/**
		 * Copied from subscriptionRegistrationEnabled in create(); no separate setting is read for
		 * it.
		 */
		private boolean subscriptionRegistrationTokenEnabled = false;
				
		/**
		 * Private so that instances come only from create(), which supplies the menu and network
		 * source the other methods rely on.
		 */
		private NewsstandMenuView(final NewsstandMenuHandler delegate) {
			this.delegate = delegate;
			this.promocodeAlertListener = new PromocodeAlertListener();
			this.loginAlertListener = new LoginAlertListener();
			this.subscriptionLoginAlertListener = new SubscriptionLoginAlertListener();
			this.subscriptionSigninAlertListener = new SubscriptionSigninAlertListener();
			this.subscriptionActivationAlertListener = new SubscriptionActivationAlertListener();
		}
		

		public DialogInterface.OnClickListener getPromocodeAlertListener() {
			return promocodeAlertListener;
		}

		public DialogInterface.OnClickListener getLoginAlertListener() {
			return loginAlertListener;
		}

		private DialogInterface.OnClickListener getSubscriptionLoginAlertListener() {
			return subscriptionLoginAlertListener ;
		}
		
		private DialogInterface.OnClickListener getSubscriptionSignInAlertListener(){
			return subscriptionSigninAlertListener;
		}
		
		private DialogInterface.OnClickListener getSubscriptionActivationAlertListener(){
			return subscriptionActivationAlertListener;
		}
		
		
		/**
		 * Expects the menu to be inflated already, since setup() looks each item up by id and
		 * calls methods on most of them directly.
		 */
		public static NewsstandMenuView create(Activity activity,
				final Menu menu, final MenuInflater inflater,
				final NewsstandMenuHandler delegate) {
			final NewsstandMenuView menuHandler = new NewsstandMenuView(delegate);
			menuHandler.menu = menu;

			
			if (activity instanceof NetworkUtils.NetworkMonitoringObservable) {
				menuHandler.networkStatus = ((NetworkUtils.NetworkMonitoringObservable) activity)
						.getNetworkMonitorObservable();
			}
			// The observer is registered before setup(), so connectivity changes reach this view
			// from the moment it is built.
			menuHandler.networkStatus.addObserver(menuHandler.networkStatusObserver);
			// setup() runs before the flags below are assigned, so during this first pass it sees
			// their false defaults; a later setup() call sees the values read here.
			menuHandler.setup(activity, menu, inflater);
			
			menuHandler.privateAreaEnabled = TreeIssuesQuariZaActivity
					.isPrivateAreaEnabled(activity);
			menuHandler.subscriptionAreaEnabled = TreeIssuesQuariZaActivity
					.isSubscriptionEnabled(activity);
		
			menuHandler.subscriptionRegistrationEnabled = TreeIssuesQuariZaActivity
						.isSubscriptionRegistrationEnabled(activity);
			
			menuHandler.subscriptionRegistrationTokenEnabled = menuHandler.subscriptionRegistrationEnabled;
			
			menuHandler.shouldHideLibrary = TreeIssuesQuariZaActivity.shouldHideLibrary(activity);
			menuHandler.downloadAllEnabled = TreeIssuesQuariZaActivity.isDownloadAllEnabled(activity);
			menuHandler.upgradeAllEnabled = TreeIssuesQuariZaActivity.isUpgradeAllEnabled(activity);

			return menuHandler;
		}
		

		@Override
		public boolean onMenuItemClick(final MenuItem item) {
			// Stays false for ids not listed below, so the menu system can pass those items on to
			// other handlers.
			boolean handled = false;
			int itemId = item.getItemId();
			if (itemId == R.id.update) {
				// The update item disables itself here; only setNetworkOk, reached through a
				// network notification, enables it again. The click also requests an upgrade of
				// everything after the update, and the result of handleUpdate is ignored.
				disableItem(item);
				delegate.handleUpdate();
				delegate.handleUpgradeAll();
				handled = true;
			} else if (itemId == R.id.restore_purchases) {
				delegate.handleRestorePurchases();
				handled = true;
			} else if (itemId == R.id.use_promocode) {
				delegate.handlePromoCode(getPromocodeAlertListener());
				handled = true;
			} else if (itemId == R.id.login) {
				delegate.handleLogin(getLoginAlertListener());
				handled = true;
			} else if (itemId == R.id.logout) {
				delegate.handleLogout();
				handled = true;
			} else if (itemId == R.id.edit_menu) {
				// The check mark takes the delete-allowed state as it stands before handleEdit is
				// called.
				item.setChecked(getBackStage().getState().isDeleteAllowed());
				delegate.handleEdit();
				handled = true;
			} else if (itemId == R.id.login_subscription){
				delegate.handleSubscriptionLogin(getSubscriptionLoginAlertListener());
				handled = true;
			} else if (itemId == R.id.logout_subscription){
				delegate.handleSubscriptionLogout();
				handled = true;
			} else if (itemId == R.id.signin_subscription){
				delegate.handleSubscriptionSignin(getSubscriptionSignInAlertListener());
				handled = true;
			} else if (itemId == R.id.activation_subscription){
				// Starts activation with an empty code and isLogged false; the code typed in the
				// dialog arrives later through SubscriptionActivationAlertListener.
				delegate.handleSubscriptionActivation(getSubscriptionActivationAlertListener(), "", false);
				handled = true;
			} else if (itemId == R.id.download_all){
				delegate.handleDownloadAll();
				handled = true;
			} else if (itemId == R.id.upgrade_all){
				delegate.handleUpgradeAll();
				handled = true;
			}
			return handled;
		}

		/**
		 * Sets each known item's visibility from the flags, credentials and settings, attaches
		 * this view as the click listener, registers the newsstand callback, and finally applies
		 * the current network state.
		 */
		public void setup(Activity activity, final Menu menu,
				final MenuInflater inflater) {
			final Resources res = activity.getResources();

			MenuItem refreshItem = menu.findItem(R.id.update);
			refreshItem.setVisible(true);
			refreshItem.setOnMenuItemClickListener(this);

			MenuItem restoreItem = menu.findItem(R.id.restore_purchases);
			// Visibility of the restore item comes from a boolean app resource rather than from a
			// runtime flag.
			restoreItem.setVisible(res.getBoolean(R.bool.show_restore_purchases));
			restoreItem.setOnMenuItemClickListener(this);

			boolean isLogged = getBackStage().getTreeModel().getCredentials()
					.isAuthenticated();
			
			// Defaults to not logged in: a NullPointerException while reaching the subscription
			// credentials (for example no credentials source) leaves it false instead of failing
			// setup.
			boolean isLoggedSub = false;
			try {
				isLoggedSub = getCredentialsSource().getCredentials().isAuthenticated();
			} catch (NullPointerException e) {
			}
			
			MenuItem loginItem = menu.findItem(R.id.login);
			MenuItem logoutItem = menu.findItem(R.id.logout);

			// With the private area on, exactly one of login and logout is visible, chosen by
			// isLogged; with it off, both are hidden and get no listener.
			if (privateAreaEnabled) {
				
				loginItem.setVisible(!isLogged);
				loginItem.setOnMenuItemClickListener(this);

				logoutItem.setVisible(isLogged);
				if (isLogged) {
					String username = getBackStage().getTreeModel()
							.getCredentials().getUser();
					// The logout title is formatted with the logged-in user name through the
					// app_user_logout_title string.
					logoutItem.setTitle(activity.getString(
							R.string.app_user_logout_title, username));
				}
				logoutItem.setOnMenuItemClickListener(this);

			} else {
				loginItem.setVisible(false);
				logoutItem.setVisible(false);
			}
			
			MenuItem downloadAllItem = menu.findItem(R.id.download_all);
			DLog.d("DOWNLOAD", "valoreXX: " + downloadAllEnabled);
			downloadAllItem.setVisible(downloadAllEnabled);
			downloadAllItem.setOnMenuItemClickListener(this);
			MenuItem upgradeAllItem = menu.findItem(R.id.upgrade_all);

			// The upgrade_all item is always hidden here; the same upgrade is still triggered by a
			// click on the update item.
			upgradeAllItem.setVisible(false);
			upgradeAllItem.setOnMenuItemClickListener(this);

			/* Subscription */
			MenuItem loginSubscriptionItem = menu.findItem(R.id.login_subscription);
			MenuItem activationSubscriptionItem = menu.findItem(R.id.activation_subscription);
			MenuItem logoutSubscriptionItem = menu.findItem(R.id.logout_subscription);
			MenuItem signinSubscriptionItem = menu.findItem(R.id.signin_subscription);
			// When the subscription area is off, these four items are left untouched, so they keep
			// the visibility from the menu resource. When on, login is shown only if not logged
			// in, sign-in and activation also need their flags, and logout is shown only if logged
			// in.
			if(subscriptionAreaEnabled){
				loginSubscriptionItem.setVisible(!isLoggedSub);
				if(subscriptionRegistrationEnabled){
					signinSubscriptionItem.setVisible(!isLoggedSub);
				} else {
					signinSubscriptionItem.setVisible(false);
				}
				if(subscriptionRegistrationTokenEnabled){
					activationSubscriptionItem.setVisible(!isLoggedSub);
				} else {
					activationSubscriptionItem.setVisible(false);
				}
				logoutSubscriptionItem.setVisible(isLoggedSub);
				loginSubscriptionItem.setOnMenuItemClickListener(this);
				signinSubscriptionItem.setOnMenuItemClickListener(this);
				logoutSubscriptionItem.setOnMenuItemClickListener(this);
				activationSubscriptionItem.setOnMenuItemClickListener(this);
				if(isLoggedSub){
					// A fixed name is formatted into the title of logoutItem, the private-area
					// logout item, when the subscription user is logged in.
					String username ="USER";
					logoutItem.setTitle(activity.getString(
							R.string.app_user_logout_title, username));
				}
			}

			getBackStage().getState().isDeleteAllowed();
			MenuItem editItem = menu.findItem(R.id.edit_menu);
			// The edit item is kept in the overflow and made checkable so its check mark can
			// mirror the delete-allowed state.
			editItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			editItem.setCheckable(true);
			editItem.setChecked(getBackStage().getState().isDeleteAllowed());
			
			// The edit item is shown and receives clicks only when shouldHideLibrary is true;
			// otherwise it is hidden with no listener.
			if(shouldHideLibrary){
				showItem(editItem);
				editItem.setOnMenuItemClickListener(this);
			} else {
				hideItem(editItem);				
			}

			// The promo item is made visible and clickable only when the promo_code_menu
			// preference is a Boolean true; a missing, false or non-Boolean value leaves the item
			// as the menu resource defines it.
			Object promoObj = AppSettingsManager.getInstance(activity)
					.getPreferenceForKey("promo_code_menu");

			if (promoObj instanceof Boolean) {
				boolean prefPromo = (Boolean) promoObj;
				if (prefPromo) {
					MenuItem promoItem = menu.findItem(R.id.use_promocode);
					promoItem.setVisible(prefPromo);
					promoItem.setOnMenuItemClickListener(this);
				}
			}
			
			// Both callback methods are empty.
			if(newsstandCallback==null){
				newsstandCallback = new Newsstand.NewsstandCallback(){

					@Override
					public void newsstandUpdated(final Newsstand newsstand, final List<Magazine> magazines, final boolean error) {
					}

					@Override
					public void issuePurchased(final Newsstand newsstand, final Magazine mag) {
					}

				};
			}
			// Removing the instance before adding it again means repeated setup calls do not rely
			// on addObserver ignoring duplicates.
			Shared.getNewsstand(activity).removeObserver(newsstandCallback);
			Shared.getNewsstand(activity).addObserver(newsstandCallback);

			// Runs last so the enabled state of the network-dependent items matches the current
			// connection as soon as the menu is set up.
			showNetworkStatus();

		}
		
		/**
		 * Null-safe because findItem returns null for ids absent from the menu. Alpha 255 restores
		 * the icon to full opacity, undoing disableItem.
		 */
		private void enableItem(MenuItem item){
			if(item!=null){
				item.setEnabled(true);
				if (item.getIcon() != null) {
					item.getIcon().setAlpha(255);
				}
			}
		}

		/**
		 * Alpha 100 out of 255 dims the icon so a disabled item also looks disabled; the icon is
		 * shared with the item, so enableItem must reset it.
		 */
		private void disableItem(MenuItem item){
			if(item!=null){
				item.setEnabled(false);
				if (item.getIcon() != null) {
					item.getIcon().setAlpha(100);
				}
			}
		}
		
		private void showItem(MenuItem item){
			if(item!=null){
				item.setVisible(true);
			}
		}
		private void hideItem(MenuItem item){
			if(item!=null){
				item.setVisible(false);
			}
		}
		
		/**
		 * Disables the account, purchase, subscription and promo items, leaves the update item as
		 * it is, and keeps settings enabled.
		 */
		private void setBusy() {
			MenuItem loginItem = menu.findItem(R.id.login);
			MenuItem logoutItem = menu.findItem(R.id.logout);
			MenuItem restoreItem = menu.findItem(R.id.restore_purchases);
			disableItem(loginItem);
			disableItem(logoutItem);
			disableItem(restoreItem);
			
			
			/* Subscription */
			MenuItem loginSubscriptionItem = menu.findItem(R.id.login_subscription);
			MenuItem activationSubscriptionItem = menu.findItem(R.id.activation_subscription);
			MenuItem logoutSubscriptionItem = menu.findItem(R.id.logout_subscription);
			MenuItem signinSubscriptionItem = menu.findItem(R.id.signin_subscription);
			disableItem(loginSubscriptionItem);
			disableItem(activationSubscriptionItem);
			disableItem(logoutSubscriptionItem);
			disableItem(signinSubscriptionItem);
			
			MenuItem promoItem = menu.findItem(R.id.use_promocode);
		
			disableItem(promoItem);
			
			MenuItem settingsItem = menu.findItem(R.id.settings);
			enableItem(settingsItem);
		}

		/**
		 * Enables the items setBusy disabled, except settings and the update item, which it does
		 * not touch.
		 */
		private void setNotBusy() {
			MenuItem loginItem = menu.findItem(R.id.login);
			MenuItem logoutItem = menu.findItem(R.id.logout);
			MenuItem restoreItem = menu.findItem(R.id.restore_purchases);
			enableItem(loginItem);
			enableItem(logoutItem);
			enableItem(restoreItem);
			
			
			/* Subscription */
			MenuItem loginSubscriptionItem = menu.findItem(R.id.login_subscription);
			MenuItem activationSubscriptionItem = menu.findItem(R.id.activation_subscription);
			MenuItem logoutSubscriptionItem = menu.findItem(R.id.logout_subscription);
			MenuItem signinSubscriptionItem = menu.findItem(R.id.signin_subscription);
			enableItem(loginSubscriptionItem);
			enableItem(activationSubscriptionItem);
			enableItem(logoutSubscriptionItem);
			enableItem(signinSubscriptionItem);
			
			MenuItem promoItem = menu.findItem(R.id.use_promocode);
			enableItem(promoItem);

		}
		
		/**
		 * Enables the same items as setNotBusy.
		 */
		private void setMyNotBusy() {
			MenuItem loginItem = menu.findItem(R.id.login);
			MenuItem logoutItem = menu.findItem(R.id.logout);
			MenuItem restoreItem = menu.findItem(R.id.restore_purchases);
			enableItem(loginItem);
			enableItem(logoutItem);
			enableItem(restoreItem);
			
			
			/* Subscription */
			MenuItem loginSubscriptionItem = menu.findItem(R.id.login_subscription);
			MenuItem activationSubscriptionItem = menu.findItem(R.id.activation_subscription);
			MenuItem logoutSubscriptionItem = menu.findItem(R.id.logout_subscription);
			MenuItem signinSubscriptionItem = menu.findItem(R.id.signin_subscription);
			enableItem(loginSubscriptionItem);
			enableItem(activationSubscriptionItem);
			enableItem(logoutSubscriptionItem);
			enableItem(signinSubscriptionItem);
			
			MenuItem promoItem = menu.findItem(R.id.use_promocode);
			enableItem(promoItem);

		}
		
		
		/**
		 * Same items as setBusy plus the update item; settings is not touched.
		 */
		private void setNoNetwork() {
			MenuItem refreshItem = menu.findItem(R.id.update);
			disableItem(refreshItem);
			MenuItem loginItem = menu.findItem(R.id.login);
			MenuItem logoutItem = menu.findItem(R.id.logout);
			MenuItem restoreItem = menu.findItem(R.id.restore_purchases);
			disableItem(loginItem);
			disableItem(logoutItem);
			disableItem(restoreItem);

			/* Subscription */
			MenuItem loginSubscriptionItem = menu.findItem(R.id.login_subscription);
			MenuItem activationSubscriptionItem = menu.findItem(R.id.activation_subscription);
			MenuItem logoutSubscriptionItem = menu.findItem(R.id.logout_subscription);
			MenuItem signinSubscriptionItem = menu.findItem(R.id.signin_subscription);
			disableItem(loginSubscriptionItem);
			disableItem(activationSubscriptionItem);
			disableItem(logoutSubscriptionItem);
			disableItem(signinSubscriptionItem);
			
			
			MenuItem promoItem = menu.findItem(R.id.use_promocode);
			disableItem(promoItem);

		}

		/**
		 * Enables everything setNoNetwork disables, including an update item that disabled itself
		 * on click.
		 */
		private void setNetworkOk() {
			MenuItem refreshItem = menu.findItem(R.id.update);
			enableItem(refreshItem);
			MenuItem loginItem = menu.findItem(R.id.login);
			MenuItem logoutItem = menu.findItem(R.id.logout);
			MenuItem restoreItem = menu.findItem(R.id.restore_purchases);
			
			enableItem(loginItem);
			enableItem(logoutItem);
			enableItem(restoreItem);
			
			/* Subscription */
			MenuItem loginSubscriptionItem = menu.findItem(R.id.login_subscription);
			MenuItem activationSubscriptionItem = menu.findItem(R.id.activation_subscription);
			MenuItem logoutSubscriptionItem = menu.findItem(R.id.logout_subscription);
			MenuItem signinSubscriptionItem = menu.findItem(R.id.signin_subscription);
			enableItem(loginSubscriptionItem);
			enableItem(activationSubscriptionItem);
			enableItem(logoutSubscriptionItem);
			enableItem(signinSubscriptionItem);
			
			MenuItem promoItem = menu.findItem(R.id.use_promocode);
			enableItem(promoItem);

		}

		/**
		 * Chooses between the two states from networkStatus alone; a busy state set earlier is
		 * overwritten by whichever one runs.
		 */
		private void showNetworkStatus() {
			if (networkStatus.isConnected()) {
				setNetworkOk();
			} else {
				setNoNetwork();
			}
		}

		/**
		 * This and every handler method below pass their arguments straight to the delegate and
		 * return its result unchanged.
		 */
		@Override
		public BackStage getBackStage() {
			return delegate.getBackStage();
		}

		@Override
		public boolean handleUpdate() {
			return delegate.handleUpdate();
			
		}

		@Override
		public void handleRestorePurchases() {
			delegate.handleRestorePurchases();
		}

		@Override
		public void handlePromoCode(DialogInterface.OnClickListener promocodeAlertListener) {
			delegate.handlePromoCode(promocodeAlertListener);
		}

		@Override
		public void handlePromoCodeEntered(String promoCode) {
			delegate.handlePromoCodeEntered(promoCode);
		}

		@Override
		public void handleLogin(DialogInterface.OnClickListener loginAlertListener) {
			delegate.handleLogin(loginAlertListener);
		}

		@Override
		public void handleLoginEntered(String username, String password) {
			delegate.handleLoginEntered(username, password);
		}

		@Override
		public void handleLogout() {
			delegate.handleLogout();
		}

		@Override
		public void handleEdit() {
			delegate.handleEdit();
		}


		@Override
		public void handleSubscriptionLogin(DialogInterface.OnClickListener subscriptionLoginAlertListener) {
			delegate.handleSubscriptionLogin(subscriptionLoginAlertListener);
		}


		@Override
		public void handleSubscriptionSignin(DialogInterface.OnClickListener subscriptionSigninAlertListener) {
			delegate.handleSubscriptionSignin(subscriptionSigninAlertListener);
		}


		@Override
		public void handleSubscriptionLogout() {
			delegate.handleSubscriptionLogout();
		}


		@Override
		public void handleSubscriptionLoginEntered(String username, String password) {
			delegate.handleSubscriptionLoginEntered(username, password);
		}


		@Override
		public void handleSubscriptionSigninEntered(SubscriptionInfo subInfo, DialogFragment dialogFragment) {
			delegate.handleSubscriptionSigninEntered(subInfo, dialogFragment);
		}


		@Override
		public CredentialsSource getCredentialsSource() {
			return delegate.getCredentialsSource();
		}


		@Override
		public void handleSubscriptionActivationEntered(String code, Boolean isLogged) {
			delegate.handleSubscriptionActivationEntered(code, isLogged);
		}


		@Override
		public void handleSubscriptionActivation(DialogInterface.OnClickListener subscriptionActivationAlertListener, String code, Boolean isLogged) {
			delegate.handleSubscriptionActivation(subscriptionActivationAlertListener, code, isLogged);
		}
		@Override
		public void handleSubscriptionRegistrationError(String errors) {
			delegate.handleSubscriptionRegistrationError(errors);
		}
		@Override
		public void handleDownloadAll() {
			delegate.handleDownloadAll();
		}

		@Override
		public void handleUpgradeAll() {
			delegate.handleUpgradeAll();
		}


	}

	/**
	 * Implemented by the delegate. The methods that take a dialog listener start a dialog flow and
	 * receive the listener that will read its fields; the matching Entered methods receive the
	 * values that listener reads.
	 */
	public interface NewsstandMenuHandler {
		boolean handleUpdate();

		void handleRestorePurchases();

		void handlePromoCode(DialogInterface.OnClickListener promocodeAlertListener);

		void handlePromoCodeEntered(String promoCode);

		void handleLogin(DialogInterface.OnClickListener loginAlertListener);

		void handleLoginEntered(String username, String password);
		
		void handleLogout();

		void handleEdit();
		
		void handleSubscriptionLogin(DialogInterface.OnClickListener subscriptionLoginAlertListener);
		
		void handleSubscriptionSignin(DialogInterface.OnClickListener subscriptionSigninAlertListener);
		
		void handleSubscriptionLogout();

		void handleSubscriptionLoginEntered(String username, String password);

		void handleSubscriptionSigninEntered(SubscriptionInfo subInfo, DialogFragment dialogFragment);

		CredentialsSource getCredentialsSource();

		BackStage getBackStage();

		void handleSubscriptionActivationEntered(String code, Boolean isLogged);

		void handleSubscriptionActivation(DialogInterface.OnClickListener subscriptionActivationAlertListener, String code, Boolean isLogged);
	
		void handleSubscriptionRegistrationError(String errors);
		
		void handleDownloadAll();

		void handleUpgradeAll();

	}
}
