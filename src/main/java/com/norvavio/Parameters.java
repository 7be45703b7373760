package com.norvavio;

import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.norvavio.service.MServerConnection;

/**
 * Abstract class for Action bar with settings icon
 *
 */
public abstract class Parameters extends ActionBarActivity implements ConnectionListener {

  /**
   * Set layout for activity
   *
   * @param layoutResID - view id to set
   */
  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
  }

  /**
   * Action bar settings icon listener
   *
   * @param item selected menu item
   * @return boolean
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Every menu item opens the avatar screen; the item itself is not inspected, and returning
    // true marks the event as handled.
    goToProfileSettings();
    return true;
  }

  /**
   * Transit to avatar activity
   */
private void goToProfileSettings() {
    // Starts AvatarActivity on top of this one, which stays on the back stack.
    Intent intent = new Intent(this, AvatarActivity.class);
    startActivity(intent);
  }

  /**
   * Set action bar layout
   *
   * @param menu action bar menu
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_main, menu);
    TextView tv = new TextView(this);
    Typeface myTypeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Young.ttf");
    tv.setTypeface(myTypeface);
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Update state of server connection
   */
@Override
protected void onPause() {
  // Marks the shared server connection as in background before pausing; the subclasses set it back
  // to true in onResume.
  MServerConnection.getInstance(getApplicationContext()).setInForeground(false);
  super.onPause();
}
}
