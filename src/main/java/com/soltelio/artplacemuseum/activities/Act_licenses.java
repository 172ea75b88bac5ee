/*
 * Shows the app name with its installed version name as the toolbar title, above a vertical list
 * of licenses supplied by AppUtils.loadLicenses; the up arrow closes the screen.
 */
package com.soltelio.artplacemuseum.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.LicenseAdapter;

import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.cc.AppUtils;

public class Act_licenses extends AppCompatActivity {
	private Toolbar toolbar;
	private TextView titleText;
	private RecyclerView licensesList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_licenses);
		toolbar = (Toolbar) findViewById(R.id.licenses_toolbar);
		titleText = (TextView) findViewById(R.id.licenses_txt_title);
		licensesList = (RecyclerView) findViewById(R.id.licenses_recyclerView);
		setSupportActionBar(toolbar);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		LinearLayoutManager llm = new LinearLayoutManager(this);
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		// Fixed size lets the list skip relayout when the adapter's contents change.
		licensesList.setHasFixedSize(true);
		licensesList.setLayoutManager(llm);
		loadLicenses();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// After finish the case falls through to the superclass call, whose return value is passed
		// back.
		switch(item.getItemId()){
		case android.R.id.home:
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void loadLicenses(){
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// A versionName of 2.1 gives a title of the app name followed by " v.2.1".
			titleText.setText(getString(R.string.app_name)+" " + "v."+packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// If the lookup fails, the title keeps its layout text and the license list still
			// loads.
			e.printStackTrace();
		}
		LicenseAdapter licenseAdapter = new LicenseAdapter(this, AppUtils.loadLicenses(getApplicationContext()));
		licensesList.setAdapter(licenseAdapter);
	}
}
