/*
 * Sends ranking requests to a rank service over HTTP and turns the replies into ApiResponse
 * objects. Each request method builds a RankingRequest, appends its own query parameters to
 * baseUrl and hands off to send. send stamps the instance's access key and user id onto the
 * request, appends the request key to the URL and runs the call synchronously, blocking the
 * calling thread. submitScore posts a JSON body, while fetchRanking and fetchList use GET; only
 * the first two require a logged-in user in GameSettings. A non-200 status becomes an ApiResponse
 * with code -100 rather than an exception.
 */
package com.milefen.gaming.toolbox.ranking;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.milefen.gaming.SdkConfig;
import com.milefen.gaming.settings.GameSettings;
import com.milefen.gaming.toolbox.ApiResponse;
import com.milefen.gaming.toolbox.CommonResponseDataRank;
import com.milefen.gaming.toolbox.ErrorCodes;
import com.milefen.gaming.toolbox.RankingRequest;
import com.milefen.gaming.toolbox.YolooException;
import com.milefen.gaming.utils.Logger;
import com.milefen.gaming.utils.StringUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RankingApi {
  /**
   * Set once by the static initializer from SdkConfig.environment and used only by the
   * one-argument constructor.
   */
  private static String defaultBaseUrl;
  private final String baseUrl;
  private Logger logger = new Logger(RankingApi.class.getSimpleName());

  private OkHttpClient httpClient;
  private Gson gson;

  private String accessKey;
  /**
   * A value of 0 or below means no override: send then leaves the request's own user id alone, and
   * submitScore puts the request's uid in the URL.
   */
  private int userId;

  private Context context;

  private static final MediaType jsonType = MediaType.get("application/json; charset=utf-8");

  /**
   * The user id is read from GameSettings once, here, so this instance keeps whatever id was
   * current when it was built.
   */
  public RankingApi(Context mContext) {
    this(mContext, defaultBaseUrl, null, GameSettings.getInstance().getUserId());
  }

  public RankingApi(Context mContext, String baseUrl, String accessKey, int userId) {
    this.context = mContext;
    // Both timeouts are 3 seconds, so a slow or unreachable service surfaces as an IOException
    // thrown out of send.
    this.httpClient =
        new OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .build();

    // Pretty printing shapes the posted JSON bodies and the debug logs; responses are parsed with
    // a separate Gson at the parse step.
    this.gson = new GsonBuilder().setPrettyPrinting().create();

    this.baseUrl = baseUrl;
    this.accessKey = accessKey;
    this.userId = userId;
  }
  static {
    final String service;
    // The Dev environment selects the development service and every other value selects the public
    // one.
    switch (SdkConfig.environment) {
      case Dev:
        service = "http://203.0.113.10:8072/v2/rank";
        break;

      default:
        service = "https://r.sdk.example/v2/rank";
        break;
    }

    defaultBaseUrl = service;
  }

  private ApiResponse send(String api, RankingRequest request, boolean isPost) throws IOException {
    if (this.accessKey != null) {
      request.setAccessKey(this.accessKey);
    }
    if (this.userId > 0) {
      request.setUserId(this.userId);
    }

    // Callers must pass a URL that already has a query string, because the key is joined with "&"
    // and not "?".
    String url = api + "&key=" + request.getKey();
    Request.Builder requestBuilder;
    if (isPost) {
      String raw = this.gson.toJson(request);
      logger.debugLog("Request: %s, %s", url, raw);
      RequestBody body = RequestBody.create(jsonType, raw);
      requestBuilder = new Request.Builder().url(url).post(body);
    } else {
      logger.debugLog("Request: %s", url);
      requestBuilder = new Request.Builder().url(url).get();
    }

    Request req = requestBuilder.build();
    Response httpResp = this.httpClient.newCall(req).execute();
    // Stays empty when the response has no body, and that empty text is what gets logged and
    // parsed.
    String raw = "";

    if (httpResp.body() != null) {
      // The body can be read only once, so this one string serves the log, the failure text and
      // the parse.
      raw = httpResp.body().string();
    }

    logger.debugLog("Response(raw): %s : %s", httpResp.code(), raw);
    ApiResponse resp;
    // Any status other than 200, including other 2xx codes, is reported as code -100 with the
    // status, message and body in its text, so callers must check the code.
    if (httpResp.code() != 200) {
      assert httpResp.body() != null;
      resp =
          new ApiResponse(
              -100,
              "failure",
              String.format(
                  "Response not success. code: %s; message: %s; body: %s",
                  httpResp.code(), httpResp.message(), raw));
    } else {
      Type resType = new TypeToken<ApiResponse<CommonResponseDataRank>>() {
      }.getType();
      // An empty 200 body makes Gson return null, so callers may receive null instead of an
      // ApiResponse.
      resp = new Gson().fromJson(raw, resType);
    }

    // Re-serializing the response for the log is skipped unless logging is enabled.
    if (logger.isLoggable()) {
      logger.debugLog("Response: %s", this.gson.toJson(resp));
    }

    return resp;
  }

  public ApiResponse submitScore(int points, String ranking, int order)
      throws YolooException, IOException {
    // The login check reads GameSettings. The URL takes the same user as the body: this.userId when
    // above 0, else the request's own, read from GameSettings now.
    if (GameSettings.getInstance().getUserId() == 0) {
      throw new YolooException(ErrorCodes.USER_NOT_LOGGED_IN);
    }

    RankingRequest request = new RankingRequest(context);
    // Only submitScore calls prepare; fetchRanking and fetchList send requests without it.
    request.prepare();
    request.setScore(points);
    request.setRankKey(ranking);
    request.setRankIndex(order);

    // With userId 42 and 900 points this yields baseUrl + "/score?userId=42&score=900", and send
    // then appends "&key=…".
    String action =
        this.baseUrl
            + "/score?userId="
            + (this.userId > 0 ? this.userId : request.getUid())
            + "&score="
            + points;
    return this.send(action, request, true);
  }

  /**
   * Package-private, and needs a logged-in user like submitScore; the date filter is added only
   * when the date is non-empty.
   */
  ApiResponse fetchRanking(String ranking, int order, String date)
      throws YolooException, IOException {
    if (GameSettings.getInstance().getUserId() == 0) {
      throw new YolooException(ErrorCodes.USER_NOT_LOGGED_IN);
    }

    RankingRequest request = new RankingRequest(context);
    request.setRankKey(ranking);
    request.setRankIndex(order);

    // getUid is read before send applies this.userId, so the URL carries the request's own uid
    // even when an override is set.
    String action =
        this.baseUrl
            + "/ranking?uid="
            + request.getUid()
            + "&rk="
            + ranking
            + "&ri="
            + order;

    if (StringUtils.isNotEmpty(date)) {
      action += "&date=" + date;
    }
    return this.send(action, request, false);
  }

  /**
   * No login check and no user in the URL, but send still stamps the access key and the user id
   * when they are set.
   */
  public ApiResponse fetchList(String ranking, int order, String date) throws IOException {

    RankingRequest request = new RankingRequest(context);
    String action = this.baseUrl + "/list?rk=" + ranking + "&ri=" + order;

    if (StringUtils.isNotEmpty(date)) {
      action += "&date=" + date;
    }
    return this.send(action, request, false);
  }
}
