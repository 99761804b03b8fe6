/*
 * Bridges a Unity game to the Rensanor SDK: static methods called from Unity forward to Rensanor,
 * and SDK callbacks come back through one shared instance that relays them to a named Unity game
 * object. The constructor uses reflection to find the UnityPlayer class, its currentActivity field
 * and its UnitySendMessage method, so the static reflection fields are filled only once instance()
 * has run. onCreate must be called first: it creates the instance, initialises Rensanor with the
 * current activity and registers the instance as every listener. Callbacks are dropped until
 * isRensanorEnabled or sendIsRensanorEnabledEvent sets a game object name.
 */
package com.rensanor.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
* The Unity-facing interface to the RensanorSDK wrapper
*
*/
public class RensanorUnity implements
  RensanorBadgeNumberListener, RensanorListener,
  RensanorOpenMatchListener, RensanorReportAndReplayListener,
  DoStuffCallback, ExitWebAppCallback
{
    /**
     * Lazily created singleton; all registered listeners and cached state live on this one object.
     */
    private static RensanorUnity sharedInstance;
    private Method unitySendMessageMethod;
    /**
     * Static reflection handles written by the constructor and read by the static
     * getCurrentActivity.
     */
    private static Field currentActivityField;
    private static Class<?> unityPlayerClass;
    /**
     * Name of the Unity game object that receives callback messages; while it is null, callbacks
     * are skipped without any message.
     */
    private String gameObjectName;
    /**
     * rensanorEnabled caches the value from the last rensanorEnabledCallback, and
     * rensanorEnabledChecked records that such a callback has arrived.
     */
    private boolean rensanorEnabled = false;
    private boolean rensanorEnabledChecked = false;
    public static String TAG = "RensanorUnity";


    /**
     * Each lookup failure is logged and leaves the later handles null. If UnityPlayer is missing,
     * no send method is found and sendUnityMessage only logs. If there is no current activity, the
     * final call throws into the generic catch, after all three handles are already set.
     */
    public RensanorUnity ()
    {
        try {
            unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            currentActivityField = unityPlayerClass.getField("currentActivity");

            unitySendMessageMethod = unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
            getCurrentActivity().getApplicationContext();
        } catch (ClassNotFoundException e) {
            Log.i(TAG, "could not find UnityPlayer class: " + e.getMessage());
        } catch (NoSuchFieldException e) {
            Log.i(TAG, "could not find currentActivity field: " + e.getMessage());
        } catch (Exception e) {
            Log.i(TAG, "unkown exception occurred locating getActivity(): " + e.getMessage());
        }

    }

    public static RensanorUnity instance()
    {
        if(sharedInstance == null)
            sharedInstance = new RensanorUnity();

        return sharedInstance;
    }

    public static void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate RensanorUnity");
        // The instance must exist before getCurrentActivity runs, because its constructor fills
        // the reflection fields that method reads.
        RensanorUnity.instance();
        Rensanor.init(RensanorUnity.getCurrentActivity());
        Rensanor.setOpenMatchListener(RensanorUnity.instance());
        Rensanor.setBadgeNumberListener(RensanorUnity.instance());
        Rensanor.setReportAndReplayListener(RensanorUnity.instance());
        Rensanor.setExitWebAppListener(RensanorUnity.instance());
        Rensanor.setDoStuffListener(RensanorUnity.instance());
    }

    /**
     * Reads the static currentActivity field by reflection; the argument to get is ignored for a
     * static field. The public activity field is returned only when the reflected field was never
     * found or reading it throws. A null read is logged and returned as null, with no fallback.
     */
    private static Activity getCurrentActivity()
    {
        if(currentActivityField != null) {
            try {
                Activity currentActivity = (Activity) currentActivityField.get(unityPlayerClass);
                if(currentActivity == null) {
                    Log.e(TAG, "Something has gone terribly wrong. The Unity Activity does not exist. This could be due to a low memory situation");
                }

                return currentActivity;
            } catch (Exception e) {
                Log.i(TAG, "error getting currentActivity: " + e.getMessage());
            }
        }

        return activity;
    }

    //*************************************
    //**** UNITY to SDK INTERFACE
    //*************************************

    public static Activity activity;

    public static String getMatchJSONString ()
    {
        return Rensanor.getMatch() != null ? Rensanor.getMatch().toJSONString() : null;
    }

    public static long getBadgeNumber (boolean devMode) {
        return Rensanor.fetchBadgeNumber(null, devMode);
    }

    public static boolean isRensanorEnabled (String gameObjectName)
    {
        boolean enabled;
        // Until a rensanorEnabledCallback arrives, every call stores the game object name and asks
        // the SDK again, with this instance as listener. After that, the cached value is returned
        // and the name is left unchanged.
        if(!RensanorUnity.instance().rensanorEnabledChecked) {
            RensanorUnity.instance().gameObjectName = gameObjectName;
            enabled = Rensanor.isRensanorEnabled(RensanorUnity.instance());
        }
        else
        {
            enabled = RensanorUnity.instance().rensanorEnabled;
        }
        return enabled;
    }

    // Report And Replay
    @Override
    public void reportAndReplayResultCallback(RensanorReportAndReplayResult rensanorReportAndReplayResult)
    {
        if(this.gameObjectName != null) {
            RensanorUnity.instance().sendUnityMessage(this.gameObjectName, "reportAndReplayResultCallback", rensanorReportAndReplayResult.toJSONString());
        }
    }

    // ExitWebApp Callback
    @Override
    public void exitWebAppCallback()
    {
        if(this.gameObjectName != null) {
            RensanorUnity.instance().sendUnityMessage(this.gameObjectName, "exitWebAppCallback", "exitWebApp");
        }
    }

    // DoStuff Callback
    @Override
    public void doStuffCallback(String command)
    {
        if(this.gameObjectName != null) {
            RensanorUnity.instance().sendUnityMessage(this.gameObjectName, "doStuffCallback", command);
        }
    }

    /**
     * Sends the count as decimal text, so 7 becomes "7".
     */
    @Override
    public void updateBadgeNumber(long badgeNumber)
    {
        if(this.gameObjectName != null) {
            RensanorUnity.instance().sendUnityMessage(this.gameObjectName, "updateBadgeNumberCallback", "" + badgeNumber);
        }
    }

    @Override
    public void rensanorEnabledCallback(boolean isEnabled) {
        // Cached before the name check, so later isRensanorEnabled calls see the result even if no
        // game object was named yet.
        RensanorUnity.instance().rensanorEnabled = isEnabled;
        RensanorUnity.instance().rensanorEnabledChecked = true;

        if(this.gameObjectName != null) {
            RensanorUnity.instance().sendUnityMessage(this.gameObjectName, "rensanorEnabledCallback", isEnabled ? "true" : "false");
        }
    }

    @Override
    public void openMatch(RensanorMatch match) {
        if(this.gameObjectName != null) {
            RensanorUnity.instance().sendUnityMessage(this.gameObjectName, "rensanorMatchStartCallback", match.toJSONString());
        }
    }

    /**
     * Invokes with a null receiver because UnitySendMessage is static, and replaces a null message
     * with an empty string first. Without the reflected method, as outside a Unity player, the
     * message is only logged. Any invocation failure is logged and not rethrown.
     */
    private void sendUnityMessage(String gameObjectName, String callback, String message)
    {
        if(message == null) {
            message = "";
        }

        if(unitySendMessageMethod != null)
        {
            try {
                unitySendMessageMethod.invoke(null, gameObjectName, callback, message);
            }
            catch (IllegalArgumentException e)
            {
                Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
            }
            catch (IllegalAccessException e)
            {
                Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
            }
            catch (InvocationTargetException e)
            {
                Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
            }
        }
        else
        {
            Log.i(TAG, "UnitySendMessage: " + gameObjectName + ", " + callback + ", " + message);
        }
    }

    public static void installRensanor(boolean devMode)
    {
        Rensanor.openRensanorInstallPage(null, devMode);
    }

    public static void installRensanor(RensanorUserInfo rensanorUserInfo, boolean devMode)
    {
        Rensanor.openRensanorInstallPage(rensanorUserInfo, devMode);
    }

    public static void sendEvent(String eventName, boolean devMode)
    {
        RensanorEventLogger.logEvent(eventName, devMode);
    }

    public static void createChallenge(String extras)
    {
        // Extras arrive from Unity as a JSON string and are converted to a map by JsonUtils.toMap
        // before reaching the SDK; the other extras overloads below do the same.
        Rensanor.createChallenge(null, JsonUtils.toMap(extras));
    }

    public static void startOrInstallRensanor(boolean devMode)
    {
        Rensanor.launchOrInstallRensanor(null, null, devMode);
    }

    public static void startOrInstallRensanor(RensanorUserInfo rensanorUserInfo, boolean devMode)
    {
        Rensanor.launchOrInstallRensanor(rensanorUserInfo, null, devMode);
    }

    public static void startOrInstallRensanor(String extras, boolean devMode)
    {
        Rensanor.launchOrInstallRensanor(null, JsonUtils.toMap(extras), devMode);
    }

    public static void startOrInstallRensanor(RensanorUserInfo rensanorUserInfo, String extras, boolean devMode)
    {
        Rensanor.launchOrInstallRensanor(rensanorUserInfo, JsonUtils.toMap(extras), devMode);
    }

    public static void presentWebView(String uriString, RensanorUserInfo userInfo, String extras)
    {
        Rensanor.presentWebView(uriString, userInfo, JsonUtils.toMap(extras));
    }

    public static void sendIsRensanorEnabledEvent(String gameObjectName)
    {
        RensanorUnity.instance().gameObjectName = gameObjectName;
        // Unlike isRensanorEnabled, this always asks the SDK, whatever the cached flag says.
        Rensanor.checkRensanorAvailability(true);
    }

    public static void reportMatchResult(long score, String scoreString, boolean devMode)
    {
        Rensanor.reportFinalResultForMode(score, scoreString, true, null, devMode);
    }

    public static void reportMatchResult(String extras, boolean devMode)
    {
        Rensanor.reportFinalResultFromMap(JsonUtils.toMap(extras), true, null, devMode);
    }

    public static void reportMatchResultAutoLoss(String autoLossReason, boolean devMode)
    {
        // Reports a zero score and an empty score string together with the auto-loss reason.
        Rensanor.reportFinalResultForMode(0, "", false, autoLossReason, devMode);
    }

    public static void reportOngoingMatchResult(long score, String scoreString, boolean devMode)
    {
        Rensanor.storeOngoingResult(null, score, scoreString, null, devMode);
    }

    public static void reportOngoingMatchResult(long score, String scoreString, String gameState, boolean devMode)
    {
        Rensanor.storeOngoingResult(null, score, scoreString, gameState, devMode);
    }

    public static void reportOngoingMatchResult(String extras, String gameState, boolean devMode)
    {
        // No numeric score is given here, so -1 and a null score string are passed alongside the
        // extras map.
        Rensanor.storeOngoingResult(JsonUtils.toMap(extras), -1, null, gameState, devMode);
    }

    public static void reportMatchResultAutoLossAndReplay(String autoLossReason, boolean devMode)
    {
        Rensanor.reportFinalResultDetailed(null, 0, "", false, autoLossReason, true, devMode);
    }

    public static void reportMatchResultJsonAndReplay(String json, boolean devMode)
    {
        // Same pattern as the extras-based ongoing report: the JSON becomes a map, and -1 with a
        // null score string stands in for the numeric score.
        Rensanor.reportFinalResultDetailed(JsonUtils.toMap(json), -1, null, true, null, true, devMode);
    }

    public static void reportMatchResultAndReplay(long score, String scoreString, boolean devMode)
    {
        Rensanor.reportFinalResultDetailed(null, score, scoreString, true, null, true, devMode);
    }

}
