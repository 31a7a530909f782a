/*
 * Runs a barcode scan through the ZXing IntentIntegrator and stores the scanned text as the
 * current detail's value. The screen holds the detail's description, a text showing the value and
 * a Scan button, and a scan also starts by itself on first creation. After a scan, a worker thread
 * looks the code up as a product. Back on the UI thread, matching product fields are copied into
 * blank sibling details.
 */
package com.selriria.library.activity.detail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.selriria.AppOrder.R;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.Product;
import com.selriria.library.xml.GoogleProductParser;

/**
 * Barcode scan step: starts the scanner app, keeps the scanned contents as the detail's value and
 * fills fields from the product found for it.
 */
public class Scanner extends DetailActivity {

	private TextView valueText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, R.layout.list_detail);
		if (!hasDetail()) {
			return;
		}
		LinearLayout listDetail = (LinearLayout) findViewById(R.id.listDetail);
		core.addDescription(this, listDetail);
		valueText = new TextView(this);
		valueText.setPadding(10, 10, 10, 10);
		listDetail.addView(valueText);
		Button scan = new Button(this);
		scan.setText("Scan");
		scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scan();
			}
		});
		listDetail.addView(scan);
		// Only a fresh start scans by itself; a restored screen waits for the button, so a
		// rotation does not reopen the scanner.
		if (savedInstanceState == null) {
			scan();
		}
	}

	private void scan() {
		new IntentIntegrator(this).initiateScan();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (hasDetail()) {
			valueText.setText(core.getDetail().getValueText(this));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// parseActivityResult returns null for results that do not belong to the scanner, and
		// those are ignored here.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanResult == null || !hasDetail()) {
			return;
		}
		// Null or blank contents leave the value unchanged.
		if (scanResult.getContents() == null || scanResult.getContents().trim().equals("")) {
			Toast.makeText(this, "No result from scan.", Toast.LENGTH_LONG).show();
			return;
		}
		DetailTypeWrapper detail = core.getDetail();
		detail.setValue(scanResult.getContents());
		valueText.setText(detail.getValueText(this));
		lookUp(detail, scanResult.getContents());
	}

	/**
	 * Looks the product up by its barcode and fills the blank fields beside this one that are named
	 * after its title, description, brand or price.
	 */
	private void lookUp(final DetailTypeWrapper detail, final String code) {
		new Thread() {
			public void run() {
				final Product product = new GoogleProductParser().getProduct(code);
				// When no product is found, no field changes and no message is shown.
				if (product == null) {
					return;
				}
				runOnUiThread(new Runnable() {
					public void run() {
						for (DetailTypeWrapper dtw : detail.getParent().getDetails()) {
							String v = product.get(dtw.getDetailType().getName());
							// Only blank siblings are filled, so values already entered, including
							// the scanned code itself, are kept.
							if (v != null && (dtw.getValue() == null || dtw.getValue().trim().equals(""))) {
								dtw.setValue(v);
							}
						}
					}
				});
			}
		}.start();
	}
}
