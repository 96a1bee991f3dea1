package com.privotec.publishingsdk.CrossDevicePersistency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveResourceClient;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.SdkTestRunner;
import com.privotec.publishingsdk.core.SdkTestSupport;
import com.privotec.publishingsdk.core.ServiceManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(SdkTestRunner.class)
public class CrossDevicePersistencyTest extends SdkTestSupport {
    private static final String FILE = "psdkCrossDevicePersistency.json";
    private final GoogleSignInAccount player = new GoogleSignInAccount("player@example.org");
    private File drive;

    @Before
    public void emptyDrive() throws Exception {
        drive = Files.createTempDirectory("drive").toFile();
        // Points the fake drive at a fresh temp folder, so tests share no drive state.
        System.setProperty("drive.folder", drive.getPath());
    }

    @After
    public void noDrive() {
        // Cleared so later tests do not write into this folder.
        System.clearProperty("drive.folder");
    }

    private File driveFile() {
        // Where the fake drive keeps this app's file for the signed-in account.
        return new File(drive, "player@example.org/appDataFolder/com.privotec.happybath/" + FILE);
    }

    private String driveContents() throws Exception {
        return driveFile().exists() ? new String(Files.readAllBytes(driveFile().toPath())) : null;
    }

    /**
     * The same player's other device writes the drive file.
     */
    private void otherDeviceWrites(String json) throws Exception {
        DriveResourceClient otherDevice = Drive.getDriveResourceClient(activity, player);
        otherDevice.writeFile(otherDevice.getAppFolder(), FILE, json);
    }

    private void untilDriveHolds(String json) throws Exception {
        until(() -> {
            try {
                return json.equals(driveContents());
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(json, driveContents());
    }

    private CrossDevicePersistencyImpl start() throws Exception {
        return startSdk(configuration("children")).getCrossDevicePersistency();
    }

    @Test
    public void aValueSetIsReadBackAndReachesTheDrive() throws Exception {
        CrossDevicePersistencyImpl cdp = start();
        cdp.onSignedInToGooglePlayServices(player);
        assertTrue(cdp.setObject("level", 3));
        assertEquals(3, cdp.objectForKey("level"));
        untilDriveHolds("{\"level\":3}");
    }

    @Test
    public void anotherDevicesChangeIsReportedAndEitherSideCanBeTaken() throws Exception {
        CrossDevicePersistencyImpl cdp = start();
        cdp.setObject("level", 3);
        cdp.onSignedInToGooglePlayServices(player);
        untilDriveHolds("{\"level\":3}");

        otherDeviceWrites("{\"level\":7,\"coins\":5}");
        // Drains earlier messages so the next assertion sees only the store-change report.
        unityMessages();
        ServiceManager.instance().onResume();
        runUntil("OnCDPStoreChange");
        // keysChanged joins the changed keys with ";".
        assertEquals("Listener.OnCDPStoreChange({ \"reason\":0, \"keysChanged\":\"coins;level\"})\n", unityMessages());
        // Taking REMOTE adopts the other device's values and reports them through OnCDPUpdate.
        cdp.onStoreChangeResponse("REMOTE");
        assertEquals(7, cdp.objectForKey("level"));
        assertEquals(5, cdp.objectForKey("coins"));
        assertEquals("Listener.OnCDPUpdate({\"keysChanged\":\"coins;level\"})\n", unityMessages());

        otherDeviceWrites("{\"level\":9,\"coins\":5}");
        ServiceManager.instance().onResume();
        runUntil("OnCDPStoreChange");
        // Taking LOCAL keeps this device's values and writes them back over the drive.
        cdp.onStoreChangeResponse("LOCAL");
        assertEquals(7, cdp.objectForKey("level"));
        untilDriveHolds("{\"level\":7,\"coins\":5}");
    }

    @Test
    public void withoutADelegateTheDialogAsksAgainIfDismissedAndEachButtonTakesItsSide() throws Exception {
        start();
        // With a null delegate the SDK asks the player through its own dialog, titled and labelled
        // from this JSON.
        CrossDevicePersistencyImpl cdp = new CrossDevicePersistencyImpl(((GlobalData) ServiceManager.instance().getGlobalData()).getAppInfo(),
                ServiceManager.instance().getAppLifeCycleMgr(), null, new JSONObject().put("conflictTitle", "Bath saved elsewhere")
                .put("conflictLoclButton", "This tub").put("conflictRemoteButton", "Other tub"));
        cdp.setObject("bubbles", 1);
        cdp.onSignedInToGooglePlayServices(player);
        untilDriveHolds("{\"bubbles\":1}");

        otherDeviceWrites("{\"bubbles\":2}");
        ServiceManager.instance().onResume();
        until(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bath saved elsewhere", org.robolectric.Shadows.shadowOf(dialog).getTitle());
        assertEquals("This tub", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals("Other tub", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // The negative button takes the other device's side.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, cdp.objectForKey("bubbles"));

        // Reset so the next dialog check cannot match this one.
        ShadowDialog.reset();
        cdp.setObject("bubbles", 4);
        untilDriveHolds("{\"bubbles\":4}");
        otherDeviceWrites("{\"bubbles\":5}");
        ServiceManager.instance().onResume();
        until(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dismissed = ShadowAlertDialog.getLatestAlertDialog();
        // Dismissing picks no side; the next resume must ask again with a new dialog.
        dismissed.cancel();
        idle();
        ServiceManager.instance().onResume();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != dismissed);
        assertNotSame(dismissed, ShadowAlertDialog.getLatestAlertDialog());
        // The positive button keeps the local value and pushes it to the drive.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(4, cdp.objectForKey("bubbles"));
        untilDriveHolds("{\"bubbles\":4}");
    }

    @Test
    public void valuesStayOnTheDeviceUntilSignInThenSync() throws Exception {
        start().setObject("soap", "lavender");
        // A second start reads the value from the device, with no sign-in yet.
        CrossDevicePersistencyImpl restarted = start();
        assertEquals("lavender", restarted.objectForKey("soap"));
        restarted.onSignedInToGooglePlayServices(player);
        untilDriveHolds("{\"soap\":\"lavender\"}");
    }
}
