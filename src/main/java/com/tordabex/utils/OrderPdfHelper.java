/*
 * Fetches an order's PDF from the current connection and either hands it to the system download
 * manager or sends it to printing. startDownload and startPrint store the order id, context and
 * activity in fields, then run PdfRequestTask, which first asks the server through ModuleConnector
 * whether get_order_pdf is permitted. Download mode (1) enqueues a DownloadManager request into
 * the public Downloads folder. Print mode (2) fetches the file with Ion into the cache directory
 * and passes it to the print framework on API 19 and up, or to PrintDialogActivity below that. The
 * progress dialog and the pending Ion future are shared fields, so the dialog's cancel listener
 * and cancelAndDismiss can stop whichever step is running.
 */
package com.tordabex.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.view.Menu;
import android.view.MenuItem;

import com.koushikdutta.async.future.Cancellable;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.ModuleUpdateChecker;
import com.tordabex.ParentActivity;
import com.tordabex.PrintDialogActivity;
import com.tordabex.connection.ApiResponse;
import com.tordabex.connection.ModuleConnector;
import com.tordabex.connection.RequestParams;

import timber.log.Timber;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderPdfHelper {

    /**
     * Assigned by startDownload and startPrint before the task is built, and read later by the
     * task's callbacks and the fetch code.
     */
    Context context;
    Activity activity;
    int orderId;
    /**
     * Replaced by each new PdfRequestTask and also given to the Ion request, which updates its
     * progress while the print-mode fetch runs.
     */
    private ProgressDialog progressDialog;
    /**
     * Created on the first getInstance call; the fields above then persist between uses.
     */
    static OrderPdfHelper instance;
    /**
     * Ion future of the print-mode fetch: non-null while a fetch is pending, set back to null by
     * cancelAndDismiss.
     */
    Future<File> pendingTask;

    /**
     * Adds the print and save-as-PDF items only on the first call. Later calls find them under the
     * same ids and just show them again, so the items are never duplicated. Two-pane mode uses the
     * light icons.
     */
    public void addOrderMenuItems(Menu menu, Context context) {

        // Looked up by fixed ids; null means the item has not yet been added to this menu.
        MenuItem itemDetailsPrint = menu.findItem(134343434);
        MenuItem itemDetailsDownload = menu.findItem(143434343);

        if (itemDetailsPrint == null) {
            // The icon is chosen only when the item is created; an existing item keeps its icon
            // even if the pane mode later changes.
            int icon = (MainApp.getInstance().isTwoPane()) ? R.drawable.ic_print_light : R.drawable.ic_print;
            menu.add(0, 134343434, 1, MainApp.getInstance().getString(R.string.mi_print_order_details))
                    .setIcon(icon);
            menu.findItem(134343434).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        } else {
            itemDetailsPrint.setVisible(true);
        }

        if (itemDetailsDownload == null) {
            int icon = MainApp.getInstance().isTwoPane() ? R.drawable.ic_download_pdf_light : R.drawable.ic_download_pdf;
            menu.add(0, 143434343, 2, context.getResources().getString(R.string.mi_save_order_details_as_pdf))
                    .setIcon(icon);
            menu.findItem(143434343).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        } else {
            itemDetailsDownload.setVisible(true);
        }
    }

    /**
     * Builds the same get_order_pdf request as fetchOrderPdf but leaves the fetch to
     * DownloadManager, which runs it outside the app and posts a notification when it completes.
     * The order id in the URL comes from the field set by startDownload.
     */
    private void downloadOrderPdf(int orderId, Context context, Activity activity) {

        RequestParams params = new RequestParams();
        params.put("call_function", "get_order_pdf");
        params.put("order_id", String.valueOf(this.orderId));

        ModuleConnector moduleConnector = new ModuleConnector();
        moduleConnector.setModule(MainApp.getInstance().getCurrentConnection());
        // The result of addCommonParams is what gets serialised into the query string; params
        // itself is not used after this.
        RequestParams requestParams = moduleConnector.addCommonParams(params);

        // Example: for order 57 the name is the localized order-details title followed by "
        // #57.pdf". It is used as the notification title, the description and the file name in
        // Downloads.
        String fileTitle = context.getResources().getString(R.string.title_order_details) + " #" + this.orderId + ".pdf";
        // The parameters are joined to the connection URL with "&", so they extend whatever query
        // that URL already carries.
        String requestUrl = MainApp.getInstance().getCurrentConnection().getUrl() + "&" + requestParams.toString();
        Timber.i("Request download order info PDF: " + requestUrl);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(requestUrl));
        request.setDescription(fileTitle);
        request.setTitle(fileTitle);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileTitle);

        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns at once; the returned download id is not kept, so nothing here follows
        // the download's progress.
        manager.enqueue(request);
    }

    /**
     * An order id of 0 is ignored. Mode 1 makes the permission task finish in downloadOrderPdf.
     */
    public void startDownload(int orderId, Context context, Activity activity) {
        if (orderId == 0)
            return;

        this.orderId = orderId;
        this.context = context;
        this.activity = activity;
        // The fields must be set before the task is constructed, because its constructor builds
        // the progress dialog from context.
        new PdfRequestTask(1).execute();
    }

    /**
     * An order id of 0 is ignored. Mode 2 makes the permission task finish in fetchOrderPdf and
     * then printing.
     */
    public void startPrint(int orderId, Context context, Activity activity) {
        if (orderId == 0)
            return;

        this.orderId = orderId;
        this.context = context;
        this.activity = activity;
        new PdfRequestTask(2).execute();
    }

    /**
     * Sends an already-fetched file to the print framework. onLayout reports one document, and
     * onWrite copies the file's bytes unchanged into the destination descriptor. The caller only
     * takes this path on API 19 and up.
     */
    @TargetApi(19)
    private void printPdfFile(final String filePath, String jobName, Context context) {

        final String path = filePath;
        PrintDocumentAdapter pda = new PrintDocumentAdapter() {

            @Override
            public void onLayout(PrintAttributes oldPrintAttributes,
                                 PrintAttributes newPrintAttributes,
                                 CancellationSignal cancellationSignal,
                                 LayoutResultCallback callback, Bundle metadata) {
                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                } else {
                    PrintDocumentInfo documentInfo = new PrintDocumentInfo.Builder(path)
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                            .build();
                    // Passing true reports the content as changed, so the framework asks for
                    // onWrite after this layout.
                    callback.onLayoutFinished(documentInfo, true);
                }
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                                CancellationSignal cancellationSignal, WriteResultCallback callback) {
                InputStream input = null;
                OutputStream output = null;
                try {
                    input = new FileInputStream(path);
                    output = new FileOutputStream(destination.getFileDescriptor());

                    // Copies in 1 KB chunks; read returns -1 at the end of the file, which ends
                    // the loop.
                    byte[] buf = new byte[1024];
                    int bytesRead;

                    while ((bytesRead = input.read(buf)) > 0) {
                        output.write(buf, 0, bytesRead);
                    }

                    // Reports all pages as written whatever ranges were requested, since the whole
                    // file is copied.
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});

                } catch (IOException ex) {
                    Timber.e(ex);
                    callback.onWriteFailed(ex.getMessage());
                } finally {
                    // Both streams are closed whether the copy succeeded or failed; an error while
                    // closing is only logged.
                    try {
                        if (input != null)
                            input.close();
                        if (output != null)
                            output.close();
                    } catch (IOException ex) {
                        Timber.e(ex);
                    }
                }
            }
        };

        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        String jobname = jobName;
        // Null attributes leave the print dialog's settings at their defaults.
        printManager.print(jobname, pda, null);
    }


    /**
     * Runs the permission check for get_order_pdf off the UI thread. In onPostExecute it then
     * dispatches to the download (mode 1) or the print fetch (mode 2).
     */
    private class PdfRequestTask extends AsyncTask<Void, Void, JSONObject> {

        int mode = 0;

        PdfRequestTask(int mode) {
            this.mode = mode;
            // Each task replaces the shared dialog, so the field always holds the dialog of the
            // latest task. The print message overrides the download message in mode 2.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getResources().getString(R.string.download_preparing));
            if (mode == 2) {
                progressDialog.setMessage(context.getResources().getString(R.string.print_preparing));
            }

            // Cancelling the dialog stops this task and also any Ion fetch that print mode has
            // already started.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    PdfRequestTask task = PdfRequestTask.this;
                    task.cancel(true);
                    Cancellable dTask = pendingTask;
                    if (dTask != null)
                        dTask.cancel();
                }
            });
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            RequestParams reqParams = new RequestParams();
            reqParams.put("call_function", "test_config");
            reqParams.put("check_permission", "get_order_pdf");

            ModuleConnector moduleConnector = new ModuleConnector();
            moduleConnector.setActivity(activity);
            moduleConnector.setParams(reqParams);
            moduleConnector.setModule(MainApp.getInstance().getCurrentConnection());
            moduleConnector.setShowErrorDialog(true);

            ApiResponse response = moduleConnector.execute();
            // The connection returned with the response replaces the current one, and the later
            // URL building in downloadOrderPdf and fetchOrderPdf reads it.
            MainApp.getInstance().setCurrentConnection(response.connection);

            return response.json;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            ModuleUpdateChecker maChecker = ModuleUpdateChecker.getInstance();
            // The module support check runs before the response is examined; if it fails, the
            // upgrade dialog is shown and the response is ignored.
            if (!maChecker.isModuleSupported(5001)) {
                progressDialog.dismiss();
                maChecker.showUpgradeDialog(activity, context, 5001);
                return;
            }

            // A null response, or one without the "test" key, skips both modes and ends in the
            // generic error toast below.
            if (json != null && json.has("test")) {

                try {
                    // Only permission_granted equal to 0 blocks the request; a missing key or any
                    // other value lets it proceed. A JSONException here is only logged and the
                    // flow continues.
                    if (json.has("permission_granted") && json.getInt("permission_granted") == 0) {
                        progressDialog.dismiss();
                        ((ParentActivity) activity).showToast(activity.getResources().getString(R.string.conn_error_action_forbidden));
                        return;
                    }
                } catch (JSONException e) {
                    Timber.e(e);
                }

                // Download mode closes the dialog at once because DownloadManager shows its own
                // notification. Print mode leaves it open so the Ion fetch can drive its progress.
                if (this.mode == 1) {
                    progressDialog.dismiss();
                    downloadOrderPdf(orderId, context, activity);
                    return;
                } else if (this.mode == 2) {
                    fetchOrderPdf(orderId);
                    return;
                }
            }
            // Reached for a null or test-less response, or for a mode other than 1 or 2.
            progressDialog.dismiss();
            ((ParentActivity) activity).showToast(activity.getResources().getString(R.string.some_error_occured));
        }
    }

    /**
     * Fallback used below API 19: opens PrintDialogActivity with the file URI typed as
     * application/pdf and the title as an extra.
     */
    private void openPdfInActivity(String filePath, String title, Context context) {
        Intent intent = new Intent(context, PrintDialogActivity.class);
        intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/pdf");
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    /**
     * Lazily creates the shared instance. The fields it holds are overwritten by each
     * startDownload or startPrint call.
     */
    public static OrderPdfHelper getInstance() {
        if (instance == null)
            instance = new OrderPdfHelper();

        return instance;
    }

    /**
     * If an earlier fetch is still pending, this call only cancels it and closes the dialog, and
     * no new request is made.
     */
    private void fetchOrderPdf(int orderId) {
        if (pendingTask != null && !pendingTask.isCancelled()) {
            cancelAndDismiss();
            return;
        }
        RequestParams params = new RequestParams();
        params.put("call_function", "get_order_pdf");
        params.put("order_id", String.valueOf(orderId));

        ModuleConnector moduleConnector = new ModuleConnector();
        moduleConnector.setModule(MainApp.getInstance().getCurrentConnection());
        RequestParams requestParams = moduleConnector.addCommonParams(params);

        // The file is written to the app's cache directory under the same name used for downloads.
        String localFilename = context.getResources().getString(R.string.title_order_details) + " #" + orderId + ".pdf";
        String localFilepath = context.getCacheDir().getPath();
        final File pdf = new File(localFilepath, localFilename);

        final String url = MainApp.getInstance().getCurrentConnection().getUrl() + "&" + requestParams.toString();
        Timber.i("Request print order PDF (ION): " + url);

        pendingTask = Ion.with(context)
                .load(url)
                .setTimeout(60000)
                .progressDialog(progressDialog)
                .progressHandler(new ProgressCallback() {
                    @Override
                    public void onProgress(long progress, long total) {
                        // Example: 512 of 2048 bytes gives (512 * 100) / 2048 = 25 percent;
                        // multiplying before dividing keeps integer precision.
                        int percent = (int) ((progress * 100) / total);
                        if (progressDialog != null) {
                            progressDialog.setIndeterminate(false);
                            progressDialog.setMax(100);
                            progressDialog.setProgress(percent);
                        }
                    }
                })
                .write(pdf)
                .setCallback((e, f) -> {
                    // Both branches close the dialog and clear pendingTask first; only the
                    // uncancelled branch goes on to report an error or print.
                    if (pendingTask.isCancelled()) {
                        cancelAndDismiss();
                    } else {
                        cancelAndDismiss();

                        if (e != null) {
                            ((ParentActivity) activity).showToast(activity.getResources().getString(R.string.some_error_occured) + " " + e.getMessage());
                            return;
                        }

                        // File downloaded successfully
                        ((ParentActivity) activity).showToast("File download complete");
                        String path = pdf.getPath();

                        // The print framework exists from KitKat on; older devices open the file
                        // in PrintDialogActivity instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            printPdfFile(path, localFilename, context);
                        } else {
                            openPdfInActivity(path, localFilename, context);
                        }
                    }
                });
    }

    /**
     * Support method to cancel and dismiss current request task and dialog.
     */
    private void cancelAndDismiss() {
        // Requires pendingTask to be non-null; both callers reach this only when a fetch has been
        // started.
        pendingTask.cancel();
        // Clearing the field lets the next fetchOrderPdf call start a new request instead of
        // cancelling.
        pendingTask = null;
        progressDialog.dismiss();
    }
}
