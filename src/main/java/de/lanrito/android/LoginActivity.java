/*
 * Entry screen that is rebuilt on every resume from the stored standard Mandant. It picks a dark
 * or light layout with background layers from that Mandant's image files or the built-in defaults,
 * shows user-id or first/last-name fields plus password only when a login is needed, and labels
 * the button to match. The button calls login(), which either matches the typed data against the
 * stored data or, when online, checks it on the server through a chained LoginRequest and
 * GetInfoRequest using a temporary Mandant. startMainActivity re-posts itself until the
 * application and data are ready, then opens MainActivity with a kept or generated lanrito URI.
 * onEulaAccepted first offers a crash-report mail if a crash log exists.
 */
package de.lanrito.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;

import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.persistance.PersistanceManager;
import de.lanrito.android.net.GetInfoRequest;
import de.lanrito.android.net.HttpClient;
import de.lanrito.android.net.HttpGetTask;
import de.lanrito.android.net.HttpRequest;
import de.lanrito.android.net.HttpResponse;
import de.lanrito.android.net.LoginRequest;

import java.io.File;

public class LoginActivity extends Activity {

	/**
	 * Set true in onCreate and cleared right after the first Eula.show call, so only the first
	 * resume after creation passes true to Eula.show.
	 */
	private boolean showEulaDialog;

	/**
	 * An intent carrying this boolean extra as true makes onCreate finish at once, leaving handler
	 * and showEulaDialog unset.
	 */
	public static final String EXTRA_FINISH = "EXIT";

	private Button loginButton;
	private EditText vname;
	private EditText nname;
	private EditText userid;
	private EditText password;

	/**
	 * Chosen in onResume: true when the standard Mandant has a non-empty Nname. It decides which
	 * fields login() reads and which credentials go into the temporary Mandant.
	 */
	private boolean loginByName;

	/**
	 * Reloaded in every onResume; null means no Mandant has been set up yet, which also switches
	 * the button to set-up mode.
	 */
	private Mandant standardMandant;

	/**
	 * Created on the main thread in onCreate; login() posts the server check onto it.
	 */
	private Handler handler;

	private Uri startUri;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (this.getIntent().getBooleanExtra(EXTRA_FINISH, false) == true) {
			this.finish();
		} else {
			this.handler = new Handler();
			this.showEulaDialog = true;
		}
	}

	@Override
    public void onResume() {
        super.onResume();

        Configuration c = this.getResources().getConfiguration();
		Logger.log(this.getClass().getName(), "resolution qualifier = " + this.getResources().getString(R.string.resolution_qualifier)); //$NON-NLS-1$
		Logger.log(this.getClass().getName(), "screensize = " + (c.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)); //$NON-NLS-1$

		this.standardMandant = PersistanceManager.getInstance().getStandardMandant();

		View v = null;
		Drawable img1 = null;
		Drawable img2 = null;
		if (this.standardMandant != null) {
			if (this.standardMandant.isLoginNeeded()) {
				// Presets the current login data from the stored Mandant, so the getCurrentLogin*
				// values used further down fill the fields with the stored credentials.
				PersistanceManager.getInstance().setCurrentLoginData(this.standardMandant.getUid(), this.standardMandant.getVname(), this.standardMandant.getNname());
			}
			// Login-Schema 2: dunkles Layout
			if (this.standardMandant.getLoginScheme() == Mandant.LOGIN_SCHEME_DARK) {
				v = this.getLayoutInflater().inflate(R.layout.login_dark, null);
			}
			// getLayerDrawable returns null for an empty name, a missing file or an invalid
			// nine-patch, and the default drawables below then take that layer's place.
			img1 = this.getLayerDrawable(this.standardMandant.getImageLayer1());
			img2 = this.getLayerDrawable(this.standardMandant.getImageLayer2());
		}
		if (v == null)
			v = this.getLayoutInflater().inflate(R.layout.login_light, null);
		if (img1 == null)
			img1 = this.getResources().getDrawable(R.drawable.login_gradient);
		if (img2 == null)
			img2 = this.getResources().getDrawable(R.drawable.login_icon);

		// Layer 0 is drawn first and layer 1 on top, so the gradient or custom layer 1 lies under
		// the icon or custom layer 2.
		Drawable[] layers = new Drawable[2];
		layers[0] = img1;
		layers[1] = img2;
		LayerDrawable backgroundDrawable = new LayerDrawable(layers);
		v.setBackgroundDrawable(backgroundDrawable);
		this.setContentView(v);

		((LanritoApplication)this.getApplication()).resetAllConnectErrorShown();

        // These lookups only work after setContentView, because findViewById searches the content
        // view just set.
        TableRow userid_tr = (TableRow)findViewById(R.id.login_userid);
        TableRow vname_tr = (TableRow)findViewById(R.id.login_vname);
        TableRow nname_tr = (TableRow)findViewById(R.id.login_nname);
        TableRow password_tr = (TableRow)findViewById(R.id.login_password);

		this.loginButton = (Button)this.findViewById(R.id.login_button_login);

		this.standardMandant = PersistanceManager.getInstance().getStandardMandant();
		//wenn noch kein Mandant existiert => Mandanteneingabemaske
		if (this.standardMandant != null) {
			if (this.standardMandant.isLoginNeeded()) {
				// A null or empty Nname selects user-id login; for example Nname "" hides the name
				// rows and shows the user-id row.
				if ((this.standardMandant.getNname() != null) && (this.standardMandant.getNname().length() > 0)) {
					this.loginByName = true;
					userid_tr.setVisibility(View.GONE);
					vname_tr.setVisibility(View.VISIBLE);
					nname_tr.setVisibility(View.VISIBLE);
					this.vname = (EditText)this.findViewById(R.id.login_input_vname);
					this.vname.setText(PersistanceManager.getInstance().getCurrentLoginVname());
					this.nname = (EditText)this.findViewById(R.id.login_input_nname);
					this.nname.setText(PersistanceManager.getInstance().getCurrentLoginNname());
				} else {
					this.loginByName = false;
					userid_tr.setVisibility(View.VISIBLE);
					vname_tr.setVisibility(View.GONE);
					nname_tr.setVisibility(View.GONE);
					this.userid = (EditText)this.findViewById(R.id.login_input_userid);
					this.userid.setText(PersistanceManager.getInstance().getCurrentLoginUid());
				}
				password_tr.setVisibility(View.VISIBLE);
				this.password = (EditText)this.findViewById(R.id.login_input_password);
				// The password field is emptied on every resume, while the name or user-id fields
				// keep the stored values.
				this.password.setText("");
				this.loginButton.setText("Anmelden");
			} else {
				userid_tr.setVisibility(View.GONE);
				vname_tr.setVisibility(View.GONE);
				nname_tr.setVisibility(View.GONE);
				password_tr.setVisibility(View.GONE);
				// No login needed: all input rows are hidden and the button just starts the app.
				this.loginButton.setText("Starten");
			}
		} else {
			userid_tr.setVisibility(View.GONE);
			vname_tr.setVisibility(View.GONE);
			nname_tr.setVisibility(View.GONE);
			password_tr.setVisibility(View.GONE);
			this.loginButton.setText("Einrichten");
		}

		this.loginButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(final View v) {
				// login() returns true only when no check is needed or the typed data matched
				// locally; the server path returns false and starts the main screen from its own
				// callback on success.
				if (LoginActivity.this.login()) {
					LoginActivity.this.startMainActivity();
				}
			}
		});

		this.startUri = null;
		Uri uri = this.getIntent().getData();
		// Only URIs with the "lanrito" scheme are kept and passed on to MainActivity.
		if ((uri != null) && (uri.getScheme() != null) && uri.getScheme().equals("lanrito")) {
		    this.startUri = uri;
		}

		// onEulaAccepted is run here only when Eula.show reports the EULA as accepted.
		boolean eulaAccepted = Eula.show(this, this.showEulaDialog, false);
		this.showEulaDialog = false;
		if (eulaAccepted) {
			this.onEulaAccepted();
		}
    }

	protected void onEulaAccepted() {
		String stackTrace = PersistanceManager.getInstance().getCrashLogAsString();
		// A pending crash log takes precedence; otherwise a lanrito URI opened while no Mandant
		// exists starts the main screen at once, without a button press.
		if ((stackTrace != null) && (stackTrace.length() > 0)) {
			// The mail intent carries the support address, a subject and a body that ends with the
			// stack trace, and is offered through a chooser.
			final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@vendor.example", null));
			intent.putExtra(Intent.EXTRA_SUBJECT, "Absturzbericht LANRITO Android-App");
			intent.putExtra(Intent.EXTRA_TEXT, "Bitte beschreiben Sie möglichst genau, unter welchen Umständen der Fehler aufgetreten ist:\r\n\r\n\r\n----- Stacktrace -----\r\n" + stackTrace); //$NON-NLS-1$
			this.startActivity(Intent.createChooser(intent, "LANRITO wurde unerwartet beendet. Absturzbericht senden?"));
		} else if (((this.startUri != null) &&
			        (PersistanceManager.getInstance().getMandanten().size() == 0))) {
			this.startMainActivity();
        }
    }

	private boolean login() {
		InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard before any dialog or screen change.
		imm.hideSoftInputFromWindow(this.loginButton.getWindowToken(), 0);

		// Stays true when there is no Mandant or no login is needed, so the button proceeds
		// directly.
		boolean appliedOk = true;
		if ((this.standardMandant != null) && this.standardMandant.isLoginNeeded()) {
			// Unused fields keep empty strings, which is what setCurrentLoginData and the
			// temporary Mandant receive for them.
			String vnameStr = ""; //$NON-NLS-1$
			String nnameStr = ""; //$NON-NLS-1$
			String useridStr = ""; //$NON-NLS-1$
			boolean nameOk = false;
			if (this.loginByName) {
				vnameStr = this.vname.getText().toString();
				nnameStr = this.nname.getText().toString();
				// The name comparison is exact and case-sensitive with no trimming; for example "
				// Max" does not match "Max". Only the password is trimmed.
				nameOk = (vnameStr.equals(this.standardMandant.getVname()))
					   && (nnameStr.equals(this.standardMandant.getNname()));
			} else {
				useridStr = this.userid.getText().toString();
				nameOk = useridStr.equals(this.standardMandant.getUid());
			}
			String passwordStr = this.password.getText().toString().trim();
			appliedOk = nameOk && passwordStr.equals(this.standardMandant.getPwd());
			if (appliedOk) {
				PersistanceManager.getInstance().setCurrentLoginData(useridStr, vnameStr, nnameStr);
			} else {
				// A server check is tried only while connected; an offline mismatch fails at once.
				if (((LanritoApplication)this.getApplication()).isConnected()) {
					// Indices: 0 first name, 1 last name, 2 user id, 3 password. The final array
					// lets the nested callbacks read them.
					final String[] accessData = new String[4];
					accessData[0] = vnameStr;
					accessData[1] = nnameStr;
					accessData[2] = useridStr;
					accessData[3] = passwordStr;
					// The check runs later on the main handler, after login() has already returned
					// false, so the button's direct start is skipped and only the callbacks below
					// can start the main screen.
					this.handler.post(new Runnable() {
						public void run() {
							//Login-Daten temporär anwenden, um Login-Test durchführen zu können
							final Mandant tempMandant;
							// The temporary Mandant copies the HTTPS flag, base, login flag and
							// server version of the standard Mandant but uses the typed
							// credentials; in user-id mode the last name is "".
							if (LoginActivity.this.loginByName) {
								tempMandant = new Mandant(LoginActivity.this.standardMandant.useHttps(),
														  LoginActivity.this.standardMandant.getBase(),
														  "Temporärer Mandant",
														  LoginActivity.this.standardMandant.isLoginNeeded(),
														  accessData[0],
														  accessData[1],
														  accessData[3]);
							} else {
								tempMandant = new Mandant(LoginActivity.this.standardMandant.useHttps(),
										LoginActivity.this.standardMandant.getBase(),
										"Temporärer Mandant",
										LoginActivity.this.standardMandant.isLoginNeeded(),
										accessData[2],
										"",
										accessData[3]);
							}
							tempMandant.setServerVersion(LoginActivity.this.standardMandant.getServerVersion());
							final ProgressDialog progressDialog = ProgressDialog.show(LoginActivity.this,
																						"Anmeldung",
																						"Anmeldedaten werden überprüft..."
																						);
							// A response with any error other than ERROR_CHPWD_NEEDED ends in the
							// failure dialog; otherwise the user number is checked with a second
							// request.
							final HttpRequest.ResultListener resultListener = new HttpRequest.ResultListener() {
								public void onResultReceived(final HttpRequest request) {
									HttpResponse httpResponse = request.getResult();
									if (httpResponse != null) {
										//Fehlercode 17 wird ignoriert
										if (httpResponse.errorOccured() && (httpResponse.getErrorCode() != HttpResponse.ERROR_CHPWD_NEEDED)) {
											progressDialog.dismiss();
											LoginActivity.this.showLoginFailure();
										} else {
											//prüfen, ob ermittelte Benutzer-Lfdnr mit Standardmandant übereinstimmt
											GetInfoRequest getInfoRequest = new GetInfoRequest(tempMandant, new HttpRequest.ResultListener() {

												public void onResultReceived(final HttpRequest request) {
													progressDialog.dismiss();
													// Called with the temporary Mandant on every outcome
													// of the info request, before the result is looked
													// at.
													HttpClient.invalidate(tempMandant);
													GetInfoRequest r = (GetInfoRequest)request;
													HttpResponse response = r.getResult();
													if ((response != null) && !response.errorOccured()) {
														// A stored user number of 0 accepts any user;
														// otherwise the server's number must equal it. For
														// example, stored 42 and returned 42 passes, while
														// returned 7 fails.
														if ((r.getInfo().getBenutzer().getLfdnr() == LoginActivity.this.standardMandant.getUserLfdnr())
																|| (LoginActivity.this.standardMandant.getUserLfdnr() == 0))
														{
															//temporäre Login-Daten im Standardmandanten übernehmen
															LoginActivity.this.standardMandant.setVname(accessData[0]);
															LoginActivity.this.standardMandant.setNname(accessData[1]);
															LoginActivity.this.standardMandant.setUid(accessData[2]);
															LoginActivity.this.standardMandant.setPwd(accessData[3]);
															LoginActivity.this.standardMandant.setConnectStatus(Mandant.ConnectStatus.OK);
															PersistanceManager manager = PersistanceManager.getInstance();
															// Only after the user number check are the typed
															// credentials written into the standard Mandant and
															// saved.
															manager.saveMandant(LoginActivity.this.standardMandant);
															LoginActivity.this.startMainActivity();
														} else {
															LoginActivity.this.showLoginFailure();
														}
													} else {
														LoginActivity.this.showLoginFailure();
													}
												}
											});
											// The info request is sent only from inside the login
											// callback, so the two requests always run in this
											// order.
											new HttpGetTask().execute(getInfoRequest);
										}
									}
								}
							};
							LoginRequest loginRequest = new LoginRequest(tempMandant, resultListener);
							new HttpGetTask().execute(loginRequest);
						}
					});
				} else {
					this.showLoginFailure();
				}
			}
		}
		return appliedOk;
	}

	/**
	 * Called only on paths where standardMandant is non-null, because its name is used in the
	 * title.
	 */
	private void showLoginFailure() {
		new AlertDialog.Builder(LoginActivity.this)
			.setTitle("Anmeldung - " + this.standardMandant.getName()) //$NON-NLS-1$
			.setMessage("Anmeldevorgang war nicht erfolgreich!") //$NON-NLS-1$
			.setPositiveButton("OK", null).show(); //$NON-NLS-1$
	}

	private void startMainActivity() {
		LanritoApplication application = (LanritoApplication)this.getApplication();
		PersistanceManager manager = PersistanceManager.getInstance();
		// The application and data are made ready by runnables on this main looper, so the start
		// is posted behind them instead of waiting here, and tried again.
		if ((application.isInitialized() == false) || (manager.isDataLoaded() == false)) {
			final ProgressDialog progressDialog = ProgressDialog.show( LoginActivity.this, "Start", "LANRITO wird gestartet...");
			// A Handler created here uses the current thread's looper, so the retry runs after the
			// runnables already queued; each attempt shows a dialog and dismisses it before trying
			// again.
			new Handler().post(new Runnable() {
				public void run() {
					progressDialog.dismiss();
					LoginActivity.this.startMainActivity();
				}
			});
			return;
		}
		application.resetLockTimeout();
		application.resetInetConnectionMessage();
		// Lock timeout, connection message and reload task are reset or started only once the app
		// is ready.
		application.startReloadTask();
		Intent intent = new Intent(this.getBaseContext(), MainActivity.class);
		//wenn noch keine URI gesetzt wurde und es noch keine Manadanten gibt: Mandantenauswahl starten
		if ((this.startUri == null) && (PersistanceManager.getInstance().getMandanten().size() == 0)) {
			// With no URI and no Mandants, MainActivity is sent to Mandant selection.
			this.startUri = Uri.parse("lanrito://mandant"); //$NON-NLS-1$
		}
		if (this.startUri != null) {
			intent.setData(this.startUri);
			// The URI is consumed, so a later start from this screen does not reuse it.
			this.startUri = null;
		}
		this.startActivity(intent);
	}

	/**
	 * Resolves the name in the standard Mandant's images folder. Returns null for a null or empty
	 * name, a missing file, or a .9.png whose decoded bitmap lacks a valid nine-patch chunk.
	 */
	private Drawable getLayerDrawable(final String filename) {
		Drawable result = null;
		if ((filename != null) && (filename.length() > 0)) {
			File file = PersistanceManager.getInstance().getFile(this.standardMandant, PersistanceManager.FOLDER_IMAGES, filename);
			if (file.exists()) {
				// Nine-patch files are built from the chunk inside the decoded bitmap, with an
				// empty padding rectangle.
				if (filename.endsWith(".9.png")) { //$NON-NLS-1$
					Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
					byte[] chunk = bitmap.getNinePatchChunk();
					if (NinePatch.isNinePatchChunk(chunk)) {
						result = new NinePatchDrawable(this.getResources(), bitmap, chunk, new Rect(), null);
					}
				} else {
					result = Drawable.createFromPath(file.getAbsolutePath());
				}
			}
		}
		return result;
	}

}
