package com.eldevan.aidoctor2

import org.robolectric.shadows.ShadowAudioRecord

/** A microphone's stand-in for Robolectric's AudioRecord: a 440 Hz tone at real-time pace. */
class Tone : ShadowAudioRecord.AudioRecordSource {
    private var t = 0
    override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
        Thread.sleep(size / 32L)
        for (i in 0 until size / 2) {
            val s = (Math.sin(2 * Math.PI * 440 * t++ / 16000) * 8000).toInt()
            data[offset + 2 * i] = s.toByte(); data[offset + 2 * i + 1] = (s shr 8).toByte()
        }
        return size / 2 * 2
    }

    companion object {
        /** A microphone that gives nothing. */
        val silence = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int { Thread.sleep(5); return 0 }
        }
    }
}
