/*
 * Packs MediaCodec output into MPEG-TS. writeAudio puts a 7-byte ADTS header in front of each AAC
 * buffer. writeVideo splits an Annex B AVC or HEVC buffer into NAL units, caches the parameter
 * sets and prepends them on key frames. Both paths fill a reused per-track PesPacket and pass it
 * to writePes, which cuts the payload into 188-byte TS packets and adds PES header, PCR and
 * stuffing where needed. Those packets are grouped seven at a time into TsUdpPacket chunks and
 * queued in tsQueue under qLock, with timestamps converted from microseconds to the 90 kHz clock.
 */
package app.media.stream;

import android.media.MediaCodec;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import net.midezo.yasea.SrsEncoder;

public class SrsMuxer {
  public boolean running;
  public Thread worker;
  public MuxerCallback callback = null;
  public final Object lock = new Object();
  /**
   * Carries the queued TS chunks to the server.
   */
  public RtmpSender sender;
  /**
   * Frames the encoder should hold back because the sender is behind; TsMuxer refreshes it.
   */
  public AtomicInteger videoFrameCacheNumber = new AtomicInteger(0);
  public long lastCacheCheckTime = 0;
  /**
   * Milliseconds between two looks at the sender's backlog.
   */
  public int cacheCheckInterval = 1000;
  /**
   * Supplies the 3-bit channel field that writeAudio splits across ADTS bytes 2 and 3.
   */
  public int channelCount = SrsEncoder.getSupportedChannelCount();
  /**
   * Used as the 4-bit sampling-frequency index placed in ADTS byte 2.
   */
  public int sampleRateIndex = AudioDecoder.findSampleRateIndex(SrsEncoder.ASAMPLERATE);

  public SrsMuxer() {}
  
  /**
   * One PES packet being built: writePes reads all from position to limit, size feeds the PES
   * length field, and cc is the 4-bit continuity counter; reset zeroes counters, timestamps and cc
   * and clears the buffer but keeps pid and sid.
   */
  public class PesPacket {
    public ByteBuffer all = ByteBuffer.allocateDirect(2 * 1024 * 1024);
    public int frameCount = 0, packetCount = 0, size = 0;
    public boolean keyframe = false;
    public long pts = 0, dts = 0, pcr = 0;
    public byte cc = 0;
    public short pid = 0;
    public byte sid = 0;

    public void reset() {
      frameCount = 0;
      packetCount = 0;
      size = 0;
      keyframe = false;
      pts = dts = pcr = 0;
      cc = 0;
      all.clear();
    }
  }

  /**
   * Collects up to seven 188-byte TS packets (1316 bytes); putPacket copies src only when exactly
   * 188 bytes remain in it and the chunk still has room, otherwise it logs and returns false with
   * neither buffer changed.
   */
  public class TsUdpPacket {
    public ByteBuffer buffer = ByteBuffer.allocateDirect(188 * 7);

    public boolean putPacket(ByteBuffer src) {
      int len = 188;
      String errFmt ;
      if (src.remaining() != len) {
        errFmt = String.format("PutData error, ByteBuffer src len = %d, not 188.", src.remaining());
      } else if (buffer.remaining() < len) {
        errFmt = String.format("PutData error, ts_udp_pack.remainder len = %d, < 188.", buffer.remaining());
      } else {
        buffer.put(src);
        return true;
      }
      Log.i("SrsTSMuxer", errFmt);
      return false;
    }
  }

  /**
   * packets holds flipped, full chunks and current is the chunk being filled; writePes touches
   * both only while holding qLock.
   */
  public class TsPacketQueue {
    public ConcurrentLinkedQueue<ByteBuffer> packets = new ConcurrentLinkedQueue<>();
    public int packetCount = 0;
    public TsUdpPacket current;
    public final Object qLock = new Object();
  }

  public TsPacketQueue tsQueue = new TsPacketQueue();

  public class AvcParamBuffer {
    public ByteBuffer buffer = ByteBuffer.allocateDirect(256);
  }

  public class HevcParamBuffer {
    public ByteBuffer buffer = ByteBuffer.allocateDirect(256);
  }

  /**
   * Keeps the last SPS and PPS seen, each stored with its start code and flipped ready to read,
   * plus the video PES on PID 0x100 with stream id 0xe0.
   */
  public class AvcTrack {
    public AvcParamBuffer sps = new AvcParamBuffer();
    public AvcParamBuffer pps = new AvcParamBuffer();
    public PesPacket frame = new PesPacket();
    public TimestampList timestamps = new TimestampList();

    public AvcTrack() {
      frame.pid = (short) 0x100;
      frame.sid = (byte) (0xe0 & 0xff);
    }
  }

  public class HevcTrack {
    public HevcParamBuffer sps = new HevcParamBuffer(), pps = new HevcParamBuffer(), vps = new HevcParamBuffer();
    public PesPacket frame = new PesPacket();

    public HevcTrack() {
      // Created and discarded.
      new ArrayList<>();
      frame.pid = (short) 0x100;
      frame.sid = (byte) (0xe0 & 0xff);
    }
  }

  /**
   * Audio PES on PID 0x101 with stream id 0xc0.
   */
  public class AudioTrack {
    public PesPacket frame = new PesPacket();
    public TimestampList timestamps;

    public AudioTrack() {
      // Allocated and discarded.
      ByteBuffer.allocateDirect(7);
      timestamps = new TimestampList();
      frame.pid = (short) 0x101;
      frame.sid = (byte) (0xc0 & 0xff);
    }
  }

  public AvcNaluParser avcParser = new AvcNaluParser();
  public AvcTrack avcTrack = new AvcTrack();

  public HevcNaluParser hevcParser = new HevcNaluParser();
  public HevcTrack hevcTrack = new HevcTrack();

  public AudioTrack audioTrack = new AudioTrack();

  public AtomicInteger seqCounter = new AtomicInteger(0);

  // Splits the PES payload into 188-byte TS packets and queues them in 7-packet UDP chunks.
  public final void writePes(PesPacket pes) {
    // Scratch sizes match the largest content: 19 is the 9-byte PES header plus 10 bytes for two
    // timestamps, and 184 is an 8-byte PCR adaptation field plus room for stuffing.
    ByteBuffer pesPkt = ByteBuffer.allocateDirect(188);
    ByteBuffer ts_header = ByteBuffer.allocateDirect(4);
    ByteBuffer pes_header = ByteBuffer.allocateDirect(9 + 6 + 4);
    ByteBuffer pcr = ByteBuffer.allocateDirect(8 + 176);

    boolean first = true;
    while (pes.all.hasRemaining()) {
      // Each pass builds one TS packet: sync byte, PID with payload_unit_start set only on the
      // first packet, then the continuity counter with the payload-present bit.
      ts_header.put((byte) 0x47);

      byte pidh = (byte) (pes.pid >> 8);
      if (first) {
        pidh |= 0x40;
      }
      ts_header.put(pidh);
      ts_header.put((byte) pes.pid);

      ts_header.put((byte) (pes.cc | (1 << 4)));

      if (first) {
        if (pes.keyframe) {
          // The first packet of a key frame gets an adaptation field: 0x07 is its length, 0x50
          // sets the random-access and PCR flags, then the 33-bit PCR base, six reserved one bits
          // and a zero 9-bit extension.
          ts_header.put(3, (byte) (ts_header.get(3) | (1 << 5)));

          pcr.put((byte) 0x07);
          pcr.put((byte) 0x50);

          pcr.put((byte) (pes.pcr >> 25));
          pcr.put((byte) (pes.pcr >> 17));
          pcr.put((byte) (pes.pcr >> 9));
          pcr.put((byte) (pes.pcr >> 1));

          pcr.put((byte) ((pes.pcr << 7) | 0x7e | 0));

          pcr.put((byte) 0);
        }

        pes_header.put((byte) 0x00);
        pes_header.put((byte) 0x00);
        pes_header.put((byte) 0x01);
        pes_header.put((byte) (pes.sid & 0xff));

        // Equal PTS and DTS write one timestamp (5 bytes, flags 0x80), otherwise two (10 bytes,
        // flags 0xC0); the length counts these plus three flag bytes and the payload, so a
        // 400-byte audio payload gives 408, while video or oversized packets use 0.
        int ph_dts_pts = 5;
        int pts_dts_b = 0x80;
        if (pes.pts != pes.dts) {
          ph_dts_pts = 10;
          pts_dts_b = 0xC0;
        }

        int pes_length = pes.size + ph_dts_pts + 3;
        if (pes_length > 65535 || pes.sid == (byte) 0xe0) {
          pes_length = 0;
        }
        pes_header.put((byte) (pes_length >> 8));
        pes_header.put((byte) pes_length);

        pes_header.put((byte) 0x80);
        pes_header.put((byte) pts_dts_b);
        pes_header.put((byte) ph_dts_pts);

        writeTimestamp(pes_header, pts_dts_b >> 6, pes.dts);

        if (pes.dts != pes.pts) {
          writeTimestamp(pes_header, 1, pes.pts);
        }

        first = false;
      }

      // Example: a key frame's first packet has 4 + 8 + 14 header bytes, leaving 162 for payload;
      // a first packet without PCR leaves 170, and later packets leave 184.
      int payload_size = 188 - ts_header.position() - pcr.position() - pes_header.position();

      int left = pes.all.remaining();
      // When the remaining payload is short, the gap is filled with adaptation-field stuffing so
      // every TS packet stays exactly 188 bytes.
      if (payload_size > left) {
        int nb_stuffings = payload_size - left;

        if (pcr.position() > 0) {
          // With a PCR field already present, its length byte grows by the stuffing count and 0xff
          // bytes are appended.
          pcr.put(0, (byte) (pcr.position() - 1 + nb_stuffings));
          int i = 0;
          while (i < nb_stuffings) {
            pcr.put((byte) 0xff);
            i++;
          }
        } else {
          // Otherwise an adaptation field is added: one stuffing byte is just a zero length byte,
          // two give length 1 and a zero flags byte, five give length 4, flags 0 and three 0xff
          // bytes.
          ts_header.put(3, (byte) (ts_header.get(3) | (1 << 5)));
          pcr.put((byte) (nb_stuffings - 1));
          if (nb_stuffings >= 2) {
            pcr.put((byte) 0x00);
            int i = 0;
            while (i < nb_stuffings - 2) {
              pcr.put((byte) 0xff);
              i++;
            }
          }
        }
      }

      // Pieces go in TS header, adaptation field, PES header, payload order, and each scratch
      // buffer is cleared after copying so the next packet starts empty.
      ts_header.flip();
      pesPkt.clear();
      pesPkt.put(ts_header);
      ts_header.clear();

      if (pcr.position() > 0) {
        pcr.flip();
        pesPkt.put(pcr);
        pcr.clear();
      }
      if (pes_header.position() > 0) {
        pes_header.flip();
        pesPkt.put(pes_header);
        pes_header.clear();
      }

      int nsize = Math.min(payload_size, left);
      byte[] array = new byte[nsize];
      pes.all.get(array, 0, nsize);
      pesPkt.put(array);
      pesPkt.flip();

      pes.packetCount += 1;
      // Counter wraps from 15 to 0.
      pes.cc = (byte) ((pes.cc + 1) & 0x0f);

      synchronized (tsQueue.qLock) {
        if (tsQueue.current == null) {
          tsQueue.current = new TsUdpPacket();
        }

        TsUdpPacket cur = tsQueue.current;
        // A chunk is queued only when it is full and another packet arrives, so a partly filled
        // last chunk stays in current; above 5000 queued chunks the whole backlog is dropped.
        if (cur.buffer.position() == cur.buffer.limit()) {
          cur = tsQueue.current;
          cur.buffer.flip();
          tsQueue.packets.add(cur.buffer);

          if (tsQueue.packets.size() > 5000) {
            tsQueue.packets.clear();
          }

          tsQueue.current = new TsUdpPacket();
        }

        tsQueue.current.putPacket(pesPkt);
      }

      pesPkt.clear();
      tsQueue.packetCount++;
    }

    pes.all.clear();
  }

  // Writes a 33-bit PES timestamp with its prefix and marker bits.
  public final void writeTimestamp(ByteBuffer ph, int fb, long dts) {
    // fb is the 4-bit prefix nibble; the 33-bit value is split into 3, 15 and 15 bits, each
    // followed by a marker bit 1. Example: fb 2 and 90000 give 0x21, 0x00, 0x05, 0xBF, 0x21.
    ph.put((byte) ((fb << 4) | (((dts >> 30) & 0x07) << 1) | 1));
    long v = ((((dts >> 15) & 0x7fff)) << 1) | 1;
    ph.put((byte) (v >> 8));
    ph.put((byte) v);

    v = (((dts & 0x7fff)) << 1) | 1;
    ph.put((byte) (v >> 8));
    ph.put((byte) v);
  }

  /**
   * Each group has its own try block, so a failure while resetting the tracks still lets the queue
   * be emptied; the current chunk is rewound, not replaced.
   */
  public final void clearAll() {
    try {
      audioTrack.frame.reset();
      audioTrack.timestamps.values.clear();

      avcTrack.frame.reset();
      avcTrack.timestamps.values.clear();
    } catch (Exception e) {
      e.printStackTrace();
    }

    try {
      tsQueue.packets.clear();
      if (tsQueue.current != null) {
        tsQueue.current.buffer.clear();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public byte[] adtsHeader = null;
  public Long startTime = System.currentTimeMillis();
  public int bufferDelayMs = 2000;

  public void writeAudio(ByteBuffer bb, MediaCodec.BufferInfo bi) {
    // Microseconds become 90 kHz ticks (1,000,000 µs gives 90000), then 45000 ticks, half a
    // second, are added, the same offset the video path uses.
    long dts = bi.presentationTimeUs * 90 / 1000;
    dts += 45000;

    PesPacket pes = audioTrack.frame;
    pes.dts = pes.pts = dts;

    int aac_raw_length = bi.size;

    // Every literal byte is overwritten below; the array is also kept in adtsHeader.
    byte[] adts = {(byte) 0xff, (byte) 0xf1, 80, (byte) 0x80, (byte) (47), (byte) 0x7f, (byte) 0xfc};
    this.adtsHeader = adts;
    // The ADTS frame length counts the 7-byte header itself.
    aac_raw_length += 7;

    adts[0] = (byte) 0xff;

    // Byte 1 ends the sync word with MPEG-4 id, layer 0 and protection_absent 1, so no CRC follows
    // the header.
    adts[1] = (byte) 0xf0;
    adts[1] |= (0 << 3);
    adts[1] |= (0 << 1);
    adts[1] |= 1;

    // Profile field 1 (AAC LC) in the top two bits, sampling index in bits 5 to 2, then the high
    // channel bit.
    adts[2] = (byte) ((sampleRateIndex << 2) + ((2 - 1) << 6) + (channelCount >> 2));

    adts[3] = (byte) ((channelCount & 0x3) << 6);
    adts[3] |= (0 << 5);
    adts[3] |= (0 << 4);
    adts[3] |= (0 << 3);
    adts[3] |= (0 << 2);
    // The 13-bit frame length is split 2/8/3 bits over bytes 3 to 5; 400 raw bytes give 407, so
    // byte 4 is 50 and byte 5 becomes 0xE0 | 0x1f = 0xFF.
    adts[3] |= ((aac_raw_length & 0x1800) >> 11);

    adts[4] = (byte) ((aac_raw_length & 0x7f8) >> 3);

    adts[5] = (byte) ((aac_raw_length & 0x7) << 5);
    // 0x1f here and the high bits 0xfc in byte 6 make the buffer-fullness field all ones, leaving
    // zero in the raw-block count.
    adts[5] |= 0x1f;
    adts[6] = (byte) 0xfc;
    adts[6] |= 0x00;

    pes.all.put(adts);
    // Copies bb from its position to its limit after the header; the flip then exposes header plus
    // data to writePes.
    audioTrack.frame.all.put(bb);
    audioTrack.frame.all.flip();

    pes = audioTrack.frame;
    pes.size = pes.all.remaining();
    writePes(audioTrack.frame);

    audioTrack.frame.all.clear();
    audioTrack.frame.frameCount++;
  }

  public void writeVideo(ByteBuffer bb, MediaCodec.BufferInfo bi, boolean avc) {
    if (avc) {
      // pcr is the 90 kHz capture time and dts runs 45000 ticks ahead; every NAL unit from this
      // buffer shares these values.
      long pcr = bi.presentationTimeUs * 90 / 1000;
      long dts = 45000 + pcr;

      PesPacket pes = avcTrack.frame;
      pes.dts = pes.pts = dts;
      pes.pcr = pcr;

      // True only when flags equal the key-frame flag exactly; a buffer that carries other flags
      // as well counts as non-key.
      boolean isKeyFrame = bi.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME;
      while (bb.position() < bi.size) {
        ByteBuffer nalu = ByteBuffer.allocateDirect(2 * 1024 * 1024);
        int naluType;
        int naluLength;
        if (bb.position() < bi.size) {
          // testNal returns one shared NaluInfo, so type and start_code are read before the scan
          // below calls it again.
          NaluInfo naluInfo = avcParser.testNal(bb, bi);
          if (!naluInfo.found || naluInfo.start_code < 3) {
            Log.e("SrsFlvMuxer", "annexb not match.");
          }
          naluType = naluInfo.type;
          // The slice starts at the start code, so naluLength and any cached parameter set include
          // it; the scan then steps one byte at a time to the next start code or bi.size.
          nalu = bb.slice();
          int position = bb.position();
          for (int i = 0; i < naluInfo.start_code; i++) {
            bb.get();
          }
          // Advance to the next start code.
          while (bb.position() < bi.size && !avcParser.testNal(bb, bi).found) {
            bb.get();
          }
          naluLength = bb.position() - position;
          nalu.limit(naluLength);
        } else {
          naluLength = 0;
          naluType = 0;
        }

        // Access unit delimiter.
        if (naluType == 9) {
          continue;
        }

        // Outside key-frame buffers, SPS (7) and PPS (8) are only cached, replacing the stored
        // copy when the bytes differ; ByteBuffer.equals compares remaining bytes.
        if (!isKeyFrame) {
          if (naluLength >= 1 && naluType == 7) {
            if (nalu.equals(avcTrack.sps.buffer)) {
              continue;
            }
            avcTrack.sps.buffer.clear();
            avcTrack.sps.buffer.put(nalu);
            avcTrack.sps.buffer.flip();
            continue;
          }
          if (naluLength >= 1 && naluType == 8) {
            if (nalu.equals(avcTrack.pps.buffer)) {
              continue;
            }
            avcTrack.pps.buffer.clear();
            avcTrack.pps.buffer.put(nalu);
            avcTrack.pps.buffer.flip();
            continue;
          }
        }

        PesPacket frame = avcTrack.frame;
        frame.keyframe = false;
        // Non-key buffers emit only NAL types 1 and 5. In a key-frame buffer every NAL unit,
        // parameter sets included, goes out as its own PES after the cached SPS and PPS.
        if (naluType != 5 && naluType != 1 && !isKeyFrame) {
          continue;
        }
        if (naluType == 5 || isKeyFrame) {
          frame.keyframe = true;
          frame.all.put(avcTrack.sps.buffer);
          // The flip sets the cached buffer's position back to zero with its limit unchanged, so
          // it can be copied again on the next key frame.
          avcTrack.sps.buffer.flip();
          avcTrack.frame.all.put(avcTrack.pps.buffer);
          avcTrack.pps.buffer.flip();
        }

        avcTrack.frame.all.put(nalu);
        avcTrack.frame.all.flip();
        avcTrack.frame.size = avcTrack.frame.all.remaining();
        // Each NAL unit becomes a separate PES packet carrying the same timestamps.
        writePes(avcTrack.frame);
        avcTrack.frame.all.clear();
        avcTrack.frame.frameCount++;
      }
    } else {
      long pcr = bi.presentationTimeUs * 90 / 1000;
      long dts = 45000 + pcr;

      PesPacket pes = hevcTrack.frame;
      pes.dts = pes.pts = dts;
      pes.pcr = pcr;

      boolean isKeyFrame = bi.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME;
      while (bb.position() < bi.size) {
        ByteBuffer nalu = ByteBuffer.allocateDirect(2 * 1024 * 1024);
        int naluType;
        int naluLength;
        if (bb.position() < bi.size) {
          NaluInfo naluInfo = hevcParser.findNalu(bb, bi);
          if (!naluInfo.found || naluInfo.start_code < 3) {
            Log.e("SrsFlvMuxer", "annexb not match.");
          }
          naluType = naluInfo.type;
          nalu = bb.slice();
          int position = bb.position();
          for (int i = 0; i < naluInfo.start_code; i++) {
            bb.get();
          }
          // Advance to the next start code.
          while (bb.position() < bi.size && !hevcParser.findNalu(bb, bi).found) {
            bb.get();
          }
          naluLength = bb.position() - position;
          nalu.limit(naluLength);
        } else {
          naluLength = 0;
          naluType = 0;
        }

        // VPS (32), SPS (33) and PPS (34) are cached the same way; unlike the AVC branch, every
        // other NAL type is written out.
        if (!isKeyFrame) {
          if (naluLength >= 1 && naluType == 32) {
            if (nalu.equals(hevcTrack.vps.buffer)) {
              continue;
            }
            hevcTrack.vps.buffer.clear();
            hevcTrack.vps.buffer.put(nalu);
            hevcTrack.vps.buffer.flip();
            continue;
          }
          if (naluLength >= 1 && naluType == 33) {
            if (nalu.equals(hevcTrack.sps.buffer)) {
              continue;
            }
            hevcTrack.sps.buffer.clear();
            hevcTrack.sps.buffer.put(nalu);
            hevcTrack.sps.buffer.flip();
            continue;
          }
          if (naluLength >= 1 && naluType == 34) {
            if (nalu.equals(hevcTrack.pps.buffer)) {
              continue;
            }
            hevcTrack.pps.buffer.clear();
            hevcTrack.pps.buffer.put(nalu);
            hevcTrack.pps.buffer.flip();
            continue;
          }
        }

        PesPacket frame = hevcTrack.frame;
        frame.keyframe = false;
        // IDR types 19 and 20, or any NAL in a key-frame buffer, get VPS, SPS and PPS prepended in
        // that order.
        if (naluType == 19 || naluType == 20 || isKeyFrame) {
          frame.keyframe = true;
          frame.all.put(hevcTrack.vps.buffer);
          hevcTrack.vps.buffer.flip();
          hevcTrack.frame.all.put(hevcTrack.sps.buffer);
          hevcTrack.sps.buffer.flip();
          hevcTrack.frame.all.put(hevcTrack.pps.buffer);
          hevcTrack.pps.buffer.flip();
        }

        hevcTrack.frame.all.put(nalu);
        hevcTrack.frame.all.flip();
        hevcTrack.frame.size = hevcTrack.frame.all.remaining();
        writePes(hevcTrack.frame);
        hevcTrack.frame.all.clear();
        hevcTrack.frame.frameCount++;
      }
    }
  }

  public class AvcNaluParser {
    public NaluInfo nalu = new NaluInfo();

    // Checks for a 3-byte Annex B start code at the current position.
    public final NaluInfo testNal(ByteBuffer bb, MediaCodec.BufferInfo bi) {
      nalu.found = false;
      nalu.start_code = 0;

      // bb's position never moves here. 00 00 00 01 also matches because the extra zero just
      // advances i: 00 00 00 01 65 gives start_code 4 and type 0x65 & 0x1f = 5, and the bound
      // keeps that type byte below bi.size.
      int i = bb.position();
      while (i < bi.size - 3 && bb.get(i) == 0x00) {
        if (bb.get(i + 1) != 0x00) {
          break;
        }
        if (bb.get(i + 2) != 0x01) {
          i++;
          continue;
        }

        nalu.found = true;
        i += 3;
        nalu.start_code = i - bb.position();
        nalu.type = bb.get(i) & 0x1f;
        break;
      }
      return nalu;
    }
  }

  public class HevcNaluParser {
    public NaluInfo nalu = new NaluInfo();

    // Checks for a 4-byte Annex B start code at the current position.
    public final NaluInfo findNalu(ByteBuffer bb, MediaCodec.BufferInfo bi) {
      nalu.found = false;
      nalu.start_code = 0;

      // Extra leading zeros are skipped the same way; the type is bits 6 to 1 of the first header
      // byte, so 0x40 gives 32 and 0x26 gives 19.
      int i = bb.position();
      while (i < bi.size - 4 && bb.get(i) == 0) {
        if (bb.get(i + 1) != 0 || bb.get(i + 2) != 0) {
          break;
        }
        if (bb.get(i + 3) != 1) {
          i++;
          continue;
        }

        nalu.found = true;
        i += 4;
        nalu.start_code = i - bb.position();
        nalu.type = (bb.get(i) & 0x7e) >> 1;
        break;
      }
      return nalu;
    }
  }

  /**
   * start_code counts bytes from the scan position through the start code and is 0 when none is
   * found; type is not reset, so it keeps the previous value when found is false.
   */
  public class NaluInfo {
    public int start_code = 0;
    public int type = 0;
    public boolean found = false;
  }

  public class TimestampList {
    public List<Long> values = new ArrayList<>();
  }
}
