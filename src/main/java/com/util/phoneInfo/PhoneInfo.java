/*
 * Gives a native caller, through jniCall, string results from a lazily created singleton: either
 * the standard output of a command run as a separate process, or one line per device sensor, found
 * through the activity held by Unity's player class. A separate static check reports whether any
 * of three known BlueStacks file paths exists. Failures come back as fixed marker strings instead
 * of exceptions.
 */
package com.util.phoneInfo;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.List;

public class PhoneInfo {
    private static final String TAG = "PlatformHelper";
    private static PhoneInfo instance = null;

  public static PhoneInfo getInstance(){
      if(instance == null){
          instance = new PhoneInfo();
      }
      return instance;
  }

  /**
   * Matches the function name exactly and case-sensitively; params is used only by "ADBCall", as
   * the command line, and any other name returns "Miss Match".
   */
  public static String jniCall(String function, String params) {
      Log.d(TAG, "----jniCall " + function + " " + params);

      if ("ADBCall".equals(function)) {
          return PhoneInfo.getInstance().ADBCall(params);
      }

      if ("GetAllSensors".equals(function)) {
            return PhoneInfo.getInstance().GetAllSensors();
      }

      return "Miss Match";
  }

    /**
     * Returns true as soon as one of the three paths exists, so the order of the checks never
     * changes the result.
     */
    public static boolean CheckBlueStacksFiles(){
        File bstWindows = new File(Environment.getExternalStorageDirectory().toString() + File.separatorChar + "windows" + File.separatorChar + "BstSharedFolder");
        File bstAndroid = new File(Environment.getDataDirectory().toString() + File.separatorChar + "bluestacks.prop");
        File bstSdcard = new File("/mnt/windows/BstSharedFolder");

        if(bstWindows.exists())
            return true;

        if(bstSdcard.exists())
            return true;

        if(bstAndroid.exists())
            return true;

        return false;
    }

  public String GetAllSensors(){
      try{
          // The current activity is read reflectively from Unity's player class
          Class<?> cls = Class.forName("com.unity3d.player.UnityPlayer");
          Field fld =  cls.getDeclaredField("currentActivity");
          // The field is static, so the object passed to get is ignored; a null activity would
          // throw NullPointerException, which none of the catches below handles.
          Activity activity = (Activity)fld.get(cls);
          SensorManager sensorManager = (SensorManager)activity.getBaseContext().getSystemService(Context.SENSOR_SERVICE);
          List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);

          // Two sensors give "nameA vendorA\nnameB vendorB\n"; an empty list gives an empty
          // string.
          if(sensors != null){
              StringBuilder sb = new StringBuilder();
              for(Sensor s : sensors) {
                  sb.append(s.getName()).append(" ").append(s.getVendor()).append('\n');
              }
              return sb.toString();
          }
          else{
              return "SensorList is None";
          }
      }
      catch(ClassNotFoundException cne){
          cne.printStackTrace();
      }
      catch(IllegalAccessException iae){
          iae.printStackTrace();
      }
      catch(NoSuchFieldException nfe){
          nfe.printStackTrace();
      }

      // Reached only after one of the three reflection failures, each printed with its stack
      // trace.
      return "Error!!!";
  }

  public String ADBCall(String cmd){
      InputStream inputStream = null;
      Process process = null;
      String line = "";
      try {
          // exec splits cmd on whitespace and starts it without a shell, so pipes and redirects
          // are not interpreted.
          process = Runtime.getRuntime().exec(cmd);
          inputStream = process.getInputStream();

          InputStreamReader isr = new InputStreamReader(inputStream);
          BufferedReader br = new BufferedReader(isr);

          StringBuilder sb = new StringBuilder();
          // Only standard output is read; every line gets a trailing newline.
          while ((line = br.readLine()) != null) {
              sb.append(line).append('\n');
          }
          br.close();
          isr.close();
          return sb.toString();
      } catch (IOException e) {
          e.printStackTrace();
      } finally {
          // Releases the process and closes its three streams.
          if (process != null)
              process.destroy();
      }
      // Returned after an IOException, which looks the same as a command that printed nothing.
      return "";
  }
}
