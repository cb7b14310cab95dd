package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.webserver.PssHttpServlet;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.LongPollingFeedController;
import com.albenex.pss.manager.webserver.api.feed.SessionFeedsManager;
import com.albenex.pss.manager.webserver.auth.PssVisit;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.AsyncEvent;
import jakarta.servlet.AsyncListener;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class PssWebServiceFeedServlet extends PssHttpServlet {
  private static final long serialVersionUID = 1L;

  /**
   * When set, polls are answered at once instead of waiting for events.
   */
  public static boolean UNIT_TEST_INSTANT_RESPONSE = false;

  public PssWebServiceFeedServlet() {
    super(new WebServerConfig.AddressFunction[] {WebServerConfig.AddressFunction.WEB,
        WebServerConfig.AddressFunction.DEVICE});
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    // handles the long-poll GET for feed events; anything else goes to the default handling
    PssVisit visit = PssVisit.get(req, true, false);
    // Without a visit the request is rejected with 401 and nothing else is done.
    if (visit == null) {
      sendResponse(resp, HttpServletResponse.SC_UNAUTHORIZED,
          "Cannot create feed without authorisation");
    } else {
      String path = req.getPathInfo(); // path info comes from extra path info past servlet path
      if (path != null) {
        // expected path info: /{feedId}/events/{eventId}
        String[] bits = path.split("/");
        // Splitting "/abc/events/7" gives ["", "abc", "events", "7"], so four parts with the first
        // one empty is the only accepted form.
        if (bits.length == 4 && bits[0].isEmpty() && bits[2].equalsIgnoreCase("events")) {
          String activeTimeString = req.getParameter("activeTime");
          if (activeTimeString != null) {
            try {
              // update the time since last user activity, used for automatic logout
              int timeSinceUserActivity = Integer.parseInt(activeTimeString);
              visit.updateActiveTimestamp(timeSinceUserActivity);
            } catch (NumberFormatException x) {
              // ignore for lenient parse
            }
          }
          // register the media groups given in the mgroup parameter
          String mgroupString = req.getParameter("mgroup");
          if (mgroupString != null) {
            FeedController.processMgroups(mgroupString,
                MediaSource.getSessionId(req.getSession(false)), getLogic());
          }
          try {
            String feedId = bits[1];
            // A non-numeric event id falls through to super.doGet, where the default handling
            // applies.
            int eventId = Integer.parseInt(bits[3]);
            getEvent(req, resp, feedId, eventId);
            return;
          } catch (NumberFormatException x) {
            // ignore for lenient parse
          }
        }
      }
      super.doGet(req, resp);
    }
  }

  @Override
  public void init() throws ServletException {
    super.init();
  }

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
  }

  @Override
  public void destroy() {
    super.destroy();
  }

  private void getEvent(HttpServletRequest req, HttpServletResponse resp, String feedId,
      int eventId) throws IOException {
    SessionFeedsManager feedManager = getLogic().feedsLogic().getManager(req.getSession());
    FeedController fc = feedManager == null ? null : feedManager.getFeed(feedId);

    if (fc == null) {
      resp.setContentType("text/plain");
      resp.setStatus(HttpServletResponse.SC_NOT_FOUND);

      if (feedManager == null) {
        resp.getWriter().println("No active feeds");
      } else {
        resp.getWriter().println("No such feed");
      }

    } else if (fc instanceof LongPollingFeedController) {
      final LongPollingFeedController feed = (LongPollingFeedController) fc;
      // The request is left open so that the feed can answer it later.
      final AsyncContext async = req.startAsync();

      // no container timeout; the feed decides when the poll is answered
      async.setTimeout(0L);
      async.addListener(new AsyncListener() {

        @Override
        public void onComplete(AsyncEvent event) throws IOException {
          // don't cleanup here - the feed is still alive and can service further polls
          feed.asyncRequestCompleted(async);
        }

        @Override
        public void onError(AsyncEvent event) throws IOException {
          // Errors release the async context from the feed the same way completion does.
          feed.asyncRequestCompleted(async);
        }

        @Override
        public void onStartAsync(AsyncEvent event) throws IOException {
          // do nothing - we just started
        }

        @Override
        public void onTimeout(AsyncEvent event) throws IOException {
          feed.respondNow(async, true);
        }
      });

      long sessionTimeoutMs = getLogic().getSettings().getSessionTimeoutMs();
      feed.getEventsAsync(async, sessionTimeoutMs, resp, eventId);

      // used in unit tests to avoid having to wait for a timeout when testing for negative
      // results:
      if (UNIT_TEST_INSTANT_RESPONSE && async.getTimeout() != 0) {
        feed.respondNow(async, false); // don't interrupt since about to complete
      }

    } else {
      // websocket feeds cannot be polled over HTTP
      resp.setContentType("text/plain");
      resp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
      resp.getWriter().println("Cannot HTTP poll a websocket feed");
    }
  }
}
