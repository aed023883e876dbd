package com.velratro.driveto.util;

import java.net.InetAddress;

/**
 * Byte conversions here are big-endian: the most significant byte sits at index 0.
 */
public class ProtocolUtil
{
    /**
     * get the byte[]
     * the byte[] length is 4
     * @param ipAddr
     * @return byte[]
     */
    public static byte[] ipToBytesByInet(String ipAddr)
    {
        try
        {
            // The address length is only 4 for IPv4; an IPv6 literal yields 16 bytes.
            return  InetAddress.getByName(ipAddr).getAddress();
        }
        catch (Exception e)
        {
            // Any lookup failure, including an unknown host name, is reported as an invalid IP.
            throw new IllegalArgumentException(ipAddr + " is invalid IP");
        }
    }

    /**
     * get the byte[] from int
     * the byte[] length is 4.
     * @param nNum
     * @return byte[]
     */
    public static byte[] intToBytes(int nNum)
    {
        byte[] bytesRet = new byte[4];
        bytesRet[0] = (byte)((nNum >> 24) & 0xFF);
        bytesRet[1] = (byte)((nNum >> 16) & 0xFF);
        bytesRet[2] = (byte)((nNum >> 8) & 0xFF);
        bytesRet[3] = (byte)((nNum >> 0) & 0xFF);
        return bytesRet;
    }

    /**
     * get the byte[] from short
     * the byte[] length is 2
     * @param sNum
     * @return byte[]
     */
    public static byte[] shortToBytes(short sNum)
    {
        byte[] bytesRet = new byte[2];
        bytesRet[0] = (byte)((sNum >> 8)& 0xFF);
        bytesRet[1] = (byte)((sNum >> 0)& 0xFF);
        return bytesRet;
    }

    /**
     * get the short from a big-endian byte[] of length 2
     * @param bytesShort
     * @return short
     */
    public static short bytesToShort(byte[] bytesShort)
    {
        short sRet = 0;
        // Masking with 0xFF stops a negative byte from sign-extending; for {0x12, 0x34} this gives
        // 0x1200.
        sRet =  (short)(((bytesShort[0]&0xFF) << 8) + sRet);
        // Values of 0x8000 and up wrap to a negative short through the cast, so {0xFF, 0xFF} gives
        // -1.
        return  (short)((bytesShort[1]&0xFF) + sRet);
    }

    /**
     * get the int from byte[]
     * the byte length is 4
     * @param bNum
     * @return int
     */
    public static int bytesToInt(byte[] bNum)
    {
        int retInt;
        // Shifting the top byte into bit 31 can make the result negative; the later sums cannot
        // carry because each byte fills its own 8 bits.
        retInt = (bNum[0] & 0xFF) << 24;
        retInt += (bNum[1] & 0xFF) << 16;
        retInt += (bNum[2] & 0xFF) << 8;
        retInt += (bNum[3] & 0xFF);
        return retInt;
    }

    /**
     * reverse the byte[] in place
     * @param validData
     * @return the same array, reversed
     */
    public static byte[] reverseArray(byte[] validData)
    {
        byte temp;
        // Swapping up to length/2 leaves the middle element of an odd-length array where it is; an
        // empty array returns unchanged.
        for(int i = 0; i<validData.length/2; i++)
        {
           temp = validData[i];
           validData[i] = validData[validData.length-i-1];
           validData[validData.length-i-1] = temp;
        }
        return  validData;
    }

    /**
     * copy length bytes of data starting at sindex, optionally reversed
     * @param data
     * @param length
     * @param sindex
     * @param isReverse
     * @return the copied bytes
     */
    public static  byte[] splitBytes(byte[] data, int length, int sindex, boolean isReverse)
    {
        byte[] buf = new byte[length];
        // Throws IndexOutOfBoundsException when sindex + length exceeds data.length or either
        // value is negative.
        System.arraycopy(data, sindex, buf, 0, length);
        if(isReverse){
            // Reversing turns a little-endian field into the big-endian order the bytesTo methods
            // expect.
            buf = reverseArray(buf);
        }
        return  buf;
    }

    /**
     * convert the int to IP String
     * @param ipInt
     * @return String
     */
    public static String intToIp(int ipInt)
    {
        return ((ipInt >> 24) & 0xFF) + "." + ((ipInt >> 16) & 0xFF) + "." + ((ipInt >> 8) & 0xFF) + "." + (ipInt & 0xFF);
    }

    /**
     * convert the IP String to int
     * @param ipAddr
     * @return int
     */
    public static int ipToInt(String ipAddr)
    {
        try
        {
          // bytesToInt reads only the first four bytes, so an IPv6 address is cut to its leading
          // 32 bits.
          return bytesToInt(ipToBytesByInet(ipAddr));
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException(ipAddr + " is invalid IP");
        }
    }

    /**
     * convert the double to a big-endian byte[] of length 8
     * @param d
     * @return byte[]
     */
    public static byte[] doubleToBytes(double d)
    {
        long nums = Double.doubleToLongBits(d);
        byte[] bytes = new byte[8];
            for(int i = 0;i < bytes.length;i++)
            {
                // Byte i of the long, counted from the low end, goes to index 7 - i, so the high
                // byte lands at index 0.
                bytes[bytes.length - i - 1] =(byte) ((nums >> ((i) * 8)) & 0xff);
            }
        return bytes;
    }

    /**
     * convert a big-endian byte[] of length 8 to double
     * @param b
     * @return double
     */
    public static double bytesToDouble(byte[] b) {
        long num = 0;
        num = b[7] & 0xFF;
        // Each mask keeps only the bits up to the current byte, which drops the sign extension of
        // the cast byte.
        num |= ( ((long)b[6]) << 8) & 0xFFFFL;
        num |= ( ((long)b[5]) << 16) & 0xFFFFFFL;
        num |= ( ((long)b[4]) << 24) & 0xFFFFFFFFL;
        num |= ( ((long)b[3]) << 32) & 0xFFFFFFFFFFL;
        num |= ( ((long)b[2]) << 40) & 0xFFFFFFFFFFFFL;
        num |= ( ((long)b[1]) << 48) & 0xFFFFFFFFFFFFFFL;
        num |= ( ((long)b[0]) << 56) & 0xFFFFFFFFFFFFFFFFL;
        return Double.longBitsToDouble(num);
    }

    /**
     * copy all of src into dst at dstPos
     * @param src
     * @param dst
     * @param dstPos
     * @param length
     * @return dstPos + length
     */
    public static int arraycopy(byte src[], byte dst[], int dstPos, int length){
        // All of src is copied regardless of length, while the returned offset advances by length.
        System.arraycopy(src, 0, dst, dstPos, src.length);
        return dstPos + length;
    }

}
