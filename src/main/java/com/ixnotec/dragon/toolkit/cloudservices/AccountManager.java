/*
 * Wraps one asynchronous server registration and hands out transaction sessions from it, shared
 * through a reference count. The constructor posts a registration to the main handler's looper.
 * getSession uses that registration once it exists, or otherwise starts another one and continues
 * from its success callback. When a retriever is set, a third-party login is fetched for each
 * session, and the last non-null one is cached for session and user-id calls. When the count drops
 * to zero the registration is released, and any registration that finishes later is released at
 * once.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

/**
* Handles client account registration and creation of transaction sessions.
*/
class AccountManager {

	private ASRegistration _reg;
	private boolean _released = false;

	private final String _nmaid;
	private final String _password;
	private final String _asHost;
	private final int _asPort;
	private final String _deviceId;
	private final String _platform;
	private final boolean _reset;
	private final boolean _enableSelfSignedCert;
	private final String _certSummary;
	private final String _certData;
	private final FileManager _fileMgr;
	private final NMTContext _context;
	private final NMTHandler _mainHandler;
	private final CloudServices.ThirdPartyLoginRetriever _loginRetriever;
	private ThirdPartyLogin _login;
	/**
	 * Starts at one for the creator; each acquire() needs a matching release().
	 */
	private int _refCount;

	AccountManager(String nmaid, String password, String asHost, int asPort, String deviceId, String platform,
			CloudServices.ThirdPartyLoginRetriever loginRetriever, boolean reset, FileManager fileMgr, boolean enableSelfSignedCert,
			String certSummary, String certData, NMTContext context, NMTHandler mainHandler) {
		_nmaid = nmaid;
		_password = password;
		_asHost = asHost;
		_asPort = asPort;
		_deviceId = deviceId;
		_platform = platform;
		_loginRetriever = loginRetriever;
		_reset = reset;
		_fileMgr = fileMgr;
		_enableSelfSignedCert = enableSelfSignedCert;
		_certSummary = certSummary;
		_certData = certData;
		_context = context;
		_mainHandler = mainHandler;
		_login = null;
		_refCount = 1;

		// Posted rather than run inline, so _reg stays null until the callback arrives, and a
		// getSession call in the meantime starts a second registration.
		_mainHandler.postToLooper(new Runnable() {
			public void run() {
				// Start the registration on the main handler's looper
				createRegistration(null, null);
			}
		});
	}

	void getSession(final ASSession.SessionListener listener) {
		Runnable r = new Runnable() {
			public void run() {
				if (_loginRetriever != null) {
					ThirdPartyLogin login = _loginRetriever.fetchThirdPartyLogin();
					// Fails only when neither a fresh nor a cached login exists; a null fetch
					// falls back to the cached login.
					if (login == null && _login == null) {
						Logger.error(AccountManager.this, "third party login is null!!!");
						listener.onGetSessionFailed(new ASError(ASError.NO_THIRD_PARTY_LOGIN));
						return;
					}
					_login = login == null ? _login : login;
				}
				_reg.getSession(_login, listener);
			}
		};
		// Without a registration, r becomes the success callback and listener receives any
		// failure.
		if (_reg == null) {
			createRegistration(r, listener);
		} else {
			r.run();
		}
	}

	String getNuanceUserId() {
		// Returns null while no registration is available yet.
		return (_reg == null) ? null : _reg.getNuanceUserId(_login);
	}

	String getClientId() {
		return (_reg == null) ? null : _reg.getClientId();
	}

	void acquire() {
		_refCount++;
	}

	void release() {
		if (!_released) {
			_refCount--;
			// Only the drop to zero releases the registration; any later call is ignored through
			// _released.
			if (_refCount == 0) {
				_released = true;
				if (_reg != null) {
					_reg.release();
				}
			}
		}
	}

	private void createRegistration(final Runnable onSucceededRunnable,
			final ASSession.SessionListener onFailedlistener) {
		ASRegistration.newRegistration(_nmaid, _password, _deviceId, _platform, _asHost, _asPort,
				new ASRegistration.RegistrationListener() {

					public void onNewRegistrationSucceeded(ASRegistration asReg) {
						if (_released) {
							// Already released, so the new registration is abandoned.
							asReg.release();
							return;
						}
						// Both the constructor's registration and one started by getSession can
						// complete; the first one stored is kept, and the runnable still runs
						// against it.
						if (_reg != null) {
							// A registration already exists; keep it and drop the new one.
							asReg.release();
						} else {
							_reg = asReg;
						}
						if (onSucceededRunnable != null) {
							onSucceededRunnable.run();
						}
					}

					public void onNewRegistrationFailed(ASError err) {
						Logger.error(AccountManager.this, "createRegistration(" + err.toString() + ")");
						if (onFailedlistener != null) {
							onFailedlistener.onGetSessionFailed(err);
						}
					}
				}, _reset, _fileMgr, _enableSelfSignedCert, _certSummary, _certData, _context);
	}

}
