/*
 * WebViewClient that intercepts http, https and tel links, asks in a dialog before opening them
 * outside the web view, and leaves every other scheme to the default handling. On confirmation the
 * link is sent as an ACTION_VIEW intent and then recorded in the application's statistics.
 */
package ru.valvirel.umkiosk.activities.viewer;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import ru.valvirel.discovery.R;
import ru.valvirel.umkiosk.UMApplication;

public class LinkClickClient extends WebViewClient {
	private final Context context;

	public LinkClickClient(Context context) {
		this.context = context;
	}

	/**
	 * Asks before leaving the app. Only the scheme and authority are shown, not the full path; a
	 * link without an authority, such as tel:, is shown whole.
	 */
	private void showExternalLinkDialog(final Uri uri) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Back closes the dialog the same way Cancel does, and the link is not opened.
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.extlinkdialog);
		final Window window = dialog.getWindow();
		if (window != null)
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		final Button ok = (Button) dialog.findViewById(R.id.PositiveButton);
		ok.setText(context.getString(R.string.linkdialogFollowWord));

		final Button cancel = (Button) dialog
				.findViewById(R.id.NegativeButton);
		cancel.setText(context.getString(R.string.linkdialogCancelWord));
		final View separator = dialog.findViewById(R.id.View2);

		TextView title = (TextView) dialog.findViewById(R.id.textView1);
		title.setText(context.getString(R.string.linkdialogTitleWord));

		TextView content = (TextView) dialog.findViewById(R.id.textView2);
		content.setText(context.getString(R.string.linkdialogTextWord, uri.isOpaque() ? uri.toString()
				: uri.getScheme() + "://" + uri.getAuthority()));

		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				try {
					// If no app can handle the intent, the exception is swallowed; because the
					// statistic call comes after it, nothing is recorded then.
					context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
					UMApplication.getInstance().getStatistics()
							.registerLinkOpened(uri);

				} catch (Exception e) {
				}
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});

		dialog.show();

		// Posted so it runs after the dialog has been laid out, when the OK button has a real
		// height; the separator is then sized to match that height.
		ok.post(new Runnable() {

			@Override
			public void run() {
				ViewGroup.LayoutParams params = separator
						.getLayoutParams();
				params.height = ok.getHeight();
				separator.requestLayout();
			}
		});
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean override;
		Uri uri = Uri.parse(url);
		// Schemes are compared without regard to case, so HTTPS: links are caught too. Returning
		// true tells the web view not to load the URL itself, whichever button is pressed.
		if (uri.getScheme().equalsIgnoreCase("http")
				|| uri.getScheme().equalsIgnoreCase("https")
				|| uri.getScheme().equalsIgnoreCase("tel")) {
			override = true;
			showExternalLinkDialog(uri);
		} else {
			// Other schemes, such as file or about, fall through to the default WebViewClient
			// handling.
			override = super.shouldOverrideUrlLoading(view, url);
		}
		return override;
	}
}
