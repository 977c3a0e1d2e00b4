/*
 * Implements the AES block cipher on 16-byte blocks with ECB, CBC, CFB64 and OFB64 chaining, as a
 * CryptoTransform. init checks the parameter array, loads the IV into chainBlock, picks 10, 12 or
 * 14 rounds from the key length and builds roundKeys. For ECB and CBC decryption it reverses and
 * reworks that schedule. transform then passes whole blocks to encryptBlocks or decryptBlocks
 * according to the inherited operation mode 3 or 4. Those walk the buffer 16 bytes at a time:
 * readInt packs the bytes into four big-endian words, encryptWords or decryptWords runs the
 * rounds, and writeInt writes the words back. chainBlock carries state from one block, and from
 * one transform call, to the next until reset clears the key and chaining state, after which init
 * must run again.
 */
package com.zalmerix.ecc.scheme;

import java.util.Random;

/** 
 * The AES class implements the U.S. Government Advanced
 * Encryption Standard (<CODE>AES</CODE>) symmetric cipher.
 * It operates on 128-bit blocks using keys of 128, 192, and 256 bits
 * in length.
 * <p>
 * The AES class is a mutable object that may be used to encrypt
 * (mode 3) and decrypt (mode 4) data.
 */
public final class AES extends CryptoTransform
{
    /**
     * Internal chaining-mode codes stored in cipherMode; they are only ever compared with
     * cipherMode, never with the operation mode, even though MODE_CFB64 and MODE_OFB64 share the
     * numbers 3 and 4 with it.
     */
    private final int MODE_ECB = 1;
    private final int MODE_CBC = 2;
    private final int MODE_CFB64 = 3;
    private final int MODE_OFB64 = 4;

    //cipher mode
    private int cipherMode;

    // the size of the key: 128 192 256
    private int keySize;

    // expanded key used during encryption / decryption
    private int []roundKeys;

    // the number of rounds of AES to run
    private int rounds;

    // round constants used by the key expansion
    static final int[] RCON = {16777216, 33554432, 67108864, 134217728, 268435456, 536870912, 1073741824,
            Integer.MIN_VALUE, 452984832, 905969664};

    /**
     * Create an uninitialized AES
     */
    public AES()
    {
        // Only names the transform; roundKeys and chainBlock stay null until init fills them.
        super("AES");
    }

    /**
     * Packs four bytes starting at o into one big-endian int, so bytes 01 02 03 04 give
     * 0x01020304. Masking with 0xFF stops a negative byte such as 0x80 from sign-extending over
     * the higher bytes. The caller must leave at least four bytes from o.
     */
    private int readInt(byte a[], int o)
    {
        return ((a[o++] & 0xFF) << 24) | ((a[o++] & 0xFF) << 16) | 
               ((a[o++] & 0xFF) <<  8) | (a[o] & 0xFF); 
    }

    // runs the rounds of the inverse cipher on one block of four words
    private void decryptWords(int words[]) 
    {
        // Each loop pass does two rounds, s to t and then t back to s. Halving rounds and leaving
        // after a t half therefore gives rounds - 1 table rounds before the final one: for 10
        // rounds, 5 passes give 9 table rounds and use 4 + 36 round-key words.
        int round = rounds >> 1;   
        int i = 0;                    
        // Initial key addition uses the first block of the reversed schedule built by
        // prepareDecryptionKey; i then advances four words per round.
        int s0 = words[0] ^ roundKeys[i++];
        int s1 = words[1] ^ roundKeys[i++];
        int s2 = words[2] ^ roundKeys[i++];
        int s3 = words[3] ^ roundKeys[i++];
        int t0 = 0, t1 = 0, t2 = 0, t3 = 0;

        while(true)
        {
            // Each column takes its bytes from the words in the order s0, s3, s2, s1, rotating
            // backwards. This is the opposite of the s0, s1, s2, s3 pattern in encryptWords.
            t0 = AESUtil.decTable0[s0 >>> 24] ^
                 AESUtil.decTable1[(s3 >>> 16) & 0xff] ^ 
                 AESUtil.decTable2[(s2 >>> 8) & 0xff] ^ 
                 AESUtil.decTable3[s1 & 0xff] ^
                 roundKeys[i++];

            t1 = AESUtil.decTable0[s1 >>> 24] ^ 
                 AESUtil.decTable1[(s0 >>> 16) & 0xff] ^ 
                 AESUtil.decTable2[(s3 >>> 8) & 0xff] ^ 
                 AESUtil.decTable3[s2 & 0xff] ^
                 roundKeys[i++];

            t2 = AESUtil.decTable0[s2 >>> 24] ^ 
                 AESUtil.decTable1[(s1 >>> 16) & 0xff] ^ 
                 AESUtil.decTable2[(s0 >>> 8) & 0xff] ^
                 AESUtil.decTable3[s3 & 0xff] ^
                 roundKeys[i++];

            t3 = AESUtil.decTable0[s3 >>> 24] ^ 
                 AESUtil.decTable1[(s2 >>> 16) & 0xff] ^ 
                 AESUtil.decTable2[(s1 >>> 8) & 0xff] ^
                 AESUtil.decTable3[s0 & 0xff] ^
                 roundKeys[i++];

            // Breaking after the t half leaves the last round to the separate masked lookups below
            // instead of another table pass.
            if(--round == 0) 
            {
                break;
            }

            s0 = AESUtil.decTable0[t0 >>> 24] ^ 
                 AESUtil.decTable1[(t3 >>> 16) & 0xff] ^ 
                 AESUtil.decTable2[(t2 >>> 8) & 0xff] ^ 
                 AESUtil.decTable3[t1 & 0xff] ^
                 roundKeys[i++];

            s1 = AESUtil.decTable0[t1 >>> 24] ^
                 AESUtil.decTable1[(t0 >>> 16) & 0xff] ^
                 AESUtil.decTable2[(t3 >>> 8) & 0xff] ^ 
                 AESUtil.decTable3[t2 & 0xff] ^
                 roundKeys[i++];

            s2 = AESUtil.decTable0[t2 >>> 24] ^
                 AESUtil.decTable1[(t1 >>> 16) & 0xff] ^
                 AESUtil.decTable2[(t0 >>> 8) & 0xff] ^
                 AESUtil.decTable3[t3 & 0xff] ^
                 roundKeys[i++];

            s3 = AESUtil.decTable0[t3 >>> 24] ^
                 AESUtil.decTable1[(t2 >>> 16) & 0xff] ^
                 AESUtil.decTable2[(t1 >>> 8) & 0xff] ^
                 AESUtil.decTable3[t0 & 0xff] ^
                 roundKeys[i++];
        }

        // Final round: each invSboxWords lookup is masked to the single byte lane it supplies, so
        // only byte substitution and the last round-key words are applied. By the end, i has read
        // all 4 * (rounds + 1) words.
        s0 = (AESUtil.invSboxWords[t0 >>> 24] & 0xff000000) ^
             (AESUtil.invSboxWords[(t3 >>> 16) & 0xff] & 0x00ff0000) ^
             (AESUtil.invSboxWords[(t2 >>> 8) & 0xff] & 0x0000ff00) ^
             (AESUtil.invSboxWords[t1 & 0xff] & 0x000000ff ) ^
             roundKeys[i++];

        s1 =  (AESUtil.invSboxWords[t1 >>> 24] & 0xff000000) ^
              (AESUtil.invSboxWords[(t0 >>> 16) & 0xff] & 0x00ff0000) ^
              (AESUtil.invSboxWords[(t3 >>> 8) & 0xff] & 0x0000ff00) ^
              (AESUtil.invSboxWords[t2 & 0xff] & 0x000000ff) ^
              roundKeys[i++];

        s2 = (AESUtil.invSboxWords[t2 >>> 24] & 0xff000000) ^
             (AESUtil.invSboxWords[(t1 >>> 16) & 0xff] & 0x00ff0000) ^
             (AESUtil.invSboxWords[(t0 >>> 8) & 0xff] & 0x0000ff00) ^
             (AESUtil.invSboxWords[t3 & 0xff] & 0x000000ff) ^
             roundKeys[i++];

        s3 = (AESUtil.invSboxWords[t3 >>> 24] & 0xff000000) ^
             (AESUtil.invSboxWords[(t2 >>> 16) & 0xff] & 0x00ff0000) ^
             (AESUtil.invSboxWords[(t1 >>> 8) & 0xff] & 0x0000ff00) ^
             (AESUtil.invSboxWords[t0 & 0xff] & 0x000000ff) ^
             roundKeys[i];

        // Results overwrite the caller's array, so the block is transformed in place.
        words[0] = s0;
        words[1] = s1;
        words[2] = s2;
        words[3] = s3;
    }

    // runs the rounds of the forward cipher on one block of four words
    private void encryptWords(int words[])
    {
        // Same two-rounds-per-pass layout as decryptWords. With 14 rounds, 7 passes give 13 table
        // rounds, and the masked final round makes 14.
        int round = rounds >> 1;
        int i = 0;
        int s0 = words[0] ^ roundKeys[i++];
        int s1 = words[1] ^ roundKeys[i++];
        int s2 = words[2] ^ roundKeys[i++];
        int s3 = words[3] ^ roundKeys[i++];
        int t0 = 0, t1 = 0, t2 = 0, t3 = 0;

        while(true)
        {
            // Column t0 takes bytes from s0, s1, s2, s3 in turn, and each later column starts one
            // word further on. Each of the four tables is indexed by a byte position counted from
            // the top byte.
            t0 = AESUtil.encTable0[s0 >>> 24] ^ 
                 AESUtil.encTable1[(s1 >>> 16) & 0xff] ^
                 AESUtil.encTable2[(s2 >>> 8) & 0xff] ^ 
                 AESUtil.encTable3[s3 & 0xff] ^ 
                 roundKeys[i++];

            t1 = AESUtil.encTable0[s1 >>> 24] ^ 
                 AESUtil.encTable1[(s2 >>> 16) & 0xff] ^
                 AESUtil.encTable2[(s3 >>> 8) & 0xff] ^ 
                 AESUtil.encTable3[s0 & 0xff] ^
                 roundKeys[i++];

            t2 = AESUtil.encTable0[s2 >>> 24] ^ 
                 AESUtil.encTable1[(s3 >>> 16) & 0xff] ^
                 AESUtil.encTable2[(s0 >>> 8) & 0xff] ^ 
                 AESUtil.encTable3[s1 & 0xff] ^
                 roundKeys[i++];

            t3 = AESUtil.encTable0[s3 >>> 24] ^ 
                 AESUtil.encTable1[(s0 >>> 16) & 0xff] ^
                 AESUtil.encTable2[(s1 >>> 8) & 0xff] ^ 
                 AESUtil.encTable3[s2 & 0xff] ^ 
                 roundKeys[i++];

            if(--round == 0) 
            {
                break;
            }

            s0 = AESUtil.encTable0[t0 >>> 24] ^
                 AESUtil.encTable1[(t1 >>> 16) & 0xff] ^
                 AESUtil.encTable2[(t2 >>> 8) & 0xff] ^
                 AESUtil.encTable3[t3 & 0xff] ^
                 roundKeys[i++];

            s1 = AESUtil.encTable0[t1 >>> 24] ^
                 AESUtil.encTable1[(t2 >>> 16) & 0xff] ^
                 AESUtil.encTable2[(t3 >>> 8) & 0xff] ^
                 AESUtil.encTable3[t0 & 0xff] ^
                 roundKeys[i++];

            s2 = AESUtil.encTable0[t2 >>> 24] ^
                 AESUtil.encTable1[(t3 >>> 16) & 0xff] ^
                 AESUtil.encTable2[(t0 >>> 8) & 0xff] ^
                 AESUtil.encTable3[t1 & 0xff] ^
                 roundKeys[i++];

            s3 = AESUtil.encTable0[t3 >>> 24] ^
                 AESUtil.encTable1[(t0 >>> 16) & 0xff] ^
                 AESUtil.encTable2[(t1 >>> 8) & 0xff] ^
                 AESUtil.encTable3[t2 & 0xff] ^
                 roundKeys[i++];
        }

        // Final round masks each sboxWords entry to its byte lane and adds the last four round-key
        // words, reading up to index 4 * rounds + 3.
        s0 = (AESUtil.sboxWords[t0 >>> 24] & 0xff000000) ^
             (AESUtil.sboxWords[(t1 >>> 16) & 0xff] & 0x00ff0000) ^
             (AESUtil.sboxWords[(t2 >>> 8) & 0xff] & 0x0000ff00) ^
             (AESUtil.sboxWords[t3 & 0xff] & 0x000000ff) ^ 
             roundKeys[i++];

        s1 = (AESUtil.sboxWords[t1 >>> 24] & 0xff000000) ^
             (AESUtil.sboxWords[(t2 >>> 16) & 0xff] & 0x00ff0000) ^
             (AESUtil.sboxWords[(t3 >>> 8) & 0xff] & 0x0000ff00) ^
             (AESUtil.sboxWords[t0 & 0xff] & 0x000000ff) ^ 
             roundKeys[i++];

        s2 = (AESUtil.sboxWords[t2 >>> 24] & 0xff000000) ^
             (AESUtil.sboxWords[(t3 >>> 16) & 0xff] & 0x00ff0000) ^
             (AESUtil.sboxWords[(t0 >>> 8) & 0xff] & 0x0000ff00) ^
             (AESUtil.sboxWords[t1 & 0xff] & 0x000000ff) ^ 
             roundKeys[i++];

        s3 = (AESUtil.sboxWords[t3 >>> 24] & 0xff000000) ^
             (AESUtil.sboxWords[(t0 >>> 16) & 0xff] & 0x00ff0000) ^
             (AESUtil.sboxWords[(t1 >>> 8) & 0xff] & 0x0000ff00) ^
             (AESUtil.sboxWords[t2 & 0xff] & 0x000000ff) ^ 
             roundKeys[i++];

        words[0] = s0;
        words[1] = s1;
        words[2] = s2;
        words[3] = s3;
    }

    // processes the blocks in decrypt mode (4)
    private void decryptBlocks(byte in[], int inOff, int len, byte out[], int outOff)
    {
        // Processes whole 16-byte blocks only; transform has already rejected lengths that are not
        // multiples of 16.
        byte encIV[];
        int tmpBlock[] = new int[4], saveBlock[] = null;
        // Within every mode, all input of a block is read before that block's output is written,
        // so in and out may be the same array at the same offset.
        int numBlocks = len/16;
        while(numBlocks-- != 0)
        {
            // CFB64 and OFB64 decrypt by regenerating the keystream with the forward cipher on
            // chainBlock. That is why init builds the forward key schedule for them even in mode
            // 4.
            if(cipherMode == MODE_OFB64 || cipherMode == MODE_CFB64)
            {
                tmpBlock[0] = chainBlock[0];
                tmpBlock[1] = chainBlock[1];
                tmpBlock[2] = chainBlock[2];
                tmpBlock[3] = chainBlock[3];
                encryptWords(tmpBlock);
            }
            else
            {
                // ECB and CBC run the inverse cipher on the ciphertext block itself.
                tmpBlock[0] = readInt(in, inOff + 0);
                tmpBlock[1] = readInt(in, inOff + 4);
                tmpBlock[2] = readInt(in, inOff + 8);
                tmpBlock[3] = readInt(in, inOff + 12);

                if(cipherMode == MODE_CBC)
                {
                    // The ciphertext is copied before decryptWords overwrites tmpBlock, because it
                    // becomes the next block's chaining value.
                    saveBlock = new int[4];

                    saveBlock[0] = tmpBlock[0];
                    saveBlock[1] = tmpBlock[1];
                    saveBlock[2] = tmpBlock[2];
                    saveBlock[3] = tmpBlock[3];
                }

                decryptWords(tmpBlock);
            }

            if(cipherMode == MODE_OFB64)
            {
                // OFB64: the keystream block becomes the next chaining value whatever the data is,
                // then it is XORed byte by byte with the input.
                encIV = new byte[16];

                chainBlock[0] = tmpBlock[0];
                chainBlock[1] = tmpBlock[1];
                chainBlock[2] = tmpBlock[2];
                chainBlock[3] = tmpBlock[3];

                writeInt(tmpBlock[0], encIV, 0);
                writeInt(tmpBlock[1], encIV, 4);
                writeInt(tmpBlock[2], encIV, 8);
                writeInt(tmpBlock[3], encIV, 12);

                for(int i = 0; i < 16; i++)
                    out[outOff+i] = (byte) (in[inOff+i] ^ encIV[i]);
            }
            else
            {
                if(cipherMode != MODE_ECB)
                {
                    if(cipherMode == MODE_CFB64)
                    {
                        // CFB64: the next chaining value is this ciphertext block. XORing it with
                        // the keystream already in tmpBlock gives the plaintext.
                        chainBlock[0] = readInt(in, inOff + 0);
                        chainBlock[1] = readInt(in, inOff + 4);
                        chainBlock[2] = readInt(in, inOff + 8);
                        chainBlock[3] = readInt(in, inOff + 12);
                    }
                    // CBC: the plaintext is the decrypted block XOR the previous chaining value.
                    // chainBlock is replaced by the saved ciphertext only after that XOR, so these
                    // two steps cannot swap order.
                    tmpBlock[0] ^= chainBlock[0];
                    tmpBlock[1] ^= chainBlock[1];
                    tmpBlock[2] ^= chainBlock[2];
                    tmpBlock[3] ^= chainBlock[3];
                    if(cipherMode == MODE_CBC)
                    {
                        chainBlock[0] = saveBlock[0];
                        chainBlock[1] = saveBlock[1];
                        chainBlock[2] = saveBlock[2];
                        chainBlock[3] = saveBlock[3];
                    }
                }
                writeInt(tmpBlock[0], out, outOff + 0);
                writeInt(tmpBlock[1], out, outOff + 4);
                writeInt(tmpBlock[2], out, outOff + 8);
                writeInt(tmpBlock[3], out, outOff + 12);
            }
            // Both offsets move one block forward; chainBlock now holds the value the next block
            // needs.
            inOff += 16;
            outOff += 16;
        }
    }
    
    // processes the blocks in encrypt mode (3)
    private void encryptBlocks(byte[] in, int inOff, int len, byte[] out, int outOff)
    {
        // The cipher input depends on the mode. For CFB64 and OFB64 it is the chaining value, for
        // ECB the data block, and for CBC the data XORed with the previous ciphertext, which is
        // the IV for the first block.
        int tmpBlock[] = new int[4];
        int numBlocks = len/16;
        
        while(numBlocks-- != 0)
        {
            if(cipherMode == MODE_OFB64 || cipherMode == MODE_CFB64)
            {
                tmpBlock[0] = chainBlock[0];
                tmpBlock[1] = chainBlock[1];
                tmpBlock[2] = chainBlock[2];
                tmpBlock[3] = chainBlock[3];
            }
            else
            {
                tmpBlock[0] = readInt(in, inOff + 0);
                tmpBlock[1] = readInt(in, inOff + 4);
                tmpBlock[2] = readInt(in, inOff + 8);
                tmpBlock[3] = readInt(in, inOff + 12);
                
                if(cipherMode == MODE_CBC)
                {
                    tmpBlock[0] ^= chainBlock[0];
                    tmpBlock[1] ^= chainBlock[1];
                    tmpBlock[2] ^= chainBlock[2];
                    tmpBlock[3] ^= chainBlock[3];
                }
            }
            
            // The forward cipher runs exactly once per block in every mode.
            encryptWords(tmpBlock);
            
            if(cipherMode == MODE_OFB64 || cipherMode == MODE_CFB64)
            {
                // The keystream is kept in chainBlock. OFB64 feeds it unchanged to the next block,
                // while CFB64 XORs the plaintext into it below, so it becomes the ciphertext and
                // the next input.
                chainBlock[0] = tmpBlock[0];
                chainBlock[1] = tmpBlock[1];
                chainBlock[2] = tmpBlock[2];
                chainBlock[3] = tmpBlock[3];
            }
            
            if(cipherMode != MODE_OFB64 && cipherMode != MODE_CFB64)
            {
                if(cipherMode == MODE_CBC)
                {
                    // CBC: the ciphertext just produced chains into the next block.
                    chainBlock[0] = tmpBlock[0];
                    chainBlock[1] = tmpBlock[1];
                    chainBlock[2] = tmpBlock[2];
                    chainBlock[3] = tmpBlock[3];
                }
            
                writeInt(tmpBlock[0], out, outOff + 0);
                writeInt(tmpBlock[1], out, outOff + 4);
                writeInt(tmpBlock[2], out, outOff + 8);
                writeInt(tmpBlock[3], out, outOff + 12);
            }
            else
            {
                if(cipherMode == MODE_OFB64)
                {
                    // OFB64 output is the input XOR the keystream bytes, in the same way as in
                    // decryptBlocks, so both directions produce identical results.
                    byte encIV[] = new byte[16];
                    writeInt(tmpBlock[0], encIV, 0);
                    writeInt(tmpBlock[1], encIV, 4);
                    writeInt(tmpBlock[2], encIV, 8);
                    writeInt(tmpBlock[3], encIV, 12);
                    for(int i = 0; i < 16; i++)
                        out[outOff + i] = (byte) (in[inOff + i] ^ encIV[i]);
                }
                else
                {
                    // After this XOR, chainBlock holds the ciphertext, which is both written out
                    // and fed to the next block. This matches decryptBlocks, which reloads
                    // chainBlock from the ciphertext.
                    tmpBlock[0] = readInt(in, inOff + 0);
                    tmpBlock[1] = readInt(in, inOff + 4);
                    tmpBlock[2] = readInt(in, inOff + 8);
                    tmpBlock[3] = readInt(in, inOff + 12);
                    chainBlock[0] ^= tmpBlock[0];
                    chainBlock[1] ^= tmpBlock[1];
                    chainBlock[2] ^= tmpBlock[2];
                    chainBlock[3] ^= tmpBlock[3];
                    writeInt(chainBlock[0], out, outOff + 0);
                    writeInt(chainBlock[1], out, outOff + 4);
                    writeInt(chainBlock[2], out, outOff + 8);
                    writeInt(chainBlock[3], out, outOff + 12);
                }
            }
            inOff += 16;
            outOff += 16;
        }
    }

    /**
     * Set the AES mode.
     * @param opmode the operational mode: 3 to encrypt or 4 to decrypt
     * @param params The parameters to initialize the AES. 
     *               They must be in order: cipherMode(String), 
     *               inputBlockLength(int), key(byte[]), and
     *               initialization vector(byte[]).
     * @param random passed on to the superclass.
     */
    public void init(int opmode, Object []params, Random random)
         throws IllegalArgumentException 
    {
        //check operation mode
        if(opmode != 3 &&  opmode != 4)
            throw new IllegalArgumentException("Wrong mode.");

        // Clears the previous key, cipher mode and chaining state before the new parameters are
        // read.
        reset();

        super.init(opmode, params, random);

        String cipherModeString;
        int inputBlockLength = 0;
        byte key[];
        byte []iv = null;

        try
        {
            // params[0] must be a String. A wrong type becomes IllegalArgumentException through
            // the ClassCastException handler below, and a null becomes one through the
            // NullPointerException handler.
            cipherModeString = (String) params[0];

            if(cipherModeString.equals("ECB"))
            {
                cipherMode = MODE_ECB;
            }
            else if(cipherModeString.equals("CBC"))
            {
                cipherMode = MODE_CBC;
            }
            else if(cipherModeString.equals("CFB64"))
            {
                cipherMode = MODE_CFB64;
            }
            else if(cipherModeString.equals("OFB64"))
            {
                cipherMode = MODE_OFB64;
            }
            else
            {
                reset();
                throw new IllegalArgumentException("Wrong cipher mode.");
            }

            // params[1] must be an Integer equal to 128, the block length in bits; it is not used
            // after this check.
            inputBlockLength = ((Integer) params[1]).intValue();

            if(inputBlockLength != 128)
            {
                reset();

                throw new IllegalArgumentException("Bad Block Length.");
            }

            // The IV entry is optional in the array. With fewer than four entries or a null fourth
            // one, iv stays null, which is accepted only for ECB.
            if(params.length >= 4)
            {
                if(params[3] != null)
                {
                    iv = (byte []) params[3];
                }
            }

            if((iv == null) && (cipherMode != MODE_ECB))
            {
                 this.reset();

                 throw new IllegalArgumentException("Need IV.");
            }

            if(iv != null)
            {
                // An IV given for ECB is still length-checked, but it is never loaded into
                // chainBlock.
                if (iv.length != 16) {
                    this.reset();

                    throw new IllegalArgumentException("Bad IV length.");
                }
            }

            // The 16 IV bytes become four big-endian words in chainBlock, the state used by the
            // first block.
            if(cipherMode != MODE_ECB)
            {
                chainBlock = new int[4];
                for(int i = 0; i < 4; i++)
                {
                    chainBlock[i] = readInt(iv, i * 4);
                }
            }

            // A missing key entry, meaning fewer than three params, raises
            // ArrayIndexOutOfBoundsException, and that is turned into IllegalArgumentException
            // below.
            key = (byte []) params[2];

            // Key length in bytes picks the schedule: 16, 24 or 32 bytes give 10, 12 or 14 rounds.
            // Any other length throws, and the catch below resets the object.
            if(key.length == 16) 
            {               // 128 bit key
                keySize = 128;
                rounds = 10;
            } 
            else if(key.length == 24) 
            {        // 192 bit key
                keySize = 192;
                rounds = 12;
            } 
            else if(key.length == 32) 
            {        // 256 bit key
                keySize = 256;
                rounds = 14;
            }
            else
            {
                throw new IllegalArgumentException("Bad key length.");
            }

            // Key expansion reads from this private copy rather than from the caller's array.
            byte[] newKey = new byte[key.length];
            System.arraycopy(key, 0, newKey, 0, newKey.length);
            key = newKey;

        }
        catch(IllegalArgumentException e)
        {
            // Every failure inside the try resets the object and surfaces as
            // IllegalArgumentException. The runtime exceptions caught below come from missing,
            // wrongly typed or too few params entries.
            this.reset();

            throw e;
        }
        catch (NullPointerException e)
        {
            this.reset();

            throw new IllegalArgumentException("Invalid Parameters.");
        }
        catch (ClassCastException e)
        {
            this.reset();

            throw new IllegalArgumentException("Invalid Parameters.");
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            this.reset();

            throw new IllegalArgumentException("Invalid Parameters.");
        }

        // Only ECB and CBC decryption use the inverse cipher and so need the reversed, reworked
        // schedule. Encryption and both directions of CFB64 and OFB64 use the forward schedule.
        if(opmode != 3 
           && cipherMode != MODE_CFB64 
           && cipherMode != MODE_OFB64)
        {
            prepareDecryptionKey(key);
        } 
        else 
        {
            expandKey(key);
        }
    }

    /**
     * Returns the input block size of this AES object in bytes.
     * 
     * @return The input block size of this AES object in bytes.
     * @exception IllegalStateException if the AES is not initialized.
     */
    public int inputSize() throws IllegalStateException 
    {
        // Fixed at 16 bytes once init has set mode to 3 or 4; before that, it throws.
        if(mode != 3 && mode != 4)
            throw new IllegalStateException();

        return 16;
    }

    // utility method to convert from an int to 4 bytes
    private void writeInt(int i, byte []target, int pos) 
    {
        // Does the reverse of readInt: writes i big-endian into four bytes from pos, so 0x01020304
        // becomes 01 02 03 04. The cast keeps only the low 8 bits of each shift.
        target[pos++] = (byte) (i >>> 24);
        target[pos++] = (byte) (i >>> 16);
        target[pos++] = (byte) (i >>> 8);
        target[pos++] = (byte) i;
    }

    /**
     * Builds the forward schedule first, then adapts it in place for decryptWords.
     */
    private void prepareDecryptionKey(byte []key) 
    {
        expandKey(key);
        // Swaps four-word blocks from both ends toward the middle. For 10 rounds, blocks 0 and 10,
        // 1 and 9, and so on up to 4 and 6 are swapped, and block 5 stays, so decryptWords reads
        // the forward keys in reverse round order.
        for(int i = 0, j = 4 * rounds; i < j; i += 4, j -= 4) {
            int temp = roundKeys[i];
            roundKeys[i] = roundKeys[j];
            roundKeys[j] = temp;
            temp = roundKeys[i + 1];
            roundKeys[i + 1] = roundKeys[j + 1];
            roundKeys[j + 1] = temp;
            temp = roundKeys[i + 2];
            roundKeys[i + 2] = roundKeys[j + 2];
            roundKeys[j + 2] = temp;
            temp = roundKeys[i + 3];
            roundKeys[i + 3] = roundKeys[j + 3];
            roundKeys[j + 3] = temp;
        }

        // Rewrites only the inner rounds - 1 blocks, words 4 to 4 * rounds - 1; the first and last
        // blocks, used for decryptWords' initial and final key additions, stay unchanged. Each
        // byte goes through sboxWords, keeping its low byte, and then through the matching
        // decTable, so these keys line up with decryptWords' table lookups.
        for(int i = 4, j = 0; j < rounds - 1; j++) 
        {
            for(int k = 0; k < 4; k++) {
                roundKeys[i] = AESUtil.decTable0[AESUtil.sboxWords[roundKeys[i] >>> 24] & 0xff] ^
                               AESUtil.decTable1[AESUtil.sboxWords[(roundKeys[i] >>> 16) & 0xff] & 0xff] ^
                               AESUtil.decTable2[AESUtil.sboxWords[(roundKeys[i] >>> 8) & 0xff] & 0xff] ^
                               AESUtil.decTable3[AESUtil.sboxWords[roundKeys[i] & 0xff] & 0xff];
                i++;
            }
        }
    }

    /**
     * Fills roundKeys with 4 * (rounds + 1) words, so keySize and rounds must already be set by
     * init. The key supplies the first 4, 6 or 8 words, read in stages below, and each later group
     * of words is derived from the group before it.
     */
    private void expandKey(byte []key) {
        int rcon = 0;                // index into the round constants
        int pos = 0;                 // start of the current block in roundKeys

        roundKeys = new int[4 * (rounds + 1)];
        roundKeys[0] = readInt(key, 0);
        roundKeys[1] = readInt(key, 4);
        roundKeys[2] = readInt(key, 8);
        roundKeys[3] = readInt(key, 12);

        if(keySize == 128) 
        {
            while(true) 
            {
                int temp = roundKeys[pos + 3];

                // The first word of a group is the word one group back, XOR the previous word
                // rotated left by 8 bits and byte-substituted, XOR the round constant. The masks
                // put each S-box byte into its rotated lane. The other three words each XOR the
                // word one group back with the word just made.
                roundKeys[pos + 4] = roundKeys[pos] ^
                                (AESUtil.sboxWords[(temp >>> 16) & 0xff] & 0xff000000) ^
                                (AESUtil.sboxWords[(temp >>> 8) & 0xff] & 0x00ff0000) ^
                                (AESUtil.sboxWords[temp & 0xff] & 0x0000ff00) ^
                                (AESUtil.sboxWords[temp >>> 24] & 0x000000ff) ^
                                 RCON[rcon];

                roundKeys[pos + 5] = roundKeys[pos + 1] ^ roundKeys[pos + 4];
                roundKeys[pos + 6] = roundKeys[pos + 2] ^ roundKeys[pos + 5];
                roundKeys[pos + 7] = roundKeys[pos + 3] ^ roundKeys[pos + 6];
                
                rcon++;
                // Ten groups of four give words 4 to 43, exactly 4 * (10 + 1); the return skips
                // the 192-bit and 256-bit code below.
                if(rcon == 10)
                    return;
                pos += 4;
            }
        }

        // Reached only for 192-bit and 256-bit keys, which supply two more key words.
        roundKeys[4] = readInt(key, 16);
        roundKeys[5] = readInt(key, 20);
        if(keySize == 192) 
        {
            while(true) 
            {
                int temp = roundKeys[pos + 5];

                // Groups of six. A schedule of 4 * 13 = 52 words leaves no room for a full last
                // group: the eighth pass writes words 48 to 51 and returns before the last two
                // words of the group.
                roundKeys[pos + 6] = roundKeys[pos] ^
                                 (AESUtil.sboxWords[(temp >>> 16) & 0xff] & 0xff000000) ^
                                 (AESUtil.sboxWords[(temp >>> 8) & 0xff] & 0x00ff0000) ^
                                 (AESUtil.sboxWords[temp & 0xff] & 0x0000ff00) ^
                                 (AESUtil.sboxWords[temp >>> 24] & 0x000000ff) ^
                                  RCON[rcon];

                roundKeys[pos + 7] = roundKeys[pos + 1] ^ roundKeys[pos + 6];
                roundKeys[pos + 8] = roundKeys[pos + 2] ^ roundKeys[pos + 7];
                roundKeys[pos + 9] = roundKeys[pos + 3] ^ roundKeys[pos + 8];
                rcon++;
                if(rcon == 8)
                    return;
                roundKeys[pos + 10] = roundKeys[pos + 4] ^ roundKeys[pos + 9];
                roundKeys[pos + 11] = roundKeys[pos + 5] ^ roundKeys[pos + 10];
                pos += 6;
            }
        }

        // remaining key words of a 256 bit key
        roundKeys[6] = readInt(key, 24);
        // Only 256-bit keys reach here; words 6 and 7 complete the eight key words.
        roundKeys[7] = readInt(key, 28);

        if(keySize == 256) 
        {
            while(true) 
            {
                int temp = roundKeys[pos + 7];

                // Groups of eight for 4 * 15 = 60 words. The seventh pass writes words 56 to 59
                // and stops before the second half of its group.
                roundKeys[pos + 8] = roundKeys[pos] ^
                                 (AESUtil.sboxWords[(temp >>> 16) & 0xff] & 0xff000000) ^
                                 (AESUtil.sboxWords[(temp >>> 8) & 0xff] & 0x00ff0000) ^
                                 (AESUtil.sboxWords[temp & 0xff] & 0x0000ff00) ^
                                 (AESUtil.sboxWords[temp >>> 24] & 0x000000ff) ^
                                  RCON[rcon];

                roundKeys[pos + 9] = roundKeys[pos + 1] ^ roundKeys[pos + 8];
                roundKeys[pos + 10] = roundKeys[pos + 2] ^ roundKeys[pos + 9];
                roundKeys[pos + 11] = roundKeys[pos + 3] ^ roundKeys[pos + 10];

                rcon++;
                if(rcon == 7)
                    return;
                // The fifth word of each group uses byte substitution with no rotation and no
                // round constant, unlike the first word.
                temp = roundKeys[pos + 11];

                roundKeys[pos + 12] = roundKeys[pos + 4] ^
                                 (AESUtil.sboxWords[temp >>> 24] & 0xff000000) ^
                                 (AESUtil.sboxWords[(temp >>> 16) & 0xff] & 0x00ff0000) ^
                                 (AESUtil.sboxWords[(temp >>> 8) & 0xff] & 0x0000ff00) ^
                                 (AESUtil.sboxWords[temp & 0xff] & 0x000000ff);

                roundKeys[pos + 13] = roundKeys[pos + 5] ^ roundKeys[pos + 12];
                roundKeys[pos + 14] = roundKeys[pos + 6] ^ roundKeys[pos + 13];
                roundKeys[pos + 15] = roundKeys[pos + 7] ^ roundKeys[pos + 14];
                pos += 8;
            }
        }

        // should never get here
        throw new IllegalArgumentException("Bad key length.");
    }

    /**
     * Returns the output size of the AES mode for a given input length in bytes.
     * If the input length is not a multiple of inputSize then returns 0.
     * 
     * @param inputLen length of the input in bytes.
     * @param isLastBlock ignored
     * @return length of the expected output in bytes.
     */
    public int outputSize(int inputLen, boolean isLastBlock)
    {
        // Every mode maps blocks one to one with no padding, so the output length equals the input
        // length. Lengths that are not whole 16-byte blocks give 0: 32 gives 32 and 20 gives 0.
        // Calling inputSize also makes this throw before init.
        if(inputLen % this.inputSize() != 0)
            return 0;

        return inputLen;
    }

    /** 
     * Clear the AES mode and frees its resources.
     */
    public void reset() 
    {
        // Drops the key schedule, chaining state and cipher mode. rounds keeps its value, but the
        // next init sets it again before any use.
        super.reset();

        cipherMode = 0;
        keySize = 0;
        roundKeys = null;
        chainBlock = null;
    }

    // chaining value for the CBC, CFB64 and OFB64 modes
    private int chainBlock[];

    /**                                          
     * Supply input and compute the resulting output.
     * <tt>len</tt> bytes of <tt>in</tt>, starting at
     * <tt>inOff</tt> are input to the mode. The resulting output 
     * is placed in <tt>out</tt> at <tt>outOff</tt>.
     * The length of the data must be a multiple of <code>inputSize()</code>
     * The method <code>reset</code> is executed after this call if
     * <tt>resetAfter</tt> is true.
     *
     * @param in the input bytes
     * @param inOff the offset of the input to begin the operation on 
     * @param len the number of bytes of <tt>in</tt> to process
     * @param out the array to write the output to
     * @param outOff the offset in the output buffer to start putting output bytes
     * @param resetAfter True if mode should be reset after this call
     * @return the number of bytes placed into <code>out</code>.
     * @exception IllegalStateException if the AES is not initialized.
     * @exception IllegalArgumentException if the data is not a multiple of the
     *            block length or the arguments are invalid.
     */
    public int transform(byte[] in, int inOff, int len, byte[] out, int outOff, boolean resetAfter) 
           throws IllegalArgumentException, IllegalStateException 
    {
        // The operation mode inherited from CryptoTransform must be 3 or 4, which is set through
        // init.
        if(mode != 3 && mode != 4)
            throw new IllegalStateException("Not initialized.");

        // This check runs before the sign check: -5 fails here as a wrong block size, while -16
        // passes and is caught by the next check.
        if(len % this.inputSize() != 0)
            throw new IllegalArgumentException("Wrong block size.");

        if(len < 0)
            throw new IllegalArgumentException("Length must be >= 0.");

        // A zero length skips the buffer checks and the processing and returns 0, but it still
        // honours resetAfter.
        if(len > 0)
        {
            if(in == null || len + inOff > in.length || inOff < 0)
                throw new IllegalArgumentException("Invalid Argument");

            if(out == null || len + outOff > out.length ||  outOff < 0)
                throw new IllegalArgumentException("Invalid Argument");

            // Mode 3 encrypts and mode 4 decrypts.
            if(mode == 3)
                encryptBlocks(in, inOff, len, out, outOff);

            else
                decryptBlocks(in, inOff, len, out, outOff);
        }

        // With resetAfter false, chainBlock keeps the last chaining value, so a later call
        // continues the same CBC, CFB64 or OFB64 stream.
        if(resetAfter)
            this.reset();

        return len;
    }
}
