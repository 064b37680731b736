// Stand-in for the Speech SDK and its cloud speech service, which can't be reached here: one plain replacement
// for the pair. A plain stand-in can't recognise speech, so a recognizer reads the audio pushed to its
// PushAudioInputStream as UTF-8 text (NUL bytes, i.e. silence, are dropped). A started session fires
// sessionStarted on a thread of its own, speechStartDetected at the first text, a "recognizing" result with the
// phrase so far after each write, and a "recognized" result (ResultReason.RecognizedSpeech) when a write's text
// ends a sentence (. ? ! 。 ？ ！). Stopping completes once the audio already pushed has been read, then
// sessionStopped fires. Sign-in is not rebuilt: any non-empty token is taken; an empty one gets canceled
// (AuthenticationFailure) and sessionStopped instead of a session.
package com.microsoft.cognitiveservices.speech;

import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public abstract class Recognizer implements AutoCloseable {
    public final EventSignal<RecognitionEventArgs> speechStartDetected = new EventSignal<>();
    public final EventSignal<SessionEventArgs> sessionStarted = new EventSignal<>();
    public final EventSignal<SessionEventArgs> sessionStopped = new EventSignal<>();

    private final PropertyCollection properties;
    private final PushAudioInputStream stream;
    private volatile String authorizationToken;
    private volatile boolean stopRequested;
    private CompletableFuture<Void> stopped = CompletableFuture.completedFuture(null);

    protected Recognizer(SpeechConfig config, AudioConfig audioConfig) {
        properties = new PropertyCollection(config.getProperties());
        authorizationToken = config.getAuthorizationToken();
        stream = (PushAudioInputStream) audioConfig.getStream();
    }

    public PropertyCollection getProperties() {
        return properties;
    }

    public String getAuthorizationToken() {
        return authorizationToken;
    }

    public void setAuthorizationToken(String token) {
        authorizationToken = token == null ? "" : token;
    }

    /** Fires the recognizing (reason RecognizingSpeech) or recognized (RecognizedSpeech) event of the subclass. */
    protected abstract void fireResult(String sessionId, String text, ResultReason reason);

    protected abstract void fireCanceled(String sessionId, CancellationErrorCode code, String details);

    /** Starts a session; the task completes once sessionStarted (or, without a token, sessionStopped) has fired. */
    protected synchronized Future<Void> startSession() {
        CompletableFuture<Void> started = new CompletableFuture<>();
        if (!stopped.isDone()) {
            started.complete(null);
            return started;
        }
        stopRequested = false;
        CompletableFuture<Void> done = new CompletableFuture<>();
        stopped = done;
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        new Thread(() -> runSession(sessionId, started, done), "speech-session-" + sessionId).start();
        return started;
    }

    /** The task completes once the audio pushed so far has been read; sessionStopped fires right after. */
    protected synchronized Future<Void> stopSession() {
        stopRequested = true;
        return stopped;
    }

    @Override
    public void close() {
        stopRequested = true;
    }

    private void runSession(String sessionId, CompletableFuture<Void> started, CompletableFuture<Void> done) {
        if (authorizationToken.isEmpty()) {
            fireCanceled(sessionId, CancellationErrorCode.AuthenticationFailure,
                    "Sign-in refused: the authorization token is empty.");
            done.complete(null);
            sessionStopped.fire(this, new SessionEventArgs(sessionId));
            started.complete(null);
            return;
        }
        sessionStarted.fire(this, new SessionEventArgs(sessionId));
        started.complete(null);
        StringBuilder phrase = new StringBuilder();
        boolean heard = false;
        try {
            while (true) {
                // Read before waiting: a stop asked for earlier only ends the session once the queue is empty.
                boolean stopping = stopRequested;
                byte[] chunk = stream.nextChunk(50);
                if (chunk == null) {
                    if (stopping || stream.isClosed()) {
                        break;
                    }
                    continue;
                }
                String text = new String(chunk, StandardCharsets.UTF_8).replace("\0", "");
                if (text.trim().isEmpty()) {
                    continue;
                }
                if (!heard) {
                    heard = true;
                    speechStartDetected.fire(this, new RecognitionEventArgs(sessionId));
                }
                phrase.append(text);
                String said = phrase.toString().trim();
                fireResult(sessionId, said, ResultReason.RecognizingSpeech);
                if (said.matches("(?s).*[.?!。？！]")) {
                    fireResult(sessionId, said, ResultReason.RecognizedSpeech);
                    phrase.setLength(0);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        done.complete(null);
        sessionStopped.fire(this, new SessionEventArgs(sessionId));
    }
}
