/*
 * The start: brings up the WorkHub server stand-in, launches MainActivity under Robolectric, the
 * app's host here, and prints what a user would see. Run it with `mvn -q test -Dtest=WorkHubStart`.
 */
package com.draledor.workhub;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import workhub.server.WorkHubServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WorkHubStart {
  @Test
  public void start() throws Exception {
    WorkHubServer.start();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The content view is a host frame around the toolbar and the WebView.
    ViewGroup host = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    ViewGroup column = (ViewGroup) host.getChildAt(0);
    System.out.println("工具栏: " + ((Toolbar) column.getChildAt(0)).getTitle());
    System.out.println("页面: " + shadowOf((WebView) column.getChildAt(1)).getLastLoadedUrl());
    WorkHubServer.stop();
  }
}
