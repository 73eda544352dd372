/*
 * Exercises the native end-pointer and the file wrapper under Robolectric. The first test feeds
 * EndPointerOEM 100 ms blocks of 16 kHz samples, either silence or a 440 Hz sine, and checks the
 * result for each block. It then checks that a reset lets speech start be found again, that a
 * configuration without the stop-on-end-of-speech entry leaves end-pointing inactive, and that an
 * end-pointer never initialized reports DETECT_ERROR. The second test writes three bytes through
 * FileSystemOEM, reads them back, checks the size, removes the file and checks that it can no
 * longer be opened for reading.
 */
package com.ixnotec.nmsp.client2.sdk.oem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixnotec.nmsp.client2.sdk.common.oem.api.FileSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class EndPointerOEMTest {

    /** 100 ms of silence, or of a tone. */
    private static short[] buffer(boolean speech) {
        // 1600 samples at the 16000 Hz rate the tests give EndPointerOEM make 100 ms.
        short[] s = new short[1600];
        // speech is part of the loop condition, so for silence the loop never runs and the array
        // keeps its zero samples.
        for (int i = 0; speech && i < s.length; i++) {
            // A sine of amplitude 4000 at 440 Hz sampled at 16 kHz; for example i = 0 gives 0 and
            // i = 9 gives about 4000 * sin(1.555), roughly 4000.
            s[i] = (short) (4000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
        }
        return s;
    }

    @Test
    public void detectsStartAndEndOfSpeechOverNativeElvis() {
        EndPointer ep = new EndPointerOEM(16000);
        Vector<String> config = new Vector<String>();
        config.add(EndPointer.VST_OEM_AUDIO_VAD_STOP_ON_END_OF_SPEECH + "=1");
        ep.initialize(config);
        assertTrue(ep.isEndPointingActive());
        // silence, 300 ms of speech, 700 ms of silence: the end comes 500 ms after the speech
        List<String> types = new ArrayList<String>();
        // Twelve blocks make 1.2 s; only blocks 2, 3 and 4 (i >= 2 && i < 5) carry the tone.
        for (int i = 0; i < 12; i++) {
            types.add(ep.detectEndPointing(buffer(i >= 2 && i < 5)).toString());
        }
        // Each entry is the toString of the block's EpType. The lone different value at index 9
        // falls on the block ending at 1000 ms, 500 ms after the tone stops at the end of block 4
        // (500 ms).
        assertEquals("[1, 1, 3, 5, 5, 5, 5, 5, 5, 2, 1, 1]", types.toString());

        // After the reset, one tone block on its own is reported as SPEECH_START again, as for a
        // fresh start.
        ep.resetEndpointingDetection();
        assertEquals(EndPointer.EpType.SPEECH_START, ep.detectEndPointing(buffer(true)));

        EndPointer off = new EndPointerOEM(16000);
        // An empty configuration has no VST_OEM_AUDIO_VAD_STOP_ON_END_OF_SPEECH entry, so
        // end-pointing stays inactive.
        off.initialize(new Vector<String>());
        assertFalse(off.isEndPointingActive());
        // This EndPointerOEM is never passed to initialize, so detection gives DETECT_ERROR even
        // for a tone block.
        assertEquals(EndPointer.EpType.DETECT_ERROR, new EndPointerOEM(16000).detectEndPointing(buffer(true)));
    }

    @Test
    public void fileSystemWritesReadsBackAndRemovesUnderTheDataDirectory() {
        FileSystemOEM file = new FileSystemOEM();
        assertTrue(file.open("nmsp-file.bin", FileSystem.FileMode.WRITE));
        assertEquals(3, file.write(new byte[] {1, 2, 3}, 0, 3));
        file.close();
        assertTrue(file.open("nmsp-file.bin", FileSystem.FileMode.READ));
        byte[] back = new byte[8];
        // Eight bytes are asked for, but only the three bytes in the file come back.
        assertEquals(3, file.read(back, 0, 8));
        assertEquals(3, back[2]);
        assertEquals(3, file.size());
        assertTrue(file.remove());
        // Once the file is removed, opening it for reading fails.
        assertFalse(file.open("nmsp-file.bin", FileSystem.FileMode.READ));
    }
}
