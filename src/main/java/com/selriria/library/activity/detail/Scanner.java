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

/**
 * Barcode scan step: starts the scanner app and keeps the scanned contents as the detail's value.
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
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanResult == null || !hasDetail()) {
			return;
		}
		if (scanResult.getContents() == null || scanResult.getContents().trim().equals("")) {
			Toast.makeText(this, "No result from scan.", Toast.LENGTH_LONG).show();
			return;
		}
		DetailTypeWrapper detail = core.getDetail();
		detail.setValue(scanResult.getContents());
		valueText.setText(detail.getValueText(this));
	}
}
