/*
 * Wraps one native speech-recognition instance, reached through JNI, behind the NativeElvis
 * interface, keeping its handle in _elvis where 0 means no instance exists. createElvis builds the
 * instance from a bin file or from a language and sampling rate and records those parameters, and
 * recreateElvis and clearAdaptation reuse them to destroy and rebuild it. Grammar-building calls
 * set _dirty so that recreateElvis knows a rebuild is needed. Recognition, wake-up, endpointing
 * and adaptation each follow the same order: start a mode, feed audio or data to a process call,
 * then read a result or call finish. Grammar, adaptation and wake-up files are named by appending
 * language, rate and an extension to a caller's prefix, and are read and written through the
 * FileManager.
 */
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.util.JSONUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

class NativeElvisImpl implements NativeElvis {

	// Status/error codes of the native layer
	private static final int ELVIS_OK               = 0;	
	private static final int ELVIS_OOM              = 1;
	private static final int ELVIS_INVALID_LANGUAGE = 2;
	private static final int ELVIS_FILE_ERROR       = 3;
	private static final int ELVIS_ARGUMENT_ERROR   = 4;	
	private static final int ELVIS_UNSUPPORTED_OPERATION = 5;
	private static final int ELVIS_NO_PRONUNCIATION = 6;
	private static final int ELVIS_VOCABULARY_FULL  = 7;
	private static final int ELVIS_OTHER_ERROR = 8;
	
	// Return result codes of the native layer
	private static final int ELVIS_NOSPEECH = 0;
	/**
	 * These values overlap the status codes above, so 0 is both ELVIS_OK and ELVIS_NOSPEECH. Which
	 * table applies depends on the call that returned the value. getWakeupResult switches on the
	 * value that processWakeupAudio recorded, and compares it against this table.
	 */
	private static final int ELVIS_SPEECH   = 1;
	private static final int ELVIS_DONE     = 2;
	private static final int ELVIS_SPEECH_ERROR = 3;
	
	
	/**
	 * All file access goes through this manager, including model listing, grammar and adaptation
	 * files, existence checks and deletions. The only exception is the destination side of the log
	 * copy, which uses java.io.File directly.
	 */
	private final FileManager _fileManager;
	
	/**
	 * Opaque native handle returned by elvisCreate. Almost every public method returns a failure
	 * value without touching native code while this is 0.
	 */
	private long _elvis		 = 0;

	// Used to reinstantiate elvis when a word class or pronunciation is added.
	private boolean _dirty	 = false;
	/**
	 * Together with _samplingRate and _binFile, this is written only after a successful
	 * createElvis. Until then they hold null, 0 and null, and string concatenation would put
	 * "null0" into any file name built from them.
	 */
	private String _language = null;
	private int _samplingRate = 0;
	private String _binFile = null;
	private boolean _released;
	
	// Loads the native library; LOAD_LIBRARY_SUCCESS reports whether it succeeded.
	static boolean LOAD_LIBRARY_SUCCESS = true;
	static {
		try {
		    // UnsatisfiedLinkError is caught so the class still loads and callers can test
		    // LOAD_LIBRARY_SUCCESS first. Any native method invoked afterwards throws
		    // UnsatisfiedLinkError.
		    System.loadLibrary("dmt_elvis");
		} catch (UnsatisfiedLinkError error) {
			Logger.error(NativeElvisImpl.class, "Failed to load native library.", error);
		    LOAD_LIBRARY_SUCCESS = false;
		}
	}
	
	// Last wake-up request time and status
	private long				_lastWakeupTimestamp;
	private int					_lastWakeupStatus;
	/**
	 * This is the result that getWakeupResult returned last time. Its command-start, command-end
	 * and completion cases build on its choices and timestamps, and wakeupMode clears it so a new
	 * session cannot inherit an old detection.
	 */
	private ElvisResult     	_lastWakeupResult;
	
	/**
	 * The native call fills a fresh parameter object in place. Any nonzero return is treated as
	 * failure and yields null, which createElvis takes to mean the bin file could not be read.
	 */
	static BinFileParametersJni getBinFileParameters(FileManager fileManager, String bin){
		BinFileParametersJni param = new BinFileParametersJni();
		if (elvisGetParamsFromBinFile(fileManager, bin, param) != 0) {
			
			return null;
		} else {
			return param;
		}
	}
	
	
	
	NativeElvisImpl(FileManager fileManager) {
		super();		
		_fileManager = fileManager;
	}
	
	
	@Override
	public boolean listAvailableModels(List<NativeModelInfo> modelNamesDest) {		
		// A name needs four underscore-separated lowercase groups, the last one a number followed
		// by "k.bin". For example, "aa_bb_c1_16k.bin" matches with groups aa, bb, c1 and 16.
		Pattern p = Pattern.compile("([a-z]+)_([a-z]+)_([a-z0-9]+)_(\\d+)k\\.bin");
		String[] fileList = _fileManager.findFiles(p);
		if (fileList != null && fileList.length > 0) {
			for (String fn : fileList) {
				// Parse file name to determine language, quality and sampling frequency.
				Matcher matcher = p.matcher(fn);			
				if (matcher.matches()) {
					// The regex is applied a second time here because findFiles returns only
					// names, and the capture groups are needed. A name that fails the full match
					// is skipped.
					String language = LangSpecs.getMatchedBinfileLanguage(matcher);
					
					// Acquire quality and sampling frequency information.
					String quality = LangSpecs.getMatchedBinfileQuality(matcher);				
					String rate = LangSpecs.getMatchedBinfileRateKhz(matcher);
										
					// Create new Elvis model descriptor
					if (language != null && rate != null) {
						// Entries whose language or rate helper returns null are dropped silently.
						// The quality value may be null and is still accepted.
						modelNamesDest.add(new NativeModelInfo(language, quality, Integer.parseInt(rate)));	
					}		
				}
			}
		}
		// The method reports true even when no files match or the list is null. Callers learn
		// about empty results only through modelNamesDest.
		return true;
	}
	
	
	@Override
	public boolean createElvis(String language, int samplingRate, String bin) {
		
		// If we are already initialized and this method is called, something is wrong.
		if (_elvis != 0) {
			// This guard stops a second native instance from replacing the handle without being
			// destroyed. recreateElvis and clearAdaptation therefore zero _elvis before they call
			// back into this method.
			Logger.error(this, "createElvis: native Elvis already exists.");	
			return false;
		}
		
		// Try to init/create elvis with resources specified by the developer
		if (bin == null) {
			
			// With no bin file, creation depends entirely on language and rate. If both bin and
			// language are null, _elvis stays 0 and the method reports failure further down.
			if (language != null) {
				_elvis = elvisCreate(_fileManager, null, new String(language), samplingRate);				
			} else {
				Logger.error(this, "No binfile or language specified.");
				
			}
			
		} else {
						
			// Determine language and sampling rate from the binfile itself.
			BinFileParametersJni binParams = getBinFileParameters(_fileManager, bin);
			// A missing or unreadable bin file is not fatal when a language was supplied. In that
			// case creation falls back to the language and rate path.
			if (binParams == null) {
				Logger.warn(this, "createElvis: Elvis binfile not found: " + bin);
				if(language != null){	
					// Try loading language based on developer specs.
					_elvis = elvisCreate(_fileManager, null, new String(language), samplingRate);	
				}
				
			} else {
				
				// Developer specs should be consistent with binfile, if present.
				if (language != null) {
					// When both a language and a bin file are given, they must agree on language
					// code and sample rate. For example, language "xx" with rate 16000 is rejected
					// unless the bin reports exactly those values.
					if (language.equals(binParams._languageCode) && (binParams._sampleRate == samplingRate)) {
						 // Consistent with binfile, as expected,
					} else {
						Logger.error(this, "createElvis: wrong language / sampling rate detected for Elvis bin file");
						Logger.error(this, "Found " + binParams._languageCode + ":" + binParams._sampleRate + ", expected " + language + ":" + samplingRate);
						Logger.error(this, "Unable to create native Elvis with requested language and frequency.");
						return false;
					}
					
				} else {
					// Take specs from file
					language = binParams._languageCode;
					samplingRate = binParams._sampleRate;
				}
				// Native creation receives only the bin path and a null language, so language and
				// rate come from the file. The local language and samplingRate still reflect the
				// bin for later bookkeeping.
				_elvis = elvisCreate(_fileManager, new String(bin), null, 1234);
				
			}
			
		}
		
		// The parameters are stored only on success. A later recreateElvis therefore repeats the
		// last working configuration, and a failed create leaves the previous values in place.
		if (_elvis != 0) {
			
			Logger.debug(this, "Created native Elvis");
			
			// Keep track of initialization parameters for later if we recreate
			_language = language;
			_samplingRate = samplingRate;
			_binFile = bin;
			_dirty = false;
			return true;
					
		}else {
			Logger.error(this, "Unable to create native Elvis");
			return false;
		}		
	}
	
	
	@Override
	public boolean recreateElvis(boolean force) {
		// The instance is rebuilt only after a grammar change has set _dirty, or when the caller
		// forces it. Otherwise this only reports whether an instance exists, and the native state
		// is left untouched.
		if (_dirty || force) {
			if (_elvis != 0) {
				elvisDestroy(_elvis);
				_elvis = 0;
			}
			return createElvis(_language, _samplingRate, _binFile);
		} else {
			// Calling this with no pending changes on a destroyed instance returns false. It does
			// not attempt a new creation.
			return  (_elvis != 0);
		}
	}
	
	
	@Override
	public void destroyElvis() {
		// Destroying twice only logs an error. Zeroing the handle afterwards makes every later
		// call take its "does not exist" branch instead of passing a freed handle to native code.
		if (_elvis == 0) {
			Logger.error(this, "destroyElvis: native Elvis does not exist!");	
			return;
		} else {		
			elvisDestroy(_elvis);	
			_elvis = 0;
			Logger.debug(this, "Destroyed native Elvis");				
		}
	}
	
	
	@Override
	public Grammar loadGrammar(String path) {
		Grammar grammar;
		FileInputStream input;
		// Both file names append language and rate to the prefix. For example, prefix "g/",
		// language "xx" and rate 16000 give "g/xx16000.psa" and "g/xx16000.grm".
		String psa = path + _language + _samplingRate +".psa"; 
		String grm = path + _language + _samplingRate +".grm";
		
	    if (_elvis == 0) {
	    	Logger.error(this, "loadGrammar(" + path + "): native Elvis does not exist.");	
	    	return null;
	    }
		
	    // Load associated grammar information.
		grammar = null;
		// The JSON grammar description is read before the binary data. If it is missing or fails
		// to parse, the native instance is never asked to load the psa file.
		input = _fileManager.openFileForReading(grm);
		if (input != null) {
			try {
				JSONObject obj = JSONUtils.readFromStream(input);
				input.close();
				grammar = Grammar.createFromJSON(obj);
			} catch (Exception e) {
				Logger.error(this, "Error reading Elvis grm file", e);	
				try {
					input.close();
				} catch (IOException e2) {
				}
			}		
		}
		// A null grammar covers three cases: a file that cannot be opened, a parse error, and
		// createFromJSON returning null. All of them end the load with null.
		if (grammar == null) {
			return null;
		}
		
		// Now read recognition data.
		int status = elvisLoad(_elvis, psa, null, false);
		if (status != ELVIS_OK) {
			Logger.error(this, "loadGrammar (" + psa + ") error loading Elvis: " + status);
			return null;
		}
		
		// After a successful load, the instance is marked as needing a rebuild on the next
		// recreateElvis(false).
		_dirty = true;
		return grammar;
	}
	
	
	@Override
	public boolean saveGrammar(String path, Grammar grammar) {
		FileOutputStream output;
		
		// Names match loadGrammar, so a grammar saved with prefix P is found again by
		// loadGrammar(P) under the same language and rate.
		String psa = path + _language + _samplingRate +".psa"; 
		String grm = path + _language + _samplingRate +".grm";
		
		// Verify specified Elvis handle and save binary data first.
	    if (_elvis == 0) {
	    	Logger.error(this, "saveGrammar(" + path + "): native Elvis does not exist.");	
	    	return false;
	    }
	    
	    // Save binary data.
		int status = elvisSave(_elvis, psa);
		if (status != ELVIS_OK) {
			Logger.error(this, "saveGrammar (" + psa + ") error saving native Elvis grammar: " + status);
			return false;
		}
	    
		// Then save Elvis grm file.
		output = _fileManager.openFileForWriting(grm);
		// The binary psa file has already been written at this point. If the grm file cannot be
		// opened or written, the method still returns false and leaves the psa in place.
		if (output != null) {
			try {
				JSONUtils.saveToStream(grammar.toJSON(), output);
				output.close();
				return true;
			} catch (Exception e) {
				Logger.error(this, "Error saving Elvis grammar", e);	
				try {
					output.close();
				} catch (IOException e2) {
				}
				return false;
			}			
		}
		
		return false;
	}
	
	
	@Override
	public int addConstraint(String name, int weight, int reserved1, boolean skippable, boolean allowNoise) {
		if(_elvis == 0){
			Logger.error(this, "addConstraint (" + name + "): native Elvis does not exist!");	
			return ELVIS_INVALID_LANGUAGE;
		}
		
		// _dirty is set before the native call, so a failed addition still triggers a rebuild on
		// the next recreateElvis(false).
		_dirty = true;
		return elvisAddConstraint(_elvis, name, weight, reserved1, skippable, allowNoise);
	} 
	
	
	@Override
	public boolean deleteConstraint(String constraintId) {
		if(_elvis == 0){
			Logger.error(this, "deleteConstraint (" + constraintId + "): native Elvis does not exist!");
			return false;
		}
			
		// Only ELVIS_OK counts as success. Other native codes collapse to false, and _dirty is not
		// changed here.
		int retCode = elvisDeleteConstraint(_elvis, constraintId);
		return (retCode == ELVIS_OK);							  	
	}
	
	
	@Override
	public boolean constraintExists (String constraintId) {
		if(_elvis == 0){
			Logger.error(this, "constraintExists (" + constraintId + "): native Elvis does not exist!");
			return false;
		}
		
		return elvisConstraintExists(_elvis, constraintId);
	}
	
	
	@Override
	public boolean clearGrammar() {		
		if (_elvis == 0) {
			Logger.error(this, "clearConstraints: native Elvis does not exist!");	
			return false;
		}
		
		int status = elvisClearGrammar(_elvis);
		if (status != ELVIS_OK) {
			Logger.error(this, "Erroring Clearing Elvis constraints.");
			return false;
		}
			
		Logger.debug(this, "Cleared Elvis constraints.");
		return true;
	} 
	
	
	@Override
	public int addWordClass(WordSlot clazz) {
		if (clazz == null) {
			Logger.error(this, "addWordClass (): invalid WordSlot!");	
			return ELVIS_INVALID_LANGUAGE;
		}
		String className = clazz.getId();
		
		if (_elvis == 0) {
			Logger.error(this, "addWordClass (" + className + "): native Elvis does not exist!");	
			return ELVIS_INVALID_LANGUAGE;
		}		
        // A word slot with full rebuild type is passed to the native allowClassMembers argument as
        // true, and every other rebuild type as false.
        boolean isMandatory = (clazz.getRebuildType() == WordSlot.RebuildModes.WORDSLOT_REBUILD_FULL);
		int status = elvisAddWordClass(_elvis, className, clazz.getType(), isMandatory);
		// Only ELVIS_INVALID_LANGUAGE is logged. Every native status, including other errors, is
		// returned to the caller unchanged and still marks the instance dirty.
		if (status == ELVIS_INVALID_LANGUAGE) {
			Logger.error(this, "Error adding word class to native Elvis: " + className + ".");
		}
		
		_dirty = true;
		return status;
	}
	
	
	@Override
	public int addWordClassMember(String className, Word word, boolean allowWordSplitting) {
		if (_elvis == 0) {
			Logger.error(this, "addWordClassMembers (Class " + className + "): native Elvis does not exist!");	
			return ELVIS_INVALID_LANGUAGE;
		}
		
		if (word == null) {
			Logger.error(this, "addWordClassMembers (Class " + className + "): word list is null!");	
			return ELVIS_INVALID_LANGUAGE;
		}
        // Add to native Elvis.
        String surfaceForm = word.getSurfaceForm();
        String spokenForm = word.getSpokenForm();
        // The word's surface form, spoken form and user id are passed together. allowWordSplitting
        // reaches the native isSingular parameter, and the last argument is a fixed flag value.
        int status = elvisAddClassMember(_elvis, className, surfaceForm, spokenForm, word.getUserId(), allowWordSplitting, 10);
        // Native statuses are mapped to three outcomes: a missing pronunciation returns 1, any
        // other failure returns ELVIS_INVALID_LANGUAGE, and success returns ELVIS_OK.
        if (status == ELVIS_NO_PRONUNCIATION) {
            Logger.warn(this, "No pronunciation found.  Cannot add member to word class (" + className + "): " + surfaceForm + "," + spokenForm);            
            return 1;
        } else if (status != ELVIS_OK) {
            Logger.error(this, "Could not add member to word class (" + className + "): " + surfaceForm + "," + spokenForm);
            return ELVIS_INVALID_LANGUAGE;    
        } else {
        	return ELVIS_OK;
        }
	}
	
	
	@Override
	public boolean removeWordClassMember(String className, Word word) {				
		if (_elvis == 0) {
			Logger.error(this, "removeWordClassMember (Class " + className + "): native Elvis does not exist!");	
			return false;			
		}
						
		if (word == null) {
			Logger.error(this, "removeWordClassMember (Class " + className + "): word is null!");
			return false;			
		}
		
		String surfaceForm = word.getSurfaceForm();
		// A member is identified only by class name and surface form. The spoken form and user id
		// of the word play no part in removal.
		return elvisRemoveClassMember(_elvis, className, surfaceForm);
	}
	
	
	@Override
	public int addExternalPronunciation(Word word) {
		if (word == null) {
			Logger.error(this, "addExternalPronunciation (): invalid word!");	
			return ELVIS_INVALID_LANGUAGE;
		}
		
		if (_elvis == 0) {
			Logger.error(this, "addExternalPronunciation (" + word.toString() + "): native Elvis does not exist!");	
			return ELVIS_INVALID_LANGUAGE;				
		}
		// The dirty flag is raised before the native call. A rejected pronunciation still causes a
		// rebuild on the next recreateElvis(false).
		_dirty = true;
		
	
		String grapheme = word.getSurfaceForm();			
		String phonetic = word.getSpokenForm();
		
		// Add to native Elvis.
        int status = elvisAddExternalPronunciation(_elvis, grapheme, phonetic);
        // The mapping matches addWordClassMember: 1 for no pronunciation, ELVIS_INVALID_LANGUAGE
        // for other errors, and ELVIS_OK on success.
        if (status == ELVIS_NO_PRONUNCIATION) {
            Logger.warn(this, "addExternalPronunciation (" + word.toString() + "): no pronunciation found.");
            return 1;
            
        } else if (status != ELVIS_OK) {
        	Logger.error(this, "addExternalPronunciation (" + word.toString() + "): native Elvis error.");
            return ELVIS_INVALID_LANGUAGE;        
            
        } else {
            return ELVIS_OK;
        }
	}
	
	
	@Override
	public int addTransition(String constraintId, String word1, String word2, int weight){
		// Insert transition; specify null word1 for beginning transition,
		// and null word2 for end transition
		int status;
		if (_elvis == 0) {
			Logger.error(this, "Error adding transitions to constraint (" + constraintId + "): " + word1 + "," + word2 + ": native Elvis does not exist.");
			return 1;
		}
		// Null endpoints are replaced with fixed state names the native grammar uses for entry and
		// exit. A null first word adds a start transition, and a null second word adds an end
		// transition.
		if (word1 == null) {
			word1 = "_CONSTRAINT_CLASS_START";					
		}
    	
		if (word2 == null) {				
			word2 = "_CONSTRAINT_CLASS_END";
		}

		status = elvisAddTransition(_elvis, constraintId, word1, word2, weight);

		// Every native failure collapses to 1, the same value returned when there is no instance,
		// so callers cannot tell the two apart.
		if (status != ELVIS_OK){			
			Logger.error(this, "Error adding transitions to constraint (" + constraintId + "): " + word1 + "," + word2);
			return 1;				
		}
		
		return ELVIS_OK;
	}
	
	
	@Override
	public boolean recognize(List<String> activeConstraintIds, boolean restartTimers) {
		if (_elvis == 0) {
			Logger.error(this, "Error starting recognize: native Elvis does not exist.");
			return false;				
		}
		if (activeConstraintIds == null  || activeConstraintIds.isEmpty()){			
			Logger.error(this, "Error starting recognize: empty active constraint list.");
			return false;		
		}
		// The list is copied into an array because the native method takes a String[] plus an
		// explicit count. The count always equals the list size.
		String[] nativeConstraints = new String[activeConstraintIds.size()];
		int status;
		
		Logger.debug(this, "Starting Recognition with following constraints:");
		int i = 0;
		for(String constraintId : activeConstraintIds) {
			nativeConstraints[i] = constraintId;
			Logger.debug(this, "Constraint [" + i + "]: " + nativeConstraints[i]);
			i++;
		}
		int size = i;
		// restartTimers reaches the native isSingleUtterance parameter. The call only starts
		// recognition, and audio must follow through processAudio.
		status = elvisStartRecognizing(_elvis, nativeConstraints, size, restartTimers);
		return (status == ELVIS_OK);		
   	}
	
	
	@Override
	public boolean wakeupMode(List<String> activeConstraintIds, int startTimeout, int endTimeout, int minFrames, int maxFrames, int preambleSec, boolean personalMode ) {
		if (_elvis == 0) {
			Logger.error(this, "Error starting wakeup mode: native Elvis does not exist.");
			return false;				
		}
		if (activeConstraintIds == null  || activeConstraintIds.isEmpty()) {
			Logger.error(this, "Error starting wake-up: empty wake-up phrase list.");
			return false;		
		}
		String[] nativeConstraints = new String[activeConstraintIds.size()];
		int status;			
		Logger.debug(this, "Starting Wakeup Mode with following phrases:");
		int i = 0;
		for(String constraintId : activeConstraintIds) {
			nativeConstraints[i] = constraintId;
			Logger.debug(this, "Phrase [" + i + "]: " + nativeConstraints[i]);
			i++;
		}
		
		// Reset wake-up result
		_lastWakeupResult = null;
		
		// The arguments map to the native parameters by position: minFrames becomes
		// minFramesBefore, maxFrames becomes minFramesAfter, and preambleSec becomes
		// modelAdjLevel. Audio then goes through processWakeupAudio, and results come from
		// getWakeupResult.
		status = elvisStartWakeupMode(_elvis, nativeConstraints, startTimeout, endTimeout, minFrames, maxFrames, preambleSec, personalMode);
		return (status == ELVIS_OK);		
   	}
	
	
	@Override
	public boolean finishRecognizing(boolean outputNoise) {
		if (_elvis == 0){
			return false;
		}
		// outputNoise reaches the native outputNoisePhone flag. After this call, getResult reads
		// the choices of the finished utterance.
		int status = elvisStopRecognizing(_elvis, outputNoise);
		return status == ELVIS_OK;
	}
	
	
	@Override
	public boolean finishWakeupMode(String pathPrefix) {
		if(_elvis == 0){
			return false;
		}
		// The wake-up data file name follows the same prefix, language and rate scheme, with the
		// ".wuwadp" extension.
		String fileName = pathPrefix + _language + _samplingRate +".wuwadp";
		
		int status = elvisStopWakeupMode(_elvis, fileName);
		// Only ELVIS_FILE_ERROR is reported as failure. Every other native status, including other
		// error codes, returns true.
		return status != ELVIS_FILE_ERROR;
	}
	
	
	@Override
	public boolean endpointingMode(int maxOnsetTimeSamples, int maxEndpointTimeSamples, 
			                              boolean abortNoSpeech, String loggingOption) {
		
		if (_elvis == 0) {
			Logger.error(this, "Error starting endpointing mode: native Elvis does not exist.");
			return false;				
		}
		int status;			
		Logger.debug(this, "Starting Endpointing Mode.");			
		// The onset and endpoint limits are passed through unchanged. Audio is then fed through
		// processEndpointingAudio until the caller calls finishEndpointing.
		status = elvisStartEndpointing(_elvis, maxOnsetTimeSamples, maxEndpointTimeSamples, abortNoSpeech, loggingOption);
		return (status == ELVIS_OK);	
	}
	
	
	@Override
	public int processEndpointingAudio(short[] audio) {
		
	    if (_elvis == 0) {
	    	Logger.error(this, "processEndpointingAudio: native Elvis does not exist.");	
	    	return ELVIS_FILE_ERROR;
	    } else {
	    	// A null buffer is accepted as a no-op and reported as ELVIS_OK. A missing instance
	    	// returns ELVIS_FILE_ERROR instead.
	    	if (audio != null) {
	    		return elvisProcessEndpointingAudio(_elvis, audio, audio.length);
	    	} else {
	    		return ELVIS_OK;
	    	}
	    }
	}
	
	
	@Override
	public boolean finishEndpointing() {
		if(_elvis == 0){
			return false;
		}
		
		int status = elvisStopEndpointing(_elvis);
		return status == ELVIS_OK;
	}
	
	
	@Override
	public boolean adapt(String text) {
		if (_elvis == 0) {
			Logger.error(this, "Error starting adaptation: native Elvis does not exist.");
			return false;				
		}
		// Null and empty phrases are both rejected before the native adaptation session starts.
		if (text == null  || text.length() == 0){			
			Logger.error(this, "Error starting adaptation: invalid phrase.");
			return false;		
		}
		
		int status;
		status = elvisStartAdaptation(_elvis, text);
		return (status == ELVIS_OK);
   	}
	
	
	@Override
	public ElvisAdaptationResult processAdaptation() {
		boolean success = false;
		int status;
		String misc = null;

		// With no instance, the result reports failure with null logging and no native call is
		// made. Otherwise the misc log is collected whether or not processing succeeded.
		if (_elvis != 0) {
			status = elvisProcessAdaptation(_elvis);
			if (status == ELVIS_OK) {
				success = true;
			}
			misc = getMiscLogging();
		}
		
		return new ElvisAdaptationResult(success, misc);
	}
	
	
	
	@Override
	public boolean loadAdaptation(String pathPrefix, String suffix, boolean allowCreateIfNotExists) {
		// The file name is the prefix, language and rate followed by a caller-chosen suffix, so
		// different adaptation kinds can share one prefix.
		String adp = pathPrefix + _language + _samplingRate +suffix; 
		
		if (_elvis == 0) {
	    	Logger.error(this, "loadAdaptation(" + pathPrefix + "): native Elvis does not exist.");	
	    	return false;
	    }
		// A missing adaptation file is treated as success without loading anything.
		// allowCreateIfNotExists therefore only reaches native code when the file already exists.
		if (_fileManager.exists(adp)) {
			int status = elvisLoad(_elvis, null, adp, allowCreateIfNotExists);
			if ( status != ELVIS_OK) {
				Logger.error(this, "loadAdaptation (" + adp + ") error loading Elvis with adaptation data: " + status);
				return false;
			}
		}
		return true;
	}
	
	
	@Override
	public boolean finishAdapting(String pathPrefix, boolean force) {
		String fileName = pathPrefix + _language + _samplingRate +".adp";
				
		if (_elvis == 0) {
			return false;
		}
		
		// force reaches the native shouldSave argument. The session's data goes to the ".adp" file
		// built from the prefix.
		int status = elvisEndAdaptationSession(_elvis, fileName, force);		
		return status == ELVIS_OK;
		
	}
	
	
	@Override
	public boolean checkAdaptationStatus(String pathPrefix) {
		boolean retVal = false;
		String fileName = pathPrefix + _language + _samplingRate +".adp";
		
		if (_elvis == 0) {
			Logger.error(this, "Error checking adaptation status: native Elvis does not exist.");
			return false;
		}
		
		// With no ".adp" file on disk the status is false, and the native instance is not asked.
		if (_fileManager.exists(fileName)) {
			retVal = elvisCheckAdaptationStatus(_elvis);
		}
		return retVal;
	}
	
	
	@Override
	public boolean clearAdaptation(String pathPrefix, String suffixPattern, boolean wildcard) {
		
		if (_elvis == 0) {
			Logger.error(this, "clearAdaptation: native Elvis does not exist!");	
			return false;
		}
		
		// The native instance is destroyed before any file is deleted, and the handle is zeroed so
		// the createElvis call at the end does not refuse to run.
		elvisDestroy(_elvis);
		_elvis = 0;
		
		if(wildcard){
			// In wildcard mode the suffix argument is used as a search pattern over the file
			// manager's files, and pathPrefix is ignored. Every match is deleted.
			String [] fileList = _fileManager.findFiles(suffixPattern);
			if(fileList != null) {
    			for(String s : fileList){
    				_fileManager.delete(s);
    			}
    		}
		}else{
			// Without wildcard, exactly one file is deleted: prefix, language, rate and suffix,
			// the same name loadAdaptation would read.
			_fileManager.delete(pathPrefix + _language + _samplingRate + suffixPattern);
		}
		
		// The result is that of the rebuild. If creation fails, the instance stays destroyed and
		// _elvis remains 0.
		return createElvis(_language, _samplingRate, _binFile);
	}
	
	
	@Override
	public int processAudio(short[] audioSamples) {
		
		if (_elvis == 0) {
			Logger.error(this, "processAudio: native Elvis does not exist.");	
			return ELVIS_FILE_ERROR;
		} else {
			// As with endpointing, a null buffer is a no-op reported as ELVIS_OK. A missing
			// instance returns ELVIS_FILE_ERROR.
			if (audioSamples != null) {
				return elvisProcessAudio(_elvis, audioSamples, audioSamples.length);
			} else {
				return ELVIS_OK;
			}
		}
	}
	
	
	@Override
	public int processWakeupAudio(short[] audioSamples, long endTimestamp) {
		int status;
		if (_elvis == 0) {
			Logger.error(this, "processWakeupAudio: native Elvis does not exist.");	
			return ELVIS_FILE_ERROR;
		} else {
			if (audioSamples != null) {
				status = elvisProcessWakeupAudio(_elvis, audioSamples, audioSamples.length);
			} else {
				status = ELVIS_OK;
			}

			// Save wake-up request ending time and status
			_lastWakeupStatus = status;			
			// The status and the caller's timestamp for the end of this buffer are stored for
			// getWakeupResult. That method must therefore be called after the buffer whose outcome
			// it should report, and a null buffer records status 0.
			_lastWakeupTimestamp = endTimestamp;
			return status;
		}
	}
	
	
	@Override
	public int getSoundLevel() {		
		if (_elvis == 0) {
			Logger.error(this, "getSoundLevel: native Elvis does not exist.");
			// -1 marks a missing instance. Any other value is the native level unchanged.
			return -1;
		}
		
		return elvisGetSoundLevel(_elvis);		
	}
	
	
	@Override
	public ElvisResult getResult(Grammar grammar) {
	    if (_elvis == 0) {
	    	Logger.error(this, "getResult: native Elvis does not exist.");	
	    	return null;
	    }
		
	    // Get the number of choices and gate confidence.
	    ElvisNbestList nbestList = null;
	    // Gate confidence is read once, even when there are no choices. A negative count signals a
	    // native error, and zero means nothing was recognized.
	    int choiceCount = elvisGetChoiceCount(_elvis);
	    int gateConfidence = elvisGetGateConfidence(_elvis);
	    
	    // No choices?  If there is an error, report it.
	    if (choiceCount < 0) {
	    	Logger.error(this, "getResult: error retrieving choices.");
	    	nbestList = null;
	    } else if (choiceCount == 0) {
	    	Logger.debug(this, "getResult: no choices available.");
	    	nbestList = null;		
	    } else if (choiceCount > 0) {	    		    	
	    	
	    	Logger.debug(this, "getResult: " + choiceCount + " choices.");
	    	
	    	ArrayList<NbestEntryJni> entries = new ArrayList<NbestEntryJni>(choiceCount);
			
	    	// Try to read in all the choices and construct the choice list.
			for(int i = 0; i < choiceCount ;i++) {
				// The native call appends one entry to the list per successful call. The loop
				// stops at the first failing index, so the choices gathered before the failure are
				// still returned.
				int status = elvisGetChoiceListEntry(_elvis, i, entries);	    
				if (status != ELVIS_OK) {
					Logger.error(this, "elvis result error.");
					break;
				}
			}
			
			ArrayList<ElvisNbestList.Entry> properEntries =  new ArrayList<ElvisNbestList.Entry>(choiceCount);
			for(int i = 0 ; i < entries.size(); i ++){
				// Each native entry is converted against the caller's grammar. The entries are
				// taken from the list actually filled, not from choiceCount.
				properEntries.add(entries.get(i).createRealEntry(grammar));
			}
			nbestList = new ElvisNbestList(properEntries);
	    }
		
		// At this point, if we have no choices remaining, this is a bust.   		
		if (nbestList == null || nbestList.isEmpty()) {
			// A negative count, a zero count and an empty converted list all end here with null.
			Logger.warn(this, "No nbest results.");
			return null;
		}
		
		// Return the choices along with the gate confidence.
		
		ElvisResult result = new ElvisResult(nbestList, gateConfidence, ElvisResult.WAKEUP_TIMESTAMP_UNAVAILABLE,
				ElvisResult.WAKEUP_TIMESTAMP_UNAVAILABLE, ElvisResult.WAKEUP_TIMESTAMP_UNAVAILABLE,
				ElvisResult.WAKEUP_TIMESTAMP_UNAVAILABLE, ElvisResult.WakeupStatus.NO_COMMAND, getMiscLogging());

		// Apply default result filtering
		DefaultResultFilter resultFilter = new DefaultResultFilter();
		// The default filter receives the complete result and may replace it. Wake-up timestamps
		// are always unavailable on this path.
		result = resultFilter.applyFilter(result);
		
		return result;
	}


	@Override
	public ElvisResult getWakeupResult(boolean onlyStartTimestamp) {
		
		if (_elvis == 0) {
			Logger.error(this, "getWakeupResult: native Elvis does not exist.");	
			return null;
		}
		
		// Sampling frequency info, used for conversion between time stamps and wake-up results
		AudioType audioType = new AudioType(AudioType.Encoding.PCM_16, _samplingRate);
		
		// Any recorded status without a case below leaves the result null. Status 0 from a null
		// buffer is one example, and it also clears the stored previous result at the end.
		ElvisResult result = null;
		
		switch (_lastWakeupStatus) {
			case ELVIS_DONE: {
				// Wake-up phrase detected: get start and end time, then choices
				int startTime = elvisGetWakeupStartTime(_elvis, false);
				// Passing false asks for the phrase timing rather than the command timing. Cases 3
				// and 4 pass true for the command times.
				int endTime = elvisGetWakeupEndTime(_elvis, false);
				ArrayList<NbestEntryJni> entries = new ArrayList<NbestEntryJni>(1);
				int status = elvisGetWakeupEntry(_elvis, entries);
				if (status == ELVIS_OK && !entries.isEmpty()) {
					long startTimestamp = ElvisResult.WAKEUP_TIMESTAMP_UNAVAILABLE;
					// -1 from native code marks an unavailable time. The timestamp then keeps the
					// WAKEUP_TIMESTAMP_UNAVAILABLE value and an error is logged.
					if (startTime != -1) {
						// The native offset is converted to a duration at the current sampling
						// rate and subtracted from the end time of the last buffer. For example,
						// an end time of 10000 and a duration of 1500 give 8500.
						startTimestamp = _lastWakeupTimestamp - audioType.getDuration(startTime);
					} else {
						Logger.error(this, "getWakeupResult: error retrieving wake-up start time.");
					}
					
					long endTimestamp = ElvisResult.WAKEUP_TIMESTAMP_UNAVAILABLE;
					if (endTime != -1) {						
						endTimestamp = _lastWakeupTimestamp - audioType.getDuration(endTime);
					} else {
						Logger.error(this, "getWakeupResult: error retrieving wake-up end time.");
					}
					
					// Only the first wake-up entry is used, and no grammar is applied.
					// onlyStartTimestamp selects MAYBE_COMMAND instead of NO_COMMAND as the
					// status.
					ElvisNbestList.Entry entry = entries.get(0).createRealEntry(null);					
					ElvisNbestList nbestList = new ElvisNbestList(entry);
					result = new ElvisResult(nbestList, 
											 ElvisResult.GATE_CONFIDENCE_UNAVAILABLE, 
											 startTimestamp, 
											 endTimestamp, 
											 ElvisResult.WAKEUP_TIMESTAMP_UNAVAILABLE,
											 ElvisResult.WAKEUP_TIMESTAMP_UNAVAILABLE,
											 (onlyStartTimestamp ? ElvisResult.WakeupStatus.MAYBE_COMMAND : ElvisResult.WakeupStatus.NO_COMMAND),
											 getMiscLogging());
				} else {
					Logger.error(this, "elvis result error.");
				}
				break;
			}
			// Cases 3, 4 and 5 only update a result from an earlier call. Without one, the result
			// stays null and _lastWakeupResult becomes null too.
			case 3: {
				// Wake-up command started
				if (_lastWakeupResult != null) {					
					// Retrieve command start time
					long startTimestamp = ElvisResult.WAKEUP_TIMESTAMP_UNAVAILABLE;
					// Only the command start time is new here. Choices, gate confidence and phrase
					// timestamps are copied from the previous result.
					int startTime = elvisGetWakeupStartTime(_elvis, true);
					if (startTime != -1) {
						startTimestamp = _lastWakeupTimestamp - audioType.getDuration(startTime);
					} else {
						Logger.error(this, "getWakeupResult: error retrieving wake-up command start time.");
					}
					
					// Update result with actual command start time
					result = new ElvisResult(_lastWakeupResult.getChoiceList(), 
							 				 _lastWakeupResult.getGateConfidence(),
							 				 _lastWakeupResult.getWakeupStartTimestamp(),
							 				 _lastWakeupResult.getWakeupEndTimestamp(),
							 				 startTimestamp,
							 				 ElvisResult.WAKEUP_TIMESTAMP_UNAVAILABLE,
							 				 ElvisResult.WakeupStatus.COMMAND_STARTED,
							 				 getMiscLogging());
				}
				break;
			}
			case 4: {
				// Wake-up command ended
				if (_lastWakeupResult != null) {
					// Retrieve command end time
					long endTimestamp = ElvisResult.WAKEUP_TIMESTAMP_UNAVAILABLE;
					int endTime = elvisGetWakeupEndTime(_elvis, true);
					if (endTime != -1) {						
						endTimestamp = _lastWakeupTimestamp - audioType.getDuration(endTime);
					} else {
						Logger.error(this, "getWakeupResult: error retrieving wake-up command end time.");
					}

					// Update result with actual command end time
					result = new ElvisResult(_lastWakeupResult.getChoiceList(), 
							 				 _lastWakeupResult.getGateConfidence(),
							 				 _lastWakeupResult.getWakeupStartTimestamp(),
							 				 _lastWakeupResult.getWakeupEndTimestamp(),
							 				 _lastWakeupResult.getWakeupCommandStartTimestamp(),
							 				 endTimestamp,
							 				 ElvisResult.WakeupStatus.COMMAND_ENDED,
							 				 getMiscLogging());
				}
				break;
			}
			// The result is rebuilt with all four previous timestamps and the status reset to
			// NO_COMMAND, and misc logging is fetched again.
			case 5: {
				// Completion: keep the previous time stamps
				if (_lastWakeupResult != null) {
					result = new ElvisResult(_lastWakeupResult.getChoiceList(), 
							 				 _lastWakeupResult.getGateConfidence(),
							 				 _lastWakeupResult.getWakeupStartTimestamp(),
							 				 _lastWakeupResult.getWakeupEndTimestamp(),
							 				 _lastWakeupResult.getWakeupCommandStartTimestamp(),
							 				 _lastWakeupResult.getWakeupCommandEndTimestamp(),
							 				 ElvisResult.WakeupStatus.NO_COMMAND,
							 				 getMiscLogging());
				}
				break;
			}
		}
		
		// Store wake-up result for further processing
		_lastWakeupResult = result;
		// Storing the result, even a null one, is what lets the next call in cases 3 to 5 extend
		// it.
		return result;
	}


	@Override
	public boolean checkWakeupPhrase(String phrase) {
		if(_elvis == 0){
			Logger.error(this, "Error checking wakeup phrase: native Elvis does not exist.");	
			return false;
		}
		// The phrase string is passed to native code unchanged. The return value is whatever the
		// native check reports.
		return elvisCheckWakeupPhrase(_elvis, phrase);
	}
	
	
	@Override
	public void releaseUnusedMemory() {
		if(_elvis == 0){
			Logger.error(this, "Error releasing unused memory: native Elvis does not exist.");	
			return;
		}
		elvisReleaseUnusedMemory(_elvis);
	}
	
	
	@Override
	public void enableElvisVerboseLogging(boolean enable) {
		// This needs no instance and takes no handle, so it works before createElvis or after
		// destroyElvis.
		elvisEnableVerboseLogging(enable);
	}
	
	
	@Override
	public boolean enableElvisRecognitionLogging(String logID, int maxRecordings, String dirToLogTo) {
		int ret;
		if(_elvis == 0){
			Logger.error(this, "Error enabling recognition logging: native Elvis does not exist.");	
			return false;
		}
		ret = elvisEnableRecognitionLogging(_elvis, logID, maxRecordings, dirToLogTo);
		return (ret == ELVIS_OK);
	}
	
	
	@Override
	public int getElvisRecognitionLoggingStatus() {		
		if(_elvis == 0){
			Logger.error(this, "Error getting logging status: native Elvis does not exist.");	
			// With no instance the method returns ELVIS_ARGUMENT_ERROR. Otherwise it returns the
			// native logging status.
			return ELVIS_ARGUMENT_ERROR;
		}
		return elvisGetRecognitionLoggingStatus(_elvis);		
	}
	
	
	@Override
	public boolean copyElvisRecognitionLogs(String fullPathToFolder, String suggestedFileNamePrefix) {
		
		// Four dump files are copied. Each one is read by name through the file manager and
		// written as prefix plus fixed name under the folder, for example "run1_elvisdump.psa"
		// under "logs".
		String psaFileName = suggestedFileNamePrefix + "elvisdump.psa";
		String psaFileFullPath = fullPathToFolder + File.separator + psaFileName;
		
		String rprFileName = suggestedFileNamePrefix + "elvisdump.rpr";
		String rprFileFullPath = fullPathToFolder + File.separator + rprFileName;
		
		String uttFileName = suggestedFileNamePrefix + "elvisdump.utt";
		String uttFileFullPath = fullPathToFolder + File.separator + uttFileName;
		
		String sphFileName = suggestedFileNamePrefix + "elvisdump.sph";
		String sphFileFullPath = fullPathToFolder + File.separator + sphFileName;
		
		boolean success;
		File destPath = new File(fullPathToFolder);
		
		// An existing non-directory path is refused. A missing folder is created with File.mkdir,
		// which creates a single level, so its parent must already exist.
		if(destPath.exists()){
			if(!destPath.isDirectory()){
				//destination file is not a folder
				Logger.error(this, "Destination folder is not a valid directory.");	
				return false;
			}
		}else{
			if(!destPath.mkdir()){
				Logger.error(this, "Destination folder cannot be created.");	
				return false;
			}
		}
		
		
		// The copies run in the order psa, rpr, utt, sph and stop at the first failure. Files
		// already copied stay at the destination.
		success = copyFileToAbsoluteLocation(psaFileName,psaFileFullPath);		
		if(!success){ 
			return false;
		}else{			
			success = copyFileToAbsoluteLocation(rprFileName, rprFileFullPath);			
			if(!success){ 
				return false;
			}else{				
				success = copyFileToAbsoluteLocation(uttFileName, uttFileFullPath);				
				if(!success){ 
					return false;
				}else{
					success = copyFileToAbsoluteLocation(sphFileName, sphFileFullPath);
					if(!success){ 
						return false;
					}else{
						return true;
					}
				}
			}
		}		
	}
	
	
	/**
	 * Copies a file opened through the file manager to an absolute location.
	 */
	private boolean copyFileToAbsoluteLocation(String sourceFileName, String destinationPathAbsolute) {
		FileInputStream  in = null;
		FileOutputStream out = null;
		
		in = _fileManager.openFileForReading(sourceFileName);
		// The source is opened through the file manager by its bare name, while the destination is
		// an absolute path handled with java.io.File.
		if(in == null){
			Logger.error(this, "Unable to read file:" + sourceFileName);
			return false;
		}else{
			
			out = null;
			File outF = new File(destinationPathAbsolute);
			
			try{
          
				// Any existing destination is deleted first, so createNewFile can succeed. If
				// deletion fails, the input is closed and the copy is abandoned.
				if(outF.exists()){
					if(!outF.delete()){
						Logger.error(this, "Can't delete file: " + destinationPathAbsolute);	
						in.close();
						return false;
					}
				}				
				if(outF.createNewFile()){				
					out = new FileOutputStream(outF);
				}
				else{
					Logger.error(this, "Could not create log output file:" + destinationPathAbsolute);	
					in.close();
					return false;
				}
				
				// Data moves in chunks of 1024 bytes. Only numBytes bytes of each read are
				// written, so a short final read is copied exactly.
				byte[] buffer = new byte[1024];
				int numBytes = 0;
	
				while( (numBytes = in.read(buffer)) > -1){
					out.write(buffer, 0, numBytes);
				}
	
				// in is set to null after closing, so that if out.close throws, the catch block
				// does not close the input a second time.
				in.close();
				in = null;
				out.close();
				
				return true;
	
			}catch(IOException e){
				Logger.error(this, "Error copying file:" + e.toString());
	
				// On any IOException, whichever streams are still open are closed. Close failures
				// are only logged, and the method reports false.
				if(in != null){
					try{
						in.close();
					}catch(IOException e1){
						Logger.error(this, "Error closing file:" + e1.toString());
					}
				}
	
				if(out != null){
					try{
						out.close();
					}catch(IOException e2){
						Logger.error(this, "Error closing file:" + e2.toString());
					}
				}
				return false;
			}
		}
	}	
	
	
	private String getMiscLogging() {
		String misc = null;
		// The buffer size comes from native code, and a size of zero or less yields null without a
		// second call. The handle is not checked here, and callers shown check it before calling.
		int miscSize = elvisGetMiscLoggingSize(_elvis);
		if(miscSize > 0){
			byte[] bytes = new byte[miscSize];
			// The buffer is zero-filled, so any bytes native code does not write stop the
			// terminator scan below.
			Arrays.fill(bytes, (byte)0);
			
			if (elvisGetMiscLogging(_elvis, bytes) == ELVIS_OK) {
				// get substring up to \0
				int eofPos = 0;			
				// The text ends at the first zero byte or at the buffer end. For example, size 8
				// with bytes "abc" and then zeros gives eofPos 3.
				for ( ; eofPos < bytes.length && bytes[eofPos] != 0; eofPos++);
				
				// Convert to string if possible
				try {
					// The bytes before the terminator are decoded as UTF-8. If that fails, the
					// error is logged and misc stays null.
					misc = new String(bytes, 0, eofPos, "UTF-8");							
				} catch (UnsupportedEncodingException e) {
					Logger.error(this, "Unable to get ELVIS misc. logging.", e);
				}
			}
		}
		return misc;
	}
	
	
	@Override
	public boolean logMiscInfo(String tag, String data) {
		// Both strings pass through Checker before the handle is passed to native code.
		Checker.checkStringArgForNullOrEmpty("tag", tag);
		Checker.checkStringArgForNullOrEmpty("data", data);
		return elvisLogMiscInfo(_elvis, tag, data);
	}
	
	
	@Override
	public int[] createBlob(List<String> constraintIds, int minSpeechTime, int initialTimeout, boolean redoOnly, int sensitivity) {
		if(_elvis == 0){
			Logger.error(this, "createBlob: native Elvis does not exist.");	
			return null;
		}
		
		// Check phrases
		if (constraintIds == null || constraintIds.isEmpty()) {
			Logger.error(this, "createBlob: empty phrase list.");	
			return null;
		}
		
		// Prepare for blob creation
		String [] nativeConstraints = new String[constraintIds.size()];
		
		Logger.debug(this, "createBlob with following phrases:");
		int i = 0;
		for(String constraintId : constraintIds) {
			nativeConstraints[i] = constraintId;
			Logger.debug(this, "Phrase [" + i + "]: " + nativeConstraints[i]);
			i++;
		}
		// redoOnly becomes 1 or 0 for the native int parameter. The native int array is returned
		// as is, while a missing instance or an empty phrase list returns null.
		return elvisCreateBlob(_elvis, nativeConstraints, minSpeechTime, initialTimeout, (redoOnly ? 1 : 0), sensitivity);
	}
	
	
	@Override
	public int setTargetCPU(String cpu) {
		if(_elvis == 0){
			Logger.error(this, "setTargetCPU: native Elvis does not exist.");	
			// setTargetCPU, forgetBlob and evaluateWakeupPhrase all return -1 when no instance
			// exists, and otherwise pass the native return value through.
			return -1;
		}
		return elvisSetTargetCPU(_elvis, cpu);
	}
	
	
	@Override
	public int forgetBlob() {
		if(_elvis == 0){
			Logger.error(this, "forgetBlob: native Elvis does not exist.");	
			return -1;
		}
		return elvisForgetBlob(_elvis);
	}
	
	
	@Override
	public int evaluateWakeupPhrase(String context) {
		if(_elvis == 0){
			Logger.error(this, "evaluateWakeupPhrase: native Elvis does not exist.");	
			return -1;
		}
		return elvisEvaluateWakeupPhrase(_elvis,  context);
	}
	
	
	//Static Stuff for linkage with Native Elvis
	public static native int elvisGetParamsFromBinFile(FileManager fileManager, String binFile, BinFileParametersJni jniParams);	
	/**
	 * The long returned here becomes _elvis, and 0 means creation failed. Every native method
	 * declared below, except elvisEnableVerboseLogging, takes that handle as its first argument.
	 */
	public native long elvisCreate(FileManager fileManager, String binFile, String lang, int rate);
	
	public native int  elvisAddConstraint(long elvis, String constraintID, int sizeToGrow, int allocSize, boolean isSkipable, boolean isNoiseAfterSpeech);
	public native int elvisDeleteConstraint(long elvis,  String constraintID);
	public native boolean elvisConstraintExists(long elvis,  String constraintID);
	public native int elvisClearGrammar(long elvis);
	public native void elvisDestroy(long elvis);
	
	
	public native int elvisAddWordClass(long elvis,String className, int operationType, boolean allowClassMembers);
	public native int elvisAddClassMember(long elvis, String className, String surfaceForm, String spokenForm, int userId, boolean isSingular,int pronunciationFlag);
	public native boolean elvisRemoveClassMember (long elvis, String className, String surfaceForm);
	public native int elvisAddExternalPronunciation(long elvis, String grapheme, String phonemes);
	public native int elvisAddTransition(long elvis, String constraint, String fromState, String toState,  int cost);
	public native int elvisSave(long elvis, String fileOut);
	
	public native int elvisStartAdaptation(long elvis, String utterance);
	public native int elvisProcessAdaptation(long elvis);
   
	public native int elvisEndAdaptationSession(long elvis, String fileNameWalkup, boolean shouldSave);
	public native boolean elvisCheckAdaptationStatus(long elvis);

	public native int elvisProcessAudio(long elvis, short[] bufferIn, int bufSize);
	public native int elvisProcessWakeupAudio(long elvis, short[] bufferIn, int bufSize);
	public native int elvisStartRecognizing(long elvis,  String[] constraints, int numConstraints, boolean isSingleUtterance);
	public native int elvisStopRecognizing(long elvis, boolean outputNoisePhone);
	
	public native int elvisProcessEndpointingAudio(long elvis, short[] bufferIn, int bufSize);
	public native int elvisStartEndpointing(long elvis, int maxOnsetTimeSamples, int maxEndpointTimeSamples,
                                            boolean abortNoSpeech, String loggingPrefix);
    public native int elvisStopEndpointing(long elvis);
    
    
	
	public native int elvisGetSoundLevel(long elvis);
	public native int elvisStartWakeupMode(long elvis, String[] phrases,
										   int startTimeout,
										   int endTimeout,
										   int minFramesBefore,
										   int minFramesAfter,
										   int modelAdjLevel,
										   boolean personalizeMode);
	public native int elvisStopWakeupMode (long elvis, String fileNameWalkup);
	
	public native int elvisGetWakeupStartTime (long elvis, boolean activeTime);
	public native int elvisGetWakeupEndTime (long elvis, boolean activeTime);
	public native int elvisGetGateConfidence(long elvis);
	public native int elvisGetChoiceCount(long elvis);
	public native int elvisGetChoiceListEntry(long elvis, int entryIdx, List<NbestEntryJni> entries);
	public native int elvisGetWakeupEntry(long elvis, List<NbestEntryJni> entries);
	
	public native int elvisLoad(long elvis, String pathPrefix, String walkupFileName, boolean shouldCreate);
	
	public native boolean elvisCheckWakeupPhrase(long elvis, String context);

	public native int elvisReleaseUnusedMemory(long elvis);
	public native void elvisEnableVerboseLogging(boolean enableVerboseLogging);
	public native int elvisEnableRecognitionLogging(long elvis, String shortLabel, int maxNumberOfFiles, String directoryForLogFiles);

	
	public native int elvisGetRecognitionLoggingStatus(long elvis);
	
	
	public native int elvisGetMiscLoggingSize(long elvis);
	public native int elvisGetMiscLogging(long elvis, byte[] miscInfoDest);
	public native boolean elvisLogMiscInfo(long elvis, String miscInfoTag, String miscInfoString);
	
	
	public native int[] elvisCreateBlob(long elvis, String []phrasesUtf8, int minSpeechTime, int initialTimeout, int redoOnly, int sensitivity);
	public native int elvisSetTargetCPU(long elvis, String cpu);
	public native int elvisForgetBlob(long elvis);
	public native int elvisEvaluateWakeupPhrase(long elvis, String label);	
}
