/*
 * Robolectric tests that run RankingApi against a MockWebServer and check the wire format of its
 * three calls and how replies are parsed. setUp stores user id 42 in GameSettings and points the
 * API at the local server with key k1. Each test enqueues one canned reply, makes one call, then
 * reads the recorded request's method, path and JSON body. Login is judged by the stored user id,
 * where 0 means nobody is logged in.
 */
package com.milefen.gaming.toolbox.ranking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.milefen.gaming.GameSDK;
import com.milefen.gaming.settings.GameSettings;
import com.milefen.gaming.toolbox.ApiResponse;
import com.milefen.gaming.toolbox.CommonResponseDataRank;
import com.milefen.gaming.toolbox.ErrorCodes;
import com.milefen.gaming.toolbox.YolooException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RankingApiTest {
  private final MockWebServer server = new MockWebServer();
  private RankingApi api;

  @Before
  public void setUp() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    GameSDK.init(context);
    GameSettings.getInstance().setUserId(42);
    server.start();
    // The id passed here is the one at build time; a later test shows the calls follow the stored
    // id instead.
    api = new RankingApi(context, server.url("/v2/rank").toString(), "k1", 42);
  }

  @After
  public void tearDown() throws Exception {
    server.shutdown();
  }

  /**
   * Wraps the data in the success envelope with code 0; each enqueued reply answers exactly one
   * request, in order.
   */
  private void reply(String data) {
    server.enqueue(new MockResponse().setBody("{\"code\":0,\"msg\":\"success\",\"data\":" + data + "}"));
  }

  @Test
  public void submitScorePostsTheRequestAndParsesTheReply() throws Exception {
    reply("{\"userId\":42,\"score\":900,\"rank\":1}");

    ApiResponse<?> resp = api.submitScore(900, "weekly", 2);

    RecordedRequest req = server.takeRequest();
    assertEquals("POST", req.getMethod());
    // userId, score and key travel in the query string, while rankKey and rankIndex are read from
    // the JSON body.
    assertEquals("/v2/rank/score?userId=42&score=900&key=k1", req.getPath());
    JsonObject body = JsonParser.parseString(req.getBody().readUtf8()).getAsJsonObject();
    assertEquals("weekly", body.get("rankKey").getAsString());
    assertEquals(2, body.get("rankIndex").getAsInt());
    assertEquals(900, body.get("score").getAsInt());
    // ts depends on the clock, so only a positive value is required.
    assertTrue(body.get("ts").getAsLong() > 0);
    assertEquals(0, resp.getCode());
    assertEquals(1, ((CommonResponseDataRank) resp.getData()).getRank());
  }

  @Test
  public void submitScoreUsesTheUserWhoLoggedInAfterTheApiWasBuilt() throws Exception {
    // The API is built while logged out, with id 0, and the user logs in afterwards; the path must
    // still carry 42, so the id is read when the call is made.
    GameSettings.getInstance().setUserId(0);
    RankingApi early =
        new RankingApi(
            RuntimeEnvironment.getApplication(),
            server.url("/v2/rank").toString(),
            "k1",
            GameSettings.getInstance().getUserId());
    GameSettings.getInstance().setUserId(42);
    reply("{\"userId\":42,\"score\":900,\"rank\":1}");

    early.submitScore(900, "weekly", 2);

    assertEquals("/v2/rank/score?userId=42&score=900&key=k1", server.takeRequest().getPath());
  }

  @Test
  public void fetchRankingAsksForTheLoggedInUsersPlace() throws Exception {
    reply("{\"userId\":42,\"score\":900,\"rank\":3}");

    ApiResponse<?> resp = api.fetchRanking("weekly", 2, "2026-12-17");

    RecordedRequest req = server.takeRequest();
    assertEquals("GET", req.getMethod());
    // The ranking query uses the short names uid, rk and ri, unlike submitScore's userId, and puts
    // the date between ri and key.
    assertEquals("/v2/rank/ranking?uid=42&rk=weekly&ri=2&date=2026-12-17&key=k1", req.getPath());
    assertEquals(3, ((CommonResponseDataRank) resp.getData()).getRank());
  }

  @Test
  public void fetchListNeedsNoLoginAndParsesTheEntries() throws Exception {
    // With the stored id at 0 the list call still goes out, unlike the score and ranking calls.
    GameSettings.getInstance().setUserId(0);
    reply("{\"list\":[{\"userId\":7,\"score\":950,\"rank\":1},{\"userId\":42,\"score\":900,\"rank\":2}]}");

    ApiResponse<?> resp = api.fetchList("weekly", 2, null);

    // A null date leaves the date parameter out of the query instead of sending it empty.
    assertEquals("/v2/rank/list?rk=weekly&ri=2&key=k1", server.takeRequest().getPath());
    CommonResponseDataRank second = ((CommonResponseDataRank) resp.getData()).getList().get(1);
    assertEquals(42, second.getUserId());
    assertEquals(900, second.getScore());
  }

  @Test
  public void scoreAndRankingRequireALoggedInUser() throws Exception {
    // Both calls must throw before any traffic, which the request count of 0 at the end confirms.
    GameSettings.getInstance().setUserId(0);
    try {
      api.submitScore(1, "weekly", 0);
      fail();
    } catch (YolooException e) {
      assertEquals(ErrorCodes.USER_NOT_LOGGED_IN, e.getErrorCode());
    }
    try {
      api.fetchRanking("weekly", 0, null);
      fail();
    } catch (YolooException e) {
      assertEquals(ErrorCodes.USER_NOT_LOGGED_IN, e.getErrorCode());
    }
    assertEquals(0, server.getRequestCount());
  }

  @Test
  public void aNon200ReplyComesBackAsCodeMinus100() throws Exception {
    // A 500 reply has no envelope; the test expects one built with code -100 and the raw body as
    // the data.
    server.enqueue(new MockResponse().setResponseCode(500).setBody("down"));

    ApiResponse<?> resp = api.fetchList("weekly", 0, null);

    assertEquals(-100, resp.getCode());
    assertTrue(((String) resp.getData()).contains("down"));
  }
}
