/*
 * Shows the splash screen for 200 ms, then starts PMActivity and finishes itself. The activity
 * receives four puzzle parameters, copied from the launching intent's extras or, when launched
 * from a link, from its query parameters, plus the referrer where the platform provides one.
 */
package com.brilaria.puzzleme;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

public class SplashScreen extends AppCompatActivity {
  private Handler handler;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A handler on the main thread delays the hand-off by 200 ms, so the splash is visible briefly
    // before PMActivity opens.
    handler = new Handler();
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        final Intent launchingIntent = getIntent();

        // forward query params to PMActivity
        String paramSet = launchingIntent.getStringExtra("set");
        String paramId = launchingIntent.getStringExtra("id");
        String paramPlayId = launchingIntent.getStringExtra("playId");
        String paramPuzzleType = launchingIntent.getStringExtra("puzzleType");

        // forward android web links to PMActivity
        Uri data = launchingIntent.getData();
        // When the launch carries a URI, all four values come from its query and replace the
        // extras, becoming null for any parameter the link lacks.
        if (data != null) {
          paramSet = data.getQueryParameter("set");
          paramId = data.getQueryParameter("id");
          paramPlayId = data.getQueryParameter("playId");
          paramPuzzleType = data.getQueryParameter("puzzleType");
        }

        Intent intent = new Intent(SplashScreen.this, PMActivity.class);
        intent.putExtra("set", paramSet);
        intent.putExtra("id", paramId);
        intent.putExtra("playId", paramPlayId);
        intent.putExtra("puzzleType", paramPuzzleType);

        // getReferrer exists only from API 22; below that no referrer extra is added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
          Uri referrer = getReferrer();
          if (referrer != null) {
            intent.putExtra("referrer", referrer.toString());
          }
        }

        startActivity(intent);
        // finish removes the splash from the back stack, so pressing Back in PMActivity does not
        // return to it.
        finish();
      }
    }, 200);
  }
}
