/*
 * Holds down the chat's microphone button with fake audio sources. Silence gives the "too short"
 * toast. A 400 ms tone gives a voice bubble, a reply quoting it, and the same text stored on the
 * message.
 */
package com.eldevan.aidoctor2

import android.Manifest
import android.media.AudioRecord
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

class VoiceTest : AppTest() {
    /**
     * The down time and the event time are the same instant, at a fixed point inside the button.
     */
    private fun press(mic: View, action: Int) {
        val t = SystemClock.uptimeMillis()
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10f, 10f, 0))
    }

    @Test fun heldMicSendsRecognisedText() {
        signIn(); addMember("张伟")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val chat = openChat()
        val mic = chat.findViewById<View>(R.id.btnMic)

        ShadowAudioRecord.setSourceProvider { _: AudioRecord -> Tone.silence }
        press(mic, MotionEvent.ACTION_DOWN); press(mic, MotionEvent.ACTION_UP)
        assertEquals("录音太短，请再说一次", toast())

        ShadowAudioRecord.setSourceProvider { _: AudioRecord -> Tone() }
        press(mic, MotionEvent.ACTION_DOWN)
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.tvRecHint).visibility)
        Thread.sleep(400) // the user holds the button
        press(mic, MotionEvent.ACTION_UP)
        assertEquals(View.GONE, chat.findViewById<View>(R.id.tvRecHint).visibility)
        // The server works out the duration from the WAV's sample count, so a hold of about 400 ms
        // reads as 0.x seconds.
        waitFor("voice bubble and reply") {
            bubbles(chat).let { b -> b.size == 2 && b[0].startsWith("🎤 语音消息，时长约0.") && b[1].contains("听到您的语音") }
        }
        assertEquals(bubbles(chat)[0].removePrefix("🎤 "), Api.messages(app, chat.intent.getStringExtra("session_id")!!)[0].voiceText)
    }
}
