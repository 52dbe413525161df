/*
 * Keeps one pooled HTTP client per Mandant in a static map and sends GET, form POST and multipart
 * POST requests relative to that client's base URL. Each outcome, thrown exceptions included,
 * comes back as an HttpResponse code. A custom redirect strategy checks each 3xx Location. Known
 * server pages such as logon, password change, noauth and mTAN are not followed; instead they are
 * tagged with an APP_INTERNAL_MESSAGE header. Relative redirects and redirects to the same host
 * are followed. checkResponse then turns the status, those tags and the body's content type into a
 * result, and processException maps thrown network errors. Cookies live in the client's own store,
 * so a login session stays with that Mandant's client.
 */
package de.lanrito.android.net;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.ProtocolException;
import cz.msebera.android.httpclient.client.CookieStore;
import cz.msebera.android.httpclient.client.RedirectStrategy;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.client.protocol.HttpClientContext;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;
import cz.msebera.android.httpclient.conn.HttpHostConnectException;
import cz.msebera.android.httpclient.impl.client.BasicCookieStore;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.impl.conn.PoolingHttpClientConnectionManager;
import cz.msebera.android.httpclient.protocol.HttpContext;
import cz.msebera.android.httpclient.util.EntityUtils;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.Logger;
import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.persistance.PersistanceManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

public class HttpClient {

	/**
	 * Timeouts in milliseconds, set on every request: 20 s to open the connection and 90 s of
	 * socket inactivity while waiting for data.
	 */
	public static final int CONNECTION_TIMEOUT = 20000;
	public static final int SOCKET_TIMEOUT = 90000;

	public static final String PROTOCOL_HTTP = "http";
	public static final String PROTOCOL_HTTPS = "https";

	/**
	 * Values the redirect strategy writes into the APP_INTERNAL_MESSAGE header and checkResponse
	 * compares against, so both sides must use these same constants.
	 */
	public static final String MSG_LOGON_FAILED = "logon_failed";
	public static final String MSG_RECONNECT = "reconnect";
	public static final String MSG_NO_AUTH = "no_auth";
	public static final String MSG_UNREACHABLE = "unreachable";
	public static final String MSG_CHPWD_NEEDED = "chpwd_needed";
	public static final String MSG_MTAN_PLAIN = "mtan_plain";
	public static final String MSG_MTAN_CODE = "mtan_code";
	public static final String MSG_MTAN_ERROR = "mtan_error";
	public static final String MSG_MTAN_INIT = "mtan_init";

	/**
	 * Header names the redirect strategy sets on the received response object to pass its
	 * classification and payload on to checkResponse.
	 */
	public static final String APP_INTERNAL_MESSAGE = "APP_INTERNAL_MESSAGE";
	public static final String APP_REG_CODE = "APP_REG_CODE";
	public static final String APP_ERROR_CODE = "APP_ERROR_CODE";
	public static final String APP_TYP_CODE = "APP_TYPE_CODE";

	/**
	 * Response header whose value, if present, is handed on with successfully read content.
	 */
	public static final String X_CHECKSUM = "X-Checksum";

	/**
	 * One client per Mandant, so each Mandant keeps its own cookie session; lookups use Mandant's
	 * equals/hashCode, and getClient synchronizes on this map.
	 */
	private static HashMap<Mandant, HttpClient> clients = new HashMap<>();

	private String root, base;
	private boolean useLogin;
	private Mandant mandant;

	private CookieStore httpCookieStore;
	private cz.msebera.android.httpclient.client.HttpClient httpClientImpl;

	/**
	 * Returns the cached client, or builds one from the Mandant's stored settings only while its
	 * connect status is OK. Otherwise an uncached Mandant yields null, as does a host string that
	 * is not a valid URI. Null is never cached, so a later call tries again.
	 */
	public static HttpClient getClient(Mandant mandant) {
		synchronized (clients) {
			HttpClient client = clients.get(mandant);
			if (client == null && mandant.getConnectStatus() == Mandant.ConnectStatus.OK) {
				client = getClient(mandant, mandant.getProtocol(), mandant.getBase(), mandant.isLoginNeeded(),
						mandant.getVname(), mandant.getNname(), mandant.getUid(), mandant.getPwd());
				if (client != null) {
					clients.put(mandant, client);
				}
			}
			return client;
		}
	}

	public static HttpClient getClient(Mandant mandant, String protocol, String rawHost, boolean loginNeeded, String vname, String nname, String uid, String pwd) {
		HttpClient httpClient = null;
		String host;
		try {
			URI url = new URI(protocol + "://" + rawHost);
			int port = url.getPort();
			host = url.getHost();

			String path = url.getPath();

			httpClient = new HttpClient(mandant, protocol, port, host, path, loginNeeded, vname, nname, uid, pwd);
		} catch (URISyntaxException e) {}
		return httpClient;
	}

	/**
	 * Drops the cached client, so the next getClient builds a fresh one with an empty cookie
	 * store.
	 */
	public static void invalidate(Mandant mandant) {
		clients.remove(mandant);
	}

	public String getBase() {
		return base;
	}

	private HttpClient(Mandant mandant, String protocol, int port, String host, String path, boolean loginNeeded, String vname, String nname, String uid, String pwd) {
		Logger.log(getClass().getName(), "Create new HttpClient");
		this.mandant = mandant;
		this.root = (protocol + "://" + host + (port > 0 && port != 80 && port != 443 ? ":" + String.valueOf(port) : ""));
		// An empty path makes base root + "/", and a path of /app makes it root + "/app/".
		this.base = (root + path + "/");
		this.useLogin = loginNeeded;

		httpCookieStore = new BasicCookieStore();

		// The pooling manager lets this shared client serve several tasks at once, and the cookie
		// store given here is the one getCookieStore returns.
		httpClientImpl = HttpClients.custom()
				.setConnectionManager(new PoolingHttpClientConnectionManager())
				.setDefaultCookieStore(httpCookieStore)
				.setUserAgent(LanritoApplication.getUserAgentApp())
				.setRedirectStrategy(new RedirectStrategy() {
					@Override
					public HttpUriRequest getRedirect(cz.msebera.android.httpclient.HttpRequest request, cz.msebera.android.httpclient.HttpResponse response, HttpContext context) throws ProtocolException {
						// Called only for redirects that isRedirected approved. Absolute locations
						// are used as they are, one starting with "/" is resolved against root,
						// and any other against base; for example "list.asp" becomes base +
						// "list.asp". The follow-up request is always a GET, even after a POST.
						String prefix = "";
						Header header = response.getFirstHeader("location");
						String location = header.getValue();
						if(!location.startsWith("http")) {
							prefix = (location.startsWith("/") ? root : base);
						}
						return new HttpGet(prefix + location);
					}

					@Override
					public boolean isRedirected(cz.msebera.android.httpclient.HttpRequest request, cz.msebera.android.httpclient.HttpResponse response, HttpContext context) throws ProtocolException {
						// Only 3xx responses are inspected; every other status returns false and
						// is handled by checkResponse.
						if(response.getStatusLine().getStatusCode() / 100 == 3) {
							Header header = response.getFirstHeader("location");
							if (header != null) {
								String location = header.getValue();
								Logger.log(getClass().getName(), "[REDIRECT]: " + location);
								// This test must come before the general "/logon" match, which
								// "/logonc.asp" would also satisfy.
								if (location.contains("/logonc.asp")) {
									response.setHeader(APP_INTERNAL_MESSAGE, MSG_RECONNECT);
								}
								else if (location.contains("/logon") || location.contains("logon.asp")) {
									// Server version 4 tells a failed logon (err=1 in the
									// location) apart from a lost session; every other version
									// treats any logon redirect as a failed logon.
									if (HttpClient.this.mandant.getServerVersion() == LanritoApplication.SERVER_VERSION_4) {
										if (location.contains("err=1")) {
											response.setHeader(APP_INTERNAL_MESSAGE, MSG_LOGON_FAILED);
										} else {
											// re-login for a v4 and retry
											response.setHeader(APP_INTERNAL_MESSAGE, MSG_RECONNECT);
										}
									} else {
										response.setHeader(APP_INTERNAL_MESSAGE, MSG_LOGON_FAILED);
									}
								}
								else if (location.contains("/passwd") || location.contains("/passwordactivate") || location.contains("passwd.asp")) {
									response.setHeader(APP_INTERNAL_MESSAGE, MSG_CHPWD_NEEDED);
								}
								else if (location.contains("/noauth") || location.contains("noauth.asp")) {
									response.setHeader(APP_INTERNAL_MESSAGE, MSG_NO_AUTH);
								}
								else if ((location.contains("/mtan") || location.contains("mtan.asp"))) {
									Logger.log(getClass().getName(), "[MTAN_REDIRECT] " + location);
									response.setHeader(APP_INTERNAL_MESSAGE, MSG_MTAN_PLAIN);
									// The type defaults to "1" when the query carries no typ
									// parameter.
									String typ = "1";
									// Walks the query: typ=x sets the type, err=x switches to
									// MSG_MTAN_ERROR with code x, a bare "init" marks
									// MSG_MTAN_INIT with base as payload, and any other bare key
									// counts as a registration code. A later parameter overwrites
									// the message set by an earlier one. For example,
									// mtan.asp?typ=2&err=5 gives MTAN_ERROR with code 5 and type
									// 2.
									String[] parts = location.split("\\?");
									if (parts.length > 1) {
										String qString = parts[1];
										String[] params = qString.split("\\&");
										for (String param : params) {
											String[] subs = param.split("\\=");
											String key = subs[0];
											if (subs.length > 1) {
												String value = subs[1];

												if (key.equals("typ")) {
													typ = value;
													Logger.log(getClass().getName(), "[MTAN_TYP] " + typ);
												} else if (key.equals("err")) {
													response.setHeader(APP_INTERNAL_MESSAGE, MSG_MTAN_ERROR);
													response.setHeader(APP_ERROR_CODE, value);
													Logger.log(getClass().getName(), "[MTAN_ERROR] " + value);
												}

											} else {
												if (key.equals("init")) {
													response.setHeader(APP_INTERNAL_MESSAGE, MSG_MTAN_INIT);
													response.setHeader(APP_ERROR_CODE, base);
													Logger.log(getClass().getName(), "[MTAN_INIT] " + base);
												} else {
													response.setHeader(APP_INTERNAL_MESSAGE, MSG_MTAN_CODE);
													response.setHeader(APP_REG_CODE, key);
													Logger.log(getClass().getName(), "[MTAN_CODE] " + key);
												}
											}
										}
									} else {
										Logger.log(getClass().getName(), "[MTAN_PLAIN]");
									}
									// Set on every mTAN redirect, because checkResponse reads
									// APP_TYP_CODE without a null check for MTAN_PLAIN and
									// MTAN_ERROR.
									response.setHeader(APP_TYP_CODE, typ);
								} else {
									// keine Referenz auf irgendein Error-Template...
									String requestLocation = request.getRequestLine().getUri();
									// A redirect answering a /logon1 request is neither followed
									// nor tagged, so it reaches checkResponse as an untagged 3xx
									// and its body is read.
									if (!requestLocation.contains("/logon1")) {
										if (!location.startsWith("http")) {
											if (location.startsWith("./")) {
												// strip leading "./" so the location resolves against base
												String fixedUri = location.substring(2);
												response.removeHeader(header);
												response.setHeader("location", fixedUri);
											}
											// Relative locations are followed; getRedirect
											// resolves them against root or base.
											return true;
										} else {
											try {
												URL newLoc = new URL(location);
												int port = newLoc.getPort();
												StringBuilder clientBase = new StringBuilder().append(newLoc.getProtocol()).append("://")
														.append(newLoc.getHost()).append(port > 0 && port != 80 && port != 443 ? ":" + String.valueOf(port) : "");
												StringBuilder serverBase = new StringBuilder().append(root);
												if (clientBase.toString().equals(serverBase.toString())) {
													/* same host as root - follow redirect */
													return true;
												}
											} catch (MalformedURLException e) {
												Logger.log(getClass().getName(), "Redirect ist keine g\u00fcltige URL", e);
											}
											// Reached for a foreign host and for a malformed URL
											// alike.
											response.setHeader(APP_INTERNAL_MESSAGE, MSG_UNREACHABLE);
										}
									}
								}
							}
						}
						return false;
					}
				})
				.build();
	}

	/**
	 * Requests base + urlString using a fresh context per call, while cookies stay in the shared
	 * store. appReconnect is true here, so a reconnect tag asks for a new login when the client
	 * uses logins. Any exception, including an IOException from checkResponse, becomes an error
	 * response through processException.
	 */
	public HttpResponse get(String urlString, int expectedType) {
		try {
			String url = base + urlString;
			Logger.log(getClass().getName(), "[GET] " + url);
			HttpGet httpGet = new HttpGet(url);
			httpGet.setConfig(RequestConfig.custom().setConnectTimeout(CONNECTION_TIMEOUT).setSocketTimeout(SOCKET_TIMEOUT).build());
			cz.msebera.android.httpclient.HttpResponse httpResponse = httpClientImpl.execute(httpGet, HttpClientContext.create());
			Logger.log(getClass().getName(), "[GET-RESULT=" + httpResponse.getStatusLine().getStatusCode() + "]" + url);
			return checkResponse(httpResponse, expectedType, true);
		} catch (Exception e) {
			return processException(e);
		}
	}

	/**
	 * Form-encodes params in UTF-8 for server version 4 and windows-1252 otherwise. Only parameter
	 * names reach the log. The caller decides whether a reconnect tag asks for a new login.
	 */
	public HttpResponse post(String urlString, List<NameValuePair> params, int expectedType, boolean reconnect) {
		try {
			String fullUrl = base + urlString;
			Logger.log(getClass().getName(), "[POST]" + fullUrl);
			StringBuilder log = new StringBuilder();
			log.append("[POST-PARAMS]" + fullUrl + "\r\n");
			for(NameValuePair nvp : params) {
				// values may contain credentials, only names are logged
				Logger.log(getClass().getName(), nvp.getName() + "=***");
			}
			String charset = (mandant.getServerVersion() == LanritoApplication.SERVER_VERSION_4 ? "UTF-8" : "windows-1252");
			HttpEntity entity = new UrlEncodedFormEntity(params, charset);
			HttpPost post = new HttpPost(fullUrl);
			post.setConfig(RequestConfig.custom().setConnectTimeout(CONNECTION_TIMEOUT).setSocketTimeout(SOCKET_TIMEOUT).build());
			post.setEntity(entity);
			cz.msebera.android.httpclient.HttpResponse httpResponse = httpClientImpl.execute(post, HttpClientContext.create());
			Logger.log(getClass().getName(), "[POST-RESULT=" + httpResponse.getStatusLine().getStatusCode() + "]" + fullUrl);
			return checkResponse(httpResponse, expectedType, reconnect);

		} catch (Exception e) {
			return processException(e);
		}
	}

	/**
	 * Sends namedParams plus the file as part "binaryFile", using the same charset rule.
	 * appReconnect is false, so a reconnect tag here always ends as ERROR_LOGIN_FAILED.
	 */
	public HttpResponse multipartPost(String urlString, List<NameValuePair> namedParams, File file, int expectedType) {
		try {
			String fullUrl = base + urlString;
			Logger.log(getClass().getName(), "[MULTIPART-POST]" + fullUrl);

			String charset = (mandant.getServerVersion() == LanritoApplication.SERVER_VERSION_4 ? "UTF-8" : "windows-1252");
			MultipartEntity m = new MultipartEntity(namedParams, charset);

			m.addPart("binaryFile", file);

			HttpPost post = new HttpPost(fullUrl);
			post.setConfig(RequestConfig.custom().setConnectTimeout(CONNECTION_TIMEOUT).setSocketTimeout(SOCKET_TIMEOUT).build());
			post.setEntity(m);
			return checkResponse(httpClientImpl.execute(post, HttpClientContext.create()), expectedType, false);

		} catch (Exception e) {
			return processException(e);
		}
	}

	/**
	 * Classifies in three stages. First, any status other than 200 or 3xx becomes a server error
	 * (5xx) or unreachable. Next, an APP_INTERNAL_MESSAGE tag maps to its error code. Otherwise
	 * the body is read according to expectedType. For example, 404 gives ERROR_UNREACHABLE, as do
	 * 201 and 204, and a 302 tagged mtan_plain with type 1 gives ERROR_MTAN_NEEDED carrying "1".
	 */
	private HttpResponse checkResponse(cz.msebera.android.httpclient.HttpResponse httpResponse, int expectedType, boolean appReconnect) throws IOException {
		HttpEntity entity = httpResponse.getEntity();

		int statusCode = httpResponse.getStatusLine().getStatusCode();
		int statusIdent = statusCode / 100;

		if (statusCode != 200 && statusIdent != 3) {
			// Drains the body so the pooled connection can be reused.
			EntityUtils.consume(entity);
			HttpResponse response;
			if (statusIdent == 5) {
				Logger.log(getClass().getName(), "INTERNAL_SERVER_ERROR [" + statusCode + "]");
				response = new HttpResponse(HttpResponse.ERROR_SERVER_ERROR, null);
			}
			else {
				Logger.log(getClass().getName(), "ERROR_UNREACHABLE [" + statusCode + "]");
				response = new HttpResponse(HttpResponse.ERROR_UNREACHABLE, null);
			}
			return response;
		}

		HttpResponse response;
		Header header = httpResponse.getFirstHeader(APP_INTERNAL_MESSAGE);
		if (header != null) {
			if (header.getValue().equals(MSG_RECONNECT)) {
				Logger.log(getClass().getName(), "RECONNECT...");
				// A reconnect only asks the caller to log in again when the request allows it and
				// the client was created with login needed; otherwise it counts as a failed login.
				if (appReconnect && useLogin) {
					response = new HttpResponse(HttpResponse.ERROR_LOGIN_NEEDED, null); // reconnect
				} else {
					response = new HttpResponse(HttpResponse.ERROR_LOGIN_FAILED, null);
				}
			}
			else if (header.getValue().equals(MSG_NO_AUTH)) {
				Logger.log(getClass().getName(), "ERROR_NO_AUTH");
				response = new HttpResponse(HttpResponse.ERROR_NO_AUTH, null);
			}
			else if (header.getValue().equals(MSG_LOGON_FAILED)) {
				Logger.log(getClass().getName(), "ERROR_LOGIN_FAILED");
				response = new HttpResponse(HttpResponse.ERROR_LOGIN_FAILED, null);
			}
			else if (header.getValue().equals(MSG_UNREACHABLE)) {
				Logger.log(getClass().getName(), "ERROR_UNREACHABLE");
				response = new HttpResponse(HttpResponse.ERROR_UNREACHABLE, null);
			}
			else if (header.getValue().equals(MSG_CHPWD_NEEDED)) {
				Logger.log(getClass().getName(), "ERROR_CHPWD_NEEDED");
				response = new HttpResponse(HttpResponse.ERROR_CHPWD_NEEDED, null);
			}
			else if (header.getValue().equals(MSG_MTAN_PLAIN)) {
				String mtanErrorTyp = httpResponse.getFirstHeader(APP_TYP_CODE).getValue();
				Logger.log(getClass().getName(), "ERROR_MTAN_NEEDED (typ=" + mtanErrorTyp + ")");
				response = new HttpResponse(HttpResponse.ERROR_MTAN_NEEDED, mtanErrorTyp);
			}
			else if (header.getValue().equals(MSG_MTAN_ERROR)) {
				String mtanErrorTyp = httpResponse.getFirstHeader(APP_TYP_CODE).getValue();
				Logger.log(getClass().getName(), "ERROR_MTAN_ERROR (typ=" + mtanErrorTyp + ")");
				String mtanErrorCode = httpResponse.getFirstHeader(APP_ERROR_CODE).getValue();
				// The payload joins error code and type with "_", for example "5_2".
				response = new HttpResponse(HttpResponse.ERROR_MTAN_ERROR, mtanErrorCode + "_" + mtanErrorTyp);
			}
			else if (header.getValue().equals(MSG_MTAN_CODE)) {
				Logger.log(getClass().getName(), "ERROR_MTAN_REG");
				String regCode = httpResponse.getFirstHeader(APP_REG_CODE).getValue();
				response = new HttpResponse(HttpResponse.ERROR_MTAN_REG, regCode);
			}
			else if(header.getValue().equals(MSG_MTAN_INIT)) {
				Logger.log(getClass().getName(), "ERROR_MTAN_INIT");
				String mtanInit = httpResponse.getFirstHeader(APP_ERROR_CODE).getValue();
				// The payload is the client's base URL, which the redirect strategy stored in
				// APP_ERROR_CODE.
				response = new HttpResponse(HttpResponse.ERROR_MTAN_INIT, mtanInit);
			}
			else {
				Logger.log(getClass().getName(), "ERROR_UNKNOWN_ERROR");
				response = new HttpResponse(HttpResponse.ERROR_UNKNOWN_ERROR, null);
			}
		}
		else {
			// With CONTENTTYPE_IGNORE nothing is read; the consume at the end discards the body.
			if (expectedType == HttpResponse.CONTENTTYPE_IGNORE) {
				response = new HttpResponse(HttpResponse.NO_ERROR, null);
			} else {
				// A body without a Content-Type header makes this throw, and the callers' catch
				// then turns it into ERROR_UNKNOWN_ERROR.
				String contentType = entity.getContentType().getValue();
				InputStream is = entity.getContent();
				long contentLength = entity.getContentLength();

				// content types: 0 unknown, 1 xml, 2 pdf, 3 png, 4 text
				int currentType = HttpResponse.CONTENTTYPE_UNKNOWN;
				byte[] content = null;
				File tempFile = null;

				// An expected type of 0 (a file of any type) takes every body as a file.
				if (expectedType == HttpResponse.CONTENTTYPE_UNKNOWN) {
					tempFile = readContentToFile(is);
				} else if (contentType.contains("/xml")) {
					content = readContentToByteArray(is);
					currentType = HttpResponse.CONTENTTYPE_XML;
				} else if (contentType.startsWith("text/plain")) {
					content = readContentToByteArray(is);
					currentType = HttpResponse.CONTENTTYPE_TXT;
				} else if (contentType.startsWith("application/pdf")) {
					tempFile = readContentToFile(is);
					currentType = HttpResponse.CONTENTTYPE_PDF;
				} else if (contentType.startsWith("image/png")) {
					tempFile = readContentToFile(is);
					currentType = HttpResponse.CONTENTTYPE_PNG;
				}
				// a failed read yields neither bytes nor file
				if (content == null && tempFile == null && (expectedType == HttpResponse.CONTENTTYPE_UNKNOWN || currentType != HttpResponse.CONTENTTYPE_UNKNOWN)) {
					throw new IOException("Inhalt konnte nicht gelesen werden");
				}
				// For example, expecting XML (1) but receiving text/html leaves currentType at 0,
				// which gives ERROR_NOT_AVAILABLE, or ERROR_NO_APP_XML when Content-Length is 0.
				// An expected type of 0 always matches, since currentType then stays 0.
				if (currentType != expectedType) {
					if(expectedType == HttpResponse.CONTENTTYPE_XML && contentLength == 0) {
						// empty response
						response = new HttpResponse(HttpResponse.ERROR_NO_APP_XML, null);
					} else {
						// unexpected content type
						response = new HttpResponse(HttpResponse.ERROR_NOT_AVAILABLE, null);
					}
				} else {
					Header chk = httpResponse.getFirstHeader(X_CHECKSUM);
					String checksum;
					if (chk != null) {
						checksum = chk.getValue();
					} else {
						checksum = null;
					}
					// A successful result carries the detected type, either the temp file or the
					// bytes, and the checksum, or null when the header is absent.
					response = new HttpResponse(currentType, tempFile, content, checksum);
				}
			}
		}
		// Releases whatever part of the body was not read; content already read sits in the byte
		// array or temp file.
		EntityUtils.consume(entity);
		return response;
	}

	/**
	 * Tests run in order and the first matching exception type decides the code; anything
	 * unmatched is logged with its stack trace and reported as unknown.
	 */
	private HttpResponse processException(Exception e) {
		HttpResponse result = null;
		if (e instanceof UnknownHostException) {
			// Host nicht erreichbar bzw. nicht konfiguriert
			Logger.log(getClass().getName(), "ERROR_HOST_UNKNOWN");
			result = new HttpResponse(HttpResponse.ERROR_HOST_UNKNOWN, null);

		} else if (e instanceof HttpHostConnectException) {
			Logger.log(getClass().getName(), "ERROR_CONNECTION_REFUSED");
			result = new HttpResponse(HttpResponse.ERROR_CONNECTION_REFUSED, null);

		} else if (e instanceof ConnectTimeoutException) {
			// A connect timeout is reported the same way as a refused connection.
			Logger.log(getClass().getName(), "ERROR_CONNECTION_REFUSED");
			result = new HttpResponse(HttpResponse.ERROR_CONNECTION_REFUSED, null);

		} else if (e instanceof SocketTimeoutException) {
			Logger.log(getClass().getName(), "ERROR_RESPONSE_TIMEOUT");
			result = new HttpResponse(HttpResponse.ERROR_RESPONSE_TIMEOUT, null);

		} else if (e instanceof SSLException) {
			Logger.log(getClass().getName(), "ERROR_SSL_ERROR: " + e.getLocalizedMessage());
			String msg;
			if(e instanceof SSLPeerUnverifiedException) {
				msg = "Das SSL-Zertifikat der Website wurde von Android als nicht vertrauensw\u00fcrdig eingestuft!";
			} else {
				// Pulls two <...> groups from the SSL message and uses them as the address host
				// and the certificate host in a mismatch text; a message without that shape gets
				// the generic SSL text.
				Pattern p = Pattern.compile("<([^>]+)>[^<]+<([^>]+)>");
				Matcher m = p.matcher(e.getMessage());
				if (m.find()) {
					msg = "Host-Name der Webadresse '" + m.group(1) + "' entspricht nicht dem im SSL-Zertifikat angegebenen Host-Namen '" + m.group(2) + "'.";
				} else {
					msg = "Fehler bei der SSL-Verbindung: '" + e.getLocalizedMessage() + "'";
				}
			}
			result = new HttpResponse(HttpResponse.ERROR_SSL_ERROR, msg);

		} else if (e instanceof SocketException) {
			Logger.log(getClass().getName(), "ERROR_CONNECTION_RESET");
			result = new HttpResponse(HttpResponse.ERROR_CONNECTION_RESET, null);

		} else {
			Logger.log(getClass().getName(), "ERROR_UNKNOWN_ERROR", e);
			result = new HttpResponse(HttpResponse.ERROR_UNKNOWN_ERROR, null);
		}
		return result;
	}

	/**
	 * Reads the stream to its end in chunks. Any read error returns null, which checkResponse
	 * turns into an IOException.
	 */
	private byte[] readContentToByteArray(InputStream is) {
		byte[] content = null;
		try {
			BufferedInputStream bis = new BufferedInputStream(is);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// buffer 16kb
			byte[] buffer = new byte[16384];
			int len;
			while ((len = bis.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
			baos.flush();
			content = baos.toByteArray();
		} catch (Exception e) {
			// bei Lesefehlern keinen Inhalt liefern
			content = null;
		}
		return content;
	}

	/**
	 * Copies the stream into a temp file from PersistanceManager, and the returned file passes to
	 * the caller inside the HttpResponse.
	 */
	private File readContentToFile(InputStream is) {
		File tempFile = null;
		try {
			tempFile = PersistanceManager.getInstance().getTempFile();
			BufferedInputStream bis = new BufferedInputStream(is);
			FileOutputStream fos = new FileOutputStream(tempFile);
			// buffer 16kb
			byte[] buffer = new byte[16384];
			int len;
			while ((len = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
			fos.flush();
		} catch (Exception e) {
			// On failure any partly written temp file is deleted and null is returned.
			Logger.log(getClass().getName(), "Temp-File-Fehler", e);
			if (tempFile != null) {
				tempFile.delete();
			}
			tempFile = null;
		}
		return tempFile;
	}

	/**
	 * Returns the store object itself, so changes to it affect later requests of this client.
	 */
	public CookieStore getCookieStore() {
		return httpCookieStore;
	}
}
