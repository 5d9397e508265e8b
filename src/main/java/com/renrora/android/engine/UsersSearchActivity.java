/*
 * Collects people-search filters and, on submit, opens a result list. Gender comes from two
 * checkboxes and the age range from a spinner, and their listeners store both in fields as the
 * user acts, while location and free text are read from the edit fields only at submit. Submit
 * requires a valid session and a current user whose age, location and gender are filled in, and
 * otherwise opens UserEditActivity. With a complete profile it builds a query string from the
 * stored filters and starts UsersIndexListActivity with it. uiMapping binds the views and must run
 * before any listener touches them.
 */
package com.renrora.android.engine;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

public class UsersSearchActivity extends RenroraActivity implements AdapterView.OnItemSelectedListener  {

	protected CheckBox cbGenderM;
	protected CheckBox cbGenderF;
	protected Spinner spAges;
	protected EditText etLocation;
	protected EditText etQ;
	
	// get by the view
	protected String gender = "";
	protected String ageStart = "";
	protected String ageEnd = "";
	protected String location = "";
	protected String q = "";

	public UsersSearchActivity() {
		// Set in the constructor so the layout id is already in place before onCreate runs.
		iMainLayout = R.layout.users_search;
	}
	
	@Override
	public void uiMapping() {
		super.uiMapping();

		spAges = (Spinner)findViewById(R.id.spUsersSearchAges);
		// Position 0 leaves both age bounds empty, so the spinner's first entry sends no age
		// filter.
		spAges.setOnItemSelectedListener(this);
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.ages_choice, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spAges.setAdapter(adapter);

		cbGenderM = (CheckBox)findViewById(R.id.cbUsersSearchGenderM);
		cbGenderF = (CheckBox)findViewById(R.id.cbUsersSearchGenderF);
		etLocation = (EditText)findViewById(R.id.etUsersSearchLocation);
		etQ = (EditText)findViewById(R.id.etUsersSearchQ);
	}

	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	//##########################################################################
	// Element Listeners
	//##########################################################################
	// spAges - Spinner
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// An item was selected: map its position to an age range
		String s = (String) parent.getItemAtPosition(pos);
		// Positions must follow the order of R.array.ages_choice; position 2, for example, stores
		// 18 and 23 and later yields age_start=18&age_end=23. A position outside 0 to 6 keeps the
		// previous range.
		switch(pos) {
			case 0:
				this.ageStart = "";
				this.ageEnd = "";
				break;
			case 1:
				this.ageStart = "13";
				this.ageEnd = "17";
				break;
			case 2:
				this.ageStart = "18";
				this.ageEnd = "23";
				break;
			case 3:
				this.ageStart = "24";
				this.ageEnd = "29";
				break;
			case 4:
				this.ageStart = "30";
				this.ageEnd = "35";
				break;
			case 5:
				this.ageStart = "36";
				this.ageEnd = "50";
				break;
			case 6:
				this.ageStart = "51";
				this.ageEnd = "100";
				break;
		}
		Log.d("RenroraActivity", "onItemSelected " + s);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Another interface callback
	}

	//##########################################################################
	// Element Listeners
	//##########################################################################
	// cbGender - CheckBox
	public void onCbUsersSearchClicked(View view) {
		// Is the view now checked?
		boolean checked = ((CheckBox) view).isChecked();
		// Unchecking the other box makes the two act like radio buttons that may both be off;
		// unchecking the clicked box clears the gender filter.
		if (view.getId() == R.id.cbUsersSearchGenderM) {
			if (checked) {
				this.cbGenderF.setChecked(false);
				this.gender = "m";
			} else {
				this.gender = "";
			}
		} else if (view.getId() == R.id.cbUsersSearchGenderF) {
			if (checked) {
				this.cbGenderM.setChecked(false);
				this.gender = "f";
			} else {
				this.gender = "";
			}
		}
	}

	// btnCancel - Button
	public void onBtnCancelClicked(View view) {
		Log.d("RenroraActivity","onBtnCancelClicked");
	}

	@Override
	public void onBtnServicesClicked(View view) {
		// The services button simply closes this screen.
		finish();
	}

	// btnSubmit - Button
	public void onBtnSubmitClicked(View view) {
		Log.i("RenroraActivity","onBtnSubmitClicked");

		// Without a valid session or a current user, submit silently does nothing.
		if (!checkSession() || currentUser == null) {
			return;
		}

		// We must fulfill age, gender and location before using services
		boolean userProfilOk = true;
		// Each check runs even after an earlier one fails, so every missing field gets its own
		// toast before the redirect. A negative age counts as missing, and gender must be exactly
		// "m" or "f".
		if(currentUser.getAge() < 0) {
			Toast.makeText(this, getResources().getString(R.string.us_age_missing), Toast.LENGTH_LONG).show();
			userProfilOk = false;
		}
		if(currentUser.getLocation().length() <= 0) {
			Toast.makeText(this, getResources().getString(R.string.us_location_missing), Toast.LENGTH_LONG).show();
			userProfilOk = false;
		}
		if(!currentUser.getGender().equals("m") && !currentUser.getGender().equals("f")) {
			Toast.makeText(this, getResources().getString(R.string.us_gender_missing), Toast.LENGTH_LONG).show();
			userProfilOk = false;
		}
		Log.d("RenroraActivity","currentUser.getAge()"+ currentUser.getAge());
		Log.d("RenroraActivity","currentUser.getLocation()"+ currentUser.getLocation());
		Log.d("RenroraActivity","currentUser.getGender " + currentUser.getGender());

		if (!userProfilOk) {
			Intent intent = new Intent(this,UserEditActivity.class);
			startActivity(intent);
		}
		else {
			this.location = etLocation.getText().toString();
			this.q = etQ.getText().toString();

			// We log the inputs
			Log.d("RenroraActivity","gender " + this.gender);
			Log.d("RenroraActivity","ageStart " + this.ageStart);
			Log.d("RenroraActivity","ageEnd " + this.ageEnd);
			Log.d("RenroraActivity","location " + this.location);
			Log.d("RenroraActivity","q " + this.q);

			// The typed location and text are URL encoded, so a "&" or "=" in them stays in the
			// value. Example: "locale=en&gender=f&age_start=18&age_end=23&q=bob".
			String params = "";
			// The locale always comes first, so every later parameter gets a leading "&".
			params += "locale=" + getLocale();
			if(this.gender.length() > 0) {
				params += (params.length() > 0 ? "&":"") + "gender=" + this.gender;
			}
			// The spinner listener sets both bounds together, so the pair is either sent whole or
			// left out.
			if(this.ageStart.length() > 0 && this.ageEnd.length() > 0) {
				params += (params.length() > 0 ? "&":"") + "age_start=" + this.ageStart;
				params += "&age_end=" + this.ageEnd;
			}
			if(this.location.length() > 0) {
				params += (params.length() > 0 ? "&":"") + "location=" + Uri.encode(this.location);
			}
			if(this.q.length() > 0) {
				params += (params.length() > 0 ? "&":"") + "q=" + Uri.encode(this.q);
			}
			Log.d("RenroraActivity",params);
			Intent intent = new Intent(this,UsersIndexListActivity.class);
			Bundle bundle = new Bundle();
			// The list screen receives the host, the resource path and the built query string as
			// extras.
			intent.putExtra("host", "www.social-host.example");
			intent.putExtra("resource", "/api/users.xml");
			intent.putExtra("params", params);
			intent.putExtra("message", getResources().getString(R.string.us_results));
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}
}
