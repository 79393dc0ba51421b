/*
 * Records 16 kHz mono 16-bit microphone audio on a background thread into an in-memory buffer,
 * then saves it as a WAV file. start must run before stop. start opens the AudioRecord and starts
 * a reader thread that appends to the buffer while the volatile running flag is set. stop clears
 * the flag, waits for the thread, releases the recorder and writes a 44-byte header before the PCM
 * bytes.
 */
package com.eldevan.aidoctor2

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import kotlin.text.Charsets

class WavRecorder(private val outDir: File) {

    private var rec: AudioRecord? = null
    private var buffer: ByteArrayOutputStream? = null
    @Volatile private var running = false
    private var thread: Thread? = null

    @SuppressLint("MissingPermission")
    fun start() {
        val sampleRate = 16000
        val minBuf = AudioRecord.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        // 16-bit mono at 16000 Hz is 32000 bytes per second, so sampleRate * 4 asks for two
        // seconds of buffer unless the platform minimum is larger.
        val bufSize = maxOf(minBuf, sampleRate * 4)
        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            bufSize
        )
        val out = ByteArrayOutputStream(512 * 1024)
        running = true
        record.startRecording()

        thread = Thread {
            // 3200 bytes, which is 0.1 s of audio per read.
            val tmp = ByteArray(sampleRate * 2 / 10)
            while (running) {
                val n = record.read(tmp, 0, tmp.size)
                // A zero or negative return (an error code) is skipped rather than written.
                if (n > 0) out.write(tmp, 0, n)
            }
        }.apply { start() }

        rec = record
        buffer = out
    }

    /** Stop and return a valid .wav File (or null if nothing recorded). */
    fun stop(): File? {
        running = false
        thread?.join(2000)
        try { rec?.stop() } catch (_: Exception) {}
        try { rec?.release() } catch (_: Exception) {}
        rec = null

        val out = buffer ?: return null
        val pcm = out.toByteArray()
        buffer = null
        // 4800 bytes is 2400 samples, or 0.15 s at 32000 bytes per second.
        if (pcm.size < 4800) return null // less than ~0.15s

        val file = File(outDir, "rec_${System.currentTimeMillis()}.wav")
        FileOutputStream(file).use { fs ->
            writeWavHeader(fs, pcm.size, 16000)
            fs.write(pcm)
        }
        return file
    }

    private fun writeWavHeader(o: OutputStream, dataLen: Int, sr: Int) {
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data, so
        // 32000 data bytes give 32036.
        val totalLen = 36 + dataLen
        val byteRate = sr * 2
        o.write("RIFF".toByteArray(Charsets.US_ASCII))
        o.writeIntLE(totalLen)
        o.write("WAVE".toByteArray(Charsets.US_ASCII))
        o.write("fmt ".toByteArray(Charsets.US_ASCII))
        o.writeIntLE(16)                 // subchunk size
        o.writeShortLE(1)                // PCM
        o.writeShortLE(1)                // mono
        o.writeIntLE(sr)
        o.writeIntLE(byteRate)
        o.writeShortLE(2)                // block align
        o.writeShortLE(16)               // bits per sample
        o.write("data".toByteArray(Charsets.US_ASCII))
        o.writeIntLE(dataLen)
    }

    /**
     * Bytes go out least significant first, so 16 is written as 10 00 00 00.
     */
    private fun OutputStream.writeIntLE(v: Int) {
        write(v and 0xff); write((v shr 8) and 0xff)
        write((v shr 16) and 0xff); write((v shr 24) and 0xff)
    }
    private fun OutputStream.writeShortLE(v: Int) {
        write(v and 0xff); write((v shr 8) and 0xff)
    }
}
