/*
 * Records microphone audio to a path that Lua passes in a map, and reports back to Lua through
 * three registered function ids: start, complete and writing. startRecorder checks the
 * record-audio permission, clears any earlier recorder and file, and swaps in the new callback
 * ids, releasing the old ones. It then configures a MediaRecorder from the file suffix and starts
 * it. A FileObserver on the output path fires the writing callback once the file is closed after
 * writing. All state is static, so there is one recording at a time; stopRecorder and cancel tear
 * it down, and cancel also deletes the file.
 */
package audioRecord;

import android.Manifest;
import android.media.MediaRecorder;
import android.os.FileObserver;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.cocos2dx.core.Cocos2dxActivityUtil;
import org.cocos2dx.core.Cocos2dxActivityWrapper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

import util.PermissionsActivity;
import util.PermissionsChecker;

public class RecordManagerBridge {
    private static final String TAG = "AudioManager";
    private static MediaRecorder mMediaRecorder;
    private static String mCurrentFilePath;
    /**
     * Becomes true only after start() returns without throwing, and is cleared by every
     * stopRecorder call.
     */
    private static boolean isRecording = false;

    /**
     * -1 means no Lua function is registered; startRecorder releases a stored id through
     * releaseLuaFunction before replacing it.
     */
    private static int setupStartCallbackMethodId = -1;
    private static int setupCompleteCallbackMethodId = -1;
    private static int setupWritingCallbackMethodId = -1;

    /**
     * Holds at most one observer; it is replaced by each setFileWritingWatcher call and clears
     * itself after its first event.
     */
    private static FileObserver fileObserver;
    private static final int REQUEST_CODE = 0;
    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.RECORD_AUDIO,
    };

    private static PermissionsChecker mPermissionsChecker;

    /**
     * Defers the call until the activity is resumed, then posts it to the GL thread; nothing is
     * sent while the id is -1. The id is read when the inner runnable runs, so a startRecorder
     * call in between sends the result to the newer function.
     */
    public static void callLuaStartCallbackMethod(final String result) {
        Log.d(TAG, "setupStartCallbackMethodId " + result);
        if (setupStartCallbackMethodId != -1) {
            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(setupStartCallbackMethodId, result);
                        }
                    });
                }
            });
        }
    }

    public static void callLuaCompleteCallbackMethod(final String result) {
        Log.d(TAG, "setupCompleteCallbackMethodId " + result);
        if (setupCompleteCallbackMethodId != -1) {
            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(setupCompleteCallbackMethodId, result);
                        }
                    });
                }
            });
        }
    }


    public static void callLuaWritingCallbackMethod(final String result) {
        Log.d(TAG, "setupWritingCallbackMethodId " + result);
        if (setupWritingCallbackMethodId != -1) {
            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(setupWritingCallbackMethodId, result);
                        }
                    });
                }
            });
        }
    }


    /**
     * Expects the keys path, startCallback, completeCallback, writingCallback, maxTime (seconds)
     * and maxSize, all converted with toString. A missing key or a non-numeric id throws before
     * the try block, so the exception reaches the caller.
     */
    public static void startRecorder(HashMap map) {
        if (map == null) return;

        if (mPermissionsChecker == null) mPermissionsChecker = new PermissionsChecker(Cocos2dxActivityWrapper.getContext());
        // Without the permission, this opens the permission activity and returns without storing
        // callbacks or recording, so the caller has to call again once access is granted.
        if (mPermissionsChecker.lacksPermissions(PERMISSIONS)) {
            PermissionsActivity.startActivityForResult(Cocos2dxActivityWrapper.getContext(), REQUEST_CODE, PERMISSIONS);
            return;
        }

        // A call made while recording is ignored, and its callback ids are not stored.
        if (isRecording) return;

        String path = map.get("path").toString();
        int startCallbackId = Integer.parseInt(map.get("startCallback").toString());
        int finishCallbackId = Integer.parseInt(map.get("completeCallback").toString());
        int writingCallbackId = Integer.parseInt(map.get("writingCallback").toString());
        int maxTime = Integer.parseInt(map.get("maxTime").toString());
        int maxSize = Integer.parseInt(map.get("maxSize").toString());

        Log.d(TAG, ">>>>>>>>>>>>>>> path " + path);
        Log.d(TAG, ">>>>>>>>>>>>>>> startCallbackId " + startCallbackId);
        Log.d(TAG, ">>>>>>>>>>>>>>> finishCallbackId " + finishCallbackId);
        Log.d(TAG, ">>>>>>>>>>>>>>> maxTime " + maxTime);
        Log.d(TAG, ">>>>>>>>>>>>>>> maxSize " + maxSize);

        //停止录音
        stopRecorder();

        if (path != null) //删除旧文件
        {
            File oldFile = new File(path);
            if (oldFile.exists()) oldFile.delete();
        }

        // The same release-then-store pattern applies to all three ids, so each replaced Lua
        // function is freed once.
        if (setupStartCallbackMethodId != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(setupStartCallbackMethodId);
            setupStartCallbackMethodId = -1;
        }
        setupStartCallbackMethodId = startCallbackId;

        if (setupCompleteCallbackMethodId != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(setupCompleteCallbackMethodId);
            setupCompleteCallbackMethodId = -1;
        }
        setupCompleteCallbackMethodId = finishCallbackId;

        if (setupWritingCallbackMethodId != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(setupWritingCallbackMethodId);
            setupWritingCallbackMethodId = -1;
        }
        setupWritingCallbackMethodId = writingCallbackId;

        mCurrentFilePath = path;

        try {
            mMediaRecorder = new MediaRecorder();

            mMediaRecorder.setOutputFile(mCurrentFilePath);
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

            // Takes the text after the last dot, so "/d/rec.amr" gives "amr". With no dot,
            // lastIndexOf returns -1, +1 gives 0, and the whole path becomes the suffix.
            int lastIndex = mCurrentFilePath.lastIndexOf(".") + 1;
            String suffix = mCurrentFilePath.substring(lastIndex);
            Log.d(TAG, ">>>>>>>>>>>>>>> suffix " + suffix);
            if (suffix.equals("amr")) {
                // AMR narrowband at 8000 Hz and 12200 bit/s in a 3GP container.
                mMediaRecorder.setAudioSamplingRate(8000);
                mMediaRecorder.setAudioEncodingBitRate(12200);
                mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            } else if (suffix.equals("aac")) {
                // AAC at 44100 Hz and 96000 bit/s in an MPEG-4 container.
                mMediaRecorder.setAudioSamplingRate(44100);
                mMediaRecorder.setAudioEncodingBitRate(96000);
                mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }

            // Converts seconds to milliseconds, so maxTime 60 becomes 60000; maxSize is passed as
            // given, in bytes.
            mMediaRecorder.setMaxDuration(maxTime * 1000);
            mMediaRecorder.setMaxFileSize(maxSize);
            mMediaRecorder.prepare();
            mMediaRecorder.start();

            // The listeners are attached only after start() succeeds; if start fails, the catch
            // block releases the recorder without them.
            isRecording = true;
            mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    // On a recorder error, the partial file is deleted before Lua is told
                    // "failed".
                    cancel();
                    callLuaCompleteCallbackMethod("failed");
                }
            });

            mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    // When a limit is reached, the recording stops and the file is kept. Lua gets
                    // "overTime" or "overSize" through the complete callback.
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        Log.d(TAG, "Maximum Duration Reached");
                        stopRecorder();
                        callLuaCompleteCallbackMethod("overTime");
                    }

                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                        Log.d(TAG, "Maximum Filesize Reached");
                        stopRecorder();
                        callLuaCompleteCallbackMethod("overSize");
                    }
                }
            });
            // "succ" goes to the start callback only after start() returns, and the file watcher
            // is set up afterwards.
            callLuaStartCallbackMethod("succ");

            setFileWritingWatcher(mCurrentFilePath);
        } catch (IOException | RuntimeException e) {
            // A recorder that cannot start (an unknown suffix leaves no output format, or the
            // microphone is busy) is released. The callback ids are already registered at this
            // point.
            e.printStackTrace();
            stopRecorder();
            callLuaStartCallbackMethod("failed");
        }
    }

    /**
     * Watches only for CLOSE_WRITE on the file, which happens once the recorder closes it after
     * writing. Any earlier observer is stopped first, so only one watch is active.
     */
    public static void setFileWritingWatcher(String filePath) {
        if (fileObserver != null) {
            fileObserver.stopWatching();
            fileObserver = null;
        }

        Log.d(TAG, ">>>>>>>>>>>>>>>  file watch " + filePath);
        fileObserver = new FileObserver(filePath, FileObserver.CLOSE_WRITE) {
            @Override
            public void onEvent(int event, String path) {
                Log.d(TAG, ">>>>>>>>>>>>>>>  write closed " + event);
                // The observer stops itself on its first event, so the writing callback fires at
                // most once per watch.
                if (fileObserver != null) {
                    fileObserver.stopWatching();
                    fileObserver = null;
                }
                if (event == FileObserver.CLOSE_WRITE) {
                    callLuaWritingCallbackMethod("succ");
                }
            }
        };

        fileObserver.startWatching();
    }

    /**
     * Can be called repeatedly and with no recorder present; whatever happens in stop(), the
     * recorder is released and nulled, and isRecording is cleared.
     */
    public static void stopRecorder() {
        if (mMediaRecorder != null) {
            try {
                // Listeners are detached before stop() so that no error or info event from this
                // recorder can trigger cancel or another stop.
                mMediaRecorder.setOnErrorListener(null);
                mMediaRecorder.setOnInfoListener(null);
                mMediaRecorder.setPreviewDisplay(null);
                mMediaRecorder.stop();
            } catch (IllegalStateException e) {
                // stop() can throw a RuntimeException, for example when no valid audio was
                // captured. Such exceptions are only logged, so release still runs.
                Log.i("Exception", Log.getStackTraceString(e));
            } catch (RuntimeException e) {
                Log.i("Exception", Log.getStackTraceString(e));
            } catch (Exception e) {
                Log.i("Exception", Log.getStackTraceString(e));
            }
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        isRecording = false;
    }

    /**
     * Unlike stopRecorder alone, this discards the recording: it deletes the output file and
     * forgets its path.
     */
    public static void cancel() {
        stopRecorder();
        if (mCurrentFilePath != null) {
            File fileName = new File(mCurrentFilePath);
            if (fileName.exists()) fileName.delete();
            mCurrentFilePath = null;
        }
    }
}
