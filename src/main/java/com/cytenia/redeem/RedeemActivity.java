/*
 * Runs a redeem screen that shows the stored balance, takes a mobile number and an amount, and
 * posts them as a form request to the domestic transfer endpoint. onCreate sets up a banner ad,
 * the toolbar and the input fields. The transfer button checks that neither field is empty, then
 * sendTransactionDetail shows a loading dialog and queues a Volley POST. Its reply goes to
 * parseTransactionDetailResponse, which updates the shared balance in Constant and, by the
 * "status" value, shows a toast, an error dialog or a session dialog that logs the user out.
 */
package com.cytenia.redeem;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.cytenia.Constant;
import com.cytenia.R;
import com.cytenia.Utilities;
import com.cytenia.login.GmailActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemActivity extends AppCompatActivity {

	/**
	 * Both fields are read by the button's check and again in sendTransactionDetail, which
	 * captures their text at send time.
	 */
	private EditText etMobile, etAmount;

	private void initAds() {
		ImageView imageView = findViewById(R.id.imageView);
		// The image is hidden when Constant.isAdsClickable is true and shown otherwise, and its
		// click listener does nothing.
		if (Constant.isAdsClickable)
			imageView.setVisibility(View.INVISIBLE);
		else
			imageView.setVisibility(View.VISIBLE);
		imageView.setOnClickListener(view -> {
		});
		// The banner is built only when Constant.admobBanner exists and uses its first entry as
		// the unit id. If reading that entry throws, the exception is printed before anything is
		// added, so the ad area stays empty.
		if (Constant.admobBanner != null) {
			try {
				AdRequest request = new AdRequest.Builder().build();
				AdView adView = new AdView(this);
				adView.setAdSize(AdSize.BANNER);
				adView.setAdUnitId(Constant.admobBanner.getString(0));
				if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
					adView.loadAd(request);
				}
				LinearLayout adViewLayout = findViewById(R.id.adView);
				adViewLayout.addView(adView);
				// While the ad's overlay is open, the shared flag Constant.isClickedOnFullScreen
				// is true; closing the overlay sets it back to false.
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdOpened() {
						super.onAdOpened();
						Constant.isClickedOnFullScreen = true;
					}

					@Override
					public void onAdClosed() {
						super.onAdClosed();
						Constant.isClickedOnFullScreen = false;
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void initToolbar(String title) {
		TextView txtBalance = findViewById(R.id.txtBalance);
		txtBalance.setTypeface(Constant.font, Typeface.NORMAL);
		txtBalance.setText(String.format("%s %s", getString(R.string.rupee_symbol), Constant.balance));
		TextView txtName = findViewById(R.id.txtName);
		txtName.setTypeface(Constant.font, Typeface.NORMAL);
		txtName.setText(title);
		Toolbar toolbar = findViewById(R.id.toolbar);
		// The built-in title is blanked so that only the custom txtName text shows. A tap on the
		// navigation arrow or anywhere on the toolbar closes the screen.
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		toolbar.setOnClickListener(view -> finish());
		toolbar.setNavigationOnClickListener(view -> finish());
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_redeem);
		initAds();
		initToolbar("Redeem");
		ImageView ivWallet = findViewById(R.id.ivWallet);
		// The wallet icon is a square one fifth of the screen width, so a width of 1080 gives 216
		// by 216.
		ivWallet.getLayoutParams().width = Constant.screenWidth / 5;
		ivWallet.getLayoutParams().height = Constant.screenWidth / 5;
		TextView lblTotal = findViewById(R.id.lblTotal);
		lblTotal.setTypeface(Constant.font, Typeface.NORMAL);
		lblTotal.setText("Current Amount");
		TextView txtTotal = findViewById(R.id.txtTotal);
		txtTotal.setTypeface(Constant.font, Typeface.NORMAL);
		txtTotal.setText(String.format("%s %s", getString(R.string.rupee_symbol), Constant.balance));
		// With a screen width of 1080, the balance text size is 1080 / 20f = 54.
		txtTotal.setTextSize(Constant.screenWidth / 20f);
		etMobile = findViewById(R.id.etMobile);
		etMobile.getLayoutParams().height = Constant.textBoxSize;
		etMobile.setTypeface(Constant.font, Typeface.NORMAL);
		// A stored mobile number fills the field and locks it, so the transfer goes to that
		// number.
		if (Constant.mobileNo != null && !Constant.mobileNo.equals("")) {
			etMobile.setText(Constant.mobileNo);
			etMobile.setEnabled(false);
		}
		etAmount = findViewById(R.id.etAmount);
		etAmount.getLayoutParams().height = Constant.textBoxSize;
		etAmount.setTypeface(Constant.font, Typeface.NORMAL);
		Button btnTransfer = findViewById(R.id.btnTransfer);
		btnTransfer.setTypeface(Constant.font, Typeface.NORMAL);
		btnTransfer.setOnClickListener(view -> {
			// Only emptiness is checked here; the number and amount are sent exactly as typed.
			if (etMobile.getText().toString().equals("")) {
				Toast.makeText(RedeemActivity.this, "Please Enter the Mobile Number", Toast.LENGTH_SHORT).show();
			} else if (etAmount.getText().toString().equals("")) {
				Toast.makeText(RedeemActivity.this, "Please Enter the Amount", Toast.LENGTH_SHORT).show();
			} else {
				sendTransactionDetail(Utilities.API_DOMESTIC_TRANSFER_REQUEST);
			}
		});
	}

	private void parseTransactionDetailResponse(String response) {
		try {
			JSONObject object = new JSONObject(response);
			// Balance is updated before the status is checked, so any response carrying "balance"
			// refreshes it and the two labels that show it, even a failure; otherwise the old value
			// stays. A missing "status" throws and ends in the generic error dialog.
			Constant.balance = object.has("balance") ? object.getString("balance") : Constant.balance;
			String shownBalance = String.format("%s %s", getString(R.string.rupee_symbol), Constant.balance);
			((TextView) findViewById(R.id.txtBalance)).setText(shownBalance);
			((TextView) findViewById(R.id.txtTotal)).setText(shownBalance);
			// A "success" reply with no "message" shows nothing beyond the balance refresh above.
			if (object.getString("status").equals("success")) {
				if (object.has("message"))
					Toast.makeText(this, object.getString("message"), Toast.LENGTH_SHORT).show();
			} else if (object.getString("status").equals("fail")) {
				if (object.has("message"))
					Constant.showErrorDialog(this, "Response From Server", object.getString("message"));
			} else if (object.getString("status").equals("session_expired")) {
				// Unlike the other branches, this one reads "message" without checking for it, so
				// a missing message throws and ends in the generic error dialog.
				showSessionExpired(object.getString("message"));
			} else {
				// Any other status is handled like "fail".
				if (object.has("message"))
					Constant.showErrorDialog(this, "Response From Server", object.getString("message"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Constant.showErrorDialog(this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
		}
	}

	/**
	 * The dialog can't be cancelled, so the only way out is the button. The button clears the
	 * stored user details, marks the user logged out, opens GmailActivity with isTokenExpire set,
	 * and finishes this screen.
	 */
	private void showSessionExpired(String msg) {
		Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_main);
		if (dialog.getWindow() != null) {
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		dialog.setCancelable(false);
		TextView txtMessage = dialog.findViewById(R.id.txtMessage);
		txtMessage.setTypeface(Constant.font, Typeface.BOLD);
		txtMessage.setText(msg);
		txtMessage.setGravity(Gravity.CENTER);
		TextView txtTitle = dialog.findViewById(R.id.txtTitle);
		txtTitle.setTypeface(Constant.font, Typeface.BOLD);
		txtTitle.setText("Session");
		AppCompatButton btnOk = dialog.findViewById(R.id.btnOk);
		btnOk.setText("Login Again");
		btnOk.setOnClickListener(v -> {
			dialog.dismiss();
			Constant.removeUserDetail(RedeemActivity.this);
			Constant.setLoginDetail(RedeemActivity.this, false);
			Intent intent = new Intent(RedeemActivity.this, GmailActivity.class);
			intent.putExtra("isTokenExpire", true);
			startActivity(intent);
			finish();
		});
		dialog.show();
	}

	private void sendTransactionDetail(String url) {
		// These values are final and captured now; getParams reads them, so edits made while the
		// request is pending don't change what is sent.
		final String point = etAmount.getText().toString();
		final String account_id = etMobile.getText().toString();
		final Dialog loadingDialog = new Dialog(RedeemActivity.this, android.R.style.Theme_Translucent);
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadingDialog.setContentView(R.layout.custom_progress_dialog);
		// Whether the spinner can be cancelled comes from Constant.isDialogCancelable. Cancelling
		// only hides it: the request keeps running and its callbacks still act.
		loadingDialog.setCancelable(Constant.isDialogCancelable);
		if (loadingDialog.getWindow() != null) {
			loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		loadingDialog.show();
		LottieAnimationView myAnimation = loadingDialog.findViewById(R.id.myAnimation);
		myAnimation.getLayoutParams().width = Constant.screenWidth / 2;
		myAnimation.getLayoutParams().height = Constant.screenWidth / 2;
		// Both callbacks dismiss the spinner first. Any Volley error, a timeout included, shows
		// the same fixed "Internal Server Error" message.
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
			loadingDialog.dismiss();
			parseTransactionDetailResponse(response);
		}, volleyError -> {
			loadingDialog.dismiss();
			Constant.showErrorDialog(this, "Error", "Internal Server Error");
		}) {
			@Override
			public String getBodyContentType() {
				return "application/x-www-form-urlencoded; charset=UTF-8";
			}

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> hashMap = new HashMap<>();
				// The form body carries the user id, the typed amount as "point", the typed mobile
				// number as "account_id", and the stored token.
				hashMap.put("user_id", Constant.userId);
				hashMap.put("point", point);
				hashMap.put("account_id", account_id);
				hashMap.put("user_token", Constant.getToken(RedeemActivity.this));
				return hashMap;
			}
		};
		// No resend after a timeout: a second try could make the transfer twice.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// The request goes on the app-wide queue from Constant, not on a queue owned by this
		// screen.
		RequestQueue requestQueue = Constant.getRequestQueue(this);
		requestQueue.add(stringRequest);
	}
}
