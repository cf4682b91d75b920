/*
 * Records coverage for each test case. endRecord dumps and resets the JaCoCo counters, then a new
 * thread writes the bytes to an .ec file in the smart_eye folder and passes it to SmartEyeRepo for
 * upload. The started flag is the shared state: endRecord throws unless startRecord was called
 * after the last endRecord or resetState.
 */
package com.volcengine.android.smarteye.repo;

import android.content.Context;

import com.volcengine.android.smarteye.data.TestCaseWithStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class SmartEyeMonitor {

    private JacocoCollector jacocoCollector;
    private SmartEyeApi smartEyeApi;

    private boolean started = false;
    private Context context;
    private File cacheDir;

    public SmartEyeMonitor(Context context, SmartEyeApi smartEyeApi) {
        jacocoCollector = new JacocoCollector();
        this.context = context;
        this.smartEyeApi = smartEyeApi;

        // getExternalFilesDir returns null when shared storage is unavailable. cacheDir then stays
        // null, and doReport neither writes nor uploads.
        File filesDir = context.getExternalFilesDir(null);
        if (filesDir == null) {
            return;
        }
        String path = filesDir.getPath();
        // This keeps exactly one separator between the directory and the folder name.
        if (!path.endsWith("/")) {
            path += "/";
        }
        cacheDir = new File(path + "smart_eye");
        if (!cacheDir.exists()) {
            // mkdir creates only the last level, and its result is not checked.
            cacheDir.mkdir();
        }
    }

    /**
     * Clears the agent's counters so the next dump covers only code run after this call, and drops
     * any pending start.
     */
    public void resetState() {
        jacocoCollector.reset();
        started = false;
    }

    /**
     * The case is not stored and the agent is not reset here. The dump in endRecord therefore
     * covers everything since the last resetState or endRecord.
     */
    public void startRecord(TestCaseWithStatus testCase) {
        started = true;
    }

    public void endRecord(final TestCaseWithStatus curTestCase) throws Exception {
        if (!started) {
            throw new Exception("not start");
        }
        // The dump resets the counters, so the next recording starts from zero. If the agent is
        // unavailable, null is passed on, the write fails with an exception that is only printed,
        // and the upload is still attempted.
        byte[] jacocoArray = jacocoCollector.collect(true);
        started = false;
        doReport(curTestCase, jacocoArray);
    }

    private void doReport(final TestCaseWithStatus curTestCase, final byte[] jacocoArray) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // For a case id "c1" and a time of 123 ms, the file becomes smart_eye/c1_t_123.ec.
                // The timestamp keeps repeated recordings of one case from sharing a file.
                String timeStamp = System.currentTimeMillis() + "";

                // With no external storage, cacheDir is null and the dump is discarded without
                // writing or uploading.
                if (cacheDir != null) {
                    String path = cacheDir.getPath();
                    if (!path.endsWith("/")) {
                        path += "/";
                    }
                    String cacheFilePath = path + curTestCase.testCase.caseId + "_t_" + timeStamp + ".ec";
                    try {
                        writeCoverageData(cacheFilePath, jacocoArray);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    File cacheFile = new File(cacheFilePath);

                    // The upload is still called when the write failed, so the file may be
                    // missing, empty or partial.
                    SmartEyeRepo.getInstance(context).uploadCase(curTestCase, cacheFile);
                }
            }
        }).start();
    }

    /**
     * Appends jacocoData to the file and creates the file if it is absent. Errors while opening or
     * writing propagate, while a failure closing dstream is only printed.
     */
    public static void writeCoverageData(String covFilePath,
                                         byte[] jacocoData) throws Exception {
        OutputStream dstream = null;
        try {
            FileChannel fc = null;
            try {
                fc = new FileOutputStream(covFilePath, true).getChannel();

                dstream = new FileOutputStream(covFilePath, true);
                dstream.write(jacocoData);

            } catch (FileNotFoundException fnfe) {
                throw fnfe;
            } catch (IOException ioe) {
                throw ioe;
            } finally {
                if (fc != null) {
                    fc.close();
                }
            }
        } catch (Throwable e) {
            throw e;
        } finally {
            try {
                if (null != dstream) {
                    dstream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
