/*
 * Requests routes from a server over HTTP and passes results to a RouteListener. fetchRoute sends
 * the URL serialized from a Route. On success the route is marked visible, and its body is parsed
 * and saved on an AsyncTask. The task's progress and result come back on the main thread through
 * reportProgress and finishRoute. requestAlternatives asks for one length-duration summary per
 * route type and turns the comma-separated answer into a RouteList of usable routes. A non-OK
 * status is reported by passing null to the listener.
 */
package sollerix.lib.routing;

import sollerix.lib.net.WebClient;
import sollerix.lib.net.WebResponse;
import sollerix.lib.tracking.TrackPoint;

import android.os.AsyncTask;

import java.text.NumberFormat;
import java.util.Locale;

public class RouteRequester {
	public interface RouteListener {
		void onRequestSent();
		void onProgress(int pct);
		void onRouteReady(Route route);
		void onRoutesReady(RouteList routes);
	}
	
	private RouteListener listener;
	private NumberFormat formatter;

	public RouteRequester(RouteListener listener) {
		this.listener = listener;
		initFormatter();
	}
	
	/**
	 * Without a listener, results are still computed but nobody is notified.
	 */
	public RouteRequester() {
		initFormatter();
	}

	/**
	 * Formats to exactly five decimals in US format, then appends "000001". For example, 23.7
	 * becomes "23.70000000001".
	 */
	private String formatCoordinate(double value) {
		return formatter.format(value) + "000001";
	}

	private void initFormatter() {
		formatter = NumberFormat.getInstance(Locale.US);
		formatter.setMaximumFractionDigits(5);
		formatter.setMinimumFractionDigits(5);
	}
	
	private void handleSingleResponse(Route route, WebResponse response) {
		if (response.getStatus() != WebResponse.StatusCodeType.OK) {
			if (listener != null) {
				listener.onRouteReady((Route)null);
			}
		}
		else {
			// When this route has an id, setVisible also clears the flag on the other saved rows.
			route.setVisible(true);
			new RouteTask(this, route).execute(response.getBody());
			if (listener != null) {
				listener.onRequestSent();
			}
		}
	}
	
	private void handleMultiResponse(TrackPoint from, TrackPoint to, int eleLimit, boolean avoidTolls, WebResponse response) {
		if (response.getStatus() != WebResponse.StatusCodeType.OK) {
			if (listener != null) {
				listener.onRoutesReady((RouteList)null);
			}
		}
		else {
			// Part i becomes a route of type code i, so the third part describes an SUV route.
			// Parts without a positive length and duration are skipped. A body of only commas
			// splits into no parts, and no callback is made.
			String[] parts = response.getBody().split(",");
			if (parts.length != 0) {
				RouteList routes = new RouteList();
				for (int i = 0; i < parts.length; i++) {
					Route r = new Route(i, from, to, parts[i]);
					if (r.isRoutable()) {
						r.setSource(Route.RouteSource.SolleRix);
						r.setEleLimit(eleLimit);
						r.setAvoidTolls(avoidTolls);
						routes.add(r);
					}
				}
				if (listener != null) {
					listener.onRoutesReady(routes);
				}
			}
		}
	}
	
	private void finishRoute(Route route) {
		Route.updateRoute(route, true);
		if (listener != null) {
			listener.onRouteReady(route);
		}
	}
	
	public void reportProgress(int pct) {
		if (listener != null) {
			listener.onProgress(pct);
		}
	}
	
	public void fetchRoute(final Route route) {
		String url = route.serialize();
		WebClient client = new WebClient(true);
		client.setListener(new WebClient.ResponseListener() {
			@Override
			public void onResponse(WebResponse response) {
				handleSingleResponse(route, response);
			}
		});
		client.send(url, 300);
	}
	
	public void requestAlternatives(final TrackPoint from, final TrackPoint to, final int eleLimit, final boolean avoidTolls) {
		if (from == null || to == null) {
			return;
		}
		String url = String.format(
				Locale.getDefault(),
				sollerix.lib.Shared.AppConfig.getServerUrl() + "/navtest/nav_length.php?height=%s&notols=%s&lon1=%s&lat1=%s&lon2=%s&lat2=%s",
				Route.padFourDigits(eleLimit),
				avoidTolls ? "1" : "0",
				formatCoordinate(from.getLongitude()),
				formatCoordinate(from.getLatitude()),
				formatCoordinate(to.getLongitude()),
				formatCoordinate(to.getLatitude())
		);
		WebClient client = new WebClient();
		client.setListener(new WebClient.ResponseListener() {
			@Override
			public void onResponse(WebResponse response) {
				handleMultiResponse(from, to, eleLimit, avoidTolls, response);
			}
		});
		client.send(url);
	}
	
	@Override
	protected void finalize() throws Throwable {
		listener = null;
		super.finalize();
	}

	/**
	 * Carries the parser's progress, reported in the background, to the main thread.
	 * publishProgress leads to onProgressUpdate, which forwards the value to the owner.
	 */
	private class RouteTask extends AsyncTask<String, Integer, Route> implements Route.ProgressListener {
		private RouteRequester owner;
		private Route route;

		public RouteTask(RouteRequester owner, Route route) {
			this.owner = owner;
			this.route = route;
		}

		@Override
		protected Route doInBackground(String... urls) {
			return processResponse(urls);
		}
		
		@Override
		protected void onProgressUpdate(Integer... pct) {
			deliverProgress(pct);
		}
		
		@Override
		protected void onPostExecute(Route route) {
			deliverRoute(route);
		}
		
		/**
		 * urls[0] holds the response body. Parsing also saves the route to the database, off the
		 * main thread.
		 */
		protected Route processResponse(String... urls) {
			route.parseResponse(urls[0], this);
			return route;
		}

		protected void deliverRoute(Route route) {
			owner.finishRoute(route);
		}

		@Override
		public void onProgress(int pct) {
			super.publishProgress(pct);
		}

		protected void deliverProgress(Integer... pct) {
			owner.reportProgress(pct[0]);
		}
	}
}
