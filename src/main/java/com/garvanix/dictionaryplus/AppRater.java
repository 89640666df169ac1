/*
 * Shows a rate-this-app dialog once the app has been launched at least three times and a day has
 * passed since the first launch, keeping the launch count and first-launch time in a private
 * "apprater" preferences file. init must run first: it stores the app and package names in static
 * fields that the dialog reads. It also passes its preference editor into showRateDialog, so that
 * "No thanks" can persist the opt-out flag.
 */
package com.garvanix.dictionaryplus;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppRater {

  /**
   * Set by init and read by the dialog title, the rate button text and the store link.
   */
  private static String appName;
  private static String packageName;

  public static void init(final Context context, String AppName, String PackageName) {
    appName = AppName;
    packageName = PackageName;

    final SharedPreferences prefs =
        context.getSharedPreferences("apprater", Context.MODE_PRIVATE);

    if (prefs.getBoolean("dontshowagain", false)) {
      return;
    }

    final SharedPreferences.Editor editor = prefs.edit();

    long launch_count = prefs.getLong("launch_count", 0);
    launch_count++;

    editor.putLong("launch_count", launch_count);

    // Zero marks a first run, so the current time is stored once and kept for all later launches.
    Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
    if (date_firstLaunch == 0) {
      date_firstLaunch = System.currentTimeMillis();
      editor.putLong("date_firstlaunch", date_firstLaunch);
    }

    // Example: first launch at time T; a third launch at T plus 2 hours shows nothing, but a
    // fourth at T plus 25 hours shows the dialog, as does each later launch until opted out.
    if (launch_count >= 3 &&
        System.currentTimeMillis() >= date_firstLaunch +
                                      DateUtils.DAY_IN_MILLIS) {  //Se il lancio attivo è almeno il 3 e sono passate più di 24hrs
      showRateDialog(context, editor);
    }
    // Runs after the dialog is shown; show does not block, so the incremented count is always
    // saved.
    editor.commit();
  }

  public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
    final Dialog dialog = new Dialog(context);
    dialog.setTitle(context.getString(R.string.rate) + " " + appName);

    LinearLayout ll = new LinearLayout(context);
    ll.setOrientation(LinearLayout.VERTICAL);

    TextView tv = new TextView(context);
    tv.setText(context.getString(R.string.enjoy_first_part));
    tv.setWidth(240);
    tv.setPadding(10, 15, 10, 40);
    ll.addView(tv);

    Button b1 = new Button(context);
    b1.setText(context.getString(R.string.rate) + " " + appName);
    b1.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent =
            new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        context.startActivity(intent);
        dialog.dismiss();
      }
    });
    ll.addView(b1);

    Button remind = new Button(context);
    remind.setText(R.string.remind_later);
    // Remind later only closes the dialog, so it comes back on the next qualifying launch.
    remind.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    ll.addView(remind);

    Button b2 = new Button(context);
    b2.setText(R.string.no_thanks);
    b2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (editor != null) {
          editor.putBoolean("dontshowagain", true);
          editor.commit();
        }
        dialog.dismiss();
      }
    });
    ll.addView(b2);

    dialog.setContentView(ll);

    dialog.show();
  }
}
