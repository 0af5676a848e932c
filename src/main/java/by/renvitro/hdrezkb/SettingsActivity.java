/*
 * Settings screen that hosts a preference fragment built from an XML resource and adds export and
 * import actions for the local backup. Each action first requests storage permission through
 * PermissionActivity, then shows a confirmation dialog, and only its positive button calls
 * LocalStorage. Failures in backup or restore are logged to Crashlytics and shown as a toast with
 * the exception message.
 */
package by.renvitro.hdrezkb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

public class SettingsActivity extends PermissionActivity {

    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(AppSettings.getThemeResource(this));
        // The fragment replaces android.R.id.content, so the activity needs no layout of its own.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    public static class SettingsFragment extends PreferenceFragment{
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            // Load the preferences from an XML resource
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.prefs);

            // The prefs XML has to declare preferences with the keys "export" and "import";
            // otherwise findPreference returns null and this call throws.
            findPreference("export").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The cast means the fragment only works when hosted by SettingsActivity.
                    final SettingsActivity activity = (SettingsActivity) getActivity();
                    activity.requestStoragePermission(new PermissionCallback() {
                        @Override
                        public void onPermissionGranted() {
                            // Runs only after the permission result comes back granted, and then
                            // opens the confirmation dialog.
                            activity.exportBackup();
                        }
                    });

                    return true;
                }
            });

            findPreference("import").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final SettingsActivity activity = (SettingsActivity) getActivity();
                    activity.requestStoragePermission(new PermissionCallback() {
                        @Override
                        public void onPermissionGranted() {
                            activity.importBackup();
                        }
                    });
                    return true;
                }
            });
        }
    }

    /**
     * The backup runs inside the click handler on the UI thread; the negative button has no
     * listener and only dismisses the dialog.
     */
    private void exportBackup() {
        new AlertDialog.Builder(this).setMessage("Начать експорт в файл 'hdrezka_backup'? Если файл существует он будет заменён!").setPositiveButton("Да, продолжить", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    LocalStorage.backupToFile(SettingsActivity.this);
                } catch (Exception e) {
                    CrashLogger.log(e);
                    Toast.makeText(SettingsActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }).setNegativeButton("Отмена", null).show();

    }

    /**
     * Same permission-then-confirm flow as exportBackup, but the positive button calls
     * restoreFromFile.
     */
    private void importBackup() {
        new AlertDialog.Builder(this).setMessage("Начать импорт из файла 'hdrezka_backup'? Текущий список избранного и история будут заменены!").setPositiveButton("Да, продолжить", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    LocalStorage.restoreFromFile(SettingsActivity.this);
                } catch (Exception e) {
                    CrashLogger.log(e);
                    Toast.makeText(SettingsActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }).setNegativeButton("Отмена", null).show();
    }
}
