/*
 * Signs up a new user from the login, password and email fields. A background task posts them as a
 * form to the users API of the chosen host, together with a "from" tag, a locale and the device
 * id. If the response carries a Status header of 200 or 201, the login is stored, a User parsed
 * from the response becomes the saved session of the shared Renrora instance, and UserEditActivity
 * opens. onResume first switches that shared instance to the service matching the device language.
 * A non-cancelable progress dialog covers the time between submit and updateUI.
 */
package com.renrora.android.engine;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renrora.api.ApiHelpers;
import com.renrora.api.Renrora;
import com.renrora.api.RenroraResponse;
import com.renrora.api.pojo.Service;
import com.renrora.api.pojo.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SignUpActivity extends Activity {

	private TextView tvResponse;
	/**
	 * Captured on each submit. The password is later set on the session user in updateUI.
	 */
	private String login;
	private String password;
	private String email;
	private String from;
	private ProgressDialog dialog;
	/**
	 * Shares the same Renrora instance as the tab activity, so changing the service here changes it
	 * app-wide.
	 */
	private Renrora mRenrora = RenroraTabActivity.renrora;
	
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.signup_tab);
    	tvResponse = (TextView)findViewById(R.id.tvResponse);
    	String strAccountSpeech = getString(R.string.account_speech);
    	
    	TextView tvAccountSpeech = (TextView) findViewById(R.id.tvAccountSpeech);
    	tvAccountSpeech.setText(strAccountSpeech);
    	
    	// Not cancelable, so the user cannot dismiss it while the request is running.
    	dialog = new ProgressDialog(this);				
		dialog.setMessage(getResources().getString(R.string.loading));
		dialog.setCancelable(false);
    }
	
	@Override
	public void onResume(){
		super.onResume();
		//pick the service matching the device language
		this.setServiceByLang();
	}
	
	/**
	 * Does something only when the current service's language differs from the device language. An
	 * id of 0 or less leaves the service as it is. Example: with device language "en", a current
	 * service in "fr", and getServiceByLang("en") returning 3, the value "3" is saved under
	 * settings/current_service_id and applied to the shared instance.
	 */
	private void setServiceByLang(){
   	 	
   	 	String language = Locale.getDefault().getLanguage();  
   	 	Log.d("","language = "+language);
   	 	Log.d("","service lang = "+mRenrora.getCurrentService().getLang());
   		 
   	 	//compare language and service lang
   	 	if(!mRenrora.getCurrentService().getLang().equals(language)){
   	 		int serviceId =  mRenrora.getServiceByLang(language);
   	 		if(serviceId>0){
   	 			Log.d("","change service "+mRenrora.getCurrentService().getId()+ 
   	 					" for new service  = "+serviceId);
   	 			Service s = Renrora.SERVICES.get(serviceId);
   	 			//set renrora global variable
   	 			ActivityHelper.addPreference(this, "settings", "current_service_id", String.valueOf(s.getId()));
   	 			mRenrora.setServiceById(s.getId());
   	 		}
   	 	}
   	 
    }
	
	public void btnSubmitHandler(View v){
	    ActivityHelper.closeKeyboard(this,v);
	    EditText etLogin = (EditText)findViewById(R.id.etLogin);
    	EditText etPassword = (EditText)findViewById(R.id.etPassword);
    	EditText etEmail = (EditText)findViewById(R.id.etEmail);
    	this.login = etLogin.getText().toString();
    	this.password = etPassword.getText().toString();
    	this.email = etEmail.getText().toString();
    	
    	String app_name = "";
    	// The mashup resource string decides the app name. "true" gives the fixed name, and
    	// anything else gives the current service's app name.
    	if(getResources().getString(R.string.mashup).equals("true")){
    		app_name = "Renrora";
    	}
    	else{
    		app_name = mRenrora.getCurrentService().getAppName();
    	}
    	
    	// For example, in the mashup build this gives "android_official_Renrora".
    	this.from = "android_official_"+app_name;
    	
    	
	    // When checkConnexion returns false, no dialog is shown and no request is sent.
	    if(ActivityHelper.checkConnexion(this)){
	    	
    		// Wrapped in a try block, so a failure to show the dialog does not stop the request.
    		try {
    			dialog.show();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		
    		String locale = getLocale();
		    new UserCreator().execute(this.login,this.password,this.email,this.from,locale);
	    	
	    }
	}
	
	/**
	 * Returns "en" only for English; any other language maps to "fr". For example, "de" gives
	 * "fr".
	 */
	public String getLocale(){
		String ret = "fr";
		if(Locale.getDefault().getLanguage().equals("en")){
			ret = "en";
		}
		return ret;
	}
	
	/**
	 * Its params must be passed in the order login, password, email, from, locale, matching the
	 * execute call in btnSubmitHandler.
	 */
	private class UserCreator extends AsyncTask<String, Void, HttpResponse> {
		
		@Override
		protected HttpResponse doInBackground(String... params) {
			HttpResponse response = null;
			try {
				
				String mashup = getResources().getString(R.string.mashup);
				
				String host;
				
				// Mashup builds use one fixed host. Other builds use the host of the current
				// service, so the result of setServiceByLang affects where the user is created.
				if(mashup.equals("true")){
					host = "www.social-app.example";
				}
				else{
					host = mRenrora.getCurrentService().getHost();
				}

    		    String url = "https://"+host+"/api/users.xml";		    
    		    System.out.println("URL : " + url);
    		    HttpClient httpclient = new DefaultHttpClient();
    		    HttpPost httppost = new HttpPost(url);    		    
    		    // Add your data
    		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();  		    
    		    BasicNameValuePair bnvLogin = new BasicNameValuePair("login", params[0]);
    		    BasicNameValuePair bnvPassword = new BasicNameValuePair("password", params[1]);
    		    BasicNameValuePair bnvEmail = new BasicNameValuePair("email", params[2]);
    		    BasicNameValuePair bnvFrom = new BasicNameValuePair("from", params[3]);
    		    BasicNameValuePair bnvMobileId = new BasicNameValuePair("mobile_id", ActivityHelper.getAndroidUniqueId(SignUpActivity.this));
    		    BasicNameValuePair bnvLocale = new BasicNameValuePair("locale", params[4]);
			    
    		    nameValuePairs.add(bnvLogin);
    		    nameValuePairs.add(bnvPassword);
    		    nameValuePairs.add(bnvEmail);
    		    nameValuePairs.add(bnvFrom);
    		    nameValuePairs.add(bnvLocale);
    		    nameValuePairs.add(bnvMobileId);
    		    
    		    UrlEncodedFormEntity ent = new UrlEncodedFormEntity(nameValuePairs);
    		    httppost.setEntity(ent);
    		    // Execute HTTP Post Request
    		    response = httpclient.execute(httppost);
    		    // buffered, so that the body can still be read once the connections are shut down
    		    response.setEntity(new BufferedHttpEntity(response.getEntity()));
    		    httpclient.getConnectionManager().shutdown();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(HttpResponse response) {			
			// Runs on the UI thread, so updateUI can touch views and start activities.
			updateUI(response);			
		}
	}
	
	public void updateUI(HttpResponse response){
		if(response == null){
			dialog.hide();
			Toast.makeText(getBaseContext(), getResources().getString(R.string.network_error), Toast.LENGTH_LONG).show();
		}
		else{
			// The result comes from a "Status" header, not from the HTTP status line.
			// getFirstHeader returns null when the header is missing, so the server must send it.
			String status = response.getFirstHeader("Status").getValue();
			String errors = "";
			
			System.out.println("Response Status = "+status);
			// For example, "201" leaves errors empty and takes the success path. "422" shows the
			// error prefix followed by the extracted errors in tvResponse.
			if(!status.equals("200") && !status.equals("201")){
				errors = getResources().getString(R.string.user_create_error_message)+ApiHelpers.extractErrors(response);				
			}
						
			dialog.dismiss();
			tvResponse.setText(errors);										
						
			if(errors.equals("")){
				ActivityHelper.addPreference(this, "settings", "login", this.login);
								
				//create session
				User au = new User();
				RenroraResponse wr = new RenroraResponse(response);
				boolean parse = wr.parse();
				if(parse){
					au = wr.getFirstUser();
				}
				au.setPassword(this.password);
				
				mRenrora.setCurrentUser(au);
				mRenrora.saveSession(this);
					
				
				Toast.makeText(getBaseContext(), String.format(getResources().getString(R.string.user_create_ok),login), Toast.LENGTH_SHORT).show();
				Toast.makeText(getBaseContext(), getResources().getString(R.string.user_create_complete_profile), Toast.LENGTH_LONG).show();
				
				Intent i = new Intent(this,UserEditActivity.class);
				Bundle b = new Bundle();
				// UserEditActivity receives the screens "invite" and "follow" as extras.
				i.putExtra("screen1", "invite");
				i.putExtra("screen2", "follow");
				i.putExtras(b);
				startActivity(i);
				finish();
				
				// Switches the shared tab host back to its first tab after this activity finishes.
				RenroraTabActivity.tabs.setCurrentTab(0);
			}
		}		        	
	}

}
