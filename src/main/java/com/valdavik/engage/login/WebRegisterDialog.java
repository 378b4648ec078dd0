/*
 * Shows a registration page in a WebView that fills the dialog and reports one outcome to the
 * listener. The outcome is either the host part of a link into the app's own scheme, as the new
 * id, or an exception built from a load error. Both paths go through complete, which dismisses the
 * dialog before calling back.
 */
package com.valdavik.engage.login;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valdavik.engage.test.R;

/**
 * Shows the registration page. When the page redirects to the app scheme, the host of that url is
 * the new user's id; a page that fails to load ends the dialog with the error.
 */
public class WebRegisterDialog extends Dialog {

	public interface OnCompleteListener {
		void onComplete(String id, Exception error);
	}

	private final String mUrl;
	private final OnCompleteListener mListener;

	public WebRegisterDialog(Context context, String url, OnCompleteListener listener) {
		super(context);
		mUrl = url;
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new RegisterWebViewClient());
		setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		webView.loadUrl(mUrl);
	}

	private void complete(String id, Exception error) {
		dismiss();
		mListener.onComplete(id, error);
	}

	private class RegisterWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri = Uri.parse(url);
			// Returning true keeps the WebView from trying to load the app-scheme link; any other
			// link loads normally in the view.
			if (getContext().getString(R.string.appScheme).equals(uri.getScheme())) {
				complete(uri.getHost(), null);
				return true;
			}
			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// The message holds the error code, the description, then the failing URL; the id
			// passed is null.
			complete(null, new Exception(String.format("%d %s - %s", errorCode, description, failingUrl)));
		}
	}
}
