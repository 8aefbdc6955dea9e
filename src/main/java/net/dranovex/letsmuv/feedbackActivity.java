/*
 * Feedback screen whose visible panels depend on App.isInLove. Its handlers take a View, the form
 * Android uses for onClick methods named in a layout. contactSupport attaches the zip built by the
 * log reports to an email draft.
 */
package net.dranovex.letsmuv;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class feedbackActivity extends Activity{
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		setTitle(this.getResources().getString(R.string.feedback));
		
		if(App.isInLove)
		{
			// Hide the layout support
			View myLayout = findViewById(R.id.layout_support);
			// INVISIBLE hides the panel but keeps its space in the layout, unlike GONE.
			myLayout.setVisibility(View.INVISIBLE);
		}
		else
		{
			//Hide the layout review and twitter
			View reviewLayout = findViewById(R.id.layout_review);
			View twitterLayout = findViewById(R.id.layout_twitter);
			
			reviewLayout.setVisibility(View.INVISIBLE);
			twitterLayout.setVisibility(View.INVISIBLE);
		}
		
	} // public void onCreate(Bundle savedInstanceState)
	
	public void contactSupport(View myView)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@vendor.example" });
		intent.putExtra(Intent.EXTRA_SUBJECT, this.getResources().getString(R.string.letsmuv_feedback));
		intent.putExtra(Intent.EXTRA_TEXT, this.getResources().getString(R.string.feedback_body));
		
		// The archive is built on the calling thread before the chooser opens; the Uri points
		// straight at the file.
		Uri uri = Uri.fromFile(App.getApp().getReports().createTempFile());
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		
		startActivity(Intent.createChooser(intent, "Send email..."));
		
		// Finishing here means that returning from the mail app does not show this screen again.
		finish();
	}
	
	public void shareTwitter(View myView)
	{
		String myUrl = "http://api.sample-app.example/share/twitter.php";
	    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(myUrl));
		startActivity(i);
	}
	
	public void shareFacebook(View myView)
	{
		String myUrl = "http://api.sample-app.example/share/facebook.php";
	    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(myUrl));
		startActivity(i);
	}
	
	
	public void writeReview(View myView)
	{
		// The market scheme opens the store listing for this app's own package name.
		Uri marketUri = Uri.parse("market://details?id=" + getPackageName());
		Intent i = new Intent(Intent.ACTION_VIEW, marketUri);
		startActivity(i);
	}

} // enda klasse
