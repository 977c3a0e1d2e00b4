/*
 * Computes an MD5 digest incrementally: transform copies caller bytes into a 64-byte buffer, and
 * each time the buffer fills, processBlock decodes it as sixteen little-endian words, runs four
 * 16-step rounds over the four-word chaining state and adds the result back into that state. On
 * the call with last set, transform appends the 0x80 marker, zero fill and the 64-bit bit count,
 * processes the final block or blocks, writes the 16-byte digest and resets. init must run first
 * with mode 5: it resets and then loads the starting chaining values, while reset alone leaves
 * them at zero.
 */
package com.zalmerix.ecc.scheme;

import java.util.Random;

public final class MD5 extends CryptoTransform {
   /**
    * Rotation amounts per round; the A/B/C/D suffix is the step's position within each group of
    * four, so every step at that position in a round rotates by the same count.
    */
   private static final int round1ShiftA = 7;
   private static final int round1ShiftB = 12;
   private static final int round1ShiftC = 17;
   private static final int round1ShiftD = 22;
   private static final int round2ShiftA = 5;
   private static final int round2ShiftB = 9;
   private static final int round2ShiftC = 14;
   private static final int round2ShiftD = 20;
   private static final int round3ShiftA = 4;
   private static final int round3ShiftB = 11;
   private static final int round3ShiftC = 16;
   private static final int round3ShiftD = 23;
   private static final int round4ShiftA = 6;
   private static final int round4ShiftB = 10;
   private static final int round4ShiftC = 15;
   private static final int round4ShiftD = 21;
   /**
    * Four 32-bit chaining words, updated by addition after each 64-byte block and written out
    * little-endian as the digest.
    */
   private int[] state = new int[4];
   /**
    * Total bytes fed since the last reset; finalization turns it into a bit count and consumes it
    * by shifting.
    */
   private long byteCount;
   /**
    * Bytes held in buffer, 0 to 63 between calls, because a full buffer is processed at once.
    */
   private int bufferLength;
   /**
    * Pending partial block, zeroed by processBlock so that positions past bufferLength read as
    * zero.
    */
   private byte[] buffer = new byte[64];

   public MD5() {
      super("MD5");
   }

   /**
    * First-round step: adds the bitwise select of c or d by b, the message word and the constant
    * to a, rotates left by shift and adds b. Java masks shift counts to five bits, so a >>> -shift
    * is a >>> (32 - shift); for example, shift 7 gives a << 7 | a >>> 25.
    */
   private int roundOneStep(int a, int b, int c, int d, int word, int shift, int constant) {
      a += (b & c | ~b & d) + word + constant;
      return b + (a >>> -shift | a << shift);
   }

   /**
    * Second-round step: same shape, but d selects between b and c.
    */
   private int roundTwoStep(int a, int b, int c, int d, int word, int shift, int constant) {
      a += (b & d | c & ~d) + word + constant;
      return b + (a >>> -shift | a << shift);
   }

   /**
    * Third-round step uses the parity b ^ c ^ d.
    */
   private int roundThreeStep(int a, int b, int c, int d, int word, int shift, int constant) {
      a += (b ^ c ^ d) + word + constant;
      return b + (a >>> -shift | a << shift);
   }

   /**
    * Fourth-round step uses c ^ (b | ~d); all sums wrap modulo 2^32 through int overflow.
    */
   private int roundFourStep(int a, int b, int c, int d, int word, int shift, int constant) {
      a += (c ^ (b | ~d)) + word + constant;
      return b + (a >>> -shift | a << shift);
   }

   public void init(int mode, Object[] params, Random random) throws IllegalArgumentException {
      // Only mode 5 is accepted here, and transform throws unless the inherited mode field holds
      // that same value.
      if (mode != 5) {
         throw new IllegalArgumentException("wrong mode");
      } else {
         // reset runs before the chaining values are loaded because reset zeros them.
         this.reset();
         super.init(mode, params, random);
         this.state[0] = 1732584193;
         this.state[1] = -271733879;
         this.state[2] = -1732584194;
         this.state[3] = 271733878;
      }
   }

   /**
    * Block size in bytes that processBlock consumes.
    */
   public int inputSize() {
      return 64;
   }

   private void processBlock() {
      int[] words = new int[16];

      // little-endian decoding of the 64-byte buffer into 16 words
      for (int i = 0; i < words.length; ++i) {
         // Masking with 255 stops sign extension, so byte -1 contributes 0xFF rather than
         // 0xFFFFFFFF.
         words[i] = this.buffer[4 * i] & 255;
         words[i] |= (this.buffer[4 * i + 1] & 255) << 8;
         words[i] |= (this.buffer[4 * i + 2] & 255) << 16;
         words[i] |= (this.buffer[4 * i + 3] & 255) << 24;
      }

      // The 64 steps below rotate which variable is updated (a, d, c, b) and read message words in
      // a fixed per-round order, so the order of these lines matters.
      int a = this.state[0];
      int b = this.state[1];
      int c = this.state[2];
      int d = this.state[3];
      a = this.roundOneStep(a, b, c, d, words[0], round1ShiftA, -680876936);
      d = this.roundOneStep(d, a, b, c, words[1], round1ShiftB, -389564586);
      c = this.roundOneStep(c, d, a, b, words[2], round1ShiftC, 606105819);
      b = this.roundOneStep(b, c, d, a, words[3], round1ShiftD, -1044525330);
      a = this.roundOneStep(a, b, c, d, words[4], round1ShiftA, -176418897);
      d = this.roundOneStep(d, a, b, c, words[5], round1ShiftB, 1200080426);
      c = this.roundOneStep(c, d, a, b, words[6], round1ShiftC, -1473231341);
      b = this.roundOneStep(b, c, d, a, words[7], round1ShiftD, -45705983);
      a = this.roundOneStep(a, b, c, d, words[8], round1ShiftA, 1770035416);
      d = this.roundOneStep(d, a, b, c, words[9], round1ShiftB, -1958414417);
      c = this.roundOneStep(c, d, a, b, words[10], round1ShiftC, -42063);
      b = this.roundOneStep(b, c, d, a, words[11], round1ShiftD, -1990404162);
      a = this.roundOneStep(a, b, c, d, words[12], round1ShiftA, 1804603682);
      d = this.roundOneStep(d, a, b, c, words[13], round1ShiftB, -40341101);
      c = this.roundOneStep(c, d, a, b, words[14], round1ShiftC, -1502002290);
      b = this.roundOneStep(b, c, d, a, words[15], round1ShiftD, 1236535329);
      // Second round reads words starting at 1 and stepping by 5 modulo 16 (1, 6, 11, 0, ...).
      a = this.roundTwoStep(a, b, c, d, words[1], round2ShiftA, -165796510);
      d = this.roundTwoStep(d, a, b, c, words[6], round2ShiftB, -1069501632);
      c = this.roundTwoStep(c, d, a, b, words[11], round2ShiftC, 643717713);
      b = this.roundTwoStep(b, c, d, a, words[0], round2ShiftD, -373897302);
      a = this.roundTwoStep(a, b, c, d, words[5], round2ShiftA, -701558691);
      d = this.roundTwoStep(d, a, b, c, words[10], round2ShiftB, 38016083);
      c = this.roundTwoStep(c, d, a, b, words[15], round2ShiftC, -660478335);
      b = this.roundTwoStep(b, c, d, a, words[4], round2ShiftD, -405537848);
      a = this.roundTwoStep(a, b, c, d, words[9], round2ShiftA, 568446438);
      d = this.roundTwoStep(d, a, b, c, words[14], round2ShiftB, -1019803690);
      c = this.roundTwoStep(c, d, a, b, words[3], round2ShiftC, -187363961);
      b = this.roundTwoStep(b, c, d, a, words[8], round2ShiftD, 1163531501);
      a = this.roundTwoStep(a, b, c, d, words[13], round2ShiftA, -1444681467);
      d = this.roundTwoStep(d, a, b, c, words[2], round2ShiftB, -51403784);
      c = this.roundTwoStep(c, d, a, b, words[7], round2ShiftC, 1735328473);
      b = this.roundTwoStep(b, c, d, a, words[12], round2ShiftD, -1926607734);
      // Third round starts at word 5 and steps by 3 modulo 16 (5, 8, 11, 14, 1, ...).
      a = this.roundThreeStep(a, b, c, d, words[5], round3ShiftA, -378558);
      d = this.roundThreeStep(d, a, b, c, words[8], round3ShiftB, -2022574463);
      c = this.roundThreeStep(c, d, a, b, words[11], round3ShiftC, 1839030562);
      b = this.roundThreeStep(b, c, d, a, words[14], round3ShiftD, -35309556);
      a = this.roundThreeStep(a, b, c, d, words[1], round3ShiftA, -1530992060);
      d = this.roundThreeStep(d, a, b, c, words[4], round3ShiftB, 1272893353);
      c = this.roundThreeStep(c, d, a, b, words[7], round3ShiftC, -155497632);
      b = this.roundThreeStep(b, c, d, a, words[10], round3ShiftD, -1094730640);
      a = this.roundThreeStep(a, b, c, d, words[13], round3ShiftA, 681279174);
      d = this.roundThreeStep(d, a, b, c, words[0], round3ShiftB, -358537222);
      c = this.roundThreeStep(c, d, a, b, words[3], round3ShiftC, -722521979);
      b = this.roundThreeStep(b, c, d, a, words[6], round3ShiftD, 76029189);
      a = this.roundThreeStep(a, b, c, d, words[9], round3ShiftA, -640364487);
      d = this.roundThreeStep(d, a, b, c, words[12], round3ShiftB, -421815835);
      c = this.roundThreeStep(c, d, a, b, words[15], round3ShiftC, 530742520);
      b = this.roundThreeStep(b, c, d, a, words[2], round3ShiftD, -995338651);
      // Fourth round starts at word 0 and steps by 7 modulo 16 (0, 7, 14, 5, ...).
      a = this.roundFourStep(a, b, c, d, words[0], round4ShiftA, -198630844);
      d = this.roundFourStep(d, a, b, c, words[7], round4ShiftB, 1126891415);
      c = this.roundFourStep(c, d, a, b, words[14], round4ShiftC, -1416354905);
      b = this.roundFourStep(b, c, d, a, words[5], round4ShiftD, -57434055);
      a = this.roundFourStep(a, b, c, d, words[12], round4ShiftA, 1700485571);
      d = this.roundFourStep(d, a, b, c, words[3], round4ShiftB, -1894986606);
      c = this.roundFourStep(c, d, a, b, words[10], round4ShiftC, -1051523);
      b = this.roundFourStep(b, c, d, a, words[1], round4ShiftD, -2054922799);
      a = this.roundFourStep(a, b, c, d, words[8], round4ShiftA, 1873313359);
      d = this.roundFourStep(d, a, b, c, words[15], round4ShiftB, -30611744);
      c = this.roundFourStep(c, d, a, b, words[6], round4ShiftC, -1560198380);
      b = this.roundFourStep(b, c, d, a, words[13], round4ShiftD, 1309151649);
      a = this.roundFourStep(a, b, c, d, words[4], round4ShiftA, -145523070);
      d = this.roundFourStep(d, a, b, c, words[11], round4ShiftB, -1120210379);
      c = this.roundFourStep(c, d, a, b, words[2], round4ShiftC, 718787259);
      b = this.roundFourStep(b, c, d, a, words[9], round4ShiftD, -343485551);
      // Feed-forward: the block result is added to the incoming chaining values, wrapping on
      // overflow.
      this.state[0] += a;
      this.state[1] += b;
      this.state[2] += c;
      this.state[3] += d;

      // Clearing here lets later partial fills and the final padding treat everything beyond
      // bufferLength as zero.
      for (int i = 0; i < this.buffer.length; ++i) {
         this.buffer[i] = 0;
      }

   }

   public int outputSize(int length, boolean last) throws IllegalStateException {
      // Digest bytes come only from the final call; the length argument has no effect.
      return !last ? 0 : 16;
   }

   /**
    * Zeros the chaining values too, so hashing a new message needs init to load the starting
    * values.
    */
   public void reset() {
      super.reset();
      this.state[0] = 0;
      this.state[1] = 0;
      this.state[2] = 0;
      this.state[3] = 0;
      this.byteCount = 0L;
      this.bufferLength = 0;

      for (int i = 0; i < this.buffer.length; ++i) {
         this.buffer[i] = 0;
      }

   }

   /**
    * Absorbs input and, when last is true, writes the digest at outputOffset, which needs 16 free
    * bytes. A null input skips absorption, so a null call with last set finalizes the data fed so
    * far.
    */
   public int transform(byte[] input, int inputOffset, int length, byte[] output, int outputOffset, boolean last) throws IllegalArgumentException, IllegalStateException {
      if (this.mode != 5) {
         throw new IllegalStateException("not initialized.");
      } else {
         if (input != null) {
            // Counted before buffering, so the total covers every byte passed, whether it lands in
            // a processed block or stays buffered.
            this.byteCount += length;
            int free = 64 - this.bufferLength;
            // Input completes the pending block: top it up, process it, take whole 64-byte blocks
            // straight from the input, then keep the tail. Example: bufferLength 60 and length 70
            // give 4 bytes to finish the block, one 64-byte block, and 2 bytes left buffered.
            if (free <= length) {
               System.arraycopy(input, inputOffset, this.buffer, this.bufferLength, free);
               this.processBlock();
               length -= free;
               inputOffset += free;

               while(length >= 64) {
                  System.arraycopy(input, inputOffset, this.buffer, 0, 64);
                  this.processBlock();
                  length -= 64;
                  inputOffset += 64;
               }

               if (length != 0) {
                  System.arraycopy(input, inputOffset, this.buffer, 0, length);
               }

               this.bufferLength = length;
            } else {
               // Input too short to complete the block is only appended.
               System.arraycopy(input, inputOffset, this.buffer, this.bufferLength, length);
               this.bufferLength += length;
            }
         }

         if (last) {
            // The marker byte 0x80 (-128 as a signed byte) follows the data; it always fits
            // because bufferLength is at most 63 here.
            this.buffer[this.bufferLength++] = -128;
            int index = this.bufferLength;

            while(index < 64 - this.bufferLength) {
               this.buffer[index++] = 0;
            }

            // no room left for the length field: flush an extra block
            if (this.bufferLength > 56) {
               // With more than 56 bytes used, the eight length bytes cannot fit; for example, 60
               // data bytes plus the marker make 61, so this block is processed as is and the
               // length goes into a fresh zeroed block.
               this.processBlock();

               index = 0;
               while(index < this.buffer.length) {
                  this.buffer[index++] = 0;
               }
            }

            // message length in bits, little-endian
            this.buffer[56] = (byte)((this.byteCount & 31L) << 3);
            // The bit count is the byte count times 8: the low byte takes the low five count bits
            // shifted up by three, and the shift by five leaves the bits for the next byte.
            // Example: 100 bytes is 800 bits; (100 & 31) << 3 = 32 = 800 & 255, and 100 >>> 5 = 3
            // = 800 >>> 8.
            this.byteCount >>>= 5;

            // Remaining seven bytes of the bit count, least significant first.
            for(index = 57; index < this.buffer.length; ++index) {
               this.buffer[index] = (byte)this.byteCount;
               this.byteCount >>>= 8;
            }

            this.processBlock();

            // Each chaining word is written low byte first.
            for(index = 0; index < this.state.length; ++index) {
               int word = this.state[index];
               output[outputOffset++] = (byte)word;
               word >>>= 8;
               output[outputOffset++] = (byte)word;
               word >>>= 8;
               output[outputOffset++] = (byte)word;
               word >>>= 8;
               output[outputOffset++] = (byte)word;
            }

            this.reset();
         }

         // length now holds only the leftover tail, but outputSize depends only on last and
         // returns 16 or 0.
         return this.outputSize(length, last);
      }
   }
}
