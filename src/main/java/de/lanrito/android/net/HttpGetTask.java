/*
 * Runs one HttpRequest off the UI thread. It takes the Mandant's cached HttpClient and sends a
 * GET, multipart POST or form POST according to the request's flags, then hands the HttpResponse
 * back to the request in onPostExecute.
 */
package de.lanrito.android.net;

import android.os.AsyncTask;

import de.lanrito.android.business.Mandant;

public class HttpGetTask extends AsyncTask<HttpRequest, Void, HttpResponse> {

	private HttpRequest request;

	@Override
	protected HttpResponse doInBackground(HttpRequest... params) {
		// Only the first request is handled; it is kept in the field so onPostExecute can deliver
		// the result.
		request = params[0];
		Mandant mandant = request.getMandant();

		HttpClient hc = HttpClient.getClient(mandant);
		HttpResponse hr;
		if (hc != null) {
			// The request is marked started only when a client exists to send it.
			request.setStarted(true);
			if (request.isGetRequest()) {
				hr = hc.get(request.getUrl(), request.getExpectedContentType());
			} else if (request.isMultipart()) {
				hr = hc.multipartPost(request.getUrl(), request.getFormParams(), request.getFile(), request.getExpectedContentType());
			} else {
				hr = hc.post(request.getUrl(), request.getFormParams(), request.getExpectedContentType(), request.doReconnect());
			}
		} else {
			// no client available: host unknown, or the Mandant's connection failed while the
			// request waited (getClient makes none then)
			hr = new HttpResponse(mandant.getConnectStatus() == Mandant.ConnectStatus.OK ? 5 : 1, null);
		}
		return hr;
	}

	@Override
	protected void onPostExecute(HttpResponse result) {
		request.setResult(result);
	}
}
