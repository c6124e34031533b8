/*
 * Base fragment for the product edit screen. It implements ProductEditView so the presenter held
 * in loader, cast to ProductEditPresenter2, can fill fields, list images and drive upload
 * progress, while toolbar, spinner, popup and activity results call back into that presenter.
 * Images come from the camera or gallery only once runtime permissions are held, and a granted
 * permission re-enters the same launch method. Permission request codes and activity request codes
 * are separate number sets, except for barcode scans, which use one code per field (6 UPC, 7 ISBN,
 * 9 EAN13/JAN) for both. Upload progress views exist only after the first showUploadProgress call.
 */
package com.tordabex.products.edit;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.orders.details.tabs.tracking.scanner.ScannerActivity;
import com.tordabex.pickup.BaseDropDownAdapter;
import com.tordabex.products.edit.model.ValueText;
import com.tordabex.ui.detail.BaseDetailFragment;
import com.tordabex.views.CollapseContainer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Abstract, so a subclass supplies the rest of ProductEditView, such as resetForm.
 */
public abstract class MyBaseEditFragment extends BaseDetailFragment
        implements ProductEditView {

    protected TextView mProductName;

    protected TextView mIsbn;
    protected TextView mEan13OrJan;
    protected TextView mUpc;

    protected TextView mQuantity;

    protected TextView mPrice;

    protected SwitchCompat mEnableProduct;

    protected Spinner mLanguagesSpinner;

    /**
     * Shown and hidden by showAddImageProgress and hideAddImageProgress while an image is being
     * added.
     */
    protected View mAddImageProgressBar;
    /**
     * Holds one ImageView per product image, appended by addImageView in call order.
     */
    protected LinearLayout mImagesList;
    /**
     * Created once by the first setLanguages call and reused after.
     */
    private ArrayAdapter languageAdapter;
    protected CollapseContainer mProductQuantityContainer;
    protected TableRow mProductQuantityRow;
    protected TableRow mMinimumQuantityRow;
    protected TableRow mAvailabilityDateRow;
    protected TableRow mBehaviorWhenOutOfStockRaw;

    /**
     * Upload snackbar and its child views, built by the first showUploadProgress and reused after;
     * until then they are null, so setUploadTotal, setUploadProgress and hideUploadProgress need
     * that call first.
     */
    Snackbar uploadSnackbar;
    TextView uploadStartCount;
    TextView uploadFinishCount;
    ProgressBar uploadProgress;
    /**
     * Null until onCreateOptionsMenu runs, which is why setSaveMenuEnabled checks it.
     */
    MenuItem saveMenuItem;
    View uploadCountContainer;
    View uploadFinishedView;

    @Override
    public void hideAddImageProgress() {
        mAddImageProgressBar.setVisibility(View.GONE);
    }

    @Override
    public IBinder getWindowToken() {
        // Window token of the fragment's root view; it is null while that view is not attached to
        // a window.
        return view.getWindowToken();
    }

    @Override
    public void showSaveConfirmationDialog() {
        // Saving runs only from the positive button; cancel just closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.product_saving_confirmation_title)
                .setMessage(R.string.product_saving_confirmation_message)
                .setPositiveButton(R.string.btn_save, (dialogInterface, i) ->
                        ((ProductEditPresenter2)loader).saveProduct())
                .setNegativeButton(R.string.cancel, null).show();
    }

    @Override
    public void showUploadProgress() {
        // The first call builds the snackbar and its custom layout; later calls only switch the
        // existing views back to the in-progress state.
        if (uploadSnackbar == null) {
            uploadSnackbar = Snackbar.make(view, "", Snackbar.LENGTH_LONG);
            // A duration of 10,000,000 ms, about 2.8 hours, keeps the snackbar up until
            // hideUploadProgress dismisses it.
            uploadSnackbar.setDuration(10000000);
            Snackbar.SnackbarLayout snackbarView = (Snackbar.SnackbarLayout) uploadSnackbar.getView();
            // A white background with the stock message text hidden leaves only the custom
            // progress layout visible.
            snackbarView.setBackgroundResource(R.color.white);
            ((TextView)snackbarView.findViewById(R.id.snackbar_text)).setVisibility(View.INVISIBLE);

            View sbView = getActivity().getLayoutInflater().inflate(R.layout.progress_upload_files, null);
            uploadStartCount = (TextView) sbView.findViewById(R.id.count_file_start_upload);
            uploadFinishCount = (TextView) sbView.findViewById(R.id.count_file_finish_upload);
            uploadProgress = (ProgressBar) sbView.findViewById(R.id.progress);
            // Tints the progress bar with the primary color.
            uploadProgress.getProgressDrawable().setColorFilter(getContext().getResources().getColor(R.color.color_primary), PorterDuff.Mode.SRC_IN);
            uploadFinishedView = sbView.findViewById(R.id.finished);
            uploadCountContainer = sbView.findViewById(R.id.container_upload_count);
            // Index 0 puts the custom layout ahead of the snackbar's own children.
            snackbarView.addView(sbView, 0);
        } else {
            // Undoes the finished state that hideUploadProgress set, so a second upload shows the
            // bar and counters again.
            uploadProgress.setVisibility(View.VISIBLE);
            uploadFinishedView.setVisibility(View.GONE);
            uploadCountContainer.setVisibility(View.VISIBLE);
        }
        // The isShown check keeps repeated calls from showing the snackbar again or re-applying
        // the padding.
        if (!uploadSnackbar.isShown()) {
            uploadSnackbar.show();
            // Bottom padding of 60 dp keeps the snackbar from covering the form; at density 2.0
            // that is (int)(60 * 2.0) = 120 px.
            view.findViewById(R.id.main_container).setPadding(0, 0, 0, (int)(60*getContext().getResources().getDisplayMetrics().density));
        }
    }

    @Override
    public void hideUploadProgress() {
        // Switches straight to the finished view; the snackbar itself stays up a while longer.
        uploadProgress.setVisibility(View.GONE);
        uploadFinishedView.setVisibility(View.VISIBLE);
        uploadCountContainer.setVisibility(View.GONE);

        // After 2000 ms the counters and bar go back to 0 so the next upload starts clean, then
        // the snackbar closes and the padding is removed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                uploadFinishCount.setText(String.valueOf(0));
                uploadStartCount.setText(String.valueOf(0));
                uploadProgress.setProgress(0);
                uploadSnackbar.dismiss();
                view.findViewById(R.id.main_container).setPadding(0, 0, 0, 0);
            }
        }, 2000);
    }

    @Override
    public void setMainContainerVisible(boolean visible) {
        // The local view shadows the root view field; the null check covers layouts without
        // main_container.
        View view = this.view.findViewById(R.id.main_container);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setQuantity(String quantity) {
        mQuantity.setText(quantity);
    }

    @Override
    public void setIsbn(String isbn) {
        mIsbn.setText(isbn);
    }

    @Override
    public void setPrice(String price) {
        mPrice.setText(price);
    }

    @Override
    public void setSaveMenuEnabled(boolean b) {
        if (saveMenuItem != null) {
            saveMenuItem.setEnabled(b);
        }
    }

    @Override
    public void setProductName(String name) {
        mProductName.setText(name);
    }

    @Override
    public void setUpc(String upc) {
        mUpc.setText(upc);
    }

    @Override
    public void setEan13OrJan(String ean13OrJan) {
        mEan13OrJan.setText(ean13OrJan);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results do nothing.
        if (resultCode != Activity.RESULT_OK)
            return;
        // 1: photo taken with the camera, 3: image chosen from the gallery
        switch (requestCode) {
            // The camera wrote into the URI that launchCamera gave the presenter, so no intent
            // data is read; the presenter works from that pending URI.
            case 1:
                ((ProductEditPresenter2) loader).retryPendingImage();
                break;
            case 3:
                // A gallery pick returns its image URI in the intent data, which is null-checked
                // first.
                if (data != null) {
                    ((ProductEditPresenter2)loader).addImage(data.getData());
                }
                break;
            // Any other request code gets no action here.
            default:
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Works on the toolbar's own menu rather than the parameter and clears it first, so
        // repeated calls do not stack duplicate items.
        menu = toolbar.getMenu();
        menu.clear();

        inflater.inflate(R.menu.details_menu, menu);
        saveMenuItem = menu.findItem(R.id.action_save);
        // Save starts disabled until the presenter enables it through setSaveMenuEnabled.
        saveMenuItem.setEnabled(false);
        saveMenuItem.setVisible(true);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_save:
                        // Only an empty name blocks saving; a name of " " has length 1 and passes,
                        // since isEmpty checks length only.
                        if (!mProductName.getText().toString().isEmpty()) {
                            ((ProductEditPresenter2)loader).onSaveClicked();
                        } else {
                            showToast2(getResources().getString(R.string.product_name_cannot_be_empty));
                        }
                        return true;
                    case R.id.refresh_list:
                        loader.refresh();
                        return true;
                    default:
                        return false;
                }
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        // Forwards the selected position to the presenter.
        mLanguagesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ((ProductEditPresenter2)loader).selectLanguage(mLanguagesSpinner.getSelectedItemPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Opens the camera with a fresh MediaStore URI as EXTRA_OUTPUT, so the photo lands there
     * rather than coming back in the result intent.
     */
    private void launchCamera(boolean forMainImage) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = createImageUri();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        ((ProductEditPresenter2)loader).setImageUri(uri);
        // Activity request code 2 for the main image, 1 otherwise.
        startActivityForResult(intent, forMainImage ? 2 : 1);
    }

    private void pickImageFromGallery(boolean forMainImage) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // Activity request code 4 for the main image, 3 otherwise; these differ from the
        // permission codes for the same action.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_image)),
                forMainImage ? 4 : 3);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The result arrays are empty when a request is interrupted, hence the length check; only
        // the first permission decides whether anything runs.
        if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // 1, 2: storage for the gallery; 3, 4: camera and storage for a photo; 6, 7, 9: camera
            // for a barcode scan
            switch (requestCode) {
                case 1:
                    pickImageFromGallery(false);
                    break;
                case 2:
                    pickImageFromGallery(true);
                    break;
                case 3:
                    // Index 1 is storage, because requestCameraAndStoragePermission always asks
                    // for camera then storage; both must be granted before the camera opens.
                    if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        launchCamera(false);
                    }
                    break;
                case 4:
                    if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        launchCamera(true);
                    }
                    break;
                case 6:
                case 7:
                case 9:
                    // Re-enters startBarcodeScan with the same code, which now finds the
                    // permission held and starts the scanner.
                    startBarcodeScan(requestCode);
                    break;
                default:

            }
        }
    }

    private void showStoragePermissionDialog(int requestCode) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.permission_write_external_storage_title)
                .setMessage(R.string.permission_write_external_storage_on_image_message)
                .setPositiveButton(R.string.button_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reuses the caller's request code so the grant lands in the matching case
                        // of onRequestPermissionsResult.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                    }
                })
                .setNegativeButton(R.string.button_disagree, null)
                .show();
    }

    /**
     * Same pattern as the storage dialog, but asks for the camera permission for a barcode scan.
     */
    private void showCameraPermissionDialog(int requestCode) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.permission_camera_allow_on_qr_code_title)
                .setMessage(R.string.permission_camera_allow_on_barcode_message)
                .setPositiveButton(R.string.button_agree, (dialog, which) ->
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, requestCode))
                .setNegativeButton(R.string.button_disagree, null)
                .show();
    }

    private Uri createImageUri() {
        // The title is the current time in yyyyMMdd_HHmmss form plus ".jpg", so photos taken at
        // different seconds get different titles.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".jpg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, timeStamp);
        // Inserts an empty media row and returns its content URI for the camera to write into;
        // ContentResolver.insert can return null if the insert fails.
        return getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Without camera permission it asks first, with a rationale dialog if the system advises one;
     * with the permission it starts ScannerActivity under the same request code.
     */
    public void startBarcodeScan(int requestCode) {
        if (ContextCompat.checkSelfPermission(getActivity().getApplication(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                showCameraPermissionDialog(requestCode);
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, requestCode);
            }
        } else {
            startActivityForResult(new Intent(getContext().getApplicationContext(), ScannerActivity.class), requestCode);
        }
    }

    protected void scanEan13OrJan() {
        // Code 9 marks an EAN13/JAN scan in both the permission request and the scanner result.
        startBarcodeScan(9);
    }

    protected void scanIsbn() {
        // Code 7 marks an ISBN scan.
        startBarcodeScan(7);
    }

    protected void scanUpc() {
        // Code 6 marks a UPC scan.
        startBarcodeScan(6);
    }

    @Override
    public Activity getHostActivity() {
        // Null while the fragment is not attached to an activity.
        return getActivity();
    }

    @Override
    public void showAddImageProgress() {
        mAddImageProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void addImageView(ImageView imageView) {
        mImagesList.addView(imageView);
    }

    @Override
    public void attachImageMenu(final ImageView imageView) {
        // Each tap opens a popup menu anchored to the tapped image.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The connected module must be version 54 or later: at 53 only a toast appears, at
                // 54 the menu opens.
                if (MainApp.getInstance().getCurrentConnection().moduleVersion < 54) {
                    showToast(R.string.update_module_optimize_image_management);
                    return;
                }
                PopupMenu popup = new PopupMenu(getContext(), imageView);
                popup.getMenuInflater().inflate(R.menu.menu_edit_image, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.delete:
                                ((ProductEditPresenter2)loader).onImageViewRemoved(imageView);
                            default:
                        }
                        // Returns true for every item, so every click counts as handled.
                        return true;
                    }
                });
                popup.show();
            }
        });
    }

    @Override
    public void setLanguages(List<ValueText> languages) {
        // The spinner shows only when there is a choice: one language hides it, two or more show
        // it.
        mLanguagesSpinner.setVisibility(languages.size() > 1 ? View.VISIBLE : View.GONE);
        // Later calls only call notifyDataSetChanged, so new data shows only when it sits in the
        // list the adapter was built with.
        if (languageAdapter == null) {
            languageAdapter = new LanguageListAdapter(languages);
            languageAdapter.setDropDownViewResource(R.layout.item_spinner_language_checked);
            mLanguagesSpinner.setAdapter(languageAdapter);
        } else {
            languageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setUploadTotal(int uploadTotal) {
        // The total becomes the bar's maximum; for example, a total of 4 followed by
        // setUploadProgress(2) fills half the bar.
        uploadStartCount.setText(String.valueOf(uploadTotal));
        uploadProgress.setMax(uploadTotal);
    }

    /**
     * Rationale dialog for any permission set; agreeing sends the request with the given code.
     */
    private void showPermissionRationale(final String[] permissions, final int requestCode, int title, int message) {
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.button_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(permissions, requestCode);
                    }
                })
                .setNegativeButton(R.string.button_disagree, null)
                .show();
    }

    @Override
    public void requestStoragePermission(boolean forMainImage) {
        // With storage already granted the gallery opens at once with no request.
        if (ContextCompat.checkSelfPermission(getActivity().getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission request code 2 for the main image, 1 otherwise.
            int requestCode = forMainImage
                    ? 2
                    : 1;
            // The system advises a rationale after an earlier denial, so the dialog explains
            // before asking again.
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showStoragePermissionDialog(requestCode);
            } else {
                requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            pickImageFromGallery(forMainImage);
        }
    }

    @Override
    public void setUploadProgress(int progress) {
        // The counter and the bar both show the number of finished uploads.
        uploadFinishCount.setText(String.valueOf(progress));
        uploadProgress.setProgress(progress);
    }

    @Override
    public void requestCameraAndStoragePermission(boolean forMainImage) {
        int title = 0;
        int message = 0;

        // Chooses dialog texts by what is missing: both permissions, only the camera, or only
        // storage.
        if (ContextCompat.checkSelfPermission(getActivity().getApplication(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity().getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            title = R.string.permission_camera_and_storage_title;
            message = R.string.permission_camera_and_storage_message;
        } else if (ContextCompat.checkSelfPermission(getActivity().getApplication(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            title = R.string.permission_camera_allow_on_qr_code_title;
            message = R.string.permission_camera_allow_on_capture_image_message;
        } else if (ContextCompat.checkSelfPermission(getActivity().getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            title = R.string.permission_write_external_storage_title;
            message = R.string.permission_write_external_storage_on_image_message;
        }

        // The title stays 0 only when no branch matched, that is when both permissions are held.
        if (title == 0) {
            launchCamera(forMainImage);
            return; // permission already granted
        }

        // Both permissions are always requested, even when one is held, so codes 3 and 4 always
        // get two results in this order; for example, with the camera held and storage missing,
        // the storage texts are used and both are requested under code 3 or 4.
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int requestCode = forMainImage ? 4 : 3;

        // A rationale for either permission shows the dialog before asking.
        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) ||
                shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionRationale(permissions, requestCode, title, message);
        } else {
            requestPermissions(permissions, requestCode);
        }
    }

    /**
     * Spinner adapter that shows each language's text using the item_spinner_languages layout.
     */
    public static class LanguageListAdapter extends ArrayAdapter<ValueText> {

        private List<ValueText> items;

        public LanguageListAdapter(List<ValueText> objects) {
            // Built on the application context, and keeps the same list object it hands to
            // ArrayAdapter.
            super(MainApp.getInstance(), R.layout.item_spinner_languages, objects);
            items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when there is no view to reuse; reused rows just get new text.
            if(convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_spinner_languages, null);
            }
            ((TextView)convertView.findViewById(R.id.text)).setText(items.get(position).getText());
            return convertView;
        }
    }

    /**
     * Drop-down adapter for ValueText items whose selection comes from the spinner it serves.
     */
    public static class ValueTextSpinnerAdapter extends BaseDropDownAdapter<ValueText> {

        private Spinner spinner;
        private List<ValueText> items;

        public ValueTextSpinnerAdapter(List<ValueText> objects, Spinner spinner) {
            super(objects);
            this.items = objects;
            this.spinner = spinner;
        }

        @Override
        protected int getSelectedIndex() {
            // The spinner's current position is the selection, so the adapter keeps no selection
            // of its own.
            return spinner.getSelectedItemPosition();
        }

        @Override
        protected String getItemLabel(int i) {
            return items.get(i).getText();
        }
    }
}
