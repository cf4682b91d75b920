/*
 * Singleton repository that holds the recording screen's state in RxJava BehaviorSubjects and
 * drives it through network calls and local persistence. These subjects hold the user name, the
 * loading flag, the error text, the test plans, the chosen plan id, the case list and the current,
 * previous and next cases. Network calls run on a new thread and deliver results on the Android
 * main thread, where they update the subjects. The user name, the chosen plan id and a paused case
 * are kept in SharedPreferences. setAppMessageLoad must be called before any network call, because
 * each call reads repo and commit values from that config.
 */
package com.volcengine.android.smarteye.repo;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.volcengine.android.smarteye.codecoverage.utils.AppMessageLoad;
import com.volcengine.android.smarteye.data.ResultData;
import com.volcengine.android.smarteye.data.TestCase;
import com.volcengine.android.smarteye.data.TestCaseWithStatus;
import com.volcengine.android.smarteye.data.TestPlan;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

/**
 * One shared instance per process, built by getInstance through the private constructor.
 */
public class SmartEyeRepo {
  private Context context;
  private SmartEyeApi smartEyeApi;
  private SharedPreferences sharedPreferences;
  private AppMessageLoad config;

  /**
   * Starts as an empty string, so the equals checks in the constructor and in setName always have
   * a non-null value to compare.
   */
  public BehaviorSubject<String> _myName = BehaviorSubject.create("");
  public BehaviorSubject<Boolean> loading = BehaviorSubject.create(false);
  public BehaviorSubject<String> message = BehaviorSubject.create("");//展示在界面上的错误信息
  public BehaviorSubject<List<TestPlan>> _myTestPlan = BehaviorSubject.create(new ArrayList<TestPlan>());
  public BehaviorSubject<String> _currentPlanId = BehaviorSubject.create("");
  /**
   * Created with no initial value, so getValue returns null until the first suite loads, and each
   * reader checks for that.
   */
  public BehaviorSubject<List<TestCaseWithStatus>> _testCasesWithStatus = BehaviorSubject.create();
  /**
   * The three case subjects also start empty, and nextCase can later push null into the previous
   * and next subjects.
   */
  public BehaviorSubject<TestCaseWithStatus> preTestCase = BehaviorSubject.create();
  public BehaviorSubject<TestCaseWithStatus> nextTestCase = BehaviorSubject.create();
  public BehaviorSubject<TestCaseWithStatus> currentTestCase = BehaviorSubject.create();

  private SmartEyeMonitor smartEyeMonitor;

  /**
   * Keeps only the application context, so the singleton holds no reference to the caller's
   * context. It then restores the saved user name and any paused case from preferences.
   */
  private SmartEyeRepo(Context context) {
    this.context = context.getApplicationContext();
    smartEyeApi = new ApiManager().getSmartEyeApi();
    sharedPreferences = context.getSharedPreferences("base_smart_eye_api", Context.MODE_PRIVATE);
    String name = sharedPreferences.getString(KEY_MY_NAME, "");
    smartEyeMonitor = new SmartEyeMonitor(this.context, smartEyeApi);
    if (!_myName.getValue().equals(name)) {
      _myName.onNext(name);
    }
    // An empty stored string makes Gson return null, so nothing is emitted when no case was saved.
    // The JSON is parsed twice, once for the check and once for the value.
    if (restoreRecordingTestCase() != null) {
      currentTestCase.onNext(new TestCaseWithStatus(restoreRecordingTestCase()));
    }
  }

  /**
   * Serializes the whole case as JSON under KEY_PAUSE_CASE, and apply writes it asynchronously.
   */
  public void saveRecordingTestCase(TestCase testCase) {
    sharedPreferences.edit().putString(KEY_PAUSE_CASE, new Gson().toJson(testCase)).apply();
  }

  public TestCase restoreRecordingTestCase() {
    String caseInfo = sharedPreferences.getString(KEY_PAUSE_CASE, "");
    return new Gson().fromJson(caseInfo, TestCase.class);
  }

  private static SmartEyeRepo smartEyeRepo = null;

  /**
   * The context from the first call builds the instance, and contexts passed in later calls are
   * ignored.
   */
  public static synchronized SmartEyeRepo getInstance(Context context) {
    if (smartEyeRepo == null) {
      smartEyeRepo = new SmartEyeRepo(context);
    }
    return smartEyeRepo;
  }

  public void setAppMessageLoad(AppMessageLoad config) {
    this.config = config;
  }

  public AppMessageLoad getConfig() {
    return config;
  }

  /**
   * Resets the monitor, marks the case RECORDING and publishes it before starting the monitor. If
   * anything throws, the published current case goes back to NOT_RECORD and the exception is
   * rethrown to the caller.
   */
  public void startRecord(TestCaseWithStatus testCase) {
    try {
      smartEyeMonitor.resetState();
      testCase.status = TestCaseWithStatus.RECORDING;
      currentTestCase.onNext(testCase);
      smartEyeMonitor.startRecord(testCase);
    } catch (Exception e) {
      TestCaseWithStatus current = currentTestCase.getValue();
      if (current != null) {
        current.status = TestCaseWithStatus.NOT_RECORD;
        currentTestCase.onNext(current);
      }
      throw e;
    }
  }

  /**
   * The name is stored only when it changes, but the plans are reloaded on every call.
   */
  public void setName(String username) {
    if (!_myName.getValue().equals(username)) {
      _myName.onNext(username);
      sharedPreferences.edit().putString(KEY_MY_NAME, username).apply();
    }
    loadTestPlan();
  }

  /**
   * Loads the saved plan's suite only if that plan is still among the loaded plans. For example, a
   * saved "p2" with plans p1 and p2 loads p2, while a saved "p9" loads nothing. No listener is
   * passed.
   */
  public void preloadTestCase() {
    String planId = sharedPreferences.getString(KEY_PLAN_ID, "");
    String preloadPlanId = "";
    if (!TextUtils.isEmpty(planId) && _myTestPlan.getValue() != null) {
      for (int i = 0; i < (_myTestPlan.getValue().size()); i++) {
        TestPlan testPlan = _myTestPlan.getValue().get(i);
        if (planId.equals(testPlan.id)) {
          preloadPlanId = planId;
        }
      }
    }
    if (!TextUtils.isEmpty(preloadPlanId)) {
      loadTestSuite(planId, null);
    }
  }

  public void loadTestPlan() {
    String user = _myName.getValue();
    loading.onNext(true);
    // config must be set through setAppMessageLoad before this runs. Loading is cleared before
    // the plans are emitted, so the saved plan's preload that they trigger is not dropped.
    smartEyeApi.loadUnfinishPlan(config.getRepoId(), config.getRepoName(), user)
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<ResultData<TestPlan>>() {
          @Override
          public void onCompleted() {
            loading.onNext(false);
          }

          @Override
          public void onError(Throwable e) {
            e.printStackTrace();
            loading.onNext(false);
            message.onNext("获取测试计划失败");
          }

          @Override
          public void onNext(ResultData<TestPlan> testPlanResultData) {
            loading.onNext(false);
            _myTestPlan.onNext(testPlanResultData.data);
          }
        });
  }

  /**
   * Sends the case file with repo, commit, user, plan and case ids as multipart parts. The plan id
   * comes from _currentPlanId, which loadTestSuite sets.
   */
  public void uploadCase(TestCaseWithStatus curTestCase, File file) {
    String user = _myName.getValue();
    String planId = _currentPlanId.getValue();
    RequestBody repoId = RequestBody.create(MediaType.parse("multipart/form-data"), config.getRepoId());
    RequestBody repoName = RequestBody.create(MediaType.parse("multipart/form-data"), config.getRepoName());
    RequestBody commitId = RequestBody.create(MediaType.parse("multipart/form-data"), config.getCommitId());
    RequestBody.create(MediaType.parse("multipart/form-data"), config.getBranchName());
    RequestBody os = RequestBody.create(MediaType.parse("multipart/form-data"), "android");
    RequestBody userName = RequestBody.create(MediaType.parse("multipart/form-data"), user);
    RequestBody case_id = RequestBody.create(MediaType.parse("multipart/form-data"), curTestCase.testCase.caseId);
    RequestBody plan_Id = RequestBody.create(MediaType.parse("multipart/form-data"), planId);
    RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"),
        file);
    MultipartBody.Part requestFilePart = MultipartBody.Part.createFormData("case_file", file.getName(), requestFile);
    smartEyeApi.uploadCase(repoId, repoName, userName, plan_Id, case_id, os, commitId, requestFilePart)
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<String>() {
          @Override
          public void onCompleted() {
          }

          @Override
          public void onError(Throwable e) {
            e.printStackTrace();
            // On failure it is the currently published case that is reset to NOT_RECORD, not the
            // curTestCase argument.
            TestCaseWithStatus current = currentTestCase.getValue();
            if (current != null) {
              current.status = TestCaseWithStatus.NOT_RECORD;
              currentTestCase.onNext(current);
            }
          }

          @Override
          public void onNext(String s) {
            // Every list entry with the same caseId gets the new status, and the same list object
            // is re-emitted so subscribers see the change.
            curTestCase.status = TestCaseWithStatus.RECORDED;
            if (_testCasesWithStatus.getValue() != null) {
              List<TestCaseWithStatus> list = _testCasesWithStatus.getValue();
              for (int i = 0; i < list.size(); i++) {
                if (list.get(i).testCase.caseId.equals(curTestCase.testCase.caseId)) {
                  list.get(i).status = curTestCase.status;
                }
              }
              _testCasesWithStatus.onNext(list);
            }
            // After a successful upload it moves on to the next unfinished case, if there is one.
            if (nextTestCase.getValue() != null)
              selectCase(nextTestCase.getValue());
          }
        });
  }

  /**
   * Does nothing when no case is current. Otherwise the monitor is reset and the case is
   * re-published as NOT_RECORD.
   */
  public void cancelTestCase() {
    TestCaseWithStatus current = currentTestCase.getValue();
    if (current != null) {
      smartEyeMonitor.resetState();
      current.status = TestCaseWithStatus.NOT_RECORD;
      currentTestCase.onNext(current);
    }
  }


  /**
   * Marks the case PUBLISHING and asks the monitor to end the recording. Unlike startRecord, an
   * exception here is swallowed after the current case is reverted to NOT_RECORD.
   */
  public void finishTestCase(TestCaseWithStatus testCaseWithStatus) {
    //测试结束、上传
    try {
      testCaseWithStatus.status = TestCaseWithStatus.PUBLISHING;
      smartEyeMonitor.endRecord(testCaseWithStatus);
    } catch (Exception e) {
      TestCaseWithStatus current = currentTestCase.getValue();
      if (current != null) {
        current.status = TestCaseWithStatus.NOT_RECORD;
        currentTestCase.onNext(current);
      }
    }
  }

  /**
   * Recomputes the previous and next neighbours of the current case within the unfinished cases.
   * It returns early while no suite is loaded.
   */
  private void nextCase() {
    if (_testCasesWithStatus.getValue() == null) {
      return;
    }
    List<TestCaseWithStatus> filterList = buildUnCompleteList();
    if (currentTestCase.getValue() != null) {//当前有选中的待录制的case
      int index = filterList.indexOf(currentTestCase.getValue());//拿到下标
      // Positions come from indexOf over the unfinished list, so matching follows
      // TestCaseWithStatus equality. With three unfinished cases and the current one at index 1,
      // previous becomes item 0 and next becomes item 2. The only unfinished case, and an empty
      // list (index -1), land here and clear both. A current case that is not in a non-empty list
      // matches no branch, and both neighbours are left as they were.
      if (index == filterList.size() - 1) {//如果是最后一个
        if (index > 0) {
          preTestCase.onNext(filterList.get(index - 1));
        } else {
          preTestCase.onNext(null);
        }
        nextTestCase.onNext(null);
      } else if (index == 0) {//如果是第一个
        if (index < filterList.size() - 1)
          nextTestCase.onNext(filterList.get(index + 1));
        preTestCase.onNext(null);
      } else if (index > 0 && index < filterList.size()) {
        preTestCase.onNext(filterList.get(index - 1));
        nextTestCase.onNext(filterList.get(index + 1));
      }
    }
  }

  /**
   * Keeps list order and includes only cases whose status is NOT_RECORD or RECORDING. Each entry's
   * status must be non-null, because equals is called on it. An unloaded suite yields an empty
   * list.
   */
  private List<TestCaseWithStatus> buildUnCompleteList() {
    List<TestCaseWithStatus> filterList = new ArrayList<>();
    if (_testCasesWithStatus.getValue() != null) {
      List<TestCaseWithStatus> testCaseWithStatuses = _testCasesWithStatus.getValue();
      for (int i = 0; i < testCaseWithStatuses.size(); i++) {
        if (testCaseWithStatuses.get(i).status.equals(TestCaseWithStatus.NOT_RECORD) || testCaseWithStatuses.get(i).status.equals(TestCaseWithStatus.RECORDING)) {
          filterList.add(testCaseWithStatuses.get(i));
        }
      }
    }
    return filterList;
  }

  /**
   * Forces the case back to NOT_RECORD, so even a recorded case can be recorded again. The
   * matching list entry, found by equals, is updated too. The list is then re-emitted, the case
   * becomes current and its neighbours are recomputed.
   */
  public void selectCase(TestCaseWithStatus testCase) {
    testCase.status = TestCaseWithStatus.NOT_RECORD;
    if (_testCasesWithStatus.getValue() != null) {
      List<TestCaseWithStatus> testCaseWithStatuses = _testCasesWithStatus.getValue();
      int index = testCaseWithStatuses.indexOf(testCase);
      if (index > -1) {
        testCaseWithStatuses.get(index).status = TestCaseWithStatus.NOT_RECORD;
      }
      _testCasesWithStatus.onNext(testCaseWithStatuses);
    }
    currentTestCase.onNext(testCase);
    nextCase();
  }

  /**
   * Returns at once while any load is running. Otherwise it cancels the current case and stores
   * and publishes the plan id before the request, so later uploads use this plan.
   */
  public void loadTestSuite(final String planId, final SuiteLoadStatusListener listener) {
    String user = _myName.getValue();
    if (loading.getValue()) return;
    cancelTestCase();
    sharedPreferences.edit().putString(KEY_PLAN_ID, planId).apply();
    _currentPlanId.onNext(planId);
    loading.onNext(true);
    smartEyeApi.loadTestCases(config.getRepoId(), config.getRepoName(), user, planId)
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<ResultData<TestCase>>() {
          @Override
          public void onCompleted() {

          }

          @Override
          public void onError(Throwable e) {
            e.printStackTrace();
            loading.onNext(false);
            message.onNext("用例获取失败，planId： " + planId);
          }

          @Override
          public void onNext(ResultData<TestCase> testCasesResultData) {
            // Writes the whole response as JSON to standard output.
            System.out.println("response : " + new Gson().toJson(testCasesResultData));
            loading.onNext(false);
            List<TestCase> list = testCasesResultData.data;
            // A null or empty case list counts as a failure, so the listener is called only when
            // cases arrived and the previous list stays in place.
            if (list != null && list.size() > 0) {
              List<TestCaseWithStatus> testCaseWithStatusList = TestCaseWithStatus.buildList(list);
              _testCasesWithStatus.onNext(testCaseWithStatusList);
              if (listener != null) {
                listener.onloadSuiteSuccess(testCaseWithStatusList);
              }
            } else {
              message.onNext("用例获取失败，planId： " + planId);
            }
          }
        });
  }

  /**
   * Callback for a loadTestSuite caller that needs the freshly built list. It fires only on a
   * non-empty result.
   */
  public interface SuiteLoadStatusListener {
    void onloadSuiteSuccess(List<TestCaseWithStatus> suite);
  }

  /**
   * Preference keys for the user name, the chosen plan id and the paused case JSON.
   */
  private static String KEY_MY_NAME = "my_name";
  private static String KEY_PLAN_ID = "plan_id";
  private static String KEY_PAUSE_CASE = "pause_case";
  private static String KEY_CASE_REVISION = "case_revision";
}
