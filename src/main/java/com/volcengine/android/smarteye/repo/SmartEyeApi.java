/*
 * Retrofit declaration of three endpoints: listing test plans for a project, repo and user,
 * listing one plan's cases, and uploading one case's coverage file as multipart. Each call returns
 * an RxJava Observable, so no request is sent until it is subscribed.
 */
package com.volcengine.android.smarteye.repo;

import com.volcengine.android.smarteye.data.ResultData;
import com.volcengine.android.smarteye.data.TestCase;
import com.volcengine.android.smarteye.data.TestPlan;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

import rx.Observable;

public interface SmartEyeApi {

    /**
     * Each argument becomes a URL query parameter, and Retrofit leaves out any parameter whose
     * value is null.
     */
    @GET("/smarteye/api/v1/precise_test/case_plan")
    Observable<ResultData<TestPlan>> loadUnfinishPlan(
            @Query("project_id") String projectId,
            @Query("repo_name") String repoName,
            @Query("user") String user);


    @GET("/smarteye/api/v1/precise_test/cases")
    Observable<ResultData<TestCase>> loadTestCases(
            @Query("project_id") String projectId,
            @Query("repo_name") String repoName,
            @Query("user") String user,
            @Query("plan_id") String planId);

    /**
     * Each named part is sent as its own form field. The file part carries its own name and
     * headers inside MultipartBody.Part, so its annotation has no name.
     */
    @Multipart
    @POST("/smarteye/api/v1/precise_test/case_upload")
    Observable<String> uploadCase(
            @Part("project_id") RequestBody projectId,
            @Part("repo_name") RequestBody repoName,
            @Part("user") RequestBody user,
            @Part("plan_id") RequestBody planId,
            @Part("case_id") RequestBody caseId,
            @Part("os") RequestBody os,
            @Part("commit_id") RequestBody commitId,
            @Part MultipartBody.Part file);

}
