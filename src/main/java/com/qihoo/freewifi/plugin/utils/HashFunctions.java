/*
 * Computes 32-bit int hashes of a byte array with eight fixed recipes, chosen either by calling a
 * method directly or through hash() with one of the HASH_* codes. Each recipe walks the bytes in
 * order, mixes each signed byte into an int accumulator and lets overflow wrap; none keeps state
 * between calls.
 */
package com.qihoo.freewifi.plugin.utils;

public class HashFunctions
{
    static final int HASH_RS = 0;
    static final int HASH_JS = 1;
    static final int HASH_ELF = 2;
    static final int HASH_BKDR = 3;
    static final int HASH_AP = 4;
    static final int HASH_DJB = 5;
    static final int HASH_SDBM = 6;
    static final int HASH_PJW = 7;

    /**
     * A code outside 0..7 matches no case and returns 0; only then is a null array not
     * dereferenced.
     */
    public static int hash(byte[] pByte, int pHashType)
    {
        int hash = 0;
        switch (pHashType)
        {
            case HASH_RS:
                hash = RSHash(pByte);
                break;
            case HASH_JS:
                hash = JSHash(pByte);
                break;
            case HASH_ELF:
                hash = ELFHash(pByte);
                break;
            case HASH_BKDR:
                hash = BKDRHash(pByte);
                break;
            case HASH_AP:
                hash = APHash(pByte);
                break;
            case HASH_DJB:
                hash = DJBHash(pByte);
                break;
            case HASH_SDBM:
                hash = SDBMHash(pByte);
                break;
            case HASH_PJW:
                hash = PJWHash(pByte);
                break;
        }

        return hash;
    }

    public static int RSHash(byte[] pByte)
    {
        int b = 378551;
        int a = 63689;
        int hash = 0;
        int i = 0;
        int arrLen = pByte.length;

        // The multiplier a is itself multiplied by b after every byte, so each position gets a
        // different factor; bytes at or above 0x80 add negative values because Java bytes are
        // signed.
        for (i = 0; i < arrLen; i++)
        {
            hash = hash * a + pByte[i];
            a *= b;
        }

        return hash;
    }

    public static int JSHash(byte[] pByte)
    {
        int hash = 1315423911;

        for (int i = 0; i < pByte.length; i++)
        {
            hash ^= (hash << 5) + pByte[i] + (hash >> 2);
        }

        return hash;
    }

    public static int ELFHash(byte[] pByte)
    {
        int hash = 0;
        int x = 0;

        int arrLen = pByte.length;
        for (int i = 0; i < arrLen; i++)
        {
            // Shifts in 4 bits per byte; whenever the top nibble is set it is folded down by 24
            // bits and then cleared.
            hash = (hash << 4) + pByte[i];

            if ((x = hash & 0xF0000000) != 0)
            {
                hash ^= (x >> 24);
            }
            hash &= ~x;
        }

        return hash;
    }

    public static int BKDRHash(byte[] pByte)
    {
        int seed = 131; //  31 131 1313 13131 131313 etc..
        int hash = 0;

        int arrLen = pByte.length;
        for (int i = 0; i < arrLen; i++)
        {
            // Example for bytes {1, 2}: 0*131+1 = 1, then 1*131+2 = 133.
            hash = (hash * seed) + pByte[i];
        }

        return hash;
    }

    public static int APHash(byte[] pByte)
    {
        int hash = 0;

        int arrLen = pByte.length;
        for (int i = 0; i < arrLen; i++)
        {
            // Even and odd positions use different shift pairs, and odd positions also complement
            // the mixed value.
            if ((i & 1) == 0)
            {
                hash ^= ((hash << 7) ^ (pByte[i]) ^ (hash >> 3));
            }
            else
            {
                hash ^= (~((hash << 11) ^ (pByte[i]) ^ (hash >> 5)));
            }
        }

        return hash;
    }

    public static int DJBHash(byte[] pByte)
    {
        int hash = 5381;

        int arrLen = pByte.length;
        for (int i = 0; i < arrLen; i++)
        {
            // Same as hash*33 + byte; for the single byte 1 this gives 5381*33+1 = 177574.
            hash += (hash << 5) + (pByte[i]);
        }

        return hash;
    }

    public static int SDBMHash(byte[] pByte)
    {
        int hash = 0;

        for (byte b : pByte)
        {
            // The two shifts minus hash equal hash*65599, to which the byte is added.
            hash = (b) + (hash << 6) + (hash << 16) - hash;
        }

        return hash;
    }

    public static int PJWHash(byte[] pByte)
    {
        long bitsInUnsginedInt = (32);
        // A 32-bit width gives a 24-bit fold shift, a 4-bit step per byte and a high mask made by
        // shifting all ones left by 28.
        long WidthThrteeQuarters = (bitsInUnsginedInt * 3) / 4;
        long OneEighth = bitsInUnsginedInt / 8;
        long HighBits = (0xFFFFFFFF << (int) (bitsInUnsginedInt - OneEighth));
        int hash = 0;
        long test = 0;
        int length = pByte.length;

        for (int i = 0; i < length; i++)
        {
            hash = (hash << (int) OneEighth) + pByte[i];
            if ((test = hash & HighBits) != 0)
            {
                hash = (int) ((hash ^ (test >> (int) WidthThrteeQuarters)) & (~HighBits));
            }
        }
        return hash;
    }

}
