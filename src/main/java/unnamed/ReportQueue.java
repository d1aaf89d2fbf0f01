package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

/**
 * Persists reports as individual files in the app's files directory. Each
 * report is encrypted with a Keystore-resident AES-GCM key
 * ([KeyStoreKeyProvider]), so the files on disk hold only ciphertext.
 * Every queue operation is synchronized on one lock.
 */
public final class ReportQueue {

    public final File reportDir;
    public final int maxReports;
    public final Object lock;
    public final Lazy<SecretKey> lazyKey;
    public final KeyStoreKeyProvider keyProvider;

    /**
     * The directory is created here, but the Keystore lookup waits until the first encrypt or
     * decrypt. If mkdirs fails, listFiles later returns null and readReports returns an empty
     * list.
     */
    public ReportQueue(@NotNull Context context, int maxReports, @NotNull KeyStoreKeyProvider keyProvider) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(keyProvider, "keyProvider");
        this.maxReports = maxReports;
        this.keyProvider = keyProvider;
        File reportDir = new File(context.getFilesDir(), "flutter_rasp_reports");
        reportDir.mkdirs();
        this.reportDir = reportDir;
        this.lock = new Object();
        // The key is fetched on the first getValue and reused for every file after that.
        this.lazyKey = LazyKt.lazy(() -> loadKey(this));
    }

    /**
     * Encrypts {@code payloadJson} with the Keystore-resident AES-GCM key and
     * writes [EncryptedBlobDecoder.MAGIC], the version byte 1, the IV, then
     * the GCM ciphertext to {@code <reportId>.bin}. Enforces the [maxReports]
     * cap afterwards. Failures are logged, not thrown.
     */
    public final void enqueue(@NotNull String reportId, @NotNull String payloadJson) {
        Intrinsics.checkNotNullParameter(reportId, "reportId");
        Intrinsics.checkNotNullParameter(payloadJson, "payloadJson");
        synchronized (this.lock) {
            try {
                byte[] bytes = payloadJson.getBytes(Charsets.UTF_8);
                Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // No IV is passed, so the provider makes a fresh random IV for each report.
                cipher.init(Cipher.ENCRYPT_MODE, this.lazyKey.getValue());
                byte[] iv = cipher.getIV();
                // The file layout assumes a 12-byte IV. Any other length would move where the
                // ciphertext starts when the file is read back.
                if (iv == null || iv.length != 12) {
                    throw new IllegalArgumentException("unexpected GCM IV");
                }
                byte[] ctWithTag = cipher.doFinal(bytes);
                byte[] blob = ArraysKt.plus(
                    ArraysKt.plus(ArraysKt.plus(EncryptedBlobDecoder.MAGIC, new byte[]{1}), iv),
                    ctWithTag);
                // A file that already exists for the same reportId is overwritten.
                FilesKt.writeBytes(new File(this.reportDir, reportId + ".bin"), blob);
                // Runs while the lock is still held, so pruning cannot interleave with another
                // enqueue, read or delete.
                pruneOldest();
            } catch (Exception ex) {
                Log.w("FlutterRASP", "queue enqueue failed: " + ex.getMessage());
            }
        }
    }

    /** Deletes the first files in [FileAgeComparator] order until at most [maxReports] remain. */
    public final void pruneOldest() {
        // Takes no lock of its own; enqueue calls it with the lock held. Every regular file counts
        // toward the cap, not only .bin files.
        File[] files = this.reportDir.listFiles(ReportQueue::isRegularFile);
        if (files == null || files.length <= this.maxReports) {
            return;
        }
        if (files.length > 1) {
            ArraysKt.sortWith(files, new FileAgeComparator());
        }
        // Example: with maxReports 50 and 53 files, the first 3 in sorted order are deleted.
        int toDelete = files.length - this.maxReports;
        for (int i = 0; i < toDelete; i++) {
            files[i].delete();
        }
    }

    /**
     * Reads and decrypts every queued {@code .bin} file, sorted with
     * [FileAgeComparator], as (report id, payload JSON) pairs.
     * A file that cannot be decrypted is deleted rather than returned;
     * a file that cannot be read is skipped.
     */
    @NotNull
    public final List<Pair<String, String>> readReports() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        synchronized (this.lock) {
            File[] files = this.reportDir.listFiles(ReportQueue::isBinFile);
            if (files == null) {
                return CollectionsKt.emptyList();
            }
            if (files.length > 1) {
                ArraysKt.sortWith(files, new FileAgeComparator());
            }
            ArrayList<Pair<String, String>> reports = new ArrayList<>();
            for (File file : files) {
                byte[] raw;
                Pair<String, String> report = null;
                try {
                    // A file that cannot be read stays on disk and is tried again on the next
                    // call.
                    raw = FilesKt.readBytes(file);
                } catch (Throwable e) {
                    raw = null;
                }
                if (raw != null) {
                    // The key may be fetched for the first time here. A Keystore failure then
                    // leaves readReports as an exception instead of being logged.
                    byte[] bytes = EncryptedBlobDecoder.decrypt(raw, this.lazyKey.getValue());
                    if (bytes == null) {
                        Log.w("FlutterRASP", "queue read: corrupt file " + file.getName() + ", deleting");
                        file.delete();
                    } else {
                        // The id is the file name without ".bin", so passing it to deleteReport
                        // removes this same file.
                        String id = FilesKt.getNameWithoutExtension(file);
                        report = TuplesKt.to(id, new String(bytes, Charsets.UTF_8));
                    }
                }
                if (report != null) {
                    reports.add(report);
                }
            }
            return reports;
        }
    }

    /** Deletes the queued file of {@code reportId}. */
    public final void deleteReport(@NotNull String reportId) {
        Intrinsics.checkNotNullParameter(reportId, "reportId");
        synchronized (this.lock) {
            new File(this.reportDir, reportId + ".bin").delete();
        }
    }

    public static final boolean isBinFile(File file) {
        return file.isFile() && StringsKt.endsWith(file.getName(), ".bin", false);
    }

    public static final boolean isRegularFile(File file) {
        return file.isFile();
    }

    public static final SecretKey loadKey(ReportQueue queue) {
        return queue.keyProvider.getKey();
    }

}
