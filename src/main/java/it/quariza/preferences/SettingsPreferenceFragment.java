package it.quariza.preferences;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import it.quariza.R;
import it.quariza.Shared;
import it.quariza.entities.Magazine;
import it.quariza.newsstand.Newsstand;
import it.quariza.services.WebServices;
import it.quariza.services.WebServicesImpl;
import it.quariza.treenewsstand.utils.AlertUtils;
import it.quariza.utils.UtilsApplication;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingsPreferenceFragment extends PreferenceFragment implements Newsstand.PromocodeCallback {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The fragment must be created with an arguments bundle holding "resource". The value must
		// name an XML resource in this package.
		int id = getActivity().getResources().getIdentifier(
				getArguments().getString("resource"), "xml",
				getActivity().getPackageName());

		addPreferencesFromResource(id);
		
		// The chosen XML must contain a checkbox with key "notificationKey", since it is cast and
		// used directly.
		final CheckBoxPreference notificationCheckbox = (CheckBoxPreference) getPreferenceManager().findPreference("notificationKey");
		final android.content.SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Notifications count as enabled when no choice has been stored yet.
		Boolean enabled = preferences.getBoolean("notification_enabled",	true);
		notificationCheckbox.setChecked(enabled);
		notificationCheckbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				final String token = preferences.getString("token_gcm", "NONE");
				final String bundleID = UtilsApplication.getBundleId(getActivity());
				// The choice is saved and sent only when a push token has been stored, meaning any
				// value other than "NONE", compared case-insensitively. Otherwise nothing is
				// saved, yet the return of true below still lets the checkbox toggle on screen.
				if (!token.equalsIgnoreCase("NONE")) {
					SharedPreferences.Editor edit = preferences.edit();
					edit.putBoolean("notification_enabled", (Boolean) newValue);
					edit.commit();
					
					// The web calls run off the main thread. The saved preference is committed
					// before they start.
					new AsyncTask() {
						@Override
						protected Object doInBackground(Object... params) {
							WebServices wsi = new WebServicesImpl();
							// For a checkbox, newValue is a Boolean, so Boolean.TRUE becomes
							// "true" and registers the token, while false unregisters it.
							if (newValue.toString().equals("true")) {
								wsi.sendNotificationTokenInfo(getActivity(), token, bundleID);
							} else {
								wsi.sendNotificationTokenInfoUnregister(getActivity(), token, bundleID);
							}
							return true;
						}
					}.execute(null, null, null);
				}
				return true;
			}
		});

		Preference button = getPreferenceManager().findPreference(
						"promocode_key");
		if (button != null) {
			button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					handlePromoCode(new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogInterface,int which) {
									// The same listener is attached to both buttons, and only OK
									// reads the field. Cancel is ignored.
									if (which == DialogInterface.BUTTON_POSITIVE) {
										AlertDialog d = (AlertDialog) dialogInterface;
										// The dialog's view was set in handlePromoCode, so this
										// lookup finds the inflated text field.
										EditText e = (EditText) d.findViewById(R.id.promocode_edit);
										String code = e.getText().toString();
										handlePromoCodeEntered(code);
									}
								}
							});
					return true;
				}
			});
		}
	}

	private void handlePromoCode(DialogInterface.OnClickListener promocodeAlertListener) {
		LayoutInflater factory = LayoutInflater.from(getActivity());
		final View textEntryView = factory.inflate(R.layout.alert_dialog_promocode_entry,null);
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.use_your_promocode)
				.setView(textEntryView)
				.setPositiveButton(R.string.alert_dialog_ok,promocodeAlertListener)
				.setNegativeButton(R.string.alert_dialog_cancel,promocodeAlertListener)
				.create();
		// restore last input text if any
		final android.content.SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Prefills the field with the last code the user entered, which handlePromoCodeEntered
		// stores.
		String lastPromocode = preferences.getString("pxb_last_promocode", "");
		if (lastPromocode != null && lastPromocode.length() > 0) {
			EditText edit = (EditText) textEntryView.findViewById(R.id.promocode_edit);
			edit.setText(lastPromocode);
		}

		dialog.show();
	}

	public void handlePromoCodeEntered(String promoCode) {
		android.content.SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// clear last valid promocode and magazines
		SharedPreferences.Editor prefEditor = preferences.edit();
		// Any earlier valid code and its unlocked magazines are wiped before the new code is
		// checked. An invalid or failed lookup therefore leaves nothing unlocked.
		prefEditor.putString("pxb_last_valid_promocode", "");
		prefEditor.putStringSet("pxb_last_valid_promocode_magazines",new HashSet<String>());
		prefEditor.putBoolean("pxb_last_valid_promocode_unlock_all_magazines", false);
		prefEditor.commit();
		// store last used promocode
		prefEditor.putString("pxb_last_promocode", promoCode);
		// The last entered code is stored even when it is empty. An empty entry only clears the
		// old data and never reaches the newsstand.
		prefEditor.commit();
		if (promoCode.length() > 0) {
			Newsstand newsstand = Shared.getNewsstand(getActivity());
			// This fragment is passed as the callback, so the result arrives in
			// promoCodeGotResponse.
			newsstand.getMagazinesForPromoCode(promoCode,this);
		}
	}

	@Override
	public void promoCodeGotResponse(Newsstand newsstand,
			List<Magazine> promoMagazines, boolean error) {
		if (error) {
			AlertUtils.simpleAlertDialog(getActivity(), null, getString(R.string.alert_message_error_promocode)).show();
		} else {
			// A successful reply with no magazines means the code was not valid.
			if (promoMagazines == null || promoMagazines.size() == 0) {
				AlertUtils.simpleAlertDialog(getActivity(), null, getString(R.string.alert_message_invalid_promocode)).show();
			} else {
				// Show the alert message with the magazine names
				String unlockedDialogMessage = getString(R.string.alert_message_valid_promocode_prefix);
				// If the code covers at least as many magazines as are online, say 5 of 5, one
				// line saying all magazines are unlocked replaces the titles. With 2 of 5, each of
				// the two titles gets its own line.
				if (promoMagazines.size() >= newsstand.getOnlineMagazines().size()) {
					unlockedDialogMessage += getString(R.string.alert_message_valid_promocode_all_magazines) + "\n";
				} else {
					for (Magazine mag : promoMagazines) {
						unlockedDialogMessage += mag.getTitle() + "\n";
					}
				}
				AlertUtils.simpleAlertDialog(getActivity(),getString(R.string.alert_title_valid_promocode),unlockedDialogMessage).show();
			}
		}
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String customCopyrightString = (String) AppSettingsManager.getInstance(getActivity()).getPreferenceForKey("_custom_copyright_string");
		if (customCopyrightString != null) {
			findPreference("copyright_label_preference_key").setTitle(customCopyrightString);
		} else {
			// Otherwise the title from the XML is used as a format string, with the current year
			// as its only argument.
			String copyrightTemplate = (String) findPreference("copyright_label_preference_key").getTitle();
			findPreference("copyright_label_preference_key").setTitle(String.format(copyrightTemplate, Calendar.getInstance().get(Calendar.YEAR)));
		}
		Preference app_version_pref = findPreference(getResources().getString(R.string.app_version_key));
		
		if (app_version_pref != null) {
			try {
				// The summary reads as the version name followed by the version code in
				// parentheses, e.g. "2.1 (21)".
				String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(),0).versionName;
				String versionCode = Integer.toString(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(),0).versionCode);
				String result = String.format("%s (%s)", versionName, versionCode);
				app_version_pref.setSummary(result);
			} catch (PackageManager.NameNotFoundException nnfe) {
				// If the package lookup fails, the summary falls back to "1.0".
				app_version_pref.setSummary("1.0");
			}
		}
	}

}
