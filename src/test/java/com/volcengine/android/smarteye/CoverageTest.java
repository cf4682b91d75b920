/*
 * Checks the runtime coverage upload against the local test server while the JaCoCo agent is
 * running. The first test starts the upload through SmartEyeAndroid and polls until the server has
 * recorded it and the local file is gone. The second drives CodeCoverageMonitor directly and
 * expects each failed upload to return false and leave the file in place.
 */
package com.volcengine.android.smarteye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.volcengine.android.smarteye.codecoverage.CodeCoverageMonitor;

import org.junit.Test;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.smarteye.SmartEyeServerStub;

/**
 * Runtime coverage upload, with the JaCoCo agent running.
 */
public class CoverageTest extends HostTestBase {

    /**
     * The upload fields asserted below match this name's "___"-separated parts in order: project
     * id, repo, branch and commit, and "release" gives release_mode "true".
     */
    private static final String FILE_NAME = "1024___smarteye-example___feature-precise-test___3f2c1a9___release.ec";

    @Test
    public void startCoverageUploadsTheAgentsDataAndDeletesTheFile() throws Exception {
        SmartEyeAndroid smartEye = SmartEyeAndroid.getInstance(app);
        smartEye.setTestEnv(host);
        smartEye.startCoverage();
        // The test expects this file to be gone once the upload has succeeded.
        final File local = new File(app.getExternalCacheDir(), FILE_NAME);
        waitFor("the upload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions are needed, because the deletion may come after the server has
                // recorded the upload.
                return server.uploads().size() == 1 && !local.exists();
            }
        });
        SmartEyeServerStub.Upload upload = server.uploads().get(0);
        Map<String, String> fields = upload.fields;
        assertEquals("runtime_cov", upload.kind);
        assertEquals("android", fields.get("os"));
        assertEquals("1024", fields.get("project_id"));
        assertEquals("smarteye-example", fields.get("repo_name"));
        assertEquals("3f2c1a9", fields.get("commit_id"));
        assertEquals("feature-precise-test", fields.get("branch_name"));
        assertEquals("true", fields.get("release_mode"));
        assertEquals(FILE_NAME, upload.file.getName());
        // The uploaded data must record hits for JacocoUtils, read back with classesIn.
        assertTrue(classesIn(upload.file).contains("com/volcengine/android/smarteye/codecoverage/JacocoUtils"));
    }

    @Test
    public void aFailedUploadKeepsTheFileForTheNextTry() throws Exception {
        // Nothing listens on this port, so the upload's connection fails.
        SmartEyeAndroid.getInstance(app).setTestEnv(deadHost());
        File dir = temp.newFolder("cache");
        CodeCoverageMonitor monitor = new CodeCoverageMonitor(dir.getPath(), app);
        // Writes the data file into the given folder before returning, which the assertion below
        // relies on.
        monitor.dataWriteNow();
        File written = new File(dir, FILE_NAME);
        assertTrue(written.exists());

        assertFalse(monitor.dataUpload());
        assertTrue(written.exists());

        // A server that answers with an error status fails the same way.
        SmartEyeAndroid.getInstance(app).setTestEnv(host + "missing/");
        assertFalse(monitor.dataUpload());
        assertTrue(written.exists());
        // Neither failed try counted as an upload on the server.
        assertTrue(server.uploads().isEmpty());
    }
}
