/*
 * Lets the user pick one of three quality options and an optional 60-frame option, then writes
 * them into files under another app's data directory on external storage. Pressing start calls
 * start, which either runs applySelectedQuality or asks for storage permission; a grant at that
 * prompt runs applySelectedQuality from onRequestPermissionsResult. A quality choice goes to
 * writeCVars, which rewrites one marker line of an ini file, and the frame option goes to
 * copyAssetSave, which overwrites a save file with a bundled asset. Both writers report through
 * the shared modified and success flags, which applySelectedQuality reads for its toast and then
 * resets.
 */
package com.ralrilor.app.pubg;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private RadioGroup radioGroup;
    private CheckBox frames60CheckBox;

    /**
     * Set by writeCVars as soon as a quality write is attempted, whether or not the marker is
     * found; read and cleared by applySelectedQuality.
     */
    private boolean modified = false;
    /**
     * Stays true unless a write or copy throws; applySelectedQuality picks the error toast when it
     * is false, then sets it back to true for the next run.
     */
    private boolean success = true;
    private boolean hasStoragePermission = false;

    /**
     * 获取SD卡读写权限（6.0以上生效）
     */
    private void requestStoragePermissions(Activity activity) {
        // Before API 23 storage permissions are granted at install, so nothing is requested there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            String[] permissionsStorage = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
            List<String> mPermissionList = new ArrayList<>();
            // Only permissions not yet granted are collected; if both are granted no dialog
            // appears. Request code 1000 is the value onRequestPermissionsResult matches on.
            for (String permission : permissionsStorage) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(permission);
                }
            }
            if (!mPermissionList.isEmpty()) {//请求权限方法
                String[] permissions = mPermissionList.toArray(new String[mPermissionList.size()]);//将List转为数组
                ActivityCompat.requestPermissions(activity, permissions, 1000);
            }
        }
    }

    /**
     * 半透明状态栏
     */
    private void setTranslucentStatus(boolean on) {
        // Any exception is swallowed, so the method never reports failure to its caller.
        try {
            Window win = getWindow();
            WindowManager.LayoutParams winParams = win.getAttributes();
            final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            if (on) {
                winParams.flags |= bits;
            } else {
                winParams.flags &= ~bits;
            }
            win.setAttributes(winParams);
        } catch (Exception e) {

        }
    }

    /**
     * 是否拥有读写权限
     *
     * @return 是否拥有读写权限
     */
    private boolean hasWriteStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 设置半透明状态栏和虚拟按键
     */
    private void applyTransparentBars() {
        // On API 21 and later the bars are made fully transparent with content laid out under
        // them; older versions fall back to the translucent status flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            try {
                getWindow().getAttributes().systemUiVisibility |=
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                // The flag and both colour setters are reached by reflection; a failed lookup or
                // call is caught below and skips the steps after it. Colour 0x00000000 has zero
                // alpha, so both bars become fully transparent.
                Field flag = WindowManager.LayoutParams.class.getField("FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS");
                getWindow().addFlags(flag.getInt(null));
                Method setStatusBarColor = Window.class.getDeclaredMethod("setStatusBarColor", int.class);
                Method setNavigationBarColor = Window.class.getDeclaredMethod("setNavigationBarColor", int.class);
                setStatusBarColor.invoke(getWindow(), 0x00000000);
                setNavigationBarColor.invoke(getWindow(), 0x00000000);
            } catch (NoSuchFieldException e) {
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            }
        } else {
            setTranslucentStatus(true);
        }
    }

    private void applySelectedQuality() {
        String result;
        // With no option checked no case matches and writeCVars is not called, so modified stays
        // false.
        switch (radioGroup.getCheckedRadioButtonId()) {
            case R.id.quality_720:
                result = "48";
                writeCVars(result);
                break;
            case R.id.quality_1080:
                result = "48574C";
                writeCVars(result);
                break;
            case R.id.quality_2K:
                result = "4B";
                writeCVars(result);
                break;
        }
        // With the frame box checked the save is copied and a result toast follows even without a
        // quality choice; with neither, the check message shows and the flags are left as they
        // are, already false and true.
        if (frames60CheckBox.isChecked()) {
            copyAssetSave();
        } else if (!modified) {
            Toast.makeText(MainActivity.this, getString(R.string.check), Toast.LENGTH_SHORT).show();
            return;
        }
        // success is false if either writer threw; e.g. a quality write that works followed by a
        // failed asset copy gives the copy error toast.
        Toast.makeText(MainActivity.this, getString(success ? R.string.modify_complete
                : R.string.copy_file_error), Toast.LENGTH_SHORT).show();
        modified = false;
        success = true;
    }

    /**
     * 修改分辨率
     */
    public void writeCVars(String result) {
        // Set before reading, so a file without the marker still counts as modified and yields the
        // completion toast; a missing file throws and sets success to false instead.
        modified = true;
        FileInputStream fis;
        String str = "";
        try {
            fis = new FileInputStream(getUserConfigPath());
            try {
                // The whole file is read into one buffer sized by available() and decoded with the
                // platform default charset.
                int length = fis.available();
                byte[] buffer = new byte[length];
                fis.read(buffer);
                str = new String(buffer);
            } finally {
                fis.close();
            }

            // If the marker is absent the file is left untouched and no error is recorded.
            if (str.contains("+CVars=0B5734161B10151C3A16170D1C170D2A1A18151C3F181A0D160B44")) {
                int index = str.indexOf("+CVars=0B5734161B10151C3A16170D1C170D2A1A18151C3F181A0D160B44");
                // Finds the next "+CVars" within 80 characters of the marker (fewer where the file
                // ends sooner); without one, the marker line ends at its line break.
                int posEnd = str.substring(index, Math.min(index + 80, str.length())).lastIndexOf("+CVars") + index;
                // Example: with the marker at index 100 and no other "+CVars" in the window,
                // lastIndexOf finds the marker itself at 0, posEnd equals 100, and the line break
                // after it is used instead; with no break left, the line runs to the end of the
                // file.
                if (posEnd == index) {
                    int lineEnd = str.indexOf('\n', index);
                    posEnd = lineEnd < 0 ? str.length() : lineEnd + 1;
                }

                // oldLine is the old marker line up to its end, including its line break,
                // e.g. "+CVars=<marker>4B\n" becomes "+CVars=<marker>48\n" for the 720 choice.
                String oldLine = str.substring(index, posEnd);
                // Splitting at posEnd keeps the replace to text before that point, so nothing in
                // tail is changed.
                String head = str.substring(0, posEnd);
                String tail = str.substring(posEnd);

                // The new line always ends with "\n", whatever break the old line had.
                String modifiedResult = "+CVars=0B5734161B10151C3A16170D1C170D2A1A18151C3F181A0D160B44" + result;
                String newHead = head.replace(oldLine, modifiedResult + "\n");

                // The file is rewritten in full with the default charset; a failure here sets
                // success to false through the outer catch.
                try (FileOutputStream fos = new FileOutputStream(getUserConfigPath())) {
                    fos.write((newHead + tail).getBytes());
                }
            }
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        }
    }

    /**
     * 打开60帧
     */
    public void copyAssetSave() {
        try {
            // The asset is streamed in 1024-byte chunks; FileOutputStream truncates any existing
            // save, and try-with-resources closes both streams even when a read or write fails.
            try (InputStream saveIS = getAssets().open("Active.sav");
                 FileOutputStream output = new FileOutputStream(getSaveFilePath())) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = saveIS.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                output.flush();
            }
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        }
    }

    /**
     * Called at creation, so the screen starts with no quality chosen and the frame box unchecked.
     */
    public void resetSelection() {
        radioGroup.clearCheck();
        frames60CheckBox.setChecked(false);
    }

    /**
     * 修改配置文件路径
     */
    private String getUserConfigPath() {
        return Environment.getExternalStorageDirectory().getPath() +
                "/Android/data/com.tencent.tmgp.pubgmhd/files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra" +
                "/Saved/Config/Android/UserCustom.ini";
    }

    /**
     * 存档文件路径
     */
    private String getSaveFilePath() {
        return Environment.getExternalStorageDirectory().getPath() +
                "/Android/data/com.tencent.tmgp.pubgmhd/files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra" +
                "/Saved/SaveGames/Active.sav";
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        applyTransparentBars();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The prompt shows at launch; if granted, its result runs applySelectedQuality, which with
        // nothing selected by then shows the check message.
        requestStoragePermissions(this);
        radioGroup = findViewById(R.id.checkbox_layout);
        frames60CheckBox = findViewById(R.id.frames_60);
        // Checked at creation and set again when the user grants at the prompt; start also asks
        // the system, for grants made elsewhere.
        hasStoragePermission = hasWriteStoragePermission();
        resetSelection();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1000:
                // Only the first result is checked, which is the first permission actually
                // requested; e.g. write granted and read denied still counts as granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    hasStoragePermission = true;
                    applySelectedQuality();
                } else {
                    Toast.makeText(MainActivity.this,
                            getString(R.string.request_permissions_fail), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Takes a View so it can serve as a click handler.
     */
    public void start(View view) {
        // A grant made in the system settings while the screen is open counts too.
        if (hasStoragePermission || hasWriteStoragePermission()) {
            applySelectedQuality();
        } else {
            requestStoragePermissions(this);
        }
    }
}
