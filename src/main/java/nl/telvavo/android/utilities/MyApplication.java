package nl.telvavo.android.utilities;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import nl.telvavo.mobile.android.R;

public class MyApplication extends Application {
	
	public final static String HOCKEY_APP_ID = "YOUR_HOCKEY_APP_ID";
	
	private static Context context;
	
	@Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        
        // Get environment types from a array resource
        String[] environmentTypes = getResources().getStringArray(R.array.environment_array);
        String currentEnvironment = Utils.RetrieveUserInformation(context, "wsUrlType");
        
        // Initialize wsUrlType with the first environment type, keeping a stored choice
        if (currentEnvironment.isEmpty()) {
        	Utils.SaveUserInformation(context, "wsUrlType", environmentTypes[0]);
        }
        
        // Set webservice url type to test for a debug version
        if (currentEnvironment.isEmpty()) {
        	if ((getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
        		Utils.SaveUserInformation(context, "wsUrlType", environmentTypes[1]);
        	}
        }
    }
	
	public static Context getAppContext() {
        return context;
    }
	
	public static boolean applicationHasBeenLaunched = false;
	
}
