/*
 * Newsstand shelf screen built on IssuesFragment: it supplies a NewsstandAdapter, adds the
 * restore-purchases and promo-code menu items, and paints the shelf background. A promo code typed
 * by the user clears the stored promo unlocks in the default SharedPreferences, saves the code,
 * and sends it to the Newsstand. The callback's answer is shown in one of three alert dialogs. The
 * last code entered is put back into the field the next time the dialog opens.
 */
package it.quariza.newsstand;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import it.quariza.IssuesAdapter;
import it.quariza.IssuesFragment;
import it.quariza.R;
import it.quariza.Shared;
import it.quariza.entities.Magazine;
import it.quariza.preferences.AppSettingsManager;
import it.quariza.utils.Utils;

import java.util.HashSet;
import java.util.List;

public class NewsstandFragment extends IssuesFragment {

	@Override
	protected IssuesAdapter createAdapter(Activity activity, ActionBar actionBar) {
		return new NewsstandAdapter(activity, actionBar);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		MenuItem itemReload = menu.findItem(R.id.restore_purchases);

		// Visibility comes from a boolean resource, but the click handler is attached either way;
		// restorePurchases runs only when canDownload() allows it.
		itemReload.setVisible(getResources().getBoolean(R.bool.show_restore_purchases));
		itemReload.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				if (canDownload()) {
					Shared.getNewsstand(getActivity()).restorePurchases();	
				}			
				return true;
			}
		});

		Object promoMenuRaw = AppSettingsManager.getInstance(getActivity()).getPreferenceForKey("promo_code_menu");		

		// The menu item is touched only when the "promo_code_menu" setting is a Boolean true; a
		// missing value or one of another type leaves it as the menu defines it.
		if (promoMenuRaw != null && (promoMenuRaw instanceof Boolean) == true) {
			boolean promoMenuVisible = (Boolean)promoMenuRaw;
	
			if (promoMenuVisible == true) {
				MenuItem promocodeItem = menu.findItem(R.id.use_promocode);
				promocodeItem.setVisible(promoMenuVisible);
				promocodeItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {			
	
						LayoutInflater factory = LayoutInflater.from(getActivity());                       
	
						SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
						// The editor is created once per menu click and captured by the OK
						// handler, which writes and commits through it twice.
						final SharedPreferences.Editor prefEditor = sharedPreferences.edit();
	
						final View textEntryView = factory.inflate(R.layout.alert_dialog_promocode_entry, null);
						AlertDialog dialog = new AlertDialog.Builder(getActivity())
						.setTitle(R.string.use_your_promocode)
						.setView(textEntryView)
						.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// The cast is needed because the code field is looked up on the
								// AlertDialog that owns the inflated entry view.
								if (dialog instanceof AlertDialog) {
									AlertDialog lDiag = (AlertDialog)dialog;
	
									// cancello il promocode memorizzato cosi da verificare la richiesta di promocode perché ho cliccato "OK"
									prefEditor.putString(Newsstand.KEY_PREFERENCES_LAST_VALID_PROMOCODE, "");
									// The unlocked-magazine set and the unlock-all flag are
									// cleared with the last valid code and committed before the
									// request. A new attempt therefore never runs with the
									// previous code's unlocks still stored.
									prefEditor.putStringSet(Newsstand.KEY_PREFERENCES_PROMOCODE_MAGAZINES, new HashSet<String>());
									prefEditor.putBoolean(Newsstand.KEY_PREFERENCES_PROMOCODE_FOR_ALL_MAGAZINES, false);
									prefEditor.commit();	                    	   
	
									final EditText promocodeEdit = (EditText)lDiag.findViewById(R.id.promocode_edit);
	
									String promocode = promocodeEdit.getText().toString();
	
									// Saved even when empty; an empty value is skipped by the
									// prefill check below, so the next dialog opens blank.
									prefEditor.putString(Newsstand.KEY_PREFERENCES_LAST_PROMOCODE, promocode);
									prefEditor.commit();	
	
									// An empty entry sends no request, and the dialog simply
									// closes.
									if (promocode.length() > 0) {
										final Newsstand newsstand = Shared.getNewsstand(getActivity());
	
										newsstand.getMagazinesForPromoCode(promocode, new Newsstand.PromocodeCallback() {
											@Override
											public void promoCodeGotResponse(Newsstand newsstand, List<Magazine> magazines, boolean error) {
												// The callback has three outcomes: a request error,
												// a valid reply with no magazines (shown as an
												// invalid code), and a non-empty list of unlocked
												// magazines.
												if (error == true) {
													AlertDialog errorDialog = new AlertDialog.Builder(getActivity())
													.setTitle(null)
													.setMessage(R.string.alert_message_error_promocode)
													.setPositiveButton(R.string.alert_dialog_ok,null)                   
													.setCancelable(false)
													.setNegativeButton(null, null)
													.create();
													errorDialog.show();				   
												} else if (magazines == null || magazines.size() == 0) {
													AlertDialog noMagazinesDialog = new AlertDialog.Builder(getActivity())
													.setTitle(null)
													.setMessage(R.string.alert_message_invalid_promocode)
													.setPositiveButton(R.string.alert_dialog_ok,null)                   
													.setCancelable(false)
													.setNegativeButton(null, null)
													.create();
													noMagazinesDialog.show();		                  	   		                  	   
												} else {
													String msg = getActivity().getString(R.string.alert_message_valid_promocode_prefix);

													int onLineCount = newsstand.getOnlineMagazines().size();	          						  

													// Only the counts are compared. With 3 online
													// magazines, a code unlocking 3 or more gets the
													// "all magazines" text; one unlocking 2 lists the
													// two titles, each followed by a newline.
													if (magazines.size() >= onLineCount) {
														msg += getActivity().getString(R.string.alert_message_valid_promocode_all_magazines) + "\n";
													} else {											
														for(Magazine mag : magazines) {											
															msg += mag.getTitle() + "\n";
														}
													}

													AlertDialog unlockedMagazinesDialog = new AlertDialog.Builder(getActivity())
													.setTitle(R.string.alert_title_valid_promocode)
													.setMessage(msg)
													.setPositiveButton(R.string.alert_dialog_ok,null)                   
													.setCancelable(false)
													.setNegativeButton(null, null)
													.create();
													unlockedMagazinesDialog.show();
												}
											}
										});
									}
								}
							}
						})
						.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								//do nothing
							}
						})
						.create();
	
						// The field is looked up only after show(), once the dialog's content view
						// exists.
						dialog.show();
	
						String lastPromocode = sharedPreferences.getString(Newsstand.KEY_PREFERENCES_LAST_PROMOCODE, "");
	
						// A non-empty last code, whether valid or not, is copied into the field so
						// the user can edit it.
						if (lastPromocode != null && lastPromocode.length() > 0) {
							EditText textField = (EditText)dialog.findViewById(R.id.promocode_edit);
							textField.setText(lastPromocode);              		   
						}
						return true;
					}      	                       
				});
			}
		}
	}

	@Override
	protected void setShelfBackground() {
		
		int shelfColor = AppSettingsManager.getInstance(getActivity()).getColorForKey("newsstand_background_color");						
		// Each shelf band is one issue row high, and the bitmap width is the display width.
		int shelfHeight = getResources().getDimensionPixelSize(R.dimen.issue_block_height);
		
		int displayWidth = Utils.Media.getDisplaySizes(this.getActivity()).first;

		Bitmap toBg = Bitmap.createBitmap(displayWidth,shelfHeight,Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(toBg);
		canvas.drawColor(IssuesFragment.defaultSeparatorColor(getActivity()));
		Paint rectPaint = new Paint();
		rectPaint.setColor(shelfColor);
		
		// The rectangle stops one pixel short of the bottom. With a height of 200, rows 0–198 take
		// the shelf colour and row 199 keeps the separator colour drawn first.
		canvas.drawRect(0,0,displayWidth,shelfHeight-1,rectPaint);
		
		BitmapDrawable bg = new BitmapDrawable(getResources(), toBg);
		// Repeating vertically draws one band and separator line per row of issues down the whole
		// grid.
		bg.setTileModeY(Shader.TileMode.REPEAT);
		getGridView().setBackgroundDrawable(bg);
		
	}



}
