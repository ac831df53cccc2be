/*
 * Builds a one-second, 16 kHz, mono, 16-bit PCM WAV file holding a 440 Hz sine wave, converts it
 * with LameUtil.convert and checks that the output begins like an MP3. A plain JUnit test with a
 * temporary folder, so no Android runtime is involved.
 */
package util;

import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LameUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void shortWavConvertsToMp3() throws Exception {
        int sampleRate = 16000;
        // 2 bytes per sample × 16000 samples = 32000 bytes, which is one second of audio.
        ByteBuffer pcm = ByteBuffer.allocate(sampleRate * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < sampleRate; i++) {
            // Amplitude 8000, well inside the 16-bit range, so no sample clips.
            pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / sampleRate)));
        }
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte RIFF header. The RIFF size is 36 + 32000 = 32036. The fmt chunk has length 16,
        // format 1 (PCM), 1 channel, byte rate 32000, block align 2 and 16 bits per sample,
        // followed by the data size of 32000.
        header.put("RIFF".getBytes()).putInt(36 + pcm.capacity()).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(sampleRate).putInt(sampleRate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(pcm.capacity());
        File wav = folder.newFile("voice.wav");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(wav))) {
            out.write(header.array());
            out.write(pcm.array());
        }
        File mp3 = new File(folder.getRoot(), "voice.mp3");

        LameUtil.convert(wav.getAbsolutePath(), mp3.getAbsolutePath(), 1, sampleRate, 32);

        byte[] bytes = Files.readAllBytes(mp3.toPath());
        // An MPEG frame sync is 11 set bits: all of the first byte and the top three bits of the
        // second. An ID3 tag at the start is accepted instead.
        boolean frame = bytes.length > 1 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xE0) == 0xE0;
        boolean id3 = bytes.length > 2 && new String(bytes, 0, 3).equals("ID3");
        assertTrue(frame || id3);
    }
}
