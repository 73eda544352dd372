/*
 * Wraps a native endpointing engine from the dmt_elvis library behind the long handle in _elvis.
 * The constructor creates it, endpointingMode starts detection, processEndpointingAudio reports a
 * speech state per buffer, finishEndpointing stops it and destroyElvis frees it. Each method
 * checks the handle first; a 0 handle, left by a failed create or by destroyElvis, makes it log or
 * return a failure value instead of calling native code.
 */
package com.ixnotec.nmsp.client2.sdk.oem;

import com.ixnotec.nmsp.client2.sdk.common.oem.api.LogFactory;

public class NativeElvisImpl {
	private static final LogFactory.Log log = LogFactory
			.getLog(MessageSystemOEM.class);
	private long _elvis;
	private int _samplingRate;

	/**
	 * The native result is returned unchanged, so these share the numbers 0 to 3 with the ELVIS_
	 * speech codes.
	 */
	static final int SILENCE = 0;
	static final int SPEECH = 1;
	static final int SPEECH_ENDED = 2;
	static final int SPEECH_ERROR = 3;

	private static final int ELVIS_OK = 0;
	private static final int ELVIS_OOM = 1;
	private static final int ELVIS_INVALID_LANGUAGE = 2;
	private static final int ELVIS_FILE_ERROR = 3;
	private static final int ELVIS_ARGUMENT_ERROR = 4;
	private static final int ELVIS_UNSUPPORTED_OPERATION = 5;
	private static final int ELVIS_NO_PRONUNCIATION = 6;
	private static final int ELVIS_VOCABULARY_FULL = 7;
	private static final int ELVIS_OTHER_ERROR = 8;

	private static final int ELVIS_NOSPEECH = 0;
	private static final int ELVIS_SPEECH = 1;
	private static final int ELVIS_DONE = 2;
	private static final int ELVIS_SPEECH_ERROR = 3;

	/**
	 * Set to false when the library cannot be linked; the class still loads, so the flag can be
	 * read.
	 */
	static boolean LOAD_LIBRARY_SUCCESS = true;
	static {
		// load dmt library
		try {
			System.loadLibrary("dmt_elvis");
			System.out.println("Elvis loaded successfully");
		} catch (UnsatisfiedLinkError e) {
			log.error(NativeElvisImpl.class.getName()
					+ " Failed to load native library. + " + e.getMessage());
			LOAD_LIBRARY_SUCCESS = false;
		}
	}

	/**
	 * The boolean from createElvis is dropped, so a failed create shows only as a 0 handle.
	 */
	public NativeElvisImpl(int samplingRate) {
		createElvis(samplingRate);
	}

	private boolean createElvis(int samplingRate) {
		_elvis = elvisCreate(samplingRate);

		if (_elvis == 0) {
			log.error("Unable to create native Elvis");
			return false;
		} else {
			log.debug("Created native Elvis");
			_samplingRate = samplingRate;
			return true;
		}
	}

	public void destroyElvis() {

		if (_elvis == 0) {
			log.error("destroyElvis: native Elvis does not exist!");
			return;
		}

		elvisDestroy(_elvis);
		// Zeroing the handle sends a second destroy, and any later call, down the no-handle path
		// instead of using freed native memory.
		_elvis = 0;
		log.debug("Destroyed native Elvis");
	}

	/**
	 * This rate goes straight to native code and may differ from the one given at construction.
	 */
	public boolean endpointingMode(int samplingRate) {
		if (_elvis == 0) {
			log.error("Error starting endpointing mode: native Elvis does not exist.");
			return false;
		}

		log.debug("Starting Endpointing Mode.");
		boolean result = false;
		if (elvisStartEndpointing(_elvis, samplingRate) == ELVIS_OK) {
			result = true;
		}
		return result;
	}

	public int processEndpointingAudio(short[] buffer) {
		if (_elvis == 0) {
			log.error("processEndpointingAudio: native Elvis does not exist.");
			return SPEECH_ERROR;
		}
		int result = SILENCE;

		// A null buffer never reaches native code and reads as SILENCE.
		if (buffer != null) {
			result = elvisProcessEndpointingAudio(_elvis, buffer,
					buffer.length);
		}

		return result;
	}

	public boolean finishEndpointing() {
		if (_elvis != 0) {
			int result = elvisStopEndpointing(_elvis);
			return (result == ELVIS_OK);
		}
		return false;
	}

	// native methods
	private native long elvisCreate(int samplingRate);

	private native int elvisStartEndpointing(long elvis, int samplingRate);

	private native void elvisDestroy(long elvis);

	private native int elvisProcessEndpointingAudio(long elvis,
			short[] buffer, int length);

	private native int elvisStopEndpointing(long elvis);

}
