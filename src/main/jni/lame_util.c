/* JNI bridge for util.LameUtil: encodes a 16-bit PCM WAV file to MP3 with LAME. */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <lame/lame.h>

#define PCM_FRAMES 4096
#define MP3_BUF_SIZE (PCM_FRAMES * 5 / 4 + 7200)

/* Positions the file at the start of the "data" chunk's payload; returns 0 on success. */
static int seek_to_data(FILE *f)
{
    unsigned char h[12];
    if (fread(h, 1, 12, f) != 12 || memcmp(h, "RIFF", 4) || memcmp(h + 8, "WAVE", 4))
        return -1;
    while (fread(h, 1, 8, f) == 8) {
        long size = (long)h[4] | (long)h[5] << 8 | (long)h[6] << 16 | (long)h[7] << 24;
        if (!memcmp(h, "data", 4))
            return 0;
        if (fseek(f, size + (size & 1), SEEK_CUR) != 0)
            return -1;
    }
    return -1;
}

JNIEXPORT void JNICALL Java_util_LameUtil_convert(JNIEnv *env, jclass cls, jstring wav,
        jstring mp3, jint channels, jint sampleRate, jint bitRate)
{
    short pcm[PCM_FRAMES * 2];
    unsigned char mp3buf[MP3_BUF_SIZE];
    int stereo = channels == 2;
    const char *wav_path = NULL, *mp3_path = NULL;
    FILE *in = NULL, *out = NULL;
    lame_t lame = NULL;
    size_t frames;
    int n;

    if (!wav || !mp3)
        return;
    wav_path = (*env)->GetStringUTFChars(env, wav, NULL);
    if (wav_path)
        mp3_path = (*env)->GetStringUTFChars(env, mp3, NULL);
    if (!wav_path || !mp3_path)
        goto done;
    in = fopen(wav_path, "rb");
    if (!in || seek_to_data(in) != 0)
        goto done;
    out = fopen(mp3_path, "wb");
    if (!out)
        goto done;

    lame = lame_init();
    if (!lame)
        goto done;
    lame_set_num_channels(lame, stereo ? 2 : 1);
    lame_set_mode(lame, stereo ? JOINT_STEREO : MONO);
    lame_set_in_samplerate(lame, sampleRate);
    lame_set_out_samplerate(lame, sampleRate);
    lame_set_VBR(lame, vbr_off);
    lame_set_brate(lame, bitRate);
    if (lame_init_params(lame) < 0)
        goto done;

    while ((frames = fread(pcm, sizeof(short) * (stereo ? 2 : 1), PCM_FRAMES, in)) > 0) {
        if (stereo)
            n = lame_encode_buffer_interleaved(lame, pcm, (int)frames, mp3buf, MP3_BUF_SIZE);
        else
            n = lame_encode_buffer(lame, pcm, pcm, (int)frames, mp3buf, MP3_BUF_SIZE);
        if (n < 0)
            goto done;
        fwrite(mp3buf, 1, n, out);
    }
    n = lame_encode_flush(lame, mp3buf, MP3_BUF_SIZE);
    if (n > 0)
        fwrite(mp3buf, 1, n, out);

done:
    if (lame)
        lame_close(lame);
    if (out)
        fclose(out);
    if (in)
        fclose(in);
    if (mp3_path)
        (*env)->ReleaseStringUTFChars(env, mp3, mp3_path);
    if (wav_path)
        (*env)->ReleaseStringUTFChars(env, wav, wav_path);
}
