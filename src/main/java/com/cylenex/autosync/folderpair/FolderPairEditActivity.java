/*
 * Lets the user edit one folder pair and hands the result back to the activity that launched it.
 * onCreate deserializes the pair from saved state or the launching intent into a view model, binds
 * it to the form and wires listeners. Those listeners keep dependent controls shown or hidden as
 * parent controls change: the sync method drives the wait-before-delete, permanent-delete and
 * size-limit rows, and the autosync switch drives the network, Wi-Fi, charging, battery and
 * instant-upload rows. Folder and Wi-Fi pickers run through activity result launchers, and their
 * results write straight into the pair. saveFormToViewModel copies the form into the pair before a
 * save, before state is saved, and on back, where the pair's JSON is compared with a snapshot
 * taken at creation.
 */
package com.cylenex.autosync.folderpair;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cylenex.autosync.app.AppDialogs;
import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.autosync.app.WifiSelectorActivity;
import com.cylenex.autosync.dirchooser.LocalDirChooser;
import com.cylenex.autosync.dirchooser.RemoteDirChooser;
import com.cylenex.autosync.settings.SettingsActivity;
import com.cylenex.autosync.settings.SettingsSupportFragment;
import com.cylenex.autosync.sync.FolderPair;
import com.cylenex.autosync.sync.SyncMethod;
import com.cylenex.autosync.util.StorageUtils;
import com.cylenex.autosync.util.SystemInfo;
import com.cylenex.megasync.R;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import kotlin.text.StringsKt;

import app.ui.FileOps;
import app.ui.FolderPairEditBinding;
import app.ui.LinkHelper;
import app.ui.MessageBuilder;
import app.ui.Logger;
import app.ui.RemoteAccount;
import app.ui.UiUtils;
import app.ui.UnifiedFile;

/**
 * Edits one folder pair and returns it to the caller. The result is 101 with the serialized pair
 * on save, 102 on removal, and RESULT_CANCELED on cancel.
 */
public final class FolderPairEditActivity extends BaseActivity {
   /**
    * The only instance of the memberless Companion class, since its constructor is private.
    */
   public static final FolderPairEditActivity.Companion Companion = new FolderPairEditActivity.Companion();
   /**
    * Set in onCreate before any other method runs, and every handler below reads the pair and
    * flags through it. The pair is replaced from the bundle or intent on each creation, but
    * namePatternsUsed and localFolderWritable come only from here or are recomputed.
    */
   private FolderPairEditActivity.FolderPairViewModel viewModel;
   /**
    * Inflated in onCreate before any widget is touched; each helper assumes it is already set.
    */
   private FolderPairEditBinding binding;
   /**
    * Registered in onCreate, as is the remote launcher; the Wi-Fi launcher is registered in
    * setupViews, which also runs inside onCreate. AndroidX requires registration before the
    * activity is started.
    */
   private ActivityResultLauncher<Intent> selectLocalFolderLauncher;
   private ActivityResultLauncher<Intent> selectRemoteFolderLauncher;
   private ActivityResultLauncher<Intent> wifiSelectorLauncher;

   /**
    * Sends the current allowlist so the selector can preselect it, and sends no extra when the
    * list is empty. The result is handled in onWifisSelected.
    */
   private final void launchWifiSelector() {
      Intent intent = new Intent(this, WifiSelectorActivity.class);
      String[] wifis = viewModel.getFolderPair().getAutosyncWifiAllowlist();
      if (wifis.length > 0) {
         intent.putExtra("com.cylenex.selectedWifis", wifis);
      }

      wifiSelectorLauncher.launch(intent);
   }

   private final void launchLocalDirChooser() {
      String localFolder = viewModel.getFolderPair().getLocalFolder();
      if (TextUtils.isEmpty(localFolder)) {
         localFolder = "";
      }

      Intent intent = new Intent(this, LocalDirChooser.class);
      intent.putExtra("currentDir", localFolder);
      // Reports "exists" when no folder is chosen yet, so the chooser is not told an empty path is
      // missing.
      intent.putExtra("currentDirExist", TextUtils.isEmpty(localFolder) || new UnifiedFile(localFolder).exists());
      String remoteFolder = viewModel.getFolderPair().getRemoteFolder();
      if (!TextUtils.isEmpty(remoteFolder)) {
         // Remote folders are plain "/"-rooted paths. The last path segment of the remote folder is offered as a new folder name:
         // "/Documents/Work" gives "Work". A root path gives "", and nothing is offered.
         String name = new File(remoteFolder).getName();
         if (name.length() != 0) {
            intent.putExtra("defaultNewFolderName", name);
         }
      }

      // The result comes back through onLocalFolderResult to onLocalFolderPicked.
      selectLocalFolderLauncher.launch(intent);
   }

   private final void launchRemoteDirChooser() {
      Intent intent = new Intent(this, RemoteDirChooser.class);
      // The account and starting directory are passed only once a remote folder has been chosen; a
      // new pair opens the chooser without them.
      if (viewModel.getFolderPair().getRemoteFolder().length() != 0) {
         intent.putExtra("currentAccountId", viewModel.getFolderPair().getRemoteAccountId());
         intent.putExtra("currentDir", viewModel.getFolderPair().getRemoteFolder());
      }

      // Comes from onCreate, which reads it from the bundle or defaults it to true.
      intent.putExtra("currentDirExist", viewModel.isRemoteFolderExists());
      String localFolder = viewModel.getFolderPair().getLocalFolder();
      if (!TextUtils.isEmpty(localFolder)) {
         // Mirrors the local chooser: the last local path segment becomes the suggested name, so
         // "/storage/emulated/0/DCIM" offers "DCIM". A root path gives "" and nothing is offered.
         String name = new File(localFolder).getName();
         if (name.length() != 0) {
            intent.putExtra("defaultNewFolderName", name);
         }
      }

      // The result comes back through onRemoteFolderResult to onRemoteFolderPicked.
      selectRemoteFolderLauncher.launch(intent);
   }

   /**
    * Selects the first entry whose numeric value is at or below the level, never testing the last
    * entry, which is the fallback. For example, with values 50, 20, 0 and level 30, index 0 fails
    * (50 > 30) and index 1 is chosen. A level of zero or less, or no match, selects the last
    * entry. A non-numeric value in the array would throw from parseInt.
    */
   private final void selectBatteryLevel(int level) {
      String[] values = getResources().getStringArray(R.array.batteryLevelValues);
      if (level > 0) {
         int last = values.length - 1;

         for (int i = 0; i < last; ++i) {
            if (Integer.parseInt(values[i]) <= level) {
               binding.autosyncBatteryLevel.setSelection(i);
               return;
            }
         }
      }

      binding.autosyncBatteryLevel.setSelection(values.length - 1);
   }

   /**
    * Selects the first entry whose value is at or above the limit, skipping the last entry, which
    * is the fallback. With values 10, 50, 0 and limit 20, index 1 is chosen because 50 ≥ 20. A
    * limit of zero or less, or one above every tested value, selects the last entry.
    */
   private final void selectSizeLimit(Spinner spinner, long limit) {
      String[] values = getResources().getStringArray(R.array.sizeLimitValues);
      if (limit > 0L) {
         int last = values.length - 1;

         for (int i = 0; i < last; ++i) {
            if (Long.parseLong(values[i]) >= limit) {
               spinner.setSelection(i);
               return;
            }
         }
      }

      spinner.setSelection(values.length - 1);
   }

   /**
    * Starts at the middle entry (index 2 of 5). bindViewModelToForm replaces this with the pair's
    * value in onCreate.
    */
   private final void initBatteryLevelSpinner() {
      ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.batteryLevelEntries, R.layout.spinner_item);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      binding.autosyncBatteryLevel.setAdapter(adapter);
      binding.autosyncBatteryLevel.setSelection(adapter.getCount() / 2);
   }

   /**
    * Defaults to the last entry, the same one selectSizeLimit picks for a limit of zero or less.
    */
   private final void populateSizeLimitSpinner(Spinner spinner) {
      ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.sizeLimitEntries, R.layout.spinner_item);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spinner.setAdapter(adapter);
      spinner.setSelection(adapter.getCount() - 1);
   }

   /**
    * Runs in onCreate after the pair and sync method are set and before bindViewModelToForm. Its
    * listeners must already be attached when bindViewModelToForm calls setChecked, because those
    * calls are what update the dependent visibilities.
    */
   private final void setupViews() {
      populateSizeLimitSpinner(binding.fileSizeLimitsWifiUpload);
      populateSizeLimitSpinner(binding.fileSizeLimitsWifiDownload);
      populateSizeLimitSpinner(binding.fileSizeLimits3gUpload);
      populateSizeLimitSpinner(binding.fileSizeLimits3gDownload);
      initBatteryLevelSpinner();
      ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.networkTypeEntries, R.layout.spinner_item);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      binding.autosyncNetworkType.setAdapter(adapter);
      TextView messageView = binding.defaultSyncOptionsMessage;
      String message = getString(R.string.defaultSyncOptionsMessage);
      // Clicking the link inside the message opens the Settings screen.
      LinkHelper.instance.setClickableText(messageView, message, () -> openSettings(this));
      // onCreate sets this box after setupViews returns, so the listener sees the first state
      // change too.
      binding.useDefaultSyncOptions.setOnCheckedChangeListener((button, checked) -> onUseDefaultSyncOptionsChanged(this, button, checked));
      binding.fileSizeLimits3gSameAsWifi.setOnCheckedChangeListener((button, checked) -> onSameAsWifiChanged(this, button, checked));
      binding.autosyncNetworkType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
         @Override
         public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            View roaming = binding.autosync3gRoaming;
            // Position 1 shows the roaming option while autosync is on, the same check as in
            // onAutosyncEnabledChanged and updateAutosyncVisibilities.
            roaming.setVisibility(position == 1 && binding.autosyncEnabled.isChecked() ? View.VISIBLE : View.GONE);
         }

         @Override
         public void onNothingSelected(AdapterView<?> parent) {
         }
      });
      binding.autosyncOnlySelectedWifis.setOnCheckedChangeListener((button, checked) -> onOnlySelectedWifisChanged(this, button, checked));
      // CompoundButton toggles before calling the click listener, so isChecked here is the new
      // state. Checking the box opens the selector, while unchecking only hides the list through
      // the checked-change listener.
      binding.autosyncOnlySelectedWifis.setOnClickListener(view -> onOnlySelectedWifisClicked(this, view));
      binding.autosyncCharging.setOnCheckedChangeListener((button, checked) -> onChargingChanged(this, button, checked));
      binding.autosyncEnabled.setOnCheckedChangeListener((button, checked) -> onAutosyncEnabledChanged(this, button, checked));
      // Results land in onWifisSelected, which writes the allowlist into the pair.
      wifiSelectorLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onWifisSelected(this, result));
   }

   private static final void openSettings(FolderPairEditActivity activity) {
      activity.startActivity(new Intent(activity, SettingsActivity.class));
   }

   /**
    * When checked, the option group is hidden, and the message is shown only if the checkbox
    * itself is visible; onCreate hides both for non-ultimate users. When unchecked, the pair is
    * marked as overriding before the form is refilled from it, and autosync visibilities are
    * recomputed because the autosync switch's listener may not fire.
    */
   private static final void onUseDefaultSyncOptionsChanged(FolderPairEditActivity activity, CompoundButton button, boolean checked) {
      if (checked) {
         View messageView = activity.binding.defaultSyncOptionsMessage;
         View useDefault = activity.binding.useDefaultSyncOptions;
         messageView.setVisibility(useDefault.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
         View optionsGroup = activity.binding.syncOptionsGroup;
         optionsGroup.setVisibility(View.GONE);
      } else {
         View messageView = activity.binding.defaultSyncOptionsMessage;
         messageView.setVisibility(View.GONE);
         View optionsGroup = activity.binding.syncOptionsGroup;
         optionsGroup.setVisibility(View.VISIBLE);
         activity.viewModel.getFolderPair().setOverrideSyncOptions(true);
         activity.bindViewModelToForm();
         activity.updateAutosyncVisibilities();
      }
   }

   /**
    * Re-applies the selected method so the mobile size-limit rows follow the box. The writability
    * flag must match the current entry list for fromPosition to map the position correctly.
    */
   private static final void onSameAsWifiChanged(FolderPairEditActivity activity, CompoundButton button, boolean checked) {
      int position = activity.binding.syncMethod.getSelectedItemPosition();
      activity.applySyncMethod(SyncMethod.Companion.fromPosition(position, activity.viewModel.isLocalFolderWritable()));
   }

   private static final void onOnlySelectedWifisChanged(FolderPairEditActivity activity, CompoundButton button, boolean checked) {
      View selectedWifis = activity.binding.autosyncSelectedWifis;
      selectedWifis.setVisibility(checked ? View.VISIBLE : View.GONE);
   }

   private static final void onOnlySelectedWifisClicked(FolderPairEditActivity activity, View view) {
      if (activity.binding.autosyncOnlySelectedWifis.isChecked()) {
         activity.launchWifiSelector();
      }
   }

   /**
    * The battery threshold is hidden while charging-only is on.
    */
   private static final void onChargingChanged(FolderPairEditActivity activity, CompoundButton button, boolean checked) {
      View batteryLevelGroup = activity.binding.autosyncBatteryLevelGroup;
      batteryLevelGroup.setVisibility(!checked ? View.VISIBLE : View.GONE);
   }

   /**
    * Shows or hides every autosync sub-control. Nested controls also depend on their own parent:
    * the Wi-Fi list needs only-selected checked, roaming needs network position 1, and the battery
    * group needs charging-only off.
    */
   private static final void onAutosyncEnabledChanged(FolderPairEditActivity activity, CompoundButton button, boolean checked) {
      FolderPairEditBinding binding = activity.binding;
      View networkType = binding.autosyncNetworkType;
      networkType.setVisibility(checked ? View.VISIBLE : View.GONE);
      View onlySelectedWifis = binding.autosyncOnlySelectedWifis;
      onlySelectedWifis.setVisibility(checked ? View.VISIBLE : View.GONE);
      View selectedWifis = binding.autosyncSelectedWifis;
      selectedWifis.setVisibility(checked && binding.autosyncOnlySelectedWifis.isChecked() ? View.VISIBLE : View.GONE);
      View charging = binding.autosyncCharging;
      charging.setVisibility(checked ? View.VISIBLE : View.GONE);
      View instantUpload = binding.instantUpload;
      instantUpload.setVisibility(checked ? View.VISIBLE : View.GONE);
      if (checked) {
         int selectedItemPosition = binding.autosyncNetworkType.getSelectedItemPosition();
         View roaming = binding.autosync3gRoaming;
         roaming.setVisibility(selectedItemPosition == 1 ? View.VISIBLE : View.GONE);
      } else {
         View roaming = binding.autosync3gRoaming;
         roaming.setVisibility(View.GONE);
      }

      View batteryLevelGroup = binding.autosyncBatteryLevelGroup;
      batteryLevelGroup.setVisibility(checked && !binding.autosyncCharging.isChecked() ? View.VISIBLE : View.GONE);
   }

   private static final void onWifisSelected(FolderPairEditActivity activity, ActivityResult result) {
      // Any other result code leaves the allowlist as it was.
      if (result.getResultCode() == RESULT_OK) {
         Intent data = result.getData();
         String[] wifis;
         if (data != null) {
            wifis = data.getStringArrayExtra("com.cylenex.selectedWifis");
         } else {
            wifis = null;
         }

         // A missing extra or missing data clears the allowlist to an empty array rather than
         // null. bindViewModelToForm then unchecks only-selected and hides the list for an empty
         // result, or shows the names for a non-empty one.
         activity.viewModel.getFolderPair().setAutosyncWifiAllowlist(wifis == null ? new String[0] : wifis);
         activity.bindViewModelToForm();
      }
   }

   /**
    * The message's visibility is later read back by saveFormToViewModel as namePatternsUsed, which
    * onCreate uses to reopen the editor.
    */
   private final void setNamePatternsVisible(boolean visible) {
      View message = binding.useNamePatternsMessage;
      message.setVisibility(visible ? View.VISIBLE : View.GONE);
      View includeLayout = binding.includeNamePatternsInputLayout;
      includeLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
      View excludeLayout = binding.excludeNamePatternsInputLayout;
      excludeLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
      binding.configureNamePatterns.setText(visible ? R.string.hideNamePatterns : R.string.configureNamePatterns);
   }

   /**
    * Called before the final save, before state is saved, and on back. Sync-option and autosync
    * fields are copied only when the pair overrides the defaults, so with defaults on they keep
    * their earlier values.
    */
   private final void saveFormToViewModel() {
      // Trim leading and trailing whitespace and control characters from the name
      CharSequence text = binding.name.getText().toString();
      // Trace for "  ab ": start moves from 0 to 2 past the blanks, then end drops from 4 to 3.
      // subSequence(2, 4) gives "ab". An all-blank name pushes start past end and yields "".
      int end = text.length() - 1;
      int start = 0;
      boolean startFound = false;
      while (start <= end) {
         boolean blank = text.charAt(!startFound ? start : end) <= ' ';
         if (!startFound) {
            if (!blank) {
               startFound = true;
               continue;
            }

            ++start;
            continue;
         }

         if (!blank) {
            break;
         }

         --end;
      }

      String name = text.subSequence(start, end + 1).toString();
      // An empty name is stored as null.
      viewModel.getFolderPair().setName(name.length() == 0 ? null : name);
      int selectedItemPosition = binding.syncMethod.getSelectedItemPosition();
      // The read-only entry list maps positions to methods differently, so the writability flag
      // set by refreshSyncMethodSpinner must be used here.
      SyncMethod method = SyncMethod.Companion.fromPosition(selectedItemPosition, viewModel.isLocalFolderWritable());
      viewModel.getFolderPair().setSyncMethod(method);
      if ((method == SyncMethod.UPLOAD_THEN_DELETE || method == SyncMethod.DOWNLOAD_THEN_DELETE) && binding.waitBeforeDelete.isChecked()) {
         View spinner = binding.waitBeforeDeleteSpinner;
         if (spinner.getVisibility() == View.VISIBLE) {
            // Spinner position p means p + 1 days. Position 2 stores 3 days, which is 259,200,000
            // ms. Positions above 6 swap the spinner for the typed field, so a visible spinner
            // normally holds 0 to 6.
            int position = binding.waitBeforeDeleteSpinner.getSelectedItemPosition();
            viewModel.getFolderPair().setWaitBeforeDelete(TimeUnit.DAYS.toMillis(position + 1));
         } else {
            View daysView = binding.waitBeforeDeleteDays;
            if (daysView.getVisibility() == View.VISIBLE) {
               try {
                  // A non-number, including an empty field, falls back to 8 days, the value the
                  // spinner's overflow entry fills in. If neither the spinner nor the field is
                  // shown, the stored wait is left unchanged.
                  int days = Integer.parseInt(binding.waitBeforeDeleteDays.getText().toString());
                  viewModel.getFolderPair().setWaitBeforeDelete(TimeUnit.DAYS.toMillis(days));
               } catch (NumberFormatException e) {
                  Logger.e("Invalid value for waitBeforeDelete: {}", binding.waitBeforeDeleteDays.getText().toString(), e);
                  viewModel.getFolderPair().setWaitBeforeDelete(TimeUnit.DAYS.toMillis(8L));
               }
            }
         }
      } else {
         // Zero means no wait; applySyncMethod reads zero as the box unchecked.
         viewModel.getFolderPair().setWaitBeforeDelete(0L);
      }

      viewModel.getFolderPair().setExcludeHiddenFiles(binding.excludeHiddenFiles.isChecked());
      viewModel.getFolderPair().setExcludeSubdirs(binding.excludeSubdirs.isChecked());
      viewModel.getFolderPair().setDeleteEmptySubdirs(binding.deleteEmptySubdirs.isChecked());
      viewModel.getFolderPair().setRemotePermanentDelete(binding.remotePermanentDelete.isChecked());
      if (binding.useNamePatterns.isChecked()) {
         // Both fields are trimmed, and an empty field is stored as "". When the box is unchecked,
         // both are cleared to null instead.
         String includePatterns = StringsKt.trim(String.valueOf(binding.includeNamePatterns.getText())).toString();
         viewModel.getFolderPair().setIncludeNamePatterns(includePatterns);
         String excludePatterns = StringsKt.trim(String.valueOf(binding.excludeNamePatterns.getText())).toString();
         viewModel.getFolderPair().setExcludeNamePatterns(excludePatterns);
      } else {
         viewModel.getFolderPair().setIncludeNamePatterns(null);
         viewModel.getFolderPair().setExcludeNamePatterns(null);
      }

      View patternsMessage = binding.useNamePatternsMessage;
      // This flag is kept only in the retained view model and is not written to the saved bundle
      // in onSaveInstanceState.
      viewModel.setNamePatternsUsed(patternsMessage.getVisibility() == View.VISIBLE);
      viewModel.getFolderPair().setOverrideSyncOptions(!binding.useDefaultSyncOptions.isChecked());
      if (viewModel.getFolderPair().usesOverrideSettings()) {
         viewModel.getFolderPair().setUploadSizeLimit(getSizeLimitValue(binding.fileSizeLimitsWifiUpload));
         viewModel.getFolderPair().setDownloadSizeLimit(getSizeLimitValue(binding.fileSizeLimitsWifiDownload));
         boolean sameAsWifi = binding.fileSizeLimits3gSameAsWifi.isChecked();
         // The same-as-Wi-Fi box is stored through setSizeLimitsEnabled, and bindViewModelToForm
         // restores the box from hasNoSizeLimits. The mobile limits are written only while the box
         // is off, so otherwise they keep their previous values.
         viewModel.getFolderPair().setSizeLimitsEnabled(sameAsWifi);
         if (!sameAsWifi) {
            viewModel.getFolderPair().setUploadSizeLimit3g(getSizeLimitValue(binding.fileSizeLimits3gUpload));
            viewModel.getFolderPair().setDownloadSizeLimit3g(getSizeLimitValue(binding.fileSizeLimits3gDownload));
         }

         viewModel.getFolderPair().setAutosyncEnabled(binding.autosyncEnabled.isChecked());
         // Any position above 0 is stored as 1, so the type is always 0 or 1, matching the mapping
         // back in bindViewModelToForm.
         viewModel.getFolderPair().setAutosyncNetworkType(binding.autosyncNetworkType.getSelectedItemPosition() > 0 ? 1 : 0);
         // The form does not hold the list itself. With the box on, whatever onWifisSelected
         // stored is kept; with it off, the list is emptied.
         if (!binding.autosyncOnlySelectedWifis.isChecked()) {
            viewModel.getFolderPair().setAutosyncWifiAllowlist(new String[0]);
         }

         FolderPair folderPair = viewModel.getFolderPair();
         boolean roaming = false;
         // Roaming is stored as true only together with network type 1; any other type stores
         // false.
         if (viewModel.getFolderPair().getAutosyncNetworkType() == 1 && binding.autosync3gRoaming.isChecked()) {
            roaming = true;
         }

         folderPair.setAutosync3gRoaming(roaming);
         viewModel.getFolderPair().setAutosyncChargingOnly(binding.autosyncCharging.isChecked());
         // The battery level is read from the values array at the spinner's position.
         viewModel.getFolderPair().setAutosyncMinBat(getSelectedBatteryLevel());
         viewModel.getFolderPair().setInstantUploadEnabled(binding.instantUpload.isChecked());
      }

      viewModel.getFolderPair().setEnabled(binding.syncEnabled.isChecked());
   }

   /**
    * Reverse of saveFormToViewModel for the size-limit and autosync controls. Each setChecked that
    * changes a state fires the matching listener from setupViews. autosyncEnabled is set after
    * charging, network and only-selected, so its listener sees their final states.
    */
   private final void bindViewModelToForm() {
      selectSizeLimit(binding.fileSizeLimitsWifiUpload, viewModel.getFolderPair().getUploadSizeLimit());
      selectSizeLimit(binding.fileSizeLimitsWifiDownload, viewModel.getFolderPair().getDownloadSizeLimit());
      selectSizeLimit(binding.fileSizeLimits3gUpload, viewModel.getFolderPair().getUploadSizeLimit3g());
      selectSizeLimit(binding.fileSizeLimits3gDownload, viewModel.getFolderPair().getDownloadSizeLimit3g());
      CompoundButton sameAsWifi = binding.fileSizeLimits3gSameAsWifi;
      sameAsWifi.setChecked(viewModel.getFolderPair().hasNoSizeLimits());
      AdapterView<?> networkType = binding.autosyncNetworkType;
      // Any stored type other than 1 selects position 0.
      networkType.setSelection(viewModel.getFolderPair().getAutosyncNetworkType() == 1 ? 1 : 0);
      String[] wifis = viewModel.getFolderPair().getAutosyncWifiAllowlist();
      if (wifis.length > 0) {
         // If this changes the box, its listener also shows the list; the explicit visibility
         // below covers a box that was already checked.
         binding.autosyncOnlySelectedWifis.setChecked(true);
         View selectedWifisView = binding.autosyncSelectedWifis;
         selectedWifisView.setVisibility(View.VISIBLE);
         String joined = TextUtils.join(", ", wifis);
         // Builds a bold "(change)" link followed by the names. An allowlist of Home and Office
         // shows the link, then "Home, Office". escapeHtml keeps a '<' or '&' in a network name
         // from being read as markup.
         String html = "<b><a href=\"#\">(" + getString(R.string.change) + ")</a></b> " + Html.escapeHtml(joined);
         TextView selectedWifis = binding.autosyncSelectedWifis;
         // Clicking the link reopens the selector with the current list.
         LinkHelper.instance.setClickableText(selectedWifis, html, () -> onSelectedWifisLinkClicked(this));
      } else {
         binding.autosyncOnlySelectedWifis.setChecked(false);
         View selectedWifisView = binding.autosyncSelectedWifis;
         selectedWifisView.setVisibility(View.GONE);
      }

      CompoundButton roaming = binding.autosync3gRoaming;
      roaming.setChecked(viewModel.getFolderPair().isRoamingAllowed());
      CompoundButton charging = binding.autosyncCharging;
      charging.setChecked(viewModel.getFolderPair().isChargingOnly());
      selectBatteryLevel(viewModel.getFolderPair().getAutosyncMinBat());
      SwitchCompat autosyncEnabled = binding.autosyncEnabled;
      autosyncEnabled.setChecked(viewModel.getFolderPair().isAutosyncEnabled());
      CompoundButton instantUpload = binding.instantUpload;
      instantUpload.setChecked(viewModel.getFolderPair().isInstantUploadEnabled());
   }

   private static final void onSelectedWifisLinkClicked(FolderPairEditActivity activity) {
      activity.launchWifiSelector();
   }

   /**
    * Applies the same rules as onAutosyncEnabledChanged from the current checks. It is needed when
    * the switch's state did not change, so its listener never fired.
    */
   private final void updateAutosyncVisibilities() {
      View onlySelectedWifis = binding.autosyncOnlySelectedWifis;
      boolean enabled = binding.autosyncEnabled.isChecked();
      onlySelectedWifis.setVisibility(enabled ? View.VISIBLE : View.GONE);
      View networkType = binding.autosyncNetworkType;
      networkType.setVisibility(binding.autosyncEnabled.isChecked() ? View.VISIBLE : View.GONE);
      View selectedWifis = binding.autosyncSelectedWifis;
      selectedWifis.setVisibility(binding.autosyncEnabled.isChecked() && binding.autosyncOnlySelectedWifis.isChecked() ? View.VISIBLE : View.GONE);
      View roaming = binding.autosync3gRoaming;
      roaming.setVisibility(binding.autosyncEnabled.isChecked() && binding.autosyncNetworkType.getSelectedItemPosition() == 1 ? View.VISIBLE : View.GONE);
      View charging = binding.autosyncCharging;
      charging.setVisibility(binding.autosyncEnabled.isChecked() ? View.VISIBLE : View.GONE);
      View batteryLevelGroup = binding.autosyncBatteryLevelGroup;
      batteryLevelGroup.setVisibility(binding.autosyncEnabled.isChecked() && !binding.autosyncCharging.isChecked() ? View.VISIBLE : View.GONE);
      View instantUpload = binding.instantUpload;
      instantUpload.setVisibility(binding.autosyncEnabled.isChecked() ? View.VISIBLE : View.GONE);
   }

   /**
    * Recomputes writability, swaps in the full or read-only entry list, and reselects the given
    * method at its position in the new list. Callers must compute the method from the old position
    * before calling, because the flag changes here.
    */
   private final void refreshSyncMethodSpinner(SyncMethod method) {
      String localFolder = viewModel.getFolderPair().getLocalFolder();
      boolean empty = TextUtils.isEmpty(localFolder);
      // A missing or not yet chosen folder is treated as writable
      viewModel.setLocalFolderWritable(empty || !new UnifiedFile(localFolder).exists() || FileOps.INSTANCE.isWritable(localFolder));
      View unwriteableError = binding.unwriteableFolderError;
      unwriteableError.setVisibility(viewModel.isLocalFolderWritable() ? View.GONE : View.VISIBLE);
      // A new adapter resets the selection, which is why setSelection follows.
      ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, viewModel.isLocalFolderWritable() ? R.array.syncMethodEntries : R.array.syncMethodEntriesReadOnly, R.layout.spinner_item);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      binding.syncMethod.setAdapter(adapter);
      int position = SyncMethod.Companion.toPosition(method, viewModel.isLocalFolderWritable());
      binding.syncMethod.setSelection(position);
   }

   private final int getSelectedBatteryLevel() {
      String[] values = getResources().getStringArray(R.array.batteryLevelValues);
      // The entries and values arrays are indexed by the same position, so they must have the same
      // length.
      String value = values[binding.autosyncBatteryLevel.getSelectedItemPosition()];
      return Integer.parseInt(value);
   }

   private final long getSizeLimitValue(Spinner spinner) {
      int selectedItemPosition = spinner.getSelectedItemPosition();
      String[] values = getResources().getStringArray(R.array.sizeLimitValues);
      String value = values[selectedItemPosition];
      return Long.parseLong(value);
   }

   /**
    * A pair is a duplicate when another stored pair with a different id has the same local folder,
    * remote folder and account id. TextUtils.equals treats two nulls as equal, so two unset values
    * count as the same.
    */
   private final boolean isDuplicateFolderPair() {
      String localFolder = viewModel.getFolderPair().getLocalFolder();
      String remoteFolder = viewModel.getFolderPair().getRemoteFolder();
      String remoteAccountId = viewModel.getFolderPair().getRemoteAccountId();
      for (FolderPair pair : FolderPair.Companion.getAll()) {
         if (viewModel.getFolderPair().getId() != pair.getId() && TextUtils.equals(localFolder, pair.getLocalFolder())
                 && TextUtils.equals(remoteFolder, pair.getRemoteFolder())
                 && TextUtils.equals(remoteAccountId, pair.getRemoteAccountId())) {
            return true;
         }
      }

      return false;
   }

   // Drops characters that are not allowed in a folder pair name
   private static final CharSequence filterFolderPairName(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
      // Returning null tells the InputFilter to accept the input unchanged; this happens when
      // nothing was removed. Otherwise the kept characters replace the input, so typing or pasting
      // "my.docs" gives "mydocs". Spans on the source are lost because a plain String is returned.
      String filtered = null;
      if (source != null) {
         StringBuilder builder = new StringBuilder();
         boolean removed = false;

         for (int i = start; i < end; ++i) {
            CharSequence ch = source.subSequence(i, i + 1);
            // Each character is tested as a one-character substring of the forbidden set,
            // case-sensitively.
            if (!StringsKt.contains(".,:;?*<>'\"|/\\", ch, false)) {
               builder.append(ch);
            } else {
               removed = true;
            }
         }

         if (removed) {
            filtered = builder.toString();
         }
      }

      return filtered;
   }

   private static final void onLocalFolderResult(FolderPairEditActivity activity, ActivityResult result) {
      activity.onLocalFolderPicked(result);
   }

   // Lets the pattern fields scroll on their own inside the scrolling form
   private static final boolean onPatternsTouch(View v, MotionEvent event) {
      // The parent is blocked from intercepting for every action except ACTION_UP, which releases
      // it again. Masking strips the pointer-index bits from multi-touch actions. Returning false
      // lets the EditText handle the event as usual.
      v.getParent().requestDisallowInterceptTouchEvent((event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_UP);
      return false;
   }

   private static final void onLocalFolderClicked(FolderPairEditActivity activity, View view) {
      activity.launchLocalDirChooser();
   }

   private static final void onRemoteFolderResult(FolderPairEditActivity activity, ActivityResult result) {
      activity.onRemoteFolderPicked(result);
   }

   private static final void onRemoteFolderClicked(FolderPairEditActivity activity, View view) {
      activity.launchRemoteDirChooser();
   }

   /**
    * Checking the box shows the spinner at its first entry, 1 day. Unchecking it hides the spinner
    * as well as the typed-days field and its label.
    */
   private static final void onWaitBeforeDeleteChanged(FolderPairEditActivity activity, CompoundButton button, boolean checked) {
      View spinner = activity.binding.waitBeforeDeleteSpinner;
      spinner.setVisibility(checked ? View.VISIBLE : View.GONE);
      if (checked) {
         activity.binding.waitBeforeDeleteSpinner.setSelection(0);
      } else {
         View days = activity.binding.waitBeforeDeleteDays;
         days.setVisibility(View.GONE);
         View unitLabel = activity.binding.waitBeforeDeleteDaysUnitLabel;
         unitLabel.setVisibility(View.GONE);
      }
   }

   private static final void onExcludeSubdirsChanged(FolderPairEditActivity activity, CompoundButton button, boolean checked) {
      // Excluding subfolders and deleting empty subfolders are mutually exclusive. Unchecking the
      // other box fires its listener with false, which does nothing, so the two never loop.
      if (checked) {
         activity.binding.deleteEmptySubdirs.setChecked(false);
      }
   }

   private static final void onDeleteEmptySubdirsChanged(FolderPairEditActivity activity, CompoundButton button, boolean checked) {
      if (checked) {
         activity.binding.excludeSubdirs.setChecked(false);
      }
   }

   /**
    * Checking the box shows only the configure button with its default label; the inputs stay
    * hidden until that button is pressed. Unchecking it hides the inputs and the message too.
    */
   private static final void onUseNamePatternsChanged(FolderPairEditActivity activity, CompoundButton button, boolean checked) {
      View configure = activity.binding.configureNamePatterns;
      configure.setVisibility(checked ? View.VISIBLE : View.GONE);
      if (checked) {
         activity.binding.configureNamePatterns.setText(R.string.configureNamePatterns);
      } else {
         activity.setNamePatternsVisible(false);
      }
   }

   private static final void onConfigureNamePatternsClicked(FolderPairEditActivity activity, View view) {
      View includeLayout = activity.binding.includeNamePatternsInputLayout;
      // Toggles the editor, using the include field's visibility as the current state.
      activity.setNamePatternsVisible(!(includeLayout.getVisibility() == View.VISIBLE));
   }

   private final void onLocalFolderPicked(ActivityResult result) {
      // Any other result, or no data, leaves the pair and the form as they were.
      if (result.getResultCode() == RESULT_OK && result.getData() != null) {
         Intent data = result.getData();
         String selectedDir;
         if (data != null) {
            selectedDir = data.getStringExtra("selectedDir");
         } else {
            selectedDir = null;
         }

         // A missing extra is stored as "". The cached local path is reset to null along with it.
         viewModel.getFolderPair().setLocalFolder(selectedDir == null ? "" : selectedDir);
         viewModel.getFolderPair().setCachedLocalPath(null);
         EditText localFolder = binding.localFolder;
         int icon = StorageUtils.getStorageIcon(selectedDir);
         UiUtils.setStartDrawable(localFolder, icon, 0);
         binding.localFolder.setText(StorageUtils.abbreviatePath(selectedDir));
         binding.localFolder.setError(null);
         View localFolderError = binding.localFolderError;
         localFolderError.setVisibility(View.GONE);
         // The method is read using the old writability flag, so the user's choice survives the
         // swap of entry lists inside refreshSyncMethodSpinner.
         int selectedItemPosition = binding.syncMethod.getSelectedItemPosition();
         refreshSyncMethodSpinner(SyncMethod.Companion.fromPosition(selectedItemPosition, viewModel.isLocalFolderWritable()));
         View duplicateError = binding.folderPairAlreadyConfiguredError;
         // Rechecked after every pick, since a new local folder can create or clear a clash with
         // another pair.
         duplicateError.setVisibility(!isDuplicateFolderPair() ? View.GONE : View.VISIBLE);
      }
   }

   private final void onRemoteFolderPicked(ActivityResult result) {
      if (result.getResultCode() == RESULT_OK && result.getData() != null) {
         Intent data = result.getData();
         String selectedDir = data.getStringExtra("selectedDir");
         viewModel.getFolderPair().setRemoteFolder(selectedDir == null ? "" : selectedDir);
         viewModel.getFolderPair().setCachedRemotePath(null);
         FolderPair folderPair = viewModel.getFolderPair();
         // The account id always comes from the result, even when it is absent, in which case the
         // pair gets null.
         folderPair.setRemoteAccountId(data.getStringExtra("currentAccountId"));
         TextView remoteFolderText = binding.remoteFolder;
         remoteFolderText.setText(viewModel.getFolderPair().getRemoteFolderDisplay());
         RemoteAccount account = viewModel.getFolderPair().getRemoteAccount();
         boolean connected = account != null && account.isConnected();
         // The box is unchecked on every pick. Its label changes only for a connected GoogleDrive
         // or OneDrive account and otherwise keeps its previous text.
         binding.remotePermanentDelete.setChecked(false);
         if (connected) {
            if (Objects.equals(account != null ? account.getType() : null, "GoogleDrive")) {
               binding.remotePermanentDelete.setText(R.string.googleDrivePermanentDelete);
            } else if (Objects.equals(account != null ? account.getType() : null, "OneDrive")) {
               binding.remotePermanentDelete.setText(R.string.oneDrivePermanentDelete);
            }
         }

         View permanentDelete = binding.remotePermanentDelete;
         // Decided from the sync method stored in the pair, using the same three methods as
         // applySyncMethod, and only for a connected account.
         boolean showPermanentDelete = connected && (viewModel.getFolderPair().getSyncMethod() == SyncMethod.TWO_WAY
                 || viewModel.getFolderPair().getSyncMethod() == SyncMethod.UPLOAD_MIRROR
                 || viewModel.getFolderPair().getSyncMethod() == SyncMethod.DOWNLOAD_THEN_DELETE);
         permanentDelete.setVisibility(showPermanentDelete ? View.VISIBLE : View.GONE);
         TextView remoteFolderLabel = binding.remoteFolderLabel;
         EditText remoteFolder = binding.remoteFolder;
         // An account id that does not resolve gets the plain label and the default icon, as in
         // onCreate.
         if (account != null) {
            MessageBuilder phrase = MessageBuilder.forResource(this, R.string.remoteFolderLabelWithCloud);
            remoteFolderLabel.setText(phrase.put("cloud_name", account.getName()).build());
            UiUtils.setStartDrawable(remoteFolder, account.getIconResId(), 0);
         } else {
            remoteFolderLabel.setText(R.string.remoteFolderLabel);
            UiUtils.setStartDrawable(remoteFolder, R.drawable.default_cloud_icon, 0);
         }
         binding.remoteFolder.setError(null);
         View remoteFolderError = binding.remoteFolderError;
         remoteFolderError.setVisibility(View.GONE);
         View duplicateError = binding.folderPairAlreadyConfiguredError;
         duplicateError.setVisibility(!isDuplicateFolderPair() ? View.GONE : View.VISIBLE);
      }
   }

   /**
    * Non-delete methods hide and reset all wait controls and zero the wait: spinner to 1 day,
    * typed field to "1". Delete methods fill the controls from the pair only when they first
    * appear. After that, the permanent-delete and size-limit rows are updated for every method.
    */
   private final void applySyncMethod(SyncMethod method) {
      if (method != SyncMethod.UPLOAD_THEN_DELETE && method != SyncMethod.DOWNLOAD_THEN_DELETE) {
         View waitBeforeDelete = binding.waitBeforeDelete;
         waitBeforeDelete.setVisibility(View.GONE);
         binding.waitBeforeDelete.setChecked(false);
         View spinner = binding.waitBeforeDeleteSpinner;
         spinner.setVisibility(View.GONE);
         View days = binding.waitBeforeDeleteDays;
         days.setVisibility(View.GONE);
         View unitLabel = binding.waitBeforeDeleteDaysUnitLabel;
         unitLabel.setVisibility(View.GONE);
         binding.waitBeforeDeleteSpinner.setSelection(0);
         binding.waitBeforeDeleteDays.setText("1");
         viewModel.getFolderPair().setWaitBeforeDelete(0L);
      } else if (binding.waitBeforeDelete.getVisibility() != View.VISIBLE) {
         // The wait controls are filled from the pair only when they come into view. While they
         // are shown (the same-as-Wi-Fi box or the spinner re-applying a delete method), the
         // user's unsaved wait stays as it is.
         View waitBeforeDelete = binding.waitBeforeDelete;
         waitBeforeDelete.setVisibility(View.VISIBLE);
         boolean waiting = viewModel.getFolderPair().getWaitBeforeDelete() > 0L;
         binding.waitBeforeDelete.setChecked(waiting);
         if (waiting) {
            // Days are floored at 1, so a stored wait of 12 hours shows as 1 day.
            long days = Math.max(TimeUnit.MILLISECONDS.toDays(viewModel.getFolderPair().getWaitBeforeDelete()), 1L);
            // Up to a week is picked from the spinner, longer waits are typed in
            View spinner = binding.waitBeforeDeleteSpinner;
            spinner.setVisibility(days <= 7L ? View.VISIBLE : View.GONE);
            View daysView = binding.waitBeforeDeleteDays;
            daysView.setVisibility(days > 7L ? View.VISIBLE : View.GONE);
            View unitLabel = binding.waitBeforeDeleteDaysUnitLabel;
            unitLabel.setVisibility(days > 7L ? View.VISIBLE : View.GONE);
            if (days <= 7L) {
               // 3 days selects position 2, while 10 days goes to the typed field as "10".
               binding.waitBeforeDeleteSpinner.setSelection((int) days - 1);
            } else {
               binding.waitBeforeDeleteDays.setText(String.valueOf(days));
            }
         } else {
            View spinner = binding.waitBeforeDeleteSpinner;
            spinner.setVisibility(View.GONE);
            View daysView = binding.waitBeforeDeleteDays;
            daysView.setVisibility(View.GONE);
            View unitLabel = binding.waitBeforeDeleteDaysUnitLabel;
            unitLabel.setVisibility(View.GONE);
         }
      }

      RemoteAccount account;
      // Without a remote folder, the account is treated as absent and the permanent-delete box
      // stays hidden.
      if (viewModel.getFolderPair().getRemoteFolder().length() == 0) {
         account = null;
      } else {
         account = viewModel.getFolderPair().getRemoteAccount();
      }

      View permanentDelete = binding.remotePermanentDelete;
      permanentDelete.setVisibility(account != null && account.isConnected() && (method == SyncMethod.TWO_WAY || method == SyncMethod.UPLOAD_MIRROR
              || method == SyncMethod.DOWNLOAD_THEN_DELETE) ? View.VISIBLE : View.GONE);
      boolean canUpload = method.canUpload();
      View wifiUploadLabel = binding.fileSizeLimitsWifiUploadLabel;
      wifiUploadLabel.setVisibility(canUpload ? View.VISIBLE : View.GONE);
      View wifiUpload = binding.fileSizeLimitsWifiUpload;
      wifiUpload.setVisibility(canUpload ? View.VISIBLE : View.GONE);
      boolean canDownload = method.canDownload();
      View wifiDownloadLabel = binding.fileSizeLimitsWifiDownloadLabel;
      wifiDownloadLabel.setVisibility(canDownload ? View.VISIBLE : View.GONE);
      View wifiDownload = binding.fileSizeLimitsWifiDownload;
      wifiDownload.setVisibility(canDownload ? View.VISIBLE : View.GONE);
      View mobileUploadLabel = binding.fileSizeLimits3gUploadLabel;
      // The mobile rows also require same-as-Wi-Fi off. For example, a method that only uploads
      // with the box off shows both upload rows and neither download row.
      mobileUploadLabel.setVisibility(canUpload && !binding.fileSizeLimits3gSameAsWifi.isChecked() ? View.VISIBLE : View.GONE);
      View mobileUpload = binding.fileSizeLimits3gUpload;
      mobileUpload.setVisibility(canUpload && !binding.fileSizeLimits3gSameAsWifi.isChecked() ? View.VISIBLE : View.GONE);
      View mobileDownloadLabel = binding.fileSizeLimits3gDownloadLabel;
      mobileDownloadLabel.setVisibility(canDownload && !binding.fileSizeLimits3gSameAsWifi.isChecked() ? View.VISIBLE : View.GONE);
      View mobileDownload = binding.fileSizeLimits3gDownload;
      mobileDownload.setVisibility(canDownload && !binding.fileSizeLimits3gSameAsWifi.isChecked() ? View.VISIBLE : View.GONE);
   }

   private static final void openUpgradeScreen(FolderPairEditActivity activity, DialogInterface dialog, int which) {
      AppDialogs.instance.openUpgradeScreen(activity);
   }

   @Override
   protected boolean handleBackPressed() {
      // Writes the form into the pair even if the user then leaves, and compares the pair's JSON
      // with the creation snapshot. When they differ, the confirm dialog is shown and returning
      // true consumes the back press. When they are equal, the base handling runs.
      saveFormToViewModel();
      String savedPairKey = viewModel.getSavedPairKey();
      if (!Objects.equals(savedPairKey, viewModel.getFolderPair().toJson())) {
         new FolderPairEditActivity.ExitConfirmDialog().show(getSupportFragmentManager(), null);
         return true;
      }

      return super.handleBackPressed();
   }

   public final void doCancel(View view) {
      // No pair is attached.
      setResult(RESULT_CANCELED);
      finish();
   }

   @Override
   protected void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      setTitle(R.string.editFolderPair);
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
         actionBar.setHomeAsUpIndicator(R.drawable.up_indicator);
      }

      // Routes every system back press through handleBackPressed. The callback is always enabled.
      getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
         @Override
         public void handleOnBackPressed() {
            FolderPairEditActivity.this.handleBackPressed();
         }
      });
      binding = FolderPairEditBinding.inflate(getLayoutInflater());
      setContentView(binding.getRoot());
      viewModel = new ViewModelProvider(this).get(FolderPairEditActivity.FolderPairViewModel.class);
      InputFilter filter = (source, start, end, dest, dstart, dend) -> filterFolderPairName(source, start, end, dest, dstart, dend);
      // Replaces any filters the name field already had with this single one.
      binding.name.setFilters(new InputFilter[]{filter});
      TextView userGuideLink = binding.userGuideLink;
      // Builds a link to the help page anchored at its folder-pair section. LinkMovementMethod
      // makes the link clickable.
      String link = String.format("<a href=\"%s\">%s</a>",
              AppDialogs.instance.getHelpUrl() + "#folder-pair", getString(R.string.userGuide));
      userGuideLink.setText(HtmlCompat.fromHtml(link, HtmlCompat.FROM_HTML_MODE_LEGACY));
      binding.userGuideLink.setMovementMethod(LinkMovementMethod.getInstance());
      ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.waitBeforeDeleteEntries, R.layout.spinner_item);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      binding.waitBeforeDeleteSpinner.setAdapter(adapter);
      // Saved state wins; otherwise the launching intent's extras are used. Both read the
      // "folderPair" key.
      if (bundle == null) {
         bundle = getIntent().getExtras();
      }

      String serialized = bundle != null ? bundle.getString("folderPair") : null;
      FolderPair folderPair = FolderPair.Companion.deserialize(serialized);
      if (folderPair == null) {
         // When nothing can be deserialized, the activity starts a new, enabled pair with a fresh
         // account from createNew. It is marked as not existing, and its remote folder is assumed
         // to exist.
         viewModel.setFolderPair(new FolderPair(RemoteAccount.Companion.createNew()));
         viewModel.getFolderPair().setEnabled(true);
         viewModel.setExisting(false);
         viewModel.setRemoteFolderExists(true);
      } else {
         viewModel.setFolderPair(folderPair);
         // A pair from the caller exists; saved state tells whether it is still a new one.
         viewModel.setExisting(bundle.getBoolean("existing", true));
         viewModel.setRemoteFolderExists(bundle.getBoolean("remoteFolderExists", true));
      }

      // This snapshot is what handleBackPressed compares against, and it is taken before any
      // widget writes to the pair. Saved state brings back the first one, as its pair holds the
      // edits made before it was saved.
      String savedPairKey = bundle != null ? bundle.getString("savedPairKey") : null;
      viewModel.setSavedPairKey(savedPairKey != null ? savedPairKey : viewModel.getFolderPair().toJson());
      binding.setFolderPair(viewModel.getFolderPair());
      // The label style is applied only to the remote folder's icon.
      int labelStyle = UiUtils.INSTANCE.getDisplayStyle(this);
      binding.setLabelStyle(labelStyle);
      int icon = R.drawable.default_cloud_icon;
      String cloudName;
      // The cloud name and icon are used only for an existing pair whose account resolves. New
      // pairs keep the generic label and the default icon.
      if (viewModel.isExisting()) {
         RemoteAccount account = viewModel.getFolderPair().getRemoteAccount();
         if (account != null) {
            cloudName = account.getName();
            icon = account.getIconResId();
            if (Objects.equals(account.getType(), "GoogleDrive")) {
               binding.remotePermanentDelete.setText(R.string.googleDrivePermanentDelete);
            } else if (Objects.equals(account.getType(), "OneDrive")) {
               binding.remotePermanentDelete.setText(R.string.oneDrivePermanentDelete);
            }
         } else {
            cloudName = null;
         }
      } else {
         cloudName = null;
      }

      if (cloudName != null) {
         binding.remoteFolderLabel.setText(MessageBuilder.forResource(this, R.string.remoteFolderLabelWithCloud).put("cloud_name", cloudName).build());
      } else {
         binding.remoteFolderLabel.setText(R.string.remoteFolderLabel);
      }

      EditText remoteFolder = binding.remoteFolder;
      UiUtils.setStartDrawable(remoteFolder, icon, labelStyle);
      // The spinner listener is not attached yet, so applySyncMethod is called directly.
      // refreshSyncMethodSpinner then builds the entry list and selects the pair's method.
      applySyncMethod(viewModel.getFolderPair().getSyncMethod());
      refreshSyncMethodSpinner(viewModel.getFolderPair().getSyncMethod());
      selectLocalFolderLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onLocalFolderResult(this, result));
      binding.localFolder.setOnClickListener(view -> onLocalFolderClicked(this, view));
      selectRemoteFolderLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onRemoteFolderResult(this, result));
      binding.remoteFolder.setOnClickListener(view -> onRemoteFolderClicked(this, view));
      binding.syncMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
         @Override
         public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Any change of method refreshes the wait, permanent-delete and size-limit controls.
            SyncMethod method = SyncMethod.Companion.fromPosition(position, viewModel.isLocalFolderWritable());
            applySyncMethod(method);
         }

         @Override
         public void onNothingSelected(AdapterView<?> parent) {
         }
      });
      binding.waitBeforeDelete.setOnCheckedChangeListener((button, checked) -> onWaitBeforeDeleteChanged(this, button, checked));
      binding.waitBeforeDeleteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
         @Override
         public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The last entry switches to free input of the number of days
            if (position > 6) {
               View spinner = binding.waitBeforeDeleteSpinner;
               spinner.setVisibility(View.GONE);
               View days = binding.waitBeforeDeleteDays;
               days.setVisibility(View.VISIBLE);
               View unitLabel = binding.waitBeforeDeleteDaysUnitLabel;
               unitLabel.setVisibility(View.VISIBLE);
               // 8 is the first value past the seven spinner choices. Focus moves to the field so
               // the user can type at once.
               binding.waitBeforeDeleteDays.setText("8");
               binding.waitBeforeDeleteDays.requestFocus();
            }
         }

         @Override
         public void onNothingSelected(AdapterView<?> parent) {
         }
      });
      binding.excludeSubdirs.setOnCheckedChangeListener((button, checked) -> onExcludeSubdirsChanged(this, button, checked));
      binding.deleteEmptySubdirs.setOnCheckedChangeListener((button, checked) -> onDeleteEmptySubdirsChanged(this, button, checked));
      // The box starts checked when either pattern is non-empty. It is set before its listener is
      // attached, so the configure button's visibility is set here by hand.
      boolean usePatterns;
      if (TextUtils.isEmpty(viewModel.getFolderPair().getIncludeNamePatterns())) {
         usePatterns = !TextUtils.isEmpty(viewModel.getFolderPair().getExcludeNamePatterns());
      } else {
         usePatterns = true;
      }

      binding.useNamePatterns.setChecked(usePatterns);
      View configure = binding.configureNamePatterns;
      configure.setVisibility(usePatterns ? View.VISIBLE : View.GONE);
      binding.useNamePatterns.setOnCheckedChangeListener((button, checked) -> onUseNamePatternsChanged(this, button, checked));
      binding.configureNamePatterns.setOnClickListener(view -> onConfigureNamePatternsClicked(this, view));
      View.OnTouchListener listener = (view, event) -> onPatternsTouch(view, event);
      binding.includeNamePatterns.setOnTouchListener(listener);
      binding.excludeNamePatterns.setOnTouchListener(listener);
      // Reopens the pattern editor if it was open before a configuration change.
      setNamePatternsVisible(viewModel.isNamePatternsUsed());
      setupViews();
      // Non-ultimate users get no default-options choice: the controls are hidden and the pair is
      // forced to use the defaults.
      if (!SystemInfo.Companion.getInstance().isUltimate()) {
         View divider = binding.defaultSyncOptionsDivider;
         divider.setVisibility(View.GONE);
         View useDefault = binding.useDefaultSyncOptions;
         useDefault.setVisibility(View.GONE);
         View message = binding.defaultSyncOptionsMessage;
         message.setVisibility(View.GONE);
         viewModel.getFolderPair().setOverrideSyncOptions(false);
      }

      CompoundButton useDefaultSyncOptions = binding.useDefaultSyncOptions;
      // If this changes the box, its listener from setupViews shows or hides the option group.
      useDefaultSyncOptions.setChecked(!viewModel.getFolderPair().usesOverrideSettings());
      bindViewModelToForm();
      // Needed because bindViewModelToForm only triggers the autosync listener when the switch's
      // state actually changes.
      if (viewModel.getFolderPair().usesOverrideSettings()) {
         updateAutosyncVisibilities();
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.folder_pair_edit, menu);
      // A new pair has nothing to remove, so the item is dropped.
      if (!viewModel.isExisting()) {
         menu.removeItem(R.id.removeFolderPair);
      }

      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      // Items not handled here fall through to the base class, which decides the return value.
      boolean handled = true;
      if (itemId == R.id.support) {
         SettingsSupportFragment.Companion.show(this);
      } else if (itemId == R.id.saveFolderPair) {
         saveFolderPair(null);
      } else if (itemId == R.id.removeFolderPair) {
         removeFolderPair(null);
      } else {
         handled = super.onOptionsItemSelected(item);
      }

      return handled;
   }

   @Override
   protected void onSaveInstanceState(Bundle state) {
      super.onSaveInstanceState(state);
      // The form is written into the pair first, so unsaved edits survive recreation. The snapshot
      // and flags go into the same bundle that onCreate reads.
      saveFormToViewModel();
      state.putString("folderPair", viewModel.getFolderPair().toJson());
      state.putBoolean("remoteFolderExists", viewModel.isRemoteFolderExists());
      state.putString("savedPairKey", viewModel.getSavedPairKey());
      state.putBoolean("existing", viewModel.isExisting());
   }

   public final void removeFolderPair(View view) {
      // No intent is attached; only the result code marks the removal.
      setResult(102);
      finish();
   }

   /**
    * Checks run in order: both folders set (errors on both are shown together), then no duplicate
    * pair, then, if sync is on, the account type enabled. Folder checks read the pair because the
    * pickers write to it directly. The form is copied only once every check passes.
    */
   public final void saveFolderPair(View view) {
      boolean hasError = false;
      if (TextUtils.isEmpty(viewModel.getFolderPair().getLocalFolder())) {
         binding.localFolder.setError(getString(R.string.requiredField));
         hasError = true;
      }

      if (TextUtils.isEmpty(viewModel.getFolderPair().getRemoteFolder())) {
         binding.remoteFolder.setError(getString(R.string.requiredField));
         hasError = true;
      }

      if (hasError) {
         return;
      }

      if (isDuplicateFolderPair()) {
         View duplicateError = binding.folderPairAlreadyConfiguredError;
         duplicateError.setVisibility(View.VISIBLE);
         return;
      }

      View duplicateError = binding.folderPairAlreadyConfiguredError;
      duplicateError.setVisibility(View.GONE);
      if (binding.syncEnabled.isChecked()) {
         RemoteAccount account = viewModel.getFolderPair().getRemoteAccount();
         if (account != null) {
            String type = account.getType();
            // SFTP is checked under the FTP type.
            if (TextUtils.equals(type, "SFTP")) {
               type = "FTP";
            }

            if (!SystemInfo.Companion.getInstance().isAccountTypeEnabled(type)) {
               // Turning sync off means a second save passes this check and stores the pair
               // disabled. The type is renamed only for the message, so "FTP" appears as
               // "FTP/SFTP".
               binding.syncEnabled.setChecked(false);
               if (TextUtils.equals(type, "Nextcloud")) {
                  type = "ownCloud/Nextcloud";
               } else if (TextUtils.equals(type, "FTP")) {
                  type = "FTP/SFTP";
               }

               FolderPairEditActivity activity = this;
               new AlertDialog.Builder(this).setMessage(SystemInfo.Companion.getInstance().getUpgradeRequiredMessage(type)).setNegativeButton(R.string.ok, null).setPositiveButton(R.string.upgrade, (dialog, which) -> openUpgradeScreen(activity, dialog, which)).show();
               return;
            }
         }
      }

      saveFormToViewModel();
      Intent intent = new Intent();
      // The pair goes back as JSON under the same key that onCreate reads.
      intent.putExtra("folderPair", viewModel.getFolderPair().toJson());
      setResult(101, intent);
      finish();
   }

   public static final class Companion {
      private Companion() {
      }
   }

   /**
    * Has a no-argument constructor, so the fragment manager can recreate it after a configuration
    * change. Discard is the negative button and finishes without setResult, so the caller gets the
    * default RESULT_CANCELED. The positive Cancel button only dismisses the dialog.
    */
   public static final class ExitConfirmDialog extends DialogFragment {
      private static final void onDiscardClicked(FolderPairEditActivity.ExitConfirmDialog dialog, DialogInterface dialogInterface, int which) {
         dialog.requireActivity().finish();
      }

      @Override
      public Dialog onCreateDialog(Bundle bundle) {
         FolderPairEditActivity.ExitConfirmDialog dialog = this;
         AlertDialog alertDialog = new AlertDialog.Builder(requireContext()).setTitle(R.string.editFolderPair).setMessage(R.string.discardChangesMessage).setNegativeButton(R.string.discard, (dialogInterface, which) -> onDiscardClicked(dialog, dialogInterface, which))
                 .setPositiveButton(R.string.cancel, null).create();
         return alertDialog;
      }
   }

   /**
    * Keeps the edited pair and its flags across configuration changes. The snapshot, existing and
    * remoteFolderExists are also written to the saved bundle, while namePatternsUsed and
    * localFolderWritable are not: the first lives only here, and the second is recomputed by
    * refreshSyncMethodSpinner.
    */
   public static final class FolderPairViewModel extends AndroidViewModel {
      /**
       * Set in onCreate before use; null until then.
       */
      public FolderPair folderPair;
      /**
       * JSON of the pair when editing began; handleBackPressed compares it with the current pair.
       */
      private String savedPairKey;
      private boolean localFolderWritable;
      /**
       * True for a pair passed in by the caller; false for one created here. It controls the
       * remove menu item and the cloud label.
       */
      private boolean existing;
      private boolean remoteFolderExists;
      private boolean namePatternsUsed;

      public FolderPairViewModel(Application app) {
         super(app);
      }

      public final boolean isExisting() {
         return existing;
      }

      public final FolderPair getFolderPair() {
         return folderPair;
      }

      public final boolean isLocalFolderWritable() {
         return localFolderWritable;
      }

      public final boolean isNamePatternsUsed() {
         return namePatternsUsed;
      }

      public final String getSavedPairKey() {
         return savedPairKey;
      }

      public final boolean isRemoteFolderExists() {
         return remoteFolderExists;
      }

      public final void setExisting(boolean existing) {
         this.existing = existing;
      }

      public final void setFolderPair(FolderPair folderPair) {
         this.folderPair = folderPair;
      }

      public final void setLocalFolderWritable(boolean localFolderWritable) {
         this.localFolderWritable = localFolderWritable;
      }

      public final void setNamePatternsUsed(boolean namePatternsUsed) {
         this.namePatternsUsed = namePatternsUsed;
      }

      public final void setSavedPairKey(String savedPairKey) {
         this.savedPairKey = savedPairKey;
      }

      public final void setRemoteFolderExists(boolean remoteFolderExists) {
         this.remoteFolderExists = remoteFolderExists;
      }
   }
}
