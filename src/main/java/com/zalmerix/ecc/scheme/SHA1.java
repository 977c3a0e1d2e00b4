/*
 * Computes a SHA-1 digest incrementally: fillBlock packs bytes big-endian into a 16-word block,
 * tracking the word index and the bit position in the current word, and transform calls
 * processBlock whenever the block is full. processBlock expands the block into an 80-word
 * schedule, runs 80 steps over the five-word state and adds the result back. On the last call,
 * padMessage builds the marker, zero fill and 64-bit bit count, which pass through the same path
 * before the 20-byte state is written big-endian. init with mode 5 is required, and finalization
 * runs init again.
 */
package com.zalmerix.ecc.scheme;

import java.util.Random;

public final class SHA1 extends CryptoTransform {
   /**
    * Schedule for the current block: entries 0..15 are the block words, and the rest are derived
    * from them.
    */
   private int[] schedule = new int[80];
   private int[] block = new int[16];
   private int[] state = new int[5];
   /**
    * Word being filled; 16 means the block is full and must be processed.
    */
   private int blockWordIndex = 0;
   /**
    * Shift for the next byte in the current word: 24 for its first byte, down to 0 for its last.
    */
   private int bitShift = 24;
   /**
    * Message length in bits, counting input only, not padding.
    */
   private long totalBits = 0L;

   public SHA1() {
      super("SHA-1");
   }

   private void processBlock() {
      int a = this.state[0];
      int b = this.state[1];
      int c = this.state[2];
      int d = this.state[3];
      int e = this.state[4];

      int round;
      int word;
      // The first 16 steps use the block words directly, with the select function and the
      // first-quarter constant.
      for(round = 0; round < 16; ++round) {
         word = this.block[round];
         int rotated = a << 5 | a >>> -5;
         int f = b & c | ~b & d;
         int k = 1518500249;
         int temp = rotated + f + e + word + k;
         e = d;
         d = c;
         c = b << 30 | b >>> -30;
         b = a;
         a = temp;
         this.schedule[round] = word;
      }

      int expanded;
      for(round = 16; round < 80; ++round) {
         // Expansion XORs the words 3, 8, 14 and 16 positions back and rotates left by one, since
         // >>> -1 acts as >>> 31.
         expanded = this.schedule[round - 3] ^ this.schedule[round - 8] ^ this.schedule[round - 14] ^ this.schedule[round - 16];
         word = expanded << 1 | expanded >>> -1;
         int f;
         int k;
         // Rounds 16 to 19 take the else branch, matching the first loop; rounds 40 to 59 use
         // majority, and 20 to 39 and 60 to 79 use parity with different constants.
         if (round >= 60) {
            f = b ^ c ^ d;
            k = -899497514;
         } else if (round >= 40) {
            f = b & (c | d) | c & d;
            k = -1894007588;
         } else if (round >= 20) {
            f = b ^ c ^ d;
            k = 1859775393;
         } else {
            f = b & c | ~b & d;
            k = 1518500249;
         }

         expanded = (a << 5 | a >>> -5) + f + e + word + k;
         e = d;
         d = c;
         c = b << 30 | b >>> -30;
         b = a;
         a = expanded;
         this.schedule[round] = word;
      }

      this.state[0] += a;
      this.state[1] += b;
      this.state[2] += c;
      this.state[3] += d;
      this.state[4] += e;
      // The fill position is reset and the block cleared because the byte-wise path of fillBlock
      // ORs bytes into the existing word.
      this.blockWordIndex = 0;
      this.bitShift = 24;

      for(round = 0; round < this.block.length; this.block[round++] = 0) {
      }

   }

   // packs big-endian bytes into the current block; returns the number of bytes consumed
   private int fillBlock(byte[] data, int offset, int length) {
      int consumed = 0;
      while(this.blockWordIndex < this.block.length && length != 0) {
         // At a word boundary with at least four bytes left, a whole word is assembled at once;
         // otherwise bytes are ORed in one at a time. The loop stops at a full block, so it may
         // consume fewer than length bytes.
         if (this.bitShift == 24 && length >= 4) {
            this.block[this.blockWordIndex++] = (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
            length -= 4;
            offset += 4;
            consumed += 4;
         } else {
            this.block[this.blockWordIndex] |= (data[offset++] & 255) << this.bitShift;
            ++consumed;
            --length;
            if (this.bitShift == 0) {
               ++this.blockWordIndex;
               this.bitShift = 24;
            } else {
               this.bitShift -= 8;
            }
         }
      }

      return consumed;
   }

   public void init(int mode, Object[] params, Random random) throws IllegalArgumentException {
      if (mode != 5) {
         throw new IllegalArgumentException("wrong mode");
      } else {
         this.reset();
         super.init(mode, params, random);
      }
   }

   public int inputSize() {
      return 64;
   }

   public int outputSize(int length, boolean last) throws IllegalStateException {
      return !last ? 0 : 20;
   }

   private byte[] padMessage() {
      // Free bytes in the current word are 1 + bitShift / 8, four at a word boundary. Padding is
      // sized so that data plus padding ends on a block boundary, with one extra block when the
      // marker and eight length bytes do not fit. Example: an empty message gives needed 12 and
      // available 64, so 64 bytes; 56 buffered bytes give available 8 < 12, so 72 bytes.
      int needed = 1 + this.bitShift / 8 + 8;
      int available = 1 + this.bitShift / 8 + (this.block.length - this.blockWordIndex - 1) * 4;
      int spare = available - needed;
      byte[] padding;
      if (spare >= 0) {
         padding = new byte[needed + spare];
      } else {
         padding = new byte[available + 64];
      }

      padding[0] = -128;
      int position = padding.length - 8;
      // The bit count fills the last eight bytes big-endian, high word first; zero halves are
      // skipped because the new array is already zero.
      int lengthWord = (int)(this.totalBits >>> 32);
      if (lengthWord != 0) {
         padding[position++] = (byte)(lengthWord >>> 24);
         padding[position++] = (byte)(lengthWord >>> 16);
         padding[position++] = (byte)(lengthWord >>> 8);
         padding[position++] = (byte)lengthWord;
      }

      position = padding.length - 4;
      lengthWord = (int)(this.totalBits & -1L);
      if (lengthWord != 0) {
         padding[position++] = (byte)(lengthWord >>> 24);
         padding[position++] = (byte)(lengthWord >>> 16);
         padding[position++] = (byte)(lengthWord >>> 8);
         padding[position++] = (byte)lengthWord;
      }

      return padding;
   }

   public void reset() {
      super.reset();

      for(int i = 0; i < this.schedule.length; this.schedule[i++] = 0) {
      }

      for(int i = 0; i < this.block.length; this.block[i++] = 0) {
      }

      this.blockWordIndex = 0;
      this.bitShift = 24;
      this.totalBits = 0L;
      this.state[0] = 1732584193;
      this.state[1] = -271733879;
      this.state[2] = -1732584194;
      this.state[3] = 271733878;
      this.state[4] = -1009589776;
   }

   public int transform(byte[] input, int inputOffset, int length, byte[] output, int outputOffset, boolean last) throws IllegalArgumentException, IllegalStateException {
      // Throws unless the inherited mode field equals 5, the value init accepts.
      if (this.mode != 5) {
         throw new IllegalStateException("not initialized.");
      } else {
         if (input != null) {
            int requested;
            int consumed;
            // fillBlock halts at each full block, so the loop processes it and repeats until a
            // pass consumes all it was asked for; zero-length input exits after one pass.
            do {
               requested = length;
               consumed = this.fillBlock(input, inputOffset, requested);
               this.totalBits += (long)(consumed * 8);
               inputOffset += consumed;
               length -= consumed;
               if (this.blockWordIndex == this.block.length) {
                  this.processBlock();
               }
            } while(consumed < requested);
         }

         if (last) {
            byte[] padding = this.padMessage();
            int paddingOffset = 0;
            int remaining = padding.length;
            int requested;
            int consumed;

            // Padding ends on a block boundary, so this loop finishes right after a processed
            // block and state holds the digest.
            do {
               requested = remaining;
               consumed = this.fillBlock(padding, paddingOffset, requested);
               paddingOffset += consumed;
               remaining -= consumed;
               if (this.blockWordIndex == this.block.length) {
                  this.processBlock();
               }
            } while(consumed < requested);

            for(int i = 0; i < this.state.length; ++i) {
               // Each state word is written most significant byte first; output needs 20 bytes
               // from outputOffset.
               output[outputOffset++] = (byte)(this.state[i] >>> 24);
               output[outputOffset++] = (byte)(this.state[i] >>> 16);
               output[outputOffset++] = (byte)(this.state[i] >>> 8);
               output[outputOffset++] = (byte)this.state[i];
            }

            // Running init again with the inherited rnd restores the starting state, so the
            // instance can hash another message.
            this.init(5, null, this.rnd);
            return this.state.length * 4;
         } else {
            return 0;
         }
      }
   }
}
