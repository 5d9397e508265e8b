/*
 * Lets the signed-in user edit their profile (location, login, bio, gender, birthday, avatar) and
 * change their password. onCreate binds the views, seeds the date picker and fills the form from
 * the user held by the shared renrora client. Submitting checks the required fields, then loads a
 * resource and a Bundle of parameters into renrora, and UsersUpdate sends them off the UI thread.
 * postExecute receives "" for success or an error text; on success it copies the form onto the
 * user, saves the session, can open InviteActivity and closes. The avatar path comes back through
 * onActivityResult, and the password change goes through a dialog.
 */
package com.renrora.android.engine;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.renrora.api.Renrora;
import com.renrora.api.RenroraResponse;
import com.renrora.api.pojo.User;

import java.util.Calendar;

public class UserEditActivity extends RenroraActivity {
	
	public   final static int CODE = 100; 
	
	public static String TAG = "UserEditActivity";
	/**
	 * Taken once in onCreate and may be null, which displayFromUser checks; postExecute later
	 * writes the saved form values onto this same object.
	 */
	private User currentUser;
	private Renrora renrora;
	private EditText etLocation,
					etLogin,
					etBio,
					etFirstName,
					etLastName; 
	
	private TextView tvBirthday,
					 tvFirstName,
					 tvAvatar,
					 tvLocation;
	private RadioButton rbMale,
						rbFemale;
	private Button btnSubmit;
	/**
	 * Date picker state. mMonth is zero-based like Calendar and DatePicker, so 0 is January and
	 * every displayed month adds one.
	 */
	private int mYear,
				mMonth,
				mDay;
	/**
	 * Optional values from the launching intent; postExecute forwards them to InviteActivity, and
	 * a null screen1 skips that screen.
	 */
	protected String screen1,
				     screen2;
	static final int DATE_DIALOG_ID = 10;
	public Uri mUri;
	/**
	 * mStrImageUri holds the chosen avatar's path, and "" means no avatar, so none is sent.
	 * mNewPassword keeps the password typed in the dialog so postExecuteUsersUpdatePassword can
	 * store it on the returned user.
	 */
	public String mStrImageUri = "",
			mNewPassword = "";
	
	//=================================================
	public UserEditActivity()
	{
		// The layout is chosen in the constructor, so it is already set when onCreate runs.
		this.iMainLayout = R.layout.user_edit;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The client must be fetched before the current user, which is read from it.
		renrora = this.getRenrora();
		currentUser = renrora.getCurrentUser();
		
		Intent intent = this.getIntent();	
		// Both the intent and its extras are optional; a missing key leaves screen1 or screen2
		// null.
		if (intent!=null)
		{
			Bundle b = intent.getExtras();
			if(b != null) {
				
				screen1 = b.getString("screen1");
				screen2 = b.getString("screen2");
				
			}
		}
		
		
		tvAvatar = (TextView) findViewById(R.id.tvUserEditAvatar);
		tvBirthday = (TextView) findViewById(R.id.tvUserBirthday);
		etLocation = (EditText) findViewById(R.id.etUserEditLocation);
		etLogin = (EditText) findViewById(R.id.etUserEditLogin);
		etBio = (EditText) findViewById(R.id.etUserEditBio);
		
		rbMale = (RadioButton) findViewById(R.id.rbUserEditMale);
		rbFemale = (RadioButton) findViewById(R.id.rbUserEditFemale);
		
		btnSubmit = (Button) findViewById(R.id.btnUserEditSubmit);
		/* Get The Current Time */
		final Calendar c = Calendar.getInstance();
		// The default picker date is January 1 of the year twenty years back, so the dialog opens
		// on a plausible adult birth date when no date was picked.
		mYear = c.get(Calendar.YEAR) - 20;
		mMonth = 0; // January
		mDay = 1; 
			
		
		// Must run after every view above is bound, since it writes into them.
		displayFromUser();
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		
		
	}
	
	/*
	 * Callbacks onClick()
	 */
	
	public void llUserBirthdayClicked(View v)
	{
		 // showDialog routes through onCreateDialog, which builds the picker for this id.
		 showDialog(DATE_DIALOG_ID);
	}
	
	/*
	 * Utilities
	 */
	
	public void displayFromUser()
	{
		if (currentUser != null)
		{
			// A user with neither gender leaves both buttons unchecked, and submit then refuses
			// until one is chosen.
			if (currentUser.isMale()) 
				rbMale.setChecked(true);
			else if (currentUser.isFemale())
				rbFemale.setChecked(true);
			// Set the Current Date and Time
			
			tvBirthday.setText(((mMonth+1)) + "-"  + mDay + "-" + mYear + " ");
			
			// Replaces the placeholder written just above, so the user's stored birthday is shown;
			// if it is empty the field stays empty and submit asks for the required fields.
			tvBirthday.setText(currentUser.getBirthday());
			
			etLocation.setText(currentUser.getLocation());
			etLogin.setText(currentUser.getLogin());
			etBio.setText(currentUser.getBio());
		
		}
	}
	
	
    /**
     * Builds a year-month-day string with zero padding. The month test uses the zero-based value,
     * so mMonth 8 becomes "09" and mDay 5 becomes "05".
     */
    public void updateDisplay() {
       tvBirthday.setText(
            new StringBuilder()
                    .append(mYear).append("-")
                    .append( (mMonth < 9) ? "0" : "")
                    .append(mMonth + 1).append("-")
                    .append(  ((mDay) < 10) ? "0" : "")
                    .append(mDay));
       
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    
        // Only the date dialog is known here; any other id gives null.
        switch (id) {
        case DATE_DIALOG_ID:
            // Opens on the current mYear, mMonth and mDay, meaning the default date or the last
            // one picked.
            return new DatePickerDialog(this,
                        mDateSetListener,
                        mYear, mMonth, mDay);
        }
        return null;
    }
    
    
    /**
     * Stores the picked date in the fields and rewrites the birthday label; onBtnSubmitClicked
     * reads that label as the birthday to send.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year, int monthOfYear,
                        int dayOfMonth) {
                    mYear = year;
                    mMonth = monthOfYear;
                    mDay = dayOfMonth;
                    updateDisplay();
                }
            };
    
    
    public void onBtnUserEditPasswordClicked(View view)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final View dial = View.inflate(this, R.layout.dialog_users_change_password, null);
    	builder.setView(dial);
    	
    	builder.setTitle(getResources().getString(R.string.ue_edit_password_title));
    	builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                dialog.cancel();
    	           }
    	       })
    	       .setPositiveButton(getResources().getString(R.string.submit), new DialogInterface.OnClickListener() {
    	    	   public void onClick(DialogInterface dialog, int id) {
                       Log.d(TAG, "onBtnUsersForgotPasswordNew OK clicked");
                       ActivityHelper.closeKeyboard(UserEditActivity.this, dial); 
                       EditText oldPassword = (EditText) dial.findViewById(R.id.etUsersOldPassword);
                       EditText newPassword = (EditText) dial.findViewById(R.id.etUsersNewPassword);
                       String oldPass = oldPassword.getText().toString();
                       String newPass = newPassword.getText().toString();
                       // If either field is empty, a toast is shown and no request is made; the
                       // dialog still closes because the positive button dismisses it.
                       if (oldPass.length() == 0 || newPass.length() == 0)
                       {
                		   Toast.makeText(UserEditActivity.this, getResources().getString(R.string.ue_confirm_password_required), Toast.LENGTH_LONG).show();
                       }else
                       {
                    	   // Stored before the request starts so the new password is available
                    	   // when the result is handled.
                    	   mNewPassword = newPass;
                    	   taskUsersUpdatePassword(renrora.getCurrentUser(), oldPass, newPass);
                       }
    	    	   }
    	       	});
    	    
    	
    	AlertDialog alert = builder.create();
    	alert.show();
    	
    }
		
    
	
	 /*
	  * onSubmit
	  */
	  public void onBtnSubmitClicked(View view) {
		 // Without a valid session nothing is read or sent, and a toast asks the user to log in.
		 if (renrora.isSessionValid())
		 {
			
			 String location = etLocation.getText().toString();
			 String login = etLogin.getText().toString();
			 String bio = etBio.getText().toString();
			 String birthday = tvBirthday.getText().toString();
			 String gender = null;
			 
			 if (rbMale.isChecked()) gender = "m";
			 if (rbFemale.isChecked()) gender = "f";
			 
			 // Only gender and birthday are required; location, login and bio may be empty.
			 if (gender != null && // gender Required
					 birthday.length() != 0 // birthday required
					)
			 {
				 
				 // The button stays disabled until postExecute or the failed connection check
				 // below re-enables it, which blocks double submits.
				 btnSubmit.setEnabled(false);
				 btnSubmit.setText(this.getResources().getString(R.string.sending));
				 // Resource and parameters are set on the shared client; UsersUpdate's put() is
				 // what sends them.
				 renrora.setResource(Renrora.getUriUser(renrora.getCurrentUser().getId()));
				
				 Bundle b = new Bundle();
				 
				 addLocale(b);
				 b.putString("location", location);
				 
				 // Login is sent only when not empty, while location and bio are sent even when
				 // empty.
				 if (!login.equals(""))
					 b.putString("login", login);
				 
				 b.putString("bio", bio);
				 
				 // Always true here because of the required-field check above.
				 if (gender != null)
					 b.putString("gender", gender);
				 
				 if (!birthday.equals(""))
					 b.putString("birthday", birthday);
				 
				 // The avatar is sent as the local path picked in onActivityResult, and only when
				 // one was picked.
				 if (!mStrImageUri.equals(""))
					 b.putString("avatar", mStrImageUri);
				 System.out.println("mStrImageUri="+mStrImageUri);
				 renrora.setParams(b);
		         
				 // With no connection nothing is sent, and the button is restored so the user can
				 // retry.
				 if (ActivityHelper.checkConnexion(this))
		        	 new UsersUpdate().execute();
				 else
				 {
					 btnSubmit.setEnabled(true);
					 btnSubmit.setText(this.getResources().getString(R.string.submit));
				 }
				 
			 }else
			 {
				 Toast.makeText(this, this.getResources().getString(R.string.ue_field_required), Toast.LENGTH_LONG).show();
			 }
		 }else{
			 Toast.makeText(this, this.getResources().getString(R.string.must_be_logged), Toast.LENGTH_LONG).show();
		 }
		 
		
		 
	  }
	  public void btnUserEditAvatarClicked(View v)
	  {
		  Intent i = new Intent(
                  Intent.ACTION_GET_CONTENT);

	  i.setType("image/*");
	  // Request code 1 is the one onActivityResult waits for.
	  startActivityForResult(i, 1);
	  }
	  
	  
	  @Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		  // A cancelled pick or another request code leaves mStrImageUri as it was.
		  if (requestCode == 1 && resultCode == RESULT_OK) {

			  mUri = data.getData();
			  if (mUri != null) {

				  String scheme = mUri.getScheme();
				  // A content URI is resolved to a file path through the MediaStore DATA column; a
				  // file URI gives its path directly; any other scheme is ignored.
				  if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {

					  String[] proj = { MediaStore.Images.Media.DATA };
					  Cursor cursor = managedQuery(mUri, proj, null, null, null);

					  if (cursor != null) {

						  int column_index = cursor
						  .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						  cursor.moveToFirst();
						  // A null column becomes "", which selects the error label below and
						  // keeps the avatar out of the request.
						  mStrImageUri = cursor.isNull(column_index) ? "" : cursor.getString(column_index);
						  if (mStrImageUri != null && !mStrImageUri.equals("") )
						  {
							  tvAvatar.setVisibility(View.VISIBLE);
							  tvAvatar.setText(this.getResources().getString(R.string.ue_image_retrieved));
							  
						  }else
						  {
							  tvAvatar.setVisibility(View.VISIBLE);
							  tvAvatar.setText(this.getResources().getString(R.string.ue_image_error));
							 
						  }
					  }

				  } else if (scheme.equals(ContentResolver.SCHEME_FILE)) {

					  // This branch sets the path without changing the avatar label.
					  mStrImageUri = mUri.getPath();

				  }

			  }
		  }
	  }
	  
	  /**
	   * An empty errMessage means success (see UsersUpdate); the button is re-enabled in both
	   * cases.
	   */
	  public void postExecute(String errMessage)
	  {
		  Log.i(getClass().getName(), errMessage);
		  btnSubmit.setEnabled(true);
		  btnSubmit.setText(this.getResources().getString(R.string.submit));
		  
	
		 if(errMessage.equals(""))
		  {
			 
			  	Toast.makeText(this, this.getResources().getString(R.string.sent), Toast.LENGTH_SHORT).show();
		    	
		    	
		    	this.setResult(RESULT_OK);
		    	
		    	// Re-reads the form and applies the same rules as the request: login only if not
		    	// empty, gender from the checked button, birthday only if not empty.
		    	String location = etLocation.getText().toString();
				 String login = etLogin.getText().toString();
				 
				 String birthday = tvBirthday.getText().toString();
				 
				 
				 	currentUser.setLocation(location);
				 
				 	if (!login.equals(""))
				 		currentUser.setLogin(login);
				 
				 if (rbMale.isChecked()) currentUser.setGender("m");
				 if (rbFemale.isChecked()) currentUser.setGender("f");
				 
				 if (!birthday.equals(""))
					 currentUser.setBirthday(birthday);
					 
				 renrora.saveSession(this);
				    
				Intent intent = new Intent(this, InviteActivity.class);
				Bundle b = new Bundle();
				// InviteActivity is opened only when screen1 was passed. screen2 is not copied:
				// its presence only sends the fixed value "follow". The empty Bundle adds no
				// extras.
				if (screen1 != null)
				 {
					intent.putExtra("screen1", screen1);
					
		
					if (screen2 != null)
						intent.putExtra("screen2", "follow");
					intent.putExtras(b);
					startActivity(intent);
				}
				 
				 // On success the activity closes whether or not InviteActivity was started.
				 this.finish();
			  	
		  }else
		  {
			  Toast.makeText(this, errMessage, Toast.LENGTH_LONG).show();
		  }
		 
	  }
	  
	  /*
	   * Background Tasks
	   */
	
		  private class UsersUpdate extends AsyncTask<Object, Void, String> {
		  	
			  /**
			   * Returns "" when the server sent back a user, the server's error text when the
			   * reply parsed with no user, or the network-error string when there was no reply or
			   * it could not be parsed.
			   */
			  protected String doInBackground(Object... urls) {
		  		
		  		String ret = null;
		  		
		  		RenroraResponse r = renrora.put();
		  		
		  		
		  		if (r != null)
		  		{
		  			boolean parseOk = r.parse();
		  			
		  			
			  			if (parseOk)
			  			{
			  				User u = r.getFirstUser();
			  				
			  				if (u != null)
			  				{
			  					User cu = renrora.getCurrentUser();
			  					// The returned user takes the stored password of the previous
			  					// current user, so the saved session keeps it.
			  					u.setPassword(cu.getPassword());
			  					renrora.setCurrentUser(u);
			  					renrora.saveSession(UserEditActivity.this);
			  					ret = "";
			  				}
			  				else ret = r.getErrorsMessagesString();
			  				
			  			}else ret = getResources().getString(R.string.network_error);
			  			
		  			
		  			
		  		}
		  		else ret = getResources().getString(R.string.network_error);
	  			
		  		return ret;
		  	}
		  	
		  	/**
		  	 * Runs on the UI thread, so postExecute can touch the views.
		  	 */
		  	protected void onPostExecute(String str) {
		  		
		  		postExecute(str);
		  		
		  	}
		  }
		  
		
		  /**
		   * Success means an empty error string. The returned user gets mNewPassword if one was
		   * typed and becomes the saved current user. The toast shows the success text or the
		   * errors, and the method always returns true.
		   */
		  @Override
		  public boolean postExecuteUsersUpdatePassword(RenroraResponse r) {
		 
			
			  String message = this.getResources().getString(R.string.ue_password_upaded);
			  
			  String errorMessage = r.getErrorsMessagesString();
			  
			  if (errorMessage.equals(""))
			  {
			  	User u = r.getFirstUser();
			  	if (u != null) // update current user
			  	{
			  		if (mNewPassword.length() > 0) 
			  			u.setPassword(mNewPassword);
			  		
			  		renrora.setCurrentUser(u);
			  		renrora.saveSession(UserEditActivity.this);
			  		Log.d(TAG, "User from xml : " + u);
			  		
			  	}else Log.e(TAG, "postExecuteUsersUpdatePassword user is null");
			  }else
			  message = errorMessage;
			  
			  
			  Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
			  
			  return true;
			  
		  }
	
	
}
