/*
 * Tests MainActivity under Robolectric against a simulated external storage tree. Tapping start
 * either rewrites the two-character value after a fixed marker line in the game's config file, or
 * copies a bundled save file. Each outcome is reported through a toast. Helpers seed the config
 * with a known before, marker and after layout, open the activity with or without storage
 * permission, and read files back. The permission tests answer the activity's last request by
 * calling onRequestPermissionsResult directly.
 */
package com.ralrilor.app.pubg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Path relative to the external storage root; gameFile joins it, so every test file lands in
     * the same fixed place the activity is expected to look.
     */
    private static final String GAME = "Android/data/com.tencent.tmgp.pubgmhd/files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved/";
    /**
     * Tests append a two-character suffix to this prefix and expect the activity to replace only
     * that suffix on this line.
     */
    private static final String MARKER = "+CVars=0B5734161B10151C3A16170D1C170D2A1A18151C3F181A0D160B44";
    private static final String BEFORE = "[UserCustom DeviceProfile]\n";
    /**
     * Holds further +CVars lines, so a rewrite that reached past the marker line would change this
     * text and fail the equality checks.
     */
    private static final String AFTER = "+CVars=0B572A1C0D0D10171E0A2B1C0A16150C0D10161744\n+CVars=0B57\n";
    /**
     * Order matters: the check in opensWithNothingCheckedAndAsksForStorage expects the activity's
     * request in exactly this order.
     */
    private static final String[] STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private static File gameFile(String path) {
        return new File(Environment.getExternalStorageDirectory(), GAME + path);
    }

    /**
     * Seeds the marker with "4B", the value quality_2K writes, so choosing 720 must visibly change
     * it to "48".
     */
    private static File writeConfig() throws Exception {
        File ini = gameFile("Config/Android/UserCustom.ini");
        // The simulated storage starts without these folders; if they are still missing,
        // Files.write throws and the test fails there.
        ini.getParentFile().mkdirs();
        Files.write(ini.toPath(), (BEFORE + MARKER + "4B\n" + AFTER).getBytes(StandardCharsets.UTF_8));
        return ini;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Permissions are granted before setup so that creation already sees them; otherwise the
     * activity asks for storage as it opens.
     */
    private static MainActivity open(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        }
        // setup runs the activity through creation and resume, so any permission request made on
        // creation is already recorded.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void tapStart(MainActivity activity) {
        activity.findViewById(R.id.start).performClick();
    }

    /** Without permission, start asks again; returns that request. */
    private static PermissionsRequest choose720AndTapStart(MainActivity activity) {
        ((RadioButton) activity.findViewById(R.id.quality_720)).setChecked(true);
        tapStart(activity);
        // Robolectric shows no dialog; callers answer this recorded request by hand.
        return shadowOf(activity).getLastRequestedPermission();
    }

    private static void assertToast(MainActivity activity, int id) {
        assertEquals(activity.getString(id), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensWithNothingCheckedAndAsksForStorage() {
        MainActivity activity = open(false);
        // RadioGroup reports -1 when no button is checked.
        assertEquals(-1, ((RadioGroup) activity.findViewById(R.id.checkbox_layout)).getCheckedRadioButtonId());
        assertFalse(((CheckBox) activity.findViewById(R.id.frames_60)).isChecked());
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(STORAGE, request.requestedPermissions);
    }

    @Test
    public void qualityChoiceRewritesMarkerLine() throws Exception {
        File ini = writeConfig();
        MainActivity activity = open(true);
        ((RadioButton) activity.findViewById(R.id.quality_720)).setChecked(true);
        tapStart(activity);
        // 720 turns "…44" + "4B" into "…44" + "48", and the lines before and after stay byte for
        // byte the same.
        assertEquals(BEFORE + MARKER + "48\n" + AFTER, read(ini));
        assertToast(activity, R.string.modify_complete);

        // No other +CVars line follows the marker: as the last line, or before other settings.
        for (String tail : new String[]{"", "[ScalabilityGroups]\nsg.ResolutionQuality=100\n"}) {
            // The same activity is reused, with 720 still checked from above, so each pass
            // re-seeds "4B" and expects "48" again.
            Files.write(ini.toPath(), (BEFORE + MARKER + "4B\n" + tail).getBytes(StandardCharsets.UTF_8));
            tapStart(activity);
            assertEquals(BEFORE + MARKER + "48\n" + tail, read(ini));
            assertToast(activity, R.string.modify_complete);
        }
    }

    @Test
    public void sixtyFramesCopiesBundledSave() throws Exception {
        File save = gameFile("SaveGames/Active.sav");
        save.getParentFile().mkdirs();
        MainActivity activity = open(true);
        ((CheckBox) activity.findViewById(R.id.frames_60)).setChecked(true);
        tapStart(activity);
        byte[] bundled;
        try (InputStream in = activity.getAssets().open("Active.sav")) {
            // The whole asset is read in one go and compared byte for byte with what the activity
            // wrote.
            bundled = new byte[in.available()];
            in.read(bundled);
        }
        assertArrayEquals(bundled, Files.readAllBytes(save.toPath()));
        assertToast(activity, R.string.modify_complete);
    }

    @Test
    public void nothingChosenOrMissingConfigIsReported() throws Exception {
        File ini = writeConfig();
        String original = read(ini);
        MainActivity activity = open(true);
        // Nothing is checked, so the activity reports R.string.check and must leave the config
        // untouched.
        tapStart(activity);
        assertToast(activity, R.string.check);
        assertEquals(original, read(ini));

        // With the config gone, even a valid choice must end in copy_file_error rather than
        // creating a new file.
        ini.delete();
        ((RadioButton) activity.findViewById(R.id.quality_1080)).setChecked(true);
        tapStart(activity);
        assertToast(activity, R.string.copy_file_error);
    }

    @Test
    public void grantAtPromptAppliesChoiceAndLaterTaps() throws Exception {
        File ini = writeConfig();
        MainActivity activity = open(false);
        PermissionsRequest request = choose720AndTapStart(activity);
        // Robolectric does not grant anything on its own when the result is delivered, so the
        // grant is made first, as the system would.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(BEFORE + MARKER + "48\n" + AFTER, read(ini));
        assertToast(activity, R.string.modify_complete);

        ((RadioButton) activity.findViewById(R.id.quality_2K)).setChecked(true);
        // Clearing the toasts here ensures the check below sees only the toast from this tap.
        ShadowToast.reset();
        tapStart(activity);
        // The same request object means no new request was made, since permission is already held.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        // Choosing 2K writes "4B" back, undoing the earlier change to "48".
        assertEquals(BEFORE + MARKER + "4B\n" + AFTER, read(ini));
        assertToast(activity, R.string.modify_complete);
    }

    @Test
    public void refusalAtPromptIsReportedAndLaterGrantIsHonoured() throws Exception {
        File ini = writeConfig();
        String original = read(ini);
        MainActivity activity = open(false);
        PermissionsRequest request = choose720AndTapStart(activity);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // A denial reports request_permissions_fail, and the file must stay as seeded.
        assertToast(activity, R.string.request_permissions_fail);
        assertEquals(original, read(ini));

        // Granted later in the system settings, while the screen stays open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // The activity checks permission afresh on each tap instead of remembering the earlier
        // refusal, so this tap applies the 720 choice still checked.
        tapStart(activity);
        assertEquals(BEFORE + MARKER + "48\n" + AFTER, read(ini));
        assertToast(activity, R.string.modify_complete);
    }
}
