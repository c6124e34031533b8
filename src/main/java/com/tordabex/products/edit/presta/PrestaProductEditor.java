/*
 * Shows a store product on an edit form and writes the user's changes back. Field values are
 * copied from the inherited product and editObject, which hold a ProductPresta and an
 * EditObjectPresta, onto a SpecificPriceView. The tax rule pick, scanned codes and specific price
 * edits go back onto the product. On request it asks the module to delete all combinations.
 * setProductId stores the id and then calls refresh. fillForm expects editObject to already hold
 * at least one language and the tax rule list, and it switches the friendly-URL watcher off while
 * it writes the fields.
 */
package com.tordabex.products.edit.presta;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.connection.ApiResponse;
import com.tordabex.connection.ModuleConnector;
import com.tordabex.connection.RequestParams;
import com.tordabex.products.edit.ProductEditPresenter2;
import com.tordabex.products.edit.model.ValueText;
import com.tordabex.products.edit.presta.model.EditObjectPresta;
import com.tordabex.products.edit.presta.model.ProductPresta;
import com.tordabex.products.edit.presta.model.SpecificPrice;

import java.util.List;

import org.json.JSONObject;

public class PrestaProductEditor extends ProductEditPresenter2 {

    /**
     * Sent as the "all" parameter of the delete-combinations request. It is static, so every
     * editor instance shares this one value.
     */
    private static String allValue = "1";
    /**
     * The same view object handed to the superclass, kept under its SpecificPriceView type so the
     * Presta-only view methods can be called on it.
     */
    private SpecificPriceView specificPriceView;
    /**
     * Nothing in this class reads this flag except its getter; callers set it and read it back
     * through the two accessors.
     */
    private boolean deletingCombinations;

    /**
     * The product is attached to editObject before the change listener is set. This lets
     * editObject.getProduct() return the same ProductPresta that this presenter edits.
     */
    PrestaProductEditor(SpecificPriceView view) {
        super(view);
        this.editObject = new EditObjectPresta();
        product = new ProductPresta();
        editObject.setProduct(product);
        product.setChangeListener(changeListener);
        specificPriceView = view;
    }

    /**
     * Linear search by id, comparing with equals, that returns the first matching position or -1.
     * With ids ["0","3","7"] and idTaxRules "7" it returns 2. A group of "0" maps to index 0, the
     * "no tax" entry that parseData puts first.
     */
    private int findTaxRuleIndex(String idTaxRules, List<ValueText> taxRules) {
        for (int i = 0; i < taxRules.size(); i++) {
            if (taxRules.get(i).getId().equals(idTaxRules)) return i;
        }
        return -1;
    }

    /**
     * Empties only the image and specific-price lists in the view. fillForm calls this first, so
     * those lists are cleared before they are shown again.
     */
    @Override
    public void load() {
        specificPriceView.clearImages();
        specificPriceView.clearSpecificPrices();

    }

    public void setProductId(long productId) {
        //  устанавливаем id товара
        product.setId(productId);
        //  скачиваем данные
        refresh();
    }

    /**
     * langIndex indexes editObject.getLanguages(), and an index outside that list throws. Only the
     * per-language fields are rewritten here. The friendly-URL watcher and the product's
     * changeListener are off during these writes, including setLanguageId.
     */
    @Override
    public void selectLanguage(int langIndex) {
        specificPriceView.watchFriendlyUrl(false);
        //  отключаем отслеживание изменений
        product.setChangeListener(null);

        //  id языка
        product.setLanguageId(editObject.getLanguages().get(langIndex).getId());

        // заголовок
        specificPriceView.setProductName(product.getName());
        //  Полное описание
        specificPriceView.setDescription(product.getDescription());
        //  Краткое описание
        specificPriceView.setDescriptionShort(product.getDescriptionShort());
        //  Мета заголовок
        specificPriceView.setMetaTitle(getProduct().getMetaTitle());
        //  Мета описание
        specificPriceView.setMetaDescription(getProduct().getMetaDescription());
        //  Ссылка
        specificPriceView.setFriendlyUrl(getProduct().getFriendlyUrl());
        //  В наличии
        specificPriceView.setInStockLabel(getProduct().getInStock());
        //  Нет в наличии
        specificPriceView.setOutOfStockLabel(getProduct().getOutOfStock());


        //  включаем отслеживание изменений
        product.setChangeListener(changeListener);
        // Switched back on last, after changeListener, so every field above is written while both
        // are off.
        specificPriceView.watchFriendlyUrl(true);
    }

    /**
     * position is an index into the same editObject.getTaxRules() list shown by showTaxRules.
     * Position 0 is the "no tax" entry with id "0" that parseData adds.
     */
    public void onTaxRuleSelected(int position) {
        product.setIdTaxRulesGroup(editObject.getTaxRules().get(position).getId());
    }

    @Override
    public void fillForm() {
        specificPriceView.watchFriendlyUrl(false);
        // Clears images and specific prices before showSpecificPrices and showImages fill them
        // again below.
        load();
        //  если язык не выбран - берём первый из списка
        if (TextUtils.isEmpty(product.languageId)) {
            // The first language becomes the default only when none is set; an empty language list
            // makes get(0) throw.
            product.setLanguageId(editObject.getLanguages().get(0).getId());
        }
        // Editable only when the status is exactly "1". "0", an empty string or any other value
        // gives setEditable(false).
        specificPriceView.setEditable(product.getStatus().equals("1"));
        // The save menu starts disabled right after filling, before any edit is made.
        specificPriceView.setSaveMenuEnabled(false);
        //  заголовок
        specificPriceView.setProductName(product.getName());
        //  номер артикула
        specificPriceView.setReference(product.getReference());
        //  количество
        specificPriceView.setQuantity(product.getQuantity());
        //Скидки
        specificPriceView.showSpecificPrices(getProduct().getSpecificPrices());

        // The form shows the tax-excluded price.
        specificPriceView.setPrice(product.getPriceTaxExcluded());
        //  Полное описание
        specificPriceView.setDescription(product.getDescription());
        //  Краткое описание
        specificPriceView.setDescriptionShort(product.getDescriptionShort());
        //  ISBN
        specificPriceView.setIsbn(product.getIsbn());
        //  ean13/jan
        specificPriceView.setEan13OrJan(product.getEan13OrJan());
        //  upc
        specificPriceView.setUpc(product.getUpc());
        //  список языков
        specificPriceView.setLanguages(editObject.getLanguages());
        //  список налогов
        specificPriceView.showTaxRules(editObject.getTaxRules());
        //  производитель
        specificPriceView.showManufacturers(getProduct().getIdManufacturer());
        //  выбираем в списке налогов нужный элемент
        specificPriceView.selectTaxRule(findTaxRuleIndex(product.getIdTaxRulesGroup(), editObject.getTaxRules()));
        //  картинки
        specificPriceView.showImages(editObject.getImages());
        //  Мета заголовок
        specificPriceView.setMetaTitle(getProduct().getMetaTitle());
        //  Мета описание
        specificPriceView.setMetaDescription(getProduct().getMetaDescription());
        //  Ссылка
        specificPriceView.setFriendlyUrl(getProduct().getFriendlyUrl());
        //  Минимальное количество
        specificPriceView.setMinimumQuantity(getProduct().getMinimumQuantity());
        //  В наличии
        specificPriceView.setInStockLabel(getProduct().getInStock());
        //  Нет в наличии
        specificPriceView.setOutOfStockLabel(getProduct().getOutOfStock());
        //  Дата доступности
        specificPriceView.setAvailabilityDate(getProduct().getAvailabilityDate());
        //  Доступность
        specificPriceView.selectOutOfStockBehaviour(getProduct().getAvailableForOrder());
        //  Себестоимость
        specificPriceView.setCostPrice(getProduct().getCostPriceTaxExcluded());
        //  Управление приоритетом
        specificPriceView.showPriorities(getProduct().getPriorityManagement());

        // Ids -1 and 0 keep the combinations section hidden and skip the combinations flag.
        if (product.getId() == -1 || product.getId() == 0) {
            specificPriceView.setCombinationSectionVisible(false);
        } else {
            specificPriceView.setCombinationSectionVisible(true);
            // Only products with an id other than -1 or 0 get the combination section, and its
            // mode follows the product's combination flag.
            specificPriceView.setCombinationMode(getProduct().isHasCombination());
        }

        //  мультимагазинность
        confirmBeforeSave = editObject.getMultistoreEnabled() == 1;
        // Switched back on only after the friendly URL and all other fields are written.
        // confirmBeforeSave, set just above, is true only when the multistore flag equals 1.
        specificPriceView.watchFriendlyUrl(true);
    }

    /**
     * The cast holds for the EditObjectPresta that the constructor creates.
     */
    public EditObjectPresta getReferenceData() {
        return (EditObjectPresta) editObject;
    }

    /**
     * The cast holds for the ProductPresta that the constructor creates.
     */
    public ProductPresta getProduct() {
        return (ProductPresta) product;
    }

    public boolean isDeletingCombinations() {
        return deletingCombinations;
    }

    public void setDeletingCombinations(boolean deletingCombinations) {
        this.deletingCombinations = deletingCombinations;
    }

    /**
     * Picks the field by requestCode and writes the scanned result both into the view and onto the
     * product. For example updateCode(s, 6) calls setUpc(s) on both. Any code other than 7, 6 or 9
     * is ignored.
     */
    public void updateCode(String result, int requestCode) {
        switch (requestCode) {
            //  isbn
            case 7:
                specificPriceView.setIsbn(result);
                product.setIsbn(result);
                break;

            //  upc
            case 6:
                specificPriceView.setUpc(result);
                product.setUpc(result);
                break;

            //  ean13/jan
            case 9:
                specificPriceView.setEan13OrJan(result);
                product.setEan13OrJan(result);
                break;

        }
    }

    /**
     * The answer to the "delete all combinations" dialog. Declined, this only puts the form back
     * into combination mode and sends nothing. Without combinations, it puts the form into
     * simple-product mode and sends nothing. Otherwise it asks the module to delete all
     * combinations of the product.
     */
    public void onDeleteCombinationsAnswer(boolean confirmed) {
        if (!confirmed) {
            specificPriceView.setCombinationMode(true);
            return;
        }
        // Checks the product's combination flag, which onPostExecute sets to "0" after a
        // successful delete.
        if (!getProduct().isHasCombination()) {
            specificPriceView.setCombinationMode(false);
            return;
        }
        RequestParams requestParams = new RequestParams();
        requestParams.put("call_function", "delete_product_combinations");
        requestParams.put("product_id", String.valueOf(product.getId()));
        requestParams.put("all", allValue);
        // A new task is made per request, since one AsyncTask instance can be executed only once.
        new DeleteCombinationsTask(this, specificPriceView).execute(requestParams);
    }

    /**
     * Only asks the view for storage permission; forMainImage is passed through unchanged.
     */
    public void chooseFromLibrary(boolean forMainImage) {
        specificPriceView.requestStoragePermission(forMainImage);
    }

    /**
     * Changes the model only. Unlike updateSpecificPrice, the view is not told here.
     */
    public void removeSpecificPrice(SpecificPrice specificPrice) {
        getProduct().removeSpecificPrice(specificPrice);
    }

    /**
     * The model is updated first, then the view shows the same SpecificPrice.
     */
    public void updateSpecificPrice(SpecificPrice specificPrice) {
        getProduct().setSpecificPrice(specificPrice);
        specificPriceView.showSpecificPrice(specificPrice);
    }

    /**
     * Only asks the view for camera and storage permission, passing forMainImage through.
     */
    public void takePhoto(boolean forMainImage) {
        specificPriceView.requestCameraAndStoragePermission(forMainImage);
    }

    /**
     * Static, so it holds no hidden reference to the editor; it keeps the editor and the view in
     * explicit fields instead.
     */
    private static class DeleteCombinationsTask extends AsyncTask<RequestParams, Void, ApiResponse> {

        SpecificPriceView view;
        PrestaProductEditor owner;

        public DeleteCombinationsTask(PrestaProductEditor prestaProductEditor, SpecificPriceView view) {
            this.view = view;
            this.owner = prestaProductEditor;
        }

        @Override
        protected ApiResponse doInBackground(RequestParams... params) {
            // Runs off the main thread. It uses a new connector per run, bound to the connection
            // MainApp reports as current.
            ModuleConnector connector = new ModuleConnector();
            connector.setModule(MainApp.getInstance().getCurrentConnection());
            connector.setParams(params[0]);
            return connector.execute();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the request, so the combination choice cannot be
            // changed while the delete is pending.
            view.setCombinationChoiceEnabled(false);
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            // Re-enabled first, whatever the outcome below.
            view.setCombinationChoiceEnabled(true);
            JSONObject responseObject = response.json;
            // With no JSON body, a generic error toast is shown and the combination mode is left
            // as it was.
            if (responseObject == null) {
                view.showToast2(MainApp.getInstance().getResources().getString(R.string.err_operation_error));
                return;
            }
            // optBoolean is false when "success" is missing or not a boolean. On success the flag
            // becomes "0", so a later onDeleteCombinationsAnswer sends no new request.
            if (responseObject.optBoolean("success")) {
                view.setCombinationMode(false);
                owner.getProduct().setHasCombination("0");
                // Only in two-pane layout is the form cleared after a successful delete.
                if (MainApp.getInstance().isTwoPane()) {
                    view.clearForm();
                }
                return;
            }

            // A failure without an "error" key shows nothing. An empty error string keeps the
            // combination mode but shows no message.
            if (response.json.has("error")) {
                String error = response.json.optString("error");
                if (!error.isEmpty()) view.showToast2(error);
                view.setCombinationMode(true);
            }
        }
    }
}
