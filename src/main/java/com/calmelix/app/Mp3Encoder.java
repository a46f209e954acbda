package com.calmelix.app;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.GetAudio;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Parse;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.VbrMode;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

/**
 * Streaming MP3 encoder driven by the pure-Java jump3r LAME port.
 *
 * <p>Inputs interleaved signed 16-bit PCM (mono or stereo); emits CBR mp3 frames into
 * a caller-supplied byte buffer.</p>
 */
public final class Mp3Encoder {
    private final Lame lame = new Lame();
    private final LameGlobalFlags gfp;
    private final int channels;

    /**
     * All jump3r components are wired together here by hand, and LAME rejects the settings in
     * lame_init_params if they are unusable.
     */
    public Mp3Encoder(int sampleRate, int numChannels, int kbps) {
        this.channels = numChannels;

        GetAudio get_audio = new GetAudio();
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets p = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize quantize = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir reservoir = new Reservoir();
        Takehiro takehiro = new Takehiro();
        Parse parse = new Parse();
        MPGLib mpglib = new MPGLib();
        Interface lameInterface = new Interface();
        Common common = new Common();

        lame.setModules(ga, bs, p, qupvt, quantize, vbr, ver, id3, mpglib);
        bs.setModules(ga, mpglib, ver, vbr);
        id3.setModules(bs, ver);
        p.setModules(lame);
        quantize.setModules(bs, reservoir, qupvt, takehiro);
        // lame.enc.psy comes from the Lame instance, so the lame field must already exist when
        // this runs.
        qupvt.setModules(takehiro, reservoir, lame.enc.psy);
        reservoir.setModules(bs);
        takehiro.setModules(qupvt);
        vbr.setModules(lame, bs, ver);
        get_audio.setModules(parse, mpglib);
        parse.setModules(ver, id3, p);
        mpglib.setModules(lameInterface, common);
        lameInterface.setModules(vbr, common);

        gfp = lame.lame_init();
        gfp.num_channels = numChannels;
        gfp.in_samplerate = sampleRate;
        gfp.out_samplerate = sampleRate;
        gfp.mode = (numChannels == 1) ? MPEGMode.MONO : MPEGMode.JOINT_STEREO;
        gfp.VBR = VbrMode.vbr_off;      // plain CBR
        gfp.brate = kbps;
        gfp.quality = 5;
        // Turning off the ID3 tag and ReplayGain analysis leaves only bare mp3 frames in the
        // output.
        gfp.write_id3tag_automatic = false;
        gfp.findReplayGain = false;
        // A negative result means LAME refused these parameters, so the encoder is never left half
        // set up.
        if (lame.lame_init_params(gfp) < 0) throw new IllegalStateException("LAME init failed");
    }

    /**
     * Encode one PCM chunk.
     * @param pcm 16-bit interleaved frames
     * @param samples number of 16-bit samples in pcm (total across channels)
     * @param out buffer to write mp3 frames into
     * @return bytes written into out (may be 0 while the encoder buffers)
     */
    public int encode(short[] pcm, int samples, byte[] out) {
        // n counts per-channel frames, and a trailing partial frame is dropped. For example, 4410
        // stereo samples give 2205 frames.
        int n = samples / channels;
        int[] left = new int[n];
        int[] right = new int[n];
        for (int i = 0; i < n; i++) {
            // The shift by 16 scales a 16-bit sample to the full 32-bit range that
            // lame_encode_buffer_int expects.
            left[i] = pcm[i * channels] << 16;
            // Mono input is copied to both channels.
            right[i] = (channels == 2) ? (pcm[i * channels + 1] << 16) : left[i];
        }
        return lame.lame_encode_buffer_int(gfp, left, right, n, out, 0, out.length);
    }

    /** Flush the encoder's internal bit buffer at end-of-stream. */
    public int flush(byte[] out) {
        int n = lame.lame_encode_flush(gfp, out, 0, out.length);
        // The encoder is closed here, so encode must not be called after flush.
        lame.lame_close(gfp);
        return n;
    }
}
