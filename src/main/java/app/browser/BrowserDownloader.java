/*
 * Runs a browser file download in stages: a confirmation dialog, a background fetch into a
 * temporary file in the app cache, a system document picker, and a background copy into the chosen
 * document. The fields confirmDialog, downloadTask, pendingFile and saving show which stage is
 * active, and onDownloadRequested refuses a new download while any of them is set. Worker threads
 * post back through runOnUiThread, and each callback compares its task with downloadTask, so
 * results from a cancelled or replaced task are dropped. The host activity must forward
 * onActivityResult here, and cancelAll removes any cached file still waiting for a destination.
 */
package app.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public final class BrowserDownloader {
  public final Activity activity;
  public AlertDialog confirmDialog;
  public FileDownloader downloadTask;
  public ProgressDialog progressDialog;
  /**
   * Cached download that has been handed over from the fetch and is waiting for the picker result;
   * it is deleted on cancel or on a refused save.
   */
  public File pendingFile;
  /**
   * True from an accepted picker result until showSaveResult runs on the UI thread, so new
   * downloads stay blocked while the copy runs.
   */
  public boolean saving;

  public BrowserDownloader(Activity activity) {
    this.activity = activity;
  }

  public boolean isSaving() {
    return saving;
  }

  public void onDownloadRequested(
      String url,
      String userAgent,
      String contentDisposition,
      String mimeType,
      long declaredLength,
      String proxyHost) {
    // All four stage markers are checked, so only one download can be anywhere between
    // confirmation and the end of saving.
    if (downloadTask != null || pendingFile != null || saving || confirmDialog != null) {
      showToast("Дождитесь завершения текущей загрузки");
      return;
    }
    try {
      // Validation signals refusal by throwing, and any exception here becomes the HTTPS-only
      // message.
      FileDownloader.validateDownloadUrl(url);
    } catch (Exception e) {
      showToast("Можно скачать только файл по HTTPS-ссылке");
      return;
    }
    if (!FileDownloader.isValidProxy(proxyHost)) {
      showToast(
          "Скачивание через HTTPS/SOCKS-прокси пока не поддерживается. Прямое соединение не используется.");
      return;
    }
    // Files larger than 2 GiB are refused.
    if (declaredLength > 2147483648L) {
      // Reached only when the declared length is strictly above 2147483648 bytes; a zero or
      // negative length, or exactly 2 GiB, goes on.
      showToast("Файл больше 2 ГБ");
      return;
    }
    String fileName =
        FileDownloader.sanitizeFileName(
            URLUtil.guessFileName(url, contentDisposition, mimeType));
    // A name ending in .apk always gets the package MIME type; otherwise the given type must be a
    // bare type/subtype, so "text/html; charset=utf-8" fails the pattern and falls back to
    // application/octet-stream.
    String resolvedMime = fileName.toLowerCase(Locale.ROOT).endsWith(".apk")
        ? "application/vnd.android.package-archive"
        : mimeType != null && mimeType.matches("[\\w.+-]+/[\\w.+-]+")
            ? mimeType
            : "application/octet-stream";
    confirmDialog =
        new AlertDialog.Builder(activity)
            .setTitle("Скачать файл?")
            .setMessage(
                fileName
                    + "\n"
                    + Uri.parse(url).getHost()
                    + "\n\nСохранённый файл останется на телефоне после закрытия приватного браузера.")
            .setNegativeButton("Отмена", null)
            .setPositiveButton(
                "Скачать",
                (dialog, which) ->
                    startDownload(url, userAgent, fileName, resolvedMime, proxyHost))
            .create();
    // FLAG_SECURE keeps the dialog out of screenshots and recent-app previews.
    confirmDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    // Clearing the field on any dismissal releases the guard above.
    confirmDialog.setOnDismissListener(dialog -> confirmDialog = null);
    confirmDialog.show();
  }

  public final void startDownload(
      String url,
      String userAgent,
      String fileName,
      String mimeType,
      String proxyHost) {
    // The cookie is read here and passed to the worker together with the request.
    String cookie = CookieManager.getInstance().getCookie(url);
    // The local copy is the identity that later callbacks compare with downloadTask.
    FileDownloader task = downloadTask = new FileDownloader();
    progressDialog = new ProgressDialog(activity);
    progressDialog.setTitle("Скачивание файла");
    progressDialog.setMessage(fileName);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progressDialog.setIndeterminate(true);
    // Back and outside touches do not close the dialog; only its Cancel button does, through
    // cancelDownload.
    progressDialog.setCancelable(false);
    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Отмена", (dialog, which) -> cancelDownload());
    progressDialog.getWindow().addFlags(
        WindowManager.LayoutParams.FLAG_SECURE
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    progressDialog.show();
    new Thread(
            () -> downloadToCache(task, url, userAgent, cookie, proxyHost, mimeType, fileName),
            "browser-download")
        .start();
  }

  public final void downloadToCache(
      FileDownloader task,
      String url,
      String userAgent,
      String cookie,
      String proxyHost,
      String mimeType,
      String fileName) {
    File temp = null;
    try {
      File cacheDir = new File(activity.getCacheDir(), "browser_downloads");
      if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
        throw new IOException("Cannot create download cache");
      }
      temp = File.createTempFile("download-", ".part", cacheDir);
      // A one-element array lets the progress lambda record the last post time; starting at 0 lets
      // the first callback through.
      final long[] lastProgressAt = {0L};
      try (FileOutputStream output = new FileOutputStream(temp)) {
        task.download(
            url,
            userAgent,
            cookie,
            proxyHost,
            output,
            (loaded, declaredLength) ->
                throttleProgress(lastProgressAt, task, loaded, declaredLength));
      }
      // Ownership of the file passes to requestSaveLocation, and clearing temp afterwards keeps
      // the catch block from deleting it.
      File saved = temp;
      activity.runOnUiThread(() -> requestSaveLocation(task, saved, mimeType, fileName));
      temp = null;
    } catch (Exception e) {
      // A failure in creating the directory or file, in the download or in closing the stream
      // removes the partial file.
      if (temp != null) temp.delete();
      activity.runOnUiThread(() -> onDownloadFailed(task));
    }
  }

  // Progress updates reach the UI thread at most once every 200 ms.
  public final void throttleProgress(long[] lastUpdate, FileDownloader source, long loaded, long total) {
    long now = SystemClock.elapsedRealtime();
    // With callbacks at 1000, 1150 and 1210 ms, posts happen at 1000 and 1210; the one at 1150 is
    // only 150 ms after the last post.
    if (now - lastUpdate[0] >= 200) {
      lastUpdate[0] = now;
      activity.runOnUiThread(() -> onDownloadProgress(source, total, loaded));
    }
  }

  public final void onDownloadProgress(FileDownloader source, long total, long loaded) {
    if (downloadTask != source || progressDialog == null) return;
    // A total of zero or less means the size is unknown, so the bar stays indeterminate; 512 of
    // 2048 bytes shows as 25.
    progressDialog.setIndeterminate(total <= 0);
    if (total > 0) {
      progressDialog.setProgress((int) (loaded * 100 / total));
    }
  }

  public final void requestSaveLocation(FileDownloader source, File file, String mimeType, String fileName) {
    // If the task was cancelled or replaced, or the activity is gone, nothing will save the file,
    // so it is deleted.
    if (downloadTask != source || activity.isDestroyed()) {
      file.delete();
      return;
    }
    downloadTask = null;
    dismissProgress();
    // pendingFile takes over the role of downloadTask as the busy marker.
    pendingFile = file;
    try {
      Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE)
          .setType(mimeType)
          .putExtra(Intent.EXTRA_TITLE, fileName);
      activity.startActivityForResult(intent, SAVE_FILE_REQUEST);
    } catch (RuntimeException e) {
      deletePendingFile();
      showToast("Не удалось открыть выбор папки для сохранения");
    }
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The pending file is taken and cleared first, so each result is handled once.
    File file = pendingFile;
    pendingFile = null;
    if (file == null) return;
    if (requestCode != SAVE_FILE_REQUEST || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
      file.delete();
      return;
    }
    Uri uri = data.getData();
    // saving is set before the worker starts, so the guard also covers the copy.
    saving = true;
    new Thread(() -> saveToUri(file, uri), "browser-save-file").start();
  }

  // Copies the cached file to the chosen document; on failure the partly written document is removed.
  public final void saveToUri(File file, Uri uri) {
    boolean success = false;
    try {
      try (FileInputStream input = new FileInputStream(file);
           OutputStream output =
               activity.getContentResolver().openOutputStream(uri, "wt")) {
        // "wt" opens the document for writing and truncates it; a null stream counts as a failure.
        if (output == null) throw new IOException("Cannot open destination");
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
          output.write(buffer, 0, read);
        }
        output.flush();
      }
      success = true;
    } catch (Exception e) {
      try {
        DocumentsContract.deleteDocument(activity.getContentResolver(), uri);
      } catch (Exception ignored) {
      }
    } finally {
      // The cached copy is removed whether or not the copy succeeded.
      file.delete();
    }
    boolean saved = success;
    activity.runOnUiThread(() -> showSaveResult(saved));
  }

  public final void showSaveResult(boolean success) {
    // saving is cleared even when the activity is destroyed; the toast is shown only while it is
    // alive.
    saving = false;
    if (!activity.isDestroyed()) {
      showToast(success ? "Файл сохранён" : "Не удалось сохранить файл");
    }
  }

  public final void onDownloadFailed(FileDownloader source) {
    if (downloadTask != source || activity.isDestroyed()) return;
    downloadTask = null;
    dismissProgress();
    showToast("Не удалось скачать файл. Проверьте соединение и свободное место, затем повторите.");
  }

  /**
   * Detaching the task here makes its later callbacks stale, so a file it finishes is deleted in
   * requestSaveLocation.
   */
  public void cancelDownload() {
    if (confirmDialog != null) {
      confirmDialog.dismiss();
      confirmDialog = null;
    }
    FileDownloader current = downloadTask;
    downloadTask = null;
    if (current != null) {
      // The task is cancelled on its own thread rather than on the UI thread.
      new Thread(current::cancel, "cancel-browser-download").start();
      showToast("Загрузка отменена");
    }
    dismissProgress();
  }

  public final void dismissProgress() {
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  /**
   * A copy already in progress (saving) is not interrupted.
   */
  public void cancelAll() {
    cancelDownload();
    deletePendingFile();
  }

  public final void deletePendingFile() {
    if (pendingFile != null) {
      pendingFile.delete();
      pendingFile = null;
    }
  }

  public final void showToast(String message) {
    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
  }

  private static final int SAVE_FILE_REQUEST = 7314;
}
