/*
 * Acts as the passive view of a product edit screen. onCreate builds a ProductEditPresenter3 over
 * this fragment, onCreateView binds every row, input and section, and onViewCreated asks the
 * presenter to reset and then load the product that was passed to bind or restored from saved
 * state. From then on the presenter drives the screen through the view methods, which write text
 * into inputs, toggle row and container visibility, fill the tax and language spinners and read
 * values back; several boolean queries are answered only from whether a given row is visible.
 * Edits are tracked by attaching and detaching one shared TextWatcher and switch listener, so the
 * presenter can fill fields without each setText being reported as an edit. Camera, gallery and
 * barcode work uses request codes 1 to 8, which mean different things for permission requests and
 * for activity results.
 */
package com.tordabex.products.edit;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.orders.details.tabs.tracking.scanner.ScannerActivity;
import com.tordabex.ui.detail.BaseDetailFragment;
import com.tordabex.model.IdName;
import com.tordabex.model.ImmutableIdName;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.products.ProductModel;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import timber.log.Timber;

public class ProductEditFragment extends BaseDetailFragment implements ProductEditView2 {

	private TextView enableProductText;
	private SwitchCompat enableProductSwitch;
	private TextView priceTaxExcludedTitle;
	private TextView eanTitle;
	private View quantityRow;
	private View referenceRow;
	private View isbnRow;
	private View modelRow;
	private View eanRow;
	private View upcRow;
	private View skuRow;
	private View janRow;
	private View mpnRow;
	private View locationRow;
	private View taxesRow;
	private View mainSectionData;
	private View priceSectionData;
	private View imagesSectionData;
	private View descriptionSectionData;
	private View additionalSectionData;

	private EditText productName;
	private EditText descriptionShortInput;
	private EditText descriptionInput;
	private EditText referenceInput;
	private EditText quantityInput;
	private EditText isbnInput;
	private EditText modelInput;
	private EditText eanInput;
	private EditText upcInput;
	private EditText janInput;
	private EditText skuInput;
	private EditText mpnInput;
	private EditText locationInput;
	private EditText priceTaxExcludedInput;
	private Spinner languagesSpinner;
	private Spinner taxesSpinner;

	private View addImageProgressBar;
	private View addMainImageProgressBar;
	private LinearLayout imagesList;
	private LinearLayout imageMainList;
	private LinearLayout imageMainPlaceholder;
	private View progressBar;

	/**
	 * Created once in onCreate. Because the instance is retained, the same presenter survives
	 * configuration changes and is released only in onDestroy.
	 */
	private ProductEditPresenter presenter;

	/**
	 * Null until onCreateOptionsMenu runs. hideSaveProgress checks for null but showNewProductMode
	 * does not, so the latter must only be reached after the menu exists.
	 */
	private MenuItem saveMenuItem;
	private LanguageAdapter languageAdapter;

	private View productContainer;
	private View descriptionShortContainer;
	private View imageMainContainer;

	private View rootView;

	/**
	 * Set through bind before the view is created, or restored in onCreate from the "item" key
	 * that onSaveInstanceState writes. onViewCreated and getProductId both read it.
	 */
	private ProductModel product;

	/**
	 * One watcher is shared by every watched input, so one removeTextChangedListener per field
	 * detaches it. Any change while it is attached, including a programmatic setText, calls
	 * presenter.onContentChanged.
	 */
	private TextWatcher textWatcher = new TextWatcher(){

		@Override
		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
		}

		@Override
		public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			presenter.onContentChanged();
		}

		@Override
		public void afterTextChanged(final Editable s) {

		}
	};

	/**
	 * scrollToTop sets this on the enable switch, replacing the yes/no label listener from
	 * initEnableProductSwitch, because a CompoundButton holds only one checked-change listener.
	 */
	private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener(){

		@Override
		public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
			presenter.updateView();
		}
	};

	/**
	 * Passes the chosen tax spinner position to the presenter. showOptions attaches it and
	 * showDataLoadError clears it.
	 */
	private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener(){

		@Override
		public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
			presenter.onTaxRulesGroupSelected(position);
		}

		@Override
		public void onNothingSelected(final AdapterView<?> parent) {

		}
	};

	/**
	 * Makes the main-image placeholder INVISIBLE, so it keeps its layout space, unlike GONE.
	 * showImagePicker makes it visible again.
	 */
	@Override
	public void finishActivity() {
		imageMainPlaceholder.setVisibility(View.INVISIBLE);
	}

	/**
	 * The load starts from onViewCreated, before the menu exists; the save item starts disabled
	 * there anyway.
	 */
	@Override
	public void hideSaveProgress() {
		if (saveMenuItem != null) {
			saveMenuItem.setEnabled(false);
		}
	}

	/**
	 * Detaches the shared watcher from the eleven detail inputs and clears the switch and tax
	 * spinner listeners, so later edits and selections no longer reach the presenter. scrollToTop
	 * reattaches the same set except the tax spinner, which showOptions reattaches.
	 */
	@Override
	public void showDataLoadError() {
		referenceInput.removeTextChangedListener(textWatcher);
		quantityInput.removeTextChangedListener(textWatcher);
		priceTaxExcludedInput.removeTextChangedListener(textWatcher);
		isbnInput.removeTextChangedListener(textWatcher);
		eanInput.removeTextChangedListener(textWatcher);
		upcInput.removeTextChangedListener(textWatcher);
		modelInput.removeTextChangedListener(textWatcher);
		skuInput.removeTextChangedListener(textWatcher);
		janInput.removeTextChangedListener(textWatcher);
		mpnInput.removeTextChangedListener(textWatcher);
		locationInput.removeTextChangedListener(textWatcher);
		enableProductSwitch.setOnCheckedChangeListener(null);
		taxesSpinner.setOnItemSelectedListener(null);
	}

	/**
	 * Shows the EAN row, and isImageUploading reads that same row, so it returns true after this
	 * call. Nothing in this class hides the row again.
	 */
	@Override
	public void showNoNetwork() {
		eanRow.setVisibility(View.VISIBLE);
	}

	@Override
	public void onStatusIdle() {
	}

	@Override
	public void setBrandText(final String text) {
		priceTaxExcludedTitle.setText(text);
	}

	/**
	 * Reads the reference input. showError writes into the same field, so an error shown there is
	 * returned here.
	 */
	@Override
	public String getName() {
		return referenceInput.getText().toString();
	}

	@Override
	public boolean isDescriptionShortVisible() {
		return descriptionShortContainer.getVisibility() == View.VISIBLE;
	}

	@Override
	public void showError(final String error) {
		referenceInput.setText(error);
	}

	@Override
	public void setSubtitle(final String description) {
		modelInput.setText(description);
	}

	/**
	 * Answered from the model row's visibility, which setResultOk turns on.
	 */
	@Override
	public boolean isOffline() {
		return modelRow.getVisibility() == View.VISIBLE;
	}

	@Override
	public Activity getHostActivity() {
		return getActivity();
	}

	/**
	 * Enables the save item without a null check, so it needs onCreateOptionsMenu to have assigned
	 * saveMenuItem first.
	 */
	@Override
	public void showNewProductMode() {
		saveMenuItem.setEnabled(true);
	}

	/**
	 * Starts photo capture when both camera and storage permissions are held. Otherwise it picks a
	 * dialog text that names whichever permission is missing and requests both together. Request
	 * code 4 is used when readFromStorage is true and 3 when it is false, and
	 * onRequestPermissionsResult maps them back to launchCamera(true) and launchCamera(false).
	 */
	@Override
	public void setDeleteEnabled(final boolean readFromStorage) {
		int canNotWriteTitle = 0;
		int canNotWriteMessage = 0;
		if (ContextCompat.checkSelfPermission(getActivity().getApplication(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED &&
			  ContextCompat.checkSelfPermission(getActivity().getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			canNotWriteTitle = R.string.permission_camera_and_storage_title;
			canNotWriteMessage = R.string.permission_camera_and_storage_message;
		} else if (ContextCompat.checkSelfPermission(getActivity().getApplication(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			canNotWriteTitle = R.string.permission_camera_allow_on_qr_code_title;
			canNotWriteMessage = R.string.permission_camera_allow_on_capture_image_message;
		} else if (ContextCompat.checkSelfPermission(getActivity().getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			canNotWriteTitle = R.string.permission_write_external_storage_title;
			canNotWriteMessage = R.string.permission_write_external_storage_on_image_message;
		}
		// A zero title means no branch above matched, so both permissions are granted, since every
		// branch sets a non-zero string resource.
		if (canNotWriteTitle == 0) {
			launchCamera(readFromStorage);

		} else {
			String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
			final int requestCode = readFromStorage ? 4 : 3;
			// The rationale dialog appears when the system asks for one for either permission. Its
			// agree button sends the same two-permission request.
			if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) || shouldShowRequestPermissionRationale(
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(permissions, requestCode, canNotWriteTitle, canNotWriteMessage);
			} else {
				requestPermissions(permissions, requestCode);
			}
		}
	}

	@Override
	public void showImagePicker() {
		imageMainPlaceholder.setVisibility(View.VISIBLE);
	}

	/**
	 * Answered from the ISBN row, which showNameError makes visible.
	 */
	@Override
	public boolean hasImages() {
		return isbnRow.getVisibility() == View.VISIBLE;
	}

	/**
	 * Shows the MPN row, and isReadOnly reads that same row.
	 */
	@Override
	public void hideStatusBar() {
		mpnRow.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the main-image progress bar that clearImages shows.
	 */
	@Override
	public void showImageSizeError() {
		addMainImageProgressBar.setVisibility(View.GONE);
	}

	/**
	 * Shows the page progress bar. The null check lets it run before onCreateView has bound
	 * progressBar, and hideSpinner is its counterpart.
	 */
	@Override
	public void dismissDialog() {
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the additional-images progress bar that showImageChooser shows.
	 */
	@Override
	public void hideImageProgress() {
		addImageProgressBar.setVisibility(View.GONE);
	}

	@Override
	public void clearImages() {
		addMainImageProgressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Writes into the SKU input, which getSkuText reads back.
	 */
	@Override
	public void setQuantityText(final String manufacturer) {
		skuInput.setText(manufacturer);
	}

	@Override
	public void showQuantityError() {
		quantityRow.setVisibility(View.VISIBLE);
	}

	/**
	 * Writes into the MPN input, which getMpnText reads back.
	 */
	@Override
	public void setNameText(final String name) {
		mpnInput.setText(name);
	}

	@Override
	public void showNameError() {
		isbnRow.setVisibility(View.VISIBLE);
	}

	/**
	 * Opens the scanner with code 8, and onActivityResult sends that result to
	 * presenter.onJanScanned. Without camera permission it first asks with the same code, showing
	 * a rationale dialog when the system wants one, and the scan resumes in
	 * onRequestPermissionsResult on grant.
	 */
	@Override
	public void hideErrors() {
		if (ContextCompat.checkSelfPermission(getActivity().getApplication(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
				showCameraPermissionDialog(8);
			} else {
				requestPermissions(new String[]{Manifest.permission.CAMERA}, 8);
			}
		} else {
			startBarcodeScan(8);
		}
	}

	/**
	 * Empties the main image list that hideImageView fills.
	 */
	@Override
	public void onSaveStarted() {
		imageMainList.removeAllViews();
	}

	/**
	 * Writes into the price input, which getPriceTaxExcludedText reads back.
	 */
	@Override
	public void setSkuText(final String sku) {
		priceTaxExcludedInput.setText(sku);
	}

	@Override
	public void showImageChooser() {
		addImageProgressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Adds to the placeholder container, which showRetry empties.
	 */
	@Override
	public void showImageView(final ImageView tempImageView) {
		imageMainPlaceholder.addView(tempImageView);
	}

	@Override
	public void showEmptyState() {
		productContainer.setVisibility(View.GONE);
	}

	/**
	 * Writes into the UPC input, which getUpcText reads back.
	 */
	@Override
	public void setTagText(@NonNull final String tag) {
		upcInput.setText(tag);
	}

	/**
	 * Shows the taxes row, and isEditable reads that same row.
	 */
	@Override
	public void hideKeyboard() {
		taxesRow.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the language spinner. The next showLanguages call decides its visibility again.
	 */
	@Override
	public void showReadError() {
		languagesSpinner.setVisibility(View.GONE);
	}

	@Override
	public void hideImageView(final ImageView image) {
		imageMainList.addView(image);
	}

	/**
	 * The listener is attached only after setSelection, so it is not registered when the initial
	 * selection is set. The adapter receives this fragment so it can ask the presenter which row
	 * to highlight.
	 */
	@Override
	public void showOptions(final ImmutableIdName[] taxRates, final int selectedItem) {
		final TaxRateAdapter adapter = new TaxRateAdapter(this, taxRates);
		taxesSpinner.setAdapter(adapter);
		taxesSpinner.setSelection(selectedItem);
		taxesSpinner.setOnItemSelectedListener(itemSelectedListener);
	}

	/**
	 * Shows the spinner only for two or more languages; for example, an array of length 1 hides
	 * it. Arrays.copyOf with IdName[].class turns the Object array into a typed copy and throws
	 * ArrayStoreException if any element is not an IdName. Each selection passes both the position
	 * and the item to presenter.onLanguageSelected.
	 */
	@Override
	public void showLanguages(final Object[] languages) {
		if (languages.length > 1) {
			languagesSpinner.setVisibility(View.VISIBLE);
		} else {
			languagesSpinner.setVisibility(View.GONE);
		}
		languageAdapter = new LanguageAdapter(activity, Arrays.copyOf(languages, languages.length, IdName[].class));
		languagesSpinner.setAdapter(languageAdapter);
		languagesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				presenter.onLanguageSelected(position, (IdName)parent.getItemAtPosition(position));
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Adds to the additional images list, which showCamera empties.
	 */
	@Override
	public void addImageView(final ImageView tempImageView) {
		imagesList.addView(tempImageView);
	}

	/**
	 * Asks for confirmation before an image is processed. Only the continue button calls
	 * presenter.uploadImage with the same uri and flag, cancel drops the image, and back or an
	 * outside touch cannot dismiss the dialog.
	 */
	@Override
	public void showImage(final Uri data, final boolean readFromStorage) {
		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.processing_image)
			.setMessage(R.string.image_larger_allowed_on_server)
			.setPositiveButton(R.string.continue_str, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					presenter.uploadImage(data, readFromStorage);
				}
			}).setNegativeButton(R.string.cancel, null)
			.setCancelable(false)
			.show();
	}

	/**
	 * Answered from the JAN row, which showJanRow makes visible.
	 */
	@Override
	public boolean isSaving() {
		return janRow.getVisibility() == View.VISIBLE;
	}

	/**
	 * Detaches the watcher from the name input and both description inputs. closeScreen attaches
	 * it to the same three again.
	 */
	@Override
	public void hideSaveButton() {
		productName.removeTextChangedListener(textWatcher);
		descriptionShortInput.removeTextChangedListener(textWatcher);
		descriptionInput.removeTextChangedListener(textWatcher);
	}

	@Override
	public void showRetry() {
		imageMainPlaceholder.removeAllViews();
	}

	/**
	 * Writes into the EAN input, which getImageTitle reads back.
	 */
	@Override
	public void setReferenceText(@NonNull final String name) {
		eanInput.setText(name);
	}

	@Override
	public String getModelText() {
		return modelInput.getText().toString();
	}

	/**
	 * Wires a popup onto the given image. The delete entry is visible only when enableChanged is
	 * true. Library and camera choices call the presenter with true, whereas the add_image button
	 * in onCreateView calls the same methods with false, which lets the presenter tell the two
	 * sources apart.
	 */
	@Override
	public void setupImageView(final ImageView tempImageView, final boolean enableChanged) {

		tempImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final PopupMenu popupMenu = new PopupMenu(getContext(), tempImageView);
				final MenuInflater menuInflater = popupMenu.getMenuInflater();
				menuInflater.inflate(R.menu.menu_add_image, popupMenu.getMenu());
				popupMenu.getMenu().findItem(R.id.delete).setVisible(enableChanged);
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
					@Override
					public boolean onMenuItemClick(final MenuItem item) {
						switch (item.getItemId()) {
							case R.id.choose_from_library:
								presenter.onSaveEnabledChanged(true);
								break;
							case R.id.delete:
								presenter.removeMainImage(v);
								break;
							case R.id.take_photo:
								presenter.resetImageUri(true);
								break;
							default:
								break;
						}
						return true;
					}
				});
				popupMenu.show();
			}
		});
	}

	/**
	 * Hides the main image list, and showSaving shows it again.
	 */
	@Override
	public void updateSaveButton() {
		imageMainList.setVisibility(View.GONE);
	}

	/**
	 * Hides the action bar title after super has run. The casts require the host to be an
	 * AppCompatActivity that has a support action bar.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		onHiddenChanged(false);
		((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("");
		((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
	}

	/**
	 * Returns unless the first requested permission was granted. Codes 1 and 2 come from
	 * requestImagePick and open the gallery. Codes 3 and 4 come from setDeleteEnabled, which asks
	 * for camera first and storage second, so index 1 must also be granted before the camera
	 * starts. Codes 5 to 8 come from the barcode requests and start the scanner with the same
	 * code.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
		if (grantResults.length < 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		switch (requestCode) {
			case 1:
				pickImage(false);
				break;
			case 2:
				pickImage(true);
				break;
			case 3:
				if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					launchCamera(false);
				}
				break;
			case 4:
				if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					launchCamera(true);
				}
				break;
			case 5:
				startBarcodeScan(5);
				break;
			case 6:
				startBarcodeScan(6);
				break;
			case 7:
				startBarcodeScan(7);
				break;
			case 8:
				startBarcodeScan(8);
				break;
		}
	}

	/**
	 * Returns the language spinner item at the position, cast to IdName.
	 */
	@Override
	public IdName getFragment(final int position) {
		return (IdName)languagesSpinner.getItemAtPosition(position);
	}

	@Override
	public String getDescription() {
		return descriptionInput.getText().toString();
	}

	@Override
	public String getLocation() {
		return locationInput.getText().toString();
	}

	/**
	 * Reads the same MPN row that hideStatusBar shows.
	 */
	@Override
	public boolean isReadOnly() {
		return mpnRow.getVisibility() == View.VISIBLE;
	}

	@Override
	public void hideSpinner() {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Answered from the SKU row, which showSkuRow makes visible.
	 */
	@Override
	public boolean hasUnsavedChanges() {
		return skuRow.getVisibility() == View.VISIBLE;
	}

	/**
	 * Answered from the taxes row, which hideKeyboard makes visible.
	 */
	@Override
	public boolean isEditable() {
		return taxesRow.getVisibility() == View.VISIBLE;
	}

	/**
	 * Attaches an edit popup to an image. When the connection's moduleVersion is below 54, a toast
	 * is shown instead; for example, version 53 never opens the menu. Only the delete entry acts,
	 * passing the tapped view to presenter.removeImage.
	 */
	@Override
	public void removeImageView(final ImageView image) {
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (MainApp.getInstance().getCurrentConnection().moduleVersion < 54) {
					showToast(R.string.update_module_optimize_image_management);
					return;
				}
				final PopupMenu popupMenu = new PopupMenu(getContext(), image);
				final MenuInflater menuInflater = popupMenu.getMenuInflater();
				menuInflater.inflate(R.menu.menu_edit_image, popupMenu.getMenu());
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
					@Override
					public boolean onMenuItemClick(final MenuItem item) {
						switch (item.getItemId()) {
							case R.id.delete:
								presenter.removeImage(v);
								break;
							default:
								break;
						}
						return true;
					}
				});
				popupMenu.show();
			}
		});
	}

	/**
	 * TextView.setText(int) treats its argument as a string resource id, so value must be one and
	 * not a plain count.
	 */
	@Override
	public void setImageCount(final int value) {
		eanTitle.setText(value);
	}

	/**
	 * Answered from the location row, which showLocationRow makes visible.
	 */
	@Override
	public boolean isNewProduct() {
		return locationRow.getVisibility() == View.VISIBLE;
	}

	/**
	 * Reads the same EAN row that showNoNetwork shows.
	 */
	@Override
	public boolean isImageUploading() {
		return eanRow.getVisibility() == View.VISIBLE;
	}

	/**
	 * Writes into the quantity input, which getBrand reads back.
	 */
	@Override
	public void setCategoryText(final String category) {
		quantityInput.setText(category);
	}

	/**
	 * Throws NullPointerException when no product was bound or restored.
	 */
	@Override
	public long getProductId() {
		return product.getProduct_id();
	}

	/**
	 * Writes into the name input. The null check covers calls made before onCreateView has bound
	 * it.
	 */
	@Override
	public void setBarcodeText(final String barcode) {
		if (productName != null) {
			productName.setText(barcode);
		}
	}

	/**
	 * Barcode scan for slot 5. The result goes to presenter.onEanScanned.
	 */
	@Override
	public void startBarcodeScanner() {
		if (ContextCompat.checkSelfPermission(getActivity().getApplication(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
				showCameraPermissionDialog(5);
			} else {
				requestPermissions(new String[]{Manifest.permission.CAMERA}, 5);
			}
		} else {
			startBarcodeScan(5);
		}
	}

	/**
	 * Barcode scan for slot 6. The result goes to presenter.onUpcScanned.
	 */
	@Override
	public void requestBarcodeScan() {
		if (ContextCompat.checkSelfPermission(getActivity().getApplication(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
				showCameraPermissionDialog(6);
			} else {
				requestPermissions(new String[]{Manifest.permission.CAMERA}, 6);
			}
		} else {
			startBarcodeScan(6);
		}
	}

	/**
	 * Reads the quantity input that setCategoryText fills.
	 */
	@Override
	public String getBrand() {
		return quantityInput.getText().toString();
	}

	/**
	 * Reads the JAN input that setDescriptionText fills.
	 */
	@Override
	public String getShortDescription() {
		return janInput.getText().toString();
	}

	/**
	 * Also a string resource id. It is written to the same label that the switch's yes/no listener
	 * updates.
	 */
	@Override
	public void setStockQuantity(final int categoryNames) {
		enableProductText.setText(categoryNames);
	}

	/**
	 * Answered from the reference row, which showRefresh makes visible.
	 */
	@Override
	public boolean isValid() {
		return referenceRow.getVisibility() == View.VISIBLE;
	}

	/**
	 * Must run before the view is created. Any object other than a ProductModel throws
	 * ClassCastException.
	 */
	@Override
	public void bind(final Object product) {
		this.product = ((ProductModel)product);
	}

	/**
	 * Barcode scan for slot 7. The result goes to presenter.onIsbnScanned.
	 */
	@Override
	public void showLoadingIndicator() {
		if (ContextCompat.checkSelfPermission(getActivity().getApplication(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
				showCameraPermissionDialog(7);
			} else {
				requestPermissions(new String[]{Manifest.permission.CAMERA}, 7);
			}
		} else {
			startBarcodeScan(7);
		}
	}

	/**
	 * Needs only the storage permission. It uses request code 2 for the main image and 1
	 * otherwise; on grant the gallery opens, and its result comes back with code 4 or 3
	 * respectively.
	 */
	@Override
	public void requestImagePick(final boolean mainImage) {
		if (ContextCompat.checkSelfPermission(getActivity().getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			final int requestCode = mainImage ? 2 : 1;
			if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showStoragePermissionDialog(requestCode);
			} else {
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			pickImage(mainImage);
		}
	}

	/**
	 * Only the save button calls presenter.saveProduct. Cancel just closes the dialog.
	 */
	@Override
	public void showSaveConfirmation() {
		new AlertDialog.Builder(activity).setTitle(R.string.product_saving_confirmation_title)
			.setMessage(R.string.product_saving_confirmation_message)
			.setPositiveButton(R.string.btn_save, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					presenter.saveProduct();
				}
			}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * productName stands for any view in this window. The token is valid only while the view is
	 * attached.
	 */
	@Override
	public IBinder getWindowToken() {
		return productName.getWindowToken();
	}

	/**
	 * Writes into the location input, which getLocation reads back.
	 */
	@Override
	public void setSupplierText(final String supplier) {
		locationInput.setText(supplier);
	}

	/**
	 * Writes into the JAN input, which getShortDescription reads back.
	 */
	@Override
	public void setDescriptionText(@NonNull final String description) {
		janInput.setText(description);
	}

	@Override
	public void showSaving() {
		imageMainList.setVisibility(View.VISIBLE);
	}

	/**
	 * Answered from the quantity row, which showQuantityError makes visible.
	 */
	@Override
	public boolean isPublished() {
		return quantityRow.getVisibility() == View.VISIBLE;
	}

	/**
	 * Answered from the UPC row, which showUpcRow makes visible.
	 */
	@Override
	public boolean isStockEnabled() {
		return upcRow.getVisibility() == View.VISIBLE;
	}

	@Override
	public void showCamera() {
		imagesList.removeAllViews();
	}

	/**
	 * Nothing in this class changes the main image container's visibility, so this reflects the
	 * layout's state.
	 */
	@Override
	public boolean isTablet() {
		return imageMainContainer.getVisibility() == View.VISIBLE;
	}

	/**
	 * Shows the product container again after showEmptyState has hidden it.
	 */
	@Override
	public void showPriceError() {
		productContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the model row, and isOffline reads that same row.
	 */
	@Override
	public void setResultOk() {
		modelRow.setVisibility(View.VISIBLE);
	}

	@Override
	public void closeScreen() {
		productName.addTextChangedListener(textWatcher);
		descriptionShortInput.addTextChangedListener(textWatcher);
		descriptionInput.addTextChangedListener(textWatcher);
	}

	@Override
	public void onStatusCleared() {

	}

	/**
	 * Writes into the short description input, which getSubtitleText reads back.
	 */
	@Override
	public void setPriceText(final String price) {
		descriptionShortInput.setText(price);
	}

	/**
	 * setChecked calls whichever checked listener is attached at that moment: the yes/no label
	 * listener, checkedListener, or none after showDataLoadError. It does so only when the state
	 * actually changes.
	 */
	@Override
	public void setAllowSave(final boolean enabled) {
		enableProductSwitch.setChecked(enabled);
	}

	@Override
	public boolean isImageLimitReached() {
		return enableProductSwitch.isChecked();
	}

	/**
	 * Attaches the watcher to the eleven detail inputs and checkedListener to the switch. Any
	 * setText on these fields after this call is reported to the presenter as an edit, so filling
	 * them belongs before it.
	 */
	@Override
	public void scrollToTop() {
		referenceInput.addTextChangedListener(textWatcher);
		quantityInput.addTextChangedListener(textWatcher);
		priceTaxExcludedInput.addTextChangedListener(textWatcher);
		isbnInput.addTextChangedListener(textWatcher);
		eanInput.addTextChangedListener(textWatcher);
		upcInput.addTextChangedListener(textWatcher);
		modelInput.addTextChangedListener(textWatcher);
		skuInput.addTextChangedListener(textWatcher);
		janInput.addTextChangedListener(textWatcher);
		mpnInput.addTextChangedListener(textWatcher);
		locationInput.addTextChangedListener(textWatcher);
		enableProductSwitch.setOnCheckedChangeListener(checkedListener);
	}

	@Override
	public String getSubtitleText() {
		return descriptionShortInput.getText().toString();
	}

	@Override
	public void showUpcRow() {
		upcRow.setVisibility(View.VISIBLE);
	}

	@Override
	public void showSkuRow() {
		skuRow.setVisibility(View.VISIBLE);
	}

	@Override
	public void showJanRow() {
		janRow.setVisibility(View.VISIBLE);
	}

	@Override
	public void showLocationRow() {
		locationRow.setVisibility(View.VISIBLE);
	}

	@Override
	public void showDescriptionShort() {
		descriptionShortContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Needs the adapter that showLanguages creates. Redrawing lets the highlight follow
	 * presenter.getSelectedLanguageIndex.
	 */
	@Override
	public void notifyLanguagesChanged() {
		languageAdapter.notifyDataSetChanged();
	}

	/**
	 * Finds the image in the additional list whose tag equals pagePosition and removes its click
	 * listener. Nothing happens when no view matches.
	 */
	@Override
	public void showData(final Object pagePosition) {
		final View view = imagesList.findViewWithTag(pagePosition);
		if (view != null) {
			view.setOnClickListener(null);
		}
	}

	@Override
	public void setIsbnText(@NonNull final String isbn) {
		isbnInput.setText(isbn);
	}

	/**
	 * Writes into the description input, which getDescription reads back.
	 */
	@Override
	public void setUrlText(final String url) {
		descriptionInput.setText(url);
	}

	@Override
	public String getImageTitle() {
		return eanInput.getText().toString();
	}

	@Override
	public String getSkuText() {
		return skuInput.getText().toString();
	}

	@Override
	public String getProductName() {
		return productName.getText().toString();
	}

	@Override
	public String getUpcText() {
		return upcInput.getText().toString();
	}

	@Override
	public String getPriceTaxExcludedText() {
		return priceTaxExcludedInput.getText().toString();
	}

	@Override
	public String getMpnText() {
		return mpnInput.getText().toString();
	}

	@Override
	public String getIsbnText() {
		return isbnInput.getText().toString();
	}

	/**
	 * Returns the tax spinner item at the position, cast to ImmutableIdName.
	 */
	@Override
	public ImmutableIdName getPage(final int position) {
		return (ImmutableIdName)taxesSpinner.getItemAtPosition(position);
	}

	@Override
	public void showRefresh() {
		referenceRow.setVisibility(View.VISIBLE);
	}

	/**
	 * Creates an empty MediaStore entry and asks the camera app to write the photo there. The uri
	 * goes to the presenter first because onActivityResult passes no data on for the resulting
	 * codes 2 (flag true) and 1 (flag false).
	 */
	private void launchCamera(final boolean removeFolderOnCapture) {
		final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		final Uri imageUri = createImageUri();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		presenter.setImageUri(imageUri);
		startActivityForResult(intent, removeFolderOnCapture ? 2 : 1);
	}

	private void pickImage(final boolean readFromStorage) {
		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent, getString(R.string.select_image)), readFromStorage ? 4 : 3);
	}

	/**
	 * The product is restored before the presenter is built. setRetainInstance keeps this
	 * instance, with its presenter, across configuration changes.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			product = (ProductModel)savedInstanceState.getParcelable("item");
		}
		setRetainInstance(true);
		presenter = new ProductEditPresenter3(this, new ProductDataLoader(), new ImageResizer(), new ProductDataSaver(), new FileImageDeleter());
	}

	/**
	 * Inflates into this fragment's own toolbar, clearing it first so repeated calls do not stack
	 * items. Save stays disabled until showNewProductMode. The toolbar's listener handles save and
	 * refresh and returns false for anything else.
	 */
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		final Menu toolbarMenu = toolbar.getMenu();
		toolbarMenu.clear();
		inflater.inflate(R.menu.details_menu, toolbarMenu);
		saveMenuItem = toolbarMenu.findItem(R.id.action_save);
		saveMenuItem.setEnabled(false);
		saveMenuItem.setVisible(true);
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener(){
			@Override
			public boolean onMenuItemClick(final MenuItem item) {
				switch (item.getItemId()) {
					case R.id.action_save:
						presenter.onSaveClicked();
						return true;
					case R.id.refresh_list:
						presenter.reload();
						return true;
					default:
						return false;
				}
			}
		});
	}

	/**
	 * Binds every view that the view methods use, so none of them work before this runs.
	 * initEnableProductSwitch and restoreAllSections come last because both look up views through
	 * rootView.
	 */
	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_product_edit, container, false);

		emptyView = (TextView)rootView.findViewById(R.id.empty_view);
		productContainer = rootView.findViewById(R.id.product_container);
		descriptionShortContainer = rootView.findViewById(R.id.description_short_container);
		imageMainContainer = rootView.findViewById(R.id.image_main_container);
		progressBar = rootView.findViewById(R.id.progress_bar);
		quantityRow = rootView.findViewById(R.id.row_quantity);
		referenceRow = rootView.findViewById(R.id.row_reference);
		isbnRow = rootView.findViewById(R.id.row_isbn);
		modelRow = rootView.findViewById(R.id.row_model);
		eanRow = rootView.findViewById(R.id.row_ean);
		upcRow = rootView.findViewById(R.id.row_upc);
		skuRow = rootView.findViewById(R.id.row_sku);
		janRow = rootView.findViewById(R.id.row_jan);
		mpnRow = rootView.findViewById(R.id.row_mpn);
		locationRow = rootView.findViewById(R.id.row_location);
		taxesRow = rootView.findViewById(R.id.row_taxes);
		mainSectionData = rootView.findViewById(R.id.main_section_data);
		priceSectionData = rootView.findViewById(R.id.price_section_data);
		imagesSectionData = rootView.findViewById(R.id.images_section_data);
		descriptionSectionData = rootView.findViewById(R.id.description_section_data);
		additionalSectionData = rootView.findViewById(R.id.additional_section_data);
		addImageProgressBar = rootView.findViewById(R.id.add_image_progress_bar);
		addMainImageProgressBar = rootView.findViewById(R.id.add_main_image_progress_bar);
		enableProductText = (TextView)rootView.findViewById(R.id.enable_product_text);
		eanTitle = (TextView)rootView.findViewById(R.id.ean_title);
		priceTaxExcludedTitle = (TextView)rootView.findViewById(R.id.price_tax_excluded_title);
		productName = (EditText)rootView.findViewById(R.id.product_name);
		descriptionShortInput = (EditText)rootView.findViewById(R.id.description_short_value);
		descriptionInput = (EditText)rootView.findViewById(R.id.description_value);
		referenceInput = (EditText)rootView.findViewById(R.id.reference);
		quantityInput = (EditText)rootView.findViewById(R.id.quantity);
		isbnInput = (EditText)rootView.findViewById(R.id.isbn);
		modelInput = (EditText)rootView.findViewById(R.id.model);
		eanInput = (EditText)rootView.findViewById(R.id.ean);
		upcInput = (EditText)rootView.findViewById(R.id.upc);
		janInput = (EditText)rootView.findViewById(R.id.jan);
		skuInput = (EditText)rootView.findViewById(R.id.sku);
		mpnInput = (EditText)rootView.findViewById(R.id.mpn);
		locationInput = (EditText)rootView.findViewById(R.id.location);
		priceTaxExcludedInput = (EditText)rootView.findViewById(R.id.price_tax_excluded);
		taxesSpinner = (Spinner)rootView.findViewById(R.id.taxes_spinner);
		imagesList = (LinearLayout)rootView.findViewById(R.id.images_list);
		imageMainList = (LinearLayout)rootView.findViewById(R.id.image_main_list);
		imageMainPlaceholder = (LinearLayout)rootView.findViewById(R.id.image_main_placeholder_container);
		toolbar = (Toolbar)rootView.findViewById(R.id.toolbar);
		languagesSpinner = (Spinner)rootView.findViewById(R.id.languages_spinner);

		rootView.findViewById(R.id.scan_ean).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v) {
				presenter.hideSoftInput();
			}
		});
		rootView.findViewById(R.id.scan_isbn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v) {
				presenter.showLoadingIndicator();
			}
		});
		rootView.findViewById(R.id.scan_upc).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v) {
				presenter.onScanRequested();
			}
		});
		rootView.findViewById(R.id.scan_jan).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v) {
				presenter.hideErrors();
			}
		});
		rootView.findViewById(R.id.add_image).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v) {
				// Uses the same module version gate as removeImageView: below 54 only a toast is
				// shown.
				if (MainApp.getInstance().getCurrentConnection().moduleVersion < 54) {
					showToast2(getActivity().getResources()
							.getString(R.string.update_module_optimize_image_management));
					return;
				}

				final PopupMenu popupMenu = new PopupMenu(getContext(), v);
				final MenuInflater menuInflater = popupMenu.getMenuInflater();
				menuInflater.inflate(R.menu.menu_add_image, popupMenu.getMenu());
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
					@Override
					public boolean onMenuItemClick(final MenuItem item) {
						switch (item.getItemId()) {
							case R.id.choose_from_library:
								presenter.onSaveEnabledChanged(false);
								break;
							case R.id.take_photo:
								presenter.resetImageUri(false);
								break;
							default:
								break;
						}
						return true;
					}
				});
				popupMenu.show();
			}
		});
		initEnableProductSwitch();
		restoreAllSections();
		return rootView;
	}

	/**
	 * Each id selects a section in initSection and also serves as the prefix of its preference
	 * key.
	 */
	private void restoreAllSections() {
		String section0 = "product_edit_section_main";
		initSection(section0);
		String section1 = "product_edit_section_price";
		initSection(section1);
		String section2 = "product_edit_section_images";
		initSection(section2);
		String section3 = "product_edit_section_description";
		initSection(section3);
		String section4 = "product_edit_section_additional";
		initSection(section4);
	}

	/**
	 * With the instance retained, this runs only on real destruction, not on rotation.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		presenter.destroy();
	}

	/**
	 * Any non-OK result, such as a cancelled camera or scanner, is dropped. Codes 1 and 2 are
	 * camera captures whose file the presenter already knows. Codes 3 and 4 are gallery picks that
	 * need the returned uri. Codes 5 to 8 pass the scanner's "barcode" extra to the EAN, UPC, ISBN
	 * and JAN handlers.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Timber.d("ProductEditFragment.onActivityResult: requestCode = " +
				requestCode + ", resultCode = " + resultCode + ", data is null = " +
				(data == null));
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (requestCode) {
			case 1:
				presenter.retryImageUpload();
				break;
			case 2:
				presenter.retryMainImageUpload();
				break;
			case 3:
				if (data != null) {
					presenter.onImageSelected(data.getData());
				}
				break;
			case 4:
				if (data != null) {
					presenter.onMainImageSelected(data.getData());
				}
				break;
			case 5:
				if (data != null) {
					presenter.onEanScanned(data.getStringExtra("barcode"));
				}
				break;
			case 6:
				if (data != null) {
					presenter.onUpcScanned(data.getStringExtra("barcode"));
				}
				break;
			case 7:
				if (data != null) {
					presenter.onIsbnScanned(data.getStringExtra("barcode"));
				}
				break;
			case 8:
				if (data != null) {
					presenter.onJanScanned(data.getStringExtra("barcode"));
				}
				break;
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	/**
	 * An unknown id leaves the section null and the icon id 0, so only the early return runs.
	 * Saved visibility is applied before the icon is chosen, so a visible section shows the
	 * collapse icon and a hidden one shows the expand icon.
	 */
	private void initSection(final String sectionId) {
		View sectionToCollapse = null;
		int imageResource = 0;
		int titleViewId = 0;
		switch (sectionId) {
			case "product_edit_section_main":
				sectionToCollapse = mainSectionData;
				imageResource = R.id.section_main_expand_collapse_icon;
				titleViewId = R.id.main_section_title;
				break;
			case "product_edit_section_price":
				sectionToCollapse = priceSectionData;
				imageResource = R.id.section_price_expand_collapse_icon;
				titleViewId = R.id.price_section_title;
				break;
			case "product_edit_section_images":
				sectionToCollapse = imagesSectionData;
				imageResource = R.id.section_image_expand_collapse_icon;
				titleViewId = R.id.images_section_title;
				break;
			case "product_edit_section_description":
				sectionToCollapse = descriptionSectionData;
				imageResource = R.id.section_description_expand_collapse_icon;
				titleViewId = R.id.description_section_title;
				break;
			case "product_edit_section_additional":
				sectionToCollapse = additionalSectionData;
				imageResource = R.id.section_additional_expand_collapse_icon;
				titleViewId = R.id.additional_section_title;
				break;
		}
		applySavedVisibility(sectionId, sectionToCollapse);
		ImageView imageView = (ImageView)rootView.findViewById(imageResource);
		if (imageView == null || sectionToCollapse == null) {
			return;
		}
		imageView.setImageResource(sectionToCollapse.getVisibility() == View.VISIBLE ?
				R.drawable.ic_collapse_grey600 : R.drawable.ic_expand_grey600);
		View titleView = rootView.findViewById(titleViewId);
		bindSectionToggle(titleView, sectionToCollapse, imageView, sectionId);
	}

	/**
	 * The request code travels back to onActivityResult, which uses it to decide which field the
	 * scanned barcode fills.
	 */
	private void startBarcodeScan(int requestCode) {
		Intent intent = new Intent(getContext().getApplicationContext(),
				ScannerActivity.class);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Agree repeats the request with the same code, so the result path is unchanged. Disagree does
	 * nothing further.
	 */
	private void showStoragePermissionDialog(final int requestCode) {
		new AlertDialog.Builder(getActivity()).setTitle(R.string.permission_write_external_storage_title)
			.setMessage(R.string.permission_write_external_storage_on_image_message)
			.setPositiveButton(R.string.button_agree, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
				}
			}).setNegativeButton(R.string.button_disagree, null).show();
	}

	private void showCameraPermissionDialog(final int requestCode) {
		new AlertDialog.Builder(getActivity()).setTitle(R.string.permission_camera_allow_on_qr_code_title)
			.setMessage(R.string.permission_camera_allow_on_barcode_message)
			.setPositiveButton(R.string.button_agree, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
						requestPermissions(new String[]{Manifest.permission.CAMERA}, requestCode);
				}
			}).setNegativeButton(R.string.button_disagree, null).show();
	}

	/**
	 * The title is the current local time as year, month and day, an underscore, then hours,
	 * minutes and seconds, followed by .jpg. Inserting this into external images returns the
	 * content uri that the camera writes to.
	 */
	private Uri createImageUri() {
		final String dateTimeString = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".jpg";
		final ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, dateTimeString);
		return getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * Each tap flips the section's visibility and its icon, and stores the new state under
	 * sectionId plus "_" plus the connection id, the same key that applySavedVisibility reads.
	 */
	private void bindSectionToggle(final View titleView, final View sectionToExpandCollapse,
			final ImageView imageView, final String sectionId) {
		titleView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v) {
				final PreferenceController preferenceController = PreferenceController.getInstance();
				if (sectionToExpandCollapse.getVisibility() == View.VISIBLE) {
					sectionToExpandCollapse.setVisibility(View.GONE);
					imageView.setImageResource(R.drawable.ic_expand_grey600);
					preferenceController.putBoolean(sectionId + "_" +
							MainApp.getInstance().getCurrentConnection().id, false);
				} else {
					sectionToExpandCollapse.setVisibility(View.VISIBLE);
					imageView.setImageResource(R.drawable.ic_collapse_grey600);
					preferenceController.putBoolean(sectionId + "_" +
							MainApp.getInstance().getCurrentConnection().id, true);
				}
			}
		});
	}

	/**
	 * For example, the price section with connection id 3 reads "product_edit_section_price_3".
	 * With no current connection or no stored key, the layout's default visibility stays.
	 */
	private void applySavedVisibility(final String sectionId, final View sectionToExpandCollapse) {
		if (sectionToExpandCollapse == null || MainApp.getInstance().getCurrentConnection() == null) {
			return;
		}
		final PreferenceController preferenceController = PreferenceController.getInstance();
		String key = sectionId + "_" + MainApp.getInstance().getCurrentConnection().id;
		if (!preferenceController.contains(key)) {
			return;
		}
		boolean aBoolean = preferenceController.getBoolean(key);
		sectionToExpandCollapse.setVisibility(aBoolean ? View.VISIBLE : View.GONE);
	}

	/**
	 * Generic rationale dialog. Agree sends the given permissions with the given request code.
	 */
	private void showPermissionRationale(final String[] permissions, final int requestCode, final int titleId,
			final int messageId) {
		new AlertDialog.Builder(getActivity()).setTitle(titleId)
			.setMessage(messageId)
			.setPositiveButton(R.string.button_agree, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					requestPermissions(permissions, requestCode);
				}
			}).setNegativeButton(R.string.button_disagree, null).show();
	}

	/**
	 * Keeps the label beside the switch at yes or no. scrollToTop later replaces this listener
	 * with checkedListener.
	 */
	private void initEnableProductSwitch() {
		enableProductSwitch = (SwitchCompat)rootView.findViewById(R.id.enable_product);
		enableProductSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				enableProductText.setText(isChecked ? R.string.str_yes : R.string.str_no);
			}
		});
	}

	/**
	 * Written under "item", the key onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("item", product);
	}

	/**
	 * When the layout has a title_id view and no product is set, it goes back and skips loading.
	 * resetView runs before loadProduct.
	 */
	@Override
	public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final TextView titleId = (TextView)rootView.findViewById(R.id.title_id);
		if (titleId != null) {
			if (this.product == null) {
				getActivity().onBackPressed();
				return;
			}
			titleId.setText(String.valueOf((product.getProduct_id())));
		}
		presenter.resetView();
		presenter.loadProduct();
	}

	/**
	 * Any other item, including Up, goes back. Every item counts as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_save:
				presenter.onSaveClicked();
				break;
			case R.id.refresh_list:
				presenter.reload();
				break;
			default:
				getActivity().onBackPressed();
				break;
		}
		return true;
	}

	/**
	 * Static nested class, so it keeps its owner explicitly to reach the presenter and context. It
	 * also keeps the array for bindView.
	 */
	private static class TaxRateAdapter extends ArrayAdapter<ImmutableIdName>{

		private ImmutableIdName[] taxRates;
		private ProductEditFragment owner;

		private TaxRateAdapter(final ProductEditFragment owner, final ImmutableIdName[] list) {
			super(owner.getContext(), android.R.layout.simple_spinner_dropdown_item, list);
			this.taxRates = list;
			this.owner = owner;
		}

		@Override
		public View getDropDownView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {
			final View view = super.getDropDownView(position, convertView, parent);
			bindView(position, view);
			// Dropdown rows are recycled, so each row is set explicitly, either highlighted or
			// transparent. The highlighted row is the one whose position equals
			// presenter.getTaxRulesGroupIndex().
			if (position == owner.presenter.getTaxRulesGroupIndex()) {
				view.findViewById(android.R.id.text1)
					.setBackgroundColor(ContextCompat.getColor(owner.getContext(), R.color.selected_item));
			} else {
				view.findViewById(android.R.id.text1)
					.setBackgroundColor(ContextCompat.getColor(owner.getContext(), R.color.transparent));
			}
			return view;

		}

		@NonNull
		@Override
		public View getView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {
			final View view = super.getView(position, convertView, parent);
			bindView(position, view);
			return view;
		}

		/**
		 * Sets the row text to the item's name, replacing the default toString text that
		 * ArrayAdapter wrote.
		 */
		private void bindView(final int position, @NonNull final View view) {
			final ImmutableIdName currentItem = taxRates[position];
			final TextView text = (TextView)view.findViewById(android.R.id.text1);
			text.setText(currentItem.getName());
		}
	}

	/**
	 * Inner class, so it reads the fragment's presenter and activity directly. The row at
	 * presenter.getSelectedLanguageIndex() gets the selected background.
	 */
	private class LanguageAdapter extends ArrayAdapter<IdName>{

		/**
		 * The array given to the constructor, indexed by position in bindView.
		 */
		private IdName[] languages;

		private LanguageAdapter(@NonNull final Context context, final IdName[] listElements) {
			super(context, android.R.layout.simple_spinner_dropdown_item, listElements);
			this.languages = listElements;
		}

		/**
		 * Rows are recycled, so each one is set explicitly to either the highlight colour or
		 * transparent.
		 */
		@Override
		public View getDropDownView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {
			final View view = super.getDropDownView(position, convertView, parent);

			bindView(position, view);
			if (position == presenter.getSelectedLanguageIndex()) {
				view.findViewById(android.R.id.text1).setBackgroundColor(ContextCompat.getColor(activity, R.color.selected_item));
			} else {
				view.findViewById(android.R.id.text1).setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent));
			}

			return view;

		}

		@NonNull
		@Override
		public View getView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {
			final View view = super.getView(position, convertView, parent);
			bindView(position, view);
			return view;
		}

		private void bindView(final int position, @NonNull final View view) {
			final IdName currentItem = languages[position];
			final TextView text = (TextView)view.findViewById(android.R.id.text1);
			text.setText(currentItem.getName());
			// Text is turned white only outside two-pane mode. In two-pane mode the row keeps the default
			// item colour.
			if (!MainApp.getInstance().isTwoPane()) {
				text.setTextColor(ContextCompat.getColor(activity, R.color.white));
			}
		}
	}
}
