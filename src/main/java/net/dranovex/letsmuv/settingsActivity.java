/*
 * Shows and edits the user's profile (weight, height, birth date, sex and unit system), keeping it
 * in App's string data store and syncing it with a server. Each onResume first draws the cached
 * values, then fetches fresh data in the background. On success it copies the data into App and
 * redraws; on failure it shows a dialog that closes the screen. Every edit writes the new value
 * into App before saveData sends the whole profile. Both drawValues and the picker formatters read
 * "metricsystem" from App on each call, so a unit change shows up on the next redraw. The menu and
 * link buttons leave for the feedback screen or the browser.
 */
package net.dranovex.letsmuv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields of its own; all profile state lives in App's key/value store under the keys
 * "weight", "height", "borndate", "metricsystem" and "female".
 */
public class settingsActivity extends Activity {



    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        setTitle(R.string.action_settings);
    }
    @Override
    protected void onResume() {
        super.onResume();
        EditText weight = (EditText)findViewById(R.id.weightEditText);
        EditText height = (EditText)findViewById(R.id.heightEditText);
        EditText age = (EditText)findViewById(R.id.ageEditText);
        weight.setGravity( Gravity.CENTER );
        height.setGravity( Gravity.CENTER );
        age.setGravity( Gravity.CENTER );

        TextView email = (TextView)findViewById(R.id.emailTextView);
        // Draws the cached values at once, so the fields are filled before the background fetch
        // returns.
        drawValues();
        email.setText(App.getApp().getData("username"));
        // Local task so it can call drawValues and finish on this activity; doInBackground runs
        // off the UI thread and onPostExecute runs on it.
        class MyAsyncTask extends AsyncTask<String, String, Boolean> {
            protected Boolean doInBackground(String... params){
                String url_select = "https://user.tracker-app.example/server/?cmd=getdata&usertoken="+App.getApp().userToken();
                // the user token is left out of the log
                App.Log("getdata query: "+url_select.substring(0, url_select.indexOf("&usertoken=")));
                String page;
                try {
                    page = new Communicator().executeHttpGet(url_select);

                } catch (Exception e) {
                    App.Log(e);
                    return false;
                }
                JSONObject jsonObject;
                try{
                    jsonObject = new JSONObject(page);
                } catch(JSONException e){
                    App.Log(e);
                    return false;
                }
                App.Log("getdata result: "+jsonObject.toString());
                Boolean wasOk;
                try {
                    wasOk = false;
                    // A reply counts as valid only if it has an "email" key; a JSON object without
                    // it yields false and the failure dialog, even though it parsed.
                    if(jsonObject.has("email")) {
                        wasOk = true;
                        Iterator<String> iter = jsonObject.keys();
                        while(iter.hasNext()) {
                            String key = iter.next();
                            // Every key in the reply is stored, not only the profile fields, and
                            // each value is read as a string; getString fails on a null value,
                            // which drops to the catch and reports failure.
                            App.getApp().setData( key, jsonObject.getString(key) );
                        }
                    }
                }catch(JSONException e){
                    App.Log(e);
                    wasOk = false;
                }
                return wasOk;
            }
            protected void onPostExecute(Boolean wasOk) {
                if(wasOk) {
                    drawValues();
                }
                else {
                    // Any failure (network, bad JSON, missing "email") ends here; confirming the
                    // dialog closes the settings screen.
                    new AlertDialog.Builder(settingsActivity.this)
                            .setTitle(getResources().getString(R.string.no_internet))
                            .setMessage(getResources().getString(R.string.check_connection))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                }
            }
        }
        // A new task instance each time, since an AsyncTask can be executed only once.
        MyAsyncTask task = new MyAsyncTask();
        task.execute("");

    }

    /**
     * Sends all five profile values in one request whatever field changed, so callers must store
     * their new value in App before calling this.
     */
    private void saveData() {
        class MyAsyncTask extends AsyncTask<String, String, Boolean> {
            protected Boolean doInBackground(String... params){
                String url_select = "https://user.tracker-app.example/server/?usertoken="+App.getApp().userToken()+
                        "&cmd=putdata&weight="+App.getApp().getData("weight")+
                        "&height="+App.getApp().getData("height")+
                        "&borndate="+App.getApp().getData("borndate")+
                        "&metricsystem="+App.getApp().getData("metricsystem")+
                        "&female="+App.getApp().getData("female");

                // the user token is left out of the log
                App.Log("save query: "+url_select.substring(url_select.indexOf("&cmd=")));
                String page;
                try {
                    page = new Communicator().executeHttpGet(url_select);

                } catch (Exception e) {
                    App.Log(e);
                    return false;
                }
                JSONObject jsonObject;
                try{
                    jsonObject = new JSONObject(page);
                } catch(JSONException e){
                    App.Log(e);
                    return false;
                }
                App.Log("savedata result: "+jsonObject.toString());
                // Success means only that the reply parsed as JSON; its content is not checked,
                // and onPostExecute ignores the result, so a failed save is only logged.
                return true;
            }
            protected void onPostExecute(Boolean wasOk) {
            }
        }
        MyAsyncTask task = new MyAsyncTask();
        task.execute("");
    }

    /**
     * Fills every field from App; weight, height and borndate are parsed as numbers, so it needs
     * those keys to hold numeric strings.
     */
    private void drawValues() {
        EditText weight = (EditText)findViewById(R.id.weightEditText);
        EditText height = (EditText)findViewById(R.id.heightEditText);
        EditText age = (EditText)findViewById(R.id.ageEditText);

        RadioButton male = (RadioButton)findViewById(R.id.maleRadioButton);
        RadioButton female = (RadioButton)findViewById(R.id.femaleRadioButton);

        CheckBox metricsystem = (CheckBox)findViewById(R.id.metricSystem);


        weight.setText(getWeight(Integer.parseInt(App.getApp().getData("weight"))));
        height.setText(getHeight(Integer.parseInt(App.getApp().getData("height"))));

        // Current time in whole seconds, the same unit borndate is stored in.
        Long tsLong = System.currentTimeMillis()/1000;

        Calendar born = Calendar.getInstance();
        born.setTimeInMillis(Long.parseLong(App.getApp().getData("borndate")) * 1000);
        // Age comes from the difference in years, then drops by one if this year's birthday has
        // not come yet.
        int yearsLived = Calendar.getInstance().get(Calendar.YEAR) - born.get(Calendar.YEAR);
        born.add(Calendar.YEAR, yearsLived);
        // Example: birthday in December, today in June: the year difference is, say, 30; the
        // birthday moved forward 30 years is still ahead of now, so the age shown is 29.
        if (born.getTimeInMillis() / 1000 > tsLong) yearsLived--;

        age.setText(""+yearsLived);


        // Any value other than "1" counts as imperial, and likewise any "female" value other than
        // "1" counts as male.
        if(App.getApp().getData("metricsystem").equals("1")) {
            metricsystem.setChecked(true);
        }
        else {
            metricsystem.setChecked(false);
        }
        if(App.getApp().getData("female").equals("1")) {
            female.setChecked(true);
            male.setChecked(false);
        }
        else {
            female.setChecked(false);
            male.setChecked(true);
        }

    }
    /**
     * Turns a weight stored in kilograms into display text in the current unit system.
     */
    private String getWeight(int value) {
        String s;
        if(App.getApp().getData("metricsystem").equals("1") ) {
            s = ""+ value + " kg";
        }
        else {
            // The cast cuts off the fraction: 70 kg gives 70 × 2.2046 = 154.322, shown as "154
            // lb".
            int lb = (int) (value * 2.2046);
            s = ""+ lb + " lb";
        }
        return s;

    }

       /**
        * Turns a height stored in centimetres into display text; anything under 101 cm is shown as
        * a lower bound.
        */
       private String getHeight(int value) {
        String s;
        if(App.getApp().getData("metricsystem").equals("1") ) {
            if(value<101)
                s = "<101 cm";
            else
                s = ""+ value+" cm";

        }
        else {
            int myval = value;
            // Heights under 101 are converted as 101 and marked with "<", so the smallest picker
            // value of 100 shows as the 101 cm bound.
            if(value<101) myval = 101;
            float feet = (float) (myval * 0.0328084);
            int ft = (int) feet;
            // Example: 180 cm gives 180 × 0.0328084 = 5.9055 ft, so 5 ft and 0.9055 × 12 = 10.87
            // in, shown as 5' 10.87''; 90 cm is converted as 101 and shows "< 3' 3.76''".
            float inches = (feet - ft) * 12;
            if(value<101)
                s = "< " + ft+"' " +String.format("%.2f",inches)+"''";
           else
                s = ft+"' " +String.format("%.2f",inches)+"''";

        }
        return s;

    }

    @Override
    public void onBackPressed() {
        // On first launch there is no main screen behind this one yet, so it is started here; the
        // flag is removed so later back presses just close settings.
        if("yes".equals(App.getApp().getData("firstLaunch"))) {
            App.getApp().removeData("firstLaunch");
            Intent intent = new Intent(settingsActivity.this, MainActivity.class);
            settingsActivity.this.startActivity(intent);
        }
        finish();
    }

    /**
     * Opens the install page in the browser with the user token in the query, then closes
     * settings.
     */
    public void installWatchapp(View myView) {

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://user.tracker-app.example/install.php?usertoken="+App.getApp().userToken()));
        startActivity(browserIntent);
        finish();
    }
    /**
     * Opens the graphs page in the browser with the user token, then closes settings.
     */
    public void showGraphs(View myView) {

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://user.tracker-app.example/access_graphs.php?usertoken="+App.getApp().userToken()));
        startActivity(browserIntent);
        finish();
    }

    public void metricClicked(View myView) {
        CheckBox cb = (CheckBox)findViewById(R.id.metricSystem);
        if(cb.isChecked())
            App.getApp().setData("metricsystem","1");
        else
            App.getApp().setData("metricsystem","0");

        // The redraw is needed because weight and height text depend on the unit flag just stored.
        saveData();
        drawValues();
    }
    /**
     * The two radio buttons are kept exclusive by hand here and in maleClicked, and "female" is
     * stored as "1" or "0".
     */
    public void femaleClicked(View myView) {
        final RadioButton male = (RadioButton)findViewById(R.id.maleRadioButton);
        final RadioButton female = (RadioButton)findViewById(R.id.femaleRadioButton);

        if(female.isChecked()) {
            male.setChecked(false);
            App.getApp().setData("female","1");
        }
        else {
            male.setChecked(true);
            App.getApp().setData("female","0");
        }
        saveData();
    }
    public void maleClicked(View myView) {
        final RadioButton male = (RadioButton)findViewById(R.id.maleRadioButton);
        final RadioButton female = (RadioButton)findViewById(R.id.femaleRadioButton);
        if(male.isChecked()) {
            female.setChecked(false);
            App.getApp().setData("female","0");
        }
        else {
            female.setChecked(true);
            App.getApp().setData("female","1");
        }

        saveData();
    }

    /**
     * Opens a date picker starting at the stored birth date and stores the picked date as whole
     * seconds.
     */
    public void ageSelected(View myView) {
        final EditText text = (EditText)findViewById(R.id.ageEditText);
        final DatePicker dp = new DatePicker(this);
        dp.setCalendarViewShown(false);

        Calendar c = Calendar.getInstance();
        // borndate is kept in seconds, so it is scaled to milliseconds for the Calendar.
        c.setTimeInMillis(Integer.parseInt(App.getApp().getData("borndate"))*1000L);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);


        dp.init(year, month, day, null);

        AlertDialog.Builder ageDialog = new AlertDialog.Builder(this)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){

                    public void onClick(DialogInterface dialog, int which){

                        Calendar c = Calendar.getInstance();
                        // Only year, month and day are set; the time of day stays that of the
                        // moment the dialog was confirmed.
                        c.set(dp.getYear(),dp.getMonth(),dp.getDayOfMonth());
                        // Stored in seconds before the redraw, so the new age shows at once.
                        App.getApp().setData("borndate",""+ c.getTimeInMillis()/1000);
                        drawValues();
                        saveData();
                    }

                });
        ageDialog.setView(dp);

        ageDialog.show();


    }

    /**
     * Height picker from 100 to 260 cm; the formatter shows each entry in the current units
     * through getHeight.
     */
    public void heightSelected(View myView) {
        final EditText height = (EditText)findViewById(R.id.heightEditText);




        final NumberPicker np = new NumberPicker(this);
        np.setMaxValue(260);
        np.setMinValue(100);
        np.setWrapSelectorWheel(false);

        np.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return settingsActivity.this.getHeight(value);
            }
        });



        // Starts at the stored height; a stored value outside 100 to 260 is left to NumberPicker's
        // own handling.
        np.setValue(Integer.parseInt(App.getApp().getData("height")));

        // step the picker once through its hidden changeValueByOne method
        try {
            Method method = np.getClass().getDeclaredMethod("changeValueByOne",boolean.class);
            method.setAccessible(true);
            method.invoke(np, true);
        } catch (NoSuchMethodException e) {
            App.Log(e);
        } catch (IllegalArgumentException e) {
            App.Log(e);
        } catch (IllegalAccessException e) {
            App.Log(e);
        } catch (InvocationTargetException e) {
            App.Log(e);
        }

        AlertDialog.Builder heightDialog = new AlertDialog.Builder(this)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){

                    public void onClick(DialogInterface dialog, int which){
                        height.setText(getHeight(np.getValue()));
                        // The value is always stored in centimetres, whatever units the picker
                        // showed.
                        App.getApp().setData("height",""+np.getValue());
                        saveData();

                    }

                });
        heightDialog.setView(np);
        heightDialog.show();

    }

    /**
     * Weight picker from 10 to 390 kg, shown in the current units through getWeight.
     */
    public void weightSelected(View myView) {
        final EditText weight = (EditText)findViewById(R.id.weightEditText);

        final NumberPicker np = new NumberPicker(this);
        np.setMaxValue(390);
        np.setMinValue(10);
        np.setWrapSelectorWheel(false);
        np.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return settingsActivity.this.getWeight( value);
            }
        });

        np.setValue(Integer.parseInt(App.getApp().getData("weight")));

        // step the picker once through its hidden changeValueByOne method
        try {
            Method method = np.getClass().getDeclaredMethod("changeValueByOne",boolean.class);
            method.setAccessible(true);
            method.invoke(np, true);
        } catch (NoSuchMethodException e) {
            App.Log(e);
        } catch (IllegalArgumentException e) {
            App.Log(e);
        } catch (IllegalAccessException e) {
            App.Log(e);
        } catch (InvocationTargetException e) {
            App.Log(e);
        }

        AlertDialog.Builder weightDialog = new AlertDialog.Builder(this)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){

                    public void onClick(DialogInterface dialog, int which){
                        weight.setText(getWeight(np.getValue()));
                        // Stored in kilograms; the text field shows the converted value.
                        App.getApp().setData("weight",""+np.getValue());

                        saveData();

                    }

                });
        weightDialog.setView(np);
        weightDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_help:
                // Both buttons open the same feedback screen, and the static App.isInLove flag set
                // just before tells it which answer was chosen.
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle(getResources().getString(R.string.how_feel));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.letsmuv_great), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        App.isInLove = true;
                        Intent intent = new Intent(settingsActivity.this, feedbackActivity.class);
                        startActivity(intent);

                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.letsmuv_wrong), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        App.isInLove = false;
                        Intent intent = new Intent(settingsActivity.this, feedbackActivity.class);
                        startActivity(intent);

                    }
                });


                alertDialog.show();

                return true;
            default:
                // Items other than help are passed to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }
}
