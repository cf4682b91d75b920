/*
 * Sends a local coverage file as a multipart POST to the configured host, along with project,
 * repo, commit, branch and release-mode fields. The file is deleted once the send returns.
 * uploadCovFile checks that the file exists and turns any failure into false. uploadCov builds and
 * sends the request and logs the response body.
 */
package com.volcengine.android.smarteye.codecoverage.utils;

import android.support.annotation.Keep;
import android.text.TextUtils;

import com.volcengine.android.smarteye.utils.ConfigUtils;
import com.volcengine.android.smarteye.utils.LogUtils;

import java.io.File;

/**
 * 数据上传
 */
@Keep
public class DataUploadUtils {

    /**
     * 上传云端
     *
     * @param covFilePath 覆盖率文件路径
     */
    public static boolean uploadCovFile(String covFilePath, String projectId, String repoName, String commitId, String branchName, boolean releasemode) {
        File file = new File(covFilePath);
        if (file.exists()) {
            try {
                uploadCov(file, projectId, repoName, commitId, branchName,releasemode);
                // The delete runs only after send() returns without throwing, so the file stays on
                // disk after a failed upload. The delete's own result is ignored.
                file.delete();
                return true;
            } catch (Throwable e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }

    }

    private static String uploadCov(File file,
                                    String projectId,
                                     String repoName,
                                     String commitId,
                                     String branchName,boolean releasemode) throws Exception {
        // The host is concatenated with no separator, so it has to end with "/" for the path to
        // join correctly.
        String url = ConfigUtils.getInstance().getHost() + "smarteye/api/v1/data/runtime_cov";
        HttpPostUtil httpPostUtil = new HttpPostUtil(url);
        httpPostUtil.addFileParameter("cov_file", file);
        httpPostUtil.addTextParameter("os", "android");
        httpPostUtil.addTextParameter("project_id", projectId);
        httpPostUtil.addTextParameter("repo_name", repoName);
        httpPostUtil.addTextParameter("commit_id", commitId);
        httpPostUtil.addTextParameter("branch_name", branchName);
        httpPostUtil.addTextParameter("release_mode", String.valueOf(releasemode));
        byte[] b = httpPostUtil.send();
        // The response bytes are decoded with the platform default charset.
        String result = new String(b);
        // An empty body is logged as success, and any non-empty body is logged as it is.
        LogUtils.d(DataUploadUtils.class.getSimpleName(), TextUtils.isEmpty(result) ? "覆盖率 上报成功" : result);
        return result;
    }
}
