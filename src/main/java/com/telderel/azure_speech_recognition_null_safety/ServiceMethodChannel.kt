/*
 * Connects a Flutter method channel to the speech SDK's continuous recognizers. It runs one of
 * three session kinds: plain recognition, speaker-attributed transcription or translation. Results
 * go back to Flutter as JSON strings through speech.* callbacks. Audio enters a shared blocking
 * queue, either from the AudioUtils recorder or from byte arrays sent over the channel, and a
 * writer thread drains it into the session's push stream. The sessionStarted event sets
 * continuousListeningStarted and starts the producer and writer, while sessionStopped closes the
 * push stream and clears the flag, which ends the writer. Timers on a private handler thread watch
 * for missing audio and log gaps, and all invokeMethod calls and stop-task completions are posted
 * to the main looper.
 */
package com.telderel.azure_speech_recognition_null_safety

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log

import com.telderel.azure_speech_recognition_null_safety.audio.AudioListener
import com.telderel.azure_speech_recognition_null_safety.audio.AudioUtils
import com.microsoft.cognitiveservices.speech.AutoDetectSourceLanguageConfig
import com.microsoft.cognitiveservices.speech.ProfanityOption
import com.microsoft.cognitiveservices.speech.PronunciationAssessmentGranularity
import com.microsoft.cognitiveservices.speech.PropertyId
import com.microsoft.cognitiveservices.speech.RecognitionEventArgs
import com.microsoft.cognitiveservices.speech.Recognizer
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SessionEventArgs
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognitionCanceledEventArgs
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.audio.AudioInputStream
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream
import com.microsoft.cognitiveservices.speech.transcription.ConversationTranscriber
import com.microsoft.cognitiveservices.speech.transcription.ConversationTranscriptionCanceledEventArgs
import com.microsoft.cognitiveservices.speech.transcription.ConversationTranscriptionEventArgs
import com.microsoft.cognitiveservices.speech.transcription.ConversationTranscriptionResult
import com.microsoft.cognitiveservices.speech.translation.SpeechTranslationConfig
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionCanceledEventArgs
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionEventArgs
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognizer

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.io.File
import java.net.URI
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue

import org.json.JSONException
import org.json.JSONObject

/**
 * Each instance owns one channel called name, one handler thread, one audio queue and up to one
 * recognizer of each kind; only the companion's main handler and thread pool are shared.
 */
class ServiceMethodChannel(name: String, messenger: BinaryMessenger, context: Context) :
    MethodCallHandler {
    /// The MethodChannel used for the communication between Flutter and native Android
    private val azureChannel: MethodChannel
    /**
     * Used only to find the app's external files directory for the SDK's log files.
     */
    private val context: Context
    /**
     * When true, the translation recognizing handler writes extra timestamped lines straight to
     * logUtils; the setter is private.
     */
    var saveResponseMessage = false
        private set
    /**
     * Channel name; it also names the handler thread and the writer thread and prefixes diagnostic
     * log lines.
     */
    private var name = ""
    /**
     * Push stream of the current session. Each start method replaces it, and sessionStopped closes
     * it and sets it to null. A writer thread compares the stream it was started with against this
     * field to tell whether it is still current.
     */
    var pushAudioInputStream: PushAudioInputStream? = null
    /**
     * While true, recorder callbacks enqueue zero-filled chunks of the same length instead of the
     * captured bytes; it is set by the "halt" call. Byte arrays from continuousStreamWithBytes are
     * not affected.
     */
    private var halt = false
    /**
     * Passed as StablePartialResultThreshold to every config built here.
     */
    val stable = "3"
    /**
     * Each of the three recognizers is created by its own start method and closed by the matching
     * stop method or by close().
     */
    var reco: SpeechRecognizer? = null
    var recognizerRole: ConversationTranscriber? = null
    var recoTrans: TranslationRecognizer? = null
    /**
     * Mirrors the last _saveLog argument; checkAudio runs its periodic probe only while this is
     * true.
     */
    private var saveLogger = false
    /**
     * Epoch milliseconds at which the writer last began writing a chunk. 0 means no write yet in
     * this session, which makes the gap checks skip; _saveStopInfo resets all three timestamps to
     * 0.
     */
    private var lastSendDate: Long = 0
    /**
     * Epoch ms of the last chunk received from the recorder or from Flutter; the start watchdog
     * and the gap logs read it.
     */
    private var lastReceiveDate: Long = 0
    /**
     * Epoch ms at which the last write to the push stream returned.
     */
    private var lastSendEndDate: Long = 0

    /**
     * 音频写入线程是否正阻塞在发送或获取数据
     */
    var sending: Boolean = false
    /**
     * Both flags are read only by _saveSendAudioMessage when a write gap passes one second, to
     * show whether the writer was stuck in write or in take.
     */
    var taking: Boolean = false

    /**
     * Created in init. dataHandler runs the startup watchdog and the checkAudio timer on this
     * thread's looper, so neither runs on the main thread.
     */
    private lateinit var handlerThread: HandlerThread
    private lateinit var dataHandler: Handler

    /**
     * 日志及音频文件记录工具
     */
    private var logUtils: LogUtils? = null

    /**
     * 开始录音
     */
    fun startRecord() {
        // Returns early if the recorder is already running, so a second call neither restarts
        // capture nor re-arms the watchdog.
        if (AudioUtils.audioUtils.isRunning) {
            _saveFormatLog("当前正在录音，无需再次开启录音")
            return
        }
        _saveFormatLog("微软启动startRecord  " + name)
        // Watchdog that runs five seconds after recording starts and checks how long ago audio
        // last arrived. Example: last chunk at t=1,000 and check at t=5,000 gives 4,000 > 3,000,
        // so Flutter gets speech.onException. If no chunk has arrived since _saveStopInfo reset
        // lastReceiveDate to 0, the difference is the whole epoch time and the exception is sent
        // as well.
        val runnable = Runnable {
            val diff = System.currentTimeMillis() - lastReceiveDate
            if (diff > 3000) {
                _saveFormatLog("启动录音之后3秒内没有收到录音" + name)
                invokeMethod("speech.onException", "启动录音之后3秒内没有收到录音")
            }
        }

        // Uses this instance's hash code as the token, so a repeated start cancels its own pending
        // watchdog before posting a new one.
        dataHandler.removeCallbacksAndMessages(this.hashCode())
        dataHandler.postDelayed(runnable, this.hashCode(), 5000)
        AudioUtils.audioUtils.startRecord(object : AudioListener {
            // Runs on the recorder's callback thread. Each chunk is copied so the queued array
            // holds only the off to off+len slice and is independent of bytes.
            override fun onAudioDataAvailable(bytes: ByteArray?, off: Int, len: Int) {
                if (bytes == null) {
                    return
                }
                // Updates lastReceiveDate, which the watchdog and the gap logs both read.
                _saveReceiveAudioMessage()
                if (halt) {
                    _saveFormatLog("startRecord  halt")
                    // Example: with len 3200 while halted, 3200 zero bytes are queued, so the
                    // stream keeps receiving data at the same rate.
                    val byteData = ByteArray(len)
                    // 放入队列
                    audioWriteQueue.put(byteData)
                } else {
                    // The end index of copyOfRange is exclusive, so off=10 and len=100 copy
                    // indices 10 to 109.
                    val byteData = bytes.copyOfRange(off, len + off)
                    // 放入队列
                    audioWriteQueue.put(byteData)
                }
            }

            override fun onException(e: Exception) {
                _saveFormatLog(e.message ?: "")
                // Stopping and notifying are posted to the main looper; the recognition session
                // itself keeps running.
                handler.post {
                    //处理录音异常，暂停本次录音
                    stopRecord()
                    //通知Flutter端录音异常
                    invokeMethod("speech.onException", "录音异常" + e.message)
                }
            }

            override fun log(message: String?) {
                _saveFormatLog("record  $message")
            }
        })
    }

    /**
     * Starts a new writer thread bound to whatever pushAudioInputStream holds at this moment. A
     * thread left from an earlier session ends once it takes a chunk and sees a different stream.
     */
    private fun startAudioWriter() {
        Thread(Runnable {
            runAudioWriterLoop(pushAudioInputStream)
        }, "$name-audio-write")
            .start()
    }

    /**
     * Takes chunks from audioWriteQueue and writes them to the stream it was started with. The
     * stream is captured as a parameter, so a later session's new stream makes this thread return
     * instead of writing into it. continuousListeningStarted is checked only between chunks, so
     * after a stop the thread stays in take until another chunk arrives and then exits on the
     * stream comparison.
     */
    private fun runAudioWriterLoop(audioInputStream: PushAudioInputStream?) {
        if (audioInputStream == null) {
            _saveFormatLog("audioInputStream is null " + hashCode())
            return
        }
        while (continuousListeningStarted) {
            try {
                // taking and sending bracket the two blocking calls so the gap logs can tell where
                // the thread was waiting.
                taking = true
                val chunk = audioWriteQueue.take()
                taking = false
                // Also true after sessionStopped sets the field to null; the chunk just taken is
                // dropped.
                if (audioInputStream != pushAudioInputStream) {
                    _saveFormatLog("不是当前的输入流")
                    return
                }
                // 空数据块直接跳过
                if (chunk.isEmpty()) {
                    _saveFormatLog("chunk  isEmpty")
                    continue
                }
                // Logs diagnostics if more than a second has passed since the previous write
                // began.
                _saveSendAudioMessage()
                if (pushAudioInputStream != null) {
                    lastSendDate = System.currentTimeMillis()
                    sending = true
                    logUtils?.writeAudio(chunk)
                    // The chunk goes to the local audio log file before the push-stream write, so
                    // the file has it even if the write then throws.
                    pushAudioInputStream?.write(chunk)
                    sending = false
                    _saveSendAudioEndMessage()
                } else {
                    _saveFormatLog("pushAudioInputStream  is null")
                    return
                }
            } catch (e: InterruptedException) {
                _saveFormatLog("taking InterruptedException")
                Thread.currentThread().interrupt()
                return
            } catch (e: Exception) {
                val message = e.message ?: "写入数据出错了"
                _saveFormatLog(message)
            }
        }
        Log.i("flutter", "Continuous recognition stopped.")
        _saveFormatLog("连接已经关闭无需传输音频 " + hashCode())
    }

    /**
     * Stops only the recorder; the recognizer and the writer thread keep running until their own
     * stop path.
     */
    fun stopRecord() {
        if (!AudioUtils.audioUtils.isRunning) {
            return
        }
        AudioUtils.audioUtils.stop()
    }

    /**
     * 识别会话是否已启动
     */
    var continuousListeningStarted: Boolean = false

    /**
     * true always discards any current LogUtils and opens fresh log and audio files, so each call
     * with true starts new files; false closes the current one and drops it.
     */
    fun _saveLog(saveLog: Boolean) {
        saveLogger = saveLog
        if (saveLog) {
            if (logUtils != null) {
                logUtils!!.close()
                logUtils = null
            }
            logUtils = LogUtils()
            logUtils!!.createFile()

            logUtils?.createAudioFile()
        } else {
            if (logUtils != null) {
                logUtils!!.close()
                logUtils = null
            }
        }
    }

    /**
     * Closes the files but keeps the reference, unlike _saveLog(false), so _saveFormatLog still
     * takes the logUtils branch afterwards.
     */
    fun _closeLog() {
        if (logUtils != null) {
            logUtils!!.close()
        }
    }

    /**
     * Writes a line with a millisecond timestamp to the log file when one is open, and otherwise
     * falls back to Logcat with the tag "flutter". A new SimpleDateFormat per call means that
     * non-thread-safe class is never shared between the recorder, writer, SDK and main threads.
     */
    fun _saveFormatLog(log: String) {
        if (logUtils != null) {
            val date = Date()
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss:SSS")
            val time = sdf.format(date)
            logUtils?.writeLog(time + " " + log)
            return
        }
        Log.i("flutter", "native log" + log)
    }

    /**
     * 记录发送时间
     */
    fun _saveSendAudioMessage() {
        // Called just before each write and every ten seconds by checkAudio. Example: the previous
        // write began at 20,000 and now is 21,400, so diff is 1,400 > 1,000. It then logs the
        // blocking flags, the time since the last received chunk, the queue length and the time
        // since the last write finished.
        if (lastSendDate != 0L) {
            val date = Date()
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss:SSS")
            val format = sdf.format(date)
            val diff = System.currentTimeMillis() - lastSendDate

            if (diff > 1000) {
                _saveFormatLog(format + "  " + name + "当前是否阻塞在发送" + sending)
                _saveFormatLog(format + "  " + name + "当前是否阻塞在获取" + taking)
                _saveFormatLog(format + "  " + name + "写入音频数据时间间隔超过1s" + diff)
                val receiveDiff = System.currentTimeMillis() - lastReceiveDate
                _saveFormatLog(format + "  " + name + "距离上次收到音频时间是" + receiveDiff)
                _saveFormatLog(format + "  " + name + "当前缓冲池里面的音频数量是" + audioWriteQueue.size)
                val sendEndDiff = System.currentTimeMillis() - lastSendEndDate
                _saveFormatLog(format + "  " + name + "距离上次发送完成时间为" + sendEndDiff)
                _saveFormatLog(format + "  " + name + "上次发送完成时间为" + lastSendEndDate)
            }
        }
    }

    /**
     * 记录发送结束时间
     */
    fun _saveSendAudioEndMessage() {
        // Runs right after write returns, while lastSendDate still holds that write's start, so
        // diff is the duration of the write itself; then it records the end time.
        if (lastSendDate != 0L) {
            val date = Date()
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss:SSS")
            val format = sdf.format(date)
            val diff = System.currentTimeMillis() - lastSendDate

            if (diff > 1000) {
                _saveFormatLog(format + "  " + name + "发送给服务器耗时时间是" + diff)
            }
        }
        lastSendEndDate = System.currentTimeMillis()
    }

    /**
     * 记录接收时间
     */
    fun _saveReceiveAudioMessage() {
        // Logs when chunks arrive more than 100 ms apart. The first chunk of a session only sets
        // the timestamp, because lastReceiveDate is 0.
        if (lastReceiveDate != 0L) {
            val date = Date()
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss:SSS")
            val format = sdf.format(date)
            val diff = System.currentTimeMillis() - lastReceiveDate
            if (diff > 100) {
                _saveFormatLog(format + "  " + name + "获取到音频数据时间间隔超过" + diff)
            }
        }
        lastReceiveDate = System.currentTimeMillis()
    }

    /**
     * Probe on dataHandler that reschedules itself every 10 seconds while a session runs. It stops
     * when continuousListeningStarted is false, or when sessionStopped or close removes all
     * dataHandler callbacks. Each sessionStarted adds one more chain.
     */
    private fun checkAudio() {
        if (!saveLogger) {
            _saveFormatLog("checkAudio saveLogger is false")
            return
        }
        dataHandler.postDelayed({
            if (!continuousListeningStarted) {
                _saveFormatLog("checkAudio 连接已经关闭")
                return@postDelayed
            }
            _saveFormatLog("间隔10秒钟进行checkAudio")
            _saveSendAudioMessage()
            checkAudio()
        }, 10000)
    }

    /**
     * Logs how long ago audio was last sent, received and finished sending, then zeroes the
     * timestamps so the next session's first gap checks are skipped instead of measuring across
     * sessions.
     */
    private fun _saveStopInfo() {
        val diff = System.currentTimeMillis() - lastSendDate
        val receiveDiff = System.currentTimeMillis() - lastReceiveDate

        _saveFormatLog(name + "距离最后一次发送音频时间为" + diff + " 毫秒")
        _saveFormatLog(name + "距离最后一次接受音频时间为" + receiveDiff + " 毫秒")
        val sendEndDiff = System.currentTimeMillis() - lastSendEndDate
        _saveFormatLog(name + "距离上次发送完成时间为" + sendEndDiff)
        lastSendDate = 0
        lastSendEndDate = 0
        lastReceiveDate = 0
    }

    /**
     * Passes the new authorization token to each recognizer that exists and has properties. Each
     * one is in its own try, so a failure on one does not skip the others. Flutter always gets
     * success(null), even when a set failed.
     */
    private fun refreshToken(token: String, flutterResult: Result) {
        try {
            if (this.reco != null && this.reco!!.properties != null) {
                reco!!.authorizationToken = token
                _saveFormatLog("reco 刷新token")
            }
        } catch (e: Exception) {
            if (logUtils != null) {
                logUtils!!.writeLog("reco 刷新token  $e")
            }
        }

        try {
            if (this.recoTrans != null && this.recoTrans!!.properties != null) {
                recoTrans!!.authorizationToken = token
                _saveFormatLog("recoTrans 刷新token")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            if (logUtils != null) {
                logUtils!!.writeLog("recoTrans 刷新token $e")
            }
        }

        try {
            if (this.recognizerRole != null && this.recognizerRole!!.properties != null) {
                recognizerRole!!.authorizationToken = token
                _saveFormatLog("recognizerRole 刷新token")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            if (logUtils != null) {
                logUtils!!.writeLog("recoTrans 刷新token $e")
            }
        }
        flutterResult.success(null)
    }

    /**
     * All arguments are read up front, whatever the method; missing strings become "" and missing
     * lists become empty.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        val subscriptionKey = call.argument<String?>("subscriptionKey") ?: ""
        val region = call.argument<String?>("region") ?: ""
        val lang = call.argument<List<String>>("language") ?: ArrayList()
        val targetList =
            call.argument<List<String>>("languageT") ?: ArrayList()
        val timeout = call.argument<String?>("timeout")
        val referenceText = call.argument<String?>("referenceText")
        val bytes = call.argument<ByteArray?>("bytes")
        val phonemeAlphabet = call.argument<String?>("phonemeAlphabet")
        // "text" maps to FullText, "word" to Word, and anything else, including a missing value,
        // to Phoneme.
        val granularityString = call.argument<String?>("granularity")?:"phoneme"
        val enableMiscue = call.argument<Boolean?>("enableMiscue")
        val nBestPhonemeCount = call.argument<Int?>("nBestPhonemeCount")
        val token = call.argument<String?>("token") ?: ""
        val saveLog = call.argument<Boolean?>("saveLog") ?: false
        val startRecord = call.argument<Boolean?>("startRecord") ?: false

        // Local value that the "halt" branch copies into the field of the same name. It defaults
        // to false, so a "halt" call without the argument resumes real audio.
        val halt = call.argument<Boolean?>("halt") ?: false
        val granularity: PronunciationAssessmentGranularity
        if (granularityString == "text") {
            granularity = PronunciationAssessmentGranularity.FullText
        } else if (granularityString == "word") {
            granularity = PronunciationAssessmentGranularity.Word
        } else {
            granularity = PronunciationAssessmentGranularity.Phoneme
        }
        // Branches that answer Flutter themselves return. The start branches fall through to
        // success(true), which is sent as soon as the start method returns, before any session has
        // started. Setup failures caught inside those methods reach Flutter later as
        // speech.onException.
        when (call.method) {
            "halt" -> {
                this.halt = halt
                result.success(null)
                return
            }
            "saveLog" -> {
                _saveLog(saveLog)
                result.success(null)
                return
            }
            "closeLog" -> {
                _closeLog()
                result.success(null)
                return
            }
            "continuousStreamWithRole" -> micStreamContinuouslyV2(
                subscriptionKey,
                region,
                lang,
                startRecord
            )

            "continuousStream" -> micStreamContinuously(
                subscriptionKey,
                region,
                lang,
                startRecord
            )

            "stopContinuousStream" -> {
                stopContinuousMicStream(result)
                return
            }

            "isContinuousRecognitionOn" -> {
                result.success(continuousListeningStarted)
                return
            }

            "transStream" -> micStreamContinuouslyTrans(
                subscriptionKey,
                region,
                lang,
                targetList,
                startRecord
            )

            "continuousStreamWithBytes" -> micStreamContinuouslyWithBytes(bytes)
            "refreshToken" -> {
                refreshToken(token, result)
                return
            }

            "stopContinuousStreamWithRole" -> {
                stopContinuousMicStreamV2(result)
                return
            }

            "stopTransStream" -> {
                stopTransMicStream(result)
                return
            }

            else -> {
                result.notImplemented()
                return
            }
        }
        result.success(true)
    }

    /**
     * Unbounded, so put from the recorder or from continuousStreamWithBytes never blocks. Writer
     * threads take from it, and startProduct clears leftovers at each session start.
     */
    private val audioWriteQueue: BlockingQueue<ByteArray> = LinkedBlockingQueue()

    /**
     * 连续音频转写
     *
     * @param speechSubscriptionKey
     * @param serviceRegion
     */
    private fun micStreamContinuouslyV2(
        speechSubscriptionKey: String,
        serviceRegion: String,
        lang: List<String>,
        record: Boolean,
    ) {
        // The value passed as speechSubscriptionKey is used as an authorization token, as in the
        // other start methods.
        val config = SpeechConfig.fromAuthorizationToken(speechSubscriptionKey, serviceRegion)
        applyCommonProperties(config)

        lateinit var autoDetectSourceLanguageConfig: AutoDetectSourceLanguageConfig

        // Sends the SDK's own log to a new timestamped file, separate from logUtils.
        this.saveLog(config)
        // New push stream for this session; the writer started in sessionStarted binds to it.
        this.pushAudioInputStream = AudioInputStream.createPushStream()
        val audioInput = AudioConfig.fromStreamInput(this.pushAudioInputStream)
        /**
         * 开启讲者区分
         */
        config.setProperty(PropertyId.SpeechServiceResponse_DiarizeIntermediateResults, "true")
        // More than one language turns on automatic source-language detection over the list;
        // otherwise lang[0] is the fixed language. An empty list throws at lang[0], and this
        // method has no try/catch, so the exception leaves onMethodCall before success is sent.
        if (lang.size > 1) {
            autoDetectSourceLanguageConfig = AutoDetectSourceLanguageConfig.fromLanguages(lang)
            recognizerRole = ConversationTranscriber(config, autoDetectSourceLanguageConfig, audioInput)
        } else {
            config.setSpeechRecognitionLanguage(lang[0]);
            recognizerRole = ConversationTranscriber(config, audioInput)
        }

        /**
         * 说话中间态
         */
        recognizerRole!!.transcribing.addEventListener { o: Any?, e: ConversationTranscriptionEventArgs ->
            println("TRANSCRIBING: Text=" + e.result.text + " Speaker ID=" + e.result.speakerId)
            // Intermediate hypothesis, sent as speech.onSpeech with final "0" and the speaker id
            // from getSpeakId.
            val text = e.result.text
            val jsonObject = JSONObject()
            jsonObject.put("target", text)
            jsonObject.put("role", getSpeakId(e.result))
            jsonObject.put("final", "0")
            _saveFormatLog("转写中间态 " + jsonObject + " " + hashCode())
            invokeMethod("speech.onSpeech", jsonObject.toString())
        }

        /**
         * 说话结束的最终态
         */
        recognizerRole!!.transcribed.addEventListener { o: Any?, e: ConversationTranscriptionEventArgs ->
            if (e.result.reason == ResultReason.RecognizedSpeech) {
                // Only RecognizedSpeech results reach Flutter, as speech.onFinalResponse with
                // final "1"; NoMatch is only logged.
                val text = e.result.text
                val jsonObject = JSONObject()
                jsonObject.put("target", text)
                jsonObject.put("role", getSpeakId(e.result))
                jsonObject.put("final", "1")
                _saveFormatLog( "转写最终态$jsonObject " + hashCode())
                invokeMethod("speech.onFinalResponse", jsonObject.toString())
            } else if (e.result.reason == ResultReason.NoMatch) {
                _saveFormatLog("NOMATCH: Speech could not be transcribed.")
            }
        }

        // The canceled callback does nothing here; the common events still report cancellation and
        // start audio on sessionStarted.
        setRecognizerCommonEvent(recognizerRole!!, record, onCanceled = {})

        // Starts transcription and waits, off the main thread, until it has started.
        setOnTaskCompletedListener(recognizerRole!!.startTranscribingAsync()) {}
    }

    /**
     * Reduces speaker ids to a bare number string: "Guest-2" gives "2", while "Unknown" or any id
     * without "Guest-" gives "-1". replace removes every occurrence, not only a leading one.
     */
    private fun getSpeakId(result: ConversationTranscriptionResult): String {
        return if (result.speakerId == "Unknown") {
            "-1"
        } else {
            if (result.speakerId.contains("Guest-")) {
                result.speakerId.replace("Guest-", "")
            } else {
                "-1"
            }
        }
    }

    /**
     * 连续语音识别
     *
     * @param speechSubscriptionKey
     * @param serviceRegion
     */
    private fun micStreamContinuously(
        speechSubscriptionKey: String,
        serviceRegion: String,
        lang: List<String>,
        record: Boolean,
    ) {
        Log.i(
            "micStreamContinuous",
            "Continuous recognition started: $continuousListeningStarted"
        )
        _saveFormatLog("开始转写" + continuousListeningStarted + "  " + hashCode())

        try {
            val waveFormat: AudioStreamFormat = AudioStreamFormat.getWaveFormatPCM(16000, 16, 1)

            this.pushAudioInputStream = AudioInputStream.createPushStream()
            val audioInput = AudioConfig.fromStreamInput(this.pushAudioInputStream)

            Log.i("flutter", "token ***  region$serviceRegion")
            val config = SpeechConfig.fromAuthorizationToken(speechSubscriptionKey, serviceRegion)
            applyCommonProperties(config)

            saveLog(config)

            // 如果多个语言识别
            if (lang.size > 1) {
                // Several languages turn on detection and a single one is fixed. An empty list
                // throws at lang[0], which the catch below reports as speech.onException.
                val autoDetectSourceLanguageConfig: AutoDetectSourceLanguageConfig =
                    AutoDetectSourceLanguageConfig.fromLanguages(lang)
                this.reco = SpeechRecognizer(config, autoDetectSourceLanguageConfig, audioInput)
            } else {
                config.setSpeechRecognitionLanguage(lang[0])
                this.reco = SpeechRecognizer(config, audioInput)
            }
            // The common events are attached before startContinuousRecognitionAsync, so
            // sessionStarted, which starts the audio producer and writer, is already handled when
            // the session begins.
            setRecognizerCommonEvent(
                recognizer = reco,
                record = record,
                onCanceled = {

                }
            )

            // Subscribes to speech recognizing events
            this.reco!!.recognizing.addEventListener { o: Any?, speechRecognitionResultEventArgs: SpeechRecognitionEventArgs ->
                val text: String = speechRecognitionResultEventArgs.result.text
                // Plain recognition has no speaker data, so role is always "-1".
                val jsonObject = JSONObject()
                jsonObject.put("target", text)
                jsonObject.put("role", "-1")
                jsonObject.put("final", "0")
                _saveFormatLog("转写中间态 " + jsonObject + " " + hashCode())
                invokeMethod("speech.onSpeech", jsonObject.toString())
            }

            // Subscribes to speech recognized events
            this.reco!!.recognized.addEventListener { o: Any?, speechRecognitionResultEventArgs: SpeechRecognitionEventArgs ->
                val text: String = speechRecognitionResultEventArgs.result.text
                // There is no reason check here, so every recognized event is forwarded whatever
                // its reason.
                val jsonObject = JSONObject()
                jsonObject.put("target", text)
                jsonObject.put("role", "-1")
                jsonObject.put("final", "1")
                _saveFormatLog( "转写最终态$jsonObject " + hashCode())
                invokeMethod("speech.onFinalResponse", jsonObject.toString())
            }

            // Starts continuous recognition. Uses StopContinuousRecognitionAsync() to stop
            // recognition.
            this.reco!!.startContinuousRecognitionAsync()
        } catch (ex: Exception) {
            // Only failures thrown during setup land here; the start task itself is not awaited.
            invokeMethod("speech.onException", "Exception: " + ex.message)
        }
    }

    /**
     * Wires the events that drive the session lifecycle. canceled needs a separate branch for each
     * concrete type because each publishes its own event-args type, and any other Recognizer
     * subclass gets no canceled handler.
     */
    private fun setRecognizerCommonEvent(
        recognizer: Recognizer?,
        record: Boolean,
        onCanceled: () -> Unit
    ) {
        if (recognizer == null) {
            return
        }
        if (recognizer is SpeechRecognizer) {
            recognizer.canceled.addEventListener { o: Any?, e: SpeechRecognitionCanceledEventArgs ->
                Log.i("flutter", e.getErrorDetails())
                onCanceled()
                invokeMethod("speech.onException", "Canceled: " + e.errorCode.value)
                _saveFormatLog( "转写 SpeechRecognizer speech.onException Canceled: " + e.errorCode.value + "  " + hashCode())
            }
        } else if (recognizer is ConversationTranscriber) {
            recognizer.canceled.addEventListener { o: Any?, e: ConversationTranscriptionCanceledEventArgs ->
                Log.i("flutter", e.getErrorDetails())
                onCanceled()
                invokeMethod("speech.onException", "Canceled: " + e.errorCode.value)
                _saveFormatLog("转写 SpeechRecognizer speech.onException Canceled: " + e.errorCode.value + "  " + hashCode())
            }
        } else if (recognizer is TranslationRecognizer) {
            recognizer.canceled.addEventListener { o: Any?, e: TranslationRecognitionCanceledEventArgs ->
                Log.i("flutter", e.getErrorDetails())
                onCanceled()
                invokeMethod("speech.onException", "Canceled: " + e.errorCode.value)
                _saveFormatLog("翻译 TranslationRecognizer speech.onException Canceled: " + e.errorCode.value + "  " + hashCode())
            }
        }

        recognizer.speechStartDetected.addEventListener { o: Any?, e: RecognitionEventArgs ->
            _saveFormatLog("speech.speechStartDetected session id  " + e.sessionId + "  " + hashCode())
            invokeMethod("speech.onSpeechStartDetected", e.sessionId)
        }

        // continuousListeningStarted is set before startProduct because the writer loop tests it
        // as its condition and would exit at once if it were still false.
        recognizer.sessionStarted.addEventListener { o: Any?, e: SessionEventArgs ->
            this.continuousListeningStarted = true
            startProduct(record)
            // Starts one more checkAudio chain for this session; it only does anything while
            // saveLogger is true.
            checkAudio()
            invokeMethod("speech.onRecognitionStarted", e.sessionId)
            _saveFormatLog("speech.onRecognitionStarted session id " + " " + e.sessionId + "  " + hashCode())
        }

        // Clears pending watchdog and checkAudio runnables, closes the push stream, sets it to
        // null and clears the flag. A writer thread then exits when it next takes a chunk.
        recognizer.sessionStopped.addEventListener { o: Any?, e: SessionEventArgs? ->
            Log.i("flutter", "recognizer.sessionStopped")
            onCanceled()
            invokeMethod("speech.onRecognitionStopped", null)
            dataHandler.removeCallbacksAndMessages(null)
            pushAudioInputStream?.close()
            pushAudioInputStream = null
            continuousListeningStarted = false
            _saveFormatLog("speech.sessionStopped " + hashCode())
        }
    }

    /**
     * Feeds audio sent from Flutter; when no session is running, the bytes are dropped and only
     * logged. A null bytes argument throws at bytes!!, which is caught and reported as
     * speech.onException.
     */
    private fun micStreamContinuouslyWithBytes(bytes: ByteArray?) {
        try {
            if (!continuousListeningStarted) {
                Log.i("simpleSpeechRecognitionWithBytes", "Continuous recognition stopped.")
                _saveFormatLog("连接已经关闭无需传输音频 " + hashCode())
                return
            }
            _saveReceiveAudioMessage()
            // 放入队列
            audioWriteQueue.put(bytes!!)
        } catch (e: Exception) {
            Log.i("simpleSpeechRecognitionWithBytes", "ERROR")
            invokeMethod("speech.onException", "Exception: " + e.message)
        }
    }

    /**
     * Clears chunks left from a previous session, then starts the writer, preceded by the
     * microphone recorder when record is true. Without record, audio must arrive through
     * continuousStreamWithBytes.
     */
    private fun startProduct(record: Boolean) {
        audioWriteQueue.clear()
        _saveFormatLog("startProduct " + record + "  " + name)
        Log.i("flutter", "startProduct" + record + " " + name)
        if (record) {
            startRecord()
            startAudioWriter()
        } else {
           startAudioWriter()
        }
    }

    /**
     * Points the SDK's log at a new file named logfile_ plus the epoch milliseconds plus .txt in
     * the app's external files directory, one per session start.
     */
    private fun saveLog(config: SpeechConfig) {
        val f = File(
            context.getExternalFilesDir(null),
            "logfile_" + System.currentTimeMillis() + ".txt"
        )
        config.setProperty(
            PropertyId.Speech_LogFilename,
            f.absolutePath
        )
    }

    /**
     * Tells the SDK's OpenSSL layer to continue when a CRL download fails, and gives that download
     * a timeout value of 10.
     */
    private fun applyTlsProperties(config: SpeechConfig) {
        config.setProperty("OPENSSL_CONTINUE_ON_CRL_DOWNLOAD_FAILURE", "true")
        config.setProperty("OPENSSL_CRL_DOWNLOAD_TIMEOUT", "10")
    }

    /**
     * Shared setup for recognition and transcription: semantic segmentation, continuous language
     * identification, the partial-result threshold from stable, TrueText post-processing,
     * unfiltered profanity and the TLS settings. The translation start sets the same values
     * inline.
     */
    private fun applyCommonProperties(config: SpeechConfig) {
        config.setProperty(PropertyId.Speech_SegmentationStrategy, "Semantic")
        config.setProperty(
            PropertyId.SpeechServiceConnection_LanguageIdMode,
            "Continuous"
        )
        config.setProperty(
            PropertyId.SpeechServiceResponse_StablePartialResultThreshold,
            this.stable
        )
        config.setProperty(
            PropertyId.SpeechServiceResponse_PostProcessingOption,
            "TrueText"
        )
        config.setProfanity(ProfanityOption.Raw)
        applyTlsProperties(config)
    }

    /**
     * Stops the recorder and logs and resets the timing first. When a session is running, it waits
     * off the main thread for the stop task, then closes reco on the main thread and answers true;
     * the field keeps the closed recognizer. With no session running, it answers true at once.
     * continuousListeningStarted is shared by all three session kinds.
     */
    private fun stopContinuousMicStream(flutterResult: Result) {
        _saveFormatLog( "stopContinuousMicStream  " + continuousListeningStarted + " " + hashCode())
        stopRecord()
        _saveStopInfo()
       if (continuousListeningStarted) {
            val task = reco!!.stopContinuousRecognitionAsync()
            setOnTaskCompletedListener(
                task
            ) {
                if (reco != null) {
                    reco!!.close()
                }
                Log.i("flutter", "stopContinuousMicStream.")
                _saveFormatLog("Trans recognition reco close")
                // The listener ignores its argument, so reco is closed and true is returned even
                // when the stop task failed and null was passed in.
                flutterResult.success(true)
            }
        } else {
            _saveFormatLog("Continuous recognition stopContinuousMicStream:  直接返回  " + hashCode())
            flutterResult.success(true)
        }
    }

    /**
     * Same sequence as stopContinuousMicStream, but it stops and closes the transcriber.
     */
    private fun stopContinuousMicStreamV2(flutterResult: Result) {
        _saveFormatLog("stopContinuousMicStream  " + continuousListeningStarted +" " + hashCode())
        stopRecord()
         _saveStopInfo()
        if (continuousListeningStarted) {
            val task =
                recognizerRole!!.stopTranscribingAsync()
            setOnTaskCompletedListener(task) {
                if (recognizerRole != null) {
                    recognizerRole!!.close()
                }
                Log.i("flutter", "stopContinuousMicStream.")
                _saveFormatLog("Trans recognition reco close")
                flutterResult.success(true)
            }
        } else {
            _saveFormatLog("Continuous recognition stopContinuousMicStream:  直接返回  " + hashCode())
            flutterResult.success(true)
        }
    }

    /**
     * Builds a translation recognizer. Unlike the other starts it uses SpeechTranslationConfig,
     * and both source-language branches configure it inline.
     */
    private fun micStreamContinuouslyTrans(
        speechSubscriptionKey: String,
        serviceRegion: String,
        lang: List<String>,
        target: List<String>,
        record: Boolean
    ) {
        Log.i(
            "micStreamContinuouslyTrans",
            "Continuous recognition started: $continuousListeningStarted  " + "record" + record
        )
        Log.i(
            "micStreamContinuouslyTrans",
            "Continuous recognition started: source  $lang   target $target"
        )

        _saveFormatLog("开始翻译" + continuousListeningStarted + "  " + hashCode())
        try {
            val waveFormat: AudioStreamFormat = AudioStreamFormat.getWaveFormatPCM(16000, 16, 1)
            this.pushAudioInputStream = AudioInputStream.createPushStream()
            val audioInput = AudioConfig.fromStreamInput(this.pushAudioInputStream)
            //If multiple languages auto-detection
            if (lang.size > 1) {
                // With several source languages, the config is built from an endpoint URI derived
                // from serviceRegion instead of from the region, and the token is set afterwards;
                // every entry of target is added.
                val v2EndpointInStringe =
                    "wss://" + serviceRegion + ".stt.speech.microsoft.com/speech/universal/v2"
                Log.i("micStreamContinuouslyTrans", "v2EndpointInStringe  $v2EndpointInStringe")
                val config =
                    SpeechTranslationConfig.fromEndpoint(URI.create(v2EndpointInStringe))
                applyTlsProperties(config)
                config.setAuthorizationToken(speechSubscriptionKey)

                config.setProperty(PropertyId.Speech_SegmentationStrategy, "Semantic")
                config.setProperty(
                    PropertyId.SpeechServiceConnection_LanguageIdMode,
                    "Continuous"
                )
                config.setProperty(
                    PropertyId.SpeechServiceResponse_StablePartialResultThreshold,
                    this.stable
                )
                config.setProperty(
                    PropertyId.SpeechServiceResponse_PostProcessingOption,
                    "TrueText"
                )
                config.setProfanity(ProfanityOption.Raw)
                val autoDetectSourceLanguageConfig: AutoDetectSourceLanguageConfig =
                    AutoDetectSourceLanguageConfig.fromLanguages(lang)
                saveLog(config)
                for (t in target) {
                    config.addTargetLanguage(t)
                }
                this.recoTrans = TranslationRecognizer(
                    config,
                    autoDetectSourceLanguageConfig,
                    audioInput
                )
            } else {
                // With a single source language, dictation mode is enabled, lang[0] is the source
                // and only target[0] is added, so any further targets are ignored. An empty lang
                // or target list throws, and the catch reports it.
                val config =
                    SpeechTranslationConfig.fromAuthorizationToken(
                        speechSubscriptionKey,
                        serviceRegion
                    )
                applyTlsProperties(config)
                config.enableDictation()

                config.setProperty(PropertyId.Speech_SegmentationStrategy, "Semantic")
                config.setProperty(
                    PropertyId.SpeechServiceConnection_LanguageIdMode,
                    "Continuous"
                )
                config.setProperty(
                    PropertyId.SpeechServiceResponse_StablePartialResultThreshold,
                    this.stable
                )
                config.setProperty(
                    PropertyId.SpeechServiceResponse_PostProcessingOption,
                    "TrueText"
                )
                config.setProfanity(ProfanityOption.Raw)

                config.setSpeechRecognitionLanguage(lang[0])
                config.addTargetLanguage(target[0])
                saveLog(config)
                this.recoTrans = TranslationRecognizer(
                    config,
                    audioInput
                )
            }

            // As in the other starts, the events are attached before recognition starts.
            setRecognizerCommonEvent(
                recognizer = recoTrans,
                record = record,
                onCanceled = {

                }
            )

            // Subscribes to speech recognizing events
            this.recoTrans!!.recognizing.addEventListener { o: Any?, e: TranslationRecognitionEventArgs ->
                val text: String = e.result.text

                // Translation results are logged entry by entry to Logcat only.
                val translations =
                    e.result.translations
                for (entry in translations) {
                    Log.i(
                        "micStreamContinuouslyTrans",
                        "Translation result received: $entry"
                    )
                }

                // The detected source language comes from the result properties. If it is null,
                // JSONObject.put removes the key, so detectedLanguage is absent from the payload.
                val jsonObjectSourceLang =
                    e.result.properties.getProperty(PropertyId.SpeechServiceConnection_AutoDetectSourceLanguageResult)

                // Copies translations into a LinkedHashMap, keeping the SDK map's iteration order,
                // then into the target object keyed by language. Example payload:
                // {"detectedLanguage":"en-US","target":{"fr":"Bonjour"},"source":"hello","role":"-1","final":"0"}.
                val orderedTranslations: MutableMap<String, String> = LinkedHashMap()
                for ((key, value) in e.result.translations.entries) {
                    orderedTranslations[key] = value
                }

                val jsonObject = JSONObject()
                val jsonObjectTarget = JSONObject()
                for (entry in orderedTranslations.entries) {
                    val key = entry.key
                    val value = entry.value
                    try {
                        jsonObjectTarget.put(key, value)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                jsonObject.put("detectedLanguage", jsonObjectSourceLang)
                jsonObject.put("target", jsonObjectTarget)
                jsonObject.put("source", text)
                jsonObject.put("role", "-1")
                jsonObject.put("final", "0")
                // These extra lines go straight to logUtils, bypassing _saveFormatLog, and are
                // written only when saveResponseMessage is true.
                if (saveResponseMessage) {
                    val date = Date()
                    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss:SSS")
                    val format = sdf.format(date)

                    if (logUtils != null) {
                        logUtils!!.writeLog("翻译 speech.onSpeech  time " + format + " " + hashCode())
                    }
                    if (logUtils != null) {
                        logUtils!!.writeLog("翻译 speech.onSpeech 中间态 $jsonObject  " + hashCode())
                    }
                }
                _saveFormatLog("翻译中间态 " + jsonObject + "  " + hashCode())
                invokeMethod("speech.onSpeech", jsonObject.toString())
            }

            // Subscribes to speech recognized events
            this.recoTrans!!.recognized.addEventListener { o: Any?, e: TranslationRecognitionEventArgs ->
                val text: String = e.result.text
                Log.i("micStreamContinuouslyTrans", "Final result received: $text")

                val translations =
                    e.result.translations
                for (entry in translations) {
                    Log.i(
                        "micStreamContinuouslyTrans",
                        "Translation result received: $entry"
                    )
                }

                val orderedTranslations: MutableMap<String, String> = LinkedHashMap()
                for ((key, value) in e.result.translations.entries) {
                    orderedTranslations[key] = value
                }

                val jsonObjectSourceLang = e.result.properties.getProperty(
                    PropertyId.SpeechServiceConnection_AutoDetectSourceLanguageResult
                )

                val jsonObject = JSONObject()
                val jsonObjectTarget = JSONObject()
                for (entry in orderedTranslations.entries) {
                    val key = entry.key
                    val value = entry.value
                    try {
                        jsonObjectTarget.put(key, value)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                jsonObject.put("detectedLanguage", jsonObjectSourceLang)
                jsonObject.put("target", jsonObjectTarget)
                jsonObject.put("source", text)
                jsonObject.put("role", "-1")
                jsonObject.put("final", "1")

                // The final payload has the same shape with final "1" and is sent before it is
                // logged.
                invokeMethod("speech.onFinalResponse", jsonObject.toString())
                _saveFormatLog("翻译最终态" + jsonObject + "  " + hashCode())
            }

            this.recoTrans!!.startContinuousRecognitionAsync()
        } catch (ex: Exception) {
            ex.printStackTrace()
            invokeMethod("speech.onException", "Exception: " + ex.message)
        }
    }

    /**
     * Same stop sequence as the others, applied to the translation recognizer.
     */
    private fun stopTransMicStream(flutterResult: Result) {
        _saveFormatLog("Trans recognition stopTransMicStream: " + continuousListeningStarted + hashCode())
        stopRecord()
        _saveStopInfo()
        if (continuousListeningStarted) {
            val task =
                recoTrans!!.stopContinuousRecognitionAsync()
            setOnTaskCompletedListener(task) {
                if (recoTrans != null) {
                    recoTrans!!.close()
                }
                _saveFormatLog("Trans recognition recoTrans close")
                flutterResult.success(true)
            }
        } else {
            _saveFormatLog("Continuous recognition stopTransMicStream:  直接返回 " + hashCode())
            flutterResult.success(true)
        }
    }

    /**
     * Detaches the channel, stops the recorder and the recognizers, cancels pending dataHandler
     * work and stops the handler thread.
     */
    fun close() {
        // Once detached, Flutter calls that arrive during teardown are no longer dispatched to
        // this instance.
        azureChannel.setMethodCallHandler(null)
        stopRecord()
        reco?.close()
        recoTrans?.close()
        recognizerRole?.close()
        //关闭线程
        dataHandler.removeCallbacksAndMessages(null)
        // After quit, posts to dataHandler are dropped, so a later startRecord or sessionStarted
        // on this instance schedules no watchdog or checkAudio.
        handlerThread.quit()
        audioWriteQueue.clear()
        _saveFormatLog("ServiceMethodChannel close")
    }

    /**
     * SDK and recorder callbacks arrive on background threads, while Flutter method channels are
     * used on the platform thread, so every call to Flutter is posted to the main looper.
     */
    private fun invokeMethod(method: String, arguments: Any?) {
        handler.post(Runnable {
            azureChannel.invokeMethod(
                method,
                arguments
            )
        })
    }

    /**
     * The channel is registered first; then a handler thread named after the channel is started
     * and dataHandler is bound to its looper.
     */
    init {
        azureChannel = MethodChannel(messenger, name)
        azureChannel.setMethodCallHandler(this)
        this.context = context
        this.name = name
        this.handlerThread = HandlerThread(name)
        handlerThread.start()
        this.dataHandler = Handler(handlerThread.looper)
    }

    var mOutputAudioFile: File? = null

    private fun saveAudio() {}

    /**
     * Shared by all instances: one main-looper handler and one cached thread pool whose threads
     * block on SDK futures.
     */
    companion object {
        private val handler = Handler(Looper.getMainLooper())
        private val s_executorService: ExecutorService = Executors.newCachedThreadPool()
        /**
         * This blocks a pooled thread on task.get() and then runs listener on the main thread, where
         * Flutter takes answers. If get throws, listener still runs, with null.
         */
        private fun <T> setOnTaskCompletedListener(
            task: Future<T>,
            listener: (T?) -> Unit
        ) {
            s_executorService.submit {
                val result = try {
                    task.get()
                } catch (e: Exception) {
                    null
                }
                handler.post { listener(result) }
            }
        }
    }
}
