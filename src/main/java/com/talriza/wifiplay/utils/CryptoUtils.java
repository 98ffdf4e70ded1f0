package com.talriza.wifiplay.utils;

import com.Decoder;

import java.nio.charset.StandardCharsets;

public class CryptoUtils {
   /**
    * Decoding uses the platform default charset for both byte conversions, while encodeString uses
    * UTF-8. A null argument throws NullPointerException.
    */
   public static String decodeString(String to_be_decoded) {

       String decoded;


       ///Converting given string into bytes
       byte[] bb = to_be_decoded.getBytes();


       //decoding the bytes
       Decoder d = new Decoder();

       //storing decoded bytes into new array
       byte[] keyByte=d.decode(bb);

       //converting decoded bytes into decoded string
       decoded=new String(keyByte);

       //returning decoded string
       return decoded;
   }

   public static String encodeString(String to_be_encoded){
       String encoded;

       //converting string to be encode into bytes array

       byte[] ss = to_be_encoded.getBytes(StandardCharsets.UTF_8);

       //encoding the bytes

       encoded=Encoder.encode(ss);

       //returning encoded value
       return encoded;

   }

}
