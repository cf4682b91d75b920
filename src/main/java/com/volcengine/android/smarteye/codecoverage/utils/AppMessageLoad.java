/*
 * Reads build details from the asset byte_cov/main.properties once, in the constructor, and keeps
 * the repo id, product name, branch and commit for the coverage upload. Each field starts as an
 * empty string and is replaced only when its property is present and non-empty, so the getters
 * never return null. If the asset cannot be opened or parsed, one log line is written and every
 * field stays empty.
 */
package com.volcengine.android.smarteye.codecoverage.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.volcengine.android.smarteye.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 本文件用于读取assets中的properties文件制定参数
 */
public class AppMessageLoad {

    private final static String LOGTAG = "CoverageMonitor";
    private String repoName = "";
    private String repoId = "";
    private String commitId = "";
    private String branchName = "";

    /**
     * load message in application for jacoco file uploading
     */

    public AppMessageLoad(Context context) {
        jacocoHostMessageLoad(context);
    }

    public String getRepoName() {
        return repoName;
    }

    public String getCommitId() {
        return commitId;
    }

    public String getRepoId() {
        return repoId;
    }

    public String getBranchName() {
        return branchName;
    }

    /**
     * 读取应用下配置文件
     *
     * @param mContext 获取上下文
     */

    private void jacocoHostMessageLoad(Context mContext) {
        try {
            // load assets中的byte_cov/main.properties配置文件
            InputStream reader = null;
            Properties byteCovProperties = new Properties();
            AssetManager assetManager = mContext.getAssets();
            try {
                // The path is relative to the assets root, and open throws IOException when the
                // file is not packaged.
                reader = assetManager.open("byte_cov/main.properties");
                byteCovProperties.load(reader);
            } catch (IOException ex) {
                LogUtils.i(LOGTAG, "host message byte_cov/main.properties load error!");
                // Returning here skips the property copying, but the finally block still runs and
                // closes the reader if it was opened.
                return;
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }

            // Passing "" as the default makes a missing key and an empty value behave the same:
            // the field keeps its empty string.
            if (!byteCovProperties.getProperty("GITREPO_ID", "").equals("")) {
                repoId = byteCovProperties.getProperty("GITREPO_ID");
            }
            if (!byteCovProperties.getProperty("PRODUCT_NAME", "").equals("")) {
                repoName = byteCovProperties.getProperty("PRODUCT_NAME");
            }
            if (!byteCovProperties.getProperty("BRANCH_BUILD", "").equals("")) {
                branchName = byteCovProperties.getProperty("BRANCH_BUILD");
                // Slashes become hyphens, so "feature/login" is stored as "feature-login".
                branchName = branchName.replaceAll("/","-");
            }
            if (!byteCovProperties.getProperty("COMMIT_BUILD", "").equals("")) {
                commitId = byteCovProperties.getProperty("COMMIT_BUILD");
            }
        } catch (IOException e) {
            // Open and load errors are caught by the inner block, so this is reached only when
            // closing the reader fails, after the stream was fully read.
            LogUtils.i(LOGTAG, "host properties load error!");
        }
    }
}
