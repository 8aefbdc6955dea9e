/*
 * Signs a user in against a remote server and falls through to registration for unknown accounts.
 * login checks the email form and password length, then a background task sends the encoded
 * username and App.md5 of the password. The task maps the JSON reply to a code: 1 signed in, 2
 * unknown account, 0 rejected or unexpected reply, 999 encoding, network or parse failure. On 1
 * every reply field is stored and MainActivity opens. On 2 the user retypes the password and
 * registerNow sends the same fields to the register endpoint, opening settingsActivity on success.
 */
package net.dranovex.letsmuv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class loginActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
	} // public void onCreate(Bundle savedInstanceState)
	
	private static boolean isEmailValid(String email) {
	    boolean isValid = false;

	    String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
	    CharSequence inputStr = email;

	    Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
	    Matcher matcher = pattern.matcher(inputStr);
	    if (matcher.matches()) {
	        isValid = true;
	    }
	    return isValid;
	}
	

	
	/**
	 * Rereads both fields from the layout; login calls it only after the repeated password
	 * matched.
	 */
	public void registerNow()
	{
		final EditText userName = (EditText) findViewById(R.id.userName);
		final EditText password = (EditText) findViewById(R.id.password);
	    
	    // Shown at once and dismissed in onPostExecute whatever the outcome.
	    final AlertDialog loginDialog = new AlertDialog.Builder(this)
        .setTitle(this.getResources().getString(R.string.please_wait))
        .show();
	    
	    
	    
	    // Declared as a local class, so doInBackground can read the final field and dialog
	    // variables above.
	    class MyAsyncTask extends AsyncTask<String, String, Integer> 
		{

			@Override
			protected Integer doInBackground(String... params) {
				

				String query;
				try {
					// The username is URL-encoded, and the password is sent only as its App.md5
					// value.
					query = 
						"username=" + URLEncoder.encode(userName.getText().toString(), "utf-8")+
						"&password=" + App.md5(password.getText().toString());
				} catch (UnsupportedEncodingException e1) {
					App.Log(e1);
					// 999 makes onPostExecute show the no-connection dialog.
					return 999;
				}
				

				final String url_select ="https://api.sample-app.example/server/register.php?version=release&"+ query ;
				// The pattern masks the password value up to the next & before the URL goes to the
				// log.
				App.Log("register query: " + url_select.replaceAll("password=[^&]*", "password=***"));
				String page;
				try
		        {
					Communicator com = new Communicator();
					// Any exception from the request, not only a network error, is turned into
					// 999.
					page = com.executeHttpGet(url_select);
					
		        }catch (Exception e) {
		        	App.Log(e);
		        	return 999;
		        }
				
		        JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(page);
				} catch (JSONException e) {
					App.Log(e);
					return 999;
				}
		        
		        App.Log("register result: " + jsonObject.opt("result"));
		        
		        
				try {
					// getInt throws when result is missing or not a number; the catch below then
					// falls through to 0.
					if (jsonObject.getInt("result") == 1)
					{
						// The token is stored under the key from resources. The loop then stores
						// every top-level key of the reply under its own name, result and
						// usertoken included.
						App.getApp().setData(getString(R.string.usertoken), jsonObject.getString("usertoken"));
						Iterator<?> iter = jsonObject.keys();
						while (iter.hasNext())
						{
							String key = (String) iter.next();
							App.getApp().setData(key, jsonObject.getString(key));					    
						}						
						return 1;					
					} 
					else if (jsonObject.getInt("result") == 2)
					{
						return 2;
					} 					
				} catch (JSONException e) {
					App.Log(e);					
				}			    			    
			    // Reached for any other result value or for a JSON error while reading fields.
			    return 0;
			    
				
			}
			
			@Override
	        protected void onPostExecute(Integer returnValue) {
				// onPostExecute runs on the UI thread, so dialogs and activity changes are made
				// here.
				loginDialog.dismiss();					
				if (returnValue == 999){
					new AlertDialog.Builder(loginActivity.this)
					   .setTitle(loginActivity.this.getResources().getString(R.string.no_internet))
					   .setMessage(loginActivity.this.getResources().getString(R.string.check_connection))
					   .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					     // The empty listener only lets the button close the dialog.
					     public void onClick(DialogInterface dialog, int which) {
					                         
					     }
					  })
					 .show();
				}
				else if (returnValue == 0){ 					
					new AlertDialog.Builder(loginActivity.this)
					   .setTitle("Error")
					   .setMessage(loginActivity.this.getResources().getString(R.string.check_email_pass))
					   .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					     public void onClick(DialogInterface dialog, int which) {
					                         
					     }
					  })
					 .show();
				}
				else 
				{
					// Any code other than 999 and 0 lands here, so a reply with result 2 also
					// marks the first launch and opens settingsActivity.
					App.getApp().setData("firstLaunch", "yes");
					Intent intent = new Intent(loginActivity.this, settingsActivity.class);
					loginActivity.this.startActivity(intent);
			        loginActivity.this.finish();        		
				}		
				
							
	        }
	    }


		MyAsyncTask task = new MyAsyncTask();         
        // doInBackground does not read the single empty argument.
        task.execute(new String[] { "" });
			
		
	}
	
	public void forget_password(View myView)
	{
		
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sample-app.example/?recoverpassword=true"));
		startActivity(browserIntent);
		// Closes the login screen once the browser has been asked to open the recovery page.
		finish();
		
	}
	
	public void login(View myView)
	{
		final EditText userName = (EditText) findViewById(R.id.userName);
		final EditText password = (EditText) findViewById(R.id.password);
		
		// The email is checked before the password. A valid email with a three-character password
		// such as abc is then rejected by the length test.
		if (!isEmailValid(userName.getText().toString()))
		{		    
			new AlertDialog.Builder(this)
		   .setTitle(this.getResources().getString(R.string.email_invalid))
		   .setMessage(this.getResources().getString(R.string.fix_email))
		   .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int which) {
		                         
		     }
		  })
		 .show();
			
		}
		else if (password.getText().length() < 4){
			new AlertDialog.Builder(this)
			   .setTitle(this.getResources().getString(R.string.password_invalid))
			   .setMessage(this.getResources().getString(R.string.password_short))
			   .setPositiveButton(android.R.string.yes,null)
			 .show();
		}
		else
		{
			// Same wait-dialog pattern as registerNow: the task below dismisses it when it is
			// done.
			final AlertDialog loginDialog = new AlertDialog.Builder(this)
	        .setTitle(this.getResources().getString(R.string.please_wait))
	        .show();
			
			 class MyAsyncTask extends AsyncTask<String, String, Integer> 
			 {

				@Override
				protected Integer doInBackground(String... params) {
					

					String query;
					try {
						query = 
							"username=" + URLEncoder.encode(userName.getText().toString(), "utf-8")+
							"&password=" + App.md5(password.getText().toString());
					} catch (UnsupportedEncodingException e1) {
						App.Log(e1);
						return 999;
					}
					

					// Unlike the register URL, this one carries no version parameter.
					final String url_select ="https://api.sample-app.example/server/login.php?"+ query ;
					App.Log("register query: " + url_select.replaceAll("password=[^&]*", "password=***"));
					String page;
					try
			        {
						Communicator com = new Communicator();
						page = com.executeHttpGet(url_select);
						
			        }catch (Exception e) {
			        	App.Log(e);
			        	return 999;
			        }
					
			        JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(page);
					} catch (JSONException e) {
						App.Log(e);
						return 999;
					}
			        
			        App.Log("register result: " + jsonObject.opt("result"));
			        
			        
					try {
						if (jsonObject.getInt("result") == 1)
						{
							App.getApp().setData(getString(R.string.usertoken), jsonObject.getString("usertoken"));
							Iterator<?> iter = jsonObject.keys();
							while (iter.hasNext())
							{
								String key = (String) iter.next();
								App.getApp().setData(key, jsonObject.getString(key));					    
							}						
							return 1;					
						} 
						else if (jsonObject.getInt("result") == 2)
						{
							return 2;
						} 					
					} catch (JSONException e) {
						App.Log(e);					
					}			    			    
				    return 0;
				    
					
				}
				
				@Override
		        protected void onPostExecute(Integer returnValue) {
					loginDialog.dismiss();					
					// These are separate if tests instead of else-if, but the codes are distinct,
					// so only one branch runs.
					if (returnValue == 999 ){
						new AlertDialog.Builder(loginActivity.this)
						   .setTitle(loginActivity.this.getResources().getString(R.string.no_internet))
						   .setMessage(loginActivity.this.getResources().getString(R.string.check_connection))
						   .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						     public void onClick(DialogInterface dialog, int which) {
						                         
						     }
						  })
						 .show();
					}
					
					if (returnValue == 0 ){ 					
						new AlertDialog.Builder(loginActivity.this)
						   .setTitle("Error")
						   .setMessage(loginActivity.this.getResources().getString(R.string.check_email_pass))
						   .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						     public void onClick(DialogInterface dialog, int which) {
						                         
						     }
						  })
						 .show();

						
					
					}
					
					// Only a successful sign-in leaves this screen for MainActivity.
					if (returnValue == 1)
					{											
				        Intent intent = new Intent(loginActivity.this, MainActivity.class);
				        loginActivity.this.startActivity(intent);
				        loginActivity.this.finish();
					}
					
					// unknown account: confirm the password and register it
					if (returnValue == 2){ 			
						 AlertDialog.Builder alert = new AlertDialog.Builder(loginActivity.this); 
						 alert.setTitle(loginActivity.this.getResources().getString(R.string.repeat_password)); 
						
						 // The typed text is masked as a password.
						 final EditText input = new EditText(loginActivity.this); 
						 input.setInputType(   InputType.TYPE_CLASS_TEXT |
							 InputType.TYPE_TEXT_VARIATION_PASSWORD);
						 alert.setView(input); 
						 
					
						 alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
						 { public void onClick(DialogInterface dialog, int whichButton) 
						 { 
							 // Compares with the password field as it reads when Ok is tapped; a
							 // mismatch shows an error and nothing is sent.
							 if (!input.getText().toString().equals(password.getText().toString())) {
									new AlertDialog.Builder(loginActivity.this)
									   .setTitle("Error")
									   .setMessage(loginActivity.this.getResources().getString(R.string.password_invalid))
									   .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
									     public void onClick(DialogInterface dialog, int which) {
									                         
									     }
									  })
									 .show();
								}
								else
								{
									// registerNow rereads both fields and sends a new request with
									// its own wait dialog.
									registerNow();
								}
						 } }); 
						 
						 // Cancel closes the dialog and leaves the user on the login screen.
						 alert.setNegativeButton(loginActivity.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() { 
						   public void onClick(DialogInterface dialog, int whichButton) { 
						   } 
						 }); 
						 
						 alert.show(); 
					}
								
		        }
				
		    }


			 MyAsyncTask task = new MyAsyncTask();         
	         task.execute(new String[] { "" });

		}
		
		
		
		
	} // public void login(View myView)


}
