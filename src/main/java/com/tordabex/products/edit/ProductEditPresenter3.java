/*
 * Runs the product edit screen: it asks the loader for the product JSON, fills the view from it,
 * and keeps the editable state between calls. That state is the per-language name, description and
 * short description objects, the images picked in this session, the ids of saved images marked for
 * removal, and the selected tax group and language indexes. On save, the form becomes one JSON
 * object for the saver, then the pending images go to the image handler and both image lists are
 * cleared. onProductLoaded must have filled the language objects before saving or switching
 * language, because both write into them.
 */
package com.tordabex.products.edit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.model.IdName;
import com.tordabex.model.ImmutableIdName;
import com.tordabex.utils.ButtonUtils;
import com.tordabex.utils.InputMethodUtils;
import com.tordabex.utils.Logger;

import timber.log.Timber;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presenter for the product edit screen.
 */
class ProductEditPresenter3
		implements ProductEditPresenter, ProductLoader.ProductLoadListener,
		ImageUploader.ImageUploadListener, ProductSaver.ProductSaveListener, ImageDownloader.ImageDownloadListener {

	/**
	 * Set to null by destroy; of the callbacks, only onProductLoaded and onProductSaved check for
	 * that before using it.
	 */
	private ProductEditView2 view;
	/**
	 * Used only by loadProduct, which asks it for the product JSON and names this presenter as the
	 * listener.
	 */
	private ProductLoader imageLoader;
	private ImageUploader imageUploader;
	private ProductSaver productSaver;
	/**
	 * Gets the images picked in this session from submitPendingImages once a save request has been
	 * sent.
	 */
	private ImageDownloader imageDeleter;

	/**
	 * Index into the tax selector array built by loadTaxRules, where 0 is the "no tax" entry;
	 * reload resets it to 0.
	 */
	private int taxRulesGroupIndex = 0;
	/**
	 * -1 means no language was chosen yet: storeCurrentLanguageTexts then uses the first loaded
	 * key, and applyLanguage stores nothing.
	 */
	private int selectedLanguageIndex = -1;
	/**
	 * Read from "multistore_enabled" == 1; together with a shopId of -1 it makes onSaveClicked ask
	 * for confirmation before saving.
	 */
	private boolean multiStoreEnabled = false;

	/**
	 * Last picked image kept for reloadImage; null makes both retry methods do nothing.
	 */
	private Uri imageUri;
	/**
	 * Ids of saved images the user removed; sent as one comma-joined string on save and cleared
	 * afterwards.
	 */
	private List<Integer> deletedImageIds = new ArrayList<>();
	/**
	 * Images uploaded in this session; matched by position in removeImage and handed to the image
	 * handler on save.
	 */
	private List<ProductImage> imageItems = new ArrayList<>();
	/**
	 * Position of the next picked image; removal matches pending images on it, so none is reused.
	 */
	private int nextImagePosition = 0;
	/**
	 * Each of these three maps a language id, as a string, to the text for that language; they are
	 * replaced on every product load.
	 */
	private JSONObject nameByLanguage;
	private JSONObject descriptionByLanguage;
	/**
	 * Stays null when no loaded product had "description_short"; saveProduct then leaves the field
	 * out.
	 */
	private JSONObject shortDescriptionByLanguage;
	/**
	 * 0 (also when the key is missing) turns the size check in isFileTooLarge off.
	 */
	private int maxUploadBytes = 0;

	ProductEditPresenter3(ProductEditView2 productEditView2, ProductLoader imageLoader, ImageUploader imageUploader,
	                      ProductSaver productSaver, ImageDownloader imageDeleter) {
		this.view = productEditView2;
		this.imageLoader = imageLoader;
		this.imageUploader = imageUploader;
		this.productSaver = productSaver;
		this.imageDeleter = imageDeleter;
	}

	/**
	 * Passes the pending images of the product to the image handler.
	 */
	private void submitPendingImages() {
		// With nothing pending, the image handler is not called at all.
		if (imageItems.isEmpty()) return;
		// The live list is passed; saveProduct clears it right after this call returns.
		imageDeleter.downloadImages(view.getHostActivity(), view.getProductId(), imageItems, this);
	}

	/**
	 * Stores the texts currently shown in the form under the selected language.
	 */
	private void storeCurrentLanguageTexts() {
		try {

			String languageId;
			// Index -1 falls back to the first key of the loaded names.
			if (selectedLanguageIndex >= 0)
				languageId = String.valueOf(view.getFragment(selectedLanguageIndex).getId());
			else
				languageId = nameByLanguage.names().getString(0);

			// put replaces whatever text was stored for that language before.
			nameByLanguage.put(languageId, view.getProductName());
			descriptionByLanguage.put(languageId, view.getDescription());

			// The short text is stored only while its field is visible, which showDescriptionShort
			// turns on during loading.
			if (view.isDescriptionShortVisible())
				shortDescriptionByLanguage.put(languageId, view.getSubtitleText());

		} catch (JSONException e) {
			// A JSON failure is only logged; saveProduct goes on with the texts stored before.
			Timber.e(e);
		}
	}

	@Override
	public void onSaveClicked() {
		InputMethodUtils.hideKeyboard(view.getHostActivity(), view.getWindowToken());
		// With multistore on and a shopId of -1 the view asks first; in every other case the
		// product is saved at once.
		if (multiStoreEnabled && MainApp.getInstance().getCurrentConnection().shopId == -1)
			view.showSaveConfirmation();
		else
			saveProduct();
	}

	@Override
	public void onUploadFinished(boolean selected) {
		// Not selected: the chooser is shown again and the image lists stay untouched.
		if (!selected) {
			view.showImageChooser();
			return;
		}

		view.onSaveStarted();

		view.finishActivity();
		view.clearImages();

		// Drops the remote items from imageItems, deleting their resized temporary files.
		deleteUnsavedImages();
	}

	@Override
	public void onJanScanned(String value) {
		// A null scan result leaves the field unchanged; the other scan callbacks follow the same
		// rule.
		if (value != null) view.setDescriptionText(value);
	}

	@Override
	public void onImageSelected(Uri uri) {
		addImage(uri, false);
	}

	@Override
	public void uploadImage(Uri uri, boolean needGrantPermission) {
		try {
			// If reading the bitmap throws, nothing is uploaded and nextImagePosition is not
			// advanced, since the increment is evaluated only after this line succeeds.
			Bitmap bitmap = MediaStore.Images.Media.getBitmap(MainApp.getInstance().getContentResolver(), uri);
			// Each picked image gets a new position, also after a pending image was removed.
			imageUploader
					.uploadImage(bitmap, uri, this.view.getProductId(), this.nextImagePosition++, maxUploadBytes,
							needGrantPermission, this);
			view.showNewProductMode();
		} catch (IOException e) {
			Timber.e(e);
		}
	}

	@Override
	public void onDownloadFailed(ProductImage image) {
		view.showData(image);
	}

	@Override
	public void onImageUploaded(ProductImage image, boolean permissionGranted) {
		// The flag picks the view feedback: true shows the size error, false hides the progress.
		if (permissionGranted) view.showImageSizeError();
		else view.hideImageProgress();

		// A null image only shows a toast; nothing is added to imageItems.
		if (image == null) {
			view.showToast(R.string.something_went_wrong);
			return;
		}

		ImageView imageView = createImageView();
		// decodeSampledBitmap returns null when the stream cannot be opened, which leaves the view
		// without a picture.
		imageView.setImageBitmap(decodeSampledBitmap(image.getUri()));
		// removeImage reads this tag to find the pending item by its position.
		imageView.setTag(image);

		if (permissionGranted) {
			view.finishActivity();

			view.showSaving();
			view.setupImageView(imageView, true);
			view.hideImageView(imageView);
		} else {
			view.removeImageView(imageView);
			view.addImageView(imageView);
		}

		// Added only after the view work, so only non-null images become pending.
		imageItems.add(image);
	}

	@Override
	public void onDownloadComplete(ProductImage image, File file) {
		// Only resized images have their file removed; a null file is skipped, and only a
		// successful delete is logged.
		if (file != null && image.isResized()) {
			try {
				boolean delete = file.delete();
				if (delete) Logger.log("File was deleted - " + file.getPath());
			} catch (Exception ex) {
				Timber.e(ex);
			}
		}
	}

	@Override
	public void onProductLoaded(JSONObject result) {
		// After destroy, a late load result is ignored.
		if (this.view == null) {
			return;
		}

		this.view.hideProgress();

		// A null result means the load failed, so the empty view is shown.
		if (result == null) {
			this.view.showEmptyView();
			return;
		}

		// optInt gives 0 for a missing key, so an absent limit disables the size check.
		maxUploadBytes = result.optInt("max_file_upload_in_bytes");
		multiStoreEnabled = result.optInt("multistore_enabled") == 1;

		this.view.showPriceError();

		this.view.hideSpinner();

		try {
			JSONObject product = result.getJSONObject("product");
			// Without "currency" the label ends in empty parentheses, since the sign falls back to
			// "".
			JSONObject currency = result.has("currency") ? result.getJSONObject("currency") : null;

			// getJSONObject throws when "name" or "description" is missing; the remaining fields
			// are then skipped, but scrollToTop and closeScreen still run.
			nameByLanguage = product.getJSONObject("name");
			descriptionByLanguage = product.getJSONObject("description");
			this.view.setAllowSave(product.optInt("status") == 1);
			this.view.setStockQuantity(this.view.isImageLimitReached() ? R.string.str_yes : R.string.str_no);

			// Only a product with "description_short" reveals that field and gets a
			// short-description map.
			if (product.has("description_short")) {
				this.view.showDescriptionShort();
				shortDescriptionByLanguage = product.getJSONObject("description_short");
			}

			this.view.setBrandText(this.view.getHostActivity().getString(R.string.tax_excluded) + " (" + (currency
					!= null ? currency.optString("sign") : "") + ")");
			this.view.setSkuText(String.valueOf(product.optString("price_tax_excluded")));

			this.view.setImageCount(R.string.ean13_or_jan);

			// Each optional key both reveals its row and fills its text; a missing key leaves the
			// row as it was.
			if (product.has("reference")) {
				this.view.showRefresh();
				this.view.showError(product.getString("reference"));
			}
			if (product.has("isbn")) {
				this.view.showNameError();
				this.view.setIsbnText(product.getString("isbn"));
			}
			if (product.has("model")) {
				this.view.setResultOk();
				this.view.setSubtitle(product.getString("model"));
			}
			if (product.has("upc")) {
				this.view.showUpcRow();
				this.view.setTagText(product.getString("upc"));
			}
			if (product.has("ean")) {
				this.view.showNoNetwork();
				this.view.setReferenceText(product.getString("ean"));
			}
			if (product.has("sku")) {
				this.view.showSkuRow();
				this.view.setQuantityText(product.getString("sku"));
			}
			if (product.has("jan")) {
				this.view.showJanRow();
				this.view.setDescriptionText(product.getString("jan"));
			}
			if (product.has("mpn")) {
				this.view.hideStatusBar();
				this.view.setNameText(product.getString("mpn"));
			}
			if (product.has("location")) {
				this.view.showLocationRow();
				this.view.setSupplierText(product.getString("location"));
			}
			if (product.has("quantity")) {
				this.view.showQuantityError();
				this.view.setCategoryText(product.getString("quantity"));
			}

			multiStoreEnabled = result.optInt("multistore_enabled") == 1;

			int idTaxRulesGroup = product.optInt("id_tax_rules_group");

			// Tax rules, then languages, then images; each helper returns early when its key is
			// missing.
			loadTaxRules(result, idTaxRulesGroup);
			loadLanguages(result);

			showProductImages(result);
		} catch (JSONException e) {
			Timber.e(e);
		}

		// Runs also after a JSON failure above.
		this.view.scrollToTop();
		this.view.closeScreen();
	}

	@Override
	public void onLanguageSelected(int position, IdName language) {
		// applyLanguage stores the texts under the old index first, so selectedLanguageIndex may
		// change only after it.
		applyLanguage(language);

		selectedLanguageIndex = position;

		view.notifyLanguagesChanged();
	}

	@Override
	public void removeImage(View view) {
		// Saved images are remembered for deletion, new ones are dropped from the upload list.
		if (view.getId() > -1) {
			deletedImageIds.add(view.getId());
		} else {
			ProductImage holder = (ProductImage) view.getTag();

			if (holder != null) {
				// Positions are unique, so the first match is the one; the break also ends the
				// loop before the iterator sees the modified list.
				for (ProductImage item : imageItems) {
					if (item.getPosition() == holder.getPosition()) {
						imageItems.remove(item);
						break;
					}
				}
			}
		}
		// The view is hidden, not removed from its parent.
		view.setVisibility(View.GONE);

		this.view.showNewProductMode();
	}

	@Override
	public void hideSoftInput() {
		view.startBarcodeScanner();
	}

	@Override
	public void onScanRequested() {
		view.requestBarcodeScan();
	}

	@Override
	public void onUpcScanned(String value) {
		if (value != null) view.setTagText(value);
	}

	@Override
	public void setImageUri(Uri uri) {
		imageUri = uri;
	}

	@Override
	public void removeMainImage(View view) {
		// Same removal as any image, after which the main image picker is offered again.
		removeImage(view);
		this.view.updateSaveButton();
		this.view.showImagePicker();
	}

	@Override
	public void onSaveEnabledChanged(boolean isChecked) {
		view.requestImagePick(isChecked);
	}

	@Override
	public void onProductSaved(JSONObject response) {
		// Late responses after destroy are ignored.
		if (this.view == null) {
			return;
		}

		this.view.hideSpinner();
		this.view.hideProgress();

		// A null response (failed request) puts the view back into its editable mode.
		if (response == null) {
			this.view.showNewProductMode();
			return;
		}

		// "success" is checked first, so a response carrying both keys counts as success; a
		// response with neither key only hides the progress.
		if (response.has("success")) {
			// Product saved.
			this.view.showToast(R.string.msg_operation_completed);
		} else if (response.has("error")) {
			String errorMessage = response.optString("error");

			// An empty error string shows no toast.
			if (!errorMessage.isEmpty()) {
				this.view.showToast2(errorMessage);
			}

			this.view.showNewProductMode();
		}
	}

	@Override
	public void reload() {
		InputMethodUtils.hideKeyboard(view.getHostActivity(), view.getWindowToken());
		view.hideSaveProgress();
		view.showCamera();
		view.onSaveStarted();
		view.showRetry();
		// Pending images, removed ids and the tax index are reset before reloading;
		// nextImagePosition is kept, so new positions stay unique.
		imageItems.clear();
		deletedImageIds.clear();
		taxRulesGroupIndex = 0;

		loadProduct();
	}

	@Override
	public void onEanScanned(String value) {
		if (value != null) view.setReferenceText(value);
	}

	@Override
	public void onMainImageSelected(Uri uri) {
		addImage(uri, true);
	}

	@Override
	public void resetImageUri(boolean isInProgress) {
		// Clearing the URI turns both retry methods into no-ops until a new image is set.
		imageUri = null;
		view.setDeleteEnabled(isInProgress);
	}

	@Override
	public void showLoadingIndicator() {
		view.showLoadingIndicator();
	}

	@Override
	public void onIsbnScanned(String value) {
		if (value != null) view.setIsbnText(value);
	}

	@Override
	public void destroy() {
		view = null;
	}

	@Override
	public void updateView() {
		view.showNewProductMode();
	}

	@Override
	public void resetView() {
		// Back to -1, so the first loaded language key is used again when texts are stored.
		selectedLanguageIndex = -1;
		view.showPriceError();
		view.showEmptyState();
		view.dismissDialog();
		view.showReadError();
		view.showDataLoadError();
		view.hideSaveButton();
	}

	@Override
	public void retryMainImageUpload() {
		// The flag given to uploadImage is true for the main image and false for the others.
		reloadImage(true);
		view.showNewProductMode();
	}

	@Override
	public void onLoadStarted() {
		view.dismissDialog();
		view.showEmptyState();
		view.hideSaveProgress();
	}

	@Override
	public void hideErrors() {
		view.hideErrors();
	}

	@Override
	public void retryImageUpload() {
		reloadImage(false);
		view.showNewProductMode();
	}

	@Override
	public void onSaveStarted() {
		view.dismissDialog();
	}

	@Override
	public void saveProduct() {
		// With no connection the save is skipped silently and the pending lists are kept for a
		// later try.
		if (MainApp.getInstance().getCurrentConnection() == null) {

			return;
		}

		// Stores the language being edited, so the maps sent below include its latest texts.
		storeCurrentLanguageTexts();

		JSONObject productObject = new JSONObject();

		try {
			productObject.put("product_id", view.getProductId());
			productObject.put("status", view.isImageLimitReached() ? 1 : 0);
			productObject.put("name", nameByLanguage);
			productObject.put("description", descriptionByLanguage);
			productObject.put("price_tax_excluded", view.getPriceTaxExcludedText());
			// An empty string when no saved image was removed.
			productObject.put("deleted_images", getDeletedImageIdsString());

			// Index 0 is the "no tax" entry, so its id of -1 is sent when nothing else was chosen.
			if (view.isEditable())
				productObject.put("id_tax_rules_group", view.getPage(taxRulesGroupIndex).getId());

			if (shortDescriptionByLanguage != null)
				productObject.put("description_short", shortDescriptionByLanguage);

			// Each optional field below goes into the request only when its view check is true.
			if (view.isImageUploading())
				productObject.put("ean", view.getImageTitle());

			if (view.isOffline())
				productObject.put("model", view.getModelText());

			if (view.isStockEnabled())
				productObject.put("upc", view.getUpcText());

			if (view.isValid())
				productObject.put("reference", view.getName());

			if (view.hasImages())
				productObject.put("isbn", view.getIsbnText());

			if (view.isPublished())
				productObject.put("quantity", view.getBrand());

			if (view.hasUnsavedChanges())
				productObject.put("sku", view.getSkuText());

			if (view.isSaving())
				productObject.put("jan", view.getShortDescription());

			if (view.isReadOnly())
				productObject.put("mpn", view.getMpnText());

			if (view.isNewProduct())
				productObject.put("location", view.getLocation());

		} catch (JSONException e) {
			// The object filled so far is still sent below.
			Timber.e(e);
		}

		// The third argument is true when the product id is below 1.
		productSaver.saveProduct(this.view.getHostActivity(), productObject, this.view.getProductId() < 1, this);

		// Pending images are handed over after the save request starts; clearing both lists
		// afterwards keeps a second save from sending them again.
		submitPendingImages();

		deletedImageIds.clear();
		imageItems.clear();
	}

	@Override
	public int getTaxRulesGroupIndex() {
		return taxRulesGroupIndex;
	}

	@Override
	public void onContentChanged() {
		view.showNewProductMode();
	}

	@Override
	public void loadProduct() {
		imageLoader.loadProduct(view.getHostActivity(), this.view.getProductId(), this);
	}

	@Override
	public int getSelectedLanguageIndex() {
		return this.selectedLanguageIndex;
	}

	/**
	 * Joins the ids of the deleted images with commas.
	 */
	private String getDeletedImageIdsString() {
		// Example: ids [5, 12] give "5,12"; the flag keeps a comma off the front.
		StringBuilder builder = new StringBuilder("");
		boolean isFirst = true;
		for (Integer id : deletedImageIds) {
			if (!isFirst) builder.append(",");
			builder.append(id);
			isFirst = false;
		}
		return builder.toString();
	}

	/**
	 * Returns a bordered ImageView with a fixed size in dp.
	 */
	private ImageView createImageView() {
		// A 100 dp square with 4 dp left and right margins, converted to pixels for this screen.
		int defaultSize = ButtonUtils.dpToPx(100, this.view.getHostActivity().getResources());
		int defaultMargin = ButtonUtils.dpToPx(4, this.view.getHostActivity().getResources());

		ImageView imageView = new ImageView(this.view.getHostActivity().getApplication());

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(defaultSize, defaultSize);
		params.setMargins(defaultMargin, 0, defaultMargin, 0);

		imageView.setLayoutParams(params);

		// setBackground exists from API 16; older releases use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			imageView.setBackground(ContextCompat.getDrawable(this.view.getHostActivity().getApplication(), R.drawable
					.image_border));
		} else {
			imageView.setBackgroundDrawable(ContextCompat.getDrawable(this.view.getHostActivity().getApplication(),
					R.drawable.image_border));
		}

		return imageView;
	}

	/**
	 * Removes the uploaded images from the list, deleting their temporary files.
	 */
	private void deleteUnsavedImages() {
		// An explicit iterator lets items be removed while looping.
		Iterator<ProductImage> iterator = imageItems.iterator();

		while (iterator.hasNext()) {
			ProductImage holder = iterator.next();
			// Only remote items leave the list; the others stay pending.
			if (holder.isRemote()) {
				// Only resized images have a temporary file to remove; a failed delete is logged
				// and the item is still removed.
				if (holder.isResized()) {
					try {
						new File(ButtonUtils.getPath(holder.getUri())).delete();
					} catch (Exception ex) {
						Timber.e(ex);
					}
				}

				iterator.remove();
			}
		}
	}

	private boolean isFileTooLarge(Uri uri) {
		// Example: with a limit of 1,000,000 bytes a 1,500,000-byte file counts as too large; a
		// limit of 0 never does.
		return maxUploadBytes > 0 && new File(ButtonUtils.getPath(uri)).length() > maxUploadBytes;
	}

	private void addImage(Uri uri, boolean deleteRequired) {
		// A too large file goes to view.showImage instead of being uploaded.
		if (isFileTooLarge(uri))
			view.showImage(uri, deleteRequired);
		else
			uploadImage(uri, deleteRequired);
	}

	/**
	 * Uploads the last picked image again.
	 */
	private void reloadImage(boolean isDeleteZoom) {
		if (imageUri == null) return;

		uploadImage(imageUri, isDeleteZoom);
	}

	/**
	 * Returns a bitmap scaled down according to the screen density.
	 */
	private Bitmap decodeSampledBitmap(Uri uri) {
		InputStream stream;

		try {
			// The stream is opened twice because the bounds pass below reads through the first
			// one.
			stream = view.getHostActivity().getContentResolver().openInputStream(uri);
		} catch (FileNotFoundException e) {
			Timber.e(e);
			return null;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads only the image size into options.outWidth and outHeight, without decoding pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(stream, null, options);
		closeStream(stream);

		// Determine how much to scale down the image
		options.inSampleSize = calculateInSampleSize(options);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;

		try {
			stream = view.getHostActivity().getContentResolver().openInputStream(uri);
		} catch (FileNotFoundException e) {
			Timber.e(e);
			return null;
		}

		// BitmapFactory returns null when the data cannot be decoded.
		Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
		closeStream(stream);
		return bitmap;
	}

	private void closeStream(InputStream stream) {
		try {
			if (stream != null) stream.close();
		} catch (IOException e) {
			Timber.e(e);
		}
	}

	@Override
	public void onTaxRulesGroupSelected(int currentIndex) {
		// Picking the group already selected changes nothing in the view.
		if (currentIndex == taxRulesGroupIndex)
			return;

		taxRulesGroupIndex = currentIndex;

		view.showNewProductMode();
	}

	/**
	 * Shows the main image, the placeholder and the other images of the product.
	 */
	private void showProductImages(JSONObject result) {
		// Only tablets show the main image and the placeholder here.
		if (view.isTablet()) {
			try {
				JSONObject productObject = result.getJSONObject("product");
				String mainImageUrl = productObject.optString("main_image");

				showImageFromUrl(createImageView(), mainImageUrl);
				showImageOrPlaceholder(createImageView(), result.optString("image_placeholder"), TextUtils.isEmpty
						(mainImageUrl));

			} catch (JSONException e) {
				Timber.e(e);
			}
		}

		// Without an "images" array, only the tablet images above are shown.
		if (!result.has("images")) {
			return;
		}

		try {
			JSONArray jsonArray = result.getJSONArray("images");
			int imageCount = jsonArray.length();

			for (int i = 0; i < imageCount; i++) {
				JSONObject image = jsonArray.getJSONObject(i);

				ImageView imageView = createImageView();
				// The view id carries id_image, which removeImage adds to deletedImageIds.
				imageView.setId(image.getInt("id_image"));

				view.addImageView(imageView);

				view.removeImageView(imageView);

				ButtonUtils.loadImage(view.getHostActivity().getApplication(), image.getString("image_url"), null, imageView, null);
			}
		} catch (JSONException e) {
			Timber.e(e);
		}
	}

	/**
	 * Offers the languages of the product for selection, or applies the only one.
	 */
	private void loadLanguages(JSONObject result) {
		// Without "languages" the form keeps its texts and no selector is offered.
		if (!result.has("languages")) {
			return;
		}

		try {
			JSONObject languages = result.getJSONObject("languages");
			Iterator<String> keys = languages.keys();
			List<IdName> languageArray = new ArrayList<>();

			while (keys.hasNext()) {
				String key = keys.next();
				IdName tempLanguage = new IdName();
				tempLanguage.setId(Integer.parseInt(key));
				tempLanguage.setName(languages.getString(key));
				languageArray.add(tempLanguage);
			}

			// More than one language offers a choice; a single one is applied directly.
			if (languageArray.size() > 1) {
				view.showLanguages(languageArray.toArray());
			} else {
				applyLanguage(languageArray.get(0));
			}
		} catch (JSONException e) {
			Timber.e(e);
		}
	}

	private void showImageFromUrl(ImageView imageView, String mainImageUrl) {
		// An empty URL skips loading and only updates the save button.
		if (!TextUtils.isEmpty(mainImageUrl)) {
			ButtonUtils.loadImage(view.getHostActivity().getApplication(), mainImageUrl, null, imageView, null);
			view.setupImageView(imageView, !TextUtils.isEmpty(mainImageUrl));
			view.hideImageView(imageView);
			view.showSaving();
			return;
		}
		view.updateSaveButton();
	}

	private void showImageOrPlaceholder(ImageView imageView, String placeholderUrl, boolean isEmpty) {
		// The placeholder is loaded only for a non-empty URL, but its view is set up and shown in
		// either case.
		if (!TextUtils.isEmpty(placeholderUrl)) {
			ButtonUtils.loadImage(view.getHostActivity().getApplication(), placeholderUrl, null, imageView, null);
		}

		view.setupImageView(imageView, false);

		view.showImageView(imageView);

		// The picker is offered when the product has no main image URL.
		if (isEmpty) {
			view.showImagePicker();
		} else {
			view.finishActivity();
		}
	}

	/**
	 * Calculates a power of 2 inSampleSize that keeps both halved dimensions of the image
	 * above a size of 100 density-independent units.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options) {

		// Scaled dimensions in dpi.
		int requestSize = Math.round(100 * this.view.getHostActivity().getResources().getDisplayMetrics().xdpi /
				DisplayMetrics.DENSITY_DEFAULT);

		// Raw height and width of image.
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Example: xdpi 320 gives a request size of 200; a 1600x1200 image halves to 800x600, the
		// loop doubles to 2 and then to 4, and stops at 800/4 = 200, giving a 400x300 bitmap.
		if (height > requestSize || width > requestSize) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while (halfHeight / inSampleSize > requestSize && halfWidth / inSampleSize > requestSize)
				inSampleSize *= 2;
		}

		return inSampleSize;
	}

	private void applyLanguage(IdName language) {
		// Stores the texts of the language shown until now before loading the new one; with index
		// -1 nothing is stored.
		view.hideSaveButton();

		if (this.selectedLanguageIndex >= 0) {
			int fragmentId = view.getFragment(this.selectedLanguageIndex).getId();
			try {
				nameByLanguage.put(String.valueOf(fragmentId), view.getProductName());
				descriptionByLanguage.put(String.valueOf(fragmentId), view.getDescription());

				if (view.isDescriptionShortVisible())
					shortDescriptionByLanguage.put(String.valueOf(fragmentId), view.getSubtitleText());

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// optString gives "" for a language with no stored text.
		view.setBarcodeText(nameByLanguage.optString(String.valueOf(language.getId())));
		view.setUrlText(descriptionByLanguage.optString(String.valueOf(language.getId())));

		if (view.isDescriptionShortVisible())
			view.setPriceText(shortDescriptionByLanguage.optString(String.valueOf(language.getId())));

		view.closeScreen();
	}

	/**
	 * Fills the tax rule groups selector, with a "no tax" entry first, and selects the
	 * group of the product.
	 */
	private void loadTaxRules(JSONObject result, int groupId) {
		// Without "tax_rules_groups" the selector is neither built nor shown.
		if (!result.has("tax_rules_groups")) {
			return;
		}

		this.view.hideKeyboard();

		ImmutableIdName[] taxRules;

		try {
			JSONArray rulesArray = result.getJSONArray("tax_rules_groups");
			int ruleCount = rulesArray.length();

			// One slot more than the rules, so index 0 holds the "no tax" entry with id -1.
			taxRules = new ImmutableIdName[ruleCount + 1];
			taxRules[0] = new ImmutableIdName(-1, this.view.getHostActivity().getString(R.string.no_tax));

			for (int i = 0; i < ruleCount; i++) {
				JSONObject rule = rulesArray.getJSONObject(i);

				int id = rule.getInt("id_tax_rules_group");
				taxRules[i + 1] = new ImmutableIdName(id, rule.getString("name"));

				// Without a match the index keeps its previous value, which is 0 after reload.
				if (id == groupId)
					taxRulesGroupIndex = i + 1;
			}
		} catch (JSONException e) {
			Timber.e(e);
			// On a parse error the selector is not shown.
			return;
		}

		this.view.showOptions(taxRules, taxRulesGroupIndex);
	}
}
