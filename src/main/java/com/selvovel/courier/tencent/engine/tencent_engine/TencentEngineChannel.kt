/*
 * Connects a Flutter method channel to a TRTC voice room and its AI transcriber, so Dart code can
 * start and stop speech transcription or translation and receive the text back. Flutter calls
 * startChat to enter a new room and start the transcriber, stopChat to leave the room and stop
 * local audio, and sendData to push audio frames when the microphone is not used. Room and
 * transcriber listeners registered in initEngine turn SDK callbacks into JSON strings and send
 * them back through invokeMethod. strRoomId is shared between enterRoom, which sets it, and the
 * message listener, which filters on it.
 */
package com.selvovel.courier.tencent.engine.tencent_engine

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.tencent.liteav.transcriber.AITranscriberManager
import com.tencent.trtc.TRTCCloud
import com.tencent.trtc.TRTCCloudDef
import com.tencent.trtc.TRTCCloudListener
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

class TencentEngineChannel(
    name: String,
    messenger: BinaryMessenger,
    context: Context
) {

    /**
     * Set in initEngine and used for every room and audio call; mTRTCCloud gets the same
     * sharedInstance call but is only used to obtain the transcriber manager.
     */
    private var mCloud: TRTCCloud? = null
    private var mTRTCCloud: TRTCCloud? = null
    private lateinit var aiTranscriberManager: AITranscriberManager
    /**
     * Id of the room most recently entered, or null before the first enterRoom; transcriber
     * messages for any other room id are ignored.
     */
    private var strRoomId: String? = null

    /**
     * Main-looper handler; invokeMethod posts through it because Flutter channel calls must run on
     * the platform main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val tencentChannel: MethodChannel = MethodChannel(messenger, name)

    init {
        // Each handled method replies success(null) as soon as the native call returns, not when
        // the room is joined or transcription starts; those outcomes arrive later as channel
        // events.
        tencentChannel.setMethodCallHandler { methodCall: MethodCall, result: MethodChannel.Result ->
            if (methodCall.method == "startChat") {
                // Expected as "source,target", for example "en,zh"; a missing argument falls back
                // to "" and a missing record flag to false.
                val language = methodCall.argument<String>("language") ?: ""
                val record = methodCall.argument<Boolean>("record") ?: false
                this.startChat(language, record)
                result.success(null)
            } else if (methodCall.method == "stopChat") {
                this.exitRoom()
                // The room is left before local audio is stopped.
                this.stopRecord()
                result.success(null)
            } else if (methodCall.method == "sendData") {
                // For sendData the whole argument is the raw byte array, not a map of named
                // values.
                val data = methodCall.arguments as ByteArray
                sendCustomAudioData(data)
                result.success(null)
            }
        }
        // Runs after the call handler is set, and fills mCloud and aiTranscriberManager, which
        // every other method dereferences.
        initEngine(context)
    }

    fun startChat(language: String, recording: Boolean) {
        Log.d(TAG, "startChat$language")
        // Needs at least two comma-separated entries: index 0 is the source language and index 1
        // the target.
        val languageList = language.split(",")
        val sourceLanguage: String
        val target = languageList[1]
        val source = languageList[0]
        // With "en,en" the transcriber gets no target and only transcribes; with "en,zh" it is
        // also asked to translate into zh, and the room is entered first in both cases.
        if (target == source) {
            sourceLanguage = source
            enterRoom(recording)
            startRecord(sourceLanguage, null, recording)
        } else {
            sourceLanguage = source
            enterRoom(recording)
            startRecord(sourceLanguage, target, recording)
        }
    }

    fun initEngine(context: Context) {
        mCloud = TRTCCloud.sharedInstance(context)
        mTRTCCloud = TRTCCloud.sharedInstance(context)
        val cacheDir = context.externalCacheDir!!
        // SDK log files are written under the app's external cache directory.
        TRTCCloud.setLogDirPath(cacheDir.absolutePath)
        aiTranscriberManager = mTRTCCloud!!.aiTranscriberManager

        mCloud!!.addListener(object : TRTCCloudListener() {
            override fun onEnterRoom(result: Long) {
                super.onEnterRoom(result)
                // A positive result means the room was joined; this outcome is only logged and is
                // not sent to Flutter.
                if (result > 0) {
                    Log.d(TAG, "进房成功$result")
                } else {
                    Log.d(TAG, "进房失败$result")
                }
            }

            override fun onExitRoom(reason: Int) {
                super.onExitRoom(reason)
                // Exit reasons 0, 1 and 2 are logged with their meaning and any other value is
                // ignored; nothing is forwarded to Flutter.
                when (reason) {
                    0 -> Log.d(
                        TAG,
                        "Exit current room by calling the 'exitRoom' api of sdk ..."
                    )

                    1 -> Log.d(
                        TAG,
                        "Kicked out of the current room by server through the restful api..."
                    )

                    2 -> Log.d(TAG, "Current room is dissolved by server through the restful api...")
                    else -> {}
                }
            }

            override fun onError(errCode: Int, errMsg: String?, extraInfo: Bundle?) {
                super.onError(errCode, errMsg, extraInfo)
                // SDK errors are forwarded to Flutter as a JSON string with errCode and errMsg.
                val eventInfo = JSONObject()
                eventInfo.put("errCode", errCode)
                eventInfo.put("errMsg", errMsg)
                invokeMethod("onError", eventInfo.toString())
            }
        })

        val transcriberListener: AITranscriberManager.AITranscriberListener =
            object : AITranscriberManager.AITranscriberListener {
                override fun onRealtimeTranscriberStarted(
                    roomId: String?,
                    transcriberRobotId: String?
                ) {
                    Log.d(TAG, "转录已开启")
                    val eventInfo = JSONObject()
                    eventInfo.put("roomId", roomId)
                    eventInfo.put("transcriberRobotId", transcriberRobotId)
                    invokeMethod("onRealtimeTranscriberStarted", eventInfo.toString())
                }

                override fun onReceiveTranscriberMessage(
                    roomId: String?,
                    message: AITranscriberManager.TranscriberMessage
                ) {
                    // Drops messages from an earlier room, for example late results that arrive
                    // after a new startChat has created a fresh UUID room.
                    if (strRoomId != roomId) {
                        return
                    }
                    Log.d(TAG, "TencentEngine Native sourceText" + message.sourceText)
                    Log.d(TAG, "TencentEngine Native translationTexts" + message.translationTexts)
                    val eventInfo = JSONObject()
                    val targetList = JSONObject()
                    // target ends up as the text of the last map entry iterated; startRecord
                    // requests at most one translation language, so it is that translation, or ""
                    // when there is none.
                    var target = ""
                    if (message.translationTexts != null) {
                        for ((lang, text) in message.translationTexts) {
                            target = text
                            try {
                                targetList.put(lang, text)
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    }
                    eventInfo.put("roomId", roomId)
                    // targetList holds every language-to-text pair; role is always "-1" and final
                    // reports whether the sentence is complete.
                    eventInfo.put("targetList", targetList)
                    eventInfo.put("source", message.sourceText)
                    eventInfo.put("target", target)
                    eventInfo.put("role", "-1")
                    eventInfo.put("final", message.isCompleted)
                    invokeMethod("onReceiveTranscriberMessage", eventInfo.toString())
                }

                override fun onRealtimeTranscriberStopped(
                    roomId: String?,
                    transcriberRobotId: String?,
                    reason: Int
                ) {
                    Log.d(TAG, "转录已停止")
                    val eventInfo = JSONObject()
                    eventInfo.put("roomId", roomId)
                    eventInfo.put("reason", reason)
                    eventInfo.put("transcriberRobotId", transcriberRobotId)
                    invokeMethod("onRealtimeTranscriberStopped", eventInfo.toString())
                }

                override fun onRealtimeTranscriberError(
                    roomId: String?,
                    transcriberRobotId: String?,
                    error: Int,
                    errorInfo: String?
                ) {
                    Log.d(TAG, "处理实时转录服务错误信息$error$errorInfo")
                    val eventInfo = JSONObject()
                    eventInfo.put("roomId", roomId)
                    eventInfo.put("error", error)
                    eventInfo.put("errorInfo", errorInfo)
                    eventInfo.put("transcriberRobotId", transcriberRobotId)
                    invokeMethod("onRealtimeTranscriberError", eventInfo.toString())
                }
            }
        aiTranscriberManager.addListener(transcriberListener)
    }

    /**
     * source 为源语言。
     * target 可以不填，为翻译语言。
     */
    fun startRecord(source: String, target: String?, recording: Boolean) {
        // Recording captures audio from the microphone; otherwise only the quality is set, because
        // audio comes in as custom frames through sendCustomAudioData.
        if (recording) {
            mCloud!!.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH)
        } else {
            mCloud!!.setAudioQuality(TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH)
        }
        // 调用 muteAllRemoteAudio(true) 来静音房间内其他主播播放的声音
        // 以防本端取回其他主播的声音并转码为文本
        mCloud!!.muteAllRemoteAudio(true)
        // This fixed robot id is the one reported back in the started, stopped and error events.
        val transcriberRobotId = "my_robot"
        val transcriberParams = AITranscriberManager.TranscriberParams()
        transcriberParams.transcriberRobotId = transcriberRobotId
        transcriberParams.sourceLanguage = source
        // translationLanguages is left unset when there is no target, so the transcriber returns
        // source text only.
        if (target != null) {
            Log.d(TAG, "这是翻译")
            transcriberParams.translationLanguages = listOf(target)
        }
        aiTranscriberManager.startRealtimeTranscriber(transcriberParams)
    }

    fun stopRecord() {
        // Only local audio is stopped here; room exit is done separately by exitRoom.
        mCloud!!.stopLocalAudio()
    }

    /*
     * 进房所需参数直接在此定义。
     * userSig 等敏感信息不应内置到产品中，应通过后台服务器动态生成。
     */
    fun enterRoom(recording: Boolean) {
        // Without local recording, audio comes from sendData frames instead of the microphone.
        // Custom capture must be switched on (or, for recording, back off) before entering the room.
        mCloud!!.enableCustomAudioCapture(!recording)
        val trtcParams = TRTCCloudDef.TRTCParams()
        trtcParams.sdkAppId = 0
        trtcParams.userId = "demo_user"
        trtcParams.userSig = "YOUR_USER_SIG"

        // Every enterRoom joins a new random room, and strRoomId is set before entering so the
        // message filter already matches when results arrive.
        val uuid = UUID.randomUUID()
        strRoomId = uuid.toString()
        Log.d(TAG, "strRoomId$strRoomId")
        trtcParams.strRoomId = uuid.toString()
        mCloud!!.enterRoom(trtcParams, TRTCCloudDef.TRTC_APP_SCENE_VOICE_CHATROOM)
    }

    fun exitRoom() {
        mCloud!!.exitRoom()
    }

    fun sendCustomAudioData(data: ByteArray) {
        val audioFrame = TRTCCloudDef.TRTCAudioFrame()
        // The incoming bytes are sent as 16000 Hz mono frames, so sendData callers must provide
        // audio in that format.
        audioFrame.sampleRate = 16000
        audioFrame.channel = 1
        audioFrame.data = data
        // Each frame is timestamped with the SDK's own custom-capture clock.
        audioFrame.timestamp = TRTCCloud.generateCustomPTS()
        // When mCloud has not been set, the frame is dropped without an error.
        mCloud?.sendCustomAudioData(audioFrame)
    }

    private fun invokeMethod(method: String, arguments: Any?) {
        // Events are posted in call order to the main looper, so Flutter receives them in the
        // order the listeners produced them.
        handler.post {
            tencentChannel.invokeMethod(method, arguments)
        }
    }

    companion object {
        private const val TAG = "TencentEngine"
    }
}
